/*
 * Writes usage entries at info level to their own commons-logging category, so they can be routed
 * apart from the main log. Each entry is one line of the form "label: json".
 */
package dalveza.portfolio.server.usage;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import dalveza.portfolio.util.PortfolioLog;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * UsageLog class is public so it can be used directly by the service and manager layer
 */
public class UsageLog {
    private static String CORESERVICE_LOG_IDENTIFIER = "dalveza.usage";
    private static Log log = LogFactory.getLog(CORESERVICE_LOG_IDENTIFIER);

    /**
     * Log level info
     * 
     * @param msg
     *            message
     */
    public static void log(String msg) {
        log.info(msg);
    }
    
    public static void log(String label, Object o){
	    // Jackson serializes any object passed in. If that fails, the error goes to the main log,
	    // the entry is dropped, and nothing is thrown to the caller.
	    ObjectWriter ow = new ObjectMapper().writer();
	    String msg;
		try {
			msg = ow.writeValueAsString(o);
			log(label+": "+msg);
		} catch (JsonProcessingException e) {
			PortfolioLog.error("Error dumping object to usage log: "+e);
		}
    }

    /**
     * The compile-time type picks this overload over the Object one, so org.json values use their
     * own toString rather than Jackson.
     */
    public static void log(String label, JSONObject o){
	    String msg = o.toString();
	    log(label+": "+msg);

    }
    
    public static void log(String label, JSONArray o) {
	    String msg = o.toString();
	    log(label+": "+msg);

	}
}

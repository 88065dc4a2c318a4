/*
 * Sends JDBI's formatted SQL log lines to PortfolioLog at info level, wrapped as a one-field JSON
 * object, only while UtilityServlet.log_sqlCommands is true.
 */
package dalveza.portfolio.server.db;

import dalveza.portfolio.server.service.UtilityServlet;
import dalveza.portfolio.util.PortfolioLog;

import org.codehaus.jettison.json.JSONObject;
import org.skife.jdbi.v2.logging.FormattedLog;

public class SQLLog extends FormattedLog {

	@Override
	protected final boolean isEnabled() {
		return UtilityServlet.log_sqlCommands;
	}

	@Override
	protected final void log(String msg) {
		// If building the JSON fails, the raw message is logged instead.
		try {
			JSONObject json = new JSONObject();
			json.put("jdbi-sql-logging", msg);
			msg = json.toString();
		} catch (Exception e) {
			// ignored
		}
		PortfolioLog.info(msg);
	}

}

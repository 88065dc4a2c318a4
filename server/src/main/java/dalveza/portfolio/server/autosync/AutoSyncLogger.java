/*
 * Writes autosync messages to the portfolio log, prefixed with the path and logging id, but only
 * when a flag passed to log matches a logging switch enabled for that id.
 */
package dalveza.portfolio.server.autosync;

import dalveza.portfolio.server.service.UtilityServlet;
import dalveza.portfolio.util.PortfolioLog;

public class AutoSyncLogger {
    
    public static final int kLog_basic = 1;
    public static final int kLog_data = 1<<1;
    private final String loggingId;
    private final String prefix;

    public AutoSyncLogger(String loggingId, String path) {
        this.loggingId = loggingId;
        prefix = "AutoSync " + path + "/" + loggingId + " ";
    }
    
    public void log(int flags, String msg) {
        // Because && binds tighter than ||, either flag can pass on its own; flags of 3 log if
        // either switch is on.
        boolean logIt = ((flags & kLog_basic) != 0) && UtilityServlet.isWatchFolderBasicLoggingEnabled(loggingId) || 
                ((flags & kLog_data) != 0) && UtilityServlet.isWatchFolderDataLoggingEnabled(loggingId);

        if (logIt) {
            PortfolioLog.info(prefix + msg);
        }
    }


}

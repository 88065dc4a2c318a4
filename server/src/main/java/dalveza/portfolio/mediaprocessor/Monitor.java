/*
 * Writes one info line per finished request, its logging prefix followed by the elapsed time in
 * milliseconds, through the logger named after BaseClassServlet.
 */
package dalveza.portfolio.mediaprocessor;

import org.apache.log4j.Logger;

/**
 * Logs how long the media engine's requests and subrequests take.
 */
public class Monitor
{
    private static final Logger log = Logger.getLogger(BaseClassServlet.class);

    public static void logElapsedTime(MediaProcessorRequest request)
    {
        log.info(request.getLoggingPrefix() + " took " + request.getElapsedTime() + " ms");
    }
}

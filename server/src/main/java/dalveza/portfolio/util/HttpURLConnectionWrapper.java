/*
 * Drives one request over an HttpURLConnection. sendHttpRequest calls the subclass's handleOutput
 * to write the request and then handleInput to read the reply, always in that order. On any
 * exception it logs the exception, the response code and the error-stream body decoded as UTF-8,
 * and then rethrows the original exception. The connection is disconnected on every path, so each
 * wrapper instance serves a single request.
 */
package dalveza.portfolio.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Wraps URL connection processing, to include various error handling
 */
public abstract class HttpURLConnectionWrapper  {
    
    protected HttpURLConnection conn;

    /**
     * Write out request data to the given connection
     */
    protected abstract void handleOutput() throws IOException;

    /**
     * Read and process response entity, if expected.
     */
    protected abstract void handleInput() throws Exception;

    /**
     * Constructor
     * @param conn the connection to wrap
     */
    public HttpURLConnectionWrapper(HttpURLConnection conn) {
        this.conn = conn;
    }

    /**
     * Invokes the wrapped connection
     * @throws java.lang.Exception 
     */
    public void sendHttpRequest() throws Exception {
        boolean wasErrorHandled = false;
        try {

            handleOutput();

            handleInput();
            
            // Closing the input stream releases the response even when handleInput did not read
            // it.
            conn.getInputStream().close();            
        }
        catch(Exception e) {

            // read the content (if any)
            try {
                // This flag is set first so the finally block does not call getInputStream again
                // on a connection that has already failed.
                wasErrorHandled = true;
                PortfolioLog.error(e);
                // getResponseCode can throw too. The IOException catch below logs that case, and
                // the original exception is still rethrown.
                int responseCode = conn.getResponseCode();
                PortfolioLog.info("HTTP response code: "+responseCode);
                try (InputStream es = conn.getErrorStream()) {
                    if (es != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buf = new byte[16*1024];
                        // read returns -1 at end of stream, which ends the loop. Until then each
                        // 16 KB chunk is appended to the buffer.
                        for (int nbytes; 0 < (nbytes = es.read(buf));) {
                            baos.write(buf, 0, nbytes);
                        }
                        String errorContent = new String(baos.toByteArray(), "UTF-8");
                        PortfolioLog.error("error content: "+errorContent);
                    }
                    else {
                        PortfolioLog.error("no error stream");
                    }
                }
            } catch (IOException ex) { 
                PortfolioLog.error("Exception processing IOException", ex);
            }
            throw e;
        }
        finally {
            // On success the stream was already closed in the try block, so this second close only
            // logs any error it hits.
            if (!wasErrorHandled) {
                try {
                    conn.getInputStream().close();
                }
                catch(Exception e) {
                    PortfolioLog.error("error closing input stream: "+e.getMessage());
                }
            }
            conn.disconnect();
        }
    }

}

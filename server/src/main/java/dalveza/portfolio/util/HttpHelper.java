/*
 * Runs one HTTP request per call through a freshly created default Apache HttpClient and passes
 * the response to a handler object. The handler stores what it needs in public fields, which the
 * caller reads once the call returns. The base handler keeps only the status code, and the text
 * subclass also reads the body as UTF-8. isSuccess treats any 2xx status as success.
 */
package dalveza.portfolio.util;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Basic client-side HTTP support
 */
public class HttpHelper {
    public static class ResponseHandler {
        /**
         * The value -1 means no response has been handled yet.
         */
        public int httpStatus = -1;

        public void handleResponse(HttpResponse response) throws Exception {
            httpStatus = response.getStatusLine().getStatusCode();
        }

        @Override
        public String toString() {
            return "httpStatus="+httpStatus;
        }
    }

    public static class TextResponseHandler extends ResponseHandler {
        public String textResponse = null;

        @Override
        public void handleResponse(HttpResponse response) throws Exception {
            super.handleResponse(response);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // This must run inside handleResponse, because executeRequest closes the response
                // right after the handler returns and the body can no longer be read.
                textResponse = EntityUtils.toString(entity, "UTF-8");
            }
        }

        @Override
        public String toString() {
            return "httpStatus="+httpStatus+", textResponse="+textResponse;
        }
    }

    public static boolean isSuccess(int httpStatus) {
        // SC_OK is 200 and SC_MULTIPLE_CHOICES is 300, so 204 passes and 302 fails.
        return (httpStatus >= HttpStatus.SC_OK && httpStatus < HttpStatus.SC_MULTIPLE_CHOICES);
    }

    public static void executeRequest(HttpUriRequest request, ResponseHandler handler) throws Exception {
        CloseableHttpClient httpclient = HttpClients.createDefault();
        try {
            // The response is closed before the client, each in its own finally block, so both are
            // released even if the handler throws.
            CloseableHttpResponse response = httpclient.execute(request);
            try {
                handler.handleResponse(response);
            } finally {
                response.close();
            }
        } finally {
            httpclient.close();
        }
    }
}

/*
 * Rewrites the scheme and host of address attributes in a generated WSDL document to a
 * client-supplied value. Requests whose query starts with wsdl& and that carry a non-empty
 * clientLocation parameter go down the chain with the query reported as plain wsdl, and their
 * response is buffered in memory. The buffered text is scanned for matches, the matched ranges are
 * sorted, and each range is replaced by the XML-escaped clientLocation before the result is
 * written to the real response. All other requests pass through unchanged.
 */
package dalveza.portfolio.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang.StringEscapeUtils;

public class WsdlRewriteFilter implements Filter {
    
    private static final String kParam_ClientLocation = "clientLocation";

    public void init(FilterConfig config) {}

    /**
     * Holds one replacement range in the WSDL text, start inclusive and end exclusive, as the
     * matcher reports them for group 1.
     */
    static class ReplaceInfo {
        int start;
        int end;
        
        public ReplaceInfo(int start, int end) {
            this.start = start;
            this.end = end;
        }
     
        /**
         * Inserts before the first entry with a larger start, keeping the list ascending by start;
         * entries with equal starts keep their insertion order. The copy loop in doFilter relies
         * on this order, since it copies text from the previous end up to each start.
         */
        static void addToSortedList(ReplaceInfo ri, List<ReplaceInfo> list) {
            boolean added = false;
            for (int i = 0; i < list.size(); ++i) {
                ReplaceInfo r = list.get(i); 
                if (r.start > ri.start) {
                    list.add(i, ri);
                    added = true;
                    break;
                }
            }
            if (false == added)
                list.add(ri);
            
        }
    
    }

    
    class MyRequestWrapper extends HttpServletRequestWrapper {
        public MyRequestWrapper(HttpServletRequest r) {
            super(r);
        }
        
        /**
         * The query string read downstream is exactly wsdl, without the extra parameters of the
         * incoming request.
         */
        public String getQueryString() {
            return "wsdl";
        }
    }
    
    class MyServletOutputStream extends ServletOutputStream  {
        /**
         * Collects everything downstream writes, so nothing reaches the client until the rewrite
         * is done.
         */
        ByteArrayOutputStream delegate_ = new ByteArrayOutputStream();
        @Override
        public void write(int b) throws IOException {
            delegate_.write(b);
        }
        // Servlet 3.1: the in-memory buffer never blocks, so it is always ready to write.
        @Override
        public boolean isReady() {
            return true;
        }
        @Override
        public void setWriteListener(WriteListener listener) {
            // Because isReady is always true, the listener is told at once that writing is
            // possible, and a failure is passed back to it through onError.
            try {
                listener.onWritePossible();
            } catch (IOException e) {
                listener.onError(e);
            }
        }
    }
    
    class MyResponseWrapper extends HttpServletResponseWrapper {
        private MyServletOutputStream output;
        
        public String toString() {
            return output.toString();
        }
        
        public MyResponseWrapper(HttpServletResponse response) {
            super(response);
            output = new MyServletOutputStream();
        }
        
        public javax.servlet.ServletOutputStream getOutputStream() {
            return output;
        }
    }
    
    public void doFilter(ServletRequest srequest, ServletResponse sresponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest)srequest;
        HttpServletResponse response = (HttpServletResponse)sresponse;
        boolean doFilter = true;
        String clientLocation = null;
        String query = request.getQueryString();

        // require said query, it'll have clientLocation parameter
        if (query != null && query.startsWith("wsdl&")) {
            clientLocation = request.getParameter(kParam_ClientLocation);
            if (clientLocation == null || "".equals(clientLocation))
                doFilter = false;
        } else {
            doFilter = false;
        }
        
        if (doFilter) {
            List<ReplaceInfo> replaceLocations = new ArrayList<ReplaceInfo>();
            // The real stream is fetched before wrapping, because the wrapper's getOutputStream
            // returns only the in-memory buffer.
            OutputStream out = response.getOutputStream();
            MyResponseWrapper wrapper = new MyResponseWrapper((HttpServletResponse)response);
            filterChain.doFilter(new MyRequestWrapper((HttpServletRequest)request), wrapper);
            MyServletOutputStream os = (MyServletOutputStream)wrapper.getOutputStream();

            String wsdl = new String(os.delegate_.toByteArray(), "UTF-8");
            Pattern schemaLocationP = Pattern.compile("schemaLocation=\"([^:]+://[^/]+)");
            Matcher m = schemaLocationP.matcher(wsdl);
            while (m.find()) {
                ReplaceInfo.addToSortedList(new ReplaceInfo(m.start(1), m.end(1)), replaceLocations);
            }
            
            // This pattern is case-sensitive, so it does not match the schemaLocation attributes
            // found above; only its first match is replaced.
            Pattern serviceLocationP = Pattern.compile("location=\"([^:]+://[^/]+)");
            m = serviceLocationP.matcher(wsdl);
            if (m.find()) {
                ReplaceInfo.addToSortedList(new ReplaceInfo(m.start(1), m.end(1)), replaceLocations);
            }
    
            StringBuilder sb = new StringBuilder();
            int last = 0;
            for (ReplaceInfo ri : replaceLocations) {
                sb.append(wsdl.substring(last, ri.start));
                // The value is escaped because it is placed inside an XML attribute value.
                sb.append(StringEscapeUtils.escapeXml(clientLocation));
    
                last = ri.end;
            }
            sb.append(wsdl.substring(last));

            byte newOutput[] = sb.toString().getBytes("UTF-8"); 

            out.write(newOutput);
        } else {
            filterChain.doFilter(request, response);
        }
    }

    public void destroy() {}
}

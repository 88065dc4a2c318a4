/*
 * Runs Kerberos single sign-on as a servlet filter that always writes its own response and never
 * passes the request down the chain. A URI other than exactly "/sso/" gets the index.html resource
 * back, with its tokens replaced by JavaScript that returns the id, username and session
 * parameters. The username and session are kept only when they match a live session. A request to
 * "/sso/" checks the license and then runs the SPNEGO authenticator. If the authenticator set a
 * status, that challenge goes back unchanged; otherwise the user is logged in and the username and
 * new session id are written as JSON. Any failure becomes status 500 with a JSON "error" field.
 */
package dalveza.portfolio.server.service;

import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.ProductId;
import dalveza.esp.util.ProductImplLookup;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.implementation.Login;
import dalveza.portfolio.server.manager.SingleSignonManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.HtmlContentUtils;
import dalveza.portfolio.util.PortfolioLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import net.sourceforge.spnego.DelegateServletRequest;
import net.sourceforge.spnego.SpnegoAuthenticator;
import net.sourceforge.spnego.SpnegoHttpServletResponse;
import net.sourceforge.spnego.SpnegoPrincipal;

import org.ietf.jgss.GSSCredential;
import org.json.JSONException;
import org.json.JSONObject;

public class KerberosFilter implements Filter
{
	
	/**
	 * Request wrapper that reports the SPNEGO principal as the user, so getRemoteUser gives the
	 * name without its realm and getUserPrincipal gives the principal itself.
	 */
	final class KerberosHttpServletRequest extends HttpServletRequestWrapper implements DelegateServletRequest
    {
	    private final transient SpnegoPrincipal principal;
	    
	    KerberosHttpServletRequest(final HttpServletRequest request, final SpnegoPrincipal spnegoPrincipal)
	    {
	        super(request);
	        principal = spnegoPrincipal;
	    }
	    
	    /**
	     * Return the authentication scheme.
	     */
	    public String getAuthType()
	    {
	        String authType;
	        String header = getHeader("Authorization");
	        // The scheme is read from the prefix of the Authorization header; any other prefix
	        // falls back to whatever the wrapped request reports.
	        if (header.startsWith("Negotiate"))
	        {
	            authType = "Negotiate";
	        }
	        else if (header.startsWith("Basic"))
	        {
	            authType = "Basic";
	        }
	        else
	        {
	            authType = super.getAuthType();
	        }
	        return authType;
	    }
	    
	    /**
	     * Retreive delegated credential.
	     * @return null, if no credential is delegated by the client or valid credential 
	     */
	    public GSSCredential getDelegatedCredential()
	    {
	        return principal.getDelegatedCredential();
	    }
	    
	    public String getRemoteUser()
	    {
	        if (null == principal)
	        {
	            return super.getRemoteUser();
	        }
	        String[] username = principal.getName().split("@", 2);
	        return username[0];
	    }
	    
	    public Principal getUserPrincipal()
	    {
	        return principal;
	    }
    }
	
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException
	{
		HttpServletRequest httpReq = (HttpServletRequest) request;
		String uri = httpReq.getRequestURI();
		String kUriPrefix = "/sso/";
		
		// Only the exact URI "/sso/" authenticates; "/sso/x" or any other path renders the page
		// instead.
		if ( ! kUriPrefix.equals(uri))
		{// Return a html page that will perform the actual authentication and login
			String username = httpReq.getParameter("username");
			String sessionId = httpReq.getParameter("session");
			
			// Validate the parameters
			boolean validParameters = false;
			// Both parameters must be present, and the session's lower-case username must equal
			// the given username exactly; a lookup that throws, for example for an unknown
			// session, also counts as invalid.
			if (sessionId != null && username != null)
			{
				validParameters = true;
				try
				{
					SessionFactory.Session session = SessionFactory.getInstance().getSession(sessionId);
					if ( ! username.equals(session.getUsernameLowerCase()))
					{
						validParameters = false;
					}
				}
				catch (Exception e)
				{
					validParameters = false;
				}
			}
			
			String id = httpReq.getParameter("id");
			
			if ( ! validParameters)
			{
				// Clearing both values makes the page receive empty strings rather than unverified
				// ones.
				username = null;
				sessionId = null;
			}
			
			// Render the html
			PrintWriter writer = response.getWriter();
			
			Map<String, String> replacementText = new HashMap<String, String>();
			// The id goes through JSONObject.quote, which escapes it into a JavaScript string
			// literal; ignoreIframeLoad is true exactly when the session check passed.
			replacementText
					.put("PARAMETER-VALUES",
							"function getId() { return " + JSONObject.quote(id == null ? "" : id) + "; }\n"
									+ "function getAccount() { return \"" + (username == null ? "" : username) + "\"; }\n"
									+ "function getSession() { return \"" + (sessionId == null ? "" : sessionId) + "\"; }\n"
									+ "var ignoreIframeLoad = " + (validParameters ? "true" : "false"));
			// The "/sso/" prefix goes into the page only when no valid session was supplied; with
			// a valid one the token is empty.
			replacementText.put("SSO-LOGIN-SOURCE", validParameters ? "" : kUriPrefix);
			
			HtmlContentUtils.writeOutResourceAndReplaceTokens(writer, KerberosFilter.class, "index.html",
					replacementText);
			return;
		}
		
		String resultText = null;
		
		try
		{
		    // The license is checked before any negotiation, so an unlicensed server answers 500
		    // with "Error: not licensed for SSO".
		    checkIsLicensedForSso();
		    SpnegoAuthenticator authenticator = SingleSignonManager.getAuthenticator();
		    if (authenticator == null)
		    {
		    		throw new Exception("Error: Kerberos authentication is disabled");
		    }
		    
		    // Wrapping the response lets the authenticator set the challenge status and headers,
		    // and lets isStatusSet report whether it did.
		    SpnegoHttpServletResponse spnegoResponse = new SpnegoHttpServletResponse( (HttpServletResponse)response);

		    SpnegoPrincipal principal = authenticator.authenticate(httpReq, spnegoResponse);
            // Returning here writes no body; the finally block still clears the DB handle.
            if (spnegoResponse.isStatusSet())
            {
            		// Negotiation is not complete, send back the ticket challenge
                return;
            }
            
            if (null == principal)
            {
                throw new Exception("Principal was null.");
            }
            PortfolioLog.debug("principal="+principal);
            
            // Extract the username
            String username = principal.getName().toLowerCase();
            int at = username.indexOf('@');
            if (at >= 0)
            {
                username = username.substring(0, at);
            }
            
            // Log in the user 
            String sessionId = new Login(username, "7C91D356-D289-428E-925C-C01404C18B65", false).invoke();
            
            // Return the result
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", username);
            jsonObject.put("session", sessionId);
            // A successful result looks like {"username":"jdoe","session":"<id>"}.
            resultText = jsonObject.toString();
		}
		catch (Exception e)
		{
			// Failures are logged only at debug level; the client learns the cause from the JSON
			// error text.
			PortfolioLog.debug("Kerberos authentication failed", e);
			((HttpServletResponse) response).setStatus(500);
			
			JSONObject jsonObject = new JSONObject();
			String errorText = e.getMessage();
			// Exceptions without a message still produce a non-empty error field.
			if (errorText == null)
			{
				errorText = "Unknown error";
			}
			try
			{
				jsonObject.put("error", errorText);
			}
			catch (JSONException jsonEx)
			{
				PortfolioLog.error("Unable to return error text: " + errorText, jsonEx);
			}
			
			// If put failed, the body is just "{}".
			resultText = jsonObject.toString();
		}
		finally
		{
			// This runs on success, on failure and on the early challenge return, so a DB handle
			// is not left attached to this thread after the SSO path.
			DB.clearHandle();
		}
		
		response.setContentType("text/plain");
		response.setCharacterEncoding("utf-8");
		
		// Both the JSON result and the JSON error reach the client through this single write.
		response.getWriter().write(resultText);
		response.getWriter().flush();
	}
	
	public void init(FilterConfig filterConfig) throws ServletException
	{
	}
	
	public void destroy()
	{
	}
	
	/**
	 * Treats a SerialNumberException like an unlicensed product: it is logged, isLicensed stays
	 * false, and the same ServletException is thrown.
	 */
	private static void checkIsLicensedForSso() throws ServletException
	{
		boolean isLicensed = false;
        try
        {
            isLicensed = ProductImplLookup.getLicenseManagerIF().isLicensed(ProductId.PortfolioSingleSignOn);
        }
        catch (SerialNumberException e)
        {
            PortfolioLog.error("unable to retrieve licensing information", e);
        }
        
        if ( ! isLicensed) {
        		throw new ServletException("Error: not licensed for SSO");
        }
	}
}

/*
 * Sends site create, update and delete requests as JSON over HTTP to the NetPublish admin API at a
 * fixed local address, through one shared instance. createSite and updateSite turn a
 * NetPublishSite into JSON with netPublishSiteToJSONObject, then POST or PUT its UTF-8 bytes,
 * while deleteSite sends a DELETE with no body. Each request goes through the inner RequestHelper,
 * which writes any body and records the response code. A status of 400 or above, or any other
 * failure, is logged and rethrown as a DamEspException.
 */
package dalveza.portfolio.server.manager;

import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.netpublish.SiteManager;
import dalveza.portfolio.server.service.rest.v1.mappers.NetPublishSiteToJSONObject;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.HttpURLConnectionWrapper;
import dalveza.portfolio.util.PortfolioLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.codehaus.jettison.json.JSONObject;

public class NetPublishServer {

	private String adminAddress = "localhost:8086";
	/**
	 * Built once from adminAddress when the instance is created; each request URL is this prefix
	 * plus "new" or a site's URL name, e.g. ".../admin/api/v1/site/new".
	 */
	private String baseUrl = "http://" + adminAddress + "/admin/api/v1/site/";
	
	private NetPublishServer() {}
	
	/**
	 * Created eagerly when the class loads, so instance() never returns null and needs no locking.
	 */
	private static NetPublishServer instance = new NetPublishServer();
	
	public static NetPublishServer instance() {
		return instance;
	}
	
	/**
	 * Starts from the mapper's JSON, then adds a default banner only when the site properties lack
	 * bannerImage, copies password only when one is set, and always sets session_id.
	 */
	JSONObject netPublishSiteToJSONObject(NetPublishSite site) throws Exception {
		JSONObject result = new NetPublishSiteToJSONObject().map(site);
		String bannerImage =  (String)site.getSiteProperties().get("bannerImage");
		if (bannerImage == null) {				
			String banner = SiteManager.getDefaultBannerForFile();
			result.put("bannerImage", banner);
		}
		String password = (String)site.getSiteProperties().get("password");
		if (password != null) {
			result.put("password", password);
		}	
		result.put("session_id", site.getSiteSession());
		return result;
	}
	
	public void createSite(NetPublishSite site) throws DamEspException {
		String url = baseUrl + "new";
		String payload = null;
		try {
	        HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
	        conn.setRequestMethod("POST");
	        conn.setRequestProperty("Accept-Charset", "UTF-8");
	        JSONObject content = netPublishSiteToJSONObject(site);
	        payload = content.toString();
	        // The fixed streaming length below must be the byte count, not the string length,
	        // since non-ASCII characters take more than one UTF-8 byte.
	        byte[] contentBytes = payload.getBytes("UTF-8");
	        conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
	        conn.setDoOutput(true);
	        conn.setFixedLengthStreamingMode(contentBytes.length);
	              
	        conn.connect();
	        RequestHelper requestHelper = new RequestHelper(conn, contentBytes); 
	        requestHelper.sendHttpRequest();
	        // responseCode starts at 200 and changes only in handleInput, so this check relies on
	        // the wrapper calling that hook during sendHttpRequest.
	        if (requestHelper.responseCode >= 400) {
	        	// This exception is itself caught by the catch below, so it too is logged and
	        	// passed through damEspExceptionForException.
	        	throw new DamEspException(FaultCode.UnexpectedError, "Unable to create site on netpublish server. url=" + url);
	        }
		} catch (Exception e) {
			PortfolioLog.error("Unable to create site on netpublish server. url=" + url);
			throw DamEspException.damEspExceptionForException(e);
		}
	}

	private static String siteNotFoundMessage(String url) {
		return "Netpublish site '" + url + "' not found on netpublish server";
	}
	

	public void deleteSite(String urlName) throws DamEspException {
		String url = baseUrl + urlName;
		try {
	        HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
	        conn.setRequestMethod("DELETE");
	        conn.connect();
	      
	        RequestHelper requestHelper = new RequestHelper(conn, null); 
	        
	        requestHelper.sendHttpRequest();	  
	        // A missing site counts as already deleted: 404 is only logged, while other statuses
	        // of 400 or above fail.
	        if (requestHelper.responseCode == 404) {
	        	PortfolioLog.info(siteNotFoundMessage(url));
	        } else if (requestHelper.responseCode >= 400) {
	        	throw new DamEspException(FaultCode.UnexpectedError, "Unable to delete site on netpublish server. url=" + url);
	        }
		} catch (FileNotFoundException e) {
			// HttpURLConnection raises FileNotFoundException for a 404 when the response body is
			// read, so this path is treated the same as the 404 check above.
			PortfolioLog.info(siteNotFoundMessage(url), e);
		} catch (Exception e) {
			PortfolioLog.error("Unable to delete site on netpublish server. url=" + url);
			throw DamEspException.damEspExceptionForException(e);
		}
	}

	
	public void updateSite(NetPublishSite site) throws DamEspException {
		String url = baseUrl + site.getUrlName();
		String payload = null;
		try {
	        HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
	        conn.setRequestMethod("PUT");
	        conn.setRequestProperty("Accept-Charset", "UTF-8");
	        JSONObject content = netPublishSiteToJSONObject(site);
	        payload = content.toString();
	        byte[] contentBytes = payload.getBytes("UTF-8");
	        conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
	        conn.setDoOutput(true);
	        conn.setFixedLengthStreamingMode(contentBytes.length);
	              
	        conn.connect();
	        RequestHelper requestHelper = new RequestHelper(conn, contentBytes); 
	        requestHelper.sendHttpRequest();
	        if (requestHelper.responseCode >= 400) {
	        	throw new DamEspException(FaultCode.UnexpectedError, "Unable to update site on netpublish server. url=" + url);
	        }
		} catch (Exception e) {
			PortfolioLog.error("Unable to update site on netpublish server. url=" + url);
			throw DamEspException.damEspExceptionForException(e);
		}
	}

	/**
	 * Adapts HttpURLConnectionWrapper to one request: handleOutput sends the optional body and
	 * handleInput keeps the status code for the caller to inspect.
	 */
	private class RequestHelper extends HttpURLConnectionWrapper {

		protected byte[] outputBytes;
		
		protected int responseCode = 200;
		
		public RequestHelper(HttpURLConnection conn, byte[] outputBytes) {
			super(conn);
			
			this.outputBytes = outputBytes;
		}
		
		@Override
		protected void handleOutput() throws IOException {
			// Null bytes, as passed by deleteSite, mean the request has no body and the output
			// stream is never opened.
			if (outputBytes != null) {
				OutputStream os = conn.getOutputStream();
				os.write(outputBytes);
				os.flush();
			}
		}

		@Override
		protected void handleInput() throws Exception {
			responseCode = conn.getResponseCode();
		}
	}
}

/*
 * Proxies admin REST calls under /v1 to the main server on localhost, covering netpublish sites,
 * usage reports and catalog templates. Most endpoints build an upstream URL from encoded path and
 * query values, create an Apache HttpClient request, and pass it to executeRequest with an
 * anonymous ResponseHandler. The handler runs while the upstream response is still open, calls
 * checkResponse to read the body and turn error statuses into WebApplicationException, and stores
 * results in its fields. The endpoint reads those fields after executeRequest returns and converts
 * them to Jettison JSON, a text download or nothing.
 */
package dalveza.portfolio.admin.server.service.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dalveza.portfolio.util.PortfolioLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/v1")
public class AdminApplication extends Application {
	/**
	 * Every upstream URL starts with this base; the netpublish endpoints add kNetpublishAdminBase
	 * to it, and the catalog-template endpoints do not.
	 */
	private static final String kMainServerBaseUri = "http://localhost:42361/api/v1/";
	private static final String kNetpublishAdminBase = "netpublish-admin";
    private static final String CONTENT_DISPOSITION_HEADER = "Content-Disposition";

	/**
	 * Holds the result across the call to executeRequest. Subclasses fill these fields inside
	 * handleResponse, and the caller reads them afterwards. The base handleResponse does nothing.
	 */
	private static class ResponseHandler {
		public String textResponse = null;
		public Object binaryResponse = null;
		public String filename = null;

		public void handleResponse(HttpResponse response) throws Exception {
		}
	}

	/**
	 * Parse failures become an HTTP 500 instead of a checked JSON exception, so endpoints can
	 * return the parsed value directly.
	 */
	private static JSONObject textToJSONObject(String text) {
		try {
			return new JSONObject(text);
		}
		catch (Exception e) {
			throw new WebApplicationException(e, 500);
		}
	}

	private static JSONArray textToJSONArray(String text) {
		try {
			return new JSONArray(text);
		}
		catch (Exception e) {
			throw new WebApplicationException(e, 500);
		}
	}

	/**
	 * The argument goes through String.valueOf(Object), so a null value is sent as the text "null"
	 * rather than throwing. For example, "a b&c" becomes "a+b%26c".
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("error encoding URL parameter", e);
		}
	}

	private static String encodePathSegment(String value) {
		// URLEncoder produces form encoding, where "+" means a space only in queries. In a path it
		// would stay a literal plus, so spaces are rewritten as %20. Dots are encoded so an id
		// such as ".." cannot act as a relative segment. For example, "my site.v1" becomes
		// "my%20site%2Ev1".
		return encodeParam(value).replace("+", "%20").replace(".", "%2E");
	}

	/**
	 * A new client is created and closed for each request. The response closes before the client
	 * does, so the handler must copy everything it needs before returning. WebApplicationException
	 * is rethrown unchanged to keep the upstream status chosen by checkResponse. Any other failure
	 * is logged and reported as 500.
	 */
	private static void executeRequest(HttpUriRequest request, ResponseHandler handler) {
		try {
			try (CloseableHttpClient client = HttpClients.createDefault()) {
				try (CloseableHttpResponse response = client.execute(request)) {
					handler.handleResponse(response);
				}
			}
		}
		catch (WebApplicationException e) {
			PortfolioLog.error(e);
			throw e;
		}
		catch (Exception e) {
			PortfolioLog.error(e);
			throw new WebApplicationException(e, 500);
		}
	}

	@GET
	@Path("/report/netpublish-usage")
	public Response netpublishUsageReport(@Context UriInfo uriInfo) throws IOException {
		// The fragment ends in "?" because handleReportResponse appends the caller's query string
		// directly after it.
		return handleReportResponse(uriInfo, "report/netpublish-usage?");
	}

	@GET
	@Path("/report/netpublish-download-frequency")
	public Response netpublishDownloadFrequencyReport(@Context UriInfo uriInfo) throws IOException {
		return handleReportResponse(uriInfo, "report/netpublish-download-frequency?");
	}

	private Response handleReportResponse(@Context UriInfo uriInfo, String urlFragment) throws IOException {
		String url = kMainServerBaseUri;
		url += urlFragment;
		// The raw query is forwarded as-is, so already-encoded report parameters are not encoded a
		// second time.
		url += uriInfo.getRequestUri().getRawQuery();
		HttpGet request = new HttpGet(url);

		ResponseHandler handler = new ResponseHandler() {
			@Override
			public void handleResponse(HttpResponse response) throws Exception {
				textResponse = (String)checkResponse(response);
				// Takes the filename parameter from the first element of the upstream
				// Content-Disposition header. If there is no header, element or parameter,
				// filename stays null.
				Header contentDisposition = response.getFirstHeader(CONTENT_DISPOSITION_HEADER);
				if (null != contentDisposition) {
					HeaderElement[] headerElements = contentDisposition.getElements();
					if ((headerElements.length > 0)) {
						NameValuePair filenameParam = headerElements[0].getParameterByName("filename");
						if (null != filenameParam) {
							filename = filenameParam.getValue();
						}
					}
				}
			}
		};
		executeRequest(request, handler);
		// The report text is returned as a tab-separated attachment, so browsers download it under
		// the upstream filename.
		Response response = Response.ok(handler.textResponse)
			.type("text/tab-separated-values")
			.header(CONTENT_DISPOSITION_HEADER, "attachment; filename=\"" + handler.filename + "\"").build();
		return response;
	}


	@GET
	@Path("/netpublish/server/status")
	@Produces(value = MediaType.APPLICATION_JSON)
	public JSONObject netpublishServerStatus(@QueryParam("session") String sessionId) {
		String url = kMainServerBaseUri+kNetpublishAdminBase+"/server/status?session="+encodeParam(sessionId);
		HttpGet request = new HttpGet(url);
		
		ResponseHandler handler = new ResponseHandler() {
			@Override
			public void handleResponse(HttpResponse response) throws Exception {
				textResponse = (String)checkResponse(response);
			}
		};
		executeRequest(request, handler);

		return textToJSONObject(handler.textResponse);
	}

	@GET
	@Path("/netpublish/site")
	@Produces(value = MediaType.APPLICATION_JSON)
	public JSONArray netpublishGetSites(@QueryParam("session") String sessionId) {
		String url = kMainServerBaseUri+kNetpublishAdminBase+"/site?session="+encodeParam(sessionId);
		HttpGet request = new HttpGet(url);
		
		ResponseHandler handler = new ResponseHandler() {
			@Override
			public void handleResponse(HttpResponse response) throws Exception {
				textResponse = (String)checkResponse(response);
			}
		};
		executeRequest(request, handler);

		return textToJSONArray(handler.textResponse);
	}

	@PUT
	@Path("/netpublish/site/{site_id}/setEnabled")
	public void setSiteEnabled(
		@PathParam("site_id") String siteId,
		@QueryParam("session") String sessionId,
		@QueryParam("enabled") Boolean enabled) {
		// The Boolean is concatenated directly, giving "true", "false" or "null" in the query.
		String url = kMainServerBaseUri+kNetpublishAdminBase+"/site/"+encodePathSegment(siteId)+"/setEnabled?session="+encodeParam(sessionId)+"&enabled="+enabled;
		HttpPut request = new HttpPut(url);
		
		ResponseHandler handler = new ResponseHandler() {
			@Override
			public void handleResponse(HttpResponse response) throws Exception {
				checkResponse(response);
			}
		};
		executeRequest(request, handler);
	}

	@DELETE
	@Path("/netpublish/site/{site_id}")
	public void netpublishDeleteSite(@PathParam("site_id") String siteId, @QueryParam("session") String sessionId) {
		String url = kMainServerBaseUri+kNetpublishAdminBase+"/site/"+encodePathSegment(siteId)+"?session="+encodeParam(sessionId);
		HttpDelete request = new HttpDelete(url);
		
		ResponseHandler handler = new ResponseHandler() {
			@Override
			public void handleResponse(HttpResponse response) throws Exception {
				checkResponse(response);
			}
		};
		executeRequest(request, handler);
	}

	@PUT
	@Path("/netpublish/site/{site_id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject updateSite(
		@PathParam("site_id") String siteId,
		@QueryParam("session") String sessionId,
		JSONObject jsonSite) {
		String url = kMainServerBaseUri+kNetpublishAdminBase+"/site/"+encodePathSegment(siteId)+"?session="+encodeParam(sessionId);
		
		HttpPut request = new HttpPut(url);
		try {
			// The site JSON is serialized and sent as a UTF-8 body. The header added below labels
			// the body as JSON for the main server.
			request.setEntity(new StringEntity(jsonSite.toString(), "UTF-8"));
		}
		catch (Exception e) { }
		request.addHeader("Content-Type", "application/json");
		
		ResponseHandler handler = new ResponseHandler() {
			@Override
			public void handleResponse(HttpResponse response) throws Exception {
				textResponse = (String)checkResponse(response);
			}
		};
		executeRequest(request, handler);

		return textToJSONObject(handler.textResponse);
	}

	@GET
	@Path("/netpublish/site/{site_id}/users")
	@Produces(value = MediaType.APPLICATION_JSON)
	public Response listUsersForSite(@PathParam("catalog_id") String catalogId, @PathParam("site_id") String siteId, @QueryParam("session") String sessionId) {
		String url = kMainServerBaseUri+kNetpublishAdminBase+"/site/"+encodePathSegment(siteId)+"/users?session="+encodeParam(sessionId);
		HttpGet request = new HttpGet(url);

		ResponseHandler handler = new ResponseHandler() {
			@Override
			public void handleResponse(HttpResponse response) throws Exception {
				textResponse = (String)checkResponse(response);
			}
		};
		executeRequest(request, handler);

		// The cache headers stop clients from reusing an old user list after access changes; an
		// Expires value of -1 counts as already expired.
		return Response.ok(textToJSONArray(handler.textResponse))
			.type(MediaType.APPLICATION_JSON)
			.header("Cache-Control", "no-cache, no-store, must-revalidate")
			.header("Expires", "-1")
			.build();
	}

	@PUT
	@Path("/netpublish/site/{site_id}/enableSiteAccess")
	@Consumes(MediaType.APPLICATION_JSON)
	public void enableSiteAccess(@PathParam("site_id") String siteId, @QueryParam("session") String sessionId, JSONArray listOfUserStatus) {
		String url = kMainServerBaseUri+kNetpublishAdminBase+"/site/"+encodePathSegment(siteId)+"/enableSiteAccess?session="+encodeParam(sessionId);
		HttpPut request = new HttpPut(url);
		try {
			// The user-status array is forwarded unchanged as the UTF-8 JSON body of the upstream
			// PUT.
			request.setEntity(new StringEntity(listOfUserStatus.toString(), "UTF-8"));
		}
		catch (Exception e) { }
		request.addHeader("Content-Type", "application/json");
		
		ResponseHandler handler = new ResponseHandler() {
			@Override
			public void handleResponse(HttpResponse response) throws Exception {
				checkResponse(response);
			}
		};
		executeRequest(request, handler);
	}

	@POST
	@Path("/catalog-template")
	public void createCatalogTemplate(@QueryParam("session") String sessionId, @QueryParam("catalog_id") String catalogId, @QueryParam("name") String name) {
		// Unlike encodeParam, a null name makes URLEncoder throw. The catch turns that into
		// IllegalArgumentException rather than sending "null".
		String encodedName = "";
		try {
			encodedName = URLEncoder.encode(name, "UTF-8");
		}
		catch (Exception e) {
			throw new IllegalArgumentException("error encoding URL parameter", e);
		}
		String url = kMainServerBaseUri+"catalog-template?session="+encodeParam(sessionId)+"&catalog_id="+encodeParam(catalogId)+"&name="+encodedName;
		// The incoming POST is forwarded upstream as a PUT.
		HttpPut request = new HttpPut(url);
		
		ResponseHandler handler = new ResponseHandler() {
			@Override
			public void handleResponse(HttpResponse response) throws Exception {
				checkResponse(response);
			}
		};
		executeRequest(request, handler);
	}

	@POST
	@Path("/catalog-template/rename/{template_id}")
	public void renameCatalogTemplate(@PathParam("template_id") String templateId, @QueryParam("newName") String newName, @QueryParam("session") String sessionId) {
		String encodedName = "";
		try {
			encodedName = URLEncoder.encode(newName, "UTF-8");
		}
		catch (Exception e) {
			throw new IllegalArgumentException("error encoding URL parameter", e);
		}
		// The template id is path-encoded because it is a URL segment, while the new name and the
		// session are query-encoded.
		String url = kMainServerBaseUri+"catalog-template/rename/"+encodePathSegment(templateId)+"?session="+encodeParam(sessionId)+"&newName="+encodedName;
		HttpPost request = new HttpPost(url);
		
		ResponseHandler handler = new ResponseHandler() {
			@Override
			public void handleResponse(HttpResponse response) throws Exception {
				checkResponse(response);
			}
		};
		executeRequest(request, handler);
	}

@POST
	@Path("/catalog-template/{template_id}")
	public void deleteCatalogTemplate(@PathParam("template_id") String templateId, @QueryParam("_method") String method, @QueryParam("session") String sessionId)
	{

		// the delete arrives as a POST with the real verb in the _method query parameter
		if(null != method && method.equals("DELETE"))
		{
			// The comparison is exact and case-sensitive, so "delete" or a missing _method skips
			// the upstream call. The endpoint still returns normally, with no content.
			String url = kMainServerBaseUri+"catalog-template/"+encodePathSegment(templateId)+"?session="+encodeParam(sessionId);
			HttpDelete request = new HttpDelete(url);
			
			ResponseHandler handler = new ResponseHandler()
			{
				@Override
				public void handleResponse(HttpResponse response) throws Exception
				{
					textResponse = (String)checkResponse(response);
				}
			};
			executeRequest(request, handler);
		}
	}

	/**
	 * Builds a new ObjectMapper on every call and returns Jackson's tree for the whole document.
	 */
	public static JsonNode getJsonNodeFromString(String json) throws JsonProcessingException, IOException {
		ObjectMapper m = new ObjectMapper();
		JsonNode rootNode = m.readTree(json);
		return rootNode;
	}

	/**
	 * Reads the entity fully before checking the status, so error bodies can be passed back to the
	 * caller. Only an exact "application/octet-stream" Content-Type is read as bytes. A value
	 * carrying parameters, such as "application/octet-stream; x=y", is decoded as UTF-8 text.
	 * Returns the string if one was produced, otherwise the bytes, which are null when the
	 * response has no entity.
	 */
	public static Object checkResponse(HttpResponse response) throws IOException {
		String stringResult = null;
		byte[] binaryResult = null;

		if(response == null) {
			throw new WebApplicationException(500);
		}

		HttpEntity entity = response.getEntity();
		if(entity != null) {
			Header contentType = response.getFirstHeader("Content-Type");
			if (contentType != null && "application/octet-stream".equals(contentType.getValue())) {
				binaryResult = EntityUtils.toByteArray(entity);
			}
			else {
				try {
					stringResult = EntityUtils.toString(entity,"UTF-8");				
				}
				catch (Exception e) {
					// A decoding failure is logged and leaves stringResult null. A success status
					// then yields the byte result, which is null on this path.
					PortfolioLog.error("unable to produce string from utf-8 content", e);
				}
			}
		}

		int statusCode = response.getStatusLine().getStatusCode(); 
		// Any status of 400 or above is relayed with the same code as plain text. For example, an
		// upstream 404 with body "not found" reaches the client as 404 "not found". An error with
		// only a binary body or no body reports "no message".
		if(statusCode >= 400) {
			throw new WebApplicationException(Response.status(statusCode).type(MediaType.TEXT_PLAIN_TYPE).entity((stringResult != null) ? stringResult : "no message").build());
		}

		return (stringResult == null) ? binaryResult : stringResult;
	} 
}

/*
 * Exposes the server's version 1 REST interface as JAX-RS resource methods under /v1. Each route
 * turns its query, path, header, form or JSON body parameters into an implementation object and
 * passes it to InvocableMethodWrapper.execute, together with a mapper that shapes the result into
 * JSON, bytes, a string or a Response. Most POST routes call their GET counterpart, so clients
 * that can only POST get identical results. A few routes do extra work in place: getSites adds
 * catalog and gallery names looked up through DB, importData stages the upload in a work file
 * before importing it, and the report routes wrap a byte buffer as a tab-separated download. All
 * derivative and original downloads build a GetAssetDerivatives and let RestUtils produce the
 * Response.
 */
package dalveza.portfolio.server.service.rest.v1;

import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldValuesChange;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.dto.Job;
import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.implementation.CancelJobs;
import dalveza.portfolio.server.implementation.CreateCatalogTemplate;
import dalveza.portfolio.server.implementation.DeleteCatalogTemplate;
import dalveza.portfolio.server.implementation.DeleteSite;
import dalveza.portfolio.server.implementation.EnableSiteAccess;
import dalveza.portfolio.server.implementation.GetAssetDerivatives;
import dalveza.portfolio.server.implementation.GetAssetPreview;
import dalveza.portfolio.server.implementation.GetAssetPreviewREST;
import dalveza.portfolio.server.implementation.GetAssets;
import dalveza.portfolio.server.implementation.GetCatalogChangeStatus;
import dalveza.portfolio.server.implementation.GetCatalogPermissions;
import dalveza.portfolio.server.implementation.GetCatalogs;
import dalveza.portfolio.server.implementation.GetCompletionTerms;
import dalveza.portfolio.server.implementation.GetFieldDefinitions;
import dalveza.portfolio.server.implementation.GetGalleries;
import dalveza.portfolio.server.implementation.GetRsaPublicKey;
import dalveza.portfolio.server.implementation.GetServerFeatures;
import dalveza.portfolio.server.implementation.GetSites;
import dalveza.portfolio.server.implementation.GetStatusForJobs;
import dalveza.portfolio.server.implementation.GetVideo;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.implementation.ImportData;
import dalveza.portfolio.server.implementation.ListUsers;
import dalveza.portfolio.server.implementation.ListUsersForSite;
import dalveza.portfolio.server.implementation.Login;
import dalveza.portfolio.server.implementation.Logout;
import dalveza.portfolio.server.implementation.NetpublishDownloadFrequencyReport;
import dalveza.portfolio.server.implementation.NetpublishUsageReport;
import dalveza.portfolio.server.implementation.PublishSite;
import dalveza.portfolio.server.implementation.RenameCatalogTemplate;
import dalveza.portfolio.server.implementation.RunJob;
import dalveza.portfolio.server.implementation.SetSiteEnabled;
import dalveza.portfolio.server.implementation.UpdateAssetFieldValues;
import dalveza.portfolio.server.implementation.UpdateSite;
import dalveza.portfolio.server.service.AssetFault;
import dalveza.portfolio.server.service.rest.RestUtils;
import dalveza.portfolio.server.service.rest.v1.mappers.AssetQueryResultsToJSONObject;
import dalveza.portfolio.server.service.rest.v1.mappers.Base64StringToByteArray;
import dalveza.portfolio.server.service.rest.v1.mappers.CatalogPermissionsSetToJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.CatalogsToJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.ChangeStatusToJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.FieldDefinitionsToJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.GalleriesToJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.IdentityMapper;
import dalveza.portfolio.server.service.rest.v1.mappers.JobStatusArrayToJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonArrayToArray;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToAssetQuery;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToAssetQueryResultOptions;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToFieldValuesChange;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToJob;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToNetPublishSite;
import dalveza.portfolio.server.service.rest.v1.mappers.KeySpecificationToJSONString;
import dalveza.portfolio.server.service.rest.v1.mappers.NetPublishSiteListToJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.NetPublishSiteToJSONObject;
import dalveza.portfolio.server.service.rest.v1.mappers.SingleValueMapper;
import dalveza.portfolio.server.service.rest.v1.mappers.StringCollectionToJSONArray;
import dalveza.portfolio.util.CharacterEncodingUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.NativeAgent;
import dalveza.portfolio.util.PortfolioLog;
import dalveza.portfolio.util.PortfolioPath;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.MalformedInputException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Holds no instance fields, so every request's state lives in locals and in the implementation
 * objects it creates; errors leave as RestFault or WebApplicationException.
 */
@Api( value = "/v1", description = "Portfolio REST API" )
@Path( value = "/v1" )
public class RestApiApplication extends Application
{
	/**
	 * Media type shared by the thumbnail GET and POST routes, so both declare the same response
	 * type.
	 */
	private static final String JPEG_MIME_TYPE = "image/jpeg";

	@POST
	@Path( value = "/auth/logout" )
	@Consumes ( MediaType.APPLICATION_JSON )
	@ApiOperation (
		value = "log out of service",
		notes = "Invalidate a currently active session.",
		position = 1
	)
	@ApiResponses (
		@ApiResponse( code = 401, message = "InvalidCredentials" )
	)
	public void logout (
		@ApiParam( value = "session id", required = true )
		@QueryParam( "session" )
		String sessionId
	)
	{
		// Logout yields no value, so no mapper is passed and the wrapper is typed Void.
		new InvocableMethodWrapper<Void>().execute( new Logout( sessionId ), null );
	}

	@GET
	@Path( value = "/catalog/{catalog_id}/asset/{asset_id}/thumbnail" )
	@Produces( RestApiApplication.JPEG_MIME_TYPE )
	@ApiOperation (
		value = "retrieve thumbnail for specified asset",
		notes = "retrieve JPG thumbnail for specified asset.",
		position = 10
	)
	@ApiResponses ( {
		@ApiResponse( code = 401, message = "InvalidCredentials" ),
		@ApiResponse( code = 404, message = "FileNotFound, ItemNotFound" ),
		@ApiResponse( code = 500, message = "LicenseCountExceeded, UnexpectedError, OperationTimedOut" )
	} )
	public byte[] assetThumbnail (
		@ApiParam( value = "session id", required = true )
		@QueryParam( "session" )
		String sessionId,

		@ApiParam( value = "catalog id", required = true )
		@PathParam( "catalog_id" )
		String catalogId,

		@ApiParam( value = "asset id", required = true )
		@PathParam( "asset_id" )
		String assetId
	)
	{
		// GetAssetPreviewREST already yields bytes, so IdentityMapper returns them unchanged as
		// the JPEG body.
		return new InvocableMethodWrapper<byte[]>().execute( new GetAssetPreviewREST( sessionId, catalogId, assetId ), new IdentityMapper<byte[]>() );
	}

	@POST
	@Path( value = "/catalog/{catalog_id}/asset/{asset_id}/thumbnail" )
	@Produces( RestApiApplication.JPEG_MIME_TYPE )
	@Consumes( MediaType.APPLICATION_JSON )
	public byte[] assetThumbnailPost (
		@QueryParam( "session" )
		String sessionId,

		@PathParam( "catalog_id" )
		String catalogId,

		@PathParam( "asset_id" )
		String assetId
	)
	{
		// Calls the GET handler directly, so the POST route has the same lookup, result and
		// faults; any request body is ignored.
		return this.assetThumbnail( sessionId, catalogId, assetId );
	}

	@GET
	@Path( value = "/catalog/{catalog_id}/asset/{asset_id}/preview" )
	@Produces( MediaType.APPLICATION_OCTET_STREAM )
	@ApiOperation (
		value = "retrieve preview for specified asset",
		position = 9
	)
	@ApiResponses ( {
		@ApiResponse( code = 401, message = "InvalidCredentials" ),
		@ApiResponse( code = 404, message = "FileNotFound, ItemNotFound" ),
		@ApiResponse( code = 500, message = "LicenseCountExceeded, UnexpectedError, OperationTimedOut" )
	} )
	public byte[] assetPreview (
		@ApiParam( value = "session id", required = true )
		@QueryParam( "session" )
		String sessionId,

		@ApiParam( value = "catalog id", required = true )
		@PathParam( "catalog_id" )
		String catalogId,

		@ApiParam( value = "asset id", required = true )
		@PathParam( "asset_id" )
		String assetId
	)
	{
		// Unlike the thumbnail route, this result passes through Base64StringToByteArray before it
		// is sent as an octet stream.
		return new InvocableMethodWrapper<byte[]>().execute(
			new GetAssetPreview( sessionId, catalogId, 0, assetId ),
			new Base64StringToByteArray()
		);
	}

	@POST
	@Path( value = "/catalog/{catalog_id}/asset/{asset_id}/preview" )
	@Produces( MediaType.APPLICATION_OCTET_STREAM )
	public byte[] assetPreviewPost (
		@QueryParam( "session" )
		String sessionId,

		@PathParam( "catalog_id" )
		String catalogId,

		@PathParam( "asset_id" )
		String assetId
	)
	{
		// Same delegation as the thumbnail POST route: the GET handler does all the work.
		return this.assetPreview( sessionId, catalogId, assetId );
	}

	@GET
	@Path( value = "/catalog/" )
	@Produces( MediaType.APPLICATION_JSON )
	@ApiOperation (
		value = "retrieve a list of catalogs",
		notes = "Retrieves a list of all catalogs for which the currently logged in user has access/visibility.",
		position = 3
	)
	@ApiResponses( {
		@ApiResponse (
			code = 401,
			message = "InvalidCredentials"
		),
		@ApiResponse (
			code = 500,
			message = "LicenseCountExceeded, UnexpectedError, OperationTimedOut"
		)
	} )
	public JSONArray getCatalogs (
		@ApiParam( value = "session id", required = true )
		@QueryParam( "session" )
		String sessionId
	)
	{
		// CatalogsToJSONArray turns the GetCatalogs result into the JSON array the route returns.
		return new InvocableMethodWrapper<JSONArray>().execute( new GetCatalogs( sessionId ), new CatalogsToJSONArray() );
	}

	@POST
	@Path( "/catalog/" )
	@Produces( MediaType.APPLICATION_JSON )
	public JSONArray getCatalogsPost (
		@QueryParam( "session" )
		String sessionId
	)
	{
		// POST alias for getCatalogs, taking only the session query parameter.
		return this.getCatalogs( sessionId );
	}

	@GET
	@Path( value = "/catalog/permissions" )
	@Produces( MediaType.APPLICATION_JSON )
	public JSONArray getCatalogPermissions (
		@QueryParam( "session" )
		String sessionId
	)
	{
		// The permissions set from GetCatalogPermissions becomes a JSON array through
		// CatalogPermissionsSetToJSONArray.
		return new InvocableMethodWrapper<JSONArray>().execute( new GetCatalogPermissions( sessionId ), new CatalogPermissionsSetToJSONArray() );
	}

	@POST
	@Path( "/catalog/permissions" )
	@Produces( MediaType.APPLICATION_JSON )
	public JSONArray getCatalogPermissionsPost (
		@QueryParam( "session" )
		String sessionId
	)
	{
		return this.getCatalogPermissions( sessionId );
	}

	@Produces( MediaType.APPLICATION_JSON )
	@Consumes( MediaType.APPLICATION_JSON )
	@Path ( value = "/auth/login" )
	@POST
	@ApiOperation (
		value = "log in to service",
		notes = "Takes user name and encrypted password. The password is base-64 encoded and RSA encrypted with the public key retrieved from the server. If the credentials are valid, it" +
				" will return a session-ID " +
				" suitable for use in the REST API operations.<br/><br/><b>Request Format</b>: <br/><pre><code>{\n    "
				+ "\"username\": &lt;string&gt;, \n"
				+ "    \"encryptedPassword\": &lt;string&gt;\n"
				+ "}\n" +
				"</code></pre>",
		position = 0
	)
	@ApiResponses( {
		@ApiResponse (
			code = 401,
			message = "InvalidCredentials"
		),
		@ApiResponse (
			code = 500,
			message = "LicenseCountExceeded, UnexpectedError, OperationTimedOut"
		)
	} )
	public String login (
		@ApiParam (
			value = "username/password values, see format above.",
			required = true
		)
		JSONObject json
	)
	{
		// Accepts "userName" and falls back to "username" when it is missing; Jettison's optString
		// returns an empty string when neither key exists, so Login then gets "" instead of null.
		// With {"username":"ann"} the user name is "ann"; when both keys are present, "userName"
		// wins.
		String userName = json.optString( "userName", json.optString( "username" ) );
		String encryptedPassword = json.optString( "encryptedPassword" );
		// SingleValueMapper picks the "session" entry from the Login result, so the route returns
		// the session id as a plain string.
		return new InvocableMethodWrapper<String>().execute( new Login( userName, encryptedPassword, true ), new SingleValueMapper( "session" ) );
	}

	@Produces( MediaType.APPLICATION_JSON )
	@Path ( value = "/auth/public-key" )
	@GET
	@ApiOperation (
		value = "retrieve the public key for hashing passwords when logging in",
		notes = "Provides the necessary RSA public key information to properly encrypt passwords for authentication against Portfolio.<br/><br/><b>Response Format</b>:<pre><code>{\n    "
				+ "\"modulusBase16\": &lt;hex encoded string&gt;\n    "
				+ "\"exponent\": &lt;decimal encoded string&gt;\n"
				+ "}\n</pre></code>",
		position = 2
	)
	@ApiResponses( {
		@ApiResponse (
			code = 500,
			message = "UnexpectedError"
		)
	} )
	public String getRSAPublicKey ()
	{
		// Needs no session, so a client can fetch the key before it logs in and encrypts the
		// password for the login route.
		return new InvocableMethodWrapper<String>().execute( new GetRsaPublicKey(), new KeySpecificationToJSONString() );
	}

	@Path( value = "/catalog/{catalog_id}/asset/" )
	@Produces( MediaType.APPLICATION_JSON )
	@Consumes( MediaType.APPLICATION_JSON )
	@GET
	public JSONObject getAssets (
		@QueryParam( "session" )
		String sessionId,
		@PathParam( "catalog_id" )
		String catalogId,
		JSONObject json
	)
	{
		// The result options and the query are both read from the same JSON object, so paging,
		// sorting, field names and the query term travel together in one request body.
		AssetQueryResultOptions options = new JsonObjectToAssetQueryResultOptions().map( json );
		AssetQuery query = new JsonObjectToAssetQuery().map( json );
		// AssetQueryResultsToJSONObject is given the catalog id along with the query results when
		// it builds the response object.
		return new InvocableMethodWrapper<JSONObject>().execute( new GetAssets( sessionId, catalogId, query, options ), new AssetQueryResultsToJSONObject( catalogId ) );
	}

	@Path( value = "/catalog/{catalog_id}/asset/" )
	@Produces( MediaType.APPLICATION_JSON )
	@Consumes( MediaType.APPLICATION_JSON )
	@POST
	@ApiOperation (
		value = "query for assets",
		notes = "Returns a list of assets from a catalog that matches the terms specified in the assetQuery parameter.<br><br>" +
				"The returned assets will contain the field values specified in the optional assetQueryResultOptions parameter. " +
				"If assetQueryResultOptions is null, or contains no field names, then a default set of fields will be returned.<br><br>" +
				"If no paging options are provided in the assetQueryResultOptions then a default pageSize of 1000 items will " +
				"be assigned.<br><br>" +
				"For code examples and more notes, see http://api-docs.example/api/portfolio/soap_assets_AssetSEIService.html#getAssets<br><br>" +
				"<b>Request Format</b>:<pre><code>{\n    "
				+ "\"fields\" : [\"Filename\",\"File Size\",...],\n    "
				+ "\"sortOptions\" : { \"field\":\"Filename\", \"order\":&lt;\"asc\"|\"desc\"&gt;},\n    "
				+ "\"pageSize\":25,\n    "
				+ "\"startingIndex\":50,\n    "
				+ "\"term\" : {\n        "
				+ "\"operator\":\"equalValue\",\n        "
				+ "\"field\":\"Keywords\",\n        "
				+ "\"values\":[\"dog\"],\n        "
				+ "\"subqueries\": [\n            "
				+ "{\"operator\":\"startsWithValue\", ...},\n            "
				+ "{\"operator\":\"greaterThanValue\",...}\n        "
				+ "]\n    "
				+ "}\n"
				+ "}</pre></code>" +
				"<br><br>" +
				"<b>Response Format</b>:<pre><code>{\n    "
				+ "\"totalNumberOfAssets\":5019293,\n    "
				+ "\"assets\" : [\n        "
				+ "{\n            "
				+ "\"id\":&lt;string&gt;,\n            "
				+ "\"attributes\" : {\n                "
				+ "\"Filename\":\"my asset.jpg\",\n                "
				+ "\"File Size\":405829,\n                "
				+ "\"Last Modified\":\"2013-05-24T10:32:16Z\"\n            "
				+ "}\n        "
				+ "},\n        "
				+ "{\n            "
				+ "\"id\":&lt;string&gt;,\n            "
				+ "\"attributes\" : {\n                "
				+ "\"Filename\":\"pretty flowers.jpg\",\n                "
				+ "\"File Size\":39702,\n                "
				+ "\"Last Modified\":\"2011-12-24T23:59:59Z\"\n            "
				+ "}\n        "
				+ "},\n        "
				+ "...\n    "
				+ "]\n"
				+ "}\n</code></pre>",
		position = 4
	)
	@ApiResponses( {
		@ApiResponse (
			code = 401,
			message = "InvalidCredentials"
		),
		@ApiResponse (
			code = 404,
			message = "FileNotFound, ItemNotFound"
		),
		@ApiResponse (
			code = 500,
			message = "LicenseCountExceeded, UnexpectedError, OperationTimedOut"
		)
	} )
	public JSONObject getAssetsPost(
		@ApiParam (
			value = "session id",
			required = true
		)
		@QueryParam( "session" )
		String sessionId,

		@ApiParam (
			value = "catalog id",
			required = true
		)
		@PathParam( "catalog_id" )
		String catalogId,

		@ApiParam (
			value = "asset query plus some other things mashed in. TODO",
			required = true
		)
		JSONObject json
	)
	{
		// POST alias whose body carries the same combined options and query JSON as the GET route.
		return this.getAssets( sessionId, catalogId, json );
	}


	@GET
	@Path( value = "/catalog/{catalog_id}/completion/" )
	@Produces( MediaType.APPLICATION_JSON )
	@Consumes( MediaType.APPLICATION_JSON )
	public JSONArray getCompletionTerms (
		@QueryParam( "session" )
		String sessionId,

		@PathParam( "catalog_id" )
		String catalogId,

		@QueryParam( "term" )
		String term
	)
	{
		// The completion term comes from the query string, and the returned string collection
		// becomes a JSON array.
		return new InvocableMethodWrapper<JSONArray>().execute( new GetCompletionTerms ( sessionId, catalogId, term ), new StringCollectionToJSONArray() );
	}

	@GET
	@Path( value = "/catalog/{catalog_id}/galleries/" )
	@Produces( MediaType.APPLICATION_JSON )
	@Consumes( MediaType.APPLICATION_JSON )
	@ApiOperation (
		value = "retrieve a list of galleries for the specified catalog",
		notes = "Retrieves a list of all galleries for the specified catalog for which the currently logged in user has access/visibility.",
		position = 13
	)
	@ApiResponses( {
		@ApiResponse (
			code = 400,
			message = "InvalidParameter"
		),
		@ApiResponse (
			code = 401,
			message = "InvalidCredentials"
		),
		@ApiResponse (
			code = 500,
			message = "LicenseCountExceeded, UnexpectedError, OperationTimedOut"
		)
	} )
	public JSONArray getGalleries (
		@ApiParam (
			value = "session id",
			required = true
		)
		@QueryParam( "session" )
		String sessionId,

		@ApiParam (
			value = "catalog id",
			required = true
		)
		@PathParam( "catalog_id" )
		String catalogId
	)
	{
		// GalleriesToJSONArray converts the GetGalleries result into the returned array.
		return new InvocableMethodWrapper<JSONArray>().execute( new GetGalleries( sessionId, catalogId ), new GalleriesToJSONArray() );
	}

	@POST
	@Path( "/catalog/{catalog_id}/galleries/" )
	@Produces( MediaType.APPLICATION_JSON )
	@Consumes( MediaType.APPLICATION_JSON )
	public JSONArray getGalleriesPost (
		@QueryParam( "session" )
		String sessionId,

		@PathParam( "catalog_id" )
		String catalogId
	)
	{
		// POST alias for getGalleries; the request body is not read.
		return this.getGalleries( sessionId, catalogId );
	}

	@POST
	@Path( "/catalog/{catalog_id}/asset/updateFieldValues" )
	@Consumes( MediaType.APPLICATION_JSON )
	@ApiOperation (
		value = "update asset field values",
		notes = "Add, remove, append, or replace field values in a collection of assets described by a query, and optionally embed the changes in original" +
				" files.<br><br>" +
				"For code examples and more notes, see http://api-docs.example/api/portfolio/soap_assets_AssetSEIService.html#updateAssetFieldValues<br><br>" +
				"<b>Request Format</b>:<pre><code>{\n    "
				+ "\"embed\" : true|false,\n    "
				+ "\"query\" : {\n        "
				+ "\"galleryId\" : &lt;string&gt;,\n        "
				+ "\"term\" : {\n            "
				+ "\"operator\" : \"equalValue\",\n            "
				+ "\"field\" : \"Keywords\",\n            "
				+ "\"values\" : [\"dog\"],\n            "
				+ "\"subqueries\" : [\n                "
				+ "{\"operator\" : \"startsWithValue\", ...},\n                "
				+ "{\"operator\" : \"greaterThanValue\",...}\n            "
				+ "]\n        "
				+ "}\n    "
				+ "},\n    "
				+ "\"changes\" : [\n        "
				+ "{\"action\" : \"add\", \"field\":\"Keywords\",\"existingValues\":null,\"newValues\":[\"egg\"]}\n    "
				+ "]\n"
				+ "}</code></pre>",
		position = 11
	)
	@ApiResponses( {
		@ApiResponse (
			code = 400,
			message = "InvalidParameter"
		),
		@ApiResponse (
			code = 401,
			message = "InvalidCredentials"
		),
		@ApiResponse (
			code = 500,
			message = "LicenseCountExceeded, UnexpectedError, OperationTimedOut"
		)
	} )
	public void updateAssetFieldValues (
		@ApiParam (
			value = "session id",
			required = true
		)
		@QueryParam( "session" )
		String sessionId,

		@ApiParam (
			value = "catalog id",
			required = true
		)
		@PathParam( "catalog_id" )
		String catalogId,

		@ApiParam (
			value = "request object TODO",
			required = true
		)
		JSONObject json
	)
	{
		// Embedding defaults to true when "embed" is absent or not a boolean, so a caller must
		// send false explicitly to skip it.
		boolean embed = json.optBoolean( "embed", /* defaultValue = */ true );
		FieldValuesChange[] changes = null;
		try
		{
			// Each element of "changes" is mapped by JsonObjectToFieldValuesChange into a typed
			// array; this happens before the query is read, so a bad change list fails the request
			// before any update runs.
			changes = new JsonArrayToArray<FieldValuesChange>( FieldValuesChange.class, new JsonObjectToFieldValuesChange() ).map( json.optJSONArray( "changes" ) );
		}
		catch ( Exception e )
		{
			// Any mapping exception is turned into a DamEspException, so the client gets that
			// exception's fault code and message instead of a generic error.
			DamEspException de = DamEspException.damEspExceptionForException( e );
			throw new RestFault( de.getFaultCode(), de.getMessage() );
		}

		JSONObject jsonQuery = json.optJSONObject( "query" );
		// A request without a "query" object runs against a default-constructed AssetQuery instead
		// of calling the mapper with null.
		AssetQuery query = jsonQuery == null ? new AssetQuery() : new JsonObjectToAssetQuery().map( jsonQuery );
		// Runs only after both the changes and the query were built, so a parsing fault never
		// leaves a partial update.
		new InvocableMethodWrapper<Void>().execute( new UpdateAssetFieldValues( sessionId, catalogId, query, changes, embed ), null );
	}


	// N E T P U B L I S H   R E S O U R C E S

	@POST
	@Path ( "/netpublish-admin/site/" )
	@Produces ( MediaType.APPLICATION_JSON )
	@Consumes ( MediaType.APPLICATION_JSON )
	public JSONObject publish (
		@QueryParam ( "session" )
		String sessionId,
		JSONObject json
	)
	throws DamEspException
	{
		// The site description and the per-user access changes are both read from the same request
		// body.
		NetPublishSite site = new JsonObjectToNetPublishSite().map( json );
		// The user access map comes from ImplementationUtils.jsonToUserAccessMap and is handed to
		// PublishSite along with the site.
		Map<String, Boolean> userAccessChanges = ImplementationUtils.jsonToUserAccessMap( json );
		return new InvocableMethodWrapper<JSONObject>().execute( new PublishSite( sessionId, site, userAccessChanges ), new NetPublishSiteToJSONObject() );
	}

	@Path ( value = "/netpublish-admin/site/{site_id}" )
	@DELETE
	public void deleteSite (
		@QueryParam( "session" )
		String sessionId,
		@PathParam( "site_id" )
		String siteId
	)
	throws DamEspException
	{
		new InvocableMethodWrapper<Void>().execute( new DeleteSite( sessionId, siteId ), null );
	}

	@GET
	@Path ( "/netpublish-admin/site" )
	@Produces ( MediaType.APPLICATION_JSON )
	public JSONArray getSites( @QueryParam( "session" ) String sessionId )
	{
		// The site list is fetched and mapped to JSON first; the loop below then adds display
		// fields to each site object in place before the array is returned.
		JSONArray result = new InvocableMethodWrapper<JSONArray>().execute( new GetSites( sessionId ), new NetPublishSiteListToJSONArray() );

		// Per-request cache from catalog id to name, so several sites in one catalog cost only one
		// catalog-name query.
		Map<String, String> catalogIdToName = new HashMap<String, String>();
		try
		{
			for ( int i = 0; i < result.length(); i++ )
			{
				JSONObject site = result.getJSONObject( i );

				// getString throws when a site lacks "catalogId", which lands in the catch below
				// and fails the whole request with UnexpectedError.
				String catalogId = site.getString( "catalogId" );
				String catalogName = getCatalogName( catalogId, catalogIdToName );
				// The name is added only when a lookup found one, so sites in unknown catalogs
				// simply lack "catalogName".
				if ( catalogName != null )		site.put( "catalogName", catalogName );

				// Gallery names are looked up only for sites whose JSON has an "assetQuery"
				// object; a missing "galleryId" is passed on as null.
				JSONObject query = site.optJSONObject( "assetQuery" );
				String galleryName = null;
				if ( query != null ) galleryName = getGalleryName( query.optString( "galleryId", null ), catalogId );

				if ( galleryName != null )		site.put( "galleryName", galleryName );

				// Every site is reported with "expired" false; nothing in this loop computes it.
				site.put( "expired", false );
			}
		}
		catch ( Exception e )
		{
			// Both DB lookup failures and JSON errors are logged and reported as UnexpectedError
			// with the exception's message.
			PortfolioLog.error( e );
			throw new RestFault( FaultCode.UnexpectedError, e.getMessage() );
		}
		finally
		{
			// In finally, so DB.clearHandle runs after the lookups on both the success and the
			// failure path.
			DB.clearHandle();
		}
		return result;
	}

	/**
	 * Memoizing catalog-name lookup used by getSites; the map belongs to one getSites call.
	 */
	private String getCatalogName( String id, Map<String, String> idToName ) throws Exception
	{
		String result = idToName.get( id );
		// A cached name skips the database query entirely.
		if ( result != null ) return result;
		result = new DB().getCatalogNameFromGuid( id );
		// Only non-null names are cached, so a catalog id with no name is queried again for every
		// site that uses it.
		if ( result != null ) idToName.put( id, result );
		return result;
	}

	/**
	 * Looks up the gallery by id through a new DB instance and returns its name, or null when the
	 * gallery is not found; results are not cached.
	 */
	private String getGalleryName( String galleryId, String catalogId ) throws Exception
	{
		String result = null;
		final Gallery g = new DB().getGalleryById( galleryId );
		if ( g != null ) result = g.getName();
		return result;
	}

	@Path ( value = "/netpublish-admin/server/status" )
	@GET
	@Produces ( MediaType.APPLICATION_JSON )
	public JSONObject getNetpublishServerStatus( @QueryParam( "session" ) String sessionId )
	{
		// Builds the status from fixed literal values; nothing here queries a running service.
		JSONObject result = new JSONObject();
		try
		{
			result.put( "state",    "running" );
			result.put( "version",  "1.0" );
			result.put( "port",     8085 );
			result.put( "siteBasePath", "" );
		}
		catch ( Exception e )
		{
			// JSONObject.put can throw JSONException, which is reported as an HTTP 500.
			throw new WebApplicationException( e, 500 );
		}
		return result;
	}

	@Path( value = "/catalog/{catalog_id}/field_definition" )
	@GET
	@Produces( MediaType.APPLICATION_JSON )
	@ApiOperation (
		value = "retrieve a list of field definitions for the specified catalog",
		notes = "Retrieve the FieldDefinitions for a catalog.<br/>" +
				"<br/>" +
				"Fields are attributes of assets that are defined for a catalog. A FieldDefinition describes the field's data type, name, and other qualities.",
		position = 12
	)
	@ApiResponses( {
		@ApiResponse (
			code = 400,
			message = "InvalidParameter"
		),
		@ApiResponse (
			code = 401,
			message = "InvalidCredentials"
		),
		@ApiResponse (
			code = 500,
			message = "LicenseCountExceeded, UnexpectedError, OperationTimedOut"
		)
	} )
	public JSONArray getFieldDefinitions(
		@ApiParam (
			value = "session id",
			required = true
		)
		@QueryParam ( "session" )
		String sessionId,

		@ApiParam (
			value = "catalog id",
			required = true
		)
		@PathParam ( "catalog_id" )
		String catalogId,

		@ApiParam (
			value = "json array of field names to retrieve. If the array is empty, all fieldDefinitions for the catalog are returned.",
			required = false
		)
		@QueryParam ( "fieldNames" )
		JSONArray fieldNames,

		@ApiParam (
			value = "get the predefined values (or not)",
			required = false
		)
		@QueryParam ( "predefined_values" )
		Boolean getPredefinedValues
	)
	{
		// With no "fieldNames" parameter the array stays null and GetFieldDefinitions receives
		// null.
		String[] fieldNameArray = null;
		if ( fieldNames != null )
		{
			// RestUtils converts the JSON array of names into a list, which is then copied into a
			// String array.
			fieldNameArray = RestUtils.jsonArrayOfStringsToList(  fieldNames ).toArray( new String[0] );
		}
		// A missing "predefined_values" parameter yields null, which counts as false; only an
		// explicit true asks for predefined values.
		boolean predefined = Boolean.TRUE.equals( getPredefinedValues );
		return new InvocableMethodWrapper<JSONArray>().execute(
				new GetFieldDefinitions( sessionId, catalogId, fieldNameArray, predefined ),
				new FieldDefinitionsToJSONArray()
		);
	}

	@Path ( value = "/netpublish-admin/site/{site_id}/setEnabled" )
	@PUT
	public void setSiteEnabled(
		@QueryParam ( "session" )
		String sessionId,

		@PathParam ( "site_id" )
		String siteId,

		@QueryParam ( "enabled" )
		Boolean enabled
	)
	throws DamEspException
	{
		// The Boolean is passed to SetSiteEnabled as received, so an absent "enabled" parameter
		// arrives there as null.
		new InvocableMethodWrapper<Void>().execute( new SetSiteEnabled( sessionId, siteId, enabled ), null );
	}

	@Path ( value = "/netpublish-admin/site/{site_id}" )
	@PUT
	@Produces ( MediaType.APPLICATION_JSON )
	public JSONObject updateSite(
		@QueryParam ( "session" )
		String sessionId,

		@PathParam ( "site_id" )
		String siteId,

		JSONObject site
	)
	{
		// UpdateSite's result is already the url name string, so the anonymous mapper returns it
		// unchanged.
		String urlName = new InvocableMethodWrapper<String>().execute( new UpdateSite( sessionId, siteId, site ), new JSONMapper<String, String>() {
			@Override
			public String map( String s ) { return s; }
		} );

		// Wraps the url name in an object such as {"urlName":"mysite"} so the route returns JSON.
		JSONObject result = new JSONObject();
		try
		{
			result.put( "urlName", urlName );
		}
		catch ( JSONException e )
		{
			throw new WebApplicationException( e, 500 );
		}
		return result;
	}

	@Path ( value = "/catalog/{catalog_id}/importData" )
	@POST
	@Consumes ( MediaType.MULTIPART_FORM_DATA )
	public void importData(
		@FormDataParam ( value = "Filedata" )
		InputStream in,

		@FormDataParam ( value = "Filedata" )
		FormDataContentDisposition contentDisposition,

		@FormDataParam ( value = "filename" )
		String originalFilename,

		@FormDataParam ( value = "jobDescription" )
		String jobDescription,

		@QueryParam ( value = "session" )
		String sessionId,

		@PathParam ( value = "catalog_id" )
		String catalogId
	)
	{
		// A fault set during the copy is held until the end, so the import runs only when the work
		// file was written completely.
		AssetFault fault = null;
		File workfile = null;

		// Counts the lines copied into the work file; ImportData receives this count along with
		// the file.
		int lineCount = 0;

		// copy the upload into a work file, rejecting anything that is not valid UTF-8
		try ( BufferedReader reader = new BufferedReader( new InputStreamReader( in, CharacterEncodingUtils.utf8Decoder() ) ) )
		{
			// A random UUID names the work file, so uploads handled at the same time never write
			// to the same file.
			workfile = new File( GlobalSettingsManager.getWorkFolder( true ) + File.separator + UUID.randomUUID().toString() + ".txt" );
			try ( PrintWriter writer = new PrintWriter( workfile, "UTF-8" ) )
			{
				String line = null;
				// readLine strips each line ending and println writes the platform separator, so
				// the work file's line endings can differ from the upload's.
				while ( ( line = reader.readLine() ) != null )
				{
					// One count per line read: "a\nb\n" and "a\nb" both give 2, and an empty
					// upload gives 0.
					++lineCount;

					writer.println( line );
				}
			}
		}
		catch ( MalformedInputException e )
		{
			// MalformedInputException is a subtype of IOException, so this handler must come
			// before the general one; the decoder from CharacterEncodingUtils is what raises it on
			// invalid UTF-8.
			PortfolioLog.error( e );
			fault = new AssetFault( FaultCode.InvalidCharacterEncoding, "import data contained non-utf8 text" );
		}
		catch ( IOException e )
		{
			// Any other read or write failure, including failing to create the work file, becomes
			// UnexpectedError with the I/O message.
			PortfolioLog.error( e );
			fault = new AssetFault( FaultCode.UnexpectedError, e.getMessage() );
		}

		// The import job is started only after the copy succeeded and both streams are closed.
		if ( fault == null )
		{
			new InvocableMethodWrapper<Void>().execute( new ImportData( sessionId, catalogId, workfile, lineCount, originalFilename, jobDescription ), null );
		}

		// Encoding and I/O faults are raised here as RestFault once the copy is finished.
		if ( fault != null ) throw new RestFault( fault );
	}

	@GET
	@Path ( value = "/netpublish-admin/site/{site_id}/users" )
	@Produces( MediaType.APPLICATION_JSON )
	public JSONArray listUsersForSite ( @PathParam( "site_id" ) String siteId, @QueryParam ( "session" ) String sessionId )
	{
		// ListUsersForSite already yields a JSONArray, so IdentityMapper passes it through.
		return new InvocableMethodWrapper<JSONArray>().execute( new ListUsersForSite( sessionId, siteId ), new IdentityMapper<JSONArray>() );
	}

	@GET
	@Path ( value = "/user" )
	@Produces( MediaType.APPLICATION_JSON )
	public JSONArray listUsers ( @QueryParam( "session" ) String sessionId )
	{
		// Same pass-through as the site user list, but covering all users.
		return new InvocableMethodWrapper<JSONArray>().execute( new ListUsers( sessionId ), new IdentityMapper<JSONArray>() );
	}

	@PUT
	@Path ( value = "/netpublish-admin/site/{site_id}/enableSiteAccess" )
	@Consumes ( MediaType.APPLICATION_JSON )
	public void enableSiteAccess (
		@PathParam ( "site_id" )
		String siteId,

		@QueryParam ( "session" )
		String sessionId,

		JSONArray listOfUserStatus
	)
	{
		// Converts a body such as [{"id":"u1","enabled":true}] into a map of user id to enabled
		// flag for EnableSiteAccess.
		Map<String, Boolean > userIdToStatus = new HashMap<String, Boolean>();
		try
		{
			for ( int i = 0; i < listOfUserStatus.length(); i++ )
			{
				JSONObject userStatus = listOfUserStatus.getJSONObject( i );
				// getString and getBoolean throw when a key is missing or has the wrong type; a
				// repeated id keeps the value from its last occurrence, since put replaces it.
				userIdToStatus.put( userStatus.getString( "id" ), userStatus.getBoolean( "enabled" ) );
			}
		}
		catch ( JSONException e )
		{
			// A single bad element rejects the whole request with InvalidParameters before any
			// access change is applied.
			throw new RestFault( FaultCode.InvalidParameters, "json object had missing required fields or fields of wrong type" );
		}

		// Runs only after every element was parsed, so access changes are applied all together or
		// not at all.
		new InvocableMethodWrapper<Void>().execute( new EnableSiteAccess( sessionId, siteId, userIdToStatus ), null );
	}

	/**
	 * Primary purpose is retrieving derivatives for a single asset
	 * but has the ability to get a zip containing multiple assets
	 */
	@GET
	@Path ( "/catalog/{catalog_id}/asset/{asset_ids}/_derivative" )
	@ApiOperation (
		value = "retrieve a derivative for the specified asset",
		notes = "The image options parameter for this operation contains JSON passed in the query string. The format is as follows:<br><br>" +
				"<b>Image Options format</b>:<br/><br/>" +
				"<pre><code>{\n    " +
				"\"outputFileFormat\" : \"JPEG\",\n    " +
				"\"colorMode\" : \"RGB|CMYK|Grayscale\",\n    " +
				"\"resizeWidth\" : 512,\n    " +
				"\"resizeHeight\" : 600,\n    " +
				"\"compressionQuality\" : &lt;1-100&gt;,\n    " +
				"\"source\" : \"&lt;preview|original&gt;\",\n    " +
				"\"videoFrameTime\" : 3,\n    " +
				"\"resolution\" : 72,\n    " +
				"\"compressionType\" : \"None|Zip|JPEG|LZW\",\n    " +
				"\"endian\" : \"big|little\"\n" +
				"}\n</code></pre>" +

				"<br/><br/>" +
				"<b>Response Format</b>: The response format is dependent on a few things:" +
				" <ul>"  +
					"\t<li>\u2022 if async is true, then the result will be a string, specifically a job id, suitable for use with the other job facilities,</li>" +
					"\t<li>\u2022 if the query yields multiple assets, then the response will be a zip containing the requested derivatives,</li>" +
					"<li>\u2022 if the query yields a single asset, the server will stream it to the client directly.</li>" +
				"</ul>",
		position = 6
	)
	@ApiResponses( {
		@ApiResponse (
			code = 400,
			message = "InvalidParameter"
		),
		@ApiResponse (
			code = 401,
			message = "InvalidCredentials"
		),
		@ApiResponse (
			code = 500,
			message = "LicenseCountExceeded, UnexpectedError, OperationTimedOut"
		)
	} )
	public Response getDerivativesByIds(
		@ApiParam (
			value = "session id",
			required = true
		)
		@QueryParam ( "session" )
		String sessionId,

		@ApiParam (
			value = "catalog id",
			required = true
		)
		@PathParam ( "catalog_id" )
		String catalogId,

		@ApiParam (
			value = "catalog id",
			required = true
		)
		@PathParam ( "asset_ids" )
		String assetIds,

		@ApiParam (
			value = "catalog id",
			required = true
		)
		@QueryParam ( "async" )
		Boolean async,

		@ApiParam (
			value = "catalog id",
			required = true
		)
		@QueryParam ( "imageOptions" )
		JSONObject imageOptions
	)
	{
		// The asset ids path segment is passed to GetAssetDerivatives as one unsplit string, along
		// with the image options parsed from the query string.
		GetAssetDerivatives method = new GetAssetDerivatives ( sessionId, catalogId, assetIds, imageOptions );
		// A missing "async" parameter is null and counts as false, so the request runs
		// synchronously unless async=true.
		method.async = Boolean.TRUE.equals( async );
		// RestUtils runs the method and builds the Response, whether that is a job id, a zip or a
		// single streamed file.
		return RestUtils.invokeGetAssetDerivativesAndReturnResponse( method );
	}

	@GET
	@Path ( "/catalog/{catalog_id}/asset/_derivative" )
	@ApiOperation (
		value = "retrieve derivatives for the specified assets.",
		notes = "2 of this operation's parameters are JSON passed in the query string. The format is as follows:<br><br>" +
				"<b>Image Options format</b>:<br/><br/>" +
				"<pre><code>{\n    " +
				"\"outputFileFormat\" : \"JPEG\",\n    " +
				"\"colorMode\" : \"RGB|CMYK|Grayscale\",\n    " +
				"\"resizeWidth\" : 512,\n    " +
				"\"resizeHeight\" : 600,\n    " +
				"\"compressionQuality\" : &lt;1-100&gt;,\n    " +
				"\"source\" : \"&lt;preview|original&gt;\",\n    " +
				"\"videoFrameTime\" : 3,\n    " +
				"\"resolution\" : 72,\n    " +
				"\"compressionType\" : \"None|Zip|JPEG|LZW\",\n    " +
				"\"endian\" : \"big|little\"\n" +
				"}\n</code></pre>" +

				"<br/><br/>" +

				"<b>Query format</b>:<br/><br/>" +

				"<pre><code>{\n    " +
				"\"galleryId\" : &lt;string&gt;,\n    " +
				"\"term\" : {\n        " +
				"\"operator\" : \"equalValue\",\n        " +
				"\"field\" : \"Keywords\",\n        " +
				"\"values\" : [\"dog\"],\n        " +
				"\"subqueries\" : [\n            " +
				"{\"operator\" : \"startsWithValue\", ...},\n            " +
				"{\"operator\" : \"greaterThanValue\",...}\n        " +
				"]\n    " +
				"}\n" +
				"}\n</code></pre>" +

				"<br/><br/>" +
				"<b>Response Format</b>: The response format is dependent on a few things:" +
				" <ul>"  +
					"\t<li>\u2022 if async is true, then the result will be a string, specifically a job id, suitable for use with the other job facilities,</li>" +
					"\t<li>\u2022 if the query yields multiple assets, then the response will be a zip containing the requested derivatives,</li>" +
					"<li>\u2022 if the query yields a single asset, the server will stream it to the client directly.</li>" +
				"</ul>",
			position = 5
	)
	@ApiResponses( {
		@ApiResponse (
			code = 400,
			message = "InvalidParameter"
		),
		@ApiResponse (
			code = 401,
			message = "InvalidCredentials"
		),
		@ApiResponse (
			code = 500,
			message = "LicenseCountExceeded, UnexpectedError, OperationTimedOut"
		)
	} )
	public Response getDerivatives(
		@ApiParam (
			value = "session id",
			required = true
		)
		@QueryParam ( "session" )
		String sessionId,

		@ApiParam (
			value = "catalog id",
			required = true
		)
		@PathParam ( "catalog_id" )
		String catalogId,

		@ApiParam (
			value = "json asset query",
			required = true
		)
		@QueryParam ( "query" )
		JSONObject jsonQuery,

		@ApiParam (
			value = "perform the operation asynchronously (or not)",
			required = false
		)
		@QueryParam ( "async" )
		Boolean async,

		@ApiParam (
			value = "image options",
			required = true
		)
		@QueryParam ( "imageOptions" )
		JSONObject imageOptions
	)
	{
		// Same pipeline as getDerivativesByIds, except the assets are chosen by a JSON query
		// mapped to an AssetQuery.
		GetAssetDerivatives method = new GetAssetDerivatives ( sessionId, catalogId, new JsonObjectToAssetQuery().map( jsonQuery ), imageOptions );
		method.async = Boolean.TRUE.equals( async );
		return RestUtils.invokeGetAssetDerivativesAndReturnResponse( method );
	}

	@GET
	@Path ( "/catalog/{catalog_id}/asset/{asset_ids}/_original" )
	@ApiOperation (
		value = "retrieve asset original for specified asset",
		notes = "Retrieve asset originals for the specified asset ids." +
				"<b>Response Format</b>: The response format is dependent on a few things:" +
				" <ul>"  +
					"\t<li>\u2022 if async is true, then the result will be a string, specifically a job id, suitable for use with the other job facilities,</li>" +
					"\t<li>\u2022 if the query yields multiple assets, then the response will be a zip containing the requested originals,</li>" +
					"<li>\u2022 if the query yields a single asset, the server will stream it to the client directly.</li>" +
				"</ul>",
		position = 8
	)
	@ApiResponses( {
		@ApiResponse (
			code = 400,
			message = "InvalidParameter"
		),
		@ApiResponse (
			code = 401,
			message = "InvalidCredentials"
		),
		@ApiResponse (
			code = 500,
			message = "LicenseCountExceeded, UnexpectedError, OperationTimedOut"
		)
	} )
	public Response getOriginalsByIds(
		@ApiParam (
			value = "session id",
			required = true
		)
		@QueryParam ( "session" )
		String sessionId,

		@ApiParam (
			value = "catalog id",
			required = true
		)
		@PathParam ( "catalog_id" )
		String catalogId,

		@ApiParam (
			value = "asset ids, comma separated",
			required = true
		)
		@PathParam ( "asset_ids" )
		String assetIds,

		@ApiParam (
			value = "execute the operation asynchronously (or not)",
			required = false
		)
		@QueryParam ( "async" )
		Boolean async
	)
	{
		// Originals reuse the derivative pipeline, with RestUtils.getOriginalOnlyOptions taking
		// the place of caller-supplied image options.
		GetAssetDerivatives method = new GetAssetDerivatives ( sessionId, catalogId, assetIds, RestUtils.getOriginalOnlyOptions() );
		method.async = Boolean.TRUE.equals( async );
		return RestUtils.invokeGetAssetDerivativesAndReturnResponse( method );
	}


	@GET
	@Path ( value = "/catalog/{catalog_id}/asset/_original" )
	@ApiOperation (
		value = "retrieve asset originals for the assets specified via the specified assetQuery",
		notes = "Download asset original(s) from server." +
				"<b>Query format</b>:<br/><br/>" +
				"<pre><code>{\n    " +
				"\"galleryId\" : &lt;string&gt;,\n    " +
				"\"term\" : {\n        " +
				"\"operator\" : \"equalValue\",\n        " +
				"\"field\" : \"Keywords\",\n        " +
				"\"values\" : [\"dog\"],\n        " +
				"\"subqueries\" : [\n            " +
				"{\"operator\" : \"startsWithValue\", ...},\n            " +
				"{\"operator\" : \"greaterThanValue\",...}\n        " +
				"]\n    " +
				"}\n" +
				"}\n</code></pre>" +
				"<br/><br/>" +
				"<b>Response Format</b>: The response format is dependent on a few things:" +
				" <ul>"  +
					"\t<li>\u2022 if async is true, then the result will be a string, specifically a job id, suitable for use with the other job facilities,</li>" +
					"\t<li>\u2022 if the query yields multiple assets, then the response will be a zip containing the requested originals,</li>" +
					"<li>\u2022 if the query yields a single asset, the server will stream it to the client directly.</li>" +
				"</ul>",
		position = 7
	)
	@ApiResponses( {
		@ApiResponse (
			code = 400,
			message = "InvalidParameter"
		),
		@ApiResponse (
			code = 401,
			message = "InvalidCredentials"
		),
		@ApiResponse (
			code = 500,
			message = "LicenseCountExceeded, UnexpectedError, OperationTimedOut"
		)
	} )
	public Response getOriginals(
		@ApiParam (
			value = "session id",
			required = true
		)
		@QueryParam ( "session" )
		String sessionId,

		@ApiParam (
			value = "catalog id",
			required = true
		)
		@PathParam ( "catalog_id" )
		String catalogId,

		@ApiParam (
			value = "json asset query",
			required = true
		)
		@QueryParam ( "query" )
		JSONObject jsonQuery,

		@ApiParam (
			value = "async",
			required = false
		)
		@QueryParam ( "async" )
		Boolean async
	)
	{
		// The query string's JSON query becomes an AssetQuery that selects the originals to
		// return.
		AssetQuery query = new JsonObjectToAssetQuery().map( jsonQuery );
		GetAssetDerivatives method = new GetAssetDerivatives ( sessionId, catalogId, query, RestUtils.getOriginalOnlyOptions() );
		method.async = Boolean.TRUE.equals( async );
		return RestUtils.invokeGetAssetDerivativesAndReturnResponse( method );
	}

	@Path ( value = "/job/run" )
	@POST
	@Consumes ( MediaType.APPLICATION_JSON )
	@Produces ( MediaType.APPLICATION_JSON )
	public String runJob( @QueryParam( "session" ) String sessionId, @QueryParam( "catalog" ) String catalogId,  JSONObject json )
	{
		// Both "query" and "job" must be JSON objects in the body; each is checked before any
		// mapping, so a missing one gives InvalidParameters naming that field.
		JSONObject jsonQuery = json.optJSONObject( "query" );
		if ( jsonQuery == null ) throw new RestFault( FaultCode.InvalidParameters, "json object is missing a required field: query" );

		JSONObject jsonJob = json.optJSONObject( "job" );
		if ( jsonJob == null ) throw new RestFault( FaultCode.InvalidParameters, "json object is missing a required field: job" );

		// Mapping happens only after both required parts are known to be present.
		AssetQuery query = new JsonObjectToAssetQuery().map( jsonQuery );
		Job job = new JsonObjectToJob().map( jsonJob );

		// SingleValueMapper takes the "jobId" entry from the RunJob result, so the route returns
		// just the job id string.
		return new InvocableMethodWrapper<String>().execute( new RunJob( sessionId, catalogId, query, job ), new SingleValueMapper( "jobId" ) );
	}

	@Path ( value = "/job/{job_ids}/_status" )
	@GET
	@ApiOperation (
		value = "retrieve a list of job statuses",
		notes = "Returns the status of one or more Jobs.<br/>" +
				"<br/>" +
				"A JobStatus encapsulates details such as whether a Job has completed or is in progress and the percentage complete, whether the Job has encountered any" +
				" errors, etc.<br/>" +
				"<br/>" +
				"<b>Response Format</b>:<pre><code>[\n    " +
				"{\n        " +
					"\"status\" : \"inProgress|cancelled|done|failed\",\n        " +
					"\"progress\" : \"x/y\",\n        " +
					"\"failureCount\" : 0,\n        " +
					"\"results\" : [\n            " +
						"\"url of result data\"\n        " +
					"]\n    " +
				"}\n" +
				"]\n" +
				"</code></pre>",
		position = 15
	)
	@ApiResponses( {
		@ApiResponse (
			code = 400,
			message = "InvalidParameter"
		),
		@ApiResponse (
			code = 401,
			message = "InvalidCredentials"
		),
		@ApiResponse (
			code = 500,
			message = "LicenseCountExceeded, UnexpectedError, OperationTimedOut"
		)
	} )
	public JSONArray getJobStatus(
		@ApiParam (
			value = "session id",
			required = true
		)
		@QueryParam ( "session" ) String sessionId,

		@ApiParam (
			value = "comma separated list of job ids",
			required = true
		)
		@PathParam ( "job_ids" ) String jobIds
	)
	{
		// String.split drops trailing empty strings and does not trim: "a,b" gives ["a","b"],
		// "a,," gives ["a"], and "a, b" gives ["a"," b"].
		return new InvocableMethodWrapper<JSONArray>().execute( new GetStatusForJobs( sessionId, jobIds.split( "," ) ), new JobStatusArrayToJSONArray() );
	}

	@Path ( value = "/job/{job_ids}/_cancel" )
	@PUT
	@ApiOperation (
		value = "cancel in progress jobs",
		notes = "Cancels and optionally deletes a currently queued or running Job.",
		position = 14
	)
	@ApiResponses( {
		@ApiResponse (
			code = 400,
			message = "InvalidParameter"
		),
		@ApiResponse (
			code = 401,
			message = "InvalidCredentials"
		),
		@ApiResponse (
			code = 500,
			message = "LicenseCountExceeded, UnexpectedError, OperationTimedOut"
		)
	} )
	public JSONArray cancelJobs(
		@ApiParam (
			value = "session id",
			required = true
		)
		@QueryParam ( "session" ) String sessionId,

		@ApiParam (
			value = "comma separated list of job ids",
			required = true
		)
		@PathParam ( "job_ids" ) String jobIds )
	{
		// Job ids are split the same way as in getJobStatus.
		CancelJobs method = new CancelJobs( sessionId, jobIds.split( "," ) );
		new InvocableMethodWrapper<Void>().execute( method, null );
		// Returns null after a successful cancel, which JAX-RS sends as an empty 204 response
		// despite the declared JSONArray type.
		return null;
	}

	@Path ( value = "/catalog/{catalog_id}/asset/{asset_id}/_video" )
	@GET
	public Response getVideo
	(
		@QueryParam ( "session" ) String sessionId,
		@PathParam ( "catalog_id" ) String catalogId,
		@PathParam ( "asset_id" ) String assetId,
		@QueryParam ( "source" ) String source,
		@QueryParam ( "start" ) String startTime,
		@HeaderParam ( "range" ) String range
	)
	{
		// The session id is prefixed with ImplementationUtils.SKELETON_KEY before it reaches
		// GetVideo; the Range header, source and start time are passed through unchanged, and
		// GetVideo builds the full Response, so the mapper is identity.
		return new InvocableMethodWrapper<Response>().execute( new GetVideo( ImplementationUtils.SKELETON_KEY + sessionId, catalogId, assetId, source, startTime, range ), new IdentityMapper<Response>() );
	}

	@Path ( value = "/server/_features" )
	@GET
	public JSONArray getServerFeatures( @QueryParam( "session" ) String sessionId )
	{
		// GetServerFeatures already produces a JSONArray, which is returned unchanged.
		return new InvocableMethodWrapper<JSONArray>().execute( new GetServerFeatures( sessionId ), new IdentityMapper<JSONArray>() );
	}

	@Path ( value = "/catalog-template" )
	@PUT
	public void createCatalogTemplate(
		@QueryParam ( "session" ) String sessionId,
		@QueryParam ( "catalog_id" ) String catalogId,
		@QueryParam ( "name" ) String name
	)
	{
		// Catalog id and template name both come from the query string; the call yields no result.
		CreateCatalogTemplate method = new CreateCatalogTemplate ( sessionId, catalogId, name );
		new InvocableMethodWrapper<Void>().execute( method, null );
	}

	@Path ( value = "/catalog-template/{template_id}" )
	@DELETE
	public void deleteCatalogTemplate ( @QueryParam ( "session" ) String sessionId, @PathParam( "template_id" ) String templateId )
	{
		// The template id is the only path input; a successful deletion returns an empty response.
		DeleteCatalogTemplate method = new DeleteCatalogTemplate( sessionId, templateId );
		new InvocableMethodWrapper<Void>().execute( method, null );
	}

	@Path ( value = "/catalog-template/rename/{template_id}" )
	@POST
	public void renameCatalogTemplate (
		@QueryParam ( "session" ) String sessionId,
		@PathParam ( "template_id" ) String templateId,
		@QueryParam ( "newName" ) String newName
	)
	{
		// The new name comes from the query string and the template id from the path.
		RenameCatalogTemplate method = new RenameCatalogTemplate( sessionId, templateId, newName );
		new InvocableMethodWrapper<Void>().execute( method, null );
	}

	@Path ( value = "/server/bestInternalPath" )
	@GET
	public String bestInternalPath( @QueryParam ( "path" ) String path ) throws RestFault
	{
		// Needs no session; the path is checked with PortfolioPath.isValid before NativeAgent sees
		// it.
		String internalPath = "";

		// Invalid paths are rejected with UnexpectedError and the message "invalid path" before
		// any native call.
		if ( !PortfolioPath.isValid( path ) ) throw new RestFault( FaultCode.UnexpectedError, "invalid path" );

		try
		{
			internalPath = NativeAgent.getBestInternalPath( path );
		}
		catch ( Exception e )
		{
			// Any exception from the native lookup becomes UnexpectedError carrying that
			// exception's message.
			throw new RestFault( FaultCode.UnexpectedError, e.getMessage() );
		}

		return internalPath;
	}

	@Path ( value ="/server/getCatalogChangeStatus" )
	@GET
	public JSONArray getCatalogChangeStatus ( @QueryParam ( "session" )  String sessionId )
	{
		return new InvocableMethodWrapper<JSONArray>().execute( new GetCatalogChangeStatus( sessionId ), new ChangeStatusToJSONArray() );
	}

	@Path( "/report/netpublish-usage" )
	@GET
	public Response netpublishUsageReport (
		@QueryParam( "session" )
		String sessionId,

		@QueryParam( "site_id" )
		String siteId,

		@QueryParam( "startingDate" )
		String startingDate,

		@QueryParam( "endingDate" )
		String endingDate,

		@QueryParam( "locale" )
		String locale,

		@QueryParam( "criteria" )
		String criteria
	) throws IOException
	{
		// Flattens the optional "criteria" JSON text into a string map: {"a":1,"b":"x"} becomes
		// a→"1", b→"x", and nested objects or arrays become their JSON text.
		Map<String, String> criteriaMap = new HashMap<>();
		if ( criteria != null )
		{
			try
			{
				// When the criteria text is not valid JSON, the error is logged below and the
				// report still runs with an empty criteria map.
				JSONObject criteriaDoc = new JSONObject( criteria );
				for (@SuppressWarnings("unchecked") Iterator<String> iter = (Iterator<String>) criteriaDoc.keys(); iter.hasNext(); /* in loop */ )
				{
					String key = iter.next();
					try
					{
						Object o = criteriaDoc.get( key );
						// get returns JSONObject.NULL for JSON null values, so those keys are kept
						// with the text "null"; a value that cannot be read is skipped without
						// being logged.
						if ( o != null ) criteriaMap.put( key, o.toString() );
					}
					catch ( final Exception e )
					{
						// ignore
					}
				}
			}
			catch ( final Exception e )
			{
				// Logs the malformed criteria text without failing the request.
				PortfolioLog.error( "malformed json: " + criteria, e );
			}
		}
		// Session, site, date range, locale and the flattened criteria all go to
		// NetpublishUsageReport unchanged.
		NetpublishUsageReport method = new NetpublishUsageReport( sessionId, siteId, startingDate, endingDate, locale, criteriaMap );
		// The report arrives as an in-memory byte buffer, which IdentityMapper passes through
		// untouched.
		ByteArrayOutputStream baos = new InvocableMethodWrapper<ByteArrayOutputStream>().execute( method, new IdentityMapper<ByteArrayOutputStream>() );
		String fileName = RestUtils.getNetPublishUsageReportFilename();
		// The buffer is decoded as UTF-8 into the body, typed as tab-separated values, and marked
		// as an attachment named by RestUtils so browsers download it.
		Response response = javax.ws.rs.core.Response.ok(baos.toString("UTF-8")).type("text/tab-separated-values")
				.header("Content-Disposition", "attachment; filename=\"" + fileName + "\"")
				.build();

		return response;
	}

	@Path ( "/report/netpublish-download-frequency" )
	@GET
	public Response netpublishDownloadFrequencyReport (
		@QueryParam ( "session" )  String sessionId,
		@QueryParam ( "site_id" )  String siteId,
		@QueryParam ( "startingDate" )  String startingDate,
		@QueryParam ( "endingDate" )  String endingDate,
		@QueryParam ( "locale" )  String locale
	) throws IOException
	{
		// Same flow as the usage report but without criteria: the buffer becomes a UTF-8
		// tab-separated attachment.
		NetpublishDownloadFrequencyReport method = new NetpublishDownloadFrequencyReport( sessionId, siteId, startingDate, endingDate, locale );
		ByteArrayOutputStream baos = new InvocableMethodWrapper<ByteArrayOutputStream>().execute( method, new IdentityMapper<ByteArrayOutputStream>() );
		String fileName = RestUtils.getNetPublishDownloadFrequencyReportFilename();
		// The attachment filename comes from
		// RestUtils.getNetPublishDownloadFrequencyReportFilename.
		Response response = javax.ws.rs.core.Response.ok(baos.toString("UTF-8")).type("text/tab-separated-values")
				.header("Content-Disposition", "attachment; filename=\"" + fileName + "\"")
				.build();
		return response;
	}
}

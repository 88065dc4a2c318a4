/*
 * Holds the JSON key names and fixed values that the mappers in this package use to read and write
 * request and response bodies. Several keys share a string value with another key. KEY_TASK_NAME
 * and KEY_ATTRIBUTE_NAME equal KEY_NAME, KEY_TASK_CATALOG equals KEY_CATALOG_ID, KEY_TASK_TYPE
 * equals KEY_GALLERY_TYPE, and KEY_ACCESS_TYPE equals KEY_GALLERY_ACCESS_TYPE. Because each one is
 * its own constant, changing one does not change its twin.
 */
package dalveza.portfolio.server.service.rest.v1;

public class RestConstants {
	
	public static final String KEY_SESSION = "session";
	
	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";
	
	
	/**
	 * Keys of a query request that give the catalog, the fields to return, the paging values and
	 * the sort options.
	 */
	public static final String KEY_CATALOG_ID = "catalogId";
	public static final String KEY_FIELDS = "fields";
	public static final String KEY_PAGE_SIZE = "pageSize";
	public static final String KEY_STARTING_INDEX = "startingIndex";
	public static final String KEY_SORT_OPTIONS = "sortOptions";

	/**
	 * KEY_FIELD and KEY_ORDER name the two members of the sort-options object that
	 * AssetQueryToJSONObject writes. KEY_FIELD also names the field of a leaf query term.
	 */
	public static final String KEY_FIELD = "field";
	public static final String KEY_ORDER = "order";
	
	public static final String KEY_USER_NAME = "userName";
	public static final String KEY_ENCRYPTED_PASSWORD = "encryptedPassword";
	
	public static final String KEY_CATALOG = "catalog";
	public static final String KEY_ASSET = "asset";
	
	public static final String KEY_GALLERY_ID = "galleryId";
	
	/**
	 * Query-term keys: KEY_OPERATOR is written for every term, KEY_SUBQUERIES only for and/or
	 * terms, and KEY_VALUES only for leaf terms. VALUE_ASCENDING and VALUE_DESCENDING are the only
	 * values written under KEY_ORDER.
	 */
	public static final String KEY_TERM = "term";
	public static final String KEY_OPERATOR = "operator";
	public static final String KEY_SUBQUERIES = "subqueries";
	public static final String VALUE_ASCENDING = "asc";
	public static final String VALUE_DESCENDING = "desc";
	
	/**
	 * Members of a query result: the total count and the asset array at top level. Each asset
	 * object carries KEY_ID and KEY_ATTRIBUTES, and the attributes object is keyed by attribute
	 * name.
	 */
	public static final String KEY_TOTAL_NUMBER_OF_ASSETS = "totalNumberOfAssets";
	public static final String KEY_ASSETS = "assets";
	public static final String KEY_ATTRIBUTES = "attributes";
	public static final String KEY_VALUES = "values";
	
	/**
	 * Members of a fault body written by AssetFaultMapper. The fault code is always present, while
	 * the message and details appear only when non-null.
	 */
	public static final String KEY_FAULT_CODE = "faultCode";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_DETAILS = "details";
	
	public static final String KEY_ENABLED_PERMISSIONS = "permissions";
	public static final String KEY_ACTION = "action";
	public static final String KEY_EXISTING_VALUES = "existingValues";
	public static final String KEY_NEW_VALUES = "newValues";
	
	/**
	 * Gallery members written by GalleriesToJSONArray. The saved-find member holds a query-term
	 * object, not a string.
	 */
	public static final String KEY_GALLERY_TYPE = "type";
	public static final String KEY_GALLERY_OWNER = "owner";
	public static final String KEY_GALLERY_ACCESS_TYPE = "accessType";
	public static final String KEY_GALLERY_SAVED_FIND = "savedFind";
	
	/* BEGIN PortfolioWeb JSON Keys */
	public static final String KEY_SITE_NAME = "siteName";
	public static final String KEY_SITE_ID = "siteId";
	public static final String KEY_URL_NAME = "urlName";
	public static final String KEY_ASSET_QUERY = "assetQuery";
	public static final String KEY_ENABLED = "enabled";
	public static final String KEY_EXPIRED = "expired";
	public static final String KEY_CREATION_DATE = "creationDate";
	public static final String KEY_LAST_VISITED_DATE = "lastVisitedDate";
	public static final String KEY_ACCESS_TYPE = "accessType";
	public static final String KEY_ADMIN_EMAIL = "adminEmail";
	public static final String KEY_SITE_EXPIRATION_DATE = "siteExpirationDate";
	public static final String KEY_CATALOG_NAME = "catalogName";
	public static final String KEY_GALLERY_NAME = "galleryName";
	public static final String KEY_PASSWORD = "password";
	
	public static final String KEY_ALLOW_DOWNLOADS = "allowDownloads";
	public static final String KEY_ALLOWED_DOWNLOAD_TYPE = "allowedDownloadType";
	
	public static final String KEY_BANNER_IMAGE = "bannerImage";
	public static final String KEY_BANNER_IMAGE_FILENAME = "bannerImageFilename";
	public static final String KEY_FAVICON = "favicon";
	public static final String KEY_FAVICON_FILENAME = "faviconFilename";
	public static final String KEY_BANNER_IMAGE_LINK = "bannerImageLink";
	public static final String KEY_DETAILS_METADATA = "detailsMetadata";
	
	public static final String KEY_DEFAULT_SORT_FIELD = "defaultSortField";
	public static final String KEY_SORT_ORDER = "sortOrder";
	public static final String KEY_ALLOW_ADVANCED_SEARCH = "allowAdvancedSearch";
	public static final String KEY_ADVANCED_SEARCH_FIELDS = "advancedSearchFields";
	
	public static final String KEY_FEEDBACK = "feedback";
	public static final String KEY_FEEDBACK_EMAIL = "feedbackEmail";
	public static final String KEY_SHARE_LINKS = "shareLinks";
	public static final String KEY_ALLOW_ACCESS_REQUESTS = "accountRequests";
	public static final String KEY_ACCESS_REQUEST_FORM = "accountRequestForm";
	
	public static final String KEY_WATERMARK = "watermark";
	public static final String KEY_WATERMARK_SCOPE = "scope";
	
	public static final String KEY_IS_PREVIEW = "isPreview";
	
	/**
	 * Each constant's toString text is its name as spelled here, so renaming a constant changes
	 * any text produced from it.
	 */
	public enum AccessType { unprotected, password, userBased };
	
	public enum SortOrder { ascending, descending };
	
	public enum allowedDownloadType { jpegOnly, all };
	
	public static final String KEY_REPORT_DURATION="reportDuration";
	public static final String KEY_REPORT_ENABLED="retainReportData";
	
	public static final String KEY_NESTED_PDL_VALUES="nestedPredefinedValues";
	public static final String KEY_PDL_VALUES="predefinedValues";

	/**
	 * Watermark scope values are plain strings rather than an enum like the ones above, so they
	 * are compared as text.
	 */
	public static final String WATERMARK_SCOPE_ALL = "all";
	public static final String WATERMARK_SCOPE_NONE = "noWatermark";
	
	/* END PortfolioWeb JSON Keys */
	
	/* BEGIN PortfolioImport JSON Keys */
	public static final String KEY_JOB = "job";
	public static final String KEY_QUERY = "query";
	public static final String KEY_JOB_ID = "jobId";
	public static final String KEY_JOB_SOURCE = "sourceImage";
	public static final String KEY_JOB_TASKS = "tasks";
	public static final String KEY_JOB_DESCRIPTION = "description";
	public static final String KEY_JOB_LOCALE = "clientLocale";
	public static final String KEY_JOB_TIMEZONE = "clientTimeZoneOffset";
	
	/**
	 * Keys of one task inside a job's task list, and of a name/value attribute pair.
	 */
	public static final String KEY_TASK_NAME = "name";
	public static final String KEY_TASK_CATALOG = "catalogId";
	public static final String KEY_TASK_TYPE = "type";
	public static final String KEY_TASK_SETTINGS = "settings";
	
	public static final String KEY_ATTRIBUTE_NAME = "name";
	public static final String KEY_ATTRIBUTE_VALUE = "value";
	
	public static final String KEY_CHANGES = "changes";
	
	public static final String KEY_EMBED = "embed";
	public static final String KEY_PATH = "path";
	
	/* END PortfolioImport JSON Keys */

}

/*
 * Handles file transfer over HTTP, choosing the work by the request URI's suffix. For "/upload" it
 * parses a multipart body, checks the session, and then, by action, writes the first file part to
 * a hidden temp file and either catalogs it as an asset, sets it as a custom preview for existing
 * assets, or moves it into a dated default upload folder. For "/download" it streams the zip
 * archive of a finished async job. Failures travel as TransferStatusException carrying an HTTP
 * status, which doPost catches and sets on the response. The cataloging paths borrow a Cataloger
 * from a pool and always hand it back in a finally block.
 */
package dalveza.portfolio.server.service;

import dalveza.esp.util.FileUtils;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.server.async.AssetProcessingEngine;
import dalveza.portfolio.server.async.AsyncJobManager;
import dalveza.portfolio.server.async.QueueItems;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.FieldValuesChange;
import dalveza.portfolio.server.dto.FieldValuesChangeAction;
import dalveza.portfolio.server.dto.IngestConfig;
import dalveza.portfolio.server.dto.IngestField;
import dalveza.portfolio.server.dto.JobStatus;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.ejb.AssetFacadeIF;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.implementation.MetadataEmbedder;
import dalveza.portfolio.server.implementation.UpdateAssetFieldValues;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.NativeAgent;
import dalveza.portfolio.util.PortfolioLog;
import dalveza.portfolio.util.PortfolioPath;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FileTransferServlet extends HttpServlet {
	
	private static final long serialVersionUID = 4303137744261730220L;
    
    /**
     * Set on the first call to getAssetFacade and reused afterwards; null until then.
     */
    AssetFacadeIF assetFacade = null;

    /**
     * Names of request parameters and multipart form fields.
     */
    public static final String SESSION_ID = "sessionId";
    public static final String JOB_ID = "jobId";
    public static final String ACTION = "action";
    public static final String ASSET_IDS = "assetIds";
    public static final String DESTINATION_FOLDER = "destinationFolder";
    public static final String FILENAME = "filename";
    public static final String CATALOG_ID = "catalogId";
    public static final String PROPERTIES = "properties";
    // Properties accepted by passing json structure to "properties"
    public static final String PROPERTIES_BATCHID = "batchId";
    public static final String PROPERTIES_METADATA = "metadata";
    /**
     * JSON holding ingest field values; read only when the target catalog has constrained ingest.
     */
    public static final String INGEST_FIELDS = "ingestFields";
    
    // Actions available
    public static final String ACTION_ASSET_UPLOAD = "upload";
    /**
     * Sets an uploaded image as the custom preview of the assets named in assetIds, instead of
     * cataloging it as a new asset.
     */
    public static final String ACTION_CUSTOM_PREVIEW = "customPreview";
    /**
     * Stores the file under the default upload folder without cataloging it; allowed only when
     * mobile uploads are enabled and licensed.
     */
    public static final String ACTION_DEFAULT_UPLOAD = "defaultUpload";


    /**
     * Regex character class matching backslash, colon, double quote, angle brackets, slash,
     * question mark, asterisk and pipe.
     */
    public static final String BAD_FS_CHARS_PATTERN = "[\\\\:\"<>/?*|]";
    
    /**
     * Checked against the keys of the map built by getParameterValues, so a field counts as
     * present only if it reached that map.
     */
    public static final Set<String> COMMON_REQUIRED_FIELDS;
    public static final Set<String> ACTION_ASSET_UPLOAD_REQUIRED_FIELDS;
    public static final Set<String> ACTION_CUSTOM_PREVIEW_REQUIRED_FIELDS;
    
    static {
        // Every action needs a session id and the action name.
        Set<String> s = new HashSet<String>();
        s.add(SESSION_ID);
        s.add(ACTION);
        COMMON_REQUIRED_FIELDS = Collections.unmodifiableSet(s);
        
        // Asset upload also needs a filename, a catalog and the destination folder the file is
        // cataloged under.
        Set<String> a = new HashSet<String>();
        a.addAll(COMMON_REQUIRED_FIELDS);
        a.add(FILENAME);
        a.add(CATALOG_ID);
        a.add(DESTINATION_FOLDER);
        ACTION_ASSET_UPLOAD_REQUIRED_FIELDS = Collections.unmodifiableSet(a);
        
        // Custom preview needs the target asset ids and the catalog they belong to; no destination
        // folder, since the work folder is used.
        Set<String> p = new HashSet<String>();
        p.addAll(COMMON_REQUIRED_FIELDS);
        p.add(ASSET_IDS);
        p.add(CATALOG_ID);
        p.add(FILENAME);
        ACTION_CUSTOM_PREVIEW_REQUIRED_FIELDS = Collections.unmodifiableSet(p);
    }

	@Override
	public void init() throws ServletException 
	{
		super.init();
		PortfolioLog.info("Asset Upload Servlet INIT");
	}
	
    /**
     * Replaces chars that would be illegal on a filesystem so that the passed in path can
     * be safely used on a filesystem.
     * 
     * @param pathName - a string that would represent a file or directory name or a relative path spec. 
     * @param replacement the character to use to replace an illegal char
     * @return pathName with illegal chars replaced
     */
    protected String replaceIllegalFileSystemChars( String pathName, String replacement )
    {
        // Uses String.replaceAll, so the replacement is read as a regex replacement string; the
        // callers pass "", "-" and "_". Example: "a/b:c" with "_" becomes "a_b_c".
        return pathName.replaceAll(BAD_FS_CHARS_PATTERN, replacement);
    }

    /**
     * Tells whether the given name denotes a single entry directly inside a folder.
     */
    private static boolean isSingleNameComponent( String filename )
    {
        // Rejects any name containing the platform separator, as well as "." and "..". Callers
        // first turn '/' into ':', so on a system whose separator is '/', "x/y.jpg" arrives as
        // "x:y.jpg" and passes.
        return filename.indexOf(File.separatorChar) < 0 && !".".equals(filename) && !"..".equals(filename);
    }
    
    
	/**
	 * Builds the map that all actions read. It holds every non-empty multipart form field it
	 * knows, each asset id from the query string or from form fields, and a filename. Empty form
	 * values are left out so that the required-field checks treat them as missing. If a field is
	 * sent twice, the later part wins.
	 */
	protected Map<String, Object> getParameterValues(HttpServletRequest request, List<FileItem> items) 
	        throws ServletException, UnsupportedEncodingException, TransferStatusException 
	{
		// common ids
		String sid = request.getParameter(SESSION_ID);
        String cid = request.getParameter(CATALOG_ID);
		
		// asset data ids
        String action = request.getParameter(ACTION);
		String filename   = request.getParameter(FILENAME);
		String destFolder = request.getParameter(DESTINATION_FOLDER);
		String [] assetIdArray   = request.getParameterValues(ASSET_IDS);
		String propertiesJSON    = request.getParameter(PROPERTIES);
        String ingestFieldsJSON  = request.getParameter(INGEST_FIELDS);
		// A set, so asset ids repeated across the query string and form fields are kept once.
		Set<String> assetIds = new HashSet<String>(); 
		if (null != assetIdArray) {
		    assetIds.addAll(Arrays.asList(assetIdArray));
		}
		
		Map<String, Object> parameterMap = new HashMap<String, Object>();
        String originalFileName = null;

		// When several file parts are sent, the last one's client-side name is the one remembered
		// here.
		for (FileItem fi : items) 
		{
			if( !fi.isFormField() )
			{
                originalFileName = fi.getName();
			}
			else
			{
                String field = fi.getFieldName();
                if(ACTION.equals(field)){
                    // Form parts are decoded explicitly as UTF-8 so that non-ASCII names and ids
                    // survive.
                    action = fi.getString("UTF-8");
                    if(null != action && action.length()>0){
	                    parameterMap.put(field, action);
                    }
                } else if(DESTINATION_FOLDER.equals(field)){
                    destFolder = fi.getString("UTF-8");
                    if(null != destFolder && destFolder.length()>0){
	                    parameterMap.put(field, destFolder);
                    }
                } else if(FILENAME.equals(field)){
                	filename   = fi.getString("UTF-8");
                    if(null != filename && filename.length()>0){
	                    parameterMap.put(field, filename);
                    }
                } else if(SESSION_ID.equals(field)){
	                sid = fi.getString("UTF-8");
                    if(null != sid && sid.length()>0){
	                    parameterMap.put(field, sid);
                    }
                } else if(CATALOG_ID.equals(field)){
	                cid = fi.getString("UTF-8");
                    if(null != cid && cid.length()>0){
	                    parameterMap.put(field, cid);
                    }
                } else if(PROPERTIES.equals(field)){
                    propertiesJSON = fi.getString("UTF-8");
                    if(null != propertiesJSON && propertiesJSON.length()>0){
	                    parameterMap.put(field, propertiesJSON);
                    }
                } else if(ASSET_IDS.equals(field)){
                	// Unlike the other fields, every asset id part is kept, even an empty one.
                	assetIds.add(fi.getString("UTF-8"));
                } else if(INGEST_FIELDS.equals(field)){
                    ingestFieldsJSON  = fi.getString("UTF-8");
                    if(null != ingestFieldsJSON && ingestFieldsJSON.length()>0){
                        parameterMap.put(field, ingestFieldsJSON);
                    }
                }
			}
		}
		
		// Stored only when non-empty, so a preview request without ids fails the required-field
		// check.
		if (assetIds.size() > 0) {
		    parameterMap.put(ASSET_IDS, assetIds);
		}
		
		// A filename is required for all actions. If we didn't get one as a param, but got an upload, use the upload file's
		// name for filename. One way or the other, we need a filename.
		if (!parameterMap.containsKey(FILENAME)) {
		    if (null == originalFileName) {
		        // Reached when no filename field was sent and no file part exists either.
		        throw new TransferStatusException( HttpServletResponse.SC_BAD_REQUEST, "No file upload found" );
		    }
		    parameterMap.put(FILENAME, originalFileName);
		}
		
		return parameterMap;
	}

	
	/**
	 * Uploads resolve the client-supplied destination folder to a local path through NativeAgent,
	 * and every other action uses the work folder. Any exception raised inside the try, including
	 * the null-folder case, ends up as a 500. doUpload has already required destinationFolder
	 * before calling this for uploads.
	 */
	protected String resolveFolderPath(String action, String destinationFolder) throws TransferStatusException {
        try {
	        if (action.equals(ACTION_ASSET_UPLOAD)) {
	            if (null == destinationFolder) {
	                throw new TransferStatusException(HttpServletResponse.SC_BAD_REQUEST);
	            }
	            return NativeAgent.resolvePath(destinationFolder);
            }
            // other actions use the work folder
            return GlobalSettingsManager.getWorkFolder(true);
        }
        catch (Exception e) {
            PortfolioLog.error(e);
            throw new TransferStatusException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
        }

	}

	/**
	 * Creates a temp file from an incoming byte stream 
	 * and delegates file cataloging
	 * 
	 * @param request
	 * @param response
	 * @throws TransferStatusException - if error occurred
	 * @throws IOException 
	 * @throws ServletException 
	 */
	protected void doUpload(HttpServletRequest request, HttpServletResponse response) 
	        throws TransferStatusException, IOException, ServletException
    {
		PortfolioLog.debug("Starting upload");
		// Rejected before any parsing so that non-multipart bodies never reach the upload parser.
		if( !ServletFileUpload.isMultipartContent(request) )
		{
			throw new TransferStatusException( HttpServletResponse.SC_BAD_REQUEST, "Content type is not multipart/form-data" );
		}
		
		long startTime = System.currentTimeMillis();
		
        // Get a list of all parts included in this request
		List<FileItem> items = getUploadParts(request);

        // Parsing happens once here; the same item list is used later to write the file bytes.
        Map<String, Object> parameterMap = getParameterValues(request, items);
        
        // Action and session are checked before any branch so that every action runs with a live
        // session.
        if (!parameterMap.containsKey(ACTION) || !parameterMap.containsKey(SESSION_ID)) {
            throw new TransferStatusException(HttpServletResponse.SC_BAD_REQUEST, "No action or sessionId");
        }
        
        String action = (String) parameterMap.get(ACTION);
        String sid = (String) parameterMap.get(SESSION_ID);
        SessionFactory.Session session = null;
        // An unknown or expired id yields null, which is answered with 401.
        session = SessionFactory.getInstance().getSession(sid);
        if (session == null) {
            throw new TransferStatusException(HttpServletResponse.SC_UNAUTHORIZED, "session not found");
        }
        if (action.equals(ACTION_ASSET_UPLOAD)) {
            
            boolean capIsReached = false;
            try {
                // The cap is checked before the required fields, so a server at its cap refuses
                // even incomplete upload requests.
                capIsReached = LicenseUtils.isAssetCapReached();
            }
            catch (Exception e) {
                PortfolioLog.error(e);
                throw new TransferStatusException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error getting asset count");
            }

            if(capIsReached){
                PortfolioLog.error("Asset upload not allowed due to asset cap");
                String userAgent = request.getHeader("User-Agent");
                // Matches any User-Agent containing "Flash"; such clients get status 200 with the
                // marker text, while all others get 403.
                if (userAgent != null && userAgent.contains("Flash")) {
                    // Flash clients get a plain-text marker with status 200 instead of an error status.
                    response.setStatus( HttpServletResponse.SC_OK );
                    response.setContentType( "text/plain" );
                    response.getWriter().write("AssetCapExceeded");
                    response.getWriter().flush();
                    return;
                }
                else
                {
                    throw new TransferStatusException( HttpServletResponse.SC_FORBIDDEN, "Asset upload not allowed due to asset cap" );
                }
            }
	            
            // All of filename, catalogId and destinationFolder must have come through as non-empty
            // form fields, along with the common fields.
            if (!parameterMap.keySet().containsAll(ACTION_ASSET_UPLOAD_REQUIRED_FIELDS)) {
                throw new TransferStatusException(HttpServletResponse.SC_BAD_REQUEST, "Missing required parameters for asset upload");
            }

            // Turns slashes into colons so a client name cannot add folder levels, then rejects
            // what still is not one plain name. Example: "a/b.jpg" becomes "a:b.jpg".
            String filename = parameterMap.get(FILENAME).toString().replace('/', ':');
            if (!isSingleNameComponent(filename)) {
                throw new TransferStatusException(HttpServletResponse.SC_BAD_REQUEST, "Invalid filename");
            }
            // Used both for the temp file's name and, in uploadAsset, to decide whether to queue a
            // video preview.
            String extension = FilenameUtils.getExtension(filename);
            String cid = (String) parameterMap.get(CATALOG_ID);
            String destFolder = (String) parameterMap.get(DESTINATION_FOLDER);
            
            String resolvedFolderPath = resolveFolderPath(action, destFolder);
            Map<String, List<String>> incomingIngestFields = null;
            // For upload, also check for associated ingest fields for catalog
            if (FileTransferUtils.isConstrainedIngest(cid))
            {
                IngestConfig ingestConfig = null;
                try {
                    // If fetching the config fails, the error is only logged, the config stays
                    // null, validation is skipped and the upload goes on without ingest values.
                    ingestConfig = ServiceUtils.getIdentityFacade().getIngestConfig(sid, cid, true);
                }
                catch (Exception e) {
                    PortfolioLog.error("Unable to get Ingest Config for catalog id " + cid);
                }
                
                if (null != ingestConfig) {
                    // JSON structure holding field and values for all ingest fields
                    String jsonSource = parameterMap.containsKey(INGEST_FIELDS) ? (String) parameterMap.get(INGEST_FIELDS) : "[]"; 
                    // flatten it to a map of field id -> list of values
                    incomingIngestFields = FileTransferUtils.getIngestFieldMap(jsonSource);
                    // See if any required fields are missing
                    Set<String> missingRequiredFields = FileTransferUtils.getMissingRequiredIngestFieldIds(incomingIngestFields, ingestConfig);
                    if (!missingRequiredFields.isEmpty()) {
                        throw new TransferStatusException(HttpServletResponse.SC_BAD_REQUEST, 
                                "Upload request was missing required ingest fields :" + missingRequiredFields.toString());
                    }
                    // Check for predefined-only fields in the incoming values
                    for (IngestField ingestField : ingestConfig.getFields()) {
                        FieldDefinition fd = ingestField.getFieldDefinition();
                        // does the config have this field?
                        if (incomingIngestFields.containsKey(fd.getId()) &&
                                // Does the field define defined values and values for it are
                                // all required to come from the predefined?
                                fd.getHasPredefinedValues() &&
                                fd.getUsePredefinedOnly()) {
                            List<String> incomingValues = incomingIngestFields.get(fd.getId());
                            try {
                                // validateValues signals a disallowed value by throwing
                                // DamEspException, which is turned into a 400.
                                UpdateAssetFieldValues.validateValues( incomingValues.toArray( new String [incomingValues.size()]), fd );
                            }
                            catch (DamEspException e) {
                                throw new TransferStatusException(HttpServletResponse.SC_BAD_REQUEST, "Invalid values provided for an incoming field");
                            }
                        }
                    }
                }
            }
            // 1) bytes in files
            File tempfile = writeFileDataToDisk(resolvedFolderPath, items, extension);
            // 2) pass them on catalog
            uploadAsset(session, cid, destFolder, filename, tempfile, resolvedFolderPath, incomingIngestFields, response);
        } else if (action.equals(ACTION_CUSTOM_PREVIEW)) {
            if (!parameterMap.keySet().containsAll(ACTION_CUSTOM_PREVIEW_REQUIRED_FIELDS)) {
                throw new TransferStatusException(HttpServletResponse.SC_BAD_REQUEST, "Missing required parameters for custom preview");
            }
            String filename = parameterMap.get(FILENAME).toString().replace('/', ':');
            if (!isSingleNameComponent(filename)) {
                throw new TransferStatusException(HttpServletResponse.SC_BAD_REQUEST, "Invalid filename");
            }
            String extension = FilenameUtils.getExtension(filename);
            String cid = (String) parameterMap.get(CATALOG_ID);
            // Custom previews are staged in the work folder, not in a client-chosen folder.
            String resolvedFolderPath = GlobalSettingsManager.getWorkFolder(true);
            File tempfile = writeFileDataToDisk(resolvedFolderPath, items, extension);
            // The ids are stored as a Set of Strings by getParameterValues, so the copy into a
            // String array holds.
            String [] assetIds = ((Set<?>) parameterMap.get(ASSET_IDS)).toArray(new String[0]);
            uploadCustomPreview(session, cid, filename, tempfile, resolvedFolderPath, assetIds);
        } else if (action.equals(ACTION_DEFAULT_UPLOAD)) {
            // Both the global setting and the mobile license must allow it; otherwise the answer
            // is 401.
            if (!GlobalSettingsManager.getMobileUploadsEnabled() || !LicenseUtils.isLicensedForPortfolioMobile()) {
                throw new TransferStatusException(HttpServletResponse.SC_UNAUTHORIZED);
            }
            if (!parameterMap.keySet().containsAll(COMMON_REQUIRED_FIELDS)) {
                throw new TransferStatusException(HttpServletResponse.SC_BAD_REQUEST, "Missing required parameters for default upload");
            }
            JSONObject properties = null;
            JSONObject metadata = null;
            // batchId stays null when no properties are sent; with properties, optString gives an
            // empty string, not null, when the key is absent.
            String batchId = null;
            String username = session.getUsernameLowerCase();
            if (parameterMap.containsKey(PROPERTIES)) {
                try {
                    // Malformed JSON in properties is a client error and is answered with 400.
                    properties = new JSONObject((String) parameterMap.get(PROPERTIES));
                    batchId = properties.optString(PROPERTIES_BATCHID);
                    metadata = properties.optJSONObject(PROPERTIES_METADATA);
                } catch (JSONException e) {
                    throw new TransferStatusException(HttpServletResponse.SC_BAD_REQUEST, e);
                }
            }
            // This filename is not checked by isSingleNameComponent; defaultUploadPath replaces
            // the separators and other listed characters instead.
            String filename = (String) parameterMap.get(FILENAME);
            String extension = FilenameUtils.getExtension(filename);
            // The final path is chosen first so that the temp file can be written into the same
            // folder and then renamed in place.
            Path destination = defaultUploadPath(filename, username, batchId);
            File tempfile = writeFileDataToDisk(destination.getParent().toString(), items, extension);
            if (null != metadata) {
                MetadataEmbedder embedder = new MetadataEmbedder();
                // XMP metadata is embedded into the temp file before it receives its final name.
                embedder.embedXmpToUncatalogedFile(tempfile, metadata);
            }
            tempfile.renameTo(destination.toFile());
        } else {
            // Any other action value, including case variants of the known ones, is rejected.
            throw new TransferStatusException(HttpServletResponse.SC_BAD_REQUEST, "unknown action: " + action);
        }

        long endTime = System.currentTimeMillis();
        // Elapsed time is logged only on success, since every failure above leaves by exception.
        if( PortfolioLog.isDebugEnabled() )
        {
            PortfolioLog.debug( "UPLOAD TIME: " + (double)(endTime - startTime)/1000.0 + " seconds");
        }
	}
	
	/**
	 * Builds base/<day as yyyy-MM-dd>/<username>/[<batchId>/]<filename>, creates the folders and
	 * picks a name not yet taken. Example: username "a:b" becomes "ab", batchId "x/y" becomes
	 * "x-y", filename "p?.jpg" becomes "p_.jpg".
	 */
	protected Path defaultUploadPath(String filename, String username, String batchId) throws TransferStatusException {
        String basePath = GlobalSettingsManager.getDefaultUploadFolder();
        StringBuilder pathspec = new StringBuilder();

	    pathspec.append(basePath).append(File.separator);
	    // SimpleDateFormat uses the server's default time zone, so the day folder follows server
	    // time.
	    pathspec.append((new SimpleDateFormat("yyyy-MM-dd").format(new Date()))).append(File.separator);
	    pathspec.append(replaceIllegalFileSystemChars(username, "")).append(File.separator);
	    if (null != batchId) {
	        pathspec.append(replaceIllegalFileSystemChars(batchId, "-")).append(File.separator);
	    }
	    pathspec.append(replaceIllegalFileSystemChars(filename, "_"));
	    
        Path destination = Paths.get(pathspec.toString());

        try {
            // createDirectories also creates any missing parent levels, such as the day and user
            // folders.
            if (!Files.exists(destination.getParent())) {
                Files.createDirectories(destination.getParent());
            }
            int ordinalFileVersion = 0;
            String baseFileName = ManagerUtils.getBaseFilename(destination.getFileName().toString());
            String fileExtension = ManagerUtils.getExtension(destination.getFileName().toString());
           
            // Adds a counter before the extension until the name is free. Example: if "p.jpg" and
            // "p 1.jpg" exist, the result is "p 2.jpg"; a name without an extension becomes "p 1".
            while (Files.exists(destination)) {
                String tmpFileName;
                ordinalFileVersion++;
                if (fileExtension.length() > 0) {
                    tmpFileName = baseFileName + " " + ordinalFileVersion + "." + fileExtension;
                } else {
                    tmpFileName = baseFileName + " " + ordinalFileVersion;
                }
                destination = Paths.get(destination.getParent().toString(), tmpFileName);
            }
        } catch (IOException ioe) {
            // The cause is logged only as a message and the client sees a bare 500.
            PortfolioLog.error("Default upload encountered an error while trying to create a new file path");
            throw new TransferStatusException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        
        return destination;
    }

	/**
	 * Parses the incoming request and separates incoming file bytes to individual parts
	 * 
	 * @param request
	 * @return list of instances of {@link FileItem}
	 * @throws TransferStatusException
	 */
	protected List<FileItem> getUploadParts( HttpServletRequest request ) throws TransferStatusException
	{
        List<FileItem> items = null;
		try
		{
	        // Create a new file upload handler
			FileItemFactory factory = new DiskFileItemFactory(10 * 1024, new File(GlobalSettingsManager.getWorkFolder(true)));
	        ServletFileUpload upload = new ServletFileUpload(factory);
	        items = upload.parseRequest(request);
            return items;
		}
		catch (Exception e)
		{
			PortfolioLog.error(e);
			// Every parse failure, including a malformed body, is reported as 500 rather than 400.
			throw new TransferStatusException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		}
	}

	/**
	 * Writes the first uploaded file part to a hidden temp file in the given folder
	 * 
	 * @param resolvedFolderPath folder to write the temp file into
	 * @param items parsed request parts
	 * @param extension extension for the temp file
	 * @return a locally written file
	 * @throws TransferStatusException
	 */
	protected File writeFileDataToDisk( String resolvedFolderPath, 
	                                    List<FileItem> items, 
	                                    String extension ) throws TransferStatusException
    {
        // generate temp file that is hidden
        File tempfile = new File(resolvedFolderPath+File.separator+"."+FileUtils.makeTempFilename("")+"."+extension);
        
		// The temp name built above starts with a dot, which hides it on Unix-like systems, and
		// always ends with "." plus the extension, so an empty extension leaves a trailing dot.
		try {
            Iterator<FileItem> iterator = items.iterator();

			while( iterator.hasNext() )
			{
				FileItem item = (FileItem) iterator.next();
				if (PortfolioLog.isDebugEnabled()) 
                {
                    PortfolioLog.debug(" ### item: " + item);
                    PortfolioLog.debug("   * size: " + item.getSize());
                }
				// Only the first file part is used and the loop stops there; if the request has no
				// file part, nothing is written and the returned file does not exist.
				if( !item.isFormField() )
				{
					// for now we assume only one file for upload 
					// and the first non form field encountered is our data
					tempfile.createNewFile();
					item.write(tempfile);
					// Frees the part's spooled storage once its bytes are in the temp file.
					item.delete();
					break;
				}
			}
		}
        catch (Exception e)
		{
			PortfolioLog.error(e);
			// The cause is only logged; the client gets a plain 500.
			throw new TransferStatusException( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
		}
        
        return tempfile;
    }

	/**
	 * Not implemented; always answers with status 501.
	 */
	protected void uploadDefaultAsset( Map<String, Object> parameterMap, HttpServletRequest request,
	        HttpServletResponse response )
	                throws TransferStatusException, IOException
    {
        throw new TransferStatusException(HttpServletResponse.SC_NOT_IMPLEMENTED);
    }
    
    protected void uploadCustomPreview( SessionFactory.Session session, String cid, String filename
                                      , File tempfile, String resolvedFolderPath, String [] assetIds ) 
            throws ServletException, IOException, TransferStatusException
    { 
        // Picks a free name in the work folder using the same " N" counter scheme as uploadAsset,
        // so existing work files are not overwritten.
        File file = new File( resolvedFolderPath+File.separator+filename );
        String extension    = ManagerUtils.getExtension(filename);
        String baseFilename = ManagerUtils.getBaseFilename(filename);
        int i = 0;
        while (file.exists()) {
            i++;
            filename = baseFilename + " " + i;
            if (extension.length() > 0) {
                    filename = filename + "." + extension;
            }
            String path = resolvedFolderPath + File.separator + filename;
            file = new File(path);
        }
        Cataloger cataloger = null;
        try {
            // The cataloger is given the file's absolute path, so the rename has to happen before
            // setCustomPreview runs.
            tempfile.renameTo(file);
            cataloger = Cataloger.Pool.catalogerForCatalog(cid);
            List<String> assetIdsList = Arrays.asList( assetIds );
            cataloger.setCustomPreview(assetIdsList, file.getAbsolutePath());
        }
        catch( Exception e) {
            // Wrapped as ServletException, which doPost does not catch, so the container decides
            // the response.
            throw new ServletException(e);
        }
        finally {
            // The pooled cataloger goes back to the pool whether or not setting the preview
            // succeeded.
            if (cataloger != null) {
                Cataloger.Pool.returnCataloger(cataloger);
            }
            // The staged file is deleted on success and on failure alike; setCustomPreview has to
            // be done with it by this point.
            if (file.exists()) {
                file.delete();
            }
        }
    }
	
	protected void uploadAsset( SessionFactory.Session session, String cid
						      , String destFolder, String filename
						      , File tempfile, String resolvedFolderPath, Map<String, List<String>> ingestProperties
						      , HttpServletResponse response
						      ) 
	        throws TransferStatusException, IOException
	{    	        
	    // Avoids overwriting an existing file in the resolved folder. Example: if "img.jpg"
	    // exists, "img 1.jpg" is tried, then "img 2.jpg". The final name is also used for the
	    // catalog path.
	    File file = new File( resolvedFolderPath+File.separator+filename );
        String extension    = ManagerUtils.getExtension(filename);
        String baseFilename = ManagerUtils.getBaseFilename(filename);
        int i = 0;
        while (file.exists()) {
            i++;
            filename = baseFilename + " " + i;
            if (extension.length() > 0) {
                    filename = filename + "." + extension;
            }
            String path = resolvedFolderPath + File.separator + filename;
            file = new File(path);
        }

        // Local path of the final file, used for the ignore list and in log messages.
        PortfolioPath portfolioPath = new PortfolioPath(resolvedFolderPath);
        portfolioPath = portfolioPath.appendSingleComponent(filename);

        Set<String> ignorelist = new HashSet<String>();
        // The final path is put on the ignore list before the temp file is renamed to it and stays
        // there until the finally block removes it, covering the whole cataloging step.
        ignorelist.add(portfolioPath.getPath());
        ImplementationUtils.updateIgnoreListWithFiles(ignorelist, true);
   		tempfile.renameTo(file);
   		
   		long rid = 0;
        Cataloger cataloger = null; 
		try {
			cataloger = Cataloger.Pool.catalogerForCatalog( cid );
            cataloger.setUsername(session.getUsernameLowerCase());
		    // The catalog path is built from the client's destinationFolder, not the resolved
		    // local folder, plus the deduplicated filename.
		    PortfolioPath globalPath = new PortfolioPath(destFolder);
		    globalPath = globalPath.appendSingleComponent(filename);

            // alwaysUpdate catalogs the path whether or not an asset already exists for it; the
            // returned id is parsed as a long below.
            String assetId = cataloger.addOrUpdateAsset(globalPath.toString(), Cataloger.EHandleExistence.alwaysUpdate, false);
            rid = Long.valueOf(assetId);
			
            if (ingestProperties != null) {
              
       		    List<FieldValuesChange> changes = new ArrayList<FieldValuesChange>();
                // Ingest keys that the catalog does not know as a field id are skipped silently.
                for (String key : ingestProperties.keySet()) {
                    FieldDefinition fd = cataloger.getFieldDefinitionForId(key);
                    if (fd == null) {
                        continue;
                    }
                    FieldValuesChange change = new FieldValuesChange();
					change.setFieldName( fd.getSystemName() );
					// Multi-valued fields get the values added; single-valued fields have their
					// value replaced.
					change.setAction( fd.isMultivalued() ? FieldValuesChangeAction.add : FieldValuesChangeAction.replaceAllValues );
					change.setNewValues( ingestProperties.get(key).toArray(new String [] {}));
					changes.add(change);
                }

                if (!changes.isEmpty()) {
                    // Selects exactly the asset just cataloged by its record id.
                    AssetQuery assetQuery = new AssetQuery();
					AssetQueryTerm term = new AssetQueryTerm();
					assetQuery.setQueryTerm( term );
					term.setOperator( QueryOperator.assetsById );
					term.setValues( new String[] { String.valueOf( rid ) } );

					new AssetSEI.ImplementationMethodWrapper<>("").execute(
					        new UpdateAssetFieldValues( session.getSessionId(), cid, assetQuery, changes.toArray(new FieldValuesChange[]{}), true));
                }
            }
            // Queue a video preview job for transcodable formats
            if(MediaTypes.isExtensionSupportedForTranscode(extension)){
                // Queued only after cataloging succeeded, using the record id; other extensions
                // get no video preview job.
                AssetProcessingEngine.instance().addItem("Video Preview Queue", new QueueItems.CreateVideoPreviewItem( cid, rid ));
            }
		} catch( Exception e) {
	        // A catalog exclusion answers 403 and deletes the placed file; any other failure
	        // answers 500 and leaves the file in place. In both cases no exception reaches doPost,
	        // so the status set here stays.
	        boolean wasHandled = false;
		    if (DamEspException.class.isAssignableFrom(e.getClass()))
		    {
                if (((DamEspException) e).getFaultCode().equals(FaultCode.ItemExcluded))
                {
                    // Do nothing further if the asset being "uploaded" is
                    // ignored because it is in a configured hidden file or folder.
                    response.setStatus( HttpServletResponse.SC_FORBIDDEN );
                    PortfolioLog.error("Excluded file not cataloged: " + portfolioPath + " in catalog " + cid , e);
                    wasHandled = true;
                    file.delete();
                }
		    }
            if (!wasHandled) {
                PortfolioLog.error("Error cataloging file " + portfolioPath + " in catalog " + cid , e);
                response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
            }
		} finally {
			// Runs on every path so the file never stays on the ignore list.
			ImplementationUtils.updateIgnoreListWithFiles(ignorelist, false);
			if (cataloger != null) {
				Cataloger.Pool.returnCataloger(cataloger);
			}
		}
		
		// write back the asset id (0 if cataloging failed)
		response.getWriter().println(rid);
		PortfolioLog.debug("path="+file.getAbsolutePath());
	}
	
	
    /**
     * Streams the archive produced by an async job; a single-file archive is sent unpacked
     * 
     * @param request
     * @param response
     * @throws TransferStatusException
     * @throws IOException
     */
    protected void doDownload(HttpServletRequest request, HttpServletResponse response)
	        throws TransferStatusException, IOException
    {
        File archive = null;
        int nFilesInArchive = 0; // a single-file archive is sent as the bare file
        try
        {
            // Both values come from the query string or form parameters; either one missing is a
            // 400.
            String sid = request.getParameter(SESSION_ID);
            String jobId = request.getParameter(JOB_ID);
            if( sid == null || jobId == null )
                throw new TransferStatusException( HttpServletResponse.SC_BAD_REQUEST );
            
            SessionFactory.Session session = null;
            session = SessionFactory.getInstance().getSession(sid);
            if( session == null )
                throw new TransferStatusException( HttpServletResponse.SC_UNAUTHORIZED );
            
            // The status lookup is scoped to the session's user; an empty result is answered with
            // 404.
            JobStatus [] stati = AsyncJobManager.getStatusForJobs(session.getUsernameLowerCase(), new String [] { jobId });
            
            if( stati.length < 1 ) {
                throw new TransferStatusException( HttpServletResponse.SC_NOT_FOUND );
            }
            
            String archivePath = null;
            // A null path or a path with no file behind it is also a 404.
            archivePath = AsyncJobManager.getArchivePath(session.getUsernameLowerCase(), jobId);
            
            if (archivePath == null) {
                throw new TransferStatusException( HttpServletResponse.SC_NOT_FOUND );
            }
            
            archive = new File(archivePath);
            if (!archive.exists()) {
                throw new TransferStatusException( HttpServletResponse.SC_NOT_FOUND );
            }
            
            // Reads the archive's entries only to count them; the count decides whether the
            // archive is sent as-is or unpacked.
            ZipFile zipFile = new ZipFile(archive);
            Enumeration<?> e = zipFile.getEntries();
            while (e.hasMoreElements()) {
                nFilesInArchive++;
                e.nextElement();
            }
            zipFile.close();
        }
        catch (TransferStatusException e)
        {
            // Rethrown unchanged so its status survives, while any other failure becomes a 500.
            throw e;
        }
        catch (Exception e)
        {
            PortfolioLog.error(e);
            throw new TransferStatusException( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
        }

        InputStream is = null;
        // With exactly one entry the client receives that entry's decompressed bytes; zero or
        // several entries send the zip itself.
        if (nFilesInArchive == 1) {
            ZipInputStream zis = new ZipInputStream(
                    new BufferedInputStream( new FileInputStream(archive) ));
            ZipEntry entry = zis.getNextEntry();
            response.setContentType("application/octet-stream");
            // ZipEntry reports -1 when the size is not known from the local header, and then no
            // Content-Length is sent.
            if (entry.getSize() >= 0) {
                response.addHeader("Content-Length", String.valueOf(entry.getSize()));
            }
            is = zis;
        } else {
            response.setContentType("application/zip");
            response.addHeader("Content-Length", String.valueOf(archive.length()));
            is = new FileInputStream(archive);
        }
        
        OutputStream os = response.getOutputStream();
        // Copies in 128 KiB chunks until read returns -1.
        byte [] buf = new byte[128*1024];
        while (true) {
            int bytesRead = is.read(buf);
            if (bytesRead < 0) {
                break;
            }
            os.write(buf, 0, bytesRead);
        }
        
        is.close();
        os.close();
    }

    /**
     * GET and POST go through the same routing, so downloads can be fetched by plain GET links.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // let doPost handle these too
        doPost( request, response );
    }

    @Override
	protected void doPost( HttpServletRequest request, HttpServletResponse response ) 
			throws ServletException, IOException 
	{
		int status = HttpServletResponse.SC_OK;
		
		// Only the URI suffix is compared, so any path ending in "/download" or "/upload" reaches
		// this servlet's handlers.
		String uri = request.getRequestURI();
		// we handle requests for 'upload' or 'download'
		if( uri.endsWith("/download") ) 
		{
			try 
			{
				doDownload( request , response );
			}
			catch( TransferStatusException se )
			{
				// TransferStatusException only carries a status code here; its message is not sent
				// to the client.
				status = se.getHttpStatusCode();
			}
		}
		else if( uri.endsWith("/upload") )
		{
            try
            {
                doUpload( request, response );
            }
            catch( TransferStatusException se )
            {
                status = se.getHttpStatusCode();
            }
		}
		else
		{
			// Any other URI suffix is answered with 404.
			status = HttpServletResponse.SC_NOT_FOUND;
		}
		// write back with appropriate status code and we are done here...
		if (status != HttpServletResponse.SC_OK) {
			response.setStatus(status);
		}
	}

	/**
	 * Fetches the facade from ServiceUtils on the first call and returns the stored instance
	 * afterwards.
	 */
	AssetFacadeIF getAssetFacade()
	{
	    if (assetFacade == null)
	    {
	        assetFacade = ServiceUtils.getAssetFacade();
	    }
	    return assetFacade;
	}
}

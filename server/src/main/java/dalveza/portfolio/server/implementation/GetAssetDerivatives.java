/*
 * Produces converted or original files for one or more assets as a zip archive by running an
 * asynchronous job. invoke checks its inputs and the session, builds a job of convert and download
 * tasks (or download only) from the JSON image options, and starts it through AsyncJobManager. In
 * async mode it returns just the job id. Otherwise it blocks in waitForJobToComplete, polling the
 * job status until the job ends, and then returns the archive file. JSONImageOptionsToTaskSettings
 * maps the JSON options to convert settings and fills in defaults for some of them.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.async.AsyncJobManager;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Job;
import dalveza.portfolio.server.dto.JobStatus;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.dto.TaskType;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.codehaus.jettison.json.JSONObject;

public class GetAssetDerivatives implements Invocable<GetAssetDerivatives.Response>
{
    /**
     * In async mode only jobId is filled in; otherwise only file and mimeType are.
     */
    public static class Response
    {
        public File file;
        public String mimeType;
        public String jobId;
    }

    private String sessionId;
    private String catalogId;
    
    private AssetQuery query;
    private JSONObject imageOptions;
    
    /**
     * Must be set before invoke is called; while it is false, invoke blocks until the job
     * finishes.
     */
    public boolean async = false;
    
    /**
     * A null list means no asset data is collected; it is filled only in the blocking path, after
     * the job ends.
     */
    private List<Asset> assetData = null;
    
    public GetAssetDerivatives(String sessionId, String catalogId, String assetId, JSONObject imageOptions)
    {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        // A comma-separated id string such as "12,34" becomes a query for both assets.
        this.query = assetIdToAssetQuery(assetId);
        this.imageOptions = imageOptions;
    }
    
    public GetAssetDerivatives(String sessionId, String catalogId, AssetQuery query, JSONObject imageOptions)
    {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.query = query;
        this.imageOptions = imageOptions;
    }
    
    public void setCollectAssetData(boolean collect)
    {
        // Each call to enable collection replaces the list with an empty one, which drops data
        // from an earlier run.
        assetData = collect ? new ArrayList<Asset>() : null;
    }
    
    public List<Asset> getAssetData()
    {
        return assetData;
    }
    
    @Override
    public Response invoke() throws DamEspException
    {
        ImplementationUtils.checkNullOrEmptyParameter(sessionId, "sessionId");
        ImplementationUtils.checkNullOrEmptyParameter(catalogId, "catalogId");
        ImplementationUtils.checkNullParameter(query, "query");
        ImplementationUtils.checkNullParameter(imageOptions, "imageOptions");
        
        SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
        Job job = new Job();

        try
        {
            // The permit is taken before the job starts so that the later tryAcquire can only
            // succeed once the job gives it back.
            job.completionSemaphore.acquire();
        }
        catch (Exception e)
        {
            throw DamEspException.damEspExceptionForException(e);
        }
        
        // With originalOnly set, the job only downloads and no convert settings are built.
        boolean originalsOnly = imageOptions.optBoolean(TaskSetting.originalOnly.toString(), false);
        
        Task download = new Task();
        download.setType(TaskType.download);

        Task convert = new Task();
        convert.setType(TaskType.convert);
        
        // Convert is listed before download so that the download stage comes after conversion.
        job.setTasks(originalsOnly ? new Task[] { download } : new Task[] { convert, download });
        
        if (!originalsOnly)
        {
	        List<Attribute> convertSettings = JSONImageOptionsToTaskSettings(imageOptions);
	        convert.setSettings(convertSettings.toArray(new Attribute[]{}));
        }
        
        // The last argument tells the job manager to gather asset data only when collection is
        // enabled.
        String jobId = AsyncJobManager.runJob(session.getUsernameLowerCase(), catalogId, query, job, assetData != null);
        
        Response result = new Response();
        
        if (async)
            result.jobId = jobId;
        else
        {
            JobStatus jobStatus = waitForJobToComplete(job, session.getUsernameLowerCase(), jobId);
            
            if (assetData != null)
                assetData.addAll(jobStatus.getAssetData());
            
            String archivePath = AsyncJobManager.getArchivePath(session.getUsernameLowerCase(), jobId);
            
            // A missing path or missing file after a finished job is treated as UnexpectedError
            // instead of returning a file that does not exist.
            if (archivePath == null || !new File(archivePath).exists())
                throw new DamEspException(FaultCode.UnexpectedError, "job produced no archive");
                
            result.file = new File(archivePath);
            result.mimeType = "application/zip";
        }
        
        return result;
    }
    
    /**
     * Polls at most once per second and ignores whether tryAcquire succeeded, because the job
     * status is the only thing that ends the loop. Canceled and complete both end the wait, so a
     * canceled job also reaches the archive check in invoke. Any other status keeps the loop
     * waiting.
     */
    public static JobStatus waitForJobToComplete(Job job, String username, String jobId) throws DamEspException
    {
        JobStatus finalStatus = null;
        while (finalStatus == null)
	    {
	        try
	        {
	            // the job releases the permit when it finishes; status is rechecked every second
	            job.completionSemaphore.tryAcquire(1000, TimeUnit.MILLISECONDS);
	        }
	        catch (InterruptedException e)
	        {
	            // An interrupt aborts the wait and is reported as UnexpectedError.
	            throw new DamEspException(FaultCode.UnexpectedError, "interrupted waiting for job " + jobId, e);
	        }
	        JobStatus[] status = AsyncJobManager.getStatusForJobs(username, new String[] { jobId });
	        if (status == null || status.length == 0)
	            throw new DamEspException(FaultCode.UnexpectedError, "no status for job " + jobId);
	        
	        switch (status[0].getStatus())
	        {
	            case canceled:
	            case complete:
	                finalStatus = status[0];
	                break;
	            default:
	                // do nothing
	                break;
	        }
	    }
        return finalStatus;
    }
    
    private static void addValueToSettings(TaskSetting setting, JSONObject imageOptions, List<Attribute> convertSettings)
    {
        addValueToSettings(setting, imageOptions, convertSettings, null);
    }
    
    /**
     * A setting is added only when the option is present or a non-null default is given, and its
     * value is stored as a string; for example, JSON true becomes "true".
     */
    private static void addValueToSettings(TaskSetting setting, JSONObject imageOptions, List<Attribute> convertSettings, String defaultValue)
    {
        Object settingValue = imageOptions.opt(setting.toString());

        if (settingValue == null)
            settingValue = defaultValue;

        if (settingValue != null)
            convertSettings.add(new Attribute(setting.toString(), settingValue.toString()));
    }
    
    public static AssetQuery assetIdToAssetQuery(String assetId)
    {
        AssetQuery query = new AssetQuery();
        AssetQueryTerm aqt = new AssetQueryTerm();
        query.setQueryTerm(aqt);
        aqt.setOperator(QueryOperator.assetsById);
        // The id string is split on commas with no trimming, so "12, 34" gives a second value of "
        // 34".
        aqt.setValues(assetId.split(","));
        return query;
    }
    
    public static List<Attribute> JSONImageOptionsToTaskSettings(JSONObject imageOptions)
    {
	    List<Attribute> convertSettings = new ArrayList<>();
	    
	    // The empty-string default makes outputFileFormat always present, even when the caller
	    // gives no format.
	    addValueToSettings(TaskSetting.outputFileFormat, imageOptions, convertSettings, "");
	    addValueToSettings(TaskSetting.colorMode, imageOptions, convertSettings);
	    addValueToSettings(TaskSetting.colors, imageOptions, convertSettings);
	    addValueToSettings(TaskSetting.retainTransparency, imageOptions, convertSettings);
	    addValueToSettings(TaskSetting.processImageFilesOnly, imageOptions, convertSettings);
	    
	    String settingName = TaskSetting.compressionQuality.toString();
	    // compressionQuality is always added and defaults to 100 when missing.
	    int quality = imageOptions.optInt(settingName, 100);
	    convertSettings.add(new Attribute(settingName, String.valueOf(quality)));

	    addValueToSettings(TaskSetting.compressionType, imageOptions, convertSettings);
	    addValueToSettings(TaskSetting.endian, imageOptions, convertSettings);
	    
	    int width = imageOptions.optInt(TaskSetting.resizeWidth.toString(), 0);
	    int height  = imageOptions.optInt(TaskSetting.resizeHeight.toString(), 0);
	
	    // Resize settings are added only when at least one dimension is non-zero, with the other
	    // staying 0; for example, width 800 alone gives fitWithin, 800 and 0.
	    if(width != 0 || height != 0) {
	        convertSettings.add(new Attribute(TaskSetting.resizeType.toString(), Task.ResizeType.fitWithin.toString()));
	        convertSettings.add(new Attribute(TaskSetting.resizeWidth.toString(), String.valueOf(width)));
	        convertSettings.add(new Attribute(TaskSetting.resizeHeight.toString(), String.valueOf(height)));
	    }
	    
	    addValueToSettings(TaskSetting.resolution, imageOptions, convertSettings);
	    
	    // DNG options
	    settingName = TaskSetting.dngEmbedRawFile.toString();
	    // dngEmbedRawFile is always sent and defaults to true.
	    convertSettings.add(new Attribute(settingName, String.valueOf(imageOptions.optBoolean(settingName, true))));
	
	    addValueToSettings(TaskSetting.dngJpegPreview, imageOptions, convertSettings);
	    addValueToSettings(TaskSetting.dngCameraRawVersion, imageOptions, convertSettings);
	    
	    // Watermark options
	    addValueToSettings(TaskSetting.watermark, imageOptions, convertSettings);
	    addValueToSettings(TaskSetting.watermarkType, imageOptions, convertSettings);
	    addValueToSettings(TaskSetting.watermarkPosition, imageOptions, convertSettings);
	    
	    // The font always has a value and falls back to a fixed name, while the font style is
	    // added only when the caller supplies one.
	    String watermarkFont = imageOptions.optString(TaskSetting.watermarkFont.toString(), "Journal Sans");
	    String watermarkFontStyle = imageOptions.optString(TaskSetting.watermarkFontStyle.toString(), null);
	
	    convertSettings.add(new Attribute(TaskSetting.watermarkFont.toString(), watermarkFont));
	    if (watermarkFontStyle != null)
	        convertSettings.add(new Attribute(TaskSetting.watermarkFontStyle.toString(), watermarkFontStyle));
	
	    addValueToSettings(TaskSetting.watermarkFontSize, imageOptions, convertSettings);
	    addValueToSettings(TaskSetting.watermarkColor, imageOptions, convertSettings);
	    addValueToSettings(TaskSetting.watermarkTransparency, imageOptions, convertSettings);
	    
	    return convertSettings;
    }
}

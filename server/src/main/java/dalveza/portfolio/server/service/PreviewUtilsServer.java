/*
 * Tracks and runs preview generation for catalog assets, keyed by record id (rid). A shared
 * synchronized map holds one PreviewRequest per rid that is in progress or has failed; a request's
 * start time, and the time of any fault, both expire after five minutes. GeneratePreviewTask
 * rebuilds one asset through a pooled Cataloger. PrimeAssetPreviewsTask walks a list of rids,
 * rebuilds only stale disk previews and queues stale video previews. Both tasks record faults on
 * the map entry and remove it on success. Callers use getOrCreatePreviewRequest and
 * checkForPreviewErrors to skip duplicate work and report recent faults, and submit tasks to one
 * of two fixed thread pools.
 */
package dalveza.portfolio.server.service;

import dalveza.esp.exception.EspException;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.server.async.AssetProcessingEngine;
import dalveza.portfolio.server.async.QueueItems;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.ejb.AssetFacadeIF;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.PortfolioLog;
import dalveza.portfolio.util.PreviewUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PreviewUtilsServer extends PreviewUtils
{
	/**
	 * Single-asset tasks run on up to 25 threads; batch priming tasks get their own pool of 10, so
	 * a long batch does not hold up single requests.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(25);
	private static ExecutorService primeAssetsExecutor = Executors.newFixedThreadPool(10);
	/**
	 * Keys are Long.toString(rid); getOrCreatePreviewRequest and removeRequestedPreview take the
	 * string as given, so callers must pass the same decimal form. The synchronized blocks lock on
	 * this map, which is the wrapper's own lock, so a get-then-put inside them acts as one step.
	 */
	private static Map<String, PreviewRequest> requestedPreviews = Collections.synchronizedMap(new HashMap<String, PreviewRequest>());
	
	/**
	 * 5 * 60 * 1000 = 300000 ms, used for both request and fault expiry.
	 */
	private static final long PREVIEW_REQUEST_EXPIRATION = 5 * 60 * 1000; // 5 minutes
	
	/**
	 * Loads only the five fields the preview checks read; a DamEspException is rethrown as an
	 * AssetFault with the same fault code and message.
	 */
	public static Asset getAssetForRid(String catalogId, long rid) throws AssetFault
	{
		Set<String> fieldNames = new HashSet<String>();
		fieldNames.add("com.dalveza.portfolio.Preview");
	    fieldNames.add("Path");
	    fieldNames.add("Last Modified");
	    fieldNames.add("Extension Win");
	    fieldNames.add("Flags");

	    try
	    {
	    	return ImplementationUtils.getAssetById(catalogId, rid, fieldNames);
	    }
	    catch (DamEspException e)
	    {
			PortfolioLog.error(e, AssetSEI.class);
			throw new AssetFault(e.getFaultCode(), e.getMessage());
	    }
	}
	
	/**
	 * A fault younger than five minutes is rethrown to the caller; an older one is dropped
	 * together with its entry, so the next request starts fresh. Entries without a fault are left
	 * alone.
	 */
	public static void checkForPreviewErrors(long rid) throws AssetFault
	{
		synchronized (requestedPreviews)
		{
			PreviewRequest pr = requestedPreviews.get(Long.toString(rid));
			if (null != pr)
			{
				AssetFault fault = pr.getFault();
				if (null != fault)
				{
					if (!pr.isFaultExpired())
					{
						throw fault;
					}
					else
					{
						requestedPreviews.remove(Long.toString(rid));
					}
				}
			}
		}
	}
	
	/**
	 * Cancels the attached task with interruption if there is one, or creates an entry when none
	 * exists, then stores a timeout fault and always throws it. checkForPreviewErrors will rethrow
	 * that fault for the next five minutes.
	 */
	private static void expiredRequest(long rid) throws AssetFault
	{
		AssetFault pf = new AssetFault(FaultCode.UnexpectedError, "The preview request has timed out.");
		PreviewRequest pr = null;
		
		synchronized (requestedPreviews)
		{
			pr = requestedPreviews.get(Long.toString(rid));
			if (null != pr)
			{
				if (null != pr.getFuture())
				{
					pr.getFuture().cancel(true);
				}
			}
			else
			{
				pr = new PreviewRequest(null);
				requestedPreviews.put(Long.toString(rid), pr);
			}
		}

		pr.setFault(pf);
		
		throw pf;
	}

	/**
	 * Returns the existing entry, or a new one, so a catch block always has somewhere to record a
	 * fault.
	 */
	private static PreviewRequest getPreviewRequestForRid(long rid)
	{
		PreviewRequest pr = null;
		
		synchronized (requestedPreviews)
		{
			pr = requestedPreviews.get(Long.toString(rid));
			if (null == pr)
			{
				pr = new PreviewRequest(null);
				requestedPreviews.put(Long.toString(rid), pr);
			}
		}

		return pr;
	}
	
	/**
	 * Reports false when there is no entry; it does not lock, so callers that act on the answer
	 * call it inside their own synchronized block.
	 */
	private static boolean isRequestExpired(long rid)
	{
		PreviewRequest pr = requestedPreviews.get(Long.toString(rid));
		if (null != pr && pr.isRequestExpired())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * True only when the still preview file exists and either flag bit 0x08 (custom preview) is
	 * set, the original file is missing, or the original is no newer than the preview. With
	 * checkVideoPreview, the video preview must also exist and be no older than the original; for
	 * an original at t=1000, a still at t=2000 and a video at t=900, the result is false.
	 */
	public static boolean isDiskPreviewUpToDate(Asset asset, DiskPreviewInfo dpi, String catalogId, boolean checkVideoPreview) throws DamEspException 
	{
		boolean result = false;
		String catalogName = null;
		try
		{
			// The catalog name is needed only for the default preview folder, but a failed lookup
			// still fails the whole check with ItemNotFound.
			catalogName = ServiceUtils.getAssetFacade().getCatalogNameForIdNoLogin(catalogId, null);
		}
		catch (Exception e)
		{
			throw new DamEspException(FaultCode.ItemNotFound, "unable to retrieve catalog name for id "+ catalogId, e);
		}
			
		String previewDir = dpi.getDiskPreviewPath();
	    // With no configured path, the folder is <work folder>/previews/<catalog name>.
	    if (previewDir == null || previewDir.isEmpty()) 
	    {
	        previewDir = GlobalSettingsManager.getWorkFolder(true);
	        previewDir = previewDir + File.separator + "previews" + File.separator + catalogName;
	    }
	    if (previewDir != null) 
	    {
	    	previewDir = ImplementationUtils.resolvePath(previewDir);
	    	long assetId = Long.valueOf(asset.getAssetId());
	    	File preview = PreviewUtils.getStillPreviewFileForRid(assetId, previewDir);
            if (preview.exists()) 
            {
                int flags				= 0;
                String sFlags       =  asset.getSingleValueForName("Flags");
                if (sFlags != null) {
                    // Flags are parsed as a decimal int; "9" gives 9 & 0x08 = 8, so the asset
                    // counts as having a custom preview.
                    flags	= Integer.valueOf(sFlags);
                }
                boolean hasCustomPreview    = (flags & 0x08) != 0;
                
                if (hasCustomPreview)
                {
                	result = true;
                }
                else
                {
	                long previewLastModifiedTime = preview.lastModified();
	                File original = null;
	                String path	= ImplementationUtils.resolvePath(asset.getSingleValueForName("Path"));
	                original = new File(path);
	                // A missing original counts as up to date, since there is nothing newer to
	                // compare against.
	                if (original != null && false != original.exists()) 
	                {
	                	    long originalLastModifiedTime = original.lastModified();
	                    if (originalLastModifiedTime <= previewLastModifiedTime) 
	                    {
	                        result = true;
	                        if (checkVideoPreview) 
	                        {
	                        	File videoPreview = PreviewUtils.getVideoPreviewFileForRid(assetId, previewDir);
	                            result = videoPreview.exists() && videoPreview.lastModified() >= originalLastModifiedTime;
	                        }
	                    }
	                }
	                else
	                {
	                	result = true;
	                }
                }
            }
	    }
	    
	    return result;
	}
	
	/**
	 * Removes both the still and the video preview for the asset under the given base folder; a
	 * file that does not exist is skipped.
	 */
	public static void deleteDiskPreview(Long assetId, String basePreviewPath) throws DamEspException 
	{
		File preview = PreviewUtils.getStillPreviewFileForRid(assetId, basePreviewPath);
		if (preview.exists()) 
		{
		    Boolean result = preview.delete();
		    if (!result) 
		    {
		        PortfolioLog.error("unable to delete disk preview info at " + preview.getPath());
		    }
		    
		}
		
		File videoPreview = PreviewUtils.getVideoPreviewFileForRid(assetId, basePreviewPath);
		if (videoPreview.exists()) {
	        videoPreview.delete();
	    }
	}
	
	/**
	 * Task that regenerates the preview of one asset and reports the outcome through that rid's
	 * entry in the map, not through its return value, which is always null.
	 */
	public static class GeneratePreviewTask implements Callable<String> 
	{
		private String catalogGuid	= null;
		private String userName		= null; 
		private String assetPath	= null; 
		private long   rid;
		
		public GeneratePreviewTask(String catalogGuid, long rid, String userName, String assetPath) throws AssetFault
		{
			this.catalogGuid	= catalogGuid;
			this.userName		= userName;
			this.rid			= rid;
			this.assetPath		= assetPath;
		}		

		public String call()
		{
			boolean success = false;
			Cataloger cataloger = null;
			try
			{
				// The cataloger is borrowed from the pool and handed back in finally, on success
				// and on failure.
				cataloger = Cataloger.Pool.catalogerForCatalog(catalogGuid);
				cataloger.updateAssetById(rid, assetPath, false, true, true, true, false, true);
				Asset asset = getAssetForRid(catalogGuid, rid);
				String preview = asset.getSingleValueForName("com.dalveza.portfolio.Preview");
	            // After the update, a missing or empty preview field counts as a failed
	            // generation.
	            if ((preview == null) || ("".equals(preview)))
	            {
					throw new AssetFault(FaultCode.ImageGenerationError, "Error retrieving preview from the portfolio server");
	            }
	            else {
	            	success = true;
	            }
			}
			catch (AssetFault pf)
			{
				// Faults are recorded on the rid's entry rather than thrown, so later callers see
				// them through checkForPreviewErrors for five minutes.
				PreviewRequest pr = requestedPreviews.get(Long.toString(rid));
				pr.setFault(pf);
			}
			catch (Exception e)
			{
				PreviewRequest pr = requestedPreviews.get(Long.toString(rid));
				pr.setFault(new AssetFault(FaultCode.UnexpectedError, e.getMessage()));
			}
			finally
			{
				if (cataloger != null)
				{
					Cataloger.Pool.returnCataloger(cataloger);	
				}
				// Only success removes the entry; a failed one stays until its fault expires.
				if (success)
				{
					requestedPreviews.remove(Long.toString(rid));
				}	
			}
			
			return null;
		}
	}
	
	/**
	 * Task that brings the disk previews of many assets in one catalog up to date, one rid at a
	 * time.
	 */
	public static class PrimeAssetPreviewsTask implements Callable<String>
	{
		private String catalogId	= null;
		private String sessionId	= null;
		private long[] rids;
		
		public PrimeAssetPreviewsTask(String catalogId, long[] rids, String sessionId) throws AssetFault
		{
			this.catalogId	= catalogId;
			this.rids		= rids;
			this.sessionId  = sessionId;
		}

		public String call()
		{
			AssetFacadeIF assetFacade = null;
			DiskPreviewInfo dpi 		= null;
			
			boolean isPreviewFolderVerified = true;
			
			// Disk preview settings are read once for the whole batch; if they cannot be read or
			// the folder check throws, the error is logged and no rid is processed.
			try {
				assetFacade = ServiceUtils.getAssetFacade();
	            dpi = assetFacade.getDiskPreviewInfo(catalogId);
	            if (dpi.isDiskPreviewsEnabled()) {
	            		ImplementationUtils.verifyFolder(dpi.getDiskPreviewPath(), false, false);
	            }
			}
			catch (Exception e)
			{
				PortfolioLog.error("unable to retrieve disk preview info", e);
				return null;
			}
			
			// Each rid is handled on its own: a fault is recorded on that rid's entry and the loop
			// moves on.
			for (long rid: rids)
			{
				PreviewRequest pr = null;
	            boolean success = false;

	            try {	            
	                Asset asset = getAssetForRid(catalogId, rid);

	                // Checking and claiming the entry under one lock keeps two tasks from both
	                // working on the same rid.
	                synchronized (requestedPreviews)
	                {
		                pr = requestedPreviews.get(Long.toString(rid));
		                if (null != pr)
		                {
		                	// An entry that is still live means another request is working on this
		                	// rid, so it is skipped. An expired one throws, and the fault is
		                	// recorded in the catch below. An entry holding a fault is skipped
		                	// until that fault expires, and is then replaced by a new request.
		                	if (null != pr.getFault())
		                	{
		                		if (!pr.isFaultExpired())
		                		{
		                			continue;
		                		}
		                	}
		                	else if (isRequestExpired(rid))
		                	{
		                		// expiredRequest throws, and the catch below records the timeout
		                		// on this entry, so the rid is skipped until that fault expires.
		                		expiredRequest(rid);
		                	}
		                	else
		                	{
		            		    continue;
		                	}
		                }
		                
		                // Reached with no entry, or with an entry whose fault has expired; either
		                // way a fresh request replaces it.
		                pr = new PreviewRequest(null);
		                requestedPreviews.put(Long.toString(rid), pr);
	                }
	                
		            checkForPreviewErrors(rid);
		            if (false == isPreviewFolderVerified) {
		            		throw new AssetFault(FaultCode.FileNotFound, "Preview folder inaccessible");
		            }
					String path				= asset.getSingleValueForName("Path");
					String fileExt          = asset.getSingleValueForName("Extension Win");
					// The still preview is always checked; the video check runs only for
					// extensions that support transcoding.
					boolean isJpgPreviewUpToDate	= isDiskPreviewUpToDate(asset, dpi, catalogId, false);
					boolean isVideo = MediaTypes.isExtensionSupportedForTranscode(fileExt);
					boolean isVideoUpToDate			= false;
					if (isVideo) {
					 	isVideoUpToDate = isDiskPreviewUpToDate(asset, dpi, catalogId, true);
					}

			        if (!isJpgPreviewUpToDate || (isVideo && !isVideoUpToDate)) {
			            if (!success) 
			            {
		                    // An empty extension is accepted along with the supported ones;
		                    // anything else fails with UnsupportedType.
		                    if ("".equals(fileExt) || MediaTypes.isExtensionSupported(fileExt)) 
		                    {
		                    	if (!isJpgPreviewUpToDate) 
		                    	{
		   	                 		Cataloger cataloger = null;
								        try
								        {
								        	cataloger = Cataloger.Pool.catalogerForCatalog(catalogId);
								            cataloger.updateAssetById(rid, path, false, true, true, true, false, true);
								        }
								        catch (Exception e)
								        {
								        	throw new DamEspException(FaultCode.UnexpectedError, "unable to process asset at path "+ path, e);
								        }
								        finally
								        {
								        	Cataloger.Pool.returnCataloger(cataloger);	
								        }
								        
		                        // The preview is checked again after the update, so an update that
		                        // did not produce a fresh file fails with ImageGenerationError.
		                        if (false == isDiskPreviewUpToDate(asset, dpi, catalogId, false)) 
		                        {
		                        	throw new AssetFault(FaultCode.ImageGenerationError, "Error retrieving preview from the portfolio server");
		                        }
		                     }
		                     // Video previews are only queued here, and the rid still counts as
		                     // successful, so its entry is removed before the video exists.
		                     if (dpi.isAudioVideoPreviewsEnabled() && isVideo && !isVideoUpToDate) {
		                         AssetProcessingEngine.instance().addItem("Video Preview Queue", new QueueItems.CreateVideoPreviewItem(catalogId, rid));
		                     }
		                    }
		                    else
		                    {
		                    	throw new AssetFault(FaultCode.UnsupportedType, "File type is not supported for previewing");
		                    }
		                    success = true;
			            }
			        }
			        else
			        {
			        	success = true;
			        }
	            } 
	            catch (AssetFault pf)
				{
					// pr is null when getAssetForRid threw before the map was consulted, so an
					// entry is created just to hold the fault.
					if (null == pr)
					{
						pr = getPreviewRequestForRid(rid);
					}
					
					pr.setFault(pf);
				}
	            catch (EspException e)
				{
					pr.setFault(new AssetFault(FaultCode.UnexpectedError, e.getMessage()));
				}
				finally
				{
					// As in GeneratePreviewTask, only success clears the entry.
					if (success)
					{
						requestedPreviews.remove(Long.toString(rid));
					}
				}
			}
			
			return null;
		}
	}
	
	/**
	 * Tracks one rid: startTime is set when the request is created, and errorTime stays 0 until
	 * setFault, so isFaultExpired reports true before any fault is recorded.
	 */
	public static class PreviewRequest
	{
		private long startTime	= System.currentTimeMillis();
		private long errorTime;
		private Future<String> future;
		private AssetFault fault;
		
		public PreviewRequest(Future<String> future)
		{
			this.future = future;
		}
		
		public AssetFault getFault()
		{
			return fault;
		}
		
		public Future<String> getFuture()
		{
			return future;
		}

		/**
		 * A fault set at time t counts as expired only once t + 300000 ms has passed.
		 */
		public boolean isFaultExpired()
		{
	    	long now = System.currentTimeMillis();
	    	if (errorTime + PREVIEW_REQUEST_EXPIRATION < now)
	    	{
	    		return true;
	    	}
	    	else
	    	{
	    		return false;
	    	}
		}
		
		public boolean isRequestExpired()
		{
	    	long now = System.currentTimeMillis();
	    	if (startTime + PREVIEW_REQUEST_EXPIRATION < now)
	    	{
	    		return true;
	    	}
	    	else
	    	{
	    		return false;
	    	}
		}
		
		/**
		 * Every call restarts the five-minute window, including when one fault replaces another.
		 */
		public void setFault(AssetFault fault)
		{
			errorTime = System.currentTimeMillis();
			this.fault = fault;
		}

		public void setFuture(Future<String> future)
		{
			this.future = future;
		}
	}
	
	/**
	 * requestNotExpired[0] is an out-parameter: false for a new entry, true for an existing live
	 * one. An existing expired entry makes expiredRequest throw, and the flag stays false.
	 */
	public static PreviewRequest getOrCreatePreviewRequest(String assetId, boolean[] requestNotExpired) throws AssetFault
	{
		requestNotExpired[0] = false;
		PreviewRequest pr = null;
    	synchronized (requestedPreviews)
		{
	        pr = requestedPreviews.get(assetId);
	    	if (null == pr)
	    	{
	            pr = new PreviewRequest(null);
	            requestedPreviews.put(assetId, pr);
	    	}
	    	else
	    	{
	    		if (isRequestExpired(Long.valueOf(assetId)))
	    		{
	    			expiredRequest(Long.valueOf(assetId));
	    		}
	    		else
	    		{
	    			requestNotExpired[0] = true;
	    		}
	    	}
		}
    	
    	return pr;
	}
	
	/**
	 * Removes the entry whatever its state, including any stored fault.
	 */
	public static void removeRequestedPreview(String assetId)
	{
		requestedPreviews.remove(assetId);
	}
	
	/**
	 * The returned Future can be stored with PreviewRequest.setFuture so that expiredRequest can
	 * cancel the task.
	 */
	public static Future<String> submitTask(Callable<String> task)
	{
		return executor.submit(task);
	}
	
	public static Future<String> submitPrimeAssetsTask(Callable<String> task)
	{
		return primeAssetsExecutor.submit(task);
	}
}

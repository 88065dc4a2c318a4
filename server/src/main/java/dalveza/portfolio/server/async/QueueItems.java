/*
 * Defines the queue items that async worker threads take from a MultiQueue and run through
 * execute(). Each item names its work queue by type() and identifies itself with hashId(). The add
 * and update items share MediaEngineItem.executeWithMediaEngine: it reserves a media engine, runs
 * the subclass's executeInternal, and releases the engine. On a Cataloger.RetryException it sets a
 * retry period and remembers the asset and file, so retryItem() can build a follow-up item. Items
 * given a ServerFolderTree mark their path as pending when queued and unmark it when the work
 * finishes.
 */
package dalveza.portfolio.server.async;

import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.server.autosync.ServerFolderTree;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.MediaEngine;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.SortOptions;
import dalveza.portfolio.server.ejb.AssetFacadeIF;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.implementation.RemoveAssetsFromCatalog;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.server.service.Cataloger;
import dalveza.portfolio.server.service.ServiceUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.MediaUtils;
import dalveza.portfolio.util.MultiQueue;
import dalveza.portfolio.util.PortfolioLog;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/** 
 * Static classes used to request work by async processing threads.
 */
public class QueueItems
{
/**
 * Keys under which executeWithMediaEngine stores the reserved engine's address and port in an
 * item's attribute map.
 */
public final static String kMediaEngine_Address = "media-engine.address";
public final static String kMediaEngine_Port = "media-engine.port";



/**
 * Runs one job item's consecutive tasks for its owning PortfolioJob. It always hands the item
 * state back to that job.
 */
public static class ProcessJobItem extends MultiQueue.QueueItem
{
@Override
public String type()
{
	return type_;
}
@Override
public void execute()
{
	try
	{
		PortfolioLog.info("ProcessJobItem: processing rid " + itemState_.rid + " in catalog [" + catalog_ + "]");
		// Any exception is logged, not rethrown, so the finally block below still runs.
		itemState_.pjob.processConsecutiveTasks(itemState_, true);
	}
	catch (Exception e)
	{
		PortfolioLog.error("error in ProcessJobItem.", e);
	}
	finally
	{
		// Runs whether or not processing failed, so the job is always told this item is done.
		itemState_.pjob.addToCompletedAsyncItemQueue(itemState_);
	}
}

public ProcessJobItem(String catalog, PortfolioJob.JobItemState state)
{
	catalog_ = catalog;
	itemState_ = state;
	// The counter gives each instance a distinct id_, so two items for the same rid still get
	// different hashIds.
	id_ = counter_.incrementAndGet();
}

@Override
public String hashId()
	{return type() + "\t" + catalog_ + "\t" + itemState_.rid + "\t" + id_;}

PortfolioJob.JobItemState itemState_;
String catalog_;

final long id_;
public final static String type_ = "job item";

private static AtomicLong counter_ = new AtomicLong(0);
} // end ProcessJobItem



public static abstract class MediaEngineItem extends MultiQueue.QueueItem
{
/*
** some process item types pass attributes (retry)
*/
protected Map<String, Object> attributes_ = null;

protected String assetId = null;
protected File fileToProcess = null;
protected long startingFileModifiedTime = 0;
protected Cataloger.RetryException.ExceptionType retryType = null;

protected abstract void executeInternal() throws Exception;


/**
 * Reserves an engine, runs executeInternal, and calls onSuccess. A RetryException from an add or
 * update item also calls onSuccess and schedules a retry. Any other exception is only logged, so
 * onSuccess is skipped and a tree entry marked by onAddToQueue stays marked.
 */
protected void executeWithMediaEngine(final String operationName)
{
MediaEngine me = null;
AssetFacadeIF facadeIF = null;

try
{
	// A null map is replaced so the put calls below work. The same map is passed on to any retry
	// item.
	if (null == attributes_)
		attributes_ = new HashMap<String, Object>();

	facadeIF = ServiceUtils.getAssetFacade();
	me = facadeIF.getAvailableMediaEngine("", true);
	
	attributes_.put(kMediaEngine_Address, me.getAddress());
	attributes_.put(kMediaEngine_Port, me.getPort());

	executeInternal();
			
	onSuccess();
}
catch (Cataloger.RetryException re)
{
	PortfolioLog.info(re);
	
	// Only add and update types record retry data. For other types the RetryException is only
	// logged.
	if (UpdateItem.type_.equals(type()) || AddItem.type_.equals(type()))
	{
		assetId = re.getAssetId();
	
		// The worker thread re-queues an item whose retryPeriod() is above zero; here that is 120
		// * 1000 = 120000.
		setRetryPeriod(120 * 1000);
		
		retryType = re.getExceptionType();
		
		onSuccess();
	}
}
catch (Exception e)
{
	PortfolioLog.error(operationName + ":", e);
}
finally
{
	try
	{
		// Errors while releasing are swallowed so they cannot hide the outcome of the work.
		facadeIF.releaseMediaEngine(me);
	}
	catch (Exception e)
	{}
}
}


/*
** hook for subclasses
*/
public void onSuccess()
{}


/**
 * Returns null unless a RetryException supplied the asset id and executeInternal left a file to
 * process. When a retry is built, retryType picks between the two factory calls: processingError
 * uses UpdatePartiallyCatalogedItem.create, and every other type uses RetryItem.create.
 */
protected MultiQueue.QueueItem createRetryItem(String catalogId, String path, ServerFolderTree tree)
{
MultiQueue.QueueItem result = null;

if (null != assetId && null != fileToProcess)
	result = (retryType == Cataloger.RetryException.ExceptionType.processingError) ? UpdatePartiallyCatalogedItem.create(catalogId, assetId, path, attributes_, tree, startingFileModifiedTime, fileToProcess) : RetryItem.create(catalogId, assetId, path, attributes_, tree, startingFileModifiedTime, fileToProcess);
	
return result;
}

} // end MediaEngineItem



public static class UpdateItem extends MediaEngineItem
{
public String type()
{
	return type_;
}

@Override
public void execute()
{
	final String logSnippet = (null != assetId) ? "assetId " + assetId : "path " + newPath_;
	PortfolioLog.info("UpdateItem: updating " + logSnippet + " in catalog [" + catalog_ + "]");

	executeWithMediaEngine("UpdateItem.execute");
}


/**
 * With an asset id, the asset is updated in place. Without one, the path is added or, if already
 * cataloged, updated. Transcodable extensions then get a video preview item, with rid 0 when no id
 * came back.
 */
protected void executeInternal() throws Exception
{
	Cataloger cataloger = Cataloger.Pool.catalogerForCatalog(catalog_);
	
	try
	{
		String id = assetId;
		if (null != assetId)
			cataloger.updateAssetById(Long.valueOf(assetId), newPath_, false, true, false, false, true, true);
		else
			id = cataloger.addOrUpdateAsset(newPath_, Cataloger.EHandleExistence.alwaysUpdate, true);
	
		if (true == MediaTypes.isExtensionSupportedForTranscode(ManagerUtils.getExtension(newPath_)))
		{
			long rid = (null == id) ? 0 : Long.valueOf(id);
			AssetProcessingEngine.instance().addItem("Video Preview Queue", new CreateVideoPreviewItem(catalog_, rid));
		}
	}
	finally
	{
		// These are read before the cataloger goes back to the pool, since after that it can serve
		// other items. createRetryItem needs both values.
		startingFileModifiedTime = cataloger.getOriginalModifiedTime();
		fileToProcess = cataloger.getFileToProcess();
		
		Cataloger.Pool.returnCataloger(cataloger);
	}
}


public UpdateItem(String catalog, String assetId, String newPath, Map<String, Object> attributes, ServerFolderTree tree)
{
	catalog_ = catalog;
	this.assetId = assetId;
	newPath_ = newPath;
	// An empty path is treated like no path at all.
	if ("".equals(newPath_))
		newPath_ = null;
	attributes_ = attributes;
	this.tree = tree;
}

@Override
public String hashId()
	{return type() + "\t" + catalog_ + "\t" + assetId + "\t" + newPath_;}

public static String type_ = "autosync update";

String catalog_;
String newPath_;

ServerFolderTree tree;

@Override
public void onAddToQueue()
{
	// The key joins path and id. For example, a null path and assetId "42" give "null/42".
	// onSuccess must build the same key to clear the entry.
	if (null != tree)
		tree.updateFilesToUpdate(true, newPath_ + "/" + assetId);
}


@Override
public void onSuccess()
{
	if (null != tree)
		tree.updateFilesToUpdate(false, newPath_ + "/" + assetId);
}


@Override
public MultiQueue.QueueItem retryItem()
{return createRetryItem(catalog_, newPath_, tree);}

} // end UpdateItem





/**
 * Retries an update once a retry period has passed. It only re-runs the update if the file
 * captured by the failed attempt still exists.
 */
public static class RetryItem extends UpdateItem
{
public static MultiQueue.QueueItem create(String catalog, String assetID, String newPath, Map<String, Object> attributes, ServerFolderTree tree, long originalModifiedTime, File fileToProcess)
{
	RetryItem result = new RetryItem(catalog, assetID, newPath, attributes, tree);
	result.file = fileToProcess;
	result.originalModifiedTime = originalModifiedTime;
	
	return result;
}


private RetryItem(String catalog, String assetID, String newPath, Map<String, Object> attributes, ServerFolderTree tree)
{
	super(catalog, assetID, newPath, attributes, tree);
}

@Override
protected void executeInternal() throws Exception
{
	try
	{
		if (true == file.exists())
			super.executeInternal();
	}
	finally
	{
		// The tree entry is cleared even when the file is gone or the update throws, so the path
		// does not stay pending.
		if (null != tree)
			tree.updateFilesToUpdate(false, newPath_ + "/" + assetId);
	}
}



protected long originalModifiedTime;
protected File file;

static
{
	UpdateItem.type_ = "retry";
}

} // end RetryItem



public static class UpdatePartiallyCatalogedItem extends RetryItem
{
private UpdatePartiallyCatalogedItem(String catalog, String assetID, String newPath, Map<String, Object> attributes, ServerFolderTree tree)
{
	super(catalog, assetID, newPath, attributes, tree);
}

/**
 * Reads the asset's FullyCataloged field and stops when it is "0". Otherwise it compares the
 * file's current modification time with the one captured before the failed attempt. If they match,
 * the asset is marked corrupt and FullyCataloged is set to "0", so a later run of this type
 * returns at the check above.
 */
protected void executeInternal() throws Exception
{
	Set<String> fields = new HashSet<String>();
	fields.add("FullyCataloged");
	
	Asset asset = ElasticSearchServer.getAssetById(catalog_, assetId, fields);
	
	String sPartiallyCataloged = asset.getSingleValueForName("FullyCataloged");
	
	if ("0".equals(sPartiallyCataloged))
		return;

/*
** if we're retrying and the last modified time hasn't changed, we're not going to ever be
** able to get this asset cataloged. set CorruptFile and FullyCataloged fields and return.
*/
if (file.lastModified() == originalModifiedTime)
{
	Map<String,String> m_ = new HashMap<String,String>();
	m_.put("CorruptFile", "1");
	m_.put("FullyCataloged", "0");
	
	ElasticSearchServer.updateAsset(catalog_, String.valueOf(assetId), m_);
}
else
{
	super.executeInternal();
}

}

static
{
	UpdateItem.type_ = "update partially cataloged";
}
}




public static class AddItem extends MediaEngineItem
{
@Override
public String type()
	{return type_;}

/**
 * Stays false if the license check throws, so the add still runs.
 */
boolean assetCapReached = false;

@Override
public void execute()
{
	PortfolioLog.debug("AddItem: adding item at path [" + path_ + "] to catalog [" + catalog_ + "]");

/*
** no assets are added once the licensed asset cap is reached.
*/
	try
	{
		assetCapReached = LicenseUtils.isAssetCapReached();
	}
	catch (Exception e)
	{
		PortfolioLog.error("error checking isAssetCapReached", e);
	}

	if (assetCapReached)
		PortfolioLog.warn("Items can no longer be added because the maximum number of total assets has been reached.");
	else
		executeWithMediaEngine("AddItem.execute");
}


/**
 * neverUpdate adds only new assets. Duplicate, missing and excluded files are logged or skipped
 * and not rethrown. executeInternal then returns normally, so onSuccess clears the tree entry.
 * Other faults are rethrown to executeWithMediaEngine.
 */
protected void executeInternal() throws Exception
{
	Cataloger cataloger = Cataloger.Pool.catalogerForCatalog(catalog_);
	
	try
	{
		assetId = cataloger.addOrUpdateAsset(path_, Cataloger.EHandleExistence.neverUpdate, true);
	}
	catch (DamEspException e)
	{
		if (FaultCode.DuplicateFile.equals(e.getFaultCode()))
			PortfolioLog.debug("AddItem: asset at path [" + path_ + "] already cataloged.");
		else if (FaultCode.ItemNotFound.equals(e.getFaultCode()))
			PortfolioLog.debug("AddItem: file at path [" + path_ + "] not found.");
		else if (FaultCode.ItemExcluded.equals(e.getFaultCode()))
			; // excluded files are silently skipped
		else
		{
			PortfolioLog.error("AddItem: unexpected fault code: " + e.getFaultCode(), e);
			throw e;
		}
	}
	catch (Exception e)
	{
		PortfolioLog.error("AddItem: unexpected exception", e);
		throw e;
	}
	finally
	{
		startingFileModifiedTime = cataloger.getOriginalModifiedTime();
		fileToProcess = cataloger.getFileToProcess();
		
		Cataloger.Pool.returnCataloger(cataloger);
		
		// The path is always taken off the ignore list once the add attempt ends, whether it
		// succeeded or failed.
		ImplementationUtils.updateIgnoreListForFile(path_, false);
	}
	
	// assetId is set only by a successful add, so a skipped file never gets a preview.
	if (null != assetId && true == MediaTypes.isExtensionSupportedForTranscode(ManagerUtils.getExtension(path_)))
		AssetProcessingEngine.instance().addItem("Video Preview Queue", new CreateVideoPreviewItem(catalog_, Long.parseLong(assetId)));

}


public AddItem(String catalog, String path, Map<String, Object> attributes, ServerFolderTree tree)
{
	catalog_ = catalog;
	path_ = path;
	attributes_ = attributes;
	this.tree = tree;
}

@Override
public String hashId()
	{return type() + "\t" + catalog_ + "\t" + path_;}

public final static String type_ = "autosync add";

String catalog_;
String path_;

ServerFolderTree tree;

@Override
public void onAddToQueue()
{
	if (null != tree)
		tree.updateFilesToAdd(true, path_);
}

@Override
public void onSuccess()
{
	// The add is unmarked only when it was actually attempted under the asset cap.
	if (null != tree && false == assetCapReached)
		tree.updateFilesToAdd(false, path_);
}


@Override
public MultiQueue.QueueItem retryItem()
{return createRetryItem(catalog_, path_, tree);}

} // end AddItem



public static class RemoveItem extends MultiQueue.QueueItem
{
@Override
public String type()
	{return type_;}

@Override
public void execute()
{
// Removes every asset whose Path equals this path, using a session-less RemoveAssetsFromCatalog
// query.
PortfolioLog.debug("RemoveItem: removing item with path [" + path_ + "] from catalog [" + catalog_ + "]");

AssetQuery query = new AssetQuery();

AssetQueryTerm qt = new AssetQueryTerm();
query.setQueryTerm(qt);
qt.setOperator(QueryOperator.equalValue);
qt.setValues(new String[] {path_});
qt.setFieldName("Path");

SortOptions so = new SortOptions();
query.setSortOptions(so);
so.setSortFieldName("Path");
so.setSortOrderAscending(true);

try
{
	RemoveAssetsFromCatalog methodImp = new RemoveAssetsFromCatalog(null, catalog_, query, false);
	methodImp.setCheckSession(false);
	
	methodImp.invoke();
	
	// The delete is unmarked only after removal succeeds. A failure leaves the path pending in the
	// tree.
	if (null != tree)
		tree.updateFilesToDelete(false, path_);
}
catch (Exception e)
{
	PortfolioLog.error("unable to remove asset " + hashId(), e);
}
}


public RemoveItem(String catalog, String path, ServerFolderTree tree)
{
	catalog_ = catalog;
	path_ = path;
	this.tree = tree;
}

@Override
public String hashId()
	{return type() + "\t" + catalog_ + "\t" + path_;}

public final static String type_ = "autosync remove";

String catalog_;
String path_;

ServerFolderTree tree;

@Override
public void onAddToQueue()
{
	if (null != tree)
		tree.updateFilesToDelete(true, path_);
}
} // end RemoveItem



public static class ScanItem extends MultiQueue.QueueItem
{
@Override
public String type()
	{return type_;}

@Override
public void execute()
{
	PortfolioLog.debug("ScanItem: requesting scan for path [" + path_ + "] in catalog [" + catalog_ + "]");

	try
	{
		// The only work done here is a pause of delay_ seconds. For example, a delay of 5 sleeps
		// 5000 ms, and 0 or less does not sleep.
		if (delay_ > 0)
			Thread.sleep(1000 * delay_);
	}
	catch (Exception e)
	{
		PortfolioLog.error("ScanItem: legacy server reported error.", e);
	}
}


public ScanItem(String catalog, String path, int delay)
{
	catalog_ = catalog;
	path_ = path;
	delay_ = delay;
}

@Override
public String hashId()
	{return type() + "\t" + catalog_ + "\t" + path_;}

public final static String type_ = "autosync scan";

String catalog_;
String path_;
int delay_;
} // end ScanItem



public static class CreateVideoPreviewItem extends MultiQueue.QueueItem
{
@Override
public String type()
	{return type_;}

@Override
public void execute()
{
	PortfolioLog.debug("CreateVideoPreviewItem: requesting video preview creation for rid [" + rid_ + "] in catalog [" + catalogId_ + "]");

	try
	{
		
		Set<String> fields = new HashSet<String>();
		fields.add("Path");
		
		// Only the Path field is fetched, because that is all generateAvClip needs besides the
		// catalog and rid.
		Asset asset = ImplementationUtils.getAssetById(catalogId_, rid_, fields);
		String path = asset.getSingleValueForName("Path");

		MediaUtils.generateAvClip(catalogId_, path, rid_);
	}
	catch (Exception e)
	{
		PortfolioLog.error("CreateVideoPreviewItem: error in video preview create: ", e);
	}
	finally
	{
		// Clears the pending preview registration even when generation fails.
		AssetProcessingEngine.instance().unregisterPendingVideoPreview(catalogId_, rid_);
	}
}


public CreateVideoPreviewItem(String catalogId, long rid)
{
	catalogId_ = catalogId;
	rid_ = rid;
}

@Override
public String hashId()
	{return type() + "\t" + catalogId_ + "\t" + rid_;}

public final static String type_ = "create video preview";

public String getCatalogId() {
	return catalogId_;
}

String catalogId_;
long rid_;

} // end CreateVideoPreviewItem

}

/*
 * Runs queued asset-processing work on a growable set of worker threads fed from one MultiQueue,
 * through a single shared instance. start() builds the queue and launches the workers and a
 * watcher thread. Callers then push items into named subqueues through addItem/addItems, which
 * throw until start() has run. On each pass the watcher grows the worker pool to the configured
 * capacity, syncs the queue's thread cap, and moves due items from the retry set back to the front
 * of their subqueues. It also optionally logs per-thread status, and the engine tracks which video
 * preview record IDs are pending per catalog.
 */
package dalveza.portfolio.server.async;

import dalveza.esp.exception.EspException;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.async.QueueItems.CreateVideoPreviewItem;
import dalveza.portfolio.server.dto.MediaEngine;
import dalveza.portfolio.server.ejb.AssetFacadeIF;
import dalveza.portfolio.server.mediaprocessing.MediaProcessor;
import dalveza.portfolio.server.service.ServiceUtils;
import dalveza.portfolio.server.service.UtilityServlet;
import dalveza.portfolio.util.MultiQueue;
import dalveza.portfolio.util.MultiQueue.QueueItem;
import dalveza.portfolio.util.PortfolioLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class AssetProcessingEngine
{
    // Statics /////////////////////////////////////////////////////////////////
    
    public static final String STATIC_VIDEO_PREVIEW_QUEUE_NAME = "Video Preview Queue";
    
    /**
     * Created eagerly at class load; instance() hands out this one object, and the protected
     * constructor keeps code outside the package and subclasses from making another.
     */
    protected static AssetProcessingEngine singleInstance_ = new AssetProcessingEngine();

    // Data Formats ////////////////////////////////////////////////////////////

    protected MultiQueue mq_ = null;
    /**
     * All worker threads join this group, so stop() can interrupt them together and the watcher
     * can enumerate them for its status report.
     */
    protected ThreadGroup tg_ = new ThreadGroup("asset processing thread group");

    /**
     * Set once by start() and never reset, so stop() followed by start() does not restart the
     * engine.
     */
    protected boolean isStarted_ = false;

    // This is the number of threads that we've actually created:
    protected int numThreads_hardLimit_;
    // This is the number of threads that the currently configured capacity suggests we should have:
    protected int numThreads_newCapacity_;
    
    /**
     * Looked up lazily by getAssetFacade() on first need and cached afterwards.
     */
    protected AssetFacadeIF assetFacade;
    
    // key = catalog ID,
    // value = List of video preview item recordIds
    protected Map<String,List<Long>> pendingVideoPreviews = Collections.synchronizedMap(new HashMap<String,List<Long>>());
    
    protected static final String endOfLine = "\r\n";

    /**
     * Polled by the watcher loop; stop() sets it and interrupts the watcher so the loop ends
     * instead of starting another pass.
     */
    public boolean shouldShutdown_ = false;
    protected Thread watcherThread_ = new WatcherThread(this);
    
    /**
     * Gives each worker a distinct name suffix, starting at 1.
     */
    protected AtomicInteger threadNumber = new AtomicInteger(0);
    
    /**
     * One deferred item: the subqueue it returns to, the absolute time in epoch milliseconds when
     * it becomes due, and the item to requeue.
     */
    private static class RetryQueueEntry
    {
        public String subQueueName;
        public long time;
        public QueueItem item;
    }
    
    /**
     * Guarded by this object's lock; every method that reads or changes it is synchronized.
     */
    protected Set<RetryQueueEntry> retryQueue = new HashSet<RetryQueueEntry>();
    
    /**
     * Make call to service retry queue and add any items that have reached their retry
     * period back to the primary queue.
     */
    private synchronized void serviceRetryQueue()
    {
        // Due entries are collected and removed after the loop, because removing from the HashSet
        // while iterating it would throw ConcurrentModificationException.
        List<RetryQueueEntry> itemsToRemove = new ArrayList<RetryQueueEntry>();
        long now = new Date().getTime();
        for (RetryQueueEntry entry : retryQueue)
        {
            if (entry.time <= now)
            {
                // We've met or exceeded the retry time. Add the item to the primary queue:
                itemsToRemove.add(entry);
                try
                {
                    // Due items go to the front of their subqueue so they run before newer work.
                    // An entry whose requeue fails is still removed, so it is logged and dropped
                    // rather than retried again.
                    singleInstance_.mq_.addToFrontOfSubqueue(entry.subQueueName, Arrays.asList(entry.item), false);
                }
                catch (EspException e)
                {
                    PortfolioLog.error("unable to add item " + entry.item.hashId() + " to subqueue " + entry.subQueueName, e);
                }
            }
        }
        
        retryQueue.removeAll(itemsToRemove);
    }
    
    protected synchronized void addToRetryQueue(QueueItem qi)
    {
        RetryQueueEntry retryEntry = new RetryQueueEntry();
        retryEntry.subQueueName = qi.getSubqueue();
        // Due time is now plus the item's retry period: a 5000 ms period queued at time T becomes
        // due at T+5000 and is picked up by the first watcher pass at or after that.
        retryEntry.time = qi.retryPeriod() + new Date().getTime();
        retryEntry.item = qi.retryItem();
        
        // The requeued item's own retry period is reset to 0 before it waits.
        retryEntry.item.setRetryPeriod(0);
        
        // Notify the retry item that it has been queued, but only if it was not already in the retry queue.
        if (retryQueue.add(retryEntry))
            retryEntry.item.onAddToQueue();
    }
    
    protected synchronized void clearRetryQueue()
    {
        retryQueue.clear();
    }
    
    static class WatcherThread extends Thread
    {
        AssetProcessingEngine engine_;
        
        public WatcherThread(AssetProcessingEngine engine)
        {
            super("AssetProcessingEngine Watcher");
            engine_ = engine;
        }
        
        public void run()
        {
            // Each pass grows capacity, sleeps, services retries and then logs if enabled; an
            // interrupt skips the rest of the pass and starts the next one at once.
            while (false == engine_.shouldShutdown_)
            {
                engine_.updateCapacity();
                
                // Get the thread status report in here and print it every few seconds.
                try
                {
                    // The logging interval doubles as the loop period; zero or negative means
                    // periodic logging is off and the loop ticks every 1000 ms.
                    int timeToSleep = UtilityServlet.log_mediaProcessing_periodic;
                    if (timeToSleep <= 0)
                        timeToSleep = 1000;
                    
                    Thread.sleep(timeToSleep);
                }
                catch (Exception e)
                {
                    // Clearing the interrupt flag keeps the next sleep from failing immediately,
                    // and the continue makes setCapacity() and stop() take effect without waiting
                    // out the sleep.
                    Thread.interrupted();
                    continue;
                }
                
                engine_.serviceRetryQueue();
                
                if (UtilityServlet.log_mediaProcessing_periodic > 0)
                {
                    long now = new Date().getTime();
                    // The array holds at most numThreads_hardLimit_ entries, matching the number
                    // of workers started; enumerate returns how many slots it filled.
                    Thread[] threads = new Thread[engine_.numThreads_hardLimit_];
                    int nThreads = engine_.tg_.enumerate(threads);
                    int executingThreads = 0;
                    int finalizingThreads = 0;
                    for (int i = 0; i < nThreads; i++)
                    {
                        long threadId = threads[i].getId();
                        ThreadStatus status = Runner.getStatus(threadId);
                        // Only executing and finalizing are counted; threads in any other state
                        // are just listed.
                        switch (status.state)
                        {
                            case executing:             executingThreads++;     break;
                            case finalizing:            finalizingThreads++;    break;
                        }

                        StringBuilder sb = new StringBuilder("Thread id ");
                        sb.append(threadId + ", " + threads[i].getName());
                        sb.append(", " + status.state);
                        if (UtilityServlet.log_mediaProcessing_applicationInfo)
                        {
                            if (status.qi != null)
                                sb.append(" [" + status.qi.hashId() + "]");
                        }
    
                        sb.append(endOfLine);

                        if (UtilityServlet.log_mediaProcessing_callstacks)
                        {
                            StackTraceElement[] stack = threads[i].getStackTrace();
                            for (StackTraceElement e : stack)
                            {
                                sb.append(e.toString());
                                sb.append(endOfLine);
                            }
                        }
                        
                        // Elapsed time is reported only for threads busy with an item, as now
                        // minus the start of their current operation in milliseconds.
                        if (UtilityServlet.log_mediaProcessing_currentElapsedTime
                                && (ThreadStatus.State.executing == status.state
                                        || ThreadStatus.State.finalizing == status.state))
                        {
                            sb.append("elapsed time of current operation: ");
                            sb.append(now - status.startOfCurrentOperation);
                            sb.append(endOfLine);
                        }
                        
                        PortfolioLog.info(sb.toString());
                    }
                    
                    if (UtilityServlet.log_mediaProcessing_highLevelStatus)
                    {
                        PortfolioLog.info("totalThreads=" + nThreads + ", executingThreads=" + executingThreads + ", finalizingThread=" + finalizingThreads);
                    }
                }
            }
        }
    }

    AssetFacadeIF getAssetFacade()
    {
        if (assetFacade == null) assetFacade = ServiceUtils.getAssetFacade();
        return assetFacade;
    }
    
    /**
     * Sums the capacity of every registered media engine. Any failure is logged and the sum so far
     * is returned, which is 0 if the listing itself failed.
     */
    int getCapacity()
    {
        int result = 0;
        
        try
        {
            MediaEngine[] engines = getAssetFacade().listMediaEngines();
            for (MediaEngine me : engines)
                result += me.getCapacity();
        }
        catch (Exception e)
        {
            PortfolioLog.error(e);
        }
        
        return result;
    }
    
    public static void initialize()
    {
        // Creates four workers with two active threads to start with. A media processor startup
        // failure is logged but does not undo the engine start.
        instance().start(2, 4);
        
        try 
        { 
            MediaProcessor.initializeForServerStartup(); 
        }
        catch (Exception e)
        { 
            PortfolioLog.error("Unable to initialize built-in media processor for server startup.", e);
        }
    }

    // Constructors ////////////////////////////////////////////////////////////
    
    protected AssetProcessingEngine(){}
    
    // Statics /////////////////////////////////////////////////////////////////

    public static AssetProcessingEngine instance()
    {
        return singleInstance_;
    }
    
    // Public Methods //////////////////////////////////////////////////////////

    protected void startThread()
    {
        // Each worker runs a Runner over the shared queue inside tg_.
        new Thread(tg_, new Runner(mq_), "Asset Processor " + threadNumber.incrementAndGet()).start();
    }
    
    public synchronized void start(int numThreads_softLimit, int hardLimit)
    {
        // Repeat calls are ignored, so the limits from the first call win.
        if (isStarted_) return;
        numThreads_hardLimit_ = hardLimit;
        // Capacity starts equal to the hard limit, so the first watcher pass raises the queue's
        // thread cap to hardLimit if the queue reports a different value; with start(2, 4) the cap
        // ends up at 4.
        numThreads_newCapacity_ = hardLimit;
        
        
        PortfolioLog.info("Starting AssetProcessingEngine with " + numThreads_softLimit + " initial active threads and " + numThreads_hardLimit_ + " total threads.");
        isStarted_ = true;
        
        mq_ = new MultiQueue(numThreads_softLimit);
        mq_.setMaxLowPriorityThreadPercent_(GlobalSettingsManager.getVideoPriority());
        
        // All hardLimit workers start now, even though the queue was built with the soft limit.
        for (int i = 0; i < numThreads_hardLimit_; i++)
            startThread();
        
        watcherThread_.start();
    }

    public synchronized void stop()
    {
        // isStarted_ stays true, so checkStarted() still passes after stop(); interrupting tg_
        // signals every worker at once.
        shouldShutdown_ = true;
        clearRetryQueue();
        tg_.interrupt();
        watcherThread_.interrupt();
    }
    
    public synchronized void setCapacity(int capacity)
    {
        // The watcher applies this on its next pass, and the interrupt cuts its sleep short so
        // that happens at once.
        numThreads_newCapacity_ = capacity;
        watcherThread_.interrupt();
    }
    
    // Called by the WatcherThread
    private synchronized void updateCapacity()
    {
        // If we have less threads executing than we want, then raise the number of threads.
        if (numThreads_hardLimit_ < numThreads_newCapacity_)
        {
            // Workers are only ever added: with 4 started and capacity 6, two more start and the
            // count becomes 6. Lowering capacity to 3 later stops none and only lowers the queue's
            // cap.
            int n = (numThreads_newCapacity_ - numThreads_hardLimit_);
            for (int i = 0; i < n; i++)
            {
                startThread();
                numThreads_hardLimit_++;
            }
        }
        
        // Keep the queue's maximum thread count in line with the configured capacity.
        if (mq_.getMaxThreads() != numThreads_newCapacity_)
        {
            PortfolioLog.info("AssetProcessingEngine.updateCapacity: setting max threads to " + numThreads_newCapacity_);
            mq_.setMaxThreads(numThreads_newCapacity_);
        }
    }

	protected void checkStarted() throws EspException
	{
		if (false == isStarted_)
			throw new EspException("engine not started");
	}

    /**
     * Add the given items to the given subqueue of the processing engine.
     * 
     * @return the number of items added
     */
	public int addItems(String subqueue, Collection<QueueItem> items) throws EspException
	{
		checkStarted();
		// The third argument is true only for the video preview subqueue, whose name this literal
		// repeats. Pending video previews are recorded whatever count the queue reports as added.
		int itemsAdded = mq_.addToSubqueue(subqueue, items, "Video Preview Queue".equals(subqueue));
        
        registerPendingVideoPreviews(subqueue, items);
		
		return itemsAdded;
	}

	public boolean addItem(String subqueue, QueueItem qi) throws EspException
	{
		checkStarted();
		int itemsAdded = mq_.addToSubqueue(subqueue, toCollection(qi), "Video Preview Queue".equals(subqueue));

        registerPendingVideoPreview(subqueue,  qi);

		// True when the queue reports the item as added.
		return (0 != itemsAdded);
	}
    
    private synchronized void registerPendingVideoPreview(String subqueue, QueueItem qi)
    {
        // Only CreateVideoPreviewItems sent to the video preview subqueue are tracked, keyed by
        // catalog ID; the contains check keeps each record ID in a catalog's list once.
        if (STATIC_VIDEO_PREVIEW_QUEUE_NAME.equals(subqueue))
        {
            if (qi instanceof CreateVideoPreviewItem)
            {
                CreateVideoPreviewItem cvpi = (CreateVideoPreviewItem)qi;
                
                List<Long> statusesForCatalog = pendingVideoPreviews.get(cvpi.getCatalogId());
                if (null == statusesForCatalog)
                {
                    // A catalog's list is created on first use and kept afterwards, even when it
                    // becomes empty.
                    statusesForCatalog = Collections.synchronizedList(new ArrayList<Long>());
                    pendingVideoPreviews.put(cvpi.getCatalogId(), statusesForCatalog);
                }
                
                if (false == statusesForCatalog.contains(cvpi.rid_))
                    statusesForCatalog.add(cvpi.rid_);
            }
        }
    }
    
    private void registerPendingVideoPreviews(String subqueue, Collection<QueueItem> items)
    {
        if (null != items && items.size() > 0)
        {
            for (QueueItem qi : items)
                registerPendingVideoPreview(subqueue, qi);
        }
    }
    
    synchronized void unregisterPendingVideoPreview(String catalogName, long rid)
    {
        // rid is boxed to Long, so remove uses the Object overload and deletes the matching value
        // rather than an index; an unknown catalog is ignored.
        List<Long> catalogStatus = pendingVideoPreviews.get(catalogName);
        if (null != catalogStatus)
            catalogStatus.remove(rid);
    }
    
    public synchronized boolean isVideoPreviewPending(String catalog, long rid)
    {
        // False for a catalog with no recorded previews.
        return (pendingVideoPreviews.get(catalog) == null) ? false : pendingVideoPreviews.get(catalog).contains(rid);
    }
    
    public synchronized void createSubqueue(String queueName) throws EspException
    {
		checkStarted();
		
		if (mq_.createSubqueue(queueName))
		{
		    int numThreads_softLimit = mq_.getMaxThreads();
            // A new subqueue raises the cap by one only while workers exceed the cap and subqueues
            // outnumber it: cap 2, 4 workers and a third subqueue give cap 3. This never raises
            // the cap past the worker count.
            if (numThreads_hardLimit_ > numThreads_softLimit && mq_.getNumberOfSubqueues() > numThreads_softLimit)
            {
                numThreads_softLimit++;
                mq_.setMaxThreads(numThreads_softLimit);
                PortfolioLog.info("AssetProcessingEngine.createSubqueue: setting max threads to " + numThreads_softLimit);
            }
		}
    }

    public synchronized void destroySubqueue(String queueName) throws Exception
    {
		checkStarted();

		if (mq_.destroySubqueue(queueName))
        {
            int numThreads_softLimit = mq_.getMaxThreads();
            // The cap drops by one only while it exceeds total media engine capacity: cap 3 and
            // capacity 2 give cap 2. Because getCapacity() returns 0 on failure, a failed lookup
            // lowers any positive cap by one.
            int capacity = getCapacity();
            if (numThreads_softLimit > capacity)
            {
                numThreads_softLimit--;
                mq_.setMaxThreads(numThreads_softLimit);
                PortfolioLog.info("AssetProcessingEngine.destroySubqueue: setting max threads to " + numThreads_softLimit);
            }
        }
    }

    public long size()
    {
        // Before start() there is no queue, so this returns 0 instead of throwing.
        if (mq_ == null) return 0;
	    return mq_.size();
    }

    public long subqueueSize(String queueName, String type) throws EspException
    {
		checkStarted();
    	return mq_.getSubqueueSize(queueName, type);
    }
    
    // Static Methods //////////////////////////////////////////////////////////

    static Collection<QueueItem> toCollection(QueueItem... items)
    {
        // Fixed-size list backed by the varargs array.
        return Arrays.asList(items);
    }
}

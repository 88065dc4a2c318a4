/*
 * Worker loop run by each pool thread: it takes items from a shared MultiQueue, executes them,
 * re-queues items that ask for a retry, and finalizes each one. Per-thread ThreadStatus records
 * live in a static map, guarded by the Runner class lock, so getStatus can report them.
 */
package dalveza.portfolio.server.async;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.service.UtilityServlet;
import dalveza.portfolio.util.MultiQueue;
import dalveza.portfolio.util.PortfolioLog;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/*
** runnable instances executed by the internal thread pool.
*/
class Runner implements Runnable
{
public Runner(MultiQueue mq)
	{mq_ = mq;}
	
MultiQueue mq_;

static AtomicInteger totalThreads = new AtomicInteger();
static AtomicInteger executingThreads = new AtomicInteger();
static AtomicInteger finalizingThreads = new AtomicInteger();

static Map<Long, ThreadStatus> threadIdMapStatus = new HashMap<Long, ThreadStatus>();
/**
 * Returns a clone, so callers cannot change a worker's live status. An unknown id gets a new blank
 * entry.
 */
public static synchronized ThreadStatus getStatus(Long id)
{
	ThreadStatus ts = threadIdMapStatus.get(id);
	if (null == ts)
	{
		ts = new ThreadStatus();
		threadIdMapStatus.put(id, ts);
	}
		
	ts = ts.clone();

	return ts;
}


public void run()
{
ThreadStatus status = new ThreadStatus();
long threadId = Thread.currentThread().getId();
synchronized (Runner.class)
{
	threadIdMapStatus.put(threadId, status);
}

for ( ; ; )
{
	// Shutdown is checked before waiting and again after getNext returns, so an item obtained
	// during shutdown is not executed.
	if (true == AssetProcessingEngine.instance().shouldShutdown_)
		return;
		
	status.state = ThreadStatus.State.waiting;

	try
	{
		MultiQueue.QueueItem qi = mq_.getNext();

		if (true == AssetProcessingEngine.instance().shouldShutdown_)
			return;
			
		if (null != qi)
		{
			try
			{
				status.startOfCurrentOperation = new Date().getTime();
				status.qi = qi;
				
				status.state = ThreadStatus.State.executing;
				mq_.utilizationStatistics.onItemExecute(qi);

				qi.execute();

/*
** if we should be rescheduled, do so.
*/
				if (qi.retryPeriod() > 0)
					AssetProcessingEngine.instance().addToRetryQueue(qi);
			}
			finally
			{
				try
				{
					status.state = ThreadStatus.State.finalizing;
				
					// Finalization and the statistics update run even when execute() throws.
					mq_.finalizeItem(qi.getSubqueue(), qi);
				}
				finally
				{
					mq_.utilizationStatistics.onItemFinalize(qi);
					
					if (UtilityServlet.log_mediaProcessing_elapsedTime)
						PortfolioLog.info("Thread id " + threadId + ", [" + qi.hashId() + "], elapsed time: " + (new Date().getTime() - status.startOfCurrentOperation));

					status.state = ThreadStatus.State.waiting;
					status.startOfCurrentOperation = 0;
					status.qi = null;
				}
			}
		}
	}
	catch (InterruptedException ie)
	{
		// An InterruptedException ends this worker thread.
		return;
	}
	catch (RuntimeException re)
	{
		// A failing item does not end this worker thread.
		PortfolioLog.info("Thread id " + threadId + ", item failed: " + re);
	}
	finally
	{
		// release the thread's database handle after each item
		DB.clearHandle();
	}
}
}
}

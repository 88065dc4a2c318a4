/*
 * Starts the server's scheduler on a freshly prepared datastore and adds a global job listener. It
 * asks the identity-service update to queue itself once, then waits up to 30 seconds for any job
 * to finish without an exception. The finally block stops the scheduler even when the wait or an
 * assertion fails.
 */
package dalveza.esp.core.scheduler;

import dalveza.esp.util.EspTestDatastore;
import dalveza.esp.core.identity.IdentityServicePeriodicUpdate;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;

/**
 * The server's scheduler runs the identity-service update the way the server queues a
 * continuance: a one-off trigger on the job class.
 */
public class QuartzManagerTest extends TestCase
{
	/**
	 * The listener counts this down once, so await returns true as soon as the first job of any
	 * kind has finished.
	 */
	private CountDownLatch ran = new CountDownLatch(1);
	private JobExecutionException failure;

	public void testOneOffIdentityUpdateFires() throws Exception
	{
		EspTestDatastore.prepare();

		QuartzManager.getInstance().startSchedulerService();
		try
		{
			QuartzManager.getInstance().getScheduler().addGlobalJobListener(new JobListener()
			{
				public String getName()
				{
					return "test";
				}

				public void jobToBeExecuted(JobExecutionContext context)
				{
				}

				public void jobExecutionVetoed(JobExecutionContext context)
				{
				}

				public void jobWasExecuted(JobExecutionContext context, JobExecutionException e)
				{
					failure = e;
					ran.countDown();
				}
			});
			IdentityServicePeriodicUpdate.scheduleOneOffUpdate(0);
			assertTrue("the job did not fire", ran.await(30, TimeUnit.SECONDS));
			assertNull(failure);
		}
		finally
		{
			QuartzManager.getInstance().stopSchedulerService();
		}
	}
}

/*
 * Quartz job that calls AsyncJobManager.removeOldJobs each time it fires. addJob registers it with
 * a given scheduler under a fixed job name, using an hourly trigger.
 */
package dalveza.portfolio.server.async;

import dalveza.portfolio.util.PortfolioLog;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerUtils;

public class PortfolioJobReaperJob implements Job
{
	public PortfolioJobReaperJob()
	{
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException
	{
		AsyncJobManager.removeOldJobs();
	}

	public static final String JOB_NAME = "PortfolioJob Reaper Job";

	public static final String TRIGGER_NAME = "PortfolioJob Reaper Trigger";

	/**
	 * A null scheduler throws. A scheduling failure, such as the job name already being
	 * registered, is only logged, and the debug message below is still written.
	 */
	public static void addJob(Scheduler scheduler)
	{
		if (scheduler == null)
		{
			throw new IllegalArgumentException("Scheduler param cannot be null.");
		}

		JobDetail jobDetail = new JobDetail(JOB_NAME, null, PortfolioJobReaperJob.class);

		// Schedule the job to run every hour
		Trigger trigger = TriggerUtils.makeHourlyTrigger(TRIGGER_NAME);

		try
		{
			scheduler.scheduleJob(jobDetail, trigger);
		}
		catch (SchedulerException e)
		{
			PortfolioLog.error("Could not schedule the PortfolioJob reaper job", e);
		}

		PortfolioLog.debug("Scheduled automatic PortfolioJob reaper job.");
	}
}

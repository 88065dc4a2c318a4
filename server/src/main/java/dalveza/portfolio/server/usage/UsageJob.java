/*
 * Schedules and runs a Quartz job that writes three labelled entries to the usage log: the JVM
 * system properties, the total asset count, and the top file extensions. addJob registers the job
 * with a trigger that fires every day at 00:00, and each firing calls execute, which writes the
 * entries in that order. If the asset count fails, the error goes to the main log and the run
 * continues. If the extensions step fails, the run ends with a JobExecutionException.
 */
package dalveza.portfolio.server.usage;

import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.util.ElasticSearch;
import dalveza.portfolio.util.PortfolioLog;

import java.util.HashMap;
import java.util.Map;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerUtils;

/**
 * Configures a Quartz Job that logs some basic system info daily.
 * 
 */
public class UsageJob implements Job {

	public static final String JOB_NAME = "Usage Job";
	public static final String TRIGGER_NAME = "UsageJob Trigger";

	private static final String SYSTEM_PROPS = "SYSTEM_PROPS";
	private static final String TOTAL_ASSETS = "TOTAL_ASSETS";
	private static final String TOP_EXTENSIONS = "TOP_EXTENSIONS";

	/**
	 * Adds the UsageJob Job to the scheduler to run daily
	 */
	public static void addJob(Scheduler scheduler) {
		if (scheduler == null) {
			throw new IllegalArgumentException("Scheduler param cannot be null.");
		}

		JobDetail jobDetail = new JobDetail(UsageJob.JOB_NAME, null, UsageJob.class);
		Trigger trigger = TriggerUtils.makeDailyTrigger(UsageJob.TRIGGER_NAME,
		                0,
		                0);
		
		try {
			scheduler.scheduleJob(jobDetail, trigger);
		} catch (SchedulerException e) {
			PortfolioLog.error("Could not schedule the UsageJob  job", e);
		}
		PortfolioLog.debug("Scheduled automatic UsageJob job.");
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		
		// Jackson writes the Properties object as a flat JSON object of property names to values.
		UsageLog.log(SYSTEM_PROPS, System.getProperties());
		
		logTotalAssetCount();
		
		logTopExtensions();
	}

	private void logTopExtensions() throws JobExecutionException {
		try{
			UsageLog.log(TOP_EXTENSIONS, ElasticSearch.getTopExtensions());
		} catch (Exception e){
			throw new JobExecutionException("Unable to log top extensions.", e);
		}
	}

	private void logTotalAssetCount() {
		try {
			int total = (int)ElasticSearchServer.countAssets(null);
			// Wraps the count in a one-entry map so the entry is JSON, e.g. a count of 42 logs as
			// TOTAL_ASSETS: {"TOTAL_ASSETS":42}.
			Map<String,Integer> totalAssetsMap = new HashMap<String,Integer>();
			totalAssetsMap.put(TOTAL_ASSETS, total);

			UsageLog.log(TOTAL_ASSETS, totalAssetsMap);
		} catch (Exception e) {
			PortfolioLog.error("unable to retrieve portfolio total asset count.", e);
		}
	}
}

/*
 * Owns one process-wide Quartz scheduler built from inline properties: a five-thread
 * SimpleThreadPool with a RAMJobStore, so scheduled jobs do not survive a restart. Start and stop
 * are synchronized and may be called repeatedly, and getScheduler returns the current instance.
 */
package dalveza.esp.core.scheduler;

import dalveza.esp.core.util.CoreServiceLog;

import java.util.Properties;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Holds the server's Quartz scheduler (in-memory job store), started and stopped with the
 * core service.
 */
public class QuartzManager {
    private static QuartzManager instance = new QuartzManager();

    private Scheduler scheduler = null;

    public static QuartzManager getInstance() {
        return instance;
    }

    public synchronized void startSchedulerService() {
        // A repeat start is ignored, so only one scheduler runs at a time.
        if (scheduler != null) return;
        Properties props = new Properties();
        props.setProperty("org.quartz.scheduler.instanceName", "EspScheduler");
        props.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        props.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
        props.setProperty("org.quartz.threadPool.threadCount", "5");
        props.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        try {
            Scheduler sched = new StdSchedulerFactory(props).getScheduler();
            sched.start();
            // The field is set only after start() succeeds, so a failed start leaves it null and a
            // later call can try again.
            scheduler = sched;
        } catch (SchedulerException e) {
            CoreServiceLog.error("Could not start the Quartz scheduler", e);
        }
    }

    public synchronized void stopSchedulerService() {
        if (scheduler == null) return;
        try {
            scheduler.shutdown();
        } catch (SchedulerException e) {
            CoreServiceLog.error("Could not stop the Quartz scheduler", e);
        }
        // The field is cleared even when shutdown fails, so the next start builds a new scheduler.
        scheduler = null;
    }

    /**
     * @return the running scheduler, or null when the service is not started.
     */
    public Scheduler getScheduler() {
        return scheduler;
    }
}

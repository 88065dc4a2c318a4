/*
 * Schedules and runs a recurring Quartz job that refreshes group data from the configured identity
 * service, plus a one-shot continuation job when a refresh stops before finishing.
 * startIdentityServiceUpdates reads every identity service description, copies its Kerberos
 * settings into JVM system properties, and uses the smallest positive update interval (60 minutes
 * by default) for the recurring trigger; changeTimeInterval replaces that interval directly. When
 * a trigger fires, execute reads the descriptions again under CriticalOperationSemaphore in its
 * own transaction and passes the first one to IdentityServiceUpdateDelegate. After a commit,
 * execute calls scheduleOneOffUpdate if the delegate reports the work incomplete.
 */
package dalveza.esp.core.identity;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.identity.auth.GSSCredentialsValidator;
import dalveza.esp.core.identity.mock.MockData;
import dalveza.esp.core.identity.mock.MockIdentityServiceConnection;
import dalveza.esp.core.scheduler.QuartzManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.CriticalOperationSemaphore;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.exception.EspException;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerUtils;

/**
 * Quartz creates an instance of this class for each firing from the registered job class, so only
 * execute is instance code; all scheduling state lives in the Quartz scheduler under the names
 * below.
 */
public class IdentityServicePeriodicUpdate implements Job {

    /**
     * The recurring job and trigger use group "DEFAULT", while the one-off job and trigger use the
     * "Continuance" group, so each pair is looked up and rescheduled on its own; execute compares
     * ONE_OFF_JOB_NAME with the firing trigger's job name to tell the two apart.
     */
    private static String JOB_NAME = "Identity Service Update";
    private static String TRIGGER_NAME = "Identity Service Trigger";
    private static String ONE_OFF_TRIGGER_NAME = "Identity Service Continuance Trigger";
    private static String ONE_OFF_GROUP_NAME = "Continuance";
    private static String ONE_OFF_JOB_NAME = "Continuance Job";


    /* /////////////////////////////////////////////////////////////////////////////
        START CLASS METHODS
     ///////////////////////////////////////////////////////////////////////////// */
    public static void changeTimeInterval( int newInterval ) {
        // With a null scheduler this method returns without doing or logging anything, unlike
        // startIdentityServiceUpdates, which logs an error.
        QuartzManager qm = QuartzManager.getInstance();
        Scheduler scheduler = qm.getScheduler();
        if ( scheduler != null ) {
            boolean jobPreviouslyScheduled = false;
            try {
                // An existing trigger under the recurring name means the job is already
                // registered, so only the trigger is swapped; Quartz rejects a second scheduleJob
                // for the same job name. Any lookup error counts as not scheduled, so scheduleJob
                // is tried instead.
                jobPreviouslyScheduled = (null != scheduler.getTrigger( TRIGGER_NAME, "DEFAULT" ));
            } catch ( Exception e ) {
                jobPreviouslyScheduled = false;
            }
            // The new trigger first fires newInterval minutes from now, because getTrigger sets
            // the start time that way.
            Trigger trigger = getTrigger( newInterval );
            try {
                if ( !jobPreviouslyScheduled ) {
                    JobDetail jobDetail = getJobDetail();
                    scheduler.scheduleJob( jobDetail, trigger );
                } else {
                    scheduler.rescheduleJob( TRIGGER_NAME, "DEFAULT", trigger );
                }
            } catch ( org.quartz.SchedulerException e ) {
                CoreServiceLog.error( "Problem changing scheduled identity-service update time", e );
            }
        }
    }


    /**
     * This overload assumes no surrounding service-method transaction, so the overload below
     * begins and ends its own.
     */
    public static void startIdentityServiceUpdates() {
        startIdentityServiceUpdates( false );
    }


    /**
     * Called by execute to resume an incomplete update; a pending one-off trigger is replaced by
     * the new one, so at most one continuation is queued under ONE_OFF_TRIGGER_NAME.
     */
    public static void scheduleOneOffUpdate( double secondsFromNowToRun ) {
        CoreServiceLog.debug( "SCHEDULING ONE-OFF IDENTITY SERVICE UPDATE (likely a continuation)" );
        QuartzManager qm = QuartzManager.getInstance();
        Scheduler scheduler = qm.getScheduler();

        if ( scheduler != null ) {
            boolean jobPreviouslyScheduled = false;
            JobDetail jobDetail = null;
            try {
                jobPreviouslyScheduled = (null != scheduler.getTrigger( ONE_OFF_TRIGGER_NAME, ONE_OFF_GROUP_NAME ));
            } catch ( Exception ex ) {
                jobPreviouslyScheduled = false;
            }
            jobDetail = new JobDetail( ONE_OFF_JOB_NAME, ONE_OFF_GROUP_NAME, IdentityServicePeriodicUpdate.class );

            // Fractional seconds are kept to the millisecond; for example, 2.5 becomes 2500 ms,
            // and anything finer is truncated by the cast.
            long millisecondsFromNowToRun = (long) (secondsFromNowToRun * 1000);
            SimpleTrigger oneOffTrigger =
                new SimpleTrigger( ONE_OFF_TRIGGER_NAME, ONE_OFF_GROUP_NAME, new Date( System.currentTimeMillis() + millisecondsFromNowToRun ), null, 0, 0 );
            // The trigger must name the continuance job so that rescheduleJob attaches it to that
            // job and execute sees ONE_OFF_JOB_NAME through context.getTrigger().getJobName().
            oneOffTrigger.setJobName( ONE_OFF_JOB_NAME );
            oneOffTrigger.setJobGroup( ONE_OFF_GROUP_NAME );

            try {
                if ( !jobPreviouslyScheduled ) {
                    scheduler.scheduleJob( jobDetail, oneOffTrigger );
                } else {
                    scheduler.rescheduleJob( ONE_OFF_TRIGGER_NAME, ONE_OFF_GROUP_NAME, oneOffTrigger );
                }
            } catch ( org.quartz.SchedulerException se ) {
                CoreServiceLog.error( "Problem scheduling identity-update continuance job", se );
            } catch ( Exception ex ) {
                CoreServiceLog.error( "Problem scheduling identity-update continuance job", ex );
            }

        } else {
            CoreServiceLog.error( "IDENTITY UPDATE continuation failure: Quartz scheduler object came back null." );
        }
    }


    /**
     * called to safely kick off an LDAP update job
     */
    public static void startIdentityServiceUpdates( boolean invokedInServiceMethodTransaction ) {

        // Unlike changeTimeInterval, this method logs a null scheduler and returns before any
        // service description is read.
        QuartzManager qm = QuartzManager.getInstance();
        Scheduler scheduler = qm.getScheduler();
        if ( scheduler == null ) {
            CoreServiceLog.error( "Scheduler was null when starting identity-service updates." );
            return;
        }

        boolean jobPreviouslyScheduled = false;
        try {
            jobPreviouslyScheduled = (null != scheduler.getTrigger( TRIGGER_NAME, "DEFAULT" ));
        } catch ( Exception ex ) {
            jobPreviouslyScheduled = false;
        }

        // first, read identity service(s)
        // -------------------------------------------------------------------------
        JobDetail jobDetail = getJobDetail();
        PersistorIF persistor = PersistorFactory.getPersistor();
        int updateIntervalInMinutes = 0;
        int numServices = 0;
        try {
            // Entering the semaphore serialises this read with execute and any other holder of
            // CriticalOperationSemaphore; the finally below leaves it even when the read throws.
            CriticalOperationSemaphore.getInstance().enter();
            try {
                /*-------------------------------------------------------------------------
                * START: read identity service(s)
                //---------------------------------------------------------------------- */
                if ( !invokedInServiceMethodTransaction ) {
                    persistor.getTransactionIF().beginTransaction();
                }
                boolean success = false;
                try {
                    // This read passes null credentials, whereas execute passes the administrator
                    // credentials.
                    Collection<IdentityServiceDescription> services = persistor.getCrudIF().realAllIdentityServiceDescriptions( null );
                    if ( services != null ) {
                        numServices = services.size();
                        for ( Iterator it = services.iterator(); it.hasNext(); ) {
                            IdentityServiceDescription service = (IdentityServiceDescription) it.next();

                            int serviceUpdateInterval = service.getUpdateInterval();
                            // Keeps the smallest positive interval and ignores zero or negative
                            // ones; for example, intervals 0, 30 and 15 give 30 after the second
                            // service and 15 after the third.
                            if ( ( updateIntervalInMinutes == 0 ) && ( serviceUpdateInterval > 0 ) ) {
                                updateIntervalInMinutes = serviceUpdateInterval;
                            } else if ( ( serviceUpdateInterval > 0 ) && ( serviceUpdateInterval < updateIntervalInMinutes ) ) {
                                updateIntervalInMinutes = serviceUpdateInterval;
                            }

                            /* ///////////////////////////////////////////////////////
                            // KERBEROS REALM/KDC CONFIGURATION ...
                            /////////////////////////////////////////////////////////// */
                            String kdcAddress = service.getHostname();
                            String krb5realm = service.getKerberosRealm();
                            if ( kdcAddress != null ) {
                                // These JVM-wide properties are overwritten for each service with
                                // a non-null hostname or realm, so after the loop the last such
                                // service's values apply to every Kerberos use in the process.
                                System.setProperty( "java.security.krb5.kdc", kdcAddress );
                            }
                            if ( krb5realm != null ) {
                                System.setProperty( "java.security.krb5.realm", krb5realm );
                            }
                            if ( service.isKerberosEnabled() ) {
                                // first, verify that server is correctly configured
                                try {
                                    // A failed check is only logged, so an invalid Kerberos setup
                                    // does not stop the interval scan or the scheduling below.
                                    GSSCredentialsValidator.verifyServerConfiguration();
                                } catch ( EspException e ) {
                                    CoreServiceLog.error( "ERROR: server kerberos configuration appears to be invalid", e );
                                }
                            }
                        }
                    }
                    // If reading or iterating throws, success stays false and the finally rolls
                    // back this method's own transaction; the outer catch then logs the error, and
                    // scheduling still goes ahead with whatever interval was gathered, or 60 if
                    // none.
                    success = true;
                } finally {
                    if ( !invokedInServiceMethodTransaction ) {
                        if ( success ) {
                            persistor.getTransactionIF().commitTransaction();
                        } else {
                            persistor.getTransactionIF().rollbackTransaction();
                        }
                    }
                }
            } finally {
                CriticalOperationSemaphore.getInstance().leave();
            }
        } catch ( Exception e ) {
            CoreServiceLog.error( "Error trying to read identity service descriptions", e );
        }
        /*-------------------------------------------------------------------------
         * END: read identity service(s)
        //-------------------------------------------------------------------------*/

        if ( ( updateIntervalInMinutes <= 0 ) || ( numServices == 0 ) ) {
            updateIntervalInMinutes = 60;
        }

        Trigger trigger = getTrigger( updateIntervalInMinutes );

        try {
            // Uses the same schedule-or-reschedule choice as changeTimeInterval, based on the
            // lookup made before the descriptions were read.
            if ( !jobPreviouslyScheduled ) {
                scheduler.scheduleJob( jobDetail, trigger );
            } else {
                scheduler.rescheduleJob( TRIGGER_NAME, "DEFAULT", trigger );
            }
        } catch ( SchedulerException e ) {
            CoreServiceLog.error( "Could not schedule the identity-service update job", e );
        }

        CoreServiceLog.info( "Scheduled automatic identity-service update job." );
    }


    /**
     * Builds a trigger that repeats every intervalInMinutes minutes and first fires one interval
     * from now rather than immediately; for example, 15 gives a start time 900000 ms ahead. Its
     * name and job name match the recurring job, so rescheduleJob by TRIGGER_NAME finds it.
     */
    public static Trigger getTrigger( int intervalInMinutes ) {
        Trigger trigger = TriggerUtils.makeMinutelyTrigger( intervalInMinutes );

        // schedule it to run in this many minutes from NOW
        long intervalInMillis = (long) (intervalInMinutes * 60 * 1000);
        Date nowPlusInterval = new Date( System.currentTimeMillis() + intervalInMillis );
        trigger.setStartTime( nowPlusInterval );
        trigger.setName( TRIGGER_NAME );
        trigger.setJobName( JOB_NAME );

        return trigger;
    }


    /**
     * Each call returns a new JobDetail for the recurring job; it is only passed to scheduleJob
     * when no recurring trigger exists yet.
     */
    private static JobDetail getJobDetail() {
        return new JobDetail( JOB_NAME, "DEFAULT", IdentityServicePeriodicUpdate.class );
    }

    /* /////////////////////////////////////////////////////////////////////////////
    END CLASS METHODS
    ///////////////////////////////////////////////////////////////////////////// */


    /**
     * called when the scheduled job goes off
     */
    public void execute( JobExecutionContext context ) throws JobExecutionException {

        CoreServiceLog.debug( "IDENTITY SERVICE UPDATE scheduled job executing..." );

        PersistorIF persistor = PersistorFactory.getPersistor();

        // NOTE: uses the admin creds and then sets the mock ID cookie for the service
        Credentials creds = Credentials.getAdministratorCreds();
        Attribute cookie = new Attribute( "C3E5C2AD-57D2-EA4A-C316-5DDB90323F17", "96354362-0601-9CE1-C8A3-E753B864E55F" );
        creds.addOrReplaceAttribute( cookie );
        Attribute mockLoginID = new Attribute( "credentials.esp.loginID", "96354362-0601-9CE1-C8A3-E753B864E55F" );
        creds.addOrReplaceAttribute( mockLoginID );

        try {
            // The semaphore is entered before the transaction begins and left after it ends, so
            // the commit or rollback, and any continuance scheduling, happen while it is still
            // held.
            CriticalOperationSemaphore.getInstance().enter();
            IdentityServiceUpdateDelegate delegate = null;
            try {
                // with crit op semaphore entered
                /*-------------------------------------------------------------------
                * START: >>> read service descriptions and then do LDAP updates
                */
                persistor.getTransactionIF().beginTransaction();
                boolean success = false;
                try {
                    Collection<IdentityServiceDescription> services = persistor.getCrudIF().realAllIdentityServiceDescriptions( creds );
                    // If no descriptions come back, nothing is updated, and the empty transaction
                    // is still committed.
                    if ( services != null && services.size() >= 1 ) {
                        // only the first identity service description is used
                        IdentityServiceDescription service = services.iterator().next();

                        // only do it if this is a continuance job or auto-update is enabled on the id-service
                        String jobName = context.getTrigger().getJobName();
                        // A continuation runs regardless of the auto-update flag; the recurring
                        // job only updates when the flag is set, though its trigger keeps firing
                        // either way.
                        if ( ONE_OFF_JOB_NAME.equals( jobName ) || service.isAutoUpdate() ) {
                            CoreServiceLog.debug( "Updating from identity service at " + service.getHostname() );
                            // log the mock data state when the service points at a mock hostname
                            if ( MockIdentityServiceConnection.isMockIdentityServiceHostname( service.getHostname() ) ) {
                                CoreServiceLog.debug( "IDLOGIC: async job begging for mock identity service..." );
                                CoreServiceLog.debug( "IDLOGIC: num mock users: " + MockData.getSingleton().toString() );
                            }
                            //> time to really do it
                            delegate = new IdentityServiceUpdateDelegate( creds );
                            delegate.updateGroupsFromIdentityServiceMappings( service );
                        }
                    }

                    success = true;
                } finally {
                    if ( success ) {
                        CoreServiceLog.debug( "Committing identity service update transaction." );
                        persistor.getTransactionIF().commitTransaction();

                        // the update may have been cut off; if so, schedule a one-off continuance job
                        if ( null != delegate && delegate.isIncomplete() ) {
                            scheduleOneOffUpdate( IdentityServiceUpdateDelegate.getContinuanceJobStartDelay() );
                        }

                    } else {
                        CoreServiceLog.debug( "Rolling back identity service update transaction." );
                        persistor.getTransactionIF().rollbackTransaction();
                    }
                }
                /*-------------------------------------------------------------------
                * END: >>> read service descriptions and then do LDAP updates
                */
            } finally {
                CriticalOperationSemaphore.getInstance().leave();
                // ------ with crit op semaphore left
            }
        } catch ( EspException e ) {
            CoreServiceLog.error( "Error updating from identity service", e );
            CoreServiceLog.debug( e.toString() );
            StackTraceElement[] stArray = e.getStackTrace();
            if ( stArray != null ) {
                for ( StackTraceElement st : stArray ) {
                    CoreServiceLog.debug( st.toString() );
                }
            }
            CoreServiceLog.error( "Scheduled identity-service update failed; will attempt again after scheduled interval" );
        }
        CoreServiceLog.debug( "Finished identity-service update." );
    }

}

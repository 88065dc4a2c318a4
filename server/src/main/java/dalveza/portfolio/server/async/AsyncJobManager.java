/*
 * Runs user-submitted jobs in the background on a shared pool of 25 threads. Two static maps find
 * them later: one from job ID to the job and its Future, one from username to that user's job IDs.
 * runJob() builds and submits the job, then records it. The status, archive path, error detail and
 * cancel methods look jobs up by ID and, when a username is given, refuse jobs the user does not
 * own. removeOldJobs() deletes jobs completed more than two days ago. Every method that touches
 * the maps is synchronized on the class, since both are plain HashMaps.
 */
package dalveza.portfolio.server.async;

import dalveza.esp.util.ISO8601;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Job;
import dalveza.portfolio.server.dto.JobStatus;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.PortfolioLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AsyncJobManager
{
    /**
     * At most 25 jobs run at once; further submissions wait in the executor's queue.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(25);
    private static Map<String, PortfolioJobInfo> jobInfos = new HashMap<String, PortfolioJobInfo>();
    private static Map<String, Set<String>> userJobs = new HashMap<String, Set<String>>();
    
    private static synchronized void addRunningJob(PortfolioJob pjob, String username, Future<JobStatus> future)
    {
        String jobId = pjob.getJobId();
        // A repeated job ID would replace the earlier entry.
        jobInfos.put(jobId, new PortfolioJobInfo(pjob, future));

        Set<String> jobsForUser = userJobs.get(username);
        if (null == jobsForUser)
        {
            jobsForUser = new HashSet<String>();
            userJobs.put(username, jobsForUser);
        }
        jobsForUser.add(jobId);
    }

    public static String runJob(String username, String catalogId, AssetQuery query, Job job) 
            throws dalveza.portfolio.util.DamEspException
    {
        // Same as the overload below, without saving asset data.
        return runJob( username, catalogId, query, job, false );
    }
    
    public static String runJob(String username, String catalogId, AssetQuery query, Job job, boolean saveAssetData) 
            throws dalveza.portfolio.util.DamEspException
    {
        PortfolioJob pjob = null;
        try
        {
            pjob = new PortfolioJob(username, catalogId, query, job);
            pjob.setSaveAssetData( saveAssetData );
        }
        catch (Exception e)
        {
            // Any failure while building the job surfaces as UnexpectedError carrying the original
            // message.
            throw new dalveza.portfolio.util.DamEspException(FaultCode.UnexpectedError, e.getMessage());
        }
        
        // The job is submitted before it is recorded, so it can already be running, or finished,
        // when addRunningJob stores it.
        Future<JobStatus> future = executor.submit(pjob);
        addRunningJob(pjob, username, future);
        return pjob.getJobId();
    }

    public static synchronized JobStatus[] getStatusForJobs(String username, String[] jobIds)
    {
        if (null == jobIds || 0 == jobIds.length)
            return new JobStatus[0];

        List<JobStatus> js = new ArrayList<JobStatus>();

        Set<String> jobsForUser = userJobs.get(username);
        // A user with no jobs gets an empty array, even if the requested IDs exist.
        if (jobsForUser == null) return new JobStatus[0];
        
        // IDs that are unknown or belong to someone else are skipped, so the result can be shorter
        // than jobIds; its order follows the request.
        for (String jobId : jobIds)
        {
            PortfolioJobInfo pji = jobInfos.get(jobId);
            if (null != pji)
            {
                if (jobsForUser.contains(jobId))
                    js.add(pji.getPortfolioJob().getCurrentStatus());
            }
        }

        return js.toArray(new JobStatus[0]);
    }

    public static synchronized String getArchivePath(String username, String jobId)
    {
        // A null username skips the ownership check.
        if (username != null)
        {
            if (false == doesJobBelongToUser(jobId, username))
                return null;
        }

        PortfolioJobInfo pji = jobInfos.get(jobId);

        if ((pji != null) &&
            (pji.getPortfolioJob() != null))
        {
            return pji.getPortfolioJob().getArchivePath();
        }

        return null;
    }

    public static synchronized boolean doesJobBelongToUser(String jobId, String username)
    {
        Set<String> jobsForUser = userJobs.get(username);
        return (jobsForUser != null) && (true == jobsForUser.contains(jobId));
    }

    public static synchronized Attribute[] getErrorDetailsForJob(String username, String jobId)
    {
        if (username != null)
        {
            if (false == doesJobBelongToUser(jobId, username))
                return null;
        }

        PortfolioJobInfo pji = jobInfos.get(jobId);

        if ((pji != null) &&
            (pji.getPortfolioJob() != null))
        {
            return pji.getPortfolioJob().getExtendedDetails();
        }

        return null;
    }

    public static synchronized void cancelJob(String username, String jobId, boolean deleteJob)
    {
        if (username != null)
        {
            if (false == doesJobBelongToUser(jobId, username))
                return;
        }

        PortfolioJobInfo pji = jobInfos.get(jobId);
        
        PortfolioJob job = null;
        if (pji != null) job = pji.getPortfolioJob();
        if (job != null) job.cancel();
        // cancel(true) also interrupts the pool thread if the job is running.
        if (pji != null) pji.getFuture().cancel(true);
        
        // Deleting removes the job from both maps before asking it to clean up its work; a failed
        // cleanup is only logged.
        if (deleteJob)
        {
            Set<String> jobIds = userJobs.get(username);
            if (jobIds != null) jobIds.remove(jobId);
            jobInfos.remove(jobId);

            if (job != null && !job.cleanupWork())
                PortfolioLog.error("Unable to clean up work for job " + jobId);
        }
    }
    
    public static synchronized void removeOldJobs()
    {
        // 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms, which fits in an int. Only jobs with a
        // completion time before this cutoff are removed; jobs without one are kept.
        long killTime = new Date().getTime() - (1000 * 60 * 60 * 24 * 2); // two days ago
        Map<String,String> jobIdsToDelete = new HashMap<String,String>();
        Set<String> users = userJobs.keySet();
        for (String user : users)
        {
            Set<String> jobIds = userJobs.get(user);
            if (jobIds == null) continue;
            
            for (String jobId : jobIds)
            {
                PortfolioJobInfo pji = jobInfos.get(jobId);
                if (pji == null) continue;
                PortfolioJob job = pji.getPortfolioJob();
                JobStatus status = (job == null) ? null : job.getCurrentStatus();
                
                if (status != null && status.getTimeCompleted() != null)
                {
                    Date dateCompleted = ISO8601.stringToDate(status.getTimeCompleted());
                    if (dateCompleted.getTime() < killTime)
                    {
                        jobIdsToDelete.put(jobId, user);
                    }
                }
            }
        }
        
        // Deletion happens after the scan because cancelJob removes IDs from the same sets being
        // iterated. The class lock is reentrant, so calling the synchronized cancelJob from here
        // works.
        Set<String> jobIds = jobIdsToDelete.keySet();
        for (String jobId : jobIds)
        {
            try
            {
                // Each failure is logged and the remaining jobs are still processed.
                cancelJob(jobIdsToDelete.get(jobId), jobId, true);
            }
            catch (Exception e)
            {
                PortfolioLog.error("cancelJob failed", e);
            }
        }
    }
    
    /**
     * Return a snapshot of the job IDs associated with the given username.
     * 
     * @return array of job IDs
     */
    public static synchronized String[] getJobIDs(String username)
    {
        Set<String> jobs = userJobs.get(username);
        if (null == jobs)
            return new String[0];
        // Returns a copy, so later changes to the user's set do not show up in it.
        return jobs.toArray(new String[0]);
    }

    
    // Helper class to keep track of Running Jobs
    public static class PortfolioJobInfo
    {
        private PortfolioJob    portfolioJob;
        private Future<JobStatus> future;

        public PortfolioJobInfo(PortfolioJob pjob,
                                Future<JobStatus> future)
        {
            portfolioJob = pjob;
            this.future = future;
        }
        
        public PortfolioJob getPortfolioJob()
        {
            return portfolioJob;
        }
        
        public Future<JobStatus> getFuture()
        {
            return future;
        }
    }
    
    /**
     * Clean up the thread pool and shut down threads.
     */
    public static void shutdown()
    {
        // Interrupts running jobs and drops queued ones; the job maps are left as they are, and
        // the pool accepts no jobs afterwards.
        executor.shutdownNow();
    }
}

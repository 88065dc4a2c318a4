/*
 * Returns the status of the given asynchronous jobs, scoped to the session's user. The job ids
 * must be non-null, and the session must be valid. The lookup itself is done by AsyncJobManager.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.async.AsyncJobManager;
import dalveza.portfolio.server.dto.JobStatus;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

public class GetStatusForJobs implements Invocable<JobStatus[]> {
    private String sessionId;
    private String[] jobIds;

    public GetStatusForJobs(String sessionId, String[] jobIds) {
        this.sessionId = sessionId;
        this.jobIds = jobIds;
    }

    @Override
    public JobStatus[] invoke() throws DamEspException {
        ImplementationUtils.checkNullParameter(jobIds, "jobIds");
        SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, null);
        // The lower-cased user name is passed with the ids, so the lookup is tied to the user
        // independent of letter case.
        return AsyncJobManager.getStatusForJobs(session.getUsernameLowerCase(), jobIds);
    }
}

/*
 * Cancels a list of asynchronous jobs on behalf of the session's user.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.async.AsyncJobManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

public class CancelJobs implements Invocable<Void> {
    private String sessionId;
    private String[] jobIds;
    
    public CancelJobs(String sessionId, String[] jobIds) {
        this.sessionId = sessionId;
        this.jobIds = jobIds;        
    }
    
    @Override
    public Void invoke() throws DamEspException {
        ImplementationUtils.checkNullParameter(jobIds, "jobIds");
        // No catalog is involved, so null is passed; the session is still required because its
        // lowercase username goes to every cancel call.
        SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, null);
        
        /* Not checking permissions here. */
        
         for (String jobId : jobIds) {
             AsyncJobManager.cancelJob(session.getUsernameLowerCase(), jobId, true);
         } 
         
         return null;
    }
}

/*
 * Runs one service operation inside a shared wrapper: a subclass supplies the work in doIt, and
 * callers run it through invoke. invoke tags log output with a fresh diagnostic context, can
 * validate the session, checks the server access state, and retries the work after a concurrency
 * violation. Other failures become PortfolioFault, with license-count problems mapped to their own
 * fault type.
 */
package dalveza.portfolio.admin.server.service;

import dalveza.esp.db.exception.ConcurrencyException;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.LicenseCountExceededException;
import dalveza.esp.util.UUID;
import dalveza.portfolio.admin.server.session.PortfolioAdminSessionFactory;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.util.PortfolioFault;
import dalveza.portfolio.util.PortfolioLog;

import java.io.IOException;
import java.util.Random;

import javax.transaction.TransactionRolledbackException;

import org.apache.log4j.NDC;

public abstract class ServiceMethod<R> {

  /**
   * Attempts stop once numRetries passes 3. The count rises after each attempt, so doIt runs at
   * most four times, which is three retries.
   */
  private static final int MAX_NUM_RETRIES = 3;
  private static final String RETRYING_MSG = "Concurrency violation, retrying...";
  private static final String GIVING_UP_MSG = "Retried 3 times, giving up";

  protected String		     methodName;
  protected String		     sessionId;
  protected boolean validateSession = true;
  
  
  public ServiceMethod( String sessionId, String methodName, boolean validateSession )
  {
    this.sessionId = sessionId;
    this.methodName = methodName;
    this.validateSession = validateSession;
  }
  
  protected abstract R doIt() throws Exception;
  
  public R invoke() throws PortfolioFault
  {
    try 
    {
      // Popped in the finally block, so every exit path, including thrown faults, leaves the
      // context stack balanced.
      NDC.push(( new UUID() ).toString() );

	    long start = System.currentTimeMillis();

    	if ( validateSession )
	    	try 
	    	{
	    		PortfolioAdminSessionFactory.getInstance().validate( sessionId );
	      } catch (EspException e) 
	      {
	        // A session that fails validation ends the call here, before any state check or work.
	        throw new PortfolioFault(PortfolioFault.FaultType.eInvalidSessionId);
	    	}

  	  String serverState = null;
  	  
      try 
      {
    	  serverState = dalveza.esp.state.StateManager.getInstance().getServerAccessState();
      } catch ( IOException ignored ) 
      { /* Without a known server state the state check is skipped. */ }

  	  if ( serverState != null ) 
  	  {
        // Standby admits only the administrator user; any state other than Standby or Started
        // rejects every caller.
        if ( serverState.equals( dalveza.esp.state.State.Standby.toString() )) 
        {
          if ( ! isAdmin() ) 
          {
            throw new PortfolioFault( FaultCode.InsufficientPrivileges, null );
          }
        } else if ( ! serverState.equals( dalveza.esp.state.State.Started.toString() )) 
        {
          throw new PortfolioFault(PortfolioFault.FaultType.identitySeiUnavailable);
        } 
  	  }

      R ret = null;
      boolean retry = false;
      int numRetries = 0;
      do {
        if (true == retry) {
          Random rand = new Random(System.currentTimeMillis());
          // Wait at least 500 ms, plus a random amount, before retrying.
          try {
            // The pause falls between 500 and 1499 ms; a draw of 0 gives 500 and a draw of 999
            // gives 1499.
            int pauseMilliSecs = rand.nextInt(1000) + 500;
            System.out.println("Retry #" + numRetries + ", pausing " + pauseMilliSecs + "ms");
            Thread.sleep(pauseMilliSecs);
          } catch (InterruptedException ignored) {
          }
        }

        // Cleared before each attempt, so an attempt that succeeds ends the loop.
        retry = false;

        try {
          ret = doIt();

        } catch (ConcurrencyException e) {
          PortfolioLog.info(RETRYING_MSG);
          retry = true;

        } catch (Exception e) {
          Exception failure = e;

          // A ConcurrencyException may arrive wrapped in a
          // TransactionRolledbackException, so unwrap it first.
          if ((failure instanceof TransactionRolledbackException) || failure.getClass().toString().equals(TransactionRolledbackException.class.toString())) {
            // Unwraps only when the cause is an Exception; a null or Error cause leaves the
            // wrapper as the failure.
            if (failure.getCause() instanceof Exception)
              failure = (Exception) failure.getCause();
          }

          // If debug is on, go ahead and log the error. If not, then bump it
          // to informational. Then decide what to do.
          if (PortfolioLog.isDebugEnabled()) {
            PortfolioLog.error(failure.getMessage(), failure);
          } else if (PortfolioLog.isInfoEnabled()) {
            PortfolioLog.info(failure.getMessage());
          }

          // Reached for an unwrapped ConcurrencyException, since a direct one is caught above;
          // matching by class name keeps such wrapped conflicts retryable.
          if (!failure.getClass().toString().equals(ConcurrencyException.class.toString())) {
            // Anything other than a concurrency violation is rethrown as a fault;
            // license count problems get their own fault type.
            if (failure instanceof LicenseCountExceededException) {
              throw new PortfolioFault(PortfolioFault.FaultType.eLicenseCountExceeded, failure);
            } else {
              throw new PortfolioFault(failure);
            }
          }

          PortfolioLog.info(RETRYING_MSG);
          retry = true;
        }

        ++numRetries;
      } while ((true == retry) && (numRetries <= MAX_NUM_RETRIES));

      // Still true only when the final allowed attempt also hit a concurrency violation.
      if (retry) {
        PortfolioLog.info(GIVING_UP_MSG);
        throw new PortfolioFault(new ConcurrencyException(GIVING_UP_MSG));
      }

      // The time measured includes session validation, the state check, retry pauses and every
      // attempt.
      if ( PortfolioLog.isDebugEnabled() )
        PortfolioLog.debug(methodName + " completed in " + (System.currentTimeMillis() - start) + "ms.");

      return ret;
    }
    finally
    {
      NDC.pop();
    }
  }
  
  /**
   * Compares the session's user name with the literal administrator; a null name yields false.
   */
  private boolean isAdmin()
  {
	PortfolioAdminSessionFactory factory = PortfolioAdminSessionFactory.getInstance();
	String userName = factory.getUserNameForSessionId(this.sessionId);
	return "administrator".equals(userName);
  }
}

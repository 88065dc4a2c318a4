/*
 * Wraps one service operation: a subclass puts the work in doIt, and callers run it through
 * invoke. invoke tags the thread's log context with a fresh UUID and, when asked to, checks the
 * session. It then runs doIt, retrying after a random pause when the call fails with a concurrency
 * error. Every other failure leaves as an AssetFault, either passed through, mapped by
 * AssetFault.assetFaultForEspException, or wrapped as UnexpectedError.
 */
package dalveza.portfolio.server.service;

import dalveza.esp.db.exception.ConcurrencyException;
import dalveza.esp.exception.EspException;
import dalveza.esp.util.UUID;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.PortfolioLog;

import java.util.Random;

import javax.transaction.TransactionRolledbackException;

import org.apache.log4j.NDC;

public abstract class AssetServiceMethod<R> {
  // if someone holds a db lock, we wait/retry a few times before giving up
  private static final int MAX_NUM_RETRIES = 3;
  private static final String RETRYING_MSG = "Concurrency violation, retrying...";
  private static final String GIVING_UP_MSG = "Retried "  + MAX_NUM_RETRIES + " times, giving up";

	protected String methodName;
	protected String sessionId;
	protected boolean validateSession = true;

	/**
	 * When validateSession is false, invoke runs doIt without checking sessionId.
	 */
	public AssetServiceMethod(String sessionId, String methodName, boolean validateSession)
	{
		this.sessionId = sessionId;
		this.methodName = methodName;
		this.validateSession = validateSession;
	}

	protected abstract R doIt() throws Exception;

	public R invoke() throws AssetFault
	{
		try {
			// The UUID is popped in the finally block, so the context stays balanced even when a
			// fault is thrown, including the InvalidCredentials fault from the session check.
			NDC.push((new UUID().toString()));
			long start = System.currentTimeMillis();
			
			if (validateSession)
			{
				try 
				{
					SessionFactory.getInstance().validate(sessionId);
				} 
				catch (EspException ex) 
				{
					PortfolioLog.debug(ex.getMessage());
					throw new AssetFault(FaultCode.InvalidCredentials, ex.getMessage(), null);
				}
			}

			// would be nice to set `ret` to final but compiler doesn't like that
			R ret = null;
			// `retry` needs to be outside the `do` block in order to test for it
			boolean retry = false;
			int numRetries = 0;
			// numRetries counts attempts, and the loop goes on while it is at most
			// MAX_NUM_RETRIES. So doIt runs up to four times: after the fourth failed attempt
			// numRetries is 4 and the loop stops with retry still true.
			do {
			  // wait a little bit before retrying
			  if (true == retry) {
			    Random rand = new Random(System.currentTimeMillis());
			    try {
			      // nextInt(1000) gives 0 to 999, so each pause lasts 500 to 1499 ms.
			      int pauseMilliSecs = rand.nextInt(1000) + 500;
			      System.out.println("Retry #" + numRetries + ", pausing " + pauseMilliSecs + "ms");
			      Thread.sleep(pauseMilliSecs);
			    } catch (InterruptedException e) {
            }
          }
          // reset loop conditions
			  retry = false;
          try {
            ret = (R)this.doIt();
          } catch (ConcurrencyException concurrencyEx) {
            // derby lock error, for example
            PortfolioLog.info(RETRYING_MSG);
            retry = true;
		      } catch (Exception ex1) {
		        if (PortfolioLog.isDebugEnabled()) {
              PortfolioLog.debug(ex1.getMessage(), ex1);
            } else if (PortfolioLog.isInfoEnabled()) {
              PortfolioLog.info(ex1.getMessage());
            }
                  
            // A rolled-back transaction is replaced by its cause, so a ConcurrencyException
            // wrapped that way is still retried below. The class-name comparisons that follow
            // match only that exact class, not its subclasses.
            if ((ex1 instanceof TransactionRolledbackException
							|| ex1.getClass().toString().equals(TransactionRolledbackException.class.toString()))
							&& ex1.getCause() instanceof Exception)
            {
              // unwrap the cause
              ex1 = (Exception)ex1.getCause();
            }
            if (ex1.getClass().toString().equals(ConcurrencyException.class.toString())) {
              // loop
              PortfolioLog.info(RETRYING_MSG);
              retry = true;
            } else if (ex1.getClass().toString().equals(AssetFault.class.toString())) {
              throw (AssetFault)ex1;
            } else if (EspException.class.isAssignableFrom(ex1.getClass())) {
              throw AssetFault.assetFaultForEspException((EspException)ex1);
            } else {
              throw new AssetFault(FaultCode.UnexpectedError, ex1.getMessage(), null);
            }
          }
          numRetries++;
        } while (true == retry && numRetries <= MAX_NUM_RETRIES);

			  // retry is still true only when the last attempt hit a concurrency error, because
			  // any other failure has already thrown.
			  if (retry) {
			    // we had a lock and surrendered
			    AssetFault f = new AssetFault(FaultCode.OperationTimedOut, GIVING_UP_MSG, null);
          PortfolioLog.info(GIVING_UP_MSG, f);
          throw f;
        }

			if (PortfolioLog.isDebugEnabled())
			  PortfolioLog.debug(this.methodName + " completed in " + (System.currentTimeMillis() - start) + "ms.");

			return ret;
		} finally {
			NDC.pop();
		}
	}
}

package dalveza.portfolio.server.service;

import dalveza.esp.db.exception.ConcurrencyException;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.LicenseCountExceededException;
import dalveza.esp.state.State;
import dalveza.esp.state.StateManager;
import dalveza.esp.util.UUID;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.PortfolioFault;
import dalveza.portfolio.util.PortfolioLog;

import java.io.IOException;
import java.util.Random;

import javax.transaction.TransactionRolledbackException;

import org.apache.log4j.NDC;

/**
 *
 * Serive method defines basic steps for each service method
 */


public abstract class ServiceMethod<R> {
	
	// Number of times to retry on concurrency failure
	private static final int MAX_NUM_RETRIES = 3; 

	private static final String RETRYING_MSG = "Concurrency violation, retrying...";
	
    private static final String GIVING_UP_MSG = "Retried " + MAX_NUM_RETRIES + " times, giving up";
    
	protected String methodName; 
	protected String sessionId;
	protected boolean validateSession = true;

	// Constructor. If validateSession is true, invoke() validates sessionId
	public ServiceMethod(String sessionId, String methodName, boolean validateSession) {	 
	    this.sessionId =  sessionId;
	    this.methodName = methodName;
	    this.validateSession = validateSession;
	}

   
	// Do the work
	protected abstract R doIt() throws Exception;
	
    /**
     *
     * Perform processing specific to the service
     */
	public R invoke() throws PortfolioFault {

	    	try {
	    	    NDC.push((new UUID()).toString());
	
			long start = System.currentTimeMillis();
	
			// First, validate session id
	
			if (validateSession) { 
			    try {
				SessionFactory.getInstance().validate(sessionId);
			    }     
			    catch (EspException ex) { 
					PortfolioLog.debug(ex.getMessage());
					throw new PortfolioFault(PortfolioFault.FaultType.eInvalidSessionId);
			    }
			}

			// check state of server
			// only an admin can access when the server is in standby mode
			String serverState = null;
			try { 
				serverState = StateManager.getInstance().getServerAccessState();
			}
			  catch (IOException ieox) { // don't fail the operation, but log the exception	
				PortfolioLog.info(ieox.getMessage(), ieox);
			}
			
			if (serverState != null && serverState.equals(State.Standby.toString()) && !isAdmin()) { 
				PortfolioFault pf = new PortfolioFault(PortfolioFault.FaultType.eInsufficientPrivileges);
				PortfolioLog.debug(PortfolioFault.FaultType.eInsufficientPrivileges.token(), pf);
				throw pf;
		    }
			
			if (null != serverState) {
				if ((State.Standby.toString()).equals(serverState) && !isAdmin()) {
					PortfolioFault pf = new PortfolioFault(PortfolioFault.FaultType.eInsufficientPrivileges);
			    	PortfolioLog.debug(PortfolioFault.FaultType.eInsufficientPrivileges.token(), pf);
			    	throw pf;
			    }
			    else if ( (State.Stopped.toString()).equals(serverState) || 
			    		  (State.Stopping.toString()).equals(serverState) ){
			    	PortfolioFault pf = new PortfolioFault(PortfolioFault.FaultType.eServiceUnavailable);
			    	PortfolioLog.debug(PortfolioFault.FaultType.eServiceUnavailable.token(), pf);
			    	throw pf;
			    }
			}
			

			// Now do the work, with retry if indicated	
			R ret = null;

			boolean retry = false; 
			int numRetries = 0;

			do {
			    if (true == retry) { 
					Random rand = new Random(System.currentTimeMillis());
					
					// Sleep for 500ms plus a random # of ms up to 1000 
					try { 
	                    int pauseMilliSecs = (rand.nextInt(1000)+500); 
	                    System.out.println("Retry #"+numRetries+", pausing "+pauseMilliSecs+"ms");
					    Thread.sleep(pauseMilliSecs);	
					}
					catch (InterruptedException ieex) { 
					}
				}

				retry = false; 
	
				try { 
				    ret = this.doIt();
				}
				catch (ConcurrencyException cE) { 
				    PortfolioLog.info(RETRYING_MSG);
				    retry = true;
				}
				catch (Exception ex) { 
					Exception failure = ex;
					if (failure instanceof TransactionRolledbackException
							|| failure.getClass().toString().equals(TransactionRolledbackException.class.toString())) {
						// If the failure falls out of some CMT that involved a persistence exception,
						// then it'll show up as a TransactionRolledbackException, so unwrap the underlying
						// exception, e.g. ConcurrencyException
						if (failure.getCause() instanceof Exception)
							failure = (Exception) failure.getCause();
				    }

					if (PortfolioLog.isDebugEnabled())
						PortfolioLog.debug(failure.getMessage(), failure);
					else if (PortfolioLog.isInfoEnabled())
						PortfolioLog.info(failure.getMessage());

				    if (!failure.getClass().toString().equals(ConcurrencyException.class.toString())) {

                        //  If we have a LicenseCountExceededException then reset the failure to something more appropriate.
                        if (failure instanceof LicenseCountExceededException) {
                            throw new PortfolioFault(PortfolioFault.FaultType.eLicenseCountExceeded, failure);
                        }
                        else {
                            throw new PortfolioFault(failure);
                        }
					}
				    else {
				    	PortfolioLog.info(RETRYING_MSG);
					    retry = true;
				    }
				}

				++numRetries; 
			} while (true == retry && numRetries <= MAX_NUM_RETRIES);
	
			if (retry) { 
			    PortfolioFault pf = new PortfolioFault(new ConcurrencyException(GIVING_UP_MSG));
			    PortfolioLog.info(GIVING_UP_MSG, pf);
			    throw pf;
			}	
			else { 
				if (PortfolioLog.isDebugEnabled()) { 
					PortfolioLog.debug(methodName+" completed in "+(System.currentTimeMillis() - start)+"ms.");
				}
			}

	    	
			return ret;
			
	    	} finally {
	    		NDC.pop();
	    	}

	}

	private boolean isAdmin() {
		String userName = SessionFactory.getInstance().getUserNameForSessionId(sessionId);
		return "administrator".equals(userName);
	}

}

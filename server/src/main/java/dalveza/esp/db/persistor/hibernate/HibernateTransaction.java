/*
 * A template for one unit of persistence work. The final doTransaction first lets doProcessInput
 * check and store the input, then runs the subclass's doDatabaseTransaction against the
 * persistor's current Hibernate session. It logs the elapsed time, runs post-processing and
 * returns whatever the subclass placed in returnObject. Subclasses override doProcessInput to
 * parse input and doDatabaseTransaction to fill returnObject, and the order of these steps cannot
 * change. Input and result live in instance fields, so one instance should not run two
 * transactions at once.
 */
package dalveza.esp.db.persistor.hibernate;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.LoginSession;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.Session;

public abstract class HibernateTransaction <I,O>{

	protected O returnObject = null;
	protected Credentials creds;
	LoginSession loginSession;
	protected I inputObject;
	boolean validateCredentials;
	
	public HibernateTransaction(Credentials credentials) {
		this(credentials,true);
	}

	/**
	 * Credentials may be null only when checkCredentials is false.
	 */
	public HibernateTransaction(Credentials credentials, boolean checkCredentials) {
		validateCredentials = checkCredentials;
		if (validateCredentials && credentials == null) {
			throw new IllegalArgumentException();
		}
		creds = credentials;
	}
	
	/**
	 * Input is processed before the timer starts, so input errors are thrown before the session is
	 * fetched and are not timed.
	 */
	public final O doTransaction(I inputObject) throws PersistenceException {
		
		doProcessInput(inputObject);
		
		Date transactionStartDate = new Date();
		try {
			doDatabaseTransaction(PersistorFactory.getPersistor().getSessionIF().getCurrentSession());
		} catch(HibernateException he) {
			// The HibernateException is passed to the persistor's utilities and then rethrown
			// unchanged.
			PersistorFactory.getPersistor().getUtilsIF().isRetryableException(he);
			throw he;
		} finally {
			// Runs in finally, so the elapsed milliseconds are logged whether the work succeeded
			// or failed. Post-processing below runs only on success.
			long txTime = new Date().getTime() - transactionStartDate.getTime();		
			logDebug("Time spent in persistence layer: " + txTime + " msecs.");
		}
		doPostTransactionProcessing();
		return returnObject;
	}
	
	/**
	 * By default the raw input is kept in inputObject. Overrides such as
	 * GetDomainsHibernateTransaction keep their own parsed form instead.
	 */
	protected void doProcessInput(I inputObject) throws PersistenceException {
		this.inputObject=inputObject;
	}
	
	protected abstract void doDatabaseTransaction(Session session) throws PersistenceException;
	
	protected void doPostTransactionProcessing() throws PersistenceException{
		// Default post-processing logs the session factory's statistics summary.
		PersistorFactory.getPersistor().getSessionIF().getSessionFactory().getStatistics().logSummary();
	}

	@Deprecated
	protected void logUserData() {
		if(CoreServiceLog.getLog().isDebugEnabled()) {
			String name = null;
			if (creds != null) {
				name = creds.getValueForKey("credentials.esp.user.name");
				String loginID = creds.getValueForKey("credentials.esp.loginID");
				String userDescription = "User info: "+creds.toString();
				String clientIPAddress = null;
				// The client IP comes from the held login session if there is one, otherwise from
				// a lookup by login ID. It is used only when exactly one session matches, and
				// lookup failures are ignored.
				if(loginSession != null) {
					clientIPAddress = loginSession.getMachineIP();
				} else {
					if(loginID != null) {
						Set <String> loginIDs = new HashSet <String> ();
						loginIDs.add(loginID);
						try {
							Set <LoginSession> logins = PersistorFactory.getPersistor().getCommonQueriesIF().getLoginSessionsForGuids(loginIDs,creds);
							if(logins.size() == 1) {
								clientIPAddress = logins.iterator().next().getMachineIP();
							}
						} catch (PersistenceException e){ }
					}
				}
				if(clientIPAddress != null && clientIPAddress.length()>0) {
					userDescription = userDescription+" IP Address: "+clientIPAddress;
				}
				CoreServiceLog.debug(userDescription);
			}
		}
	}
	protected void logDebug(String msg) {
		CoreServiceLog.debug(msg);
	}
	
	protected void logError(String msg) {
		CoreServiceLog.error(msg);
	}
	
	protected void logInfo(String msg) {
		CoreServiceLog.info(msg);
	} 
}

/*
 * Base persistor that builds its helper objects around itself and hands them out through the
 * PersistorIF getters. It also records batches of change entries in a single Hibernate transaction
 * and finds a login's IP address through the common-queries helper. Query builders are kept one
 * per thread: getQueryBuilderIF creates one lazily through the overridable getQueryBuilder and
 * rebinds it to the given session on each call.
 */
package dalveza.esp.db.persistor.hibernate.common;

import dalveza.esp.core.db.persistor.CommonQueriesIF;
import dalveza.esp.core.db.persistor.CrudIF;
import dalveza.esp.core.db.persistor.DefsIF;
import dalveza.esp.core.db.persistor.PermissionsQueriesIF;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.db.persistor.QueryBuilderIF;
import dalveza.esp.core.db.persistor.QueryIF;
import dalveza.esp.core.db.persistor.SessionIF;
import dalveza.esp.core.db.persistor.TransactionIF;
import dalveza.esp.core.db.persistor.UtilsIF;
import dalveza.esp.db.exception.InternalDatabaseException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.persistor.hibernate.GetDomainsHibernateTransaction;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.exception.InvalidCredentialsException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

public abstract class HibernateCommon implements PersistorIF
{
	protected HibernateCrud crud;
	protected HibernateCommonQueries commonQueries;
	protected HibernateDefs defs;
	protected HibernatePermissionsQueries permissionsQueries;
	protected HibernateQuery query;
	protected HibernateSession session;
	protected HibernateTransaction transaction;
	protected HibernateUtils utils;
	/**
	 * One builder per thread, so each thread's builder holds only that thread's session.
	 */
	protected ThreadLocal<QueryBuilderIF> queryBuilder = new ThreadLocal<QueryBuilderIF>();
	
	/**
	 * Each helper receives this persistor so it can reach the others through the getters. crud and
	 * session are not assigned here.
	 */
	public HibernateCommon()
	{
		commonQueries = new HibernateCommonQueries( this );
		defs = new HibernateDefs( this );
		permissionsQueries = new HibernatePermissionsQueries( this );
		query = new HibernateQuery( this );	
		transaction = new HibernateTransaction( this );
		utils = new HibernateUtils( this );
	}

	public CommonQueriesIF getCommonQueriesIF()
	{ 
		return commonQueries; 
	}
	
	public CrudIF getCrudIF()
	{ 
		return crud; 
	}
	
	public DefsIF getDefsIF()
	{ 
		return defs;
	}
    
	public PermissionsQueriesIF getPermissionsQueriesIF()
	{ 
		return permissionsQueries;
	}
	
	public QueryIF getQueryIF()
	{
		return query;
	}
	
	/**
	 * The first call on a thread creates and stores the builder. Later calls reuse it, so
	 * setSession replaces whatever session an earlier call on this thread bound.
	 */
	public QueryBuilderIF getQueryBuilderIF( Session session ) {
		QueryBuilderIF qbIF = queryBuilder.get();
		if ( null == qbIF ) {
			qbIF = getQueryBuilder();
			queryBuilder.set( qbIF );
		}
		qbIF.setSession( session );
		return qbIF;
	}
	
	public SessionIF getSessionIF()
	{ 
		return session;
	}
	
	public TransactionIF getTransactionIF()
	{ 
		return transaction; 
	}
	
	public UtilsIF getUtilsIF()
	{ 
		return utils; 
	}
	
	/*
	 * Override this method to return a specific QueryBuilder subclass ...
	 */
	protected QueryBuilderIF getQueryBuilder() {
		return null;
	}

	public Collection getDomains( String[] names, Credentials creds, boolean checkCredentials ) throws PersistenceException
	{
		GetDomainsHibernateTransaction tx = new GetDomainsHibernateTransaction( creds, checkCredentials );			
		return (Collection)tx.doTransaction( names );
	}

	/**
	 * Every change is saved in one transaction on a session opened here and always closed. success
	 * is set only after the whole loop, so any save failure rolls back the entire batch.
	 */
	public void addChanges( Collection<Change> changes, Credentials creds ) throws PersistenceException
	{
		try
		{
			Session session = (Session)getSessionIF().getSessionFactory().openSession();
		    try
		    {
		    	Transaction tx = session.beginTransaction();
		    	boolean success = false;
		    	try
		    	{
					for (Change change : changes)
					{
						session.save(change);	
					}
	                success = true;
		    	}
	            finally
	            {
	                if (success)
	                {
	                    try
	                    {
	                        tx.commit();
	                    }
	                    catch (Exception e1)
	                    {
	                        // A failed commit is rolled back, then rethrown as a
	                        // PersistenceException, wrapping it if it is not one already.
	                        tx.rollback();
	                        if (e1 instanceof PersistenceException)
	                        {
	                            throw (PersistenceException)e1;
	                        }
	                        throw new PersistenceException("Exception on commit", e1);
	                    }
	                }
	                else
	                {
	                    tx.rollback();
	                }
	            }
		    }
			finally
			{
			    if (session != null) session.close();
			}
		}
		catch (HibernateException e1)
		{
			throw new InternalDatabaseException(e1.getMessage(), e1);
		}
	}
	
	/**
	 * The login ID is used as a session UUID and looked up with empty Credentials. If several
	 * sessions come back, the set's iteration order picks the one used; none found gives
	 * InvalidCredentialsException.
	 */
	public String getIPAddressForLoginID( String loginID ) throws PersistenceException {
		Set<String> guids = new HashSet<String>();
		guids.add( loginID );
		Set<LoginSession> loginSessions = getCommonQueriesIF().getLoginSessionsForGuids( guids, new Credentials() );
		if ( loginSessions != null && loginSessions.size() != 0 ) {
			return loginSessions.iterator().next().getMachineIP();	
		} else {
			throw new InvalidCredentialsException( "Credentials invalid" );
		}
	}
}

/*
 * Looks up login sessions by their UUID strings, and runs bulk and count queries on login sessions
 * through named Hibernate queries on a caller-supplied session. A process-wide cache maps each
 * session UUID to its primary key so lookups can load rows by id, and every bulk delete clears
 * that whole cache to keep it consistent.
 */
package dalveza.esp.db.persistor.hibernate;

import dalveza.esp.core.util.Cache;
import dalveza.esp.core.util.CacheManager;
import dalveza.esp.dto.LoginSession;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

public class LoginSessionsQueries
{
	/**
	 * Shared across all callers: UUID string to login-session primary key, filled only by the
	 * named-query path in getLoginSessionsForGuids.
	 */
	private static Cache<Long> loginSessionIdsByGuid = CacheManager.getInstance().get("db.LoginSessionIdsByGuid");

	/**
	 * Requires a non-null, non-empty guid set and a non-null session, otherwise
	 * IllegalArgumentException.
	 */
	public static Set<LoginSession> getLoginSessionsForGuids( Set<String> guids, Session session ) {
		if ( guids != null && !guids.isEmpty() && session != null ) {
			// Resolve cached ids first; stale entries are dropped and queried again
			Set<LoginSession> returnSet = new HashSet<LoginSession>();
			Set<String> guidsNotInCache = new HashSet<String>();
			for ( String guid : guids ) {
				Long id = loginSessionIdsByGuid.get(guid);
				if ( id != null ) {
					LoginSession ls = (LoginSession)session.get( LoginSession.class, id );
					// A cached id is trusted only if the row still exists and its UUID still
					// matches; for example, a deleted or reused id yields null or another UUID, so
					// the entry is evicted and the guid falls through to the query.
					if ( ls != null && ls.getSessionUUID().equals( guid ) ) {
						returnSet.add( ls );
					} else {
						loginSessionIdsByGuid.remove( guid );
						guidsNotInCache.add( guid );
					}
				} else {
					guidsNotInCache.add( guid );
				}
			}
			if ( guidsNotInCache.size() > 0 ) {
				// Results are added to the cache by UUID so the next call can resolve them by id.
				List<LoginSession> lss = (List<LoginSession>)session.getNamedQuery( "GetLoginSessionsForGuids" ).setParameterList( "guids", guids ).list();				
				for ( LoginSession ls : lss ) {
					loginSessionIdsByGuid.put( ls.getSessionUUID(), ls.getPrimaryKey() );
				}
				// The result is a HashSet, so any session the cache path already added is not
				// duplicated only if LoginSession defines equality accordingly.
				returnSet.addAll( lss );
			}
			return returnSet;
		} else {
			throw new IllegalArgumentException();
		}
	}

	public static List<LoginSession> getActiveLoginSessionsCreatedBeforeDate( Date date, Session session ) {
		if ( date != null && session != null ) {
			Query query = session.getNamedQuery( "GetActiveLoginSessionsCreatedBeforeDate" );
			query.setTimestamp( "date", date );
			List<LoginSession> results = (List<LoginSession>)query.list();
			return results;
		} else {
			throw new IllegalArgumentException();
		}
	}

	public static int deleteInactiveLoginSessionsCreatedBeforeDate( Date date, Session session ) {
		if ( date != null && session != null ) {
			Query query = session.getNamedQuery( "DeleteInactiveLoginSessionsCreatedBeforeDate" );
			query.setTimestamp( "date", date );
			int numReaped = query.executeUpdate();
			// A bulk delete bypasses the cache, so every cached id may now point at a missing row;
			// the whole cache is cleared rather than tracking which ids were removed.
			loginSessionIdsByGuid.invalidate();
			return numReaped;
		} else {
			throw new IllegalArgumentException();
		}
	}

	public static void deleteAllLoginSessions( Session session ) throws HibernateException {
		Query query = session.getNamedQuery( "DeleteAllLoginSessions" );
		query.executeUpdate();
		loginSessionIdsByGuid.invalidate();
	}
	
	public static Integer getNumberOfCountableSeats(Session session, String clientType) {
		if (session == null) {
			throw new IllegalArgumentException();
		} else {
			Integer count = null;
			// A null clientType selects the main-client-type count query, and any other value is
			// bound as the query's clientType parameter.
			if (null == clientType) {
				count = (Integer)session.getNamedQuery("GetNumberOfCountableSeatsForMainClientType").uniqueResult();		
			} else {
				count = (Integer)session.getNamedQuery("GetNumberOfCountableSeatsForClientType").setString("clientType", clientType).uniqueResult();
			}
			return count;
		}
	}
}

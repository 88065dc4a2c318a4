/*
 * Groups database utility operations for a Hibernate-backed persistor: counting and reaping login
 * seats, reading, deleting and truncating the change list, looking up the server and datastore ids
 * with caching, wiping and recreating the schema, finding the database engine, mapping low-level
 * exceptions to concurrency or internal errors, and culling events by preference. Most queries run
 * inside anonymous subclasses of the generic HibernateTransaction. In each one,
 * doDatabaseTransaction reads inputObject and sets returnObject, and the caller takes the result
 * from doTransaction. The schema wipes open their own session outside that wrapper.
 * isRetryableException is the hook that the commit path of the common HibernateTransaction calls
 * to convert commit failures.
 */
package dalveza.esp.db.persistor.hibernate.common;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.db.persistor.UtilsIF;
import dalveza.esp.core.manager.ChangelistTransactionOptions;
import dalveza.esp.core.util.Cache;
import dalveza.esp.core.util.CacheManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.engine.DBEngine;
import dalveza.esp.db.engine.DBEngineFactory;
import dalveza.esp.db.exception.ConcurrencyException;
import dalveza.esp.db.exception.IllegalEventCullingDefinitionException;
import dalveza.esp.db.exception.InternalDatabaseException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.persistor.hibernate.CredentialsHandler;
import dalveza.esp.db.persistor.hibernate.DeleteChangesHibernateTransaction;
import dalveza.esp.db.persistor.hibernate.GetChangesHibernateTransaction;
import dalveza.esp.db.persistor.hibernate.LoginSessionsQueries;
import dalveza.esp.db.util.DbUtils;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.EntityDef;
import dalveza.esp.dto.Event;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.preferences.PreferencesManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.StaleObjectStateException;
import org.hibernate.cache.CacheException;
import org.hibernate.exception.GenericJDBCException;

public class HibernateUtils extends HibernateAbstractSubinterface
  implements UtilsIF
{
  /**
   * SQL states for which isRetryableException throws ConcurrencyException instead of an internal
   * error; the list is made unmodifiable because it is shared statically.
   */
  private static final List<String> RETRYLIST;

  static
  {
    // SQL states treated as retryable concurrency failures
    List<String> list = new ArrayList<String>();
    list.add("40001");
    list.add("61000");
    list.add("ZZC06");
    list.add("ZZC01");
    list.add("ZD095");

    RETRYLIST = Collections.unmodifiableList(list);
  }

  /**
   * Shared by all instances and built lazily on the first getDBEngine call.
   */
  private static DBEngine myDBEngine = null;

  public HibernateUtils(PersistorIF persistor)
  {
    super(persistor);
  }

  /**
   * Runs the count in its own wrapper transaction; the query is given the session from this
   * persistor's session interface, not the session parameter.
   */
  public int getNumCountableSeats(final String clientType)
    throws PersistenceException
  {
    dalveza.esp.db.persistor.hibernate.HibernateTransaction<Object, Integer> tx =
      new dalveza.esp.db.persistor.hibernate.HibernateTransaction<Object, Integer>(null, false)
      {
        protected void doDatabaseTransaction(Session session)
          throws PersistenceException
        {
          returnObject =
            new Integer(LoginSessionsQueries.getNumberOfCountableSeats(HibernateUtils.this.getCurrentSession(),
                                                                       clientType).intValue());
        }
      };
    return tx.doTransaction(null).intValue();
  }

  /**
   * Process-wide cache holding the single server id under the fixed key 0.
   */
  private static Cache<String> serverUUIDCache = CacheManager.getInstance().get("db.ServerUUID");
  private static Long serverUUIDCacheKey = new Long(0);

  public String getServerUUID(Credentials creds)
    throws PersistenceException
  {
    String serverUUID = null;

    // A cache hit returns without any query; on a miss, the first entity of the server-id def
    // supplies the GUID, and an empty result leaves the value null.
    serverUUID = serverUUIDCache.get(serverUUIDCacheKey);

    if ( serverUUID == null )
    {
      Set<Entity> results =
        persistor.getCommonQueriesIF().getEntitiesForDefname("esp.server-id",
                                                             null,
                                                             creds);
      // The loop stops after the first entity, so when several exist, the one taken depends on the
      // set's iteration order.
      for ( Iterator iterator = results.iterator(); iterator.hasNext(); )
      {
        Entity entity = (Entity) iterator.next();
        serverUUID = entity.getGUID();

        break;
      }

      serverUUIDCache.put(serverUUIDCacheKey, serverUUID);
    }

    return serverUUID;
  }

  private static Cache<String> datastoreUUIDCache = CacheManager.getInstance().get("db.DatastoreUUID");
  private static Long datastoreUUIDCacheKey = new Long(0);

  public String getDatastoreUUID(Credentials creds)
    throws PersistenceException
  {
    String datastoreUUID = null;

    datastoreUUID = datastoreUUIDCache.get(serverUUIDCacheKey);

    if ( datastoreUUID == null )
    {
      // Same lookup as getServerUUID but for the datastore-id def: the GUID of the first entity
      // found, or null when there is none.
      Set<Entity> results =
        persistor.getCommonQueriesIF().getEntitiesForDefname("esp.datastore-id",
                                                             null,
                                                             creds);
      for ( Iterator iterator = results.iterator(); iterator.hasNext(); )
      {
        Entity entity = (Entity) iterator.next();
        datastoreUUID = entity.getGUID();

        break;
      }

      datastoreUUIDCache.put(serverUUIDCacheKey, datastoreUUID);
    }

    return datastoreUUID;
  }

  /**
   * Requires a non-empty def name and non-null credentials, otherwise it throws
   * IllegalArgumentException; an entity with no def is never a match.
   */
  public boolean isA(Entity e, 
                     String entityDefName, 
                     Credentials creds)
    throws PersistenceException
  {
    if ( null != entityDefName
         && !entityDefName.equals("") 
         && creds != null )
    {
      // make sure the entity has an entity def
      if ( null == e.getEntityDef() )
      {
        return false;
      }

      // check if we ask directly
      if ( entityDefName.equals(e.getEntityDef()) )
      {
        return true;
      }

      // see if the entity def is a subclass of the one sought
      Set<EntityDef> entityDefs =
        persistor.getDefsIF().findAllSubclasses(entityDefName, creds);
      for ( EntityDef entityDef : entityDefs )
      {
        if ( e.getEntityDef().equals(entityDef.getName()) )
        {
          return true;
        }
      }

      // not found
      return false;
    }

    throw new IllegalArgumentException();
  }

  public Change[] getChanges(ChangelistTransactionOptions options,
                             Credentials creds)
    throws PersistenceException
  {
    GetChangesHibernateTransaction tx = 
      new GetChangesHibernateTransaction(creds);
    // The transaction's generic result is cast to Change[], so GetChangesHibernateTransaction must
    // produce that array type.
    return (Change[]) tx.doTransaction(options);
  }
  
  public void deleteChanges(ChangelistTransactionOptions options,
                            Credentials creds)
    throws PersistenceException
  {
    DeleteChangesHibernateTransaction tx = 
      new DeleteChangesHibernateTransaction(creds, true);
    tx.doTransaction(options);
  }
  
  public void truncateChangelist(int size)
    throws PersistenceException
  {
    // Only negative sizes are rejected, so 0 is accepted; the size becomes the pivot for the last
    // N changes.
    if ( size < 0 )
    {
      throw new IllegalArgumentException("size param must be positive integer");
    }

    // Built with no credentials and a false second flag, unlike deleteChanges, which passes the
    // caller's credentials and true.
    DeleteChangesHibernateTransaction tx = 
      new DeleteChangesHibernateTransaction(null, false);

    ChangelistTransactionOptions options = 
      new ChangelistTransactionOptions();

    options.setPivotLastNChanges(size);

    tx.doTransaction(options);
  }
  
  public Integer getLatestChangeNumber(Credentials creds)
    throws PersistenceException
  {
    dalveza.esp.db.persistor.hibernate.HibernateTransaction<Object, Integer> tx =
      new dalveza.esp.db.persistor.hibernate.HibernateTransaction<Object, Integer>(null, false)
      {
        // When the change table is empty, max yields null and returnObject is not set.
        protected void doDatabaseTransaction(Session session)
          throws PersistenceException
        {
          String latestChangeNumQuery = "select max(c.primaryKey) from Change as c";

          Long result =
            (Long) session.createQuery(latestChangeNumQuery).uniqueResult();

          if ( null != result )
          {
            // The Long maximum is narrowed with intValue, so a key above Integer.MAX_VALUE wraps
            // around to a negative number.
            returnObject = result.intValue(); 
          }
        }
      };

    return tx.doTransaction(null);
  }
  
  public Integer getTotalChangeCount(Credentials creds)
    throws PersistenceException 
  {
    dalveza.esp.db.persistor.hibernate.HibernateTransaction<Object, Integer> tx =
      new dalveza.esp.db.persistor.hibernate.HibernateTransaction<Object, Integer>(null, false)
      {
        protected void doDatabaseTransaction(Session session)
          throws PersistenceException
        {
          String numChangesQuery = "select count(*) from Change";

          Long result =
            (Long) session.createQuery(numChangesQuery).uniqueResult();

          if ( null != result )
          {
            // The count is narrowed to int in the same way as the latest change number.
            returnObject = new Integer(result.intValue());
          }
        }
      };

    return tx.doTransaction(null);
  }

  public void cleanDatabase(Credentials creds)
    throws PersistenceException 
  {
    // This overload verifies the credentials and always inserts domains; the boolean overload
    // skips the credential check.
    cleanDatabaseEx(creds);
  }

  public void cleanDatabase(boolean insertDomains)
    throws PersistenceException
  {
    try
    {
      // Opens a session of its own rather than the current one, so the schema is recreated outside
      // any open transaction.
      org.hibernate.Session session =
        persistor.getSessionIF().getSessionFactory().openSession();
      try
      {
        java.sql.Connection conn = session.connection();
        try
        {
          DbUtils.deleteAndRecreateSchema(conn,
                                          false,
                                          insertDomains, // insert domains
                                          false);
        }
        finally
        {
          conn.close();
        }
      }
      finally
      {
        session.close();
      }
    }
    catch ( java.sql.SQLException e )
    {
      // SQL, Esp and Hibernate failures are each wrapped in InternalDatabaseException with the
      // same message prefix.
      throw new InternalDatabaseException("Database was not emptied: " +
                                          e.getMessage(),
                                          e);
    }
    catch ( dalveza.esp.exception.EspException e )
    {
      throw new InternalDatabaseException("Database was not emptied: " +
                                          e.getMessage(),
                                          e);
    }
    catch ( org.hibernate.HibernateException e )
    {
      throw new InternalDatabaseException("Database was not emptied: " +
                                          e.getMessage(),
                                          e);
    }
  }

  public int reapSeats(Date date)
    throws PersistenceException
  {
    dalveza.esp.db.persistor.hibernate.HibernateTransaction<Date, Integer> transaction =
      new dalveza.esp.db.persistor.hibernate.HibernateTransaction<Date, Integer>(null, false)
      {
        protected void doDatabaseTransaction(Session session)
          throws PersistenceException
        {
          // Both steps share one transaction: inactive sessions created before the date are
          // deleted, and the result of that delete is returned.
          returnObject = LoginSessionsQueries
                           .deleteInactiveLoginSessionsCreatedBeforeDate(
                             inputObject, 
                             session);
          //mark active logins as inactive
          List<LoginSession> loginSessions = LoginSessionsQueries
            .getActiveLoginSessionsCreatedBeforeDate(inputObject, 
                                                     session);
          if ( loginSessions != null )
          {
              for ( LoginSession loginSession : loginSessions )
              {
                  loginSession.setIsActive(false);
                  loginSession.setLoginTimeDate(new Date());
                  session.update(loginSession);
              }
          }
        }
      };

    return transaction.doTransaction(date).intValue();
  }

  public void reapAllSeats(Credentials credentials)
    throws PersistenceException
  {
    dalveza.esp.db.persistor.hibernate.HibernateTransaction<Object, Object> transaction =
      new dalveza.esp.db.persistor.hibernate.HibernateTransaction<Object, Object>(null, false)
      {
        protected void doDatabaseTransaction(Session session)
          throws PersistenceException
        {
          // Runs deleteAllLoginSessions in its own transaction, with no date filter.
          LoginSessionsQueries.deleteAllLoginSessions(session);
        }
      };

    transaction.doTransaction(null);
  }

  private void cleanDatabaseEx(final Credentials creds)
    throws PersistenceException 
  {
    try
    {
      org.hibernate.Session session =
        persistor.getSessionIF().getSessionFactory().openSession();
      try
      {
        // Credentials are checked after the session opens, so the finally block still closes it
        // when the check fails.
        CredentialsHandler.verifyCredentialsAndLoginID(creds, persistor);

        java.sql.Connection conn = session.connection();
        try
        {
          DbUtils.deleteAndRecreateSchema(conn,
                                          false,
                                          true, // insert domains
                                          false);
        }
        finally
        {
          conn.close();
        }
      }
      finally
      {
        session.close();
      }
    }
    catch ( java.sql.SQLException e )
    {
      throw new InternalDatabaseException("Database was not emptied: " +
                                          e.getMessage(),
                                          e);
    }
    catch ( org.hibernate.HibernateException e )
    {
      throw new InternalDatabaseException("Database was not emptied: " +
                                          e.getMessage(),
                                          e);
    }
    catch ( Throwable t )
    {
      // Any other failure, including a credential check failure, is also reported as
      // InternalDatabaseException.
      throw new InternalDatabaseException("UNEXPECTED EXCEPTION cleaning database: " +
                                          t.getMessage(),
                                          t);
    }
  }
  
  public void verifyCredentialsAndLoginID(Credentials credentials)
    throws InvalidCredentialsException, PersistenceException
  {
    CredentialsHandler.verifyCredentialsAndLoginID(credentials, persistor);
  }

  public Object getDBEngine()
  {
    // The first call needs a current session set on the session interface, because the engine is
    // built from that session's connection and then kept in the static field.
    if ( null == myDBEngine )
    {
      myDBEngine = 
        DBEngineFactory.getInstance(persistor
                                      .getSessionIF()
                                      .getCurrentSession()
                                      .connection());
    }

    return myDBEngine;
  }
  
  public String getDBEngineName()
    throws PersistenceException
  {
    String result = null;
    // Goes through getDBEngine, so it has the same need for a current session.
    DBEngine engine = (DBEngine) getDBEngine();
    
    try
    {
      result = engine.getName(persistor
                               .getSessionIF()
                               .getCurrentSession()
                               .connection());
    }
    catch (Exception e)
    {
      // Any exception from getName is wrapped in PersistenceException.
      throw new PersistenceException(e);
    }
    
    return result;
  }

  /**
   * Reports a recognised failure by throwing and returns normally otherwise, so callers invoke it
   * only for its side effect.
   */
  public void isRetryableException(Exception exception)
    throws ConcurrencyException, 
           InternalDatabaseException
  {
    if ( exception instanceof GenericJDBCException )
    {
      GenericJDBCException jdbce = (GenericJDBCException) exception;
      // A GenericJDBCException always throws: a listed state gives ConcurrencyException, and any
      // other state gives InternalDatabaseException.
      if ( RETRYLIST.contains(jdbce.getSQLState()) )
      {
        throw new ConcurrencyException(jdbce.getClass() + 
                                       ": " +
                                       jdbce.getMessage(),
                                       jdbce);
      }
      else
      {
        throw new InternalDatabaseException(jdbce.getClass() + 
                                            ": " +
                                            jdbce.getMessage(),
                                            jdbce);
      }
    }
    else if ( exception instanceof java.sql.SQLException )
    {
      java.sql.SQLException sqle = (java.sql.SQLException) exception;
      // A plain SQLException throws only when its state is listed; otherwise the method returns
      // and the caller keeps its own exception.
      if ( RETRYLIST.contains(sqle.getSQLState()) )
      {
        throw new ConcurrencyException(sqle.getClass() + 
                                       ": " +
                                       sqle.getMessage(),
                                       sqle);
      }
    }
    else if ( exception instanceof StaleObjectStateException )
    {
      StaleObjectStateException sose = (StaleObjectStateException) exception;
      // Stale-object and cache failures always count as concurrency conflicts, whatever their
      // details.
      throw new ConcurrencyException(sose.getClass() + 
                                     ": " +
                                     sose.getMessage(),
                                     sose);
    }
    else if ( exception instanceof CacheException )
    {
      CacheException ce = (CacheException) exception;
      throw new ConcurrencyException(ce.getClass() + 
                                     ": " +
                                     ce.getMessage(),
                                     ce);
    }
  }

  public void cullEvents()
    throws PersistenceException
  {
    PreferencesManager preferences = new PreferencesManager();

    // For each category and code, the definition is looked up first under
    // "event.culling.{category}.{code}", then under "event.culling.default", then taken from the
    // built-in "1:30".
    for ( Integer category : Event.validCategoryCodeMap.keySet() )
    {
      Set<Integer> codes =  Event.validCategoryCodeMap.get(category);
      if ( null != codes )
      {
        for ( Integer code : codes )
        {
          String cullingDefinition =
            preferences
              .getDefaultPreference(buildCullingDefinitionPreferenceName(category,code));
          // Only a null value falls through to the default preference; an empty value such as ""
          // for the specific key skips it and goes straight to the built-in definition.
          if ( null == cullingDefinition )
          {
            cullingDefinition =
              preferences.getDefaultPreference(CULLING_DEFINITION_DEFAULT_PREFERENCE);
          }
          if ( null == cullingDefinition || cullingDefinition.length() == 0 )
          {
            cullingDefinition = CULLING_DEFINITION_DEFAULT;
          }
          // An invalid definition throws and stops the loop, so the remaining categories and codes
          // are not culled.
          cullEvent(category, code, cullingDefinition);
        }
      }
    }
  }

  private void cullEvent(Integer category, Integer code, 
                         String cullingDefinition)
    throws PersistenceException
  {
    String actionStr = null;
    String parameter = null;
    // The definition is split at the first colon: "1:30" gives action "1" and parameter "30", "0"
    // gives a null parameter, and "2:a:b" gives parameter "a:b".
    int colonDelimiterIndex = cullingDefinition.indexOf(':');

    if ( -1 == colonDelimiterIndex )
    {
      actionStr = cullingDefinition;
    }
    else
    {
      actionStr = cullingDefinition.substring(0, colonDelimiterIndex);
      parameter = cullingDefinition.substring(colonDelimiterIndex + 1);
    }
    
    int action;

    try
    {
      // Leading or trailing spaces, as in " 1", make parseInt fail and raise
      // IllegalEventCullingDefinitionException.
      action = Integer.parseInt(actionStr);
    }
    catch ( NumberFormatException e )
    {
      throw new IllegalEventCullingDefinitionException("Could not parse culling action from: '"+
                                                       cullingDefinition +
                                                       "'",
                                                       e);
    }

    // Only actions 0, 1 and 2 are accepted; any other number, such as 3, throws
    // IllegalEventCullingDefinitionException.
    switch ( action )
    {
      case 0: // ignore it, don't cull
        CoreServiceLog.debug("Cull Event_" + category + "_" + code + ": action 0 - skipping");
        break;

      case 1:
        cullEventAction1(category, code, parameter);
        break;

      case 2:
        cullEventAction2(category, code, parameter);
        break;

      default:
        throw new IllegalEventCullingDefinitionException("Invalid culling action in: '"+
                                                         cullingDefinition +
                                                         "'");
    }
  }

  // no culling is performed for this action
  private void cullEventAction1(Integer category, Integer code, 
                                String parameter)
    throws PersistenceException
  {
  }
  
  // no culling is performed for this action
  private void cullEventAction2(Integer category, Integer code, 
                                String parameter) 
    throws PersistenceException
  {
  }
  
  private static String buildCullingDefinitionPreferenceName(Integer category, 
                                                             Integer code)
  {
    // Example: category 2 and code 5 give "event.culling.2.5".
    return CULLING_DEFINITION_PREFERENCE_PREFIX + "." + category + "." + code;
  }

  private static final String CULLING_DEFINITION_PREFERENCE_PREFIX =
    "event.culling"; // use {category}.{code}

  private static final String CULLING_DEFINITION_DEFAULT_PREFERENCE =
    CULLING_DEFINITION_PREFERENCE_PREFIX + ".default";

  /**
   * Built-in definition in the form action[:parameter], used when neither preference gives a
   * non-empty value.
   */
  private static final String CULLING_DEFINITION_DEFAULT =
    "1:30";
}

/*
 * Runs nested transactions for each thread over one Hibernate session. Only the outermost begin
 * opens a session and a transaction, and inner begins just raise a thread-local depth counter. The
 * begin that matches the outermost one commits or rolls back, then closes the session and clears
 * it. The session is published through the persistor's session interface, while the transaction is
 * held in a thread-local here, so begin and end must run on the same thread. Commit failures are
 * rolled back and then passed through the persistor's retry and constraint checks, which may throw
 * more specific exceptions.
 */
package dalveza.esp.db.persistor.hibernate.common;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.db.persistor.TransactionIF;
import dalveza.esp.db.exception.InternalDatabaseException;
import dalveza.esp.db.exception.PersistenceException;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class HibernateTransaction extends HibernateAbstractSubinterface
  implements TransactionIF
{
  /**
   * Holds the outermost open transaction of the current thread; it is null before the first begin
   * and after the outermost commit or rollback.
   */
  protected ThreadLocal<Transaction> currentTransaction = new ThreadLocal<Transaction>();
  /**
   * Nesting depth for each thread; initialValue gives every new thread 0, so its first begin opens
   * a new session.
   */
  protected ThreadLocal<Integer> currentTransactionCounter =
    new ThreadLocal<Integer>()
    {
      protected Integer initialValue()
      {
        return new Integer(0);
      }
    };

  public HibernateTransaction(PersistorIF persistor)
  {
    super(persistor);
  }

  public void beginTransaction()
    throws PersistenceException
  {
    Integer threadTransactionCounter = currentTransactionCounter.get();

    // Example: the first begin sees 0, opens a session and leaves the depth at 1; a nested begin
    // sees 1 and only raises it to 2.
    if ( threadTransactionCounter.intValue() == 0 )
    {
      SessionFactory sessionFactory = persistor.getSessionIF().getSessionFactory();

      if ( null == sessionFactory )
      {
        throw new InternalDatabaseException("Could not connect to database.");
      }

      Session session = sessionFactory.openSession();

      if ( null == session )
      {
        throw new InternalDatabaseException("Could not open hibernate session.");
      }

      Transaction trans = null;

      boolean success = false;

      // The success flag closes the session whenever beginTransaction throws or returns null, so a
      // half-opened session is never published as current.
      try
      {
        trans = session.beginTransaction();
        if ( null == trans )
        {
          throw new InternalDatabaseException("Could not begin hibernate transaction.");
        }

        success = true;
      }
      finally
      {
        if ( success )
        {
          persistor.getSessionIF().setCurrentSession(session);
          setCurrentTransaction(trans);
        }
        else
        {
          session.close();
        }
      }
    }

    // The depth rises only after the session and transaction were set up, so a begin that threw
    // leaves the depth unchanged.
    currentTransactionCounter.set(threadTransactionCounter =
                                  threadTransactionCounter.intValue() + 1);
  }

  public void commitTransaction()
    throws PersistenceException
  {
    Integer threadTransactionCounter = currentTransactionCounter.get();
    // The depth drops first: at depth 2 a commit leaves 1 and does nothing else; only the commit
    // that reaches 0 commits the real transaction.
    currentTransactionCounter.set(threadTransactionCounter =
                                  threadTransactionCounter.intValue() - 1);
    if ( threadTransactionCounter.intValue() <= 0 )
    {
      // An extra commit with no matching begin drives the depth to -1; it is reset to 0 so the
      // next begin opens a fresh session.
      if ( threadTransactionCounter.intValue() < 0 )
      {
        currentTransactionCounter.set(new Integer(0));
      }

      try
      {
        try
        {
          getCurrentTransaction().commit();
        }
      catch (Exception e)
      {
        // A failed commit is rolled back before the error is rethrown, and a PersistenceException
        // or HibernateException keeps its own type.
        getCurrentTransaction().rollback();
        if (e instanceof PersistenceException)
        {
          throw (PersistenceException) e;
        }
        if (e instanceof HibernateException)
        {
          throw (HibernateException) e;
        }
        throw new PersistenceException("Exception on commit", e);
      }
      }
      catch (HibernateException he)
      {
        // isRetryableException throws a ConcurrencyException or InternalDatabaseException for the
        // failure types it recognises and returns quietly otherwise.
        persistor.getUtilsIF().isRetryableException(he);
        persistor.getCrudIF().isUniqueAttributeViolation(he); // may throw
        persistor.getCrudIF().isRelationCardinalityViolation(he); // may throw;
        throw he; // if neither of the above throws first
      }
      finally
      {
        // Runs whether or not the commit succeeded, so the thread's transaction and session are
        // always cleared at the outermost level.
        setCurrentTransaction(null);
        persistor.getSessionIF().getCurrentSession().close();
        persistor.getSessionIF().setCurrentSession(null);
      }
    }
  }

  public void rollbackTransaction()
    throws PersistenceException
  {
    Integer threadTransactionCounter = currentTransactionCounter.get();
    currentTransactionCounter.set(threadTransactionCounter =
                                  threadTransactionCounter.intValue() - 1);
    // A nested rollback only lowers the depth and sets no mark on the transaction, so only the
    // rollback that reaches 0 actually rolls back.
    if ( threadTransactionCounter.intValue() <= 0 )
    {
      if ( threadTransactionCounter.intValue() < 0 )
      {
        currentTransactionCounter.set(new Integer(0));
      }

      try
      {
        getCurrentTransaction().rollback();
      }
      finally
      {
        setCurrentTransaction(null);
        persistor.getSessionIF().getCurrentSession().close();
        persistor.getSessionIF().setCurrentSession(null);
      }
    }
  }

  /**
   * Returns the current thread's transaction, or null when no outermost begin is active.
   */
  public Transaction getCurrentTransaction()
  {
    return currentTransaction.get();
  }

  public void setCurrentTransaction(Transaction tx)
  {
    currentTransaction.set(tx);
  }

}

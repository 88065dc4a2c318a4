package dalveza.esp.core.manager;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.exception.ChangeNumberOverflowException;
import dalveza.esp.db.exception.InternalDatabaseException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Change;
import dalveza.esp.util.ISO8601;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Hands out sequential change numbers and keeps committed changes newest first. Each thread holds
 * its changes until commit. When the database is used, each committed change also goes into
 * changelist_log, and persistChanges later moves the cached changes into changelist.
 */
public class ChangesManager
{
	/**
	 * Built without calling startup, so lastUsedChangeNumber stays null and every
	 * assertSuccessfulStartup check fails until startup() has run on this instance.
	 */
	private static ChangesManager instance = new ChangesManager();
	
	private boolean useDatabase = true; 
	private boolean cacheInMemory = true;
	
	private boolean succesfulStartup = false;
	
	// Change numbers
	//
	private AtomicInteger lastUsedChangeNumber; // The value of the last used change number (the next new change will use lastUsedChangeNumber+1)
	private boolean rolloverDetected = false; // Once we have detected rollover, we no longer allow any new changes to be added... throw exception if client tries it
	// Largest number that we allow to be used as a change number. Reaching it counts as a rollover:
	private static final int MAX_VALID_CHANGE_NUMBER = Integer.MAX_VALUE - 1000;
		
	// Required to make sure that we don't have multiple threads that try to calculate changes list total size simultaneously
	private ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
	private ReentrantReadWriteLock.ReadLock rLock = rwLock.readLock();
	private ReentrantReadWriteLock.WriteLock wLock = rwLock.writeLock(); 

	// Statistics for cached changes in the database. These numbers may be larger than
	// the changes currently contained in the map below since they may have changed
	// via an external process... Hard to detect that unless we constantly re-query the database...
	//
	private int numberOfChangesInDB; // Number of changes cached in the database
	private int maxChangeNumberInDB; // The highest change number of all of the changes in the database
	
	// Statistics for cached changes found in the map below
	//
	private TreeMap<Integer,Change> cachedChanges = new TreeMap<Integer, Change>(Collections.reverseOrder());
	/**
	 * A value of 0 means the map is empty. cacheChange treats 0 as unset, so change numbers must
	 * start above 0.
	 */
	private int minChangeNumberInMap;
	private int maxChangeNumberInMap;
	
	private PersistorIF persistor; // Database persistor (only set when using the database)
	
	// Per-thread list of changes that have been created but not yet committed or rolled back.
	//
    private ThreadLocal<UncommittedChangeList> uncommittedChanges = new ThreadLocal<UncommittedChangeList>() 
    {
        protected UncommittedChangeList initialValue()
        {
        	return new UncommittedChangeList();
        }
    };

 	private static final int UNINITIALIZED_VALUE = 0;
	
	/**
	 * Private constructor for the singleton instance returned by getInstance().
	 */
	private ChangesManager()
	{
		;
	}

	/**
	 * Constructor (use only for unit tests!). If cacheInMemory is true, then we
	 * will cache our information in memory in addition to the database table. If
	 * it is false, then we will only cache in the change list database table. If 
	 * cacheInMemory is false, then we also assume that there will be no constraint 
	 * on the number of changes that can be cached in the database table. 
	 * @param cacheInMemory true if we should cache in memory, false if changes
	 * should only be cached in the database.
	 * @throws PersistenceException 
	 */
	ChangesManager(boolean cacheInMemory) throws PersistenceException
	{
		// The test constructors never touch the database, so persistor stays null and every
		// database branch is skipped.
		this.useDatabase = false;
		
		this.cacheInMemory = cacheInMemory;
	
		startup();
	}
	
	/**
	 * Constructor (use only for unit tests!) 
	 * @param cacheInMemory
	 * @param startChangeNumber
	 * @throws PersistenceException
	 */
	ChangesManager(boolean cacheInMemory, Integer startChangeNumber) throws PersistenceException
	{
		this(cacheInMemory);
		
		// This would be done automatically within initializeCache(), but when we're in debug mode,
		// we're allowed to set the change number to something other than 0 or totalChanges.
		//
		lastUsedChangeNumber = new AtomicInteger(startChangeNumber);
	}
	
	/**
	 * 
	 * @return
	 */
	public static ChangesManager getInstance()
	{
		return instance;
	}
	
	/**
	 * 
	 * @param change
	 * @throws ChangeNumberOverflowException 
	 */
	public void createChange(Change change) throws ChangeNumberOverflowException
	{
		// Not under the lock; incrementAndGet alone keeps numbers unique across threads.
		// lastUsedChangeNumber must already be set by startup().
		if (rolloverDetected)
		{
			throw new ChangeNumberOverflowException("Change cannot be created. " + "Change number rollover previously detected.");
		}
		
		// The number is used up even if the rollover check below throws, so the counter moves past
		// the limit.
		int nextChangeNumber = lastUsedChangeNumber.incrementAndGet();
		
		// Example: last used 2147482646 gives next 2147482647, which equals the limit and throws.
		if (nextChangeNumber >= MAX_VALID_CHANGE_NUMBER)
		{
			// Nothing in this class clears this flag again.
			rolloverDetected = true; // Prevents creation of any new changes until the server is completely restarted...
			throw new ChangeNumberOverflowException("Change cannot be created. " +
					"Change number rollover detected due to change number = " +
					new Integer(nextChangeNumber).toString());
		}
		
		// The caller's object is changed too: it gets the number and, if it had none, a date.
		change.setChangeNumber(nextChangeNumber);
		
		// Generate a new time stamp if one wasn't supplied to us
		//
		if (null == change.getChangeDateString() || change.getChangeDateString().length() == 0)
		{
			change.setChangeDateString(ISO8601.dateToString(new Date()));
		}
		
		Change tempChange = new Change(change); // copy incoming value (b/c even though documentation says no inputs will be modified by callees, I don't trust someone not to do so)
		
		// Only visible to this thread until commit(); rollback() on the same thread throws it
		// away.
		uncommittedChanges.get().addChange(tempChange);
	}
	
	/**
	 * 
	 * @throws PersistenceException
	 */
	public void commit() throws PersistenceException
	{
		assertSuccessfulStartup();
		
		UncommittedChangeList ucl = uncommittedChanges.get();
		
		if (ucl.getNumberOfChanges() == 0)
		{
			return; // nothing to do!
		}

		// The write lock covers every cacheChange call, so readers never see half a commit. If one
		// of them throws, the list is not cleared and a later commit on this thread sends it all
		// again.
		wLock.lock(); // don't use synchronized since we never want to release lock automatically (we need to control the unlock!)
		try
		{
			// Note: we don't need to update internal members to keep track of last change number
			// If the uncommited change list ordering is correct, then then the change numbers will be too!
			for (Change uncommittedChange : ucl.getChanges())
			{
				cacheChange(uncommittedChange);
			}
		}
		finally
		{
			wLock.unlock();
		}

		// If we have no exceptions, then we want to clear the uncommited change list
		//
		ucl.clear();
	}

	/**
	 * 
	 */
	public void rollback()
	{
		// Note: there's actually nothing to do here except clear the uncommited change list...
		//
		uncommittedChanges.get().clear();
	}

	/**
	 * 
	 * @return
	 */
	public Integer[] getChangelistStatistics()
	{
		// Example: 10 changes in the database with max 40, plus 3 cached with max 43, gives [13,
		// 43]. This relies on cached numbers always being above the database maximum.
		Integer[] stats = new Integer[2];
		
		rLock.lock();
		try
		{
			// Statistics should be returned such that getChangelistStatistics()[0] = totalChanges and
			// getChangelistStatistics()[1] = maxChangeNumber
			//
			stats[0] = numberOfChangesInDB + cachedChanges.size();
			
			// If there are any changes cached, then max should come from there...
			// ...otherwise, the max will be the one in the DB (note: this max was already updated
			// within persistChangesEx()).
			//
			if (cachedChanges.size() != 0)
			{
				stats[1] = maxChangeNumberInMap;
			}
			else
			{
				stats[1] = maxChangeNumberInDB;
			}
		}
		finally
		{
			rLock.unlock();
		}
		
		return stats;
	}
	
	/**
	 * 
	 * @param options
	 * @return
	 */
	public Change[] query(ChangelistTransactionOptions options) throws PersistenceException
	{
		Change[] ret = null;

		assertSuccessfulStartup();
		
		rLock.lock();
		try
		{
			// The returned array holds the same Change objects that sit in the cache map, not
			// copies.
			ret = queryEx(options, false); // false: not called from deleteChanges()
		}
		finally
		{
			rLock.unlock();
		}

		return ret;
	}

	/**
	 * 
	 * @param options
	 * @throws PersistenceException 
	 */
	public void deleteChanges(ChangelistTransactionOptions options) throws PersistenceException
	{
		// First, grab a write lock... all cache lists will be assumed not to change
		// until this current delete operation is finished!
		//
		Change[] changesToKeep = null;
		
		assertSuccessfulStartup();
		
		wLock.lock(); // don't use synchronized since we never want to release lock automatically (we need to control the unlock!)
		
		try
		{
			// With no pivot option, queryEx returns nothing here, so the minimum stays
			// Integer.MAX_VALUE and every cached change and changelist row is deleted.
			changesToKeep = queryEx(options, true); // true: called from deleteChanges() 
	
			// Clear all changes from cache up to a certain change number...
			//
			int minimumChangeNumberToKeep = Integer.MAX_VALUE;
			
			if (changesToKeep != null)
			{
				for (Change changeToKeep : changesToKeep)
				{
					int changeNumber = changeToKeep.getChangeNumber();
					if (changeNumber < minimumChangeNumberToKeep)
					{
						minimumChangeNumberToKeep = changeNumber;
					}
				}
			}
			
			// Second, remove all matching changes from changelist_log.
			//
			if (useDatabase)
			{
				// If the database commands should fail, then we need to abort anyway. 
				// So there is no need to perform specialized exception handling on this table!				
				try
				{
					PreparedStatement ps1 = persistor.getSessionIF().getCurrentSession().connection().prepareStatement("delete from changelist_log where id = ?");
					
					try
					{
						// Also need to process the cached changes
						for (Iterator<Integer> iter = cachedChanges.keySet().iterator(); iter.hasNext(); )
						{
							Integer key = iter.next();
							if (key < minimumChangeNumberToKeep)
							{
								// Removing through the iterator lets the map shrink during the
								// keySet loop without a ConcurrentModificationException.
								iter.remove();
								
								ps1.setInt(1, key);
								ps1.executeUpdate();
							}
						}
					}
					finally
					{
						ps1.close();
					}
				}
				catch (SQLException e)
				{
					// If we receive one of these exceptions, then our entire transaction is potentially
					// aborted and should be rolled back...
					//
					throw new InternalDatabaseException("Unable to remove row from change cache log", e);
				}
			}
			else // in-memory only
			{
	            // Also need to process the cached changes
				for (Iterator<Integer> iter = cachedChanges.keySet().iterator(); iter.hasNext(); )
				{
					Integer key = iter.next();
					if (key < minimumChangeNumberToKeep)
					{
						iter.remove();
					}
				}
			}
			
			// Third, now remove the changes from the changelist table (bulk deleting is so much easier ;)
			//
			if (useDatabase)
			{
				// If the database commands should fail, then we need to abort anyway. 
				// So there is no need to perform specialized exception handling on this table!				
				try
				{
					PreparedStatement ps2 = persistor.getSessionIF().getCurrentSession().connection().prepareStatement("delete from changelist where id < ?");

					try
					{
						ps2.setInt(1, minimumChangeNumberToKeep);
						ps2.executeUpdate();
					}
					finally
					{
						ps2.close();
					}
				}
				catch (SQLException e)
				{
					// If we receive this exception, then our entire transaction is potentially
					// aborted and should be rolled back...
					//
					throw new InternalDatabaseException("Unable to remove row(s) from changelist table", e);
				}
			}
			
			// Force cache internal data to be recalculated so that the cached changes information 
			// is in sync with the database.
			//
			initializeCache(false, false); // don't call check point log
		}
		finally
		{
			wLock.unlock();
		}
	}
	
	/**
	 * Intended for use as part of diagnostic tool capabilities only. Do not call!
	 * @throws PersistenceException
	 */
	public void invalidate() throws PersistenceException
	{
		assertSuccessfulStartup();
		
		wLock.lock(); // don't use synchronized since we never want to release lock automatically (we need to control the unlock!)
		try
		{
			// Clears the map and changelist_log without writing to changelist first, then resets
			// the last used number to the database maximum. Cached numbers above it can be handed
			// out again.
			initializeCache(true, true);
		}
		finally
		{
			wLock.unlock();
		}
	}
	
	/**
	 * Remove all changes that are currently cached in memory and persist them to the
	 * database.
	 * @throws PersistenceException
	 */
	public void persistChanges() throws PersistenceException
	{
		assertSuccessfulStartup();
		
        if (useDatabase)
        {
        	boolean changesToPersist = false;
        	// A cheap check under the read lock avoids the write lock when nothing is cached.
        	// persistChangesEx checks the size again, because the map can empty between the two
        	// locks.
        	rLock.lock();
        	try
        	{
        		if (cachedChanges.size() != 0)
        		{
        			changesToPersist = true;
        		}
        	}
        	finally
        	{
        		rLock.unlock();
        	}
        	
        	if (changesToPersist)
        	{
				wLock.lock(); // don't use synchronized since we never want to release lock automatically (we need to control the unlock!)
				
				try
				{
					// We need to execute the next statements within a larger transaction envelope
					boolean commit = false;
			
					// commit is set only if persistChangesEx returns normally. Any exception rolls
					// back in the finally block and is passed on.
					persistor.getTransactionIF().beginTransaction();
					
					try
					{
						// Persist changes requires that a database session is started... fine, we already do that above!
						//
						persistChangesEx();

						commit = true;
					}
					finally
					{
						if (commit)
						{
							persistor.getTransactionIF().commitTransaction();
						}
						else
						{
							persistor.getTransactionIF().rollbackTransaction();
						}
					}
				}
				finally
				{
					wLock.unlock();
				}
        	}
        }
	}
	
	/**
	 * Failures are logged, not thrown. They leave succesfulStartup false, so commit, query,
	 * deleteChanges, invalidate and persistChanges keep throwing.
	 */
	public void startup()
	{
		// Check the last used change number. We want to get the correct data from the DB (no matter
		// what is out in the cache, so it should be updated every time we startup). In addition,
		// this is a good time to use the "put aside" table to make sure that our changes are applied
		//
        if (useDatabase)
        {
        	try
        	{
				// We need to execute the next statements within a larger transaction envelope
				boolean commit = false;
		
				// The only place persistor is set; in-memory mode never sets it.
				persistor = PersistorFactory.getPersistor();

				persistor.getTransactionIF().beginTransaction();
				
				try
				{
					// Commit any changes left in the log that are not yet in the changelist table
					//
					checkpointLog();

	   	   			initializeCache(true /*clearLog*/, true /*initializeLastUsedChangeNumber*/);

					commit = true;
				}
				finally
				{
					if (commit)
					{
						persistor.getTransactionIF().commitTransaction();
					}
					else
					{
						persistor.getTransactionIF().rollbackTransaction();
					}
				}
        	}
        	catch (PersistenceException e)
        	{
        		CoreServiceLog.error("Error on startup: " + e.getMessage());
        		
        		// Note that if the changes manager fails to start up, the ESP will continue to
        		// run, but users of the API will not have any valid change numbers on changes when polling the changelist resources!!!
        		
        		// Don't set "succesfulStartup" to true!!!
        		return;
        	}
        }
        else
        {
        	try
        	{
   				initializeCache(false /*clearLog*/, true /*initializeLastUsedChangeNumber*/);
        	}
        	catch (PersistenceException e)
        	{
        		CoreServiceLog.error("Error on startup: " + e.getMessage());
        		
        		// Note that if the changes manager fails to start up, the ESP will continue to
        		// run, but users of the API will not have any valid change numbers on changes when polling the changelist resources!!!
        		
        		// Don't set "succesfulStartup" to true!!!
        		return;
        	}
        }
        
        succesfulStartup = true;
	}

	public void shutdown()
	{
		// Make sure we persist cached changes:
		//
		try
		{
			// If this fails, the cached changes are still in changelist_log, and checkpointLog
			// copies them into changelist at the next startup.
			persistChanges();
		}
		catch (PersistenceException e)
		{
			CoreServiceLog.error("Could not persist cached changes on shutdown (" + e.getMessage()
					+ "). Cached changes will be persisted at next startup.");
		}
	}
	
	/**
	 * 
	 * @throws PersistenceException
	 */
	private void persistChangesEx() throws PersistenceException
	{
        // Note: local variable may have changed if we're using the database
		// (we may have wrote more changes to the table, the limit could have changed, etc).
		// We have to first check that there changes to persist!
		//
        if (useDatabase && cachedChanges.size() != 0)
        {
			for (Change change : cachedChanges.values())
			{
				persistor.getCrudIF().createChange(change, null);
			}

			// Adjust statistics
			//
			numberOfChangesInDB += cachedChanges.size();
			// Valid only because every cached number is above the previous database maximum.
			maxChangeNumberInDB = maxChangeNumberInMap;

			// Reset the cache so that it is in sync with the DB
			//
			initializeChangesCache(true); // clear log
			// Note: don't call initialize cache on persist since we aren't recalculating last used change number!
		}
    }

	/**
	 * The caller holds the write lock. Database statistics must be loaded before the last used
	 * number is taken as the larger of both maxima. Example: database max 40, map max 43 gives 43,
	 * so the next change is 44.
	 */
	private void initializeCache(boolean clearLog, boolean initializeLastUsedChangeNumber) throws PersistenceException
	{
		initializeDbCache();
		
		initializeChangesCache(clearLog);
		
		if (initializeLastUsedChangeNumber)
		{
			lastUsedChangeNumber = new AtomicInteger(Math.max(maxChangeNumberInDB, maxChangeNumberInMap));
		}
	}
	
	/**
	 * Reloads the database statistics (total change count and latest change number).
	 */
	private void initializeDbCache() throws PersistenceException
	{
		Integer totalChangeCount = null;
		Integer latestChangeNumber = null;
		
		if (useDatabase)
		{
			totalChangeCount = persistor.getUtilsIF().getTotalChangeCount(null);
			latestChangeNumber = persistor.getUtilsIF().getLatestChangeNumber(null);
		}
		
		// A null from the database is treated as 0, so an empty database yields last used 0 and a
		// first change number of 1.
		if (null == totalChangeCount)
		{
			totalChangeCount = 0;
		}
		
		if (null == latestChangeNumber)
		{
			latestChangeNumber = 0;
		}
		
		// Reset global data
		numberOfChangesInDB = totalChangeCount;
		maxChangeNumberInDB = latestChangeNumber;
	}
	
	/**
	 * Initialize changes cache (called assuming proper lock handling outside of this method).
	 * @param clearLog If true, then we clear all entries in both the map and the log (if using a database).
	 * If false, we keep the map contents and only recalculate the map statistics.
	 */
	private void initializeChangesCache(boolean clearLog) throws PersistenceException
	{
		// Next, handle the internal cached changes
		if (clearLog)
		{
	        // Set all map contents to be cleared; our internal statistics should be reset as well
	        //
			cachedChanges.clear();
			minChangeNumberInMap = 0;
			maxChangeNumberInMap = 0;
	        
			if (useDatabase)
			{
				try
				{
					Statement stmt = persistor.getSessionIF().getCurrentSession().connection().createStatement();
					
					try
					{
						stmt.executeUpdate("delete from changelist_log");
					}
					finally
					{
						stmt.close();
					}
				}
				catch (SQLException e)
				{
					// If we receive one of these exceptions, then our entire transaction is potentially
					// aborted and should be rolled back...
					//
					throw new InternalDatabaseException("Unable to clear change cache log", e);
				}
			}
		}
		else
		{
			// Recalculate our internal data; don't touch the map itself!
			//
	        if (cachedChanges.isEmpty())
	        {
	        	minChangeNumberInMap = 0;
	        	maxChangeNumberInMap = 0;
	        }
	        else
	        {
	        	// The map is in reverse order, so the last key is the smallest and the first key the largest
	        	//
	        	minChangeNumberInMap = cachedChanges.lastKey();
	        	maxChangeNumberInMap = cachedChanges.firstKey();
	        }
		}
	}

	/**
	 * When deleteException is true, this member function is being called from deleteChanges().
	 * It is intended to provide specialized logic for the deleteChanges method specifically
	 * so that we can filter out the changes to a request set.
	 * @param options
	 * @param deleteException
	 * @return
	 * @throws PersistenceException 
	 */
	private Change[] queryEx(ChangelistTransactionOptions options, boolean deleteException) throws PersistenceException
	{
		// The caller holds a lock. Results are newest first: cached changes, then the older ones
		// from the database. The two never overlap, because persisting clears the map.
		List<Change> ret = new ArrayList<Change>();
		
		// We must test for the Since option first so that it will be the default
		// option if the same URL parameters for both Since and First/Last are
		// submitted.
		//
		if (options.getPivotChangeNumber() != null)
		{
			boolean finished = false;
			
			// Main data will be contained in the cached map
			for (Change change : cachedChanges.values())
			{
				// Test beginning of range firstChange field:
				if (change.getChangeNumber() <= options.getPivotChangeNumber())
				{
					finished = true;
					break;
				}
				else
				{
					ret.add(change);
				}
					
				// Test last rangeDepth field:
				if (options.getPivotLastNChanges() != null && ret.size() >= options.getPivotLastNChanges())
				{
					finished = true;
					break;
				}
			}
			
			// Data may also be in the database table...
			// If we have not reached the end of our range, then we need to evaluate this table to complete it
	        // Note that we don't worry about what the CURRENTLY max change number is in the cache..
	        // If we we asked the system for a certain range, we are going to serve up that range deterministically.
	        // This solves the problem where the last data in the cache changes before we can request it. This
	        // will never be an issue with the database, since we can modify the *latest* change in the DB only!!!
	        //
			if (!finished && useDatabase)
			{
				ret.addAll(persistor.getCommonQueriesIF().getChangesGreaterThanChangeNumber(
							options.getPivotChangeNumber()));
			}
		
		}
		else if (options.getPivotLastNChanges() != null)
		{
			boolean finished = false;
			
			// Main data will be contained in the cached map
			for (Change change : cachedChanges.values())
			{
				if (ret.size() >= options.getPivotLastNChanges())
				{
					finished = true;
					break;
				}
				else
				{
					ret.add(change);
				}
			}
		
			// If we have not reached the end of our range, then we need to evaluate this table to complete it
	        // Note that we don't worry about what the CURRENTLY max change number is in the cache..
	        // If we we asked the system for a certain range, we are going to serve up that range deterministically.
	        // This solves the problem where the last data in the cache changes before we can request it. This
	        // will never be an issue with the database, since we can modify the *latest* change in the DB only!!!
	        //
			if (!finished && useDatabase)
			{
				// Example: N = 8 with 5 cached changes asks the database for the 3 latest.
				ret.addAll(persistor.getCommonQueriesIF().getLatestChanges(options.getPivotLastNChanges() - ret.size()));
			}
			
		}
		else if (!deleteException) // If not a call for deleteChanges(), then return everything we've got!
		{
			// Main data will be contained in the cached map
			for (Change change : cachedChanges.values())
			{
				ret.add(change);
			}
			
			// Also need to add the contents of the database table
			if (useDatabase)
			{
				ret.addAll(persistor.getCommonQueriesIF().getAllChanges());
			}
		}

		return (Change[])ret.toArray(new Change[0]);
	}
	
	/**
	 * The caller holds the write lock. When changes are cached in memory, the log row is what lets
	 * checkpointLog recover them after a crash before persistChanges.
	 */
	private void cacheChange(Change change) throws PersistenceException
	{
        int changeNumber = change.getChangeNumber();

        // First, handle the cached changes
        //
        if (cacheInMemory) // then we actually need to updated our cached changes map
        {
        	// Start by adjusting our key statistics
        	//
			if (0 == minChangeNumberInMap || changeNumber < minChangeNumberInMap)
			{
				minChangeNumberInMap = changeNumber;
			}
			if (0 == maxChangeNumberInMap || changeNumber > maxChangeNumberInMap)
			{
				maxChangeNumberInMap = changeNumber;
			}
			
			cachedChanges.put(changeNumber, change);

			// Now, handle the database update (if we're using the DB).
			//
			if (useDatabase)
			{
				// Insert our information into the the table negotiating database events
				//
				try
				{
					PreparedStatement ps = persistor.getSessionIF().getCurrentSession().connection().prepareStatement(
								"insert into changelist_log (id, guid, ctype, edefname, cdate, eversion) values (?, ?, ?, ?, ?, ?)");

					try
					{
						ps.setInt(1, change.getChangeNumber());
						ps.setString(2, change.getEntityGuid());
						ps.setString(3, change.getChangeType());
						ps.setString(4, change.getEntityDefName());
						// The date string is always set by createChange, and it is parsed back
						// here to store an SQL timestamp.
						ps.setTimestamp(5, new Timestamp(ISO8601.stringToDate(change.getChangeDateString()).getTime()));
						ps.setInt(6, change.getEntityVersion());
						
						int rowsUpdated = ps.executeUpdate();
						// The insert must add exactly one row; anything else is treated as
						// failure.
						if (rowsUpdated != 1)
						{
							throw new InternalDatabaseException("Unable to insert new change into change cache log");
						}
					}
					finally
					{
						ps.close();
					}
				}
				catch (SQLException e)
				{
					// If we receive one of these exceptions, then our entire transaction is potentially
					// aborted and should be rolled back...
					//
					persistor.getUtilsIF().isRetryableException(e);
					
					throw new InternalDatabaseException("Unable to insert new change into change cache log", e);
				}
			}
        }
		else if (useDatabase) // we are simply writing directly into the changelist table...
		{
			persistor.getCrudIF().createChange(change, null);
		}
    }
	
	/**
	 * Note: remember that this is only called from startup().
	 * Perform table checkpointing in order to ensure that any pending changes
	 * that were not properly committed to the change table at shutdown time are
	 * properly committed at startup. Method should only be effective when using
	 * the database change log.
	 * @throws PersistenceException
	 */
	private void checkpointLog() throws PersistenceException
	{
		// Select the logged changes that are missing from the changelist table
		//
    	final String checkpointQuery = new String("select id, guid, ctype, edefname, cdate, eversion from changelist_log where id not in (select id from changelist)");
    	
		try
		{
			Statement stmt = persistor.getSessionIF().getCurrentSession().connection().createStatement();

			try
			{
				ResultSet rs = stmt.executeQuery(checkpointQuery);
				try
				{
					while (rs.next())
					{
						Change change = new Change();
						
						change.setChangeNumber(rs.getInt(1));
						change.setEntityGuid(rs.getString(2));
						change.setChangeType(rs.getString(3));
						change.setEntityDefName(rs.getString(4));
						// The stored timestamp is turned back into the ISO8601 string form that
						// Change carries.
						change.setChangeDateString(ISO8601.dateToString(rs.getTimestamp(5)));
						change.setEntityVersion(rs.getInt(6));
						
						// Note: this will now insert changes into the changelist table!
						persistor.getCrudIF().createChange(change, null);
					}
				}
				finally
				{
					rs.close();
				}
			}
			finally
			{
				stmt.close();
			}
		}
		catch (SQLException e)
		{
			throw new InternalDatabaseException("Unable to query change cache log", e);
		}
    }
	
	private void assertSuccessfulStartup() throws InternalDatabaseException
	{
		if (!succesfulStartup)
		{
			throw new InternalDatabaseException("ChangesManager startup failed. Check log for error(s).");
		}
	}
	
	/**
	 * One per thread through the ThreadLocal. A min and max of 0 mean the list is empty.
	 */
	private class UncommittedChangeList
	{
		private List<Change> changeList = null;
		
		// Internal data statistics for the change list within this current transaction:
        private int minChangeNumberInList;
		private int maxChangeNumberInList;
		
		public UncommittedChangeList()
		{
			clear();
		}
		
		public void clear()
		{
			changeList = new ArrayList<Change>();
			
			// Reset internal data
			minChangeNumberInList = 0;
			maxChangeNumberInList = 0;
		}
		
		public int getNumberOfChanges()
		{
			return changeList.size();
		}
		
		/**
		 * Returns the live list. clear() swaps in a new list rather than emptying this one.
		 */
		public List<Change> getChanges()
		{
			return changeList;
		}
		
		public void addChange(Change change)
		{
			int changeNumber = change.getChangeNumber();

			if (0 == minChangeNumberInList || changeNumber < minChangeNumberInList)
			{
				minChangeNumberInList = changeNumber;
			}
			if (0 == maxChangeNumberInList || changeNumber > maxChangeNumberInList)
			{
				maxChangeNumberInList = changeNumber;
			}
			changeList.add(change);
		}
	}
}

package dalveza.portfolio.session;

import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.util.UUID;
import dalveza.portfolio.server.dto.CatalogPermissions;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.server.manager.QueryCacheManager;
import dalveza.portfolio.server.service.ServiceUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.PortfolioLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Maintains a map of active sessions
 * 
 */
public class SessionFactory {

	
	/**
	 * Types for session
	 */
	public enum SessionType {
		/**
		 * A regular login session; this is the only type that uses a "seat".
		 */
		Regular,

		/**
		 * An admin session.
		 */
		Admin,

		/**
		 * An authenticated session that is not "seated".
		 */
		AuthenticatedNonseated,

		/**
		 * A non-authenticated session that still has a session ID and is
		 * mapped to a username.
		 */
		NonAuthenticated,

		/**
		 * A special case for sessions with no logged in user.
		 */
		Anonymous;
		/**
		 * Convenience method to determine if the session type is
		 * of a type that gets a seat.
		 */
		public static boolean isSeatedType(SessionType type) {
			// Regular is the only seated type. A null type yields false rather than throwing.
			return Regular.equals(type);
		}

	}

	/**
	 * Static server-lifetime of this factory.
	 */
	static private final SessionFactory SESSION_FACTORY = new SessionFactory();

	/**
	 * The default session timeout in MS
	 */
	static private final long DEFAULT_SESSION_TIMEOUT;
	
	
	// cache the default session timeout value
	static {
		long value;
		try{
			// The preference is in milliseconds. Long.parseLong also throws NumberFormatException
			// for null, so a missing preference falls back to 900000 ms (15 minutes). Other
			// exceptions are not caught here and fail class initialisation.
			value = Long.parseLong(new PreferencesManager().getDefaultPreference("session.inactivity.timeout")); 
		}catch(NumberFormatException nfe){
			// assume 15 mins
			value = 900000L;
		}
		DEFAULT_SESSION_TIMEOUT = value;
	}
	
	/**
	 * Two indexes over the same sessions: one by session id, one by lowercase user name. Both are
	 * guarded by this factory's lock, and newSession and invalidateSession update them together.
	 */
	private Map<String, Session> activeSessions= new HashMap<String, Session>();
	private Map<String, List<Session>> userSessions = new HashMap<String, List<Session>>();

	/**
	 * for keeping track of how many active seats have been created. It's purely an informational counter.
	 */
	static private AtomicInteger seatCount = new AtomicInteger(0);
	
	// singleton, no ctor access.
	private SessionFactory() {
	}
	
	/**
	 * Returns the single instance of the factory.
	 */
	public static SessionFactory getInstance() {
		return SESSION_FACTORY;
	}

	/**
	 * 
	 * Represents catalog-specific data that is stored per-session
	 */
	public static class CatalogData {
		Set<UserPermission> permissions = new HashSet<UserPermission>();
	}
	
	
	/**
	 * 
	 * Represents a client session with the server. Tracks credentials and
	 * properties that can be modified on a per-session basis.
	 */
	static public class Session {
		Session(String sessionId, String userName, String password,
				SessionType type) {
			this.sessionId = sessionId;
			// Names are stored lowercased so lookups ignore case. A null userName throws
			// NullPointerException here.
			userNameLowerCase = userName.toLowerCase();
			this.password = password;
			this.type = type;
			// Every session starts at the default; setInactivityTimeout may only shorten it.
			this.inactivityTimeout = DEFAULT_SESSION_TIMEOUT;
		}

		String sessionId;
		String userNameLowerCase;
		String password;
		Map<String, CatalogData> catalogPermissions = null;
		SessionType type;
		private long inactivityTimeout;
		int permissionChangeNumber = 0;
		
		/**
		 * Set at construction and refreshed by validate; expiry is measured from this time.
		 */
		long lastActivity = System.currentTimeMillis();
		
		/**
		 * Returns the id of this session
		 */
		public String getSessionId() {
			return sessionId;
		}
		
		/**
		 * Returns the user name associated with this session (lowercase)
		 */
		public String getUsernameLowerCase() {
			return userNameLowerCase;
		}
		
		/**
		 * Gets the amount of time in milliseconds the session can be inactive 
		 * before terminating automatically.  
		 */
		public long getInactivityTimeout() {
			return inactivityTimeout;
		}
			
		/**
		 * Sets the amount of time in milliseconds the session can be inactive 
		 * before terminating automatically.  The seconds parameter is converted to
		 * milliseconds before storing it.
		 * <p>
		 * The timeout value cannot be larger than DEFAULT_SESSION_TIMEOUT.
		 *  
		 * @param timeout  The new timeout value to be set for this session (in seconds).
		 * @throws dalveza.portfolio.util.DamEspException  Thrown if the new timeout value is 
		 * invalid (less than or equal to 0 or greater than the default timeout value).
		 */
		public void setInactivityTimeout(long timeout)
				throws DamEspException {
			
			// check for valid timeout value (> 0)
			long t = timeout * 1000L;
			// Seconds are converted before checking. 600 gives 600000 ms, which is accepted when
			// the default is 900000. Zero or a negative value is rejected.
			if (0 >= t) {
				throw new DamEspException(FaultCode.InvalidParameters, "The session timeout must be a positive number.");
			}
			
			// check for valid timeout value (<= DEFAULT_SESSION_TIMEOUT)
			if (t > DEFAULT_SESSION_TIMEOUT) {
				throw new DamEspException(FaultCode.InvalidParameters, "The session timeout specified is too large. It cannot exceed the default session timeout.");
			}
			
			// store timeout value for the session in milliseconds
			inactivityTimeout = t;
		}
		
		
		/**
		 * @return the credentials associated with this session.
		 * <p>
		 * The credentials are stored against the "esp default all-users"
		 * group. The credentials.esp.loginID attribute contains the sessionId.
		 */
		public Credentials getCredentials() {
			// Built fresh on each call from the session's fields. The loginID attribute carries
			// the session id, which getSessionForCredentials reads back to find this session.
			Credentials creds = new Credentials();
			Attribute name = new Attribute("credentials.esp.user.name",
					userNameLowerCase);
			Attribute pass = new Attribute("credentials.esp.password", password);
			Attribute group = new Attribute("credentials.esp.group.name", "esp.default.all-users");
			Attribute session = new Attribute("credentials.esp.loginID",
					sessionId);
			creds.addOrReplaceAttribute(name);
			creds.addOrReplaceAttribute(pass);
			creds.addOrReplaceAttribute(group);
			creds.addOrReplaceAttribute(session);
			return creds;
		}
		
		private synchronized void updatePermissionsMap(Set<CatalogPermissions> perms) {
			// The new map is built completely and then assigned in one step, so a reader holding
			// an old map reference never sees a half-filled one. A repeated catalog id keeps the
			// last entry.
			Map<String,CatalogData> permMap = new HashMap<String,CatalogData>();
			for (CatalogPermissions cp: perms) {
				CatalogData cd = new CatalogData();
				UserPermission[] enabledPerms = cp.getEnabledPermissions();
				for(UserPermission perm: enabledPerms){
					cd.permissions.add(perm);
				}
				permMap.put(cp.getCatalogId(), cd);
			}
			this.catalogPermissions = permMap;
		}
		
		/**
		 * Simply populates the catalog permissions if it's not already populated and
		 * returns the permissions map.
		 */
		private synchronized Map<String,CatalogData> ensureCatalogPermissions(boolean isInEJB) throws DamEspException{
			if(this.catalogPermissions == null){
				if(isInEJB){
					Set<CatalogPermissions> perms = ManagerUtils.getCatalogPermissions(getCredentials());
					this.updatePermissionsMap(perms);
				}else{
					try {
						// The facade's return value is not assigned here, so catalogPermissions
						// can still be null after this method returns; callers check for that.
						ServiceUtils.getAssetFacade().getCatalogPermissions(this.sessionId);
					} catch (EspException e) {
						throw DamEspException.damEspExceptionForEspException(e);
					} catch(Exception e){
						throw DamEspException.damEspExceptionForException(e);
					}
				}
			}
			return this.catalogPermissions;
		}
		
		/**
		 * Invalidates catalog permissions for this session. The next 
		 * access of catalog permissions will refresh them from the server
		 * @param catalogs the catalogs whose permissions changed; null means all catalogs
		 */
		public synchronized void invalidateCatalogPermissionCache(Set<String> catalogs){
			if (this.catalogPermissions==null)
				return;

			boolean doInvalidate=false;

			if (catalogs != null) {
				// The cache is dropped only when it holds at least one of the named catalogs, so
				// an empty set never invalidates. A null set drops it unconditionally.
				Set<String> cachedCatalogs = catalogPermissions.keySet();
				for (String cat : cachedCatalogs) {
					if (catalogs.contains(cat)) {
						doInvalidate = true;
						break;
					}
				}
			} else {
				doInvalidate = true;
			}

			if (doInvalidate) {
				// Incremented only when cached data is actually discarded, never when the cache
				// was already empty.
				this.permissionChangeNumber++;
				this.catalogPermissions = null;
			}
		}
		
		/**
		 * Returns the cached set of CatalogPermissions or refreshes if necessary.
		 * @throws EspException 
		 */
		public synchronized Set<CatalogPermissions> getCatalogPermissions(boolean isInEJB) throws EspException {
			ensureCatalogPermissions(isInEJB);
			
			if(this.catalogPermissions == null){
				return null; // unlikely but....
			}
			// Builds new CatalogPermissions objects from the cache, so callers that change them
			// cannot alter the cached sets.
			Set<CatalogPermissions> perms = new HashSet<CatalogPermissions>();
			Set<String> keys = catalogPermissions.keySet();
			for(String catalogId:keys){
				CatalogPermissions permset = new CatalogPermissions();
								
				permset.setCatalogId(catalogId);
				permset.setEnabledPermissions((UserPermission[])catalogPermissions.get(catalogId).permissions.toArray(new UserPermission[0]));
				perms.add(permset);
			}
			return perms;
		}
		
		public synchronized boolean hasCatalogAccess(String catalogId,boolean isInEJB) throws EspException{
			ensureCatalogPermissions(isInEJB);
			if(this.catalogPermissions == null){
				// unlikely
				return false;
			}
			// Any cached entry grants access, even one with no enabled permissions.
			return null != catalogPermissions.get(catalogId); 
		}
		
		
		/**
		 * Gets the permissionChangeNumber, which is a counter that is
		 * incremented every time the catalog permissions cache for the associated
		 * session gets dumped.
		 */
		public int getPermissionChangeNumber() {
			return this.permissionChangeNumber;
		}
		
		/**
		 * Convenience method find out if the user is the ultimate authority...over all catalogs, etc.
		 */
		public boolean isAdmin() throws EspException {
			// Matches only the user name administrator, in any letter case, because the stored
			// name is lowercased.
			return "administrator".equals(this.userNameLowerCase);
		}
				
		/**
		 * Convenience method find out if the user is an "Administer Catalog"
		 * user or administrator.
		 */
		public boolean isCatalogAdmin(boolean isInEjb) throws EspException {
			 if (this.isAdmin())
				 return true;
			 
			Set<CatalogPermissions> perms = this.getCatalogPermissions(isInEjb);
			if (null == perms || 0 == perms.size())
				return false;
			for (CatalogPermissions perm : perms) {
				// Catalogs that have no enabled permissions are skipped. Catalogs are
				// visited in HashSet order.
				UserPermission[] userPerms = perm.getEnabledPermissions();
				if (null == userPerms || 0 == userPerms.length)
					// insufficient permissions.
					continue;
				for (UserPermission userPerm : userPerms) {
					// if the user actually has this right, we're done..otherwise, keep checking...
					if (UserPermission.canAdministerCatalog == userPerm)
						return true;
				}
			}

			return false;
		}
		
		
		/**
		 * Returns true if this session has permissions in the given 
		 * catalog-specific data that includes all items in perms.
		 * @param perms
		 * @param cd
		 * @return true if catalog data contains all permissions in perms
		 */
		private boolean hasPermissionsForCatalogData(UserPermission[] perms, CatalogData cd) {
			boolean result = false;
			// A missing catalog (null cd) yields false. An empty perms array yields true for any
			// cached catalog.
			if(cd!=null){
				result = true;
				for(UserPermission perm: perms){
					if(!cd.permissions.contains(perm)){
						result = false;
						break;
					}
				}
			}
			return result;
		}
		
		
		/**
		 * Checks the cached permissions (or refreshes if necessary) to see if
		 * this session has permission to do the specified task
		 */
		public boolean hasPermissions(String catalogId,UserPermission[] perms,boolean isInEJB) throws EspException {
			boolean result = false;
			// The returned map is used outside the session lock. updatePermissionsMap replaces the
			// map instead of editing it, and invalidation only clears the field, so this reference
			// stays consistent.
			Map<String, CatalogData> permMap = ensureCatalogPermissions(isInEJB);
			if(permMap == null){
				return false;
			}
			if(catalogId == null){
				// need to check every catalog for the permissions
				for(Map.Entry<String,CatalogData> entry:permMap.entrySet()){
					result = this.hasPermissionsForCatalogData(perms, entry.getValue());
					if(result){
						break;
					}
				}
			// requested a particular catalog
			}else{
				CatalogData cd = (CatalogData)permMap.get(catalogId);
				result = this.hasPermissionsForCatalogData(perms, cd);
			}
			return result;
		}
		
		 /**
		  * Checks the cached permissions (or refreshes if necessary) to see if
		  * this session has a particular permission.
		  */
		public boolean hasPermission(String catalogId, UserPermission perm,boolean isInEJB) throws EspException{
			return hasPermissions(catalogId, new UserPermission[]{perm},isInEJB);
		}
		
		/**
		 * This method gets the cached list of catalogIds (or refreshes if necessary) 
		 * to which this user has at least some rights
		 */
		public Set<String> listCatalogIds(boolean isInEJB) throws DamEspException {
			Map<String, CatalogData> permMap = ensureCatalogPermissions(isInEJB);
			if(permMap == null){
				return null;
			}
			// This is the key set of the cached map itself, not a copy. The result is null when
			// permissions were not loaded.
			return permMap.keySet();
		}
		
		@Override
		public boolean equals(Object obj) {
			// Equality uses user name, password and type only. Session id and activity time are
			// ignored, so two logins of the same user and type compare equal. hashCode leaves out
			// type, which still gives equal sessions equal hash codes.
			if (this == obj)
				return true;

			if (!(obj instanceof Session))
				return false;
			Session that = (Session) obj;
			String thisUserName = this.userNameLowerCase;
			String thatUserName = that.userNameLowerCase;

			if (thisUserName == null) {
				if (thatUserName != null)
					return false;
			} else if (!thisUserName.equals(thatUserName)) {
				return false;
			}

			String thisPassword = this.password;
			String thatPassword = that.password;
			if (thisPassword == null) {
				if (thatPassword != null)
					return false;
			} else if (!thisPassword.equals(thatPassword)) {
				return false;
			}

			if (this.type != that.type)
				return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = 17;

			if (this.userNameLowerCase != null)
				result = 37 * result + this.userNameLowerCase.hashCode();
			if (this.password != null)
				result = 37 * result + this.password.hashCode();

			return result;
		}
	}

	private void checkUserName(String userName) throws IllegalArgumentException {
		if (null == userName || 0 == userName.length())
			throw new IllegalArgumentException("userName cannot be null or empty");
	}

	/**
	 * Creates a new session from userName and password.
	 * 
	 * @param userName
	 * @param password
	 * @param type
	 * @return the id of a new session in the factory's currently active sessions
	 *         associated with userName and password.
	 */
	public synchronized String newSession(String userName, String password,
			SessionType type) {
		
		checkUserName(userName);
		
		// The session is registered in activeSessions, the seat count and the per-user list under
		// one lock, so the three stay in step.
		String newSessionId = new UUID().toString();
		Session session = new Session(newSessionId, userName, password, type);
		this.activeSessions.put(newSessionId, session);
		
		// Only Regular sessions take a seat; invalidateSession decrements the count for the same
		// type.
		if (SessionType.isSeatedType(type))
			SessionFactory.seatCount.incrementAndGet();
		
		List<Session> uSessions = this.userSessions.get(session.getUsernameLowerCase());
		if (uSessions == null) {
			uSessions = new ArrayList<Session>();
			this.userSessions.put(session.getUsernameLowerCase(),uSessions);
		}
		uSessions.add(session);
		
		if (PortfolioLog.isInfoEnabled())
			PortfolioLog.info("new session created: userName="+ userName + ", sessionId=" + newSessionId);
		
		return newSessionId;
	}

	/**
	 * 
	 * @param username
	 * @return a new or existing non-authenticated session. The old session's
	 *         "last activity" time is updated.
	 */
	public synchronized String getNonAuthenticatedSession(String username) {
		try {
			// A null or empty name returns null here, where newSession would throw.
			checkUserName(username);
		} catch (Exception e) {
			return null;
		}
		String result = null;
		// An existing live non-authenticated session is reused and its activity time refreshed.
		// Otherwise a new one is created with no password. Expired sessions of this user are
		// removed during the lookup.
		Session session = this.getExistingSessionOfType(username,SessionType.NonAuthenticated);
		if (session != null) {
			// act as if something happened
			session.lastActivity = System.currentTimeMillis();
			result = session.getSessionId();
		} else {
			result = this.newSession(username, null, SessionType.NonAuthenticated);
		}

		return result;
	}

	/**
	 * 
	 * @return the number of active seats that have been dished out.
	 */
	public int getSeatCount() {
		// Expired sessions are removed first so the count covers only live seats.
		this.clearExpiredSeats();
		return SessionFactory.seatCount.get();
	}
	
	/**
	 * @return the default session timeout in milliseconds.
	 */
	public long getDefaultSessionTimeout(){
		return DEFAULT_SESSION_TIMEOUT;
	}
	
	/**
	 * Removes the Session associated with sessionId if such a session exists.
	 */
	public synchronized boolean invalidateSession(String sessionId) {
		if (PortfolioLog.isDebugEnabled())
			PortfolioLog.debug("invalidating session: " + sessionId);
		
		// The query cache entry is dropped even when the id is not a known session.
		QueryCacheManager.removeSession(sessionId);

		Session session = this.activeSessions.remove(sessionId);
		if (session != null) {
			if (SessionType.isSeatedType(session.type))
				SessionFactory.seatCount.decrementAndGet();
			
			List<Session> uSessions = this.userSessions.get(session.userNameLowerCase);
			if (uSessions != null) {
				for (Iterator<Session> it = uSessions.iterator(); it.hasNext();) {
					if (it.next() == session) {
						it.remove();
						break;
					}
				}
			}
		}
		
		return session != null;
	}

	/**
	 * Tests whether the session described by session is currently valid.
	 */
	private boolean isValid(Session session) {
		// may want to check nulls at some point.
		return session.lastActivity + session.getInactivityTimeout() > System.currentTimeMillis();
	}

	/**
	 * 
	 * @param sessionId
	 */
	// even though the method is a mixture of read/write operations
	// it's easier to this way so iterators and this don't need to be synchronized blocks.
	public synchronized void validate(String sessionId)
			throws InvalidCredentialsException {
		
		boolean isValid = true;
		// A null id also ends up as not found, because HashMap accepts a null key.
		Session session = this.activeSessions.get(sessionId);
		if (session== null)
			isValid = false;
		
		// A session found to be expired is removed at once. The check is strict: with lastActivity
		// 1000000 and a 900000 ms timeout, the session is valid until the clock reaches 1900000.
		if (isValid && !isValid(session)) {
			invalidateSession(sessionId);
			isValid = false;
		}

		// Each successful validation restarts the inactivity window, so the timeout counts from
		// the last use.
		if (isValid)
			session.lastActivity = System.currentTimeMillis();

		if (!isValid)
			throw new InvalidCredentialsException( "session-id is invalid or expired.");
	}

	/**
	 * @return session
	 */
	private Session getSessionInternal(String sessionId)
			throws InvalidCredentialsException {
		if (null == sessionId)
			throw new InvalidCredentialsException("sessionId cannot be null.");
		Session session = this.activeSessions.get(sessionId);
		return session;
	}

	/**
	 * 
	 * @param sessionId
	 * @return a reference to the session in the SessionFactory instance
	 *         identified by sessionId.
	 * @exception throws
	 *                an InvalidCredentialsException if sessionId does not
	 *                correspond to an existing session or if the session has
	 *                expired due because of inactivity.
	 */
	public synchronized Session getSession(String sessionId)
			throws InvalidCredentialsException {
		// Throws for a null id, then validate throws for an unknown or expired id, so a normal
		// return always carries a live session. Both run under one lock, so the session cannot be
		// invalidated between the two calls.
		Session session = getSessionInternal(sessionId);
		validate(sessionId);
		return session;
	}

	/**
	 * 
	 * @param sessionId
	 * @return null if this session does not exist or is invalid. Otherwise
	 *         returns the associated username.
	 */
	public String getUserNameForSessionId(String sessionId) {
		try {
			// Missing or expired sessions arrive as exceptions from getSession and are turned into
			// null by the catch.
			Session session = getSession(sessionId);
			if (null == session)
				return null;
			return session.userNameLowerCase;
		} catch (InvalidCredentialsException e) {
			return null;
		}
	}

	
	private synchronized Session getExistingSessionOfType(String username, SessionType type) {
		
		if(username != null){
			// Keys in userSessions are lowercase, so the name is folded to match. A null name
			// finds no list and returns null.
			username = username.toLowerCase();
		}
		List<Session> uSessions = this.userSessions.get(username);
		if (uSessions == null) {
			return null;
		}
		Session result = null;
		List<Session> invalidSessions = new ArrayList<Session>();
		
		for (Session session: uSessions) {
			if (!this.isValid(session)) {
				invalidSessions.add(session);
				continue;
			}
			if (type.equals(session.type)){
				result= session;
				// The search stops at the first match, so expired sessions listed after it are not
				// removed on this call.
				break;
			}
		}

		// invalidated after the loop so the list is not modified while iterating.
		for (Session session: invalidSessions) {
			this.invalidateSession(session.sessionId);
		}
		
		return result;

	}
	
	/**
	 * 
	 * @param username
	 * @param type
	 * @return true if a session exists of the associated type
	 */
	public synchronized boolean hasSessionOfType(String username, SessionType type) {
		return this.getExistingSessionOfType(username, type) != null;
	}

	/**
	 * 
	 * @param sessionId
	 * @return null if session is invalid or not found.
	 * @throws InvalidCredentialsException
	 */
	public Credentials getCredentialsForSessionId(String sessionId) throws InvalidCredentialsException {
		Session session = this.getSession(sessionId);
		if (session != null)
			return session.getCredentials();
		return null;
	}
	
	/**
	 * Attempts to look up session from credentials. Can return null if
	 * the credentials have a null sessionID, or the sessionID is invalid.
	 */
	public Session getSessionForCredentials(Credentials creds) throws InvalidCredentialsException {
		String sessionId = creds.getValueForKey("credentials.esp.loginID");
		if (sessionId == null)
			return null;
		return getSession(sessionId);
	}
	
	/**
	 * Creates an anonymous session for the specified session id.
	 */
	public static Session createAnonymousSession(String sessionId) {
		// This session is not registered with the factory and takes no seat. The session id
		// doubles as the user name, lowercased.
		return new Session(sessionId, sessionId, null, SessionType.Anonymous);
	}
	
	/**
	 * Attempts to invalidate catalog-level data in any appropriate sessions. If
	 * session(s) don't have catalog-level data cached, no action is taken.  
	 * @param catalogs the catalogs whose permissions changed; null means all catalogs
	 * @param users null means "all users."
	 */
	public void invalidateCatalogDataCache(Set<String> catalogs, Set<String> users) {
		// the sessions are collected into a separate list so the invalidations
		// don't happen while iterating over the active sessions map.
		Set<String> lowerCaseUsers = null;
		if (users != null) {
			// User names are lowercased to match the stored session names.
			lowerCaseUsers = new HashSet<String>();
			for(String s: users){
				lowerCaseUsers.add(s.toLowerCase());
			}
		}
		
		List<Session> sessionsToProcess = new ArrayList<Session>();
		// Only the snapshot is taken under the factory lock. Each session's own lock is taken
		// afterwards, so this method never holds both locks at once.
		synchronized (this) {
			Set<Map.Entry<String, Session>> sessions = this.activeSessions.entrySet();
			for (Map.Entry<String, Session> entry : sessions) {
				if (lowerCaseUsers != null) {
					if (!lowerCaseUsers.contains(entry.getValue().getUsernameLowerCase()))
						continue;
				}
				sessionsToProcess.add(entry.getValue());
			}
		}
		
		for (Session session : sessionsToProcess) {
			session.invalidateCatalogPermissionCache(catalogs);
		}
	}

	/**
	 * Clears out expired seats
	 */
	private synchronized void clearExpiredSeats() {
		// iterate over a copy, since invalidateSession removes from activeSessions.
		HashMap<String, Session> sessionsCopy= new HashMap<String, Session>(this.activeSessions);
		for (Session session : sessionsCopy.values()) {
			// Removes every expired session, seated or not.
			if (!isValid(session) )
				invalidateSession(session.getSessionId());
		}
	}

	/**
	 * Gets a list of all users with seated sessions.
	 */
	public synchronized List<String> listUsersWithSeatedSessions() {
		ArrayList<String> result = new ArrayList<String>();
		Collection<Session> values = this.activeSessions.values();
		for (Session session : values) {
			// A user with several seated sessions appears once per session. Expired sessions are
			// not pruned first.
			if (SessionType.isSeatedType(session.type))
				result.add(session.getUsernameLowerCase());
		}
		return result;
	}

		
}

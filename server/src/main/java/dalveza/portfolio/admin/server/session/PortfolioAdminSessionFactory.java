package dalveza.portfolio.admin.server.session;

import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.util.UUID;
import dalveza.portfolio.util.PortfolioLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PortfolioAdminSessionFactory
{

  /**
   * Session Types
   */
  public enum SessionType { Regular, Admin, Identity }
  
  /**
   * Session Factory
   */
  private static final PortfolioAdminSessionFactory SESSION_FACTORY = new PortfolioAdminSessionFactory();

  /**
   * Session Timeout
   */
  private static final long DEFAULT_SESSION_TIMEOUT;

  static {
    long value;
    try {
      // Long.parseLong also throws NumberFormatException on a null preference, so a missing
      // setting falls back to the default below.
      value = Long.parseLong(new PreferencesManager().getDefaultPreference("session.inactivity.timeout"));
    } catch (NumberFormatException nfe) {
      PortfolioLog.debug("Could not get sessionInactivity from preferences, using default value.", nfe);
      // The timeout is in milliseconds: 15 * 60 * 1000 = 900000, which is fifteen minutes.
      value = 15 * 60 * 1000;
    }
    DEFAULT_SESSION_TIMEOUT = value;
  }

  /**
   * Active Sessions
   */
  private Map<String, Identity> activeSessions =
    Collections.synchronizedMap(new HashMap<String, Identity>()); // sessionId -> Identity
  
  /**
   * Last Activity
   */
  private Map<String, Long> lastActivity = 
    Collections.synchronizedMap(new HashMap<String, Long>());     // sessionId -> Long
  
  /**
   * Session Ids (by type)
   */  
  private Map<SessionType, List<String>> sessionIdsByType =
    Collections.synchronizedMap(new HashMap<SessionType, List<String>>());  // sessionType -> sessionIds
  
  /**
   * Constructors
   */
  private PortfolioAdminSessionFactory() { }
  /**
   * The single instance is created when the class loads, after the timeout above is set.
   */
  public static PortfolioAdminSessionFactory getInstance() { return SESSION_FACTORY; }
  
  /**
   * @param type
   * @return sessionIdList
   */
  private List<String> getSessionIdListByType(SessionType type) {
    // Lists are created on first use and are synchronized, because callers add and remove ids
    // through them directly.
    List<String> result = sessionIdsByType.get(type);
    if (null == result) {
      result = Collections.synchronizedList(new ArrayList<String>());
      sessionIdsByType.put(type, result);
    }
    return result;
  }
  
  /**
   * Creates a new administrative session for the given userName and password
   * @return session-id (a UUID value)
   * @throws IllegalArgumentException if userName is null or empty
   */
  public String newSession(String userName, String password, SessionType type)
  {
    if (null == userName || 0 == userName.length()) {
      throw new IllegalArgumentException("userName cannot be null or empty");
    }

    // create session id -> user name mapping
    String newSessionId = new UUID().toString();
    // The identity, activity time and type list entry are always written together. isValid unboxes
    // the activity time for any id found here.
    activeSessions.put(newSessionId, new Identity(userName, password, type));
    lastActivity.put(newSessionId,System.currentTimeMillis());
    List<String> sessions = getSessionIdListByType(type);
    sessions.add(newSessionId);
    
    if (PortfolioLog.isDebugEnabled()) {
      PortfolioLog.debug("new session created: userName=" + userName);
    }
    
    return newSessionId;
  }

  /**
   * Adds a predefined session id
   * @pre session id does not already exist
   * @pre sessionId/type != null
   * @pre 0 < userName.length
   * @param sessionId - predefined ID
   * @param userName - user name for this session
   * @param type
   */
  public void addSession(String sessionId, String userName, String password, SessionType type)
  {
    if (null == userName || 0 == userName.length()) {
      throw new IllegalArgumentException("userName cannot be null or empty");
    }

    // The id must not already exist. Otherwise the identity is replaced, but the id is added to
    // the type list a second time.
    activeSessions.put(sessionId, new Identity(userName, password, type));
    lastActivity.put(sessionId,System.currentTimeMillis());
    List<String> sessions = getSessionIdListByType(type);
    if (PortfolioLog.isDebugEnabled()) {
      PortfolioLog.debug("new session created: userName=" + userName);
    }
    sessions.add(sessionId);
   }
  
  /**
   * Invalidates a session
   * @param sessionId the session UUID to invalidate
   * @return true if the session existed and has been successfully invalidated
   */
  public boolean invalidateSession(String sessionId)
  {
    if (PortfolioLog.isDebugEnabled()) {
      PortfolioLog.debug("invalidating session");
    }

    // Look up the type before removing the identity, since the type is needed to find the list
    // that holds this id.
    Identity i = activeSessions.get(sessionId);
    if (null != i) {
      List<String> sessions = getSessionIdListByType(i.type);
      sessions.remove(sessionId);
    }
    lastActivity.remove(sessionId);
    // Returns true only if an identity was actually removed. The activity entry is dropped in
    // either case.
    return null != activeSessions.remove(sessionId);
  }
  
  /**
   * Invalidates all sessions of the given type
   */
  public void invalidateSessions(SessionType type)
  {
    List<String> sessions = getSessionIdListByType(type);
    List<String> copy = new ArrayList<String>();
    copy.addAll(sessions);
    // Iterate over a copy, because invalidateSession removes each id from the same list and would
    // otherwise break the iteration.
    for (String s : copy) {
      invalidateSession(s);
    }
  }
  
  /**
   * Check if the specified session id is still valid (or expired)
   * @param sessionId the session UUID
   * @return true if the passed session is valid, false otherwise
   */
  public boolean isValid(String sessionId)
  {
    if (!activeSessions.keySet().contains(sessionId)) {
      return false;
    }
    long lastActivity = this.lastActivity.get(sessionId);
    // The expiry check is strict: with activity at time t, the session is still valid at t +
    // 900000 and expired at t + 900001. An expired session is removed here rather than only
    // reported.
    if ( lastActivity + DEFAULT_SESSION_TIMEOUT < System.currentTimeMillis()) {
      invalidateSession(sessionId);
      return false;
    }
    // Each successful check restarts the timeout, so a session expires only after that long
    // without use.
    this.lastActivity.put(sessionId, System.currentTimeMillis());
    return true;
  }

  /**
   * Validate the specified session id, convenience method
   * @param sessionId the session UUID
   * @throws InvalidCredentialsException if the session is invalid
   */
  public void validate(String sessionId) throws InvalidCredentialsException {
    // Check for null first, so a null id gives InvalidCredentialsException.
    if (null == sessionId || !isValid(sessionId)) {
      throw new InvalidCredentialsException("session-id is invalid or expired.");
    }
  }

  /**
   * Returns the username associated with the sessionId, or null if there is
   * no such session.
   * @param sessionId the session ID
   * @return username
   *
   */
  public String getUserNameForSessionId(String sessionId)
  {
    if (null == sessionId) { throw new IllegalArgumentException("sessionId cannot be null."); }
    Identity i = activeSessions.get(sessionId);
    if (null == i) { return null; }
    return i.userName;
  }

  /**
   * Returns the password associated with the sessionId, or null if there is
   * no such session.
   * @param sessionId the session ID
   * @return password
   */
  public String getPasswordForSessionId(String sessionId) {
    if (null == sessionId) { throw new IllegalArgumentException("sessionId cannot be null."); }
    Identity i = activeSessions.get(sessionId);
    if (null == i) { return null; }
    return i.password;
  }

  /**
   * Builds ESP credentials for the session: identity sessions log in with the
   * session id, all others with the stored password.
   * @param sessionId the session ID
   * @return credentials
   */
  public Credentials getCredentialsForSessionId(String sessionId) {
    if (null == sessionId) { throw new IllegalArgumentException("sessionId cannot be null."); }
    Credentials creds = new Credentials();

    Attribute name = new Attribute("credentials.esp.user.name", getUserNameForSessionId(sessionId));
    Attribute group = new Attribute("credentials.esp.group.name", "esp.default.all-users");

    creds.addOrReplaceAttribute(name);
    creds.addOrReplaceAttribute(group);

    Identity i = activeSessions.get(sessionId);
    // Identity sessions send the session id as the login id and never the stored password. This
    // lookup expects a live session id.
    if (SessionType.Identity == i.type) {
      Attribute loginId = new Attribute("credentials.esp.loginID", sessionId);
      creds.addOrReplaceAttribute(loginId);
    } else {
      Attribute pass = new Attribute("credentials.esp.password", getPasswordForSessionId(sessionId));
      creds.addOrReplaceAttribute(pass);
    }
    return creds;
  }
  
  /**
   * PRIVATE CLASS
   */
  private static class Identity {
    String userName;
    String password;
    SessionType type;

    Identity(String userName, String password, SessionType type) {
      this.userName = userName;
      this.password = password;
      this.type = type;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (!(obj instanceof Identity))
        return false;
      Identity that = (Identity) obj;
      String thisUserName = this.userName;
      String thatUserName = that.userName;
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
      // The type is left out of the hash. This stays consistent with equals, because equal
      // identities have the same name and password.
      int result = 17;
      if (userName != null)
        result = 37 * result + userName.hashCode();
      if (password != null)
        result = 37 * result + password.hashCode();
      return result;
    }
  }

}

package dalveza.esp.state;

import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.JbossConfigurator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Singleton that reports server state from three sources: the lifecycle servlet over HTTP, a
 * transitional-state preference, and marker files under server.home.
 */
public class StateManager {

  public final static String STATE_UNKNOWN = "unknown";
  
  /**
   * Created eagerly at class load, so server.home is read only once and later changes to it are
   * not seen.
   */
  protected static StateManager instance = new StateManager();

  File standbyStateFile;
  File normalStateFile;
  String lastTrackedState;

  public static StateManager getInstance() { return instance; }
  
  protected StateManager() {
    PreferencesManager prefs = new PreferencesManager();
    String appHome = prefs.getDefaultPreference("server.home");
    // If server.home is unset, File treats the null parent as absent and both markers resolve
    // against the working directory.
    standbyStateFile = new File(appHome, ".standby_state");
    normalStateFile = new File(appHome, ".normal_state");
  }
  
  /**
   * A recorded transitional state always wins over what the server reports. It is cleared only
   * when the server reports Stopped while "stopping" is recorded. That call still returns
   * "stopping", and the next call returns the server's own state.
   */
  public String getServerState() {
    String currentState = STATE_UNKNOWN;
    String serverState = getStateFromServer();
    String transitionalState = getServerTranitionalState();
    
    if (null == transitionalState) {
      currentState = serverState;
    } else {
      // check to see if we can reset the transitional state
      
      if (State.Stopped.toString().equals(serverState) && "stopping".equals(transitionalState)) {
        // reset the transitional state
        setServerTransitionalState(null);
      }
    
      currentState = transitionalState;
    }
    return currentState;
  }

  /**
   * Retrieves the state of the server by directly accessing the server. This is
   * a local operation meaning we assume that the state can be retrieved from
   * the server without network issues. However, if the server is down or locked
   * for maitnence, the retrieved state may be incorrect.
   * 
   * @return
   */
  public String getStateFromServer() {
    String returnState = STATE_UNKNOWN;
    String port = null;

    try {
      // A missing port, whether thrown or null, gives STATE_UNKNOWN rather than Stopped.
      port = getHttpPort();
      if (null == port) {
        return returnState;
      }
    } catch (Exception e) {
      return STATE_UNKNOWN;
    }
    try {
      // This call will be looking for the servlet that reports state to esp
      // admin
      URL espUrl = new URL("http", "127.0.0.1", Integer.parseInt(port), "/CoreServiceLifecycleServlet");
      StringBuffer serverResponceBuf = new StringBuffer(1000);
      String tStr;
      int bytesRead;
      byte buf[] = new byte[1000];
      InputStream in = espUrl.openStream();

      // read returns -1 only at end of stream. Zero-byte reads are skipped rather than treated as
      // the end.
      while ((bytesRead = in.read(buf)) >= 0) {
        if (bytesRead > 0) {
          // Each chunk of up to 1000 bytes is decoded on its own with the platform default
          // charset.
          tStr = new String(buf, 0, bytesRead);
          serverResponceBuf.append(tStr);
        }
      }

      in.close();

      String fromServer = serverResponceBuf.toString();
      // Uses the first "[[" and the first "]]". For example, "<p>[[Running]]</p>" yields
      // "Running". If either marker is missing or they are out of order, the result stays
      // STATE_UNKNOWN.
      int beginPos = fromServer.indexOf("[[");
      int endPos = fromServer.indexOf("]]");
      if (beginPos > -1 && endPos > -1 && beginPos < endPos) {
        returnState = fromServer.substring(beginPos + 2, endPos);
      }
    } catch (MalformedURLException e) {
      // MalformedURLException is an IOException, so this clause must stay before the IOException
      // one. A bad URL leaves STATE_UNKNOWN, not Stopped.
      e.printStackTrace();
    } catch (IOException ioe) {
      // If we hit an exception talking to the server, then
      // we know the server is either down or is locked for maitnence,
      // so return that it is stopped.
      returnState = State.Stopped.toString();
    }

    return returnState;
  }

  
  public String getServerAccessState() throws IOException {
    String currentState = STATE_UNKNOWN;
    // Only the standby marker is checked. A null result means normal access.
    if (standbyStateFile.exists()) {
      currentState = State.Standby.toString();
    } else {
      currentState = null;
    }

    return currentState;
  }

  /**
   * Create/update the file in the server directory that lets us know what state
   * the server is remain in when it initializes on a restart.
   * 
   * @param state
   */
  public void setServerAccessState(State state) {

    // null selects normal access by renaming the standby marker. Any other state selects standby.
    // The State value itself is never written, only which marker exists.
    if (state == null) {
      if (standbyStateFile.exists()) {
        standbyStateFile.renameTo(normalStateFile);
      }
    } else {
      if (normalStateFile.exists()) {
        normalStateFile.renameTo(standbyStateFile);
      } else {
        try {
          FileOutputStream fos = new FileOutputStream(standbyStateFile);
          // The content is irrelevant, because getServerAccessState only tests whether the file
          // exists.
          fos.write(0);
          fos.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
      
  }

  /**
   * Retrieves the server transitional state (starting/stopping) by looking up
   * the preferences. This is a fast, local operation because it will not
   * perform any network operations. However, it's possible that the state in
   * question was modified by another node. If so, the retrieved state may not
   * be up to date.
   * 
   * @return
   */
  public String getServerTranitionalState() {
    String currentState = STATE_UNKNOWN;
    PreferencesManager prefs = new PreferencesManager();
    // The initial STATE_UNKNOWN is always overwritten. getServerState treats a null result as no
    // transition in progress.
    currentState = prefs.getDefaultPreference("server.transitional.state");
    return currentState;
  }

  public void setServerTransitionalState(State state) {
    PreferencesManager prefs = new PreferencesManager();
    // null clears the transition. Any other state is stored by its toString() name, which
    // getServerState compares with "stopping" and State.Stopped.
    if (state == null) {
      prefs.removeDefaultPreference("server.transitional.state");
    } else {
      prefs.addDefaultPreference("server.transitional.state", state.toString());
    }
  }

  public String getLastTrackedState() {
    return lastTrackedState;
  }

  public void setLastTrackedState(String lastTrackedState) {
    this.lastTrackedState = lastTrackedState;
  }


  /**
   * First looks for a transitional state port (found during change port process) and failing that looks for actual . 
   * @return String
   * @throws Exception
   */
  private static String getHttpPort() throws Exception {
    PreferencesManager prefs = new PreferencesManager();
    // A port saved during a port change takes precedence. An empty value counts as unset.
    String transitionalPort = prefs.getDefaultPreference("jboss.http.port.current");
    if (null != transitionalPort && !"".equals(transitionalPort)) {
      return transitionalPort;
    }

    int portNumber = JbossConfigurator.getHttpPort();
    // -1 from JbossConfigurator means no port is configured.
    if (-1 == portNumber) {
      throw new Exception("No port found");
    }
    return Integer.toString(portNumber);
  }
  

  
/**
 * Get the standalone.xml path.
 * @return String conf path
 * @throws Exception
 */
private static String getConfFilePath() throws Exception {
  PreferencesManager prefs = new PreferencesManager();

  // get the config file path.
  String jbossHome = prefs.getDefaultPreference("jboss.home");
  if (null == jbossHome) {
    throw new Exception("jboss home preference was empty.");
  }

  // For example, jboss.home "/opt/jboss" gives
  // "/opt/jboss/standalone/configuration/standalone.xml".
  String path = jbossHome + File.separator + "standalone" + File.separator + "configuration" + File.separator + "standalone.xml";
  return path;
}

}

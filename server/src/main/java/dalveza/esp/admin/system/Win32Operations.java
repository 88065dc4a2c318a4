/*
 * Carries out the platform operations on Windows by running the sc and net command-line tools and
 * reading their output. Service names come from a WindowsServiceNameIF found through
 * ProductImplLookup, and fall back to the two constants when none is available. startServer and
 * stopServer first call getAutostart, which throws if the main service is not installed. Errors
 * reported by net are either thrown or written to the admin log, using texts loaded from
 * win32strings.properties when the class is initialized.
 */
package dalveza.esp.admin.system;

import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.log.FileLogging;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.AdminException;
import dalveza.esp.util.ProductImplLookup;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * These are the implementations of actions that are performed
 *  on Windows
 */
public class Win32Operations implements PlatformOperationsIF {
  static final String KEY = "win32";

  private static final String WIN32_STRINGS_NAME = "win32strings.properties";
  /**
   * Filled once by the static block; the ERROR_ constants below are its keys.
   */
  private static Properties STRINGS = new Properties();

  // strings
  private static final String ERROR_INVALID_SERVER_CREDS = "ERROR_INVALID_SERVER_CREDS";
  private static final String ERROR_UNKNOWN_STARTUP_ERROR = "ERROR_UNKNOWN_STARTUP_ERROR";

  static final String VULCAN_SERVICE_NAME = "espdamsvc";
  static final String ADMIN_SERVICE_NAME = "espdamadmsvc";

  static {
    try {
      // The resource is looked up relative to this class's package; any failure, including a
      // missing resource, aborts class initialization.
      STRINGS.load(Win32Operations.class.getResourceAsStream(WIN32_STRINGS_NAME));
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  private static WindowsServiceNameIF getWindowsServiceNameIF() {
    WindowsServiceNameIF wsnif = null;
    try {
      // Any failure to look up or cast the implementation yields null, and callers then use the
      // default service names.
      wsnif = (WindowsServiceNameIF) ProductImplLookup.getInstance(ProductImplLookup.ImplObjectID.WINDOWS_SERVICE_NAMES);
    } catch (Exception ign) {
    }
    return wsnif;
  }

  private static String vulcanServiceName() {

    WindowsServiceNameIF wsnif = getWindowsServiceNameIF();
    if (wsnif != null) {
      return wsnif.getMainApplicationServiceName();
    }

    return VULCAN_SERVICE_NAME;
  }

  private static String adminServiceName() {

    WindowsServiceNameIF wsnif = getWindowsServiceNameIF();
    if (wsnif != null) {
      return wsnif.getAdminApplicationServiceName();
    }

    return ADMIN_SERVICE_NAME;
  }

  @Override
  public void startServer() throws IOException, AdminException {
    getAutostart(); // throws if the service is not installed

    startService(vulcanServiceName(), true, "The espsvc binary used to start and stop the server cannot be found.");
  }

  @Override
  public void stopServer() throws IOException, AdminException {
    getAutostart(); // throws if the service is not installed

    startService(vulcanServiceName(), false, "The espsvc binary used to start and stop the server cannot be found.");
  }

  @Override
  public void setAutostart(EspAdminFacade.AutostartValue autoStart) throws IOException {
    if (autoStart.equals(EspAdminFacade.AutostartValue.enabled)) {
      // sc targets the local machine; auto starts the service at boot, demand starts it only when
      // asked. The process is started but neither awaited nor read.
      new ProcessBuilder("sc", "\\\\127.0.0.1", "config", vulcanServiceName(), "start=", "auto").start();
    } else {
      new ProcessBuilder("sc", "\\\\127.0.0.1", "config", vulcanServiceName(), "start=", "demand").start();
    }
  }

  @Override
  public String getAutostart() throws IOException, AdminException {

    // sc \\127.0.0.1 qc espsvc 512
    Process process = new ProcessBuilder("sc", "\\\\127.0.0.1", "qc", vulcanServiceName(), "512").start();
    InputStream in = process.getInputStream();
    BufferedReader br = new BufferedReader(new InputStreamReader(in));
    String line = null;
    while ((line = br.readLine()) != null) {
      line = line.trim();
      if (line.startsWith("START_TYPE")) {
        // The text after the colon decides the result: "START_TYPE : 2 AUTO_START" gives enabled,
        // and any other start type, such as DEMAND_START, gives disabled.
        String value = line.substring(line.indexOf(":"));
        return value.contains("AUTO_START") ? "enabled" : "disabled";
      } else if (line.contains("[SC] OpenService FAILED 1060:")) {
        throw new AdminException("The espsvc used to start and stop the server is not installed.");
      }
    }

    // Output containing neither line, e.g. an empty stream, is read as disabled.
    return "disabled";
  }

  @Override
  public void startAdminServer() throws IOException, AdminException {
    startService(adminServiceName(), true, "The binary used to start and stop the admin server cannot be found.");
  }

  @Override
  public void stopAdminServer() throws IOException, AdminException {
    startService(adminServiceName(), false, "The binary used to start and stop the admin server cannot be found.");
  }

  /**
   * Runs net start or net stop and scans only its error stream. Error 2 throws with the caller's
   * errorString. Error 1069 and any other System error are written to the admin log, and the
   * method returns normally. When there is no error output, success is assumed.
   */
  public void startService(String serviceName, boolean start,
                           String errorString) throws IOException, AdminException {
    // net start espdamsvc
    Process process = new ProcessBuilder("net", start ? "start" : "stop", serviceName).start();

    InputStream in = process.getErrorStream();
    BufferedReader br = new BufferedReader(new InputStreamReader(in));
    String line = null;
    while ((line = br.readLine()) != null) {
      line = line.trim();
      if (line.startsWith("System error 2 has occurred")) {
        throw new AdminException(errorString);
      } else if (line.startsWith("System error 1069")) {
        logToAdminLog((String) STRINGS.get(ERROR_INVALID_SERVER_CREDS));
        return;
      } else if (line.startsWith("System error")) {
        logToAdminLog((String) STRINGS.get(ERROR_UNKNOWN_STARTUP_ERROR));
        return;
      }
    }
  }

  /**
   * If writing to the admin log fails, the message is thrown as an AdminException so it still
   * reaches the caller.
   */
  private void logToAdminLog(String message) throws AdminException {
    try {
      FileLogging.writeToAdminLog(message);
    } catch (Exception e) {
      // would be nice (i.e. more user information) if we had the
      // specific information of what error occurred.
      throw new AdminException(message);
    }
  }


  //this method executes the esp-admin.bat with the -restartadminserver argument
  //it is in turn expected to restart the admin server.
  @Override
  public void restartAdminServer() throws IOException, AdminException {
    PreferencesManager prefs = new PreferencesManager();
    // server.home comes from the default preferences; the batch file is looked up in its
    // applications subdirectory.
    File appHomeDir = new File(prefs.getDefaultPreference("server.home"), "applications");
    File adminBatFile = new File(appHomeDir, "esp-admin.bat");

    // The path is quoted for cmd /C so spaces in it survive, and the script runs with applications
    // as its working directory.
    ProcessBuilder processBuilder = new ProcessBuilder("cmd", "/C", "\"" + adminBatFile.getAbsolutePath() + "\"", "-restartadminserver");
    processBuilder.directory(appHomeDir);

    processBuilder.start();
    //rather then wait for admin server to completely shutdown
    //just sleep for 2 seconds assuming that if its not shutdown
    //yet it will be promptly.
    try {
      Thread.sleep(2000);
    } catch (InterruptedException e) {
      throw new AdminException(e);
    }
  }
}

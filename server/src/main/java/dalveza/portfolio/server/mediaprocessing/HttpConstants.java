/*
 * Declares fixed names: seven property keys, two action values and three URL segment strings,
 * where each enum constant's name is its text.
 */
package dalveza.portfolio.server.mediaprocessing;

public class HttpConstants
{

  public enum Property {
      action,
      components,
      path,
      filename,
      workFolder,
      mediaFile,
      tasks
  }

  public enum Action {
      getHardwareInformation,
      processFile
  }

  public static final String URL_initializeForServerStartup = "initializeForServerStartup";
  public static final String URL_batch = "batch";
  public static final String URL_logging = "logging";

}

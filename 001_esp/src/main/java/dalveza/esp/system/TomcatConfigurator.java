package dalveza.esp.system;

/**
 * The admin web module's ports. Here it runs on WildFly's own admin server, whose HTTP and HTTPS
 * listeners use the socket bindings below in standalone.xml (set over the management CLI while
 * the server runs), not on a Tomcat of its own with a server.xml.
 */
public class TomcatConfigurator
{
  private static final String ADMIN_HTTP_BINDING = "portfolio-admin-http";
  private static final String ADMIN_HTTPS_BINDING = "portfolio-admin-https";

  private static int getAdminPort( String binding ) throws AdminException
  {
    try {
      return JbossConfigurator.getSocketBindingPort(binding, "portfolio-sockets");
    } catch (ConfigException e) {
      throw new AdminException(e);
    }
  }

  private static void setAdminPort( String binding, int port ) throws AdminException
  {
    try {
      JbossConfigurator.setSocketBindingPort(binding, port, "portfolio-sockets");
    } catch (ConfigException e) {
      throw new AdminException(e);
    }
  }


  /**
   * Get the port value for the HTTP service.
   * @return port number
   * @throws AdminException when the configuration holds no such port
   */
  public static int getHttpPort() throws AdminException
  {
    return getAdminPort(ADMIN_HTTP_BINDING);
  }

  /**
   * Set the port value for the HTTP service
   * @param port
   * @throws AdminException
   */
  public static void setHttpPort( int port ) throws AdminException
  {
    setAdminPort(ADMIN_HTTP_BINDING, port);
  }

  /**
   * Get the port value for the HTTPS service.
   * @return the SSL port number
   * @throws AdminException when the configuration holds no such port
   */
  public static int getHttpsPort() throws AdminException
  {
    return getAdminPort(ADMIN_HTTPS_BINDING);
  }

  /**
   * Set the port that will respond to HTTPS requests.
   * @param port
   * @throws AdminException
   */
  public static void setHttpsPort( int port ) throws AdminException
  {
    setAdminPort(ADMIN_HTTPS_BINDING, port);
  }

}

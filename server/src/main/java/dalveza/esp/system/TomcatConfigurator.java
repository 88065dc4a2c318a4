package dalveza.esp.system;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

/**
 * Simple class that provides access to Tomcat's xml configuration file.
 * Changes to the server.xml file only take effect after the server is restarted.
 */
public class TomcatConfigurator
{

  /**
   * server.xml must contain exactly one Service named Catalina, or
   * selectServiceNodeFromServerXmlFile throws.
   */
  private static final String TOMCAT_SERVICE_XPATH = "/Server/Service[@name=\"Catalina\"]";

  /**
   * Get the port value for the HTTP service.
   * @return port number if successful. Returns -1 if no matching connector was found.
   * @throws AdminException thrown if some sort of error occurs reading the xml file.
   */
  public static int getHttpPort() throws AdminException
  {
    Document doc = getConfigurationDocument();
    int returnPort = -1;
    Element service = selectServiceNodeFromServerXmlFile(doc, TOMCAT_SERVICE_XPATH);

    List connectors = service.getChildren("Connector");
    Iterator iter = connectors.iterator();
    Element e;

    while ( iter.hasNext() ) {
      e = (Element) iter.next();

      // The HTTP connector is recognised by its redirectPort attribute. The loop does not stop, so
      // with several such connectors the last one's port is returned. A non-numeric port throws an
      // unchecked NumberFormatException.
      if ( null != e.getAttribute("redirectPort") ) {
        String portNumber = e.getAttributeValue("port");
        if ( null == portNumber ) {
          throw new AdminException( "Internal error parsing server configuration file.");
        }
        returnPort = Integer.parseInt(portNumber);
      }
    }

    // -1 is only reported on stderr, so callers must test for it.
    if ( returnPort < 0 ) {
      System.err.println( "Internal error parsing server configuration file.");
    }

    return returnPort;
  }

  /**
   * Set the port value for the HTTP service
   * @param port
   * @throws AdminException
   */
  public static void setHttpPort( int port ) throws AdminException
  {
    Document doc = getConfigurationDocument();
    Element service = selectServiceNodeFromServerXmlFile(doc, TOMCAT_SERVICE_XPATH);
    List connectors = service.getChildren("Connector");
    Iterator iter = connectors.iterator();
    Element e;

    while ( iter.hasNext() ) {
      e = (Element) iter.next();

      // Only the first connector carrying redirectPort is changed. The file is rewritten even when
      // no connector matched.
      if ( null != e.getAttribute("redirectPort") ) {
        String portNumber = e.getAttributeValue("port");
        if ( null == portNumber ) {
          throw new AdminException( "Internal error. Port was null in config file.");
        }
        e.setAttribute( "port", Integer.toString(port));
        break;
      }
    }

    writeXml(doc);

    return;
  }

  /**
   * Get the port value for the HTTPS service.
   * @return the SSL port number if successful. Returns -1 if no matching connector was found.
   * @throws AdminException
   */
  public static int getHttpsPort() throws AdminException
  {
    Document doc = getConfigurationDocument();
    int returnPort = -1;
    Element service = selectServiceNodeFromServerXmlFile(doc, TOMCAT_SERVICE_XPATH);
    List connectors = service.getChildren("Connector");
    Iterator iter = connectors.iterator();
    Element e;

    while ( iter.hasNext() ) {
      e = (Element) iter.next();

      // The HTTPS connector is recognised by its sslProtocol attribute. As with HTTP, the last
      // match wins.
      if ( null != e.getAttribute("sslProtocol") ) {
        String portNumber = e.getAttributeValue("port");
        if ( null == portNumber ) {
          throw new AdminException( "Internal error. Port was null in config file.");
        }
        returnPort = Integer.parseInt(portNumber);
      }
    }

    if ( returnPort < 0 ) {
      System.err.println( "Internal error parsing server configuration file.");
    }

    return returnPort;
  }

  /**
   * Set the port that will respond to HTTPS requests.
   * @param port
   * @throws AdminException
   */
  public static void setHttpsPort( int port ) throws AdminException
  {
    Document doc = getConfigurationDocument();
    Element service = selectServiceNodeFromServerXmlFile(doc, TOMCAT_SERVICE_XPATH);
    List connectors = service.getChildren("Connector");
    Iterator iter = connectors.iterator();
    Element e;

    while ( iter.hasNext() ) {
      e = (Element) iter.next();

      if ( null != e.getAttribute("sslProtocol") ) {
        String portNumber = e.getAttributeValue("port");
        if ( null == portNumber ) {
          throw new AdminException( "Internal error. Port was null in config file.");
        }
        e.setAttribute( "port", Integer.toString(port));
      }

      // Every connector with redirectPort, including the plain HTTP one, is pointed at the new
      // HTTPS port. A connector with both attributes gets both port and redirectPort set to the
      // same value.
      if ( null != e.getAttribute("redirectPort") ) {
        String redirectPortNumber = e.getAttributeValue("redirectPort");
        if ( null == redirectPortNumber ) {
          throw new AdminException( "Internal error. Port was null in config file.");
        }
        e.setAttribute( "redirectPort", Integer.toString(port) );
      }
    }

    writeXml(doc);

    return;
  }

  /**
   * Returns the single element matched by the expression. An empty or multiple match throws
   * AdminException.
   */
  private static Element selectServiceNodeFromServerXmlFile(Document doc, String xpathExpression) throws AdminException {
    Element service = null;
    List mbeans = null;
    try {
      XPath xpath = XPath.newInstance( xpathExpression );
      mbeans = xpath.selectNodes(doc);
    }
    catch ( org.jdom.JDOMException je) {
      // The error is only logged here. mbeans stays null, so the check below turns it into an
      // AdminException.
      System.err.println( "Internal error parsing server configuration file.: "+ je );
    }

    if ( null != mbeans && mbeans.size() == 1 ) {
      service = (Element) mbeans.get(0);
    }
    else {
      throw new AdminException( "Error parsing tomcat configuration file." );
    }

    return service;
  }

  /**
   * Returns a document object for the server.xml file.
   * @return
   * @throws AdminException an exception is thrown if anything occurs while opening
   * the configuration file.
   */
  private static Document getConfigurationDocument() throws AdminException
  {
    Document doc = null;
    try {
      FileInputStream fis = new FileInputStream( getConfFilePath() );
      SAXBuilder builder = new SAXBuilder();
      // These settings keep the external DTD from loading and external entities from resolving, so
      // parsing server.xml reads no other file or URL.
      builder.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
      // do not resolve external entities
      builder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
      builder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
      doc =  builder.build( fis );
      fis.close();
    }
    catch ( FileNotFoundException fnfe ) {
      // pass the path along here
      Object[] params = {new String( getConfFilePath() )};
      throw new AdminException( MessageFormat.format( "Internal error opening server configuration file for output (file \"{0}\" may be missing or not writable).", params ), fnfe );
    }
    catch (JDOMException je) {
      throw new AdminException("Internal error parsing server configuration file.", je);
    }
    catch (IOException ioe) {
      throw new AdminException("Internal error accessing server configuration file.", ioe);
    }


    return doc;
  }

  /**
   * Returns the path of the tomcat configuration file.
   * @return
   */
  private static String getConfFilePath() throws AdminException {
    String adminHome = null;
    try {
      adminHome = EspServerProperties.getAdminHome();
    } catch (ConfigException e) {
      throw new AdminException(e);
    }

    // Resolves to <admin home>/conf/server.xml. A ConfigException from the admin home lookup is
    // rethrown wrapped as AdminException.
    String path = adminHome + File.separator + "conf" + File.separator + "server.xml";
    return path;
  }

  /**
   * Write the contents of the xml document (jdom) to the tomcat configuration file.
   * @param doc
   * @throws AdminException
   */
  private static void writeXml( Document doc ) throws AdminException
  {
    try {
      XMLOutputter xmlOut = new XMLOutputter();
      // Opening this stream truncates server.xml before the document is written back.
      FileOutputStream fos = new FileOutputStream( getConfFilePath() );
      xmlOut.output( doc, fos );
      fos.close();
    }
    catch ( FileNotFoundException fnfe ) {
      // pass the path along here
      Object[] params = {new String( getConfFilePath() )};
      throw new AdminException( MessageFormat.format( "Internal error opening server configuration file for output (file \"{0}\" may be missing or not writable).", params ), fnfe );
    }
    catch (IOException ioe) {
      throw new AdminException("Internal error accessing server configuration file.", ioe);
    }
  }
}

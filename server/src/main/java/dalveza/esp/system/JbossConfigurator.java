package dalveza.esp.system;

import dalveza.esp.core.identity.IdentityUtils;
import dalveza.esp.db.ConnectionStringFormat;
import dalveza.esp.deployment.Manifest;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.state.State;
import dalveza.esp.state.StateManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.jboss.as.cli.CliInitializationException;
import org.jboss.as.cli.CommandContext;
import org.jboss.as.cli.CommandContextFactory;
import org.jboss.as.cli.CommandLineException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

/**
 * This class provides static methods to retrieve and set various
 * ESP Jboss configuration settings.
 *
 */
public class JbossConfigurator {

    private static final String SERVERLOG = "FILE";
    private static final String ESPADMINLOG = "ESPADMINLOG";

    private static final String SERVERLOG_FILENAME = "server.log";
    private static final String ESPADMINLOG_FILENAME = "dalveza.admin.log";

    private static PreferencesManager preferencesManager = new PreferencesManager();

    private static final Pattern NUMBERS_ONLY_REGEXP_PATTERN = Pattern.compile("(\\d+)");
    public static final String DEFAULT_HTTP_PORT = "8090";
    public static final String DEFAULT_HTTPS_PORT = "9443";

    public static void stopServer() throws ConfigException {
        // Shutdown and reload go over the CLI, so the server must be reachable on the port from
        // getEspCliPort.
        executeJbossCLICommand(":shutdown", getEspCliPort());
    }

    public static void reloadServer() throws ConfigException {
        executeJbossCLICommand(":reload", getEspCliPort());
    }

    /**
     * Obtain a port number from the jboss config file.
     *
     * @param portName The name of the port to retrieve
     * @param socketGroupName The name of the socket-binding-group containing the port
     * @return The port
     * @throws ConfigException if the configuration value cannot be retrieved
     */
    public static int getSocketBindingPort(String portName, String socketGroupName) throws ConfigException {
        Element socketBind = null;
        String textValue = ""; //doesn't affect anything if never set.
        int port = -1;  //if any errors occur, port value returned remains -1 (and ConfigException occurs)
        try {
            Document doc = null;
            doc = getConfigurationDocument();

            // get socket binding for port
            XPath xpath = XPath.newInstance("/*[local-name()='server']/*[local-name()='socket-binding-group']/*[local-name()='socket-binding'][@name=\"" + portName + "\"]");
            // The binding is matched by name alone, in whichever socket-binding-group holds the
            // first match; socketGroupName only appears in the error message.
            socketBind = (Element)xpath.selectSingleNode(doc);
            textValue = socketBind.getAttributeValue("port");
            port = Integer.parseInt(textValue);
        } catch (JDOMException je) {
            je.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException nfe) {
            //textValue contains non-numeric chars, e.g. the ${jboss.db.port:9040} format
            try {
                // Fallback for expression values: the first run of digits is taken, so
                // "${jboss.http.port:8090}" yields 8090. A value with no digits leaves port at -1.
                // A digit run too long for an int throws inside this block and becomes the
                // ConfigException below.
                Matcher m = NUMBERS_ONLY_REGEXP_PATTERN.matcher(textValue);
                if (m.find()) {
                    //get the first instance of an actual number string.
                    port = Integer.parseInt(m.group());
                }
            }
            //catching any error while extracting the number
            catch(Exception ee) {
                throw new ConfigException("Unable to extract port number for: " + portName + " in the " + 
                                              socketGroupName + " socket-binding-group");
            }
        }

        // -1 here means a read or parse error was printed above, or the value held no digits.
        if (port == -1) {
            throw new ConfigException("Unable to retrieve port from Jboss configuration file");
        }
        return port;
    }

    /**
     * Obtain the HTTP port number
     *
     * @return The port
     * @throws ConfigException if the configuration value cannot be retrieved
     */
    public static int getHttpPort() throws ConfigException {
        return getSocketBindingPort("http", "portfolio-sockets");
    }

    /**
     * Obtain the HTTPS port number
     *
     * @return The port
     * @throws ConfigException if the configuration value cannot be retrieved
     */
    public static int getHttpsPort() throws ConfigException {
        return getSocketBindingPort("https", "portfolio-sockets");
    }

    /**
     * Obtain the JNDI port number
     *
     * @return The port
     * @throws ConfigException if the configuration value cannot be retrieved
     */
    public static int getJndiPort() throws ConfigException {
        return getSocketBindingPort("jndi", "portfolio-sockets");
    }

    /**
     * Obtain the Remoting port number
     *
     * @return The port
     * @throws ConfigException if the configuration value cannot be retrieved
     */
    public static int getRemotingPort() throws ConfigException {
        return getSocketBindingPort("remoting", "portfolio-sockets");
    }

    /**
     * This method gets the port number from the socket-binding "management-native" node
     * of the jboss configuration file. It is used when no value is stored
     * in the preference key 'jboss.management.cli.port'.
     *
     * @return the Management port number
     * 
     * @throws ConfigException if the configuration value cannot be retrieved
     */
    public static int getEspCliPortFirstTime() throws ConfigException {
        //jboss.management.native.port
        String portname = "management-native";
        return getManagementPort(portname);
    }

    /**
     * A non-empty jboss.management.cli.port preference wins over the file; null or empty falls
     * back to the management-native binding. A non-numeric preference throws NumberFormatException
     * out of this method.
     */
    public static int getEspCliPort() throws ConfigException {
        PreferencesManager prefMgr = new PreferencesManager();
        String cliport = prefMgr.getDefaultPreference("jboss.management.cli.port");
        if(null != cliport && cliport.length() > 0)
            return Integer.parseInt(cliport);
        else
            return getEspCliPortFirstTime();
    }

    /**
     * Obtain a management port number from the jboss configuration file.
     *
     * @param portName The name of the port to retrieve
     * @return The port
     * @throws ConfigException if the configuration value cannot be retrieved
     */
    private static int getManagementPort(String portName) throws ConfigException {
        Element socketBind = null;
        String textValue = ""; //doesn't affect anything if never set.
        int port = -1;  //if any errors occur, port value returned remains -1 (and ConfigException occurs)
        try {
            Document doc = getConfigurationDocument();

            // get socket binding for port
            XPath xpath = XPath.newInstance("/*[local-name()='server']/*[local-name()='socket-binding-group']/*[local-name()='socket-binding'][@name=\"" + portName + "\"]");
            socketBind = (Element)xpath.selectSingleNode(doc);
            textValue = socketBind.getAttributeValue("port");
            port = Integer.parseInt(textValue);
        } catch (JDOMException je) {
            je.printStackTrace();
        } catch (NumberFormatException nfe) {
            //textValue contains non-numeric chars, e.g. the ${jboss.db.port:9040} format
            try {
                // Same digit fallback as in getSocketBindingPort, for example
                // "${jboss.management.native.port:9999}" gives 9999.
                Matcher m = NUMBERS_ONLY_REGEXP_PATTERN.matcher(textValue);
                if (m.find()) {
                    //get the first instance of an actual number string.
                    port = Integer.parseInt(m.group());
                }
            }
            //catching any error while extracting the number
            catch(Exception ee) {
                throw new ConfigException("Unable to extract a port number for: " + portName + " in the host.xml file");
            }
        }

        if (port == -1) {
            throw new ConfigException("Unable to retrieve port from Jboss host.xml file");
        }
        return port;
    }

    /**
     * Set port for the ESP Administration CLI
     *
     * @param port Port to set jboss.management.native.port keyword to.
     *
     * @return This method does not return a value
     *
     * @throws ConfigException if configuration value fails to be set.
     */
    public static void setJbossCliPort(int port) throws ConfigException {
        // The current port is read before the write because the command has to reach the server on
        // the port it listens on now.
        int oldCliPort = getEspCliPort();
        String setJbossCliPortCmd = getPortSetCommandForEspCLI(port);
        executeJbossCLICommand(setJbossCliPortCmd, oldCliPort);
    }

    /**
     * Set port for the EJB Remote
     *
     * @param port Port to set
     *
     * @return This method does not return a value
     *
     * @throws ConfigException if configuration value fails to be set.
     */
    public static void setRemotingPort(int port) throws ConfigException {
        // The current port is read first because the properties file is updated by finding
        // "remote.connection.default.port=<old port>" and replacing it.
        int oldRmiPort = getRemotingPort();
        setSocketBindingPort("remoting", port, "portfolio-sockets");
        setRmiPortInEjbClientProperties(oldRmiPort, port);
    }

    /**
     * Get port command for the ESP Administration CLI.
     *
     * @param port Port to set jboss.management.native.port keyword to in jboss standalone.xml
     *
     * @return A CLI command that sets the management-native port
     */
    public static String getPortSetCommandForEspCLI(int port) throws ConfigException {
        // The port is written as an expression with a default, so a system property named
        // jboss.management.native.port takes over when the server resolves it. Read back, the
        // attribute text is, for example, "${jboss.management.native.port:9999}", which
        // getManagementPort resolves through its digit fallback to 9999.
        return "/socket-binding-group=portfolio-sockets/socket-binding=management-native/:write-attribute(name=port,value=${jboss.management.native.port:" + port + "})";
    }

    /**
     * Set port for the HTTPS protocol
     *
     * @param port Port to set
     *
     * @return This method does not return a value
     *
     * @throws ConfigException if configuration value fails to be set.
     */
    public static void setHttpsPort(int port) throws ConfigException {
        setSocketBindingPort("https", port, "portfolio-sockets");
    }

    /**
     * Set port for the HTTP protocol
     *
     * @param port Port to set
     *
     * @return This method does not return a value
     *
     * @throws ConfigException if configuration value fails to be set.
     */
    public static void setHttpPort(int port) throws ConfigException {
        setSocketBindingPort("http", port, "portfolio-sockets");
    }

    /**
     * Set port for the JNDI protocol
     *
     * @param port Port to set
     *
     * @return This method does not return a value
     *
     * @throws ConfigException if configuration value fails to be set.
     */
    public static void setJndiPort(int port) throws ConfigException {
        setSocketBindingPort("jndi", port, "portfolio-sockets");
    }

    /**
     * Set a port number on the jboss config file.
     *
     * @param portName The name of the port to set
     * @param port The port number to set
     * @param socketGroupName The name of the socket-binding-group to contain the port.
     * @throws ConfigException if the configuration value cannot be set
     */
    private static void setSocketBindingPort(String portName, int port, String socketGroupName) throws ConfigException {
        // While the server runs, changes go through the management CLI; when it is stopped,
        // standalone.xml is edited in place. The CLI commands always address portfolio-sockets,
        // whatever socketGroupName is.
        if (State.Started == State.getState(StateManager.getInstance().getServerState()) ) {
            //command to change socket-binding port in ESP Server
            String setPortCmd = "/socket-binding-group=portfolio-sockets/socket-binding=" + portName + "/:write-attribute(name=port,value=" + port + ")";
            //command to change redirect-port in ESP Server
            String setRedirectCmd = "/subsystem=web/connector=http/:write-attribute(name=redirect-port,value=" + port + ")";
            String[] setPortCmds;
            // Changing the https port also moves the http connector's redirect-port, so redirects
            // from http follow the new https port.
            if ("https".equals(portName)) {
                setPortCmds = new String[] { setPortCmd, setRedirectCmd };
            } else {
                setPortCmds = new String[] { setPortCmd };
            }
            // Both commands share one session. The runner keeps going after a failed command, so
            // the port write can take effect while the redirect write does not.
            executeMultipleJbossCLICommands(setPortCmds, JbossConfigurator.getEspCliPort());
        } else {
            //server is not running: edit the configuration file directly
            try {
                Document doc = getConfigurationDocument();
                Element e = null;

                // set new socket binding port
                XPath xpath = XPath.newInstance("/*[local-name()='server']/*[local-name()='socket-binding-group']/*[local-name()='socket-binding'][@name=\"" + portName + "\"]");
                e = (Element)xpath.selectSingleNode(doc);
                e.setAttribute("port", Integer.toString(port));

                // set new redirect-port on http connector for https
                if ("https".equals(portName)) {
                    xpath = XPath.newInstance("/*[local-name()='server']/*[local-name()='profile']/*[local-name()='subsystem']/*[local-name()='connector'][@name=\"http\"]");
                    e = (Element)xpath.selectSingleNode(doc);
                    e.setAttribute("redirect-port", Integer.toString(port));
                }

                writeXml(doc);
            } catch (JDOMException je) {
                je.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Executes one single CLI Command against specific CLI port supplied.
     *
     *
     * @param command The one command to execute
     *
     * @param cliport The cli port of configured server to connect to
     *
     * @return This method does not return a value
     *
     *
     * @throws ConfigException if the configuration value cannot be set
     */
    public static void executeJbossCLICommand(String command, int cliport) throws ConfigException {
        CommandContext ctx;
        try {
            // Any exception while creating the context is wrapped in ConfigException.
            ctx = CommandContextFactory.getInstance().newCommandContext();
        }
        catch (CliInitializationException e) {
            throw new ConfigException("Failed to initialize CLI context", e);
        }
        catch (Exception ee){
            throw new ConfigException("Unexpected exception, while attempting to initialize Jboss CLI context : " + ee.getMessage(), ee);
        }
        try {
            // Always connects to localhost; cliport must be the port the running server listens on
            // at this moment.
            ctx.connectController("localhost", cliport);    //port number at which available ESP AppServer cli can currently be reached
            //execute command:
            ctx.handle(command);
        }
        catch(CommandLineException e ) {
            throw new ConfigException("ERROR - while trying to run JBoss CLI Command: "+command, e);
        } finally {
            // The session is closed on both the success and the failure path.
            ctx.terminateSession();
        }
    }

    /**
     * Executes multiple CLI Commands against the specific CLI port supplied.
     *
     *
     * @param commands The array of commands to execute
     *
     * @param cliPort port number at which available ESP cli can currently be reached
     *
     * @return This method does not return a value
     *
     *
     * @throws ConfigException if the configuration value cannot be set
     */
    public static void executeMultipleJbossCLICommands(String[] commands, int cliPort) throws ConfigException {
        CommandContext ctx;
        String command = null;
        try {
            ctx = CommandContextFactory.getInstance().newCommandContext();
        } catch (CliInitializationException e) {
            throw new ConfigException("Failed to initialize CLI context", e);
        }
        try {
            ctx.connectController("localhost", cliPort);    //port number at which available ESP server cli can currently be reached
            //execute multiple write-attribute commands, but continue executing all commands even if one fails
            for(int i = 0; i < commands.length; i++) {
                command = commands[i];
                // handleSafe does not throw for a failed command, so every command in the array is
                // attempted. A CommandLineException here comes from connecting, in which case no
                // command has run and command is still null.
                ctx.handleSafe(command);
            }
        }
        catch(CommandLineException e ) {
            throw new ConfigException("ERROR - while trying to run JBoss CLI Command: " + command, e);
        } finally {
            ctx.terminateSession();
        }
    }

    /**
     * Gets appropriate connection url string for each database vendor, and puts credentials into datasource configuration
     *
     * @param driverName The driver name used to build the connection string
     * @param hostName The host name of the db
     * @param hostPort The port to use for the db
     * @param dbName The db name
     * @param userName The username for the data connection
     * @param password The password for the data connection
     * @param addlSettings Any additional settings for the datasource
     * @param dataPath The path to the data source
     *
     * @return This method does not return a value
     *
     *
     * @throws ConfigException if the configuration value cannot be set
     */
    public static void createDatasource(String driverName, String hostName, String hostPort,
                                        String dbName, String userName, String password, 
                                        String addlSettings, String dataPath) throws ConfigException {
        String connectString = ConnectionStringFormat.getConnectionStringForDriver(driverName, hostName, hostPort, dbName, addlSettings, dataPath);
        String driverModule = ConnectionStringFormat.getModuleForDriver(driverName);

        // The connection URL, password and user name are quoted so their own separators stay
        // inside one CLI value; the driver goes in unquoted.
        String writeNewConnURLCmd = "/subsystem=datasources/data-source=PortfolioDB/:write-attribute(name=connection-url,value=\"" + connectString + "\")";
        String writeNewDriverCmd = "/subsystem=datasources/data-source=PortfolioDB/:write-attribute(name=driver-name,value=" + driverModule + ")";
        String writeNewPswdCmd = "/subsystem=datasources/data-source=PortfolioDB/:write-attribute(name=password,value=\"" + String.valueOf(password).replace("\\", "\\\\").replace("\"", "\\\"") + "\")";
        String writeNewUserCmd = "/subsystem=datasources/data-source=PortfolioDB/:write-attribute(name=user-name,value=\"" + String.valueOf(userName).replace("\\", "\\\\").replace("\"", "\\\"") + "\")";
        // All four attributes are written in one CLI session on the current CLI port, so the
        // server must be reachable.
        String[] commandsForESP = { writeNewConnURLCmd, writeNewDriverCmd, writeNewPswdCmd, writeNewUserCmd };
        executeMultipleJbossCLICommands(commandsForESP, getEspCliPort());
    }


    /**
     * Adds connection URL etc to the datasource configuration like createDatasource, but only designed for initial MSI-installation.
     * Rather than writing to the configuration with cli commands, just replaces the expected tokens to complete the configuration file.
     *
     * @param driverName The full driverName of the driver
     * @param hostName The host name of the db
     * @param hostPort The port to use for the db
     * @param dbName The db name
     * @param userName The username for the data connection
     * @param password The password for the data connection
     * @param addlSettings Any additional settings for the datasource
     * @param dataPath The path to the data source
     *
     * @return This method does not return a value
     *
     *
     * @throws ConfigException if the configuration value cannot be set
     */
    public static void createInitialDatasource(String driverName, String hostName, String hostPort,
                                        String dbName, String userName, String password, 
                                        String addlSettings, String dataPath) throws ConfigException {
        String fullDataPath;
        // Without a dataPath the default repository directory is used, in canonical form with
        // forward slashes; for example, C:\ESP\Data becomes C:/ESP/Data.
        if(null == dataPath) {
            try {
                File fullDataPathFile = Manifest.getDefaultRepositoryDirectory();
                fullDataPath = fullDataPathFile.getCanonicalPath();
                //use forward slashes in the path
                fullDataPath = fullDataPath.replace("\\", "/");
            }
            catch(IOException ioe) {
                throw new ConfigException("Unknown error.");
            }
        }
        else {
            fullDataPath = dataPath;
        }

        String connectString = ConnectionStringFormat.getConnectionStringForDriver(driverName, hostName, hostPort, dbName, addlSettings, fullDataPath);
        //in the xml file '&' must be written as '&amp;'
        connectString = connectString.replaceAll("&", "&amp;");
        String driverModule = ConnectionStringFormat.getModuleForDriver(driverName);

        File configFile = new File(getConfFilePath());
        if (configFile.exists()) {
            try {
                String contents = org.apache.commons.io.FileUtils.readFileToString(configFile);
                // Each replace substitutes every occurrence of its token. Once the tokens are
                // gone, running this again changes nothing and the first values stay.
                String newContents = contents.replace("@DRIVERNAME", driverModule);
                newContents = newContents.replace("@URL", connectString);
                newContents = newContents.replace("@USERNAME", IdentityUtils.replaceWithXmlEscapeChars(userName));
                newContents = newContents.replace("@PASSWORD", IdentityUtils.replaceWithXmlEscapeChars(password));
                configFile.delete();
                org.apache.commons.io.FileUtils.writeStringToFile(configFile, newContents, "UTF-8");
            } catch (IOException e) {
                throw new ConfigException("Error trying to add initial datasource to config file : " + e.getMessage(), e);
            }
        }
        else {
            throw new ConfigException("The config file : " + configFile.getAbsolutePath() + " was not found.");
        }
    }
    
    
    /**
     * Static fields initialize in source order, so this has to stay below preferencesManager;
     * placed above it, that field would still be null when this line runs. The path comes from the
     * jboss.home preference, while the methods here build theirs through getConfFilePath.
     */
    public static final String CONFIG_FILE = preferencesManager.getDefaultPreference("jboss.home") + File.separator + "standalone" + File.separator +
                                             "configuration" + File.separator + "standalone.xml";
    
    /*
     * Set RMI port for ejb client.
     * 
     */
    private static void setRmiPortInEjbClientProperties(int oldRmiPort, int newRmiPort) throws ConfigException
    {
        // The properties file sits one directory above the jboss home directory.
        String ejbClientPropFileLocation = EspServerProperties.getJbossHome() + File.separator + ".." + File.separator + "jboss-ejb-client.properties";
        String rmiPortProperty = "remote.connection.default.port=";
        try{
            File ejbClientPropFile = new File(ejbClientPropFileLocation);
            String originalContents = FileUtils.readFileToString(ejbClientPropFile);
            // Only the first match is replaced, and the search text is a regular expression. With
            // old 4447 and new 4448, "remote.connection.default.port=4447" becomes
            // "remote.connection.default.port=4448". If the file holds any other port, it is
            // written back unchanged.
            String newContents = originalContents.replaceFirst(rmiPortProperty + oldRmiPort, rmiPortProperty + newRmiPort );
            FileUtils.writeStringToFile(ejbClientPropFile, newContents);
        }
        catch(IOException ioe) {
            throw new ConfigException("Error while trying to write new RMI Port to :  " + ejbClientPropFileLocation);
        }
    }    
    
    /**
     * Selects a Xml element from an xml document using the supplied xPath expression
     *
     * @param doc Xml document
     * @param xpathExpression XPath expression to evaluate
     *
     * @return The first matching Xml element
     * @throws ConfigException if no element matches
     */
    private static Element selectSingleNodeFromXmlFile(Document doc, String xpathExpression) throws ConfigException {
        // A JDOM error is printed and then handled like no match, so this either returns a
        // non-null element or throws.
        Element element = null;
        try {
            XPath xpath = XPath.newInstance(xpathExpression);
            element = (Element)xpath.selectSingleNode(doc);
        } catch (JDOMException je) {
            System.err.println("Internal error parsing server configuration file.: " + je);
        }

        if(null == element) {
            throw new ConfigException("Error parsing jboss configuration file.");
        }
        return element;
    }

    /**
     * Load the core ESP jboss configuration file.
     *
     * @return An XML configuration file
     * @throws ConfigException if the configuration file cannot be loaded.
     */
    private static Document getConfigurationDocument() throws ConfigException {
        try {
            // Each call rereads standalone.xml from disk, so reads see edits made by writeXml and
            // by the token replacements.
            FileInputStream fis = new FileInputStream(getConfFilePath());
            SAXBuilder builder = new SAXBuilder();
            Document doc = builder.build(fis);
            fis.close();

            return doc;
        } catch (FileNotFoundException fnfe) {
            Object params[] = {new String(getConfFilePath())};
            throw new ConfigException(
                    MessageFormat.format(
                            "Internal error opening server configuration file for output "
                                    + "(file \"{0}\" may be missing or not writable).", params), fnfe);
        } catch (JDOMException je) {
            throw new ConfigException("Internal error parsing server configuration file.", je);
        }
        catch (IOException ioe) {
            throw new ConfigException("Internal error accessing server configuration file.", ioe);
        }
    }

    /**
     * Get path to the ESP jboss standalone.xml
     * @return path to the file
     * @throws ConfigException if the jboss home directory cannot be obtained
     */
    private static String getConfFilePath() throws ConfigException {
        String jbossHome = null;
        try{
            jbossHome = EspServerProperties.getJbossHome();
        } catch(ConfigException e){
            throw new ConfigException(e);
        }

        return jbossHome
                + File.separator + "standalone" + File.separator +
                "configuration" + File.separator + "standalone.xml";
    }

    /**
     * Replaces a string in the input file with a string and puts the file out with no line changes
     *
     * @param oldstring The string to replace instances of
     * @param newstring The string to replace it with
     * @param in The input file to go over all the lines of searching for the 'old' string
     * @param out The output file that will replace the input file.
     *
     * @return This method does not return a value
     * @throws ConfigException if an i/o exception occurs while trying to replace the given string
     */
    public static void replaceInFile(String oldstring, String newstring, File in, File out) throws ConfigException {
        // oldstring is a regular expression and newstring a replacement string, so '$' and '\' in
        // it are special. Lines are rejoined with the platform line separator, and the last line
        // always ends with one. in and out must be different files, because out is truncated when
        // it is opened, before in is read.
        try {
            BufferedReader reader = new BufferedReader(new FileReader(in));
            PrintWriter writer = new PrintWriter(new FileWriter(out));

            String line=null;

            while((line=reader.readLine()) != null) {
                writer.println(line.replaceAll(oldstring, newstring));
            }

            reader.close();
            writer.close();
        } catch(IOException ioe) {
            throw new ConfigException("ERROR: trying to replace string ", ioe);
        }
    }

    /**
     * Get log file directory.
     *
     * @return full directory name
     * @throws ConfigException if the logging directory cannot be obtained
     */
    public static String getLogDirectory() throws ConfigException {
        String absolutePath = null;

        // Reads the handler named FILE, the same handler setLoggingDirectory changes through
        // SERVERLOG.
        final String logFilePath = "/*[local-name()='server']/*[local-name()='profile']/*[local-name()='subsystem']/*[local-name()='periodic-rotating-file-handler'][@name=\"FILE\"]/*[local-name()='file']";
        final Document doc = getConfigurationDocument();
        final Element element = selectSingleNodeFromXmlFile(doc, logFilePath);

        if (null != element) {
            final String pathValue = element.getAttributeValue("path");
            // Strips the file name, trying the platform separator first and then '/'.
            // "/var/log/esp/server.log" gives "/var/log/esp" with no trailing separator; a value
            // with no separator is returned whole.
            int delimiter = pathValue.lastIndexOf(File.separator);
            if (-1 == delimiter) {
                delimiter = pathValue.lastIndexOf('/');
                if (-1 == delimiter)  //there is no separator on the string!!!
                {
                    delimiter = pathValue.length();
                }
            }
            absolutePath = pathValue.substring(0, delimiter);
        }
        return absolutePath;
    }

    /**
     * Get logging level
     *
     * @return Log level of the dalveza.portfolio logger.
     *
     * @throws ConfigException if the logging level cannot be obtained.
     */
    public static String getLoggingLevel() throws ConfigException {
        String logLevelValue = null;

        // Only the dalveza.portfolio logger is read; setLoggingLevel writes this logger together
        // with dalveza.esp.core.
        final String xPathToLogLevel = "/*[local-name()='server']/*[local-name()='profile']/*[local-name()='subsystem']/*[local-name()='logger'][@category=\"dalveza.portfolio\"]/*[local-name()='level']";
        final Document doc = getConfigurationDocument();
        final Element element = selectSingleNodeFromXmlFile(doc, xPathToLogLevel);

        if (null != element) {
            logLevelValue = element.getAttributeValue("name");
        }
        return logLevelValue;
    }

    /**
     * Set the default logging directory into the standalone.xml file
     * @param defaultLogDir the directory to use if no old location is configured.
     * @throws ConfigException if there was a problem setting the logging directory
     */
    public static void setLoggingDirOnDeployment(String defaultLogDir) throws ConfigException {
        String logDir = defaultLogDir;

        PreferencesManager pref = new PreferencesManager();
        // A stored copy.esp.core.service.logging.location overrides defaultLogDir. After it is
        // used, it and log.dir are removed, and log.dir is added again below with this location.
        String oldConfiguredLocation = pref.getDefaultPreference("copy.esp.core.service.logging.location");
        if(null != oldConfiguredLocation && oldConfiguredLocation.length() > 0) {
            //use the old configured location, and remove the attribute from the xml files
            //since it's not needed any longer
            logDir = oldConfiguredLocation;
            pref.removeDefaultPreference("copy.esp.core.service.logging.location");
            pref.removeDefaultPreference("log.dir");
        }

        pref.addDefaultPreference("log.dir", logDir);

        File configFile = new File(getConfFilePath());

        if (configFile.exists()) {
            try {
                String contents = org.apache.commons.io.FileUtils.readFileToString(configFile);
                // A separator is appended so that whatever follows the token in the file starts a
                // new path segment.
                String newContents = contents.replace("@LOGGING_DIR_PATH@", logDir + File.separator);

                while ( newContents.indexOf("@LOGGING_DIR_PATH@") > -1 ) {
                    newContents = newContents.replace("@LOGGING_DIR_PATH@", logDir + File.separator);
                }

                configFile.delete();
                org.apache.commons.io.FileUtils.writeStringToFile(configFile, newContents, "UTF-8");
            } catch (IOException e) {
                throw new ConfigException("Error trying to add default logging directory to : " + configFile.getAbsolutePath() + " " + e.getMessage(), e);
            }
        }
        else {
            throw new ConfigException("The config file : " + configFile.getAbsolutePath() + " was not found.");
        }
    }

    /**
     * Set directory that server.log and dalveza.admin.log go to.
     *
     * @param newPath The new directory path to use.  Not required to have a trailing
     * separator (/ or \ char)
     *
     * @return This method does not return a value.
     *
     * @throws ConfigException if there was a problem setting the logging directory
     */
    public static void setLoggingDirectory(String newPath) throws ConfigException {
        //if ESP is currently running:
        if (State.Started == State.getState(StateManager.getInstance().getServerState()) ) {
        }

        // Build the JBoss CLI Command String
        String fullPath = newPath;

        // Verify that path ends with the default system path separator
        if (fullPath.charAt(fullPath.length()-1) != File.separatorChar) {
            // A trailing separator is added so file names can be appended directly: "C:\logs"
            // becomes "C:\logs\". newPath must be non-empty, since its last character is read.
            fullPath = fullPath + File.separator;
        }
        //on windows, each backslash is escaped for use in the cli command.
        if (System.getProperty("os.name").contains("Win")) {
            // Each backslash becomes four in the command text: "C:\logs\" becomes
            // "C:\\\\logs\\\\".
            fullPath = fullPath.replace("\\", "\\\\\\\\");
        }

        //build individual set log directory commands:
        String serverLogCmd = getSetLogCmd(SERVERLOG, fullPath+SERVERLOG_FILENAME);
        String adminLogCmd = getSetLogCmd(ESPADMINLOG, fullPath+ESPADMINLOG_FILENAME);

        String[] arrSetLogDirCmdsEspServer = new String[2];
        arrSetLogDirCmdsEspServer[0] = serverLogCmd;
        arrSetLogDirCmdsEspServer[1] = adminLogCmd;
        // The paths are always set over the CLI, so the server must be reachable on its CLI port.
        executeMultipleJbossCLICommands(arrSetLogDirCmdsEspServer, JbossConfigurator.getEspCliPort());
    }

    /**
     * Get the CLI command that sets the file path of a periodic-rotating-file-handler.
     *
     * @param token The name of the file handler
     *
     * @param value The file path to set
     *
     * @return A CLI command setting the file path of the handler
     */
    private static String getSetLogCmd(String token, String value) throws ConfigException {
        // The file attribute is an object value, for example {"path" =>
        // "/var/log/esp/server.log"}.
        final String cmd = "/subsystem=logging/periodic-rotating-file-handler=" + 
                           token + "/:write-attribute(name=file,value={\"path\" => \"" + value + "\"})";
        return cmd;
    }

    /**
     * Set logging level.
     *
     * @param logLevel The new log level to use.
     *
     * @return This method will not return anything
     *
     * @throws ConfigException if logging level could not be set.
     */
    public static void setLoggingLevel(String logLevel) throws ConfigException {
        // When the server runs, both loggers are set over the CLI with the level exactly as
        // passed. When it is stopped, both level elements in standalone.xml get the level in upper
        // case.
        if (State.Started == State.getState(StateManager.getInstance().getServerState()) ) {   //ie, if ESP is currently running:
            String setEspLogLevelCmd = "/subsystem=logging/logger=dalveza.esp.core/:write-attribute(name=level,value=" + logLevel + ")";
            String setPortfolioLogLevelCmd = "/subsystem=logging/logger=dalveza.portfolio/:write-attribute(name=level,value=" + logLevel + ")";
            String[] setLogLevelCmds = new String[2];
            setLogLevelCmds[0] = setEspLogLevelCmd;
            setLogLevelCmds[1] = setPortfolioLogLevelCmd;
            executeMultipleJbossCLICommands(setLogLevelCmds, JbossConfigurator.getEspCliPort());
        } else {
            //server is not running: edit the configuration file directly
            try {
                Document doc = getConfigurationDocument();
                Element e = null;

                // set log level for dalveza.esp.core
                XPath xpath = XPath.newInstance("/*[local-name()='server']/*[local-name()='profile']/*[local-name()='subsystem']/*[local-name()='logger'][@category=\"dalveza.esp.core\"]/*[local-name()='level']");
                e = (Element)xpath.selectSingleNode(doc);
                e.setAttribute("name", logLevel.toUpperCase());

                // set log level for dalveza.portfolio
                xpath = XPath.newInstance("/*[local-name()='server']/*[local-name()='profile']/*[local-name()='subsystem']/*[local-name()='logger'][@category=\"dalveza.portfolio\"]/*[local-name()='level']");
                e = (Element)xpath.selectSingleNode(doc);
                e.setAttribute("name", logLevel.toUpperCase());

                writeXml(doc);
            } catch (JDOMException je) {
                je.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replace the logging level token in the standalone.xml file with the desired logging level.
     * @throws ConfigException if there was a problem setting the logging level
     */
    public static void setLoggingLevelOnDeployment(String logLevel) throws ConfigException {
        File configFile = new File(getConfFilePath());
        if (configFile.exists()) {
            try {
                String contents = org.apache.commons.io.FileUtils.readFileToString(configFile);
                // Plain replace of every @LOGGINGLEVEL@; once the token is gone, later calls leave
                // the file unchanged.
                String newContents = contents.replace("@LOGGINGLEVEL@", logLevel);
                configFile.delete();
                org.apache.commons.io.FileUtils.writeStringToFile(configFile, newContents, "UTF-8");
            } catch (IOException e) {
                throw new ConfigException("Error trying to set Logging level on config file : " + e.getMessage(), e);
            }
        }
        else {
            throw new ConfigException("The config file : " + configFile.getAbsolutePath() + " was not found.");
        }
    }

    /**
     * Stores the supplied XML document in the jboss configuration file.
     *
     * @param doc The Xml document
     *
     * @throws ConfigException if an i/o error occurs.
     */
    private static void writeXml(Document doc) throws ConfigException {
        try {
            XMLOutputter xmlOut = new XMLOutputter();
            // The whole file is rewritten from the in-memory document.
            FileOutputStream fos = new FileOutputStream(getConfFilePath());
            xmlOut.output(doc, fos);
            fos.close();
        } catch (FileNotFoundException fnfe) {
            Object params[] = { new String(getConfFilePath()) };
            throw new ConfigException(
                    MessageFormat.format(
                            "Internal error opening server configuration file for output "
                                    + "(file \"{0}\" may be missing or not writable).", params), fnfe);
        } catch (IOException ioe) {
            throw new ConfigException("Internal error accessing server configuration file.", ioe);
        }
    }

    /**
     * @return the user-name from the data source section of the jboss standalone.xml (within the current Esp Server deployment directory)
     */
    public static String getDataSourceUserName() {
        // Load and parse failures are printed and end in the RuntimeException below, so callers
        // only get unchecked exceptions.
        try {
            Document doc = getConfigurationDocument();
            Element userName = null;

            // get user-name for the data source
            XPath xpath = XPath.newInstance("/*[local-name()='server']/*[local-name()='profile']/*[local-name()='subsystem']/*[local-name()='datasources']/*[local-name()='datasource'][@pool-name='PortfolioDB']/*[local-name()='security']/*[local-name()='user-name']");
            userName = (Element) xpath.selectSingleNode(doc);

            return userName.getTextTrim();
        } catch (JDOMException je) {
            je.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        throw new RuntimeException("Error retrieving data source user-name.");
    }

    /**
     * @return the password from the data source section of the jboss standalone.xml (within the current Esp Server deployment directory)
     */
    public static String getDataSourcePassword() {
        try {
            Document doc = getConfigurationDocument();
            Element password = null;

            // get password for the data source
            XPath xpath = XPath.newInstance("/*[local-name()='server']/*[local-name()='profile']/*[local-name()='subsystem']/*[local-name()='datasources']/*[local-name()='datasource'][@pool-name='PortfolioDB']/*[local-name()='security']/*[local-name()='password']");
            password = (Element) xpath.selectSingleNode(doc);

            return password.getTextTrim();
        } catch (JDOMException je) {
            je.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        throw new RuntimeException("Error retrieving data source password.");
    }

    /**
     * @return the connection-url from the data source section of the jboss standalone.xml (within the current Esp Server deployment directory)
     */
    public static String getDataSourceConnectionUrl() {
        try {
            Document doc = getConfigurationDocument();
            Element connectionUrl = null;

            // get connection-url for the data source
            XPath xpath = XPath.newInstance("/*[local-name()='server']/*[local-name()='profile']/*[local-name()='subsystem']/*[local-name()='datasources']/*[local-name()='datasource'][@pool-name='PortfolioDB']/*[local-name()='connection-url']");
            connectionUrl = (Element) xpath.selectSingleNode(doc);

            return connectionUrl.getTextTrim();
        } catch (JDOMException je) {
            je.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        throw new RuntimeException("Error retrieving data source connection-url.");
    }

    /**
     * @return the driver name from the data source section of the jboss standalone.xml (within the current Esp Server deployment directory)
     */
    public static String getDataSourceDriver() {
        try {
            Document doc = getConfigurationDocument();
            Element driver = null;

            // get driver for the data source
            XPath xpath = XPath.newInstance("/*[local-name()='server']/*[local-name()='profile']/*[local-name()='subsystem']/*[local-name()='datasources']/*[local-name()='datasource'][@pool-name='PortfolioDB']/*[local-name()='driver']");
            driver = (Element) xpath.selectSingleNode(doc);

            // The stored value is a module name; it is mapped back to a driver name through
            // ConnectionStringFormat.
            return ConnectionStringFormat.getDriverForModule(driver.getTextTrim());
        } catch (JDOMException je) {
            je.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        throw new RuntimeException("Error retrieving data source driver.");
    }

    /**
     * @return the keystore password from the jboss standalone.xml (within the current Esp Server deployment directory)
     */
    public static String getKeystorePassword() {
        try {
            
            Document doc = JbossConfigurator.getConfigurationDocument();    //getConfigurationDocument() throws ConfigException

            XPath xpath = XPath.newInstance("/*[local-name()='server']/*[local-name()='profile']/"+
                    "*[local-name()='subsystem']/*[local-name()='connector']/*[local-name()='ssl']");
            // Takes the first ssl element, in document order, under any connector.
            Element ssl = (Element) xpath.selectSingleNode(doc);
            return ssl.getAttributeValue("password");
        }
        catch (Exception e) {
            // Any failure, including a missing ssl element, is rethrown unchecked with the cause
            // attached.
            throw new RuntimeException("Error retrieving keystore password", e);
        }
    }
}

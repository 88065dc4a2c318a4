/*
 * Writes the JAAS login-config.xml used for Kerberos login into the JBoss standalone configuration
 * directory, and points the server configuration file at it. createLoginConfig fills a template
 * with the service principal and, in keytab mode, with the keytab path under server.home.
 * setLoginConfigDir swaps the @LOGINCONFIG_PATH marker in JbossConfigurator.CONFIG_FILE for this
 * file's path. The output path is computed once in a static initializer from preferences, so
 * jboss.home must be set before the class loads. Failures surface as ConfigException.
 */
package dalveza.esp.system;

import dalveza.esp.preferences.PreferencesManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class LoginConfigurator {

  /**
   * This field is read while LOGINCONFIG_FILE is initialized, so it must stay declared above it.
   * Static initializers run in textual order, and otherwise it would still be null.
   */
  private static PreferencesManager preferencesManager = new PreferencesManager();
  /**
   * A Kerberos policy template with the same principal and keytab placeholders as the keytab
   * variant, preceded by an explanatory XML comment.
   */
  private static final String LOGIN_CONFIG_XML_TEMPLATE = 
    "<?xml version=\"1.0\"?>\n" +
    "<!DOCTYPE policy PUBLIC\n" + 
    "   \"-//JBoss//DTD JBOSS Security Config 3.0//EN\"\n" +
    "   \"http://www.jboss.org/j2ee/dtd/security_config.dtd\">\n" +
    "<!-- The XML based JAAS login configuration read by the\n" +
    "org.jboss.security.auth.login.XMLLoginConfig mbean. Add\n" +
    "an application-policy element for each security domain.\n" +
    "\n" +
    "The outline of the application-policy is:\n" +
    "<application-policy name=\"security-domain-name\">\n" +
    "  <authentication>\n" +
    "    <login-module code=\"login.module1.class.name\" flag=\"control_flag\">\n" +
    "      <module-option name = \"option1-name\">option1-value</module-option>\n" +
    "      <module-option name = \"option2-name\">option2-value</module-option>\n" +
    "      ...\n" +
    "    </login-module>\n" +
    "\n" +
    "    <login-module code=\"login.module2.class.name\" flag=\"control_flag\">\n" +
    "      ...\n" +
    "    </login-module>\n" +
    "    ...\n" +
    "  </authentication>\n" +
    "</application-policy>\n" +
    "\n" +
    "$Revision: #1 $\n" +
    "-->\n" +
    "\n" +
    "<policy>\n" +
    "\t<!-- BEGIN KRB5 POLICY -->\n" +
    "\t<application-policy name = \"com.sun.security.jgss.accept\">\n" +
    "\t\t<authentication>\n" +
    "\t\t\t<login-module code=\"com.sun.security.auth.module.Krb5LoginModule\"\n" +
    "\t\t\t\tflag=\"required\">\n" +
    "\t\t\t\t<module-option name=\"principal\">REPLACE_WITH_PORTFOLIO_SPN</module-option> \n" +
    "\t\t\t\t<module-option name=\"keyTab\">REPLACE_WITH_KEYTAB_PATH</module-option> \n" +
    "\t\t\t\t<module-option name=\"useKeyTab\">true</module-option>\n" +
    "\t\t\t\t<module-option name=\"useTicketCache\">true</module-option> \n" +
    "\t\t\t\t<module-option name=\"doNotPrompt\">true</module-option>\n" +
    "\t\t\t\t<module-option name=\"storeKey\">true</module-option> \n" +
    "\t\t\t\t<module-option name=\"refreshKrb5Config\">true</module-option>\n" +
    "\t\t\t</login-module>\n" +
    "\t\t</authentication>\n" +
    "\t</application-policy>\n" +
    "\t<!-- END KRB5 POLICY -->\n" +
    "</policy>\n";
  
  
  /**
   * In keytab mode the acceptor logs in without prompting, using a keytab file. Both the principal
   * and keytab placeholders must therefore be replaced.
   */
  public static final String LOGIN_CONFIG_KEYTAB_XML_TEMPLATE = 
      "<?xml version=\"1.0\"?>\n" +
      "<!DOCTYPE policy PUBLIC\n" + 
      "   \"-//JBoss//DTD JBOSS Security Config 3.0//EN\"\n" +
      "   \"http://www.jboss.org/j2ee/dtd/security_config.dtd\">\n" +
      "\n" +
      "<policy>\n" +
      "\t<!-- BEGIN KRB5 POLICY -->\n" +
      "\t<application-policy name = \"com.sun.security.jgss.accept\">\n" +
      "\t\t<authentication>\n" +
      "\t\t\t<login-module code=\"com.sun.security.auth.module.Krb5LoginModule\"\n" +
      "\t\t\t\tflag=\"required\">\n" +
      "\t\t\t\t<module-option name=\"principal\">REPLACE_WITH_PORTFOLIO_SPN</module-option> \n" +
      "\t\t\t\t<module-option name=\"keyTab\">REPLACE_WITH_KEYTAB_PATH</module-option> \n" +
      "\t\t\t\t<module-option name=\"useKeyTab\">true</module-option>\n" +
      "\t\t\t\t<module-option name=\"useTicketCache\">true</module-option> \n" +
      "\t\t\t\t<module-option name=\"doNotPrompt\">true</module-option>\n" +
      "\t\t\t\t<module-option name=\"storeKey\">true</module-option> \n" +
      "\t\t\t\t<module-option name=\"refreshKrb5Config\">true</module-option>\n" +
      "\t\t\t</login-module>\n" +
      "\t\t</authentication>\n" +
      "\t</application-policy>\n" +
      "\t<!-- END KRB5 POLICY -->\n" +
      "</policy>\n";

  
  /**
   * In principal-only mode, useKeyTab, useTicketCache and doNotPrompt are all false, and there is
   * no keytab placeholder to fill.
   */
  public static final String LOGIN_CONFIG_SPN_XML_TEMPLATE = 
      "<?xml version=\"1.0\"?>\n" +
      "<!DOCTYPE policy PUBLIC\n" + 
      "   \"-//JBoss//DTD JBOSS Security Config 3.0//EN\"\n" +
      "   \"http://www.jboss.org/j2ee/dtd/security_config.dtd\">\n" +
      "\n" +
      "<policy>\n" +
      "\t<!-- BEGIN KRB5 POLICY -->\n" +
      "\t<application-policy name = \"com.sun.security.jgss.accept\">\n" +
      "\t\t<authentication>\n" +
      "\t\t\t<login-module code=\"com.sun.security.auth.module.Krb5LoginModule\"\n" +
      "\t\t\t\tflag=\"required\">\n" +
      "\t\t\t\t<module-option name=\"principal\">REPLACE_WITH_PORTFOLIO_SPN</module-option> \n" +
      "\t\t\t\t<module-option name=\"useKeyTab\">false</module-option>\n" +
      "\t\t\t\t<module-option name=\"useTicketCache\">false</module-option> \n" +
      "\t\t\t\t<module-option name=\"doNotPrompt\">false</module-option>\n" +
      "\t\t\t\t<module-option name=\"storeKey\">true</module-option> \n" +
      "\t\t\t\t<module-option name=\"refreshKrb5Config\">true</module-option>\n" +
      "\t\t\t</login-module>\n" +
      "\t\t</authentication>\n" +
      "\t</application-policy>\n" +
      "\t<!-- END KRB5 POLICY -->\n" +
      "</policy>\n";

  // must match the principal placeholder used in the templates above
  private static final String SERVICE_PRINCIPAL_REPLACE_TOKEN = "REPLACE_WITH_PORTFOLIO_SPN";
  /**
   * This literal marker for the keytab path appears in the keytab templates but not in the
   * principal-only one.
   */
  private static final String KEYTAB_PATH_REPLACE_TOKEN = "REPLACE_WITH_KEYTAB_PATH";

  /**
   * This is evaluated once at class load. If jboss.home is unset, the string concatenation gives a
   * path beginning with "null" rather than throwing.
   */
  public static final String LOGINCONFIG_FILE = preferencesManager.getDefaultPreference("jboss.home") + File.separator + 
      "standalone" + File.separator + "configuration" + File.separator + "login-config.xml";


  public static void setLoginConfigDir() throws ConfigException 
  {
    File configFile = new File(JbossConfigurator.CONFIG_FILE);
    // A missing configuration file is reported as an error, not skipped.
    if (configFile.exists()) {
      try {
        String contents = FileUtils.readFileToString(configFile);
        String newContents = contents.replace("@LOGINCONFIG_PATH", LOGINCONFIG_FILE);
        FileUtils.writeStringToFile(configFile, newContents, "UTF-8");
      } catch (IOException e) {
        throw new ConfigException("Error trying to add path to login-config.xml file in the : " + JbossConfigurator.CONFIG_FILE + " " + e.getMessage(), e);
      }
    } else {
      throw new ConfigException("The config file : " + configFile.getAbsolutePath() + " was not found.");
    }
  }

  /**
   * Overwrites any existing login-config.xml with the filled template. The file is written only
   * after all placeholders have been substituted.
   */
  public static void createLoginConfig(String serverSPN, boolean useKeytab) throws ConfigException {
    String loginConfigXML = "";

    if (useKeytab) {
      // replaceAll reads serverSPN as a regex replacement string, so a $ or a backslash in it is
      // treated specially. The plain replace calls below take their arguments literally.
      loginConfigXML = LOGIN_CONFIG_KEYTAB_XML_TEMPLATE.replaceAll(SERVICE_PRINCIPAL_REPLACE_TOKEN, serverSPN);
      // add the keytab path
      String keytabPath = preferencesManager.getDefaultPreference("server.home") + File.separator + "data" + File.separator + "sso" + File.separator + "universaltype.keytab";
      System.out.println("keytabPath: \"" + keytabPath + "\"");
      // On Windows each backslash is doubled. For example, C:\app\data\sso becomes
      // C:\\app\\data\\sso before it goes into the XML.
      if (System.getProperty("os.name").contains("Win")) {
        keytabPath = keytabPath.replace("\\", "\\\\");
      }
      // This is a literal replace, so the doubled backslashes are inserted exactly as prepared.
      loginConfigXML = loginConfigXML.replace(KEYTAB_PATH_REPLACE_TOKEN, keytabPath);
    } else {
      loginConfigXML = LOGIN_CONFIG_SPN_XML_TEMPLATE.replace(SERVICE_PRINCIPAL_REPLACE_TOKEN, serverSPN);
    }

    // Catching Throwable means any failure while opening or writing the file, including Errors, is
    // rethrown as a ConfigException carrying the original message and cause.
    try {
      BufferedWriter out = new BufferedWriter(new FileWriter(LOGINCONFIG_FILE));
      out.write(loginConfigXML);
      out.close();
    } catch (Throwable e) {
      throw new ConfigException(e.getMessage(), e);
    }
  }
}

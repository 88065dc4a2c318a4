package dalveza.esp.admin.system;

import dalveza.esp.admin.AdminInternalException;
import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.deployment.Manifest;
import dalveza.esp.dto.LogFile;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.AdminException;
import dalveza.esp.system.ConfigException;
import dalveza.esp.system.EspServerProperties;
import dalveza.esp.system.JbossConfigurator;
import dalveza.esp.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Class ServerLoggingConfigurator encapsulates the management of various properties surrounding logging in
 * ESP.
 *
 */
public class ServerLoggingConfigurator
{
	// Status strings
	public static final String STATUS_ERROR = "error";
	private static final String STATUS_ERROR_PREFERENCES =
		"error: preference either does not exist or cannot be read";
	
	// Defaults
	private final static int DEFAULT_LOGS_TO_RETAIN = 10;
	
	// Server configuration loggers
	private static final String LOG_NAME = "server.log";
	private static final String ADMIN_LOG_NAME = "dalveza.admin.log";
	
	private static final String CATEGORY_NAME = "dalveza.portfolio";
	
	/**
	 * 
	 * Retrieves from the server configuration the current logging level of the
	 * ESP server. If the level cannot be determined, value <b><tt>error</tt></b>
	 * will be returned.
	 * 
	 * @return The current server logging level.
	 * 
	 */
	public static synchronized String getLoggingLevel()
	{
		// Initialize the return value
		String retVal = STATUS_ERROR;
		
		// Any ConfigException yields "error". No exception reaches the caller.
		try
		{
			// Retrieve the logging level
			retVal = JbossConfigurator.getLoggingLevel();
		}
		catch (ConfigException e)
		{
		}
		
		return retVal;
	}
	
	/**
	 * 
	 * This method sets the logging level in the server configuration.
	 * 
	 * @param logLevel - The ESP server logging level to set.
	 * @throws AdminException - If some error occurs which would prevent the
	 * logging level from being set.
	 * 
	 */
	public static synchronized void setLoggingLevel(EspAdminFacade.LoggingLevel logLevel) throws AdminException
	{
		try
        {
            // The enum constant name is upper-cased, e.g. a constant named warn is passed as
            // "WARN".
            JbossConfigurator.setLoggingLevel(logLevel.name().toUpperCase());
        }
        catch (ConfigException e)
        {
            throw new AdminException(e.getMessage(),e);
        }
	}
	
	public static synchronized void setLogDirectory(String dirName) throws AdminException
	{
	    try
        {
            // The preference is stored only after the server configuration accepts the directory.
            // On a ConfigException, "log.dir" keeps its old value.
            JbossConfigurator.setLoggingDirectory(dirName);
        }
        catch (ConfigException e)
        {
            throw new AdminException(e.getMessage(),e);
        }

		// Store the log directory as a default preference.
		PreferencesManager pManager = new PreferencesManager();
		pManager.addDefaultPreference("log.dir",dirName);
	}
	
	
	/**
	 * True only when dirName is an existing, writable directory in which a temporary file can
	 * actually be created.
	 */
	private static boolean isGoodDir(String dirName)
	{
		boolean retVal = true;
		File f = null;
		
		try
		{
			f = new File(dirName);

			if (f.exists() && f.isDirectory() && f.canWrite())
			{
				try
				{
					File.createTempFile("fwaqwhgds",null,f);
					retVal = true;
				}
				catch (Exception er)
				{
					retVal = false;
				}
			}
			else
				{retVal = false;}
		}
		catch (Exception e)
		{
			retVal = false;
		}
		finally
		{
			if (f!=null && f.exists() && !f.delete())
			{
				CoreServiceLog.error("could not delete temp file.");
				f.deleteOnExit();
			}
		}
		
		return retVal;
	}
	
	
	public static synchronized String getLogDirectory()
	{
		String retVal = STATUS_ERROR;

		try
		{
			retVal = JbossConfigurator.getLogDirectory();
		}
		catch (ConfigException e)
		{}
		
		return retVal;
	}


	/**
	 * 
	 * Retrieves the maximum number of backup logs to retain from the server
	 * configuration.
	 *  
	 * @return The maximum number of backup logs to retain as <code><tt>int</tt></code>.
	 * 
	 */
	public static synchronized int getMaxBackupLogs() 
	{
		// Retrieve from the preferences file the maximum number of
		// logs to retain
		String s = new PreferencesManager().
			getDefaultPreference("log.max.logs",
				Integer.toString(DEFAULT_LOGS_TO_RETAIN));

		// Attempt to convert to int. If this fails to convert, then
		// return the default.
		try
		{
			// A non-numeric stored value falls back to 10. Negative numbers are returned as
			// parsed.
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e)
		{
			return DEFAULT_LOGS_TO_RETAIN;
		}
	}
	
	/**
	 * No range check is applied; the value is stored as given.
	 */
	public static synchronized void setMaxBackupLogs(int maxBackupLogs)
	{
		// Store the maximum number of log history to retain in the preferences file.
		new PreferencesManager().addDefaultPreference("log.max.logs",Integer.toString(maxBackupLogs));
	}
	
	
	
	/**
	 * Read the admin log file from its first line.
	 * @return LogFile - Encapsulates the admin log contents and the number
	 * of lines returned.
	 * @throws AdminException If some error occurs trying to read the log.
	 */
	public static LogFile getAdminLog() throws AdminException {
		return getAdminLogFromLineNumber(1);
	}
	  
	  /**
	   * Lines are numbered from 1, and lines before lineNumber are skipped. Contents are returned
	   * newest first with backslashes doubled. A missing log yields empty contents and a count of
	   * 0.
	   */
	  public static LogFile getAdminLogFromLineNumber(int lineNumber) throws AdminException
	  {
	    String path;
	    try
	    {
	      path = getAdminLogFile();
	    } catch (AdminInternalException e)
	    {
	      throw new AdminException(e);
	    }
	    File file = new File(path);
	    if (!file.exists()) {
	      // the file may not exist, so we just return an empty LogFile
	      return new LogFile("adminlog", "", 0);
	    }
	    ArrayList<String> lines = new ArrayList<String>();
	    BufferedReader bir = null;
	    try {
			// Decodes as UTF-8 regardless of the platform default charset.
			bir = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
	      String line = null;
	      int ln = 1;
	      while ((line = bir.readLine()) != null) {
	        //we need to escape backslashes
	        if (ln >= lineNumber){
	          // Each backslash is doubled, e.g. C:\x becomes C:\\x.
	          line = line.replace("\\","\\\\");
	          lines.add(line);
	        }
	        ln++;
	      }
	      StringBuffer logContents = new StringBuffer();
	      // Iterates in reverse so the last line of the file comes first. Every line, including
	      // the final one, ends with "\n".
	      for (int idx = lines.size()-1 ;idx>=0 ; idx--) {
	        logContents.append((String)lines.get(idx));
	        logContents.append("\n");
	      }
	      int numberOfLinesReturned = lines.size();
	      return new LogFile("adminLog",logContents.toString(),numberOfLinesReturned);
	    } catch (IOException e) {
	      throw new AdminException("Could not read the admin log.",e);
	    } finally {
	      // Runs on success and on failure, so the reader is always released.
	      FileUtils.closeResource(bir);
	    }
	  }
	  /**
	   * Retrieves the configuration document representation of log4j.xml.
	   * @return Document - The JDOM document tree representation of log4j.xml.
	   * @throws AdminException - If some error occurs which prevents the configuration
	   * document from being returned.
	   */
	  private static Document getConfigurationDocument() throws AdminException, AdminInternalException
	  {
	    // Initializes return value
	    Document doc = null;
	
	    // Initialize the input stream
	    FileInputStream fis = null;
	
	    try
	    {
	      File f = new File(getLoggingConfFile());
	
	      if (!f.exists())
	      {
	        // A missing file fails here with an empty AdminException, before the
	        // FileNotFoundException branch can apply.
	        throw new AdminException();
	      }
	
	      fis = new FileInputStream(f);
	
	      SAXBuilder builder = new SAXBuilder();
	      // Turns off fetching of the external DTD, so parsing works without the DTD file or
	      // network access.
	      builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",
	              false);
	      doc = builder.build(fis);
	    } catch (FileNotFoundException fnfe)
	    {
	      Object[] args;
	      try {
	        args = new Object[]{new String(getLoggingConfFile())};
	      } catch (AdminInternalException e) {
	        throw new AdminException(e);
	      }
	      throw new AdminException(
	              MessageFormat.format("Internal error opening logging configuration file for output (file \"{0}\" may be missing or not writable).",
	                      args), fnfe);
	    } catch (JDOMException je)
	    {
	      throw new AdminException(
	              "Error parsing logging configuration file.", je);
	    } catch (IOException ioe)
	    {
	      throw new AdminException(
	              "Internal error accessing logging configuration file.", ioe);
	    }
	    finally
	    {
	      FileUtils.closeResource(fis);
	    }
	
	
	    return doc;
	  }
	
	  private static String getLoggingConfDir() throws AdminInternalException
	{
	    try
	    {
	      // Gives <JBoss home>/server/default/conf, where getLoggingConfFile adds log4j.xml.
	      return EspServerProperties.getJbossHome() + File.separator + "server" + File.separator + "default" + File.separator + "conf";
	    }
	    catch (ConfigException e)
	    {
	      throw new AdminInternalException(e);
	    } 
	}

	private static String getLoggingConfFile() throws AdminInternalException
	{
	    return getLoggingConfDir() + File.separator + "log4j.xml";
	}

	private static String getAdminLogDir() throws AdminInternalException
	{
	    // Comes from the Manifest default rather than from the "log.dir" preference that
	    // setLogDirectory stores.
	    return Manifest.getDefaultLoggingDirectory().toString();
	}

	private static String getAdminLogFile() throws AdminInternalException
	{
	    return getAdminLogDir() + File.separator + ADMIN_LOG_NAME;
	}

	
}

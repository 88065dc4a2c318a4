/*
 * Reads and edits the log4j XML file under the admin home's lib directory to get or set the level
 * of two logging categories and the directory of the FILE appender's log, then has log4j reload
 * it. Every public method is synchronized on the class, so one read-modify-write of the file
 * cannot interleave with another. Each method loads a fresh JDOM document through
 * getConfigurationDocument and picks elements by XPath. Setters write the whole document back
 * before updateRuntimeConfiguration runs. Getters turn failures into status strings, while setters
 * wrap them in AdminException.
 */
package dalveza.esp.admin.system;

import dalveza.esp.admin.AdminInternalException;
import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.deployment.Manifest;
import dalveza.esp.system.AdminException;
import dalveza.esp.system.ConfigException;
import dalveza.esp.system.EspServerProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import org.apache.log4j.xml.DOMConfigurator;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

public class TomcatLoggingConfigurator {
    /**
     * Returned by the getters for a missing or unparseable file, or when a category or appender is
     * not matched exactly once.
     */
    public static final String STATUS_ERROR = "error";
    
    /**
     * Returned instead of STATUS_ERROR when the admin home cannot be resolved, that is when
     * AdminInternalException reaches a getter.
     */
    private static final String STATUS_ERROR_PREFERENCES = "error: preference either does not exist or cannot be read"; 
    
    /**
     * File name that setLogDirectory joins to the chosen directory and that getLogDirectory
     * strips, with one separator, from the stored path.
     */
    private static final String LOG_NAME = "admin.log";
    /**
     * The category whose level getLoggingLevel reports; setLoggingLevel also writes
     * dalveza.esp.core to the same level.
     */
    private static final String CATEGORY_NAME = "dalveza.portfolio";
        
    /**
     * Returns the priority of the dalveza.portfolio category, or an error string instead of
     * throwing. STATUS_ERROR_PREFERENCES is not equal to STATUS_ERROR, so callers must check for
     * both.
     */
    public static synchronized String getLoggingLevel() {           
        try {
            Document doc = getConfigurationDocument();
            // Selects the category element by its name attribute; a missing or duplicated category
            // is treated as an unreadable file.
            XPath log4jPath = XPath.newInstance ("/log4j:configuration/category[@name=\"" + CATEGORY_NAME + "\"]");
            List<Element> categories = log4jPath.selectNodes (doc);
                        
            if (categories.size() != 1) {
                System.err.println ("Error parsing logging configuration file."); 
                return STATUS_ERROR;
            }
            
            Element category = categories.get (0);
            List<Element> priorities = category.getChildren ("priority");
            
            // Exactly one priority child is required, and its value attribute is returned as
            // written, which is null if the attribute is absent.
            if (priorities.size() != 1) {
                System.err.println ("Error parsing logging configuration file."); 
                return STATUS_ERROR;
            }
            
            Element priority = priorities.get (0);
            return priority.getAttributeValue ("value");
        }
        catch (AdminException ae) {
            return STATUS_ERROR;
        }
        catch (JDOMException je) {
            // A parse error here is only printed; control falls through to the final return of
            // STATUS_ERROR.
            System.err.println ("Error parsing logging configuration file." + ": " + je); 
        }
        catch (dalveza.esp.admin.AdminInternalException e) {
            return STATUS_ERROR_PREFERENCES;
        }

        return STATUS_ERROR;
    }
        
    /**
     * Sets dalveza.portfolio and dalveza.esp.core to the same level, saves the file, then
     * reloads log4j. The stored value is the constant's text in upper case, e.g. "info" becomes
     * "INFO".
     */
    public static synchronized void setLoggingLevel(EspAdminFacade.LoggingLevel logLevel) throws AdminException {
        try {
            Document doc = getConfigurationDocument();
            XPath portfolioAppender = XPath.newInstance ("/log4j:configuration/category[@name=\"" + CATEGORY_NAME + "\"]");
            List<Element> categories = portfolioAppender.selectNodes (doc);
            
            if (categories.size() != 1) {
                throw new AdminException ("Error parsing logging configuration file."); 
            }
            
            Element category = categories.get(0);
            List<Element> priorities = category.getChildren ("priority");
            
            if (priorities.size() != 1) {
                throw new AdminException ("Error parsing logging configuration file."); 
            }
            Element priority = priorities.get (0);
            // Only the in-memory document changes here; nothing reaches the file until both
            // categories are updated.
            priority.setAttribute ("value", logLevel.toString().toUpperCase());
            
            // now for esp.core
            XPath espCoreAppender = XPath.newInstance ("/log4j:configuration/category[@name=\"" + "dalveza.esp.core" + "\"]");
            // Reuses categories and priorities for the second category; the file is written only
            // if both lookups succeed, so a failure here leaves the file untouched.
            categories = espCoreAppender.selectNodes (doc);
            category = categories.get(0);
            priorities = category.getChildren ("priority");
            
            if (priorities.size() != 1) {
                throw new AdminException ("Error parsing logging configuration file."); 
            }
            priority = priorities.get (0);
            priority.setAttribute ("value", logLevel.toString().toUpperCase());            
            
            // write out the updated document
            XMLOutputter xmlOut = new XMLOutputter();
            // Overwrites the whole file with the edited document; a FileNotFoundException here
            // means the file could not be opened for writing.
            FileOutputStream fos = new FileOutputStream (getLoggingConfFile());
            xmlOut.output (doc, fos);
            fos.close();
        }
        catch (JDOMException je) {
            throw new AdminException ("Error parsing logging configuration file.", je); 
        }
        catch (FileNotFoundException fnfe) {
            Object params[];
            try {
                // Resolves the path again only for the message; if the admin home cannot be
                // resolved this time, that error is thrown instead.
                Object p[] = {  new String(getLoggingConfFile()) }; 
                params = p;
            }
            catch (AdminInternalException e) {
                throw new AdminException (e);
            }
            
            throw new AdminException (MessageFormat.format ("Internal error opening logging configuration file for output (file \"{0}\" may be missing or not writable).", params), fnfe);
        }
        catch (IOException ioe) {
            throw new AdminException ("Internal error accessing logging configuration file.", ioe);
        } 
         catch (AdminInternalException e) {
            throw new AdminException (e);
        }        
        
        // Reached only after the file was written, since every failure above throws; reload errors
        // are printed, not thrown.
        updateRuntimeConfiguration();
    }
    
    /**
     * Points the FILE appender's File param at dirName/admin.log, saves the file and reloads
     * log4j, but only after dirName passes checks that it exists, is a directory and is writable.
     * Each failed check throws AdminException with a message meant for the user.
     */
    public static synchronized void setLogDirectory (String dirName) throws AdminException {
        try {
            File f = new File (dirName);
            if (!f.exists() || !f.isDirectory()) {
                throw new AdminException ("Value specified is not a valid directory.");
            }

            // try to write to the file
            if (!f.canWrite()) {
                throw new AdminException ("Insufficient privileges. Cannot write to specified directory."); 
            }
            
            try {
                // A temporary file is created and removed as a practical write check on top of
                // canWrite; any exception from this probe gives the same privilege message.
                File temp = File.createTempFile ("fwaqwhgds", null, f);
                temp.delete();
            } catch (Exception e) {
                throw new AdminException ("Insufficient privileges. Cannot write to specified directory."); 
            }
            
            Document doc = getConfigurationDocument();
            XPath log4jPath = XPath.newInstance ("/log4j:configuration/appender[@name=\"FILE\"]");
            List<Element> appenders = log4jPath.selectNodes (doc);
            
            if (appenders.size() != 1) {
                throw new AdminException ("Error parsing logging configuration file.");
            }
            
            Element appender = appenders.get (0);
            List<Element> params = appender.getChildren ("param");
            
            // Holds the previous value only to record that a File param was found; it stays null
            // when none exists, which is reported below.
            String value = null;
            for (Element e : params) {
                String name = e.getAttributeValue ("name");
                if (null != name && name.equals ("File")) {
                    value = e.getAttributeValue ("value");
                    // A relative dirName is resolved against the working directory, e.g. "logs"
                    // becomes the absolute path of logs/admin.log.
                    File log = new File (f, LOG_NAME);
                    String fullPath = log.getAbsolutePath();
                    // Each backslash is doubled, so C:\logs\admin.log is stored as
                    // C:\\logs\\admin.log; getLogDirectory turns doubled backslashes into '/'.
                    fullPath = fullPath.replace ("\\", "\\\\");
                    
                    e.setAttribute ("value", fullPath);
                    // Only the first param named File is changed.
                    break;
                }
            }
            
            if (null == value) {
                throw new AdminException ("Error parsing logging configuration file.");
            }            
            
            // write out the updated document
            XMLOutputter xmlOut = new XMLOutputter();
            FileOutputStream fos = new FileOutputStream (getLoggingConfFile());
            xmlOut.output (doc, fos);
            fos.close();            
        }
        catch (JDOMException je) {
            throw new AdminException ("Error parsing logging configuration file.", je); 
        }
        catch (FileNotFoundException fnfe) {
            Object params[];
            try {
                Object p[] = {  new String(getLoggingConfFile()) }; 
                params = p;
            }
            catch (AdminInternalException e) {
                throw new AdminException (e);
            }
            
            throw new AdminException (MessageFormat.format ("Internal error opening logging configuration file for output (file \"{0}\" may be missing or not writable).", params), fnfe);
        }
        catch (IOException ioe) {
            throw new AdminException ("Internal error accessing logging configuration file.", ioe);
        } 
         catch (AdminInternalException e) {
            throw new AdminException (e);
        }        
        
        updateRuntimeConfiguration();
    }
    
    /** 
     * return: CANONICAL logging directory
     */
    public static synchronized String getLogDirectory() {
        // Stays STATUS_ERROR when no param named File exists, and the check after the loop reports
        // that case.
        String retVal = STATUS_ERROR;
        
        try {
            XPath log4jPath = XPath.newInstance ("/log4j:configuration/appender[@name=\"FILE\"]");
            List<Element> appenders = log4jPath.selectNodes (getConfigurationDocument());
            
            if (appenders.size() != 1) {
                throw new AdminException ("Error parsing logging configuration file.");
            }
            
            Element appender = appenders.get(0);
            List<Element> params = appender.getChildren ("param");
                        
            for (Element e: params) {
                String name = e.getAttributeValue ("name");
                if (null != name && name.equals ("File")) {
                    String value = e.getAttributeValue ("value");
                    // Drops LOG_NAME and the one separator before it. For example,
                    // "${catalina.base}/logs/admin.log" (31 chars) keeps its first 31 - 9 - 1 = 21
                    // chars, "${catalina.base}/logs".
                    String dir = value.substring(0, value.length() - LOG_NAME.length() - 1);
                    
                    if (dir.contains ("${catalina.base}")) {
                        // The placeholder is replaced with the admin home, after both the home and
                        // dir have doubled and single backslashes changed to '/'.
                        String catalinaBase = EspServerProperties.getAdminHome();
                        
                        catalinaBase = catalinaBase.replace ("\\\\", "/");
                        catalinaBase = catalinaBase.replace ("\\", "/");
                        dir = dir.replace ("\\\\", "/");
                        dir = dir.replace ("\\", "/");
                        retVal = dir.replace ("${catalina.base}", catalinaBase);
                    }
                    else if (dir.contains("${catalina.home}")) {
                        // ${catalina.home} maps to applications/tomcat under the server home,
                        // normalized to '/' in the same way.
                        String serverHome = Manifest.getServerHome().getAbsolutePath();
                        serverHome += File.separator + "applications" + File.separator + "tomcat";
                        serverHome = serverHome.replace ("\\\\", "/");
                        serverHome = serverHome.replace ("\\", "/");
                        dir = dir.replace ("\\\\", "/");
                        dir = dir.replace ("\\", "/");
                        retVal = dir.replace ("${catalina.home}", serverHome);
                    }                    
                    else if (dir.length() == 0 || dir.endsWith(":")) {
                        // "/admin.log" leaves "" and "C:/admin.log" leaves "C:"; appending '/'
                        // gives the root "/" or "C:/" instead of an empty or drive-relative path.
                        retVal = dir.concat ("/");
                    }
                    else {
                        // Only doubled backslashes are converted on this path, matching the form
                        // setLogDirectory stores.
                        dir = dir.replace ("\\\\", "/");
                        retVal = dir;
                    }
                    
                    break;
                }
            }
            
            if (STATUS_ERROR.equals (retVal)) {
                System.err.println ("Error parsing logging configuration file."); 
                return STATUS_ERROR;
            } 
            else if (!isGoodDir (retVal)) {
                return "Error " + retVal + " not accessible";
            }
            
            File f = new File (retVal);
            // getCanonicalPath can throw IOException, which is caught below and returned as
            // STATUS_ERROR.
            return f.getCanonicalPath();
        }
        catch (AdminException ae) {
            return STATUS_ERROR;
        }
        catch (JDOMException je) {
            System.err.println ("Error parsing logging configuration file." + ": " + je); 
        }
        catch (dalveza.esp.admin.AdminInternalException e) {
            return STATUS_ERROR_PREFERENCES;
        }
        catch (IOException e) {
            return STATUS_ERROR;
        } 
        
        return STATUS_ERROR;
    }
    
   //
   // Utility functions
   //    
   
    private static Document getConfigurationDocument() throws AdminException, AdminInternalException {
        // Parses log4j.xml anew on every call. A missing file throws an AdminException with no
        // message, which the getters map to STATUS_ERROR. AdminInternalException from resolving
        // the path passes through to the caller.
        try {
            File f = new File(getLoggingConfFile());
            if (! f.exists()) {
                throw new AdminException();
            }
            
            FileInputStream fis = new FileInputStream(f);
            SAXBuilder builder = new SAXBuilder();
            // The parser is told not to load the external DTD and not to resolve external general
            // or parameter entities, so the build reads only this file.
            builder.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            builder.setFeature ("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = builder.build (fis);
            fis.close();
            
            return doc;
        }
        catch (FileNotFoundException fnfe) {
            Object params[];
            try {
                // Same message-building pattern as the setters: the path is resolved again for the
                // text, and a second resolution failure is wrapped instead.
                Object p[] = {  new String(getLoggingConfFile()) }; 
                params = p;
            }
            catch (AdminInternalException e) {
                throw new AdminException (e);
            }
            
            throw new AdminException (MessageFormat.format ("Internal error opening logging configuration file for output (file \"{0}\" may be missing or not writable).", params), fnfe);
        }
        catch (JDOMException je) {
            throw new AdminException ("Error parsing logging configuration file.", je); 
        }
        catch (IOException ioe) {
            throw new AdminException ("Internal error accessing logging configuration file.", ioe);
        } 
    }
    
    
    /**
     * Resolves to <admin home>/lib. A ConfigException from the admin home lookup becomes
     * AdminInternalException, which the getters report as STATUS_ERROR_PREFERENCES.
     */
    private static String getLoggingConfDir() throws AdminInternalException {
        try {
            return EspServerProperties.getAdminHome() + File.separator + "lib";
        }
        catch (ConfigException e) {
            throw new AdminInternalException (e);
        }
    }
    
    private static String getLoggingConfFile() throws AdminInternalException {
        return getLoggingConfDir() + File.separator + "log4j.xml";
    }
        
    // return false if the folder cannot be written to
    private static boolean isGoodDir (String dirName) {    	    	
    	// Uses the same checks as setLogDirectory, but every failure, including exceptions from
    	// the File calls, yields false instead of throwing.
    	boolean retVal = true; 	
    	
    	try {
	        File f = new File (dirName);
	        if (!f.exists() || !f.isDirectory() ||!f.canWrite()) {
	        	retVal = false;
	        }
	        else {        	       	
				File tmp = null;
				try {
					tmp = File.createTempFile ("fwaqwhgds", null, f);
					tmp.delete();
					retVal = true;
				} catch (Exception e) {
					retVal = false;			
				} 	   	
	        }	     	 
    	}
    	catch (Exception ex) {
    		retVal = false;
    	}
        
		return retVal;
    }


    //
    // Force the runtime configuration of log4j to reload
    //
    private static void updateRuntimeConfiguration() {
        try {
            // DOMConfigurator re-reads the saved file into log4j's running configuration;
            // exceptions are only printed, so a failed reload does not fail a change that was
            // already saved.
            DOMConfigurator.configure (getLoggingConfFile());
        } catch (Exception e) { e.printStackTrace(); }
    }    
    
} // TomcatLoggingConfigurator

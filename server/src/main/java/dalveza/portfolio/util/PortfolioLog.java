/*
 * Forwards log calls to commons-logging, either to one logger created at class load or, for
 * overloads taking a Class, to that class's own logger. debug, info and error each come in
 * message, message-with-throwable and throwable-only forms, and each form also has a Class
 * variant. warn has only the three forms without one. The is*Enabled methods report the level of
 * the same logger the matching write would use, so callers can skip building a message that would
 * be dropped.
 */
package dalveza.portfolio.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static facade over the commons-logging Log named "dalveza.portfolio"; overloads taking a Class
 * write to that class's own logger, looked up on every call.
 */
public class PortfolioLog
{
    /**
     * Category name of the shared logger; changing it moves all output of the overloads without a
     * Class to another category.
     */
    private static String CORESERVICE_LOG_IDENTIFIER = "dalveza.portfolio";
    private static Log log = LogFactory.getLog(CORESERVICE_LOG_IDENTIFIER);

    public static Log getLog()
    {
        return log;
    }

    public static void debug(String msg)
    {
    	log.debug(msg);
    }
    
    public static void debug(String msg, Throwable e)
    {
    	log.debug(msg, e);
    }
    
    /**
     * Throwable-only forms log e.getMessage() as the text, which is null for a throwable built
     * without a message; a null e throws NullPointerException here instead of logging.
     */
    public static void debug(Throwable e)
    {
    	log.debug(e.getMessage(), e);
    }
    
    /**
     * Logging under the caller's class lets that category be enabled or filtered apart from the
     * shared "dalveza.portfolio" logger.
     */
    public static void debug(String msg, Class<?> c)
    {
    	// The logger is looked up again on each call rather than kept in a field.
    	Log log = LogFactory.getLog(c);
    	log.debug(msg);
    }
    
    public static void debug(String msg, Throwable e, Class<?> c)
    {
    	Log log = LogFactory.getLog(c);
    	log.debug(msg, e);
    }
    
    public static void debug(Throwable e, Class<?> c)
    {
    	Log log = LogFactory.getLog(c);
    	log.debug(e.getMessage(), e);
    }
    
    public static void info(String msg)
    {
    	log.info(msg);
    }
    
    public static void info(String msg, Throwable e)
    {
    	log.info(msg, e);
    }
    
    public static void info(Throwable e)
    {
    	log.info(e.getMessage(), e);
    }
    
    public static void info(String msg, Class<?> c)
    {
    	Log log = LogFactory.getLog(c);
    	log.info(msg);
    }
    
    public static void info(String msg, Throwable e, Class<?> c)
    {
    	Log log = LogFactory.getLog(c);
    	log.info(msg, e);
    }
    
    public static void info(Throwable e, Class<?> c)
    {
    	Log log = LogFactory.getLog(c);
    	log.info(e.getMessage(), e);
    }
    
    public static void error(String msg)
    {
    	log.error(msg);
    }
    
    public static void error(String msg, Throwable e)
    {
    	log.error(msg, e);
    }
    
    public static void error(Throwable e)
    {
    	log.error(e.getMessage(), e);
    }
    
    public static void error(String msg, Class<?> c)
    {
    	Log log = LogFactory.getLog(c);
    	log.error(msg);
    }
    
    public static void error(String msg, Throwable e, Class<?> c)
    {
    	Log log = LogFactory.getLog(c);
    	log.error(msg, e);
    }
    
    public static void error(Throwable e, Class<?> c)
    {
    	Log log = LogFactory.getLog(c);
    	log.error(e.getMessage(), e);
    }
    
    public static void warn(String msg)
    {
    	log.warn(msg);
    }
    
    public static void warn(String msg, Throwable e)
    {
    	log.warn(msg, e);
    }
    
    public static void warn(Throwable e)
    {
    	log.warn(e.getMessage(), e);
    }
    
    public static boolean isDebugEnabled()
    {
    	return log.isDebugEnabled();
    }
    
    public static boolean isInfoEnabled()
    {
    	return log.isInfoEnabled();
    }
    
    public static boolean isErrorEnabled()
    {
    	return log.isErrorEnabled();
    }
    
    public static boolean isWarnEnabled()
    {
    	return log.isWarnEnabled();
    }
    
    /**
     * This can differ from isDebugEnabled(), because the class's logger may be configured apart
     * from the shared one.
     */
    public static boolean isDebugEnabled(Class<?> c)
    {
    	Log log = LogFactory.getLog(c);
    	
    	return log.isDebugEnabled();
    }
    
    public static boolean isInfoEnabled(Class<?> c)
    {
    	Log log = LogFactory.getLog(c);
    	
    	return log.isInfoEnabled();
    }
    
    public static boolean isErrorEnabled(Class<?> c)
    {
    	Log log = LogFactory.getLog(c);
    	
    	return log.isErrorEnabled();
    }
    
    public static boolean isWarnEnabled(Class<?> c)
    {
    	Log log = LogFactory.getLog(c);
    	
    	return log.isWarnEnabled();
    }
}

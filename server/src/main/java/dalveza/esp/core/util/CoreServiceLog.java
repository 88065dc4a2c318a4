package dalveza.esp.core.util;

import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Simple log wrapper. */

public class CoreServiceLog {

    /**
     * This is the logger category for core service messages; its level is set in the logging
     * configuration.
     */
    private static String CORESERVICE_LOG_IDENTIFIER = "dalveza.esp.core";

    private static Log log = LogFactory.getLog( CORESERVICE_LOG_IDENTIFIER );
    
    /** Returns the underlying log */
    public static Log getLog() {
    	return log;
    }

	/**
	 * Log a debug message.
	 * 
	 * @param msg
	 */
	public static void debug( String msg ) {
		// Each wrapper checks its level before logging. The message string has already been built
		// by the caller, so costly messages should check isDebugEnabled() first.
		if ( log.isDebugEnabled() ) {
			log.debug(msg);
		}
	}

	/**
	 * Log a debug message.
	 * 
	 * @param msg
	 * @param e Throwable
	 */
	public static void debug( String msg, Throwable e ) {
		if ( log.isDebugEnabled() ) {
			log.debug(msg, e);
		}
	}

	/**
	 * Log an informational message.
	 * 
	 * @param msg
	 */
	public static void info( String msg ) {
		if ( log.isInfoEnabled() ) {
			log.info(msg);
		}
	}

	/**
	 * Log an informational message with a traceback
	 * 
	 * @param msg
	 * @param e Throwable
	 */
	public static void info( String msg, Throwable e ) {
		if ( log.isInfoEnabled() ) {
			log.info(msg, e);
		}
	}

	/**
	 * Log a warning message.
	 * 
	 * @param msg
	 */
	public static void warn( String msg ) {
		if ( log.isWarnEnabled() ) {
			log.warn(msg);
		}
	}

	/**
	 * Log a warning message.
	 * 
	 * @param msg
	 * @param e Throwable
	 */
	public static void warn( String msg, Throwable e ) {
		if ( log.isWarnEnabled() ) {
			log.warn(msg, e);
		}
	}

	/**
	 * Log an error message.
	 * 
	 * @param msg
	 */
	public static void error( String msg ) {
		if ( log.isErrorEnabled() ) {
			log.error(msg);
		}
	}

	/**
	 * Log an error message.
	 * 
	 * @param msg
	 * @param e Throwable
	 */
	public static void error( String msg, Throwable e ) {
		if ( log.isErrorEnabled() ) {
			log.error(msg, e);
		}
	}

	/**
	 * Log a fatal error message.
	 * 
	 * @param msg
	 */
	public static void fatal( String msg ) {
		if ( log.isFatalEnabled() ) {
			log.fatal(msg);
		}
	}
	
	/**
	 * Log a fatal error message.
	 * 
	 * @param msg
	 * @param e Throwable
	 */
	public static void fatal( String msg, Throwable e ) {
		if ( log.isFatalEnabled() ) {
			log.fatal(msg, e);
		}
	}

	/**
	 * Returns true if debugging is enabled
	 * 
	 * @return true if full logging is enabled.
	 */
	public static boolean isDebugEnabled() {
		return log.isDebugEnabled();
	}

	/**
	 * Returns true if info level logging is enabled
	 * 
	 * @return true if info level logging is enabled.
	 */
	public static boolean isInfoEnabled() {
		return log.isInfoEnabled();
	}
	
	/**
	 * Returns true if warn level logging is enabled
	 * 
	 * @return true if warn level logging is enabled.
	 */
	public static boolean isWarnEnabled() {
		return log.isWarnEnabled();
	}
	
	/**
	 * Returns true if error level logging is enabled
	 * 
	 * @return true if error level logging is enabled.
	 */
	public static boolean isErrorEnabled() {
		return log.isErrorEnabled();
	}

	/**
	 * Returns true if fatal level logging is enabled
	 * 
	 * @return true if fatal level logging is enabled.
	 */
	public static boolean isFatalEnabled() {
		return log.isFatalEnabled();
	}

	/// CLIENT MESSAGE LOGGING
    private static String ESP_CLIENT_MESSAGE_LOG_IDENTIFIER = "dalveza.esp.client.message.log";
    /**
     * This is a separate category, so client message logging is switched on independently of the
     * core log by enabling debug on it.
     */
    private static Log messageLog  = LogFactory.getLog( ESP_CLIENT_MESSAGE_LOG_IDENTIFIER );

	
	public static boolean isMessageLoggingEnabled()
	{
		// Client message logging is on exactly when this category logs at debug level.
		return messageLog.isDebugEnabled();
	}
	
	public static void logClientMessage( String methodName, String input )
	{
		// This overload has no guard of its own. The overloads below check
		// isMessageLoggingEnabled() before building XML, so the serialization cost is only paid
		// when logging is on.
		messageLog.debug( methodName + " CLIENT INPUT:\n" + input );		
	}
	
	public static void logClientMessage( String methodName, Entity entity )
	{
		if ( isMessageLoggingEnabled() )
		{
			StringBuffer buf = new StringBuffer();
			if ( entity == null )
			{ 
				// A null entity is logged as the literal text "null".
				buf.append( "null" );
			}
			else
				buf.append( entity.toXML( 0 ) );
			logClientMessage( methodName, buf.toString() );
		}
	}
	
	public static void logClientMessage( String methodName, Entity[] entities )
	{
		if ( isMessageLoggingEnabled() )
		{
			StringBuffer buf = new StringBuffer();
			if ( entities == null )
			{ 
					buf.append( "null" );	
			}
			else
			{
				buf.append( "<entity-list>\n" );
				for ( Entity ent : entities )
				{
					// Entities inside the list wrapper are serialized at indent level 1; a single
					// entity at level 0.
					buf.append( ent.toXML( 1 ) );
				}	
				buf.append( "</entity-list>\n" );
			}
			logClientMessage( methodName, buf.toString() );
		}	
	}
	
	public static void logClientMessage( String methodName, Entity[] entities, Entity additional )
	{
		if ( isMessageLoggingEnabled() )
		{
			StringBuffer buf = new StringBuffer();
			// "null" is written only when both arguments are null. If only one is present, the
			// list holds just that one.
			if ( entities == null && additional == null)
			{ 
					buf.append( "null" );	
			}
			else
			{
				buf.append( "<entity-list>\n" );
				if ( entities != null )
				{
					for ( Entity ent : entities )
					{
						buf.append( ent.toXML( 1 ) );
					}
				}
				if ( additional != null )
					buf.append( additional.toXML( 1 ) );
					
				buf.append( "</entity-list>\n" );
			}
			logClientMessage( methodName, buf.toString() );
		}	
	}

	public static void logClientMessage( String methodName, String[] strings, String additional )
	{
		if ( isMessageLoggingEnabled() )
		{
			StringBuffer buf = new StringBuffer();
			if ( strings == null && additional == null )
			{ 
					buf.append( "null" );	
			}
			else
			{
				// For strings {"a"} and additional "b" the output is
				// "<values>\n\t<value>a</value>\n\t<value>b</value>\n</values>\n".
				buf.append( "<values>\n" );
				if ( strings != null )
				{
					for ( String string : strings )
					{
						buf.append( "\t<value>" );
						buf.append( string );
						buf.append( "</value>\n" );
					}
				}
				if ( additional != null )
				{
					buf.append( "\t<value>" );
					buf.append( additional );
					buf.append( "</value>\n" );					
				}
				buf.append( "</values>\n" );
			}
			logClientMessage( methodName, buf.toString() );
		}		
	}
	
	public static void logClientMessage( String methodName, Attribute[] attrs )
	{
		if ( isMessageLoggingEnabled() )
		{
			StringBuffer buf = new StringBuffer();
			// The wrapper is always written; an empty array gives just the open and close tags.
			buf.append( "<attr-list>\n" );
			for ( Attribute attr : attrs )
			{
				buf.append( attr.toXML( 1 ) );
			}
			buf.append( "</attr-list>\n" );
			logClientMessage( methodName, buf.toString() );
		}
	}

	public static void logClientMessage( String methodName, QueryTerm query )
	{
		if ( isMessageLoggingEnabled() )
		{
			logClientMessage( methodName, query.toXML( 0 ) );
		}
	}
	
	///////////////////////////////////////////////////////////////////
	// SQL LOGGING
	private static String ESP_SQL_LOG_IDENTIFIER = "dalveza.esp.sql.log";
	/**
	 * SQL logging is its own category and is active only at debug level.
	 */
	private static Log sqlLog = LogFactory.getLog( ESP_SQL_LOG_IDENTIFIER );

	public static boolean isSqlLoggingEnabled()
	{
		return sqlLog.isDebugEnabled();
	}

	public static void logSqlMessage( String context, String data )
	{
		// Output form: "context:" followed by the data on the next line.
		sqlLog.debug( context + ":\n" + data );		
	}
 
	
}

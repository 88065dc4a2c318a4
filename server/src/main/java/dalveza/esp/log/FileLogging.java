/*
 * Appends one time-stamped line per call to the admin log file in the default logging directory,
 * creating the directory first and closing the file after each write.
 */
package dalveza.esp.log;

import dalveza.esp.deployment.Manifest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes to the admin log from outside the server (tools and service wrappers), into the file
 * that ServerLoggingConfigurator reads.
 */
public class FileLogging
{
	private static final String ADMIN_LOG_NAME = "dalveza.admin.log";

	public static synchronized void writeToAdminLog( String message ) throws IOException
	{
		File dir = Manifest.getDefaultLoggingDirectory();
		dir.mkdirs();
		Writer out = new OutputStreamWriter( new FileOutputStream( new File( dir, ADMIN_LOG_NAME ), true ), "UTF-8" );
		try {
			// Makes a new SimpleDateFormat on each call, since that class is not thread-safe; the
			// line is the stamp, a space, the message and a newline.
			out.write( new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss,SSS" ).format( new Date() ) + " " + message + "\n" );
		} finally {
			out.close();
		}
	}
}

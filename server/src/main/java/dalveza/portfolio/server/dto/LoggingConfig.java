/*
 * A plain serializable bean: each setter stores its argument as given with no checks, so a null
 * level or folder and any count, zero or negative included, are kept until something else reads
 * them.
 */
package dalveza.portfolio.server.dto;

import java.io.Serializable;

/**
 * The server's logging settings as the admin service reads and writes them: the level, the log
 * folder and how many old logs are kept.
 */
public class LoggingConfig implements Serializable
{
	private static final long serialVersionUID = -2318520861932151962L;

	private String loggingLevel;
	private String logDirectory;
	private int maxBackupLogs;

	public String getLoggingLevel()
	{
		return loggingLevel;
	}

	public void setLoggingLevel(String loggingLevel)
	{
		this.loggingLevel = loggingLevel;
	}

	public String getLogDirectory()
	{
		return logDirectory;
	}

	public void setLogDirectory(String logDirectory)
	{
		this.logDirectory = logDirectory;
	}

	public int getMaxBackupLogs()
	{
		return maxBackupLogs;
	}

	public void setMaxBackupLogs(int maxBackupLogs)
	{
		this.maxBackupLogs = maxBackupLogs;
	}
}

/*
 * Builds the ordered file names of the create, insert and delete SQL scripts for a database
 * dialect, and reads a named script from the classpath into a buffer. Each list joins a fixed name
 * stem with the dialect and a ".sql" suffix, in the order of its stem array.
 * loadSQLScriptFromResource opens the resource and passes the stream to loadSQLScript, which
 * decodes it as UTF-8 text.
 */
package dalveza.esp.product;

import dalveza.esp.db.util.SqlResourceIF;
import dalveza.esp.exception.EspException;
import dalveza.portfolio.util.PortfolioLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class SqlResourceProvider implements SqlResourceIF
{
	public static final String[] CREATE_SCRIPT_NAME_STEMS =
		{
		"esp.core.create-tables", "test.create-tables", "dam.product.create-tables"
		};

	public static final String[] INSERT_SCRIPT_NAME_STEMS =
		{
		"esp.core.insert-domain", "test.insert-domain", "dam.product.insert-domain", "dam.product.default-data"
		};

	/**
	 * These stems are in the reverse order of the create stems, so product tables are deleted
	 * first and core tables last.
	 */
	public static final String[] DELETE_SCRIPT_NAME_STEMS =
		{
		"dam.product.delete-tables", "test.delete-tables", "esp.core.delete-tables"
		};

	public List<String> getListOfCreateSQLScripts(String dialect) throws EspException
	{
		List<String> theList = new ArrayList<String>();
		for (String stem : CREATE_SCRIPT_NAME_STEMS)
		{
			// With dialect "mysql" the first entry is "esp.core.create-tables.mysql.sql"; the
			// dialect string is used exactly as given.
			theList.add(stem+"."+dialect+".sql");
		}
		return theList;
	}

	public List<String> getListOfDeleteSQLScripts(String dialect) throws EspException
	{
		List<String> theList = new ArrayList<String>();
		for (String stem : DELETE_SCRIPT_NAME_STEMS)
		{
			theList.add(stem+"."+dialect+".sql");
		}
		return theList;
	}

	
	public List<String> getListOfInsertSQLScripts(String dialect) throws EspException
	{
		List<String> theList = new ArrayList<String>();
		for (String stem : INSERT_SCRIPT_NAME_STEMS)
		{
			theList.add(stem+"."+dialect+".sql");
		}
		return theList;
	}

    public StringBuffer loadSQLScriptFromResource(String scriptName) throws EspException
    {
    	PortfolioLog.debug("Preparing to excute: " + scriptName);
    	StringBuffer sb = new StringBuffer();
    	InputStream is = null;
    	try
    	{
		    is = SqlResourceProvider.class.getResourceAsStream(scriptName);
		    sb = loadSQLScript(is);
    	}
    	finally
    	{
    		if (null != is)
    		{
				try
				{
					is.close();
				}	catch (IOException e)
				{
					PortfolioLog.error(e);
				}
    		}
    	}
    	return sb;
    }

    StringBuffer loadSQLScript(InputStream is)
	{
	    StringBuffer			src		 = new StringBuffer();
	    InputStreamReader		is_reader = null;
	    if (null != is)
	    {
		    try
			{
				is_reader = new InputStreamReader(is, "UTF-8");
			} catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
	    }

	    // The reader is null when the stream was null or UTF-8 was unsupported; the else branch
	    // then returns an empty buffer.
	    if (null != is_reader)
	    {
	    	try
			{
				int bite = 0;
				do
				{
					try
					{
						// Reads one decoded character per call; -1 marks the end of the stream and
						// is the only value not appended.
						bite = is_reader.read();
					} catch (IOException ioe)
					{
						// Read failures escape as unchecked exceptions, not as EspException.
						throw new RuntimeException(ioe);
					}
	
	    			if (bite >= 0)
	    			{
				        src.append((char) bite);
	    			}
			    }
	    		while (bite != -1);
			}
			finally
			{
    			try
				{
					is_reader.close();
				} catch (IOException ioe)
				{
					throw new RuntimeException(ioe);
				}
			}
	    }
	    else
	    {
	    	PortfolioLog.error("The inputstream for loading the sql script was null.");
	    }

	    return src;
	}

}

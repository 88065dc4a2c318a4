/*
 * Base class for command-line admin commands run through a Commons Chain. execute first calls
 * setup, which copies the force flag and, unless requireCredentials is false, resolves a username
 * and password into the shared parameters map; it then calls the subclass exec. Credentials come
 * from the context options first and otherwise from the ESP_ADMIN_USER and ESP_ADMIN_PW
 * environment variables, trimmed. Subclasses add more entries to parameters through the two
 * addPropertiesToParameters overloads, then hand the map to the facade. An AdminException from
 * exec is printed to stderr and yields false.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.cli.CommonsCLIContext;
import dalveza.esp.dto.Attribute;
import dalveza.esp.system.AdminException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;

/**
 * This abstract base class provides flow-control for
 * commands that are to be invoked via the {@link EspAdminFacade}.
 * The implementation is based on the Apache Commons Chain.
 * Subclasses implement <code>exec</code> for the command-specific
 * work; credential handling is done by this abstract class.
 */
public abstract class AbstractFacadeCommand implements Command
{

	/**
	 * Property names for a backup spec; each constant becomes a dotted key through
	 * convertEnumNameToPropertyName, e.g. esp_backup_location becomes esp.backup.location.
	 */
	private enum BackUpSpec
	{
		esp_backup_location,
		esp_backup_filename
	}

	/**
	 * Keys read into the database spec list, added in this declaration order.
	 */
	private enum DatabaseSpec
	{
		esp_database_driver,
		esp_database_hostname,
		esp_database_hostport,
		esp_database_dbname,
		esp_database_username,
		esp_database_password,
		esp_database_datapath,
		esp_database_addlsettings
	}

	/**
	 * Keys read into the repository spec list.
	 */
	private enum RepositorySpec
	{
		esp_repository_type,
		esp_repository_directory
	}

	/**
	 * Keys read into the options list, which addPropertiesToParameters builds for every spec type,
	 * but only when parameters has no options entry yet.
	 */
	private enum OptionSpec
	{
		esp_option_backup_serverstate,
		esp_option_backup_overwrite,
		esp_option_backup_stayinquiescentmode
	}

	// Parameter Keys
    private static final String USER_NAME_KEY = "username";
    /**
     * These keys name both the context options read in setup and the map entries it writes, and
     * they appear as the option names in its error messages.
     */
    private static final String PASSWORD_KEY = "password";


	/**
	 * Set only by setup, and only when requireCredentials is true.
	 */
	private String userName;
	private String password;

	/**
	 * Copied from the context's force flag by setup on each execute.
	 */
	protected boolean
	force = false;

	/**
	 * When a subclass clears this before calling super.execute, setup skips the credential lookup
	 * and parameters gets no username or password entries.
	 */
	protected boolean
	requireCredentials = true;

	// Map used for parameters.
	protected Map<String,Object>
	parameters = new HashMap<String, Object>();

	/**
	 * If setup fails, exec is never called and false is returned. Only AdminException is caught
	 * here; any other exception from exec propagates to the caller.
	 */
	public boolean execute( Context context )
		throws Exception
	{

		if ( !setup( context ) )
		{
			return false;
		}

		boolean result = false;

		try
		{
			result = exec( context );
		}
		catch ( AdminException e )
		{
			System.err.println( e.getMessage() );
		}

		return result;

	}

	/**
	 * Subclass hook that does the command's work with parameters already filled by setup; its
	 * return value becomes the result of execute.
	 */
	abstract boolean exec( Context context )
		throws Exception;


	/**
	 * The context must be a CommonsCLIContext, or the cast throws ClassCastException. Returns
	 * false after printing a message when a required credential cannot be found.
	 */
	private boolean setup( Context context )
	{

		CommonsCLIContext ctx = (CommonsCLIContext)context;
		force = ctx.force();

		if ( requireCredentials )
		{
			String userOption = (String)context.get( USER_NAME_KEY );
			String pwOption = (String)context.get( PASSWORD_KEY );
			String envUser = System.getenv( "ESP_ADMIN_USER" );
			String envPw = System.getenv( "ESP_ADMIN_PW" );

			// Apply defaults or error if not found.
			if ( null != userOption && !userOption.equals( "" ) )
			{
				userName = userOption;
			}
			else
			{
				// An option is used exactly as given, but an environment value is trimmed and
				// treated as missing if blank; e.g. ESP_ADMIN_USER set to " admin " yields
				// "admin".
				if ( null != envUser && !"".equals( envUser.trim() ) )
				{
					userName = envUser.trim();
				}
				else
				{
					System.err.println( "A username is required via the -" + USER_NAME_KEY + " option." );
					return false;
				}
			}

			// The password follows the same order: a non-empty option, else a non-blank trimmed
			// ESP_ADMIN_PW, else failure.
			if ( null != pwOption && !pwOption.equals( "" ) )
			{
				password = pwOption;
			}
			else
			{
				if ( null != envPw && !"".equals( envPw.trim() ) )
				{
					password = envPw.trim();
				}
				else
				{
					System.err.println( "A password is required via the -" + PASSWORD_KEY + " option." );
					return false;
				}
			}

			// Stored under the same keys they were read from, so the facade gets them alongside
			// any entries added later from properties files.
			parameters.put( USER_NAME_KEY, userName );
			parameters.put( PASSWORD_KEY, password );
		}

		return true;

	}

	/**
	 * Reads the file at path and stores one Attribute list under the given spec type's name,
	 * holding only the keys present in the file. A spec type other than backup, database or
	 * repository stores no list. Returns false only when the file is missing or unreadable.
	 */
	protected boolean addPropertiesToParameters( String path, EspAdminFacade.SpecType spec )
	{

		File propsFile = new File( path );
		if ( !propsFile.exists() )
		{
			System.err.println( "Cannot find the file: " + propsFile.getAbsolutePath() );
			return false;
		}

		if ( !propsFile.canRead() )
		{
			System.err.println( "Cannot read the file: " + propsFile.getAbsolutePath() );
			return false;
		}

		Properties props = new Properties();
		// A load failure is swallowed and leaves props empty, so every list comes out empty and
		// the method still returns true.
		try
		{
			props.load( new FileInputStream( propsFile ) );
		}
		catch ( IOException ioe )
		{
			// Ignore
		}

		switch ( spec )
		{
			case backup:
				List<Attribute> backupSpec = new ArrayList<Attribute>();
				for ( BackUpSpec bs : BackUpSpec.values() )
				{
					// Looks up the dotted form, so a file line esp.backup.filename=x yields
					// Attribute(esp.backup.filename, x).
					String value = props.getProperty( convertEnumNameToPropertyName( bs.toString() ) );
					if ( null != value )
					{
						// Package up Backup attributes.
						Attribute a =
							new Attribute(
								convertEnumNameToPropertyName( bs.toString() ),
								value );

						backupSpec.add( a );
					}
				}
				// The list is stored even when empty and replaces any earlier list for this spec
				// type.
				parameters.put( EspAdminFacade.SpecType.backup.toString(), backupSpec );
				break;

			case database:
				List<Attribute> databaseSpec = new ArrayList<Attribute>();
				for ( DatabaseSpec dbs : DatabaseSpec.values() )
				{
					String value = props.getProperty( convertEnumNameToPropertyName( dbs.toString() ) );
					if ( null != value )
					{
						// Package up Database attributes.
						Attribute a =
							new Attribute(
								convertEnumNameToPropertyName( dbs.toString() ),
								value );

						databaseSpec.add( a );
					}
				}
				parameters.put( EspAdminFacade.SpecType.database.toString(), databaseSpec );
				break;

			case repository:
				List<Attribute> repoSpec = new ArrayList<Attribute>();
				for ( RepositorySpec rs : RepositorySpec.values() )
				{
					String value = props.getProperty( convertEnumNameToPropertyName( rs.toString() ) );
					if ( null != value )
					{
						// Package up Repository attributes.
						Attribute a =
							new Attribute(
								convertEnumNameToPropertyName( rs.toString() ),
								value );

						repoSpec.add( a );
					}
				}
				parameters.put( EspAdminFacade.SpecType.repository.toString(), repoSpec );
				break;

			default:
				break;
		}

		// Handle options, unless already present.
		Object existingOption = parameters.get( EspAdminFacade.SpecType.options.toString() );
		// Options are filled only once: a later call keeps the first call's options, and an empty
		// options list is never stored.
		if ( null == existingOption )
		{
			List<Attribute> optionSpec = new ArrayList<Attribute>();
			for ( OptionSpec os : OptionSpec.values() )
			{
				String value = props.getProperty( convertEnumNameToPropertyName( os.toString() ) );
				if ( null != value )
				{
					// Package up Option attributes.
					Attribute a =
						new Attribute(
							convertEnumNameToPropertyName( os.toString() ),
							value );

					optionSpec.add( a );
				}
			}

			if ( optionSpec.size() > 0 )
			{
				parameters.put( EspAdminFacade.SpecType.options.toString(), optionSpec );
			}
		}

		return true;

	}

	/**
	 * Copies every property in the file into parameters as a String under its own key, overwriting
	 * entries with the same name, the credential keys included. It makes the same missing-file and
	 * unreadable-file checks, and load failures are ignored.
	 */
	protected boolean addPropertiesToParameters( String path )
	{

		File propsFile = new File( path );
		if ( !propsFile.exists() )
		{
			System.err.println( "Cannot find the file: " + propsFile.getAbsolutePath() );
			return false;
		}

		if ( !propsFile.canRead() )
		{
			System.err.println( "Cannot read the file: " + propsFile.getAbsolutePath() );
			return false;
		}

		Properties props = new Properties();
		try
		{
			props.load( new FileInputStream( propsFile ) );
		}
		catch ( IOException ioe )
		{
			// Ignore
		}

		for ( Object nameObj : props.keySet() )
		{
			String name = (String)nameObj;
			String value = (String)props.get( nameObj );
			parameters.put( name, value );
		}

		return true;

	}

	/**
	 * Turns every underscore into a dot; despite the parameter name, the input is an enum constant
	 * name.
	 */
	public String convertEnumNameToPropertyName( String propertyName )
	{
		return propertyName.replace( '_', '.' );
	}

}

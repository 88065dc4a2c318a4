package dalveza.esp.deployer;

/**
 * Description:  This is an exception class that is specific to the EspDeployer
 * product. It can be instantiated with a message and an optional cause. Some
 * messages are specified as "named constants" in this class to help with uniform
 * error messages throughout the Esp Deployer.
 *
 */

public class DeployerException extends Exception
{
	/**
	* Unable to close the specifed sql connection.
	*/
	public static final String SQL_CLOSE_CONNECTION_ERROR = "An error has occurred while closing the SQL connection.";

	/**
	* Failed to access the database with the parameters specifed.
	*/
	public static final String DATABASE_ACCESS_ERROR = "A database access error has occured.";

	/**
	* The sql script specifed by the user cannot be found.
	*/
	public static final String SCRIPT_NOT_FOUND_ERROR = "Cannot find the sql script specified.";

	/**
	* An unknown error occurred when accessing the specified script.
	*/
	public static final String SCRIPT_UNKNOWN_ERROR = "An unknown error has occurred when accessing the specified sql script.";

	/**
	* The required property as not specified.
	*/
	public static final String REQUIRED_PROPERTY_UNSPECIFIED = "A required property was not included.";

	/**
	* Problem undeploying file.
	*/
	public static final String UNDEPLOY_ERROR = "Could not delete deployment.";

	/**
	* Error deploying file.
	*/
	public static final String DEPLOY_ERROR = "Error deploying file.";

	/**
	* Error creating the datasource.
	*/
	public static final String DATA_SOURCE_CREATION_ERROR = "Error creating datasource.";

	/**
	* The deployment file has neither a "war" nor an "ear" suffix.
	*/
	public static final String UNKNOWN_DEPLOYMENT_TYPE = "Deployment file must have a \"war\" or \"ear\" suffix in order to be valid.";

	/**
	* Default empty Constructor.
	*/
	public DeployerException()
	{
	}

	/**
	* Constructor takes a message for the type of error.
	*/
	public DeployerException( String errorMessage )
	{
		// The message becomes the value returned by getMessage(); callers build it from the
		// constants above plus the file or deployment involved.
		super( errorMessage );
	}

	/**
	* Constructor takes a message for the type of error and the cause.
	*/
	public DeployerException( String message, Throwable cause )
	{
		// Keeps the underlying exception reachable through getCause(), as the facade does when it
		// wraps a ConfigException and reuses its message.
		super( message, cause );
	}
}

/*
 * Checked exception with the four usual constructors: none, message only, cause only, or message
 * and cause.
 */
package dalveza.esp.admin;

public class AdminInternalException extends Exception
{

    public AdminInternalException()
    {
    }

	public AdminInternalException( String msg )
	{
		super( msg );
	}

	public AdminInternalException( Throwable t )
	{
		super( t );
	}

	public AdminInternalException( String msg, Throwable t )
	{
		super( msg, t );
	}

}

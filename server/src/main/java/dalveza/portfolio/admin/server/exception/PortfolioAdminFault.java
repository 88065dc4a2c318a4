/*
 * Builds and throws the single checked fault type that the admin SOAP service reports to its
 * clients. Each static helper turns one kind of lower-level failure into a fault with a fixed or
 * derived message and never returns normally, so callers can use it as the last statement of a
 * catch block.
 */
package dalveza.portfolio.admin.server.exception;

import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.exception.SerialNumberException;

public class PortfolioAdminFault extends Exception
{
    public PortfolioAdminFault(final String message, final Throwable t)
	{
		super(message, t);
	}

    public PortfolioAdminFault(final String message)
	{
		super(message);
	}

    public PortfolioAdminFault()
    {
	}

    public static void invalidSession(final InvalidCredentialsException ice) throws PortfolioAdminFault
    {
        throw new PortfolioAdminFault("Invalid session id.", ice);
    }

    public static void invalidCredentials(final InvalidCredentialsException ice) throws PortfolioAdminFault
    {
        throw new PortfolioAdminFault("Credentials are not valid.", ice);

    }
    /**
     * Reuses the cause's own message and keeps the cause chained, so the full original stack stays
     * attached to the fault.
     */
    public static void internalException(final Exception e) throws PortfolioAdminFault
    {
        throw new PortfolioAdminFault(e.getMessage(), e);
    }

    public static void invalidParameter(final String msg) throws PortfolioAdminFault
    {
        throw new PortfolioAdminFault("InvalidParameter: " + msg);
    }

    public static void internalError(final String msg) throws PortfolioAdminFault
    {
        throw new PortfolioAdminFault("InteneralError: " + msg);
    }

    /**
     * Takes the message from the wrapped detail exception, else from the exception itself, and
     * checks it for a fixed phrase: a detail message of "Serial number is not permitted here"
     * yields "Serial number is not permitted", while a null or any other message yields "Serial
     * number is invalid."
     */
    public static void invalidSerialNumber(final SerialNumberException sne) throws PortfolioAdminFault
    {
        String message = null;
        if (sne.detail != null)
        {
            // Prefer the message of the wrapped detail exception.
            message = sne.detail.getMessage();
        }

        if (message == null)
        {
            message = sne.getMessage();
        }

        if (message != null && message.contains("Serial number is not permitted"))
        {
            throw new PortfolioAdminFault("Serial number is not permitted", sne);
        }

        throw new PortfolioAdminFault("Serial number is invalid.", sne);
    }

	private static final long serialVersionUID = 8892724275702816825L;
}

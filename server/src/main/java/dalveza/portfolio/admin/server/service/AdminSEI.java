/*
 * Exposes portfolio administration as a document/literal SOAP web service by passing every call to
 * a PortfolioAdminFacade. Each method follows the same pattern: it calls the facade with the
 * caller's session id and turns checked exceptions into PortfolioAdminFault through that class's
 * static helpers, which always throw. login is the only operation without a session id, and the id
 * it returns is what later calls pass. Stopping or restarting the server also invalidates the
 * Identity sessions held by the PortfolioAdminSessionFactory singleton.
 */
package dalveza.portfolio.admin.server.service;

import dalveza.esp.admin.service.AdminServiceIF;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.License;
import dalveza.esp.dto.LogFile;
import dalveza.esp.dto.Port;
import dalveza.esp.dto.ServerStatus;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.system.AdminException;
import dalveza.portfolio.admin.server.PortfolioAdminFacade;
import dalveza.portfolio.admin.server.exception.PortfolioAdminFault;
import dalveza.portfolio.admin.server.session.PortfolioAdminSessionFactory;
import dalveza.portfolio.server.dto.BackupConfig;
import dalveza.portfolio.server.dto.BackupRestoreStatus;
import dalveza.portfolio.server.dto.LoggingConfig;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * Implements both AdminServiceIF and the annotated AdminService interface, so the part names in
 * these annotations repeat the ones declared there.
 */
@WebService(targetNamespace = "http://dalveza/service/admin", name = "AdminSEI")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, parameterStyle = SOAPBinding.ParameterStyle.WRAPPED, use = SOAPBinding.Use.LITERAL)
public class AdminSEI implements AdminServiceIF, AdminService
{
	/**
	 * Each service instance builds its own facade up front, so no operation has to check for a
	 * missing facade.
	 */
	public AdminSEI()
	{
		portfolioAdmin = new PortfolioAdminFacade();
	}

	@WebMethod
    public String login(@WebParam(partName = "user-name") final String userName,
			@WebParam(partName = "password") final String password) throws PortfolioAdminFault
	{
        // Starts as null only to satisfy definite assignment: every catch below calls a helper
        // that throws, so the null is never returned from a failure path.
        String result = null;

        try
        {
			result = portfolioAdmin.login(userName, password);
		}
        catch (final InvalidCredentialsException e)
        {
            // Invalid credentials here become a "Credentials are not valid." fault, whereas the
            // other operations map InvalidCredentialsException to an invalid-session fault.
            PortfolioAdminFault.invalidCredentials(e);
		}
		catch (final EspException e)
		{
			PortfolioAdminFault.internalException(e);
		}

        return result;
	}
	
	@WebMethod
    public void logout(@WebParam(partName = "session-id") final String sessionId) throws PortfolioAdminFault
	{
		try
		{
			// A session id the facade rejects surfaces as an invalid-session fault; no other
			// checked exception is translated here.
			portfolioAdmin.logout(sessionId);
		}
		catch (final InvalidCredentialsException e)
        {
            PortfolioAdminFault.invalidSession(e);
		}
	}

	@WebMethod
    public void startServer(@WebParam(partName = "session-id") final String sessionId) throws PortfolioAdminFault
	{
		try
		{
			portfolioAdmin.startServer(sessionId);
		}
        catch (final InvalidCredentialsException e)
        {
            PortfolioAdminFault.invalidSession(e);
        }
        catch (final AdminException e)
		{
            PortfolioAdminFault.internalException(e);
		}
	}

	@WebMethod
    public void stopServer(@WebParam(partName = "session-id") final String sessionId) throws PortfolioAdminFault
	{
		try
		{
			portfolioAdmin.stopServer(sessionId);
            // Runs only after the facade stopped the server without throwing, so a failed stop
            // leaves the existing Identity sessions in place.
            PortfolioAdminSessionFactory.getInstance().invalidateSessions(
                PortfolioAdminSessionFactory.SessionType.Identity);
        }
        catch (final InvalidCredentialsException e)
        {
            PortfolioAdminFault.invalidSession(e);
        }
        catch (final AdminException e)
		{
            PortfolioAdminFault.internalException(e);
		}
	}

	@WebMethod
    public void restartServer(@WebParam(partName = "session-id") final String sessionId) throws PortfolioAdminFault
	{
		try
		{
			portfolioAdmin.restartServer(sessionId);
            // As in stopServer, the Identity sessions are dropped only once the restart call has
            // returned normally.
            PortfolioAdminSessionFactory.getInstance().invalidateSessions(
                PortfolioAdminSessionFactory.SessionType.Identity);
		}
		catch (final InvalidCredentialsException e)
		{
            PortfolioAdminFault.invalidSession(e);
		}
		catch (final AdminException e)
		{
            PortfolioAdminFault.internalException(e);
		}
	}

	@WebMethod
    @WebResult(partName = "server-status")
    public ServerStatus getServerStatus(@WebParam(partName = "session-id") final String sessionId) throws PortfolioAdminFault
	{
        ServerStatus result = null;
		try
		{
			result = portfolioAdmin.getServerStatus(sessionId);
		}
        catch (final InvalidCredentialsException e)
        {
            PortfolioAdminFault.invalidSession(e);
		}
		catch (final EspException e)
        {
            PortfolioAdminFault.internalException(e);
        }
        return result;
	}

	@WebMethod
    @WebResult(partName = "adminlog")
    public LogFile getAdminLog(@WebParam(partName = "session-id") final String sessionId,
			@WebParam(partName = "starting-line-number") final Integer startingLineNumber) throws PortfolioAdminFault
	{
        LogFile result = null;
		try
		{
			// The boxed starting line number is passed on unchanged, so a null from the request
			// reaches the facade as null.
			result = portfolioAdmin.getAdminLog(sessionId, startingLineNumber);
		}
		catch (final InvalidCredentialsException e)
        {
            PortfolioAdminFault.invalidSession(e);
		}
		catch (final EspException ee)
		{
            PortfolioAdminFault.internalException(ee);
		}
        return result;
	}

	@WebMethod
    @WebResult(partName = "ports")
	public Port[] getPorts(@WebParam(partName = "session-id") final String sessionId) throws PortfolioAdminFault
    {
        Port[] result = null;
		try
		{
			// Only credential failures are translated; any unchecked exception from the facade
			// propagates as it is.
			result = portfolioAdmin.getPorts(sessionId);
		}
        catch (final InvalidCredentialsException e)
        {
            PortfolioAdminFault.invalidSession(e);
		}
        return result;
	}
	
	@WebMethod
    @WebResult(partName = "port")
	public int findUnusedPort(@WebParam(partName = "session-id") final String sessionId) throws PortfolioAdminFault
	{
        // -1 is only a definite-assignment placeholder: the catch always throws, so a caller gets
        // either the facade's port or a fault.
        int result = -1;
		try
		{
			result = portfolioAdmin.findUnusedPort(sessionId);
		}
        catch (final InvalidCredentialsException e)
        {
            PortfolioAdminFault.invalidSession(e);
		}
        return result;
	}

	@WebMethod
    public void setPorts(@WebParam(partName = "session-id") final String sessionId,
			@WebParam(partName = "ports") final Port[] ports) throws PortfolioAdminFault
	{
		try
		{
			// The ports array goes to the facade unchanged; an EspException from applying it
			// becomes an internal fault with the original chained.
			portfolioAdmin.setPorts(sessionId, ports);
		}
        catch (final InvalidCredentialsException e)
        {
            PortfolioAdminFault.invalidSession(e);
		}
        catch (final EspException ee)
		{
            PortfolioAdminFault.internalException(ee);
		}
	}

	@WebMethod
    @WebResult(partName = "license")
	public License addSerialNumber(
			@WebParam(partName = "session-id") final String sessionId,
            @WebParam(partName = "serial-number") final String serialNum) throws PortfolioAdminFault
    {
        License result = null;
		try
		{
			// Serial number failures go through invalidSerialNumber, which reduces any message to
			// one of two fixed texts, while other admin failures keep their own message through
			// internalException.
			result = portfolioAdmin.addSerialNumber(sessionId, serialNum);
		}
        catch (final InvalidCredentialsException e)
        {
            PortfolioAdminFault.invalidSession(e);
		}
        catch (final SerialNumberException sne)
        {
            PortfolioAdminFault.invalidSerialNumber(sne);
        }
		catch (final AdminException e)
		{
            PortfolioAdminFault.internalException(e);
		}
        return result;
	}

	@WebMethod
    public void deleteSerialNumber(
			@WebParam(partName = "session-id") final String sessionId,
            @WebParam(partName = "serial-number") final String serialNum) throws PortfolioAdminFault
	{
		try
		{
			portfolioAdmin.deleteSerialNumber(sessionId, serialNum);
		}
        catch (final InvalidCredentialsException e)
        {
            PortfolioAdminFault.invalidSession(e);
		}
        catch (final SerialNumberException sne)
        {
            PortfolioAdminFault.invalidSerialNumber(sne);
        }
		catch (final AdminException e)
		{
            PortfolioAdminFault.internalException(e);
		}
	}

	@WebMethod
    @WebResult(partName = "licenses")
	public License[] listLicenses(@WebParam(partName = "session-id") final String sessionId) throws PortfolioAdminFault
	{
        License[] result = null;
		try
		{
			result = portfolioAdmin.listLicenses(sessionId);
		}
		catch (final InvalidCredentialsException ice)
        {
            PortfolioAdminFault.invalidSession(ice);
		}
		catch (final SerialNumberException sne)
		{
			// Unlike add and delete, a serial number failure here reports the exception's own
			// message rather than one of the two fixed serial number texts.
			throw new PortfolioAdminFault(sne.getMessage(), sne);
		}
        return result;
	}
	
	@Override
    public Attribute[] getGlobalServerSettings(final String sessionId) throws PortfolioAdminFault
	{
        Attribute[] result = null;
		try
		{
			// Only session failures are translated; the settings array is returned exactly as the
			// facade supplies it.
			result = portfolioAdmin.getGlobalServerSettings(sessionId);
		}
		catch (final InvalidCredentialsException ice)
        {
            PortfolioAdminFault.invalidSession(ice);
		}
        return result;
	}

	@Override
    public void setGlobalServerSettings(final String sessionId,
            final Attribute[] settings) throws PortfolioAdminFault
	{
		try
		{
			portfolioAdmin.setGlobalServerSettings(sessionId, settings);
		}
		catch (final InvalidCredentialsException ice)
        {
            PortfolioAdminFault.invalidSession(ice);
		}
	}
	
	@Override
	public String getBrandingSettings(final String sessionId)
			throws PortfolioAdminFault
	{
        String result = null;
		
		try
		{
			result = portfolioAdmin.getBrandingSettings(sessionId);
		}
		catch (final InvalidCredentialsException ice)
        {
            PortfolioAdminFault.invalidSession(ice);
		}
        return result;
	}

	@Override
    public void setBrandingSettings(final String sessionId,
            final String settings) throws PortfolioAdminFault
	{
		try
		{
			portfolioAdmin.setBrandingSettings(sessionId, settings);
		}
		catch (final InvalidCredentialsException ice)
        {
            PortfolioAdminFault.invalidSession(ice);
		}
	}
	
    @WebMethod
    public LoggingConfig getLoggingConfiguration(final String sessionId) throws PortfolioAdminFault
    {
        LoggingConfig config = null;

        try
        {
            // Reading the configuration translates only credential failures, while the update
            // below also wraps EspException as an internal fault.
            config = portfolioAdmin.getLoggingConfiguration(sessionId);
        }
        catch (final InvalidCredentialsException ice)
        {
            PortfolioAdminFault.invalidSession(ice);
        }

        return config;
    }

    @WebMethod
    public void updateLoggingConfiguration(final String sessionId, final LoggingConfig config) throws PortfolioAdminFault
    {
        try
        {
            portfolioAdmin.updateLoggingConfiguration(sessionId, config);
        }
        catch (final InvalidCredentialsException ice)
        {
            PortfolioAdminFault.invalidSession(ice);
        }
        catch (final EspException e)
        {
            PortfolioAdminFault.internalException(e);
        }
    }

    @WebMethod
    public void setBackupConfig(final String sessionId, final BackupConfig config) throws PortfolioAdminFault
    {
        // Runs before the session is used and outside the try, so whatever it throws is not
        // translated by the catches below, and bad input is rejected even when the session id is
        // invalid.
        BackupConfig.validate(config);

        try
        {
            portfolioAdmin.setBackupConfig(sessionId, config);
        }
        catch (final InvalidCredentialsException ice)
        {
            PortfolioAdminFault.invalidSession(ice);
        }
        catch (final EspException e)
        {
            PortfolioAdminFault.internalException(e);
        }
    }

    @WebMethod
    public BackupConfig getBackupConfig(final String sessionId) throws PortfolioAdminFault
    {
        BackupConfig config = null;

        try
        {
            config = portfolioAdmin.getBackupConfig(sessionId);
        }
        catch (final InvalidCredentialsException ice)
        {
            PortfolioAdminFault.invalidSession(ice);
        }

        return config;
    }
    
    @WebMethod
    public BackupRestoreStatus getBackupRestoreStatus(final String sessionId) throws PortfolioAdminFault
    {
        BackupRestoreStatus status = null;
        
        try
        {
            // Only credential failures are translated, so polling the status never produces an
            // internal fault from this method.
            status = portfolioAdmin.getBackupRestoreStatus(sessionId);
        }
        catch (final InvalidCredentialsException ice)
        {
            PortfolioAdminFault.invalidSession(ice);
        }

        return status;
    }
    
    @WebMethod
    public void restoreFromBackup(final String sessionId, final String archivePath) throws PortfolioAdminFault
    {
        try
        {
            // An EspException here becomes an "InvalidParameter:" fault that carries only the
            // message text; unlike internalException, it does not attach the original exception as
            // the cause.
            portfolioAdmin.restoreFromBackup(sessionId, archivePath);
        }
        catch (final InvalidCredentialsException ice)
        {
            PortfolioAdminFault.invalidSession(ice);
        }
        catch (final EspException e)
        {
            PortfolioAdminFault.invalidParameter(e.getMessage());
        }
    }

    /**
     * Facade failures become an internal-error fault built from the message alone, so the
     * EspException is not chained to the fault; cancelBackup below handles errors the same way.
     */
    public void backup(final String sessionId) throws PortfolioAdminFault
    {
        try
        {
            portfolioAdmin.backup(sessionId);
        }
        catch (final InvalidCredentialsException ice)
        {
            PortfolioAdminFault.invalidSession(ice);
        }
        catch (final EspException e)
        {
            PortfolioAdminFault.internalError(e.getMessage());
        }
    }

    public void cancelBackup(final String sessionId) throws PortfolioAdminFault
    {
        try
        {
            portfolioAdmin.cancelBackup(sessionId);
        }
        catch (final InvalidCredentialsException ice)
        {
            PortfolioAdminFault.invalidSession(ice);
        }
        catch (final EspException e)
        {
            PortfolioAdminFault.internalError(e.getMessage());
        }
    }

	/**
	 * Set once in the constructor and used by every operation. This class does no session checking
	 * of its own and relies on the facade throwing InvalidCredentialsException.
	 */
	private PortfolioAdminFacade portfolioAdmin;
}

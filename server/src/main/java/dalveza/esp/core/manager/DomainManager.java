package dalveza.esp.core.manager;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.exception.InternalDatabaseException;
import dalveza.esp.dto.Credentials;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InternalServerException;

import java.util.Collection;
import java.util.Date;

/**
 * Each instance gets its persistor from the factory when it is constructed.
 */
public class DomainManager
{
	private PersistorIF persistor = null;
	
	public DomainManager()
	{
		persistor = PersistorFactory.getPersistor(PersistorFactory.PersistorType.HIBERNATE_PERSISTOR);
	}

	/**
	 * Main business logic for returning information from the Get Domains operation. This method returns a collection of Domain objects. 
	 * If null or {} is supplied for the "names" parameter, then all of the domains known by the system will be returned. 
	 * Otherwise, only the domains base64 encoded names match the values specified in names will be returned.
	 * @param names An array containing the base64 encoded names of the domains to be returned. Pass null or {} to retreive all domains.
	 * @param creds Authentication credentials of the user.
	 * @return A collection of Domain objects encapsulating the required domain information for the requested domains.
	 * @throws EspException If the supplied credentials are invalid.
	 * @throws InternalServerException If an internal error occurs when processing the request.
	 */
	public Collection getDomains(String[] names, Credentials creds) throws EspException
	{
		Date managerStartDate = new Date();
		//
		// Preprocess credentials and verify loginId
		//
		persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

		try
		{
			return persistor.getDomains(names, creds, true);
		}
		catch (InternalDatabaseException e)
		{
			// Database failures reach callers only as InternalServerException.
			throw new InternalServerException();
		}
		finally
		{
			// The time covers credential verification plus the query, and it is logged on success
			// and failure alike.
			long managerTime = new Date().getTime() - managerStartDate.getTime();
			CoreServiceLog.debug("Get Domain manager layer time: " + managerTime + " msecs.");
		}
	}
}

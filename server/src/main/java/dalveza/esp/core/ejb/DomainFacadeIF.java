/*
 * Remote business interface for fetching domains by name under the caller's credentials; callers
 * cast each element of the untyped result.
 */
package dalveza.esp.core.ejb;

import dalveza.esp.dto.Credentials;
import dalveza.esp.exception.EspException;

import java.rmi.RemoteException;
import java.util.Collection;

/**
 * Remote domain lookups. The result is a raw Collection of Domain.
 */
public interface DomainFacadeIF
{
	Collection getDomains(String[] names, Credentials creds)
			throws EspException, RemoteException;
}

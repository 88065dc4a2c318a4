/*
 * EJB 2 remote home of the admin facade; creation can fail in the container or in transport.
 */
package dalveza.esp.core.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface AdminFacadeHome extends EJBHome
{
	/**
	 * Clients call create on this home to obtain a AdminFacadeRemote stub.
	 */
	public AdminFacadeRemote create() throws CreateException, RemoteException;
}

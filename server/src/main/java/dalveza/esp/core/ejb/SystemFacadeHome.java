/*
 * EJB 2 remote home of the system facade, its create failing with CreateException or
 * RemoteException.
 */
package dalveza.esp.core.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface SystemFacadeHome extends EJBHome
{
	/**
	 * Clients call create on this home to obtain a SystemFacadeRemote stub.
	 */
	public SystemFacadeRemote create() throws CreateException, RemoteException;
}

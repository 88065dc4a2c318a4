/*
 * EJB 2 remote home of the domain facade, whose create declares container and remote failures.
 */
package dalveza.esp.core.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface DomainFacadeHome extends EJBHome
{
	/**
	 * Clients call create on this home to obtain a DomainFacadeRemote stub.
	 */
	public DomainFacadeRemote create() throws CreateException, RemoteException;
}

/*
 * EJB 2 remote home of the entity facade; create declares CreateException and RemoteException.
 */
package dalveza.esp.core.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface EntityFacadeHome extends EJBHome
{
	/**
	 * Clients call create on this home to obtain a EntityFacadeRemote stub.
	 */
	public EntityFacadeRemote create() throws CreateException, RemoteException;
}

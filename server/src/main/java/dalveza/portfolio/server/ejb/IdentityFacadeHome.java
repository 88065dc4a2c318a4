/*
 * EJB home interface whose create call returns an IdentityFacadeRemote for remote clients.
 */
package dalveza.portfolio.server.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface IdentityFacadeHome extends EJBHome
{
	IdentityFacadeRemote create() throws CreateException, RemoteException;
}

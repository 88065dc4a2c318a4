/*
 * EJB home interface whose create call returns an AssetFacadeRemote for remote clients.
 */
package dalveza.portfolio.server.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface AssetFacadeHome extends EJBHome
{
	public AssetFacadeRemote create() throws CreateException, RemoteException;
}

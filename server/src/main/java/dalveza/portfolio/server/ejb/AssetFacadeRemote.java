/*
 * Combines the EJBObject remote contract with the AssetFacadeIF business methods.
 */
package dalveza.portfolio.server.ejb;

import javax.ejb.EJBObject;

@SuppressWarnings("unused")
public interface AssetFacadeRemote extends EJBObject, AssetFacadeIF
{

}

/*
 * Combines the EJBObject remote contract with the IdentityFacadeIF business methods.
 */
package dalveza.portfolio.server.ejb;

import javax.ejb.EJBObject;

@SuppressWarnings("unused")
public interface IdentityFacadeRemote extends EJBObject, IdentityFacadeIF
{

}

package dalveza.esp.core.ejb;

import javax.ejb.EJBObject;

/**
 * Declares nothing itself; the container implements it from EJBObject and EntityFacadeIF.
 */
public interface EntityFacadeRemote extends EJBObject, EntityFacadeIF
{

}

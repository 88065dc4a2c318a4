package dalveza.esp.core.ejb;

import javax.ejb.EJBObject;

/**
 * Declares nothing itself; the container implements it from EJBObject and DomainFacadeIF.
 */
public interface DomainFacadeRemote extends EJBObject, DomainFacadeIF
{

}

package dalveza.esp.core.ejb;

import javax.ejb.EJBObject;

/**
 * Declares nothing itself; the container implements it from EJBObject and AdminFacadeIF.
 */
public interface AdminFacadeRemote extends EJBObject, AdminFacadeIF
{

}

/*
 * Looks up domains by name for a caller's credentials. getDomains wraps the names in
 * GetDomainsFacadeMethod and calls invoke(), and that class's doTransaction delegates to the
 * DomainManager that setSessionContext creates.
 */
package dalveza.esp.core.ejb;

import dalveza.esp.core.common.EspSessionBean;
import dalveza.esp.core.manager.DomainManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.dto.Credentials;
import dalveza.esp.exception.EspException;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.SessionContext;

public class DomainFacade extends EspSessionBean implements
		DomainFacadeIF
{
	static
	{
		CoreServiceLog.debug("LOADING dalveza.esp.core.ejb.DomainFacade");
	}
	
	private DomainManager domainManager;
	
	@Override
	public Collection getDomains(
			String[] names, 
			Credentials creds) 
		    throws EspException, RemoteException
	{
		AbstractFacadeMethod method = 
			new GetDomainsFacadeMethod(names, creds);
		return (Collection) method.invoke();
	}
	
	@Override
	public void setSessionContext(final SessionContext sessionContext)
	{
		super.setSessionContext(sessionContext);
		// The manager is built here, so getDomains depends on the container calling
		// setSessionContext first, as it does for EJB session beans; before that, domainManager is
		// null.
		this.domainManager	= new DomainManager();
	}
	
	protected class GetDomainsFacadeMethod 
		extends AbstractFacadeMethod
	{
		private String[] names;
		
		protected GetDomainsFacadeMethod(
				String[] names,
				Credentials creds)
		{
			super(creds);
			this.names = names;
		}
		
		@Override
		protected final Object doTransaction()
			throws EspException
		{
			return domainManager.getDomains(names, creds);
		}
	}
}

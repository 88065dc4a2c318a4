package dalveza.esp.core.util;

import dalveza.esp.core.ejb.DomainFacadeHome;
import dalveza.esp.core.ejb.DomainFacadeRemote;
import dalveza.esp.core.ejb.EntityFacadeHome;
import dalveza.esp.core.ejb.EntityFacadeRemote;
import dalveza.esp.core.ejb.SystemFacadeHome;
import dalveza.esp.core.ejb.SystemFacadeRemote;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.sql.DataSource;

/** ServiceLocator is a utility class to locate the CoreService home objects and return an instance of the remote interface. 
 *
 *
 */
public class ServiceLocator {

	/**
	 * These are JNDI names bound by the application server. In the EJB names, the text after '!'
	 * selects the home interface.
	 */
	private static final String DATA_SOURCE_JNDI_KEY = "java:jboss/datasources/PortfolioDB";
	private static final String DOMAIN_FACADE_JNDI_KEY = "java:global/portfolio/esp-core-ejb/DomainFacade!dalveza.esp.core.ejb.DomainFacadeHome";
	private static final String ENTITY_FACADE_JNDI_KEY = "java:global/portfolio/esp-core-ejb/EntityFacade!dalveza.esp.core.ejb.EntityFacadeHome";
	private static final String SYSTEM_FACADE_JNDI_KEY = "java:global/portfolio/esp-core-ejb/SystemFacade!dalveza.esp.core.ejb.SystemFacadeHome";

	/** Returns an instance of EntityFacadeRemote */
	public static EntityFacadeRemote getEntityFacade() throws Exception {
		try {
			Object obj = lookup(ENTITY_FACADE_JNDI_KEY);
			// narrow converts the looked-up remote reference to the home interface type. It throws
			// ClassCastException if the bound object does not match.
			EntityFacadeHome entityFacade = (EntityFacadeHome) PortableRemoteObject.narrow(obj, EntityFacadeHome.class);
			// Each call creates a new remote instance; nothing here caches it.
			EntityFacadeRemote efr = entityFacade.create();
			return efr;
		} catch( Exception e ) {
			// The exception is rethrown unchanged, so callers see the original lookup, narrow or
			// create failure.
			throw e;
		}
	}

	/** Returns an instance of DomainFacadeRemote */
	public static DomainFacadeRemote getDomainFacade() throws Exception {
		try {
			Object obj = lookup(DOMAIN_FACADE_JNDI_KEY);
			DomainFacadeHome domainFacade = (DomainFacadeHome) PortableRemoteObject.narrow(obj, DomainFacadeHome.class);
			DomainFacadeRemote dfr = domainFacade.create();
			return dfr;
		} catch( Exception e ) {
			throw e;
		}
	}

	/** Returns an instance of SystemFacadeRemote */
	public static SystemFacadeRemote getSystemFacade() throws Exception {
		try {
			Object obj = lookup(SYSTEM_FACADE_JNDI_KEY);
			SystemFacadeHome systemFacade = (SystemFacadeHome) PortableRemoteObject.narrow(obj, SystemFacadeHome.class);
			SystemFacadeRemote sfr = systemFacade.create();
			return sfr;
		} catch( Exception e ) {
			throw e;
		}
	}

	/** Returns the DataSource */
	public static DataSource getDataSource() throws Exception {
		DataSource ds = null;
		try {
			// Throws ClassCastException if the object bound under this name is not a DataSource.
			ds = (DataSource) lookup(DATA_SOURCE_JNDI_KEY);
			return ds;
		} catch( Exception e ) {
			throw e;
		}
	}

   /**
	*  Looks up the named object using JNDI.
	*
	* @param key The JNDI key of the object to find
	*/
	private static Object lookup( String key ) throws NamingException {
		Object obj = null;
		Context ctx = null;
		try {
			// A new context is created for every lookup and closed in the finally block, also when
			// lookup throws NamingException.
			ctx = new InitialContext();
			obj = ctx.lookup( key );
		} finally {
			// ctx is still null if the InitialContext constructor threw, so there is nothing to
			// close.
			if ( ctx != null ) {
				ctx.close();
			}
		}
		return obj;
	} 

}

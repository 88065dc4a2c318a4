/*
 * Looks up the asset and identity session-bean homes through JNDI and creates a remote reference
 * from each, so REST resources can call those facades. Each call builds a fresh InitialContext,
 * narrows the looked-up object to its home interface with PortableRemoteObject, and calls
 * create(). Nothing is cached, so every call pays for a full lookup. The two methods differ in
 * failure handling: the asset getter logs and returns null, while the identity getter logs and
 * rethrows.
 */
package dalveza.portfolio.server.service;

import dalveza.portfolio.server.ejb.AssetFacadeHome;
import dalveza.portfolio.server.ejb.AssetFacadeIF;
import dalveza.portfolio.server.ejb.AssetFacadeRemote;
import dalveza.portfolio.server.ejb.IdentityFacadeHome;
import dalveza.portfolio.server.ejb.IdentityFacadeIF;
import dalveza.portfolio.server.ejb.IdentityFacadeRemote;
import dalveza.portfolio.util.PortfolioLog;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

/**
 * 
 * Class holds utility methods common to all services 
 */

public class ServiceUtils {

    /**
     * Portable global JNDI names; the part after '!' selects the home interface view, which must
     * match the class passed to narrow below.
     */
    private static final String ASSET_FACADE_JNDI_KEY = "java:global/portfolio/portfolio-ejb/AssetFacade!dalveza.portfolio.server.ejb.AssetFacadeHome";
    private static final String IDENTITY_FACADE_JNDI_KEY = "java:global/portfolio/portfolio-ejb/IdentityFacade!dalveza.portfolio.server.ejb.IdentityFacadeHome";

    /**
     * Get the Asset Facade SessionBean reference
     * @return the asset facade, or null if it could not be obtained
     */
    public static AssetFacadeIF getAssetFacade() { 

    	AssetFacadeHome assetFacadeHome = null;
    	AssetFacadeRemote assetFacadeRemote = null;

    	try {
            Context ctx = new InitialContext();
    		try {
                Object obj = ctx.lookup(ASSET_FACADE_JNDI_KEY);
                ctx.close();

                // narrow is used rather than a plain cast because a remote home may come back as a
                // stub that a plain cast cannot convert.
                assetFacadeHome = (AssetFacadeHome)PortableRemoteObject.narrow(obj, AssetFacadeHome.class);

                assetFacadeRemote = assetFacadeHome.create();
    		}
            finally {
                ctx.close();
            }
        }
        catch (Exception e) {
            PortfolioLog.error(e);
        }	
	
    	// Null here means the lookup, narrow or create step failed, so callers must check for it.
    	return assetFacadeRemote;
    }

    /**
     * Get the Identity Facade SessionBean reference
     * @return the identity facade
     * @throws Exception if the lookup or creation fails
     */
    public static IdentityFacadeIF getIdentityFacade() throws Exception {

	Context ctx = new InitialContext();

	IdentityFacadeHome identityFacadeHome = null;
	IdentityFacadeRemote identityFacadeRemote = null;

	try { 
            Object obj = ctx.lookup(IDENTITY_FACADE_JNDI_KEY);
	    ctx.close();

	    identityFacadeHome = (IdentityFacadeHome)PortableRemoteObject.narrow(obj, IdentityFacadeHome.class);

	    identityFacadeRemote = identityFacadeHome.create();
	}	
	catch(Exception ex) { 
	    PortfolioLog.error(ex);
	    // Rethrown after logging, so callers such as the login resource see the failure instead of
	    // a null reference.
	    throw ex; 
	}	
	finally {
	    ctx.close();
	}

	return identityFacadeRemote;
    }


}

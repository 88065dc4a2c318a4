/*
 * Base for operations against one configured identity service, carried out with a caller's
 * credentials. resolveServiceAndConnect must run first. It reads the stored service by uuid and
 * builds a private copy whose login DN and credential come from storage or from the caller,
 * depending on cacheCredentials. It then opens a mock or a real LDAP connection, chosen by
 * hostname. The identity model is looked up lazily and cached, and the remaining helpers read or
 * copy user entity attributes.
 */
package dalveza.esp.core.identity;

import dalveza.esp.core.identity.mock.MockIdentityServiceConnection;
import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.core.util.TimeUtils;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;
import dalveza.esp.util.ProductImplLookup;

public class IdentityServiceDelegate
{
	/**
	 * Passed to the persistence layer when reading the stored service description.
	 */
	Credentials creds;
	EntityManager entityMgr;
	IdentityModelIF identityModel;
	/**
	 * Built fresh on each resolve; the connection receives this copy, not the object read from
	 * storage.
	 */
	IdentityServiceDescription resolvedService;
	/**
	 * Null until a resolve succeeds, and set back to null by a failed connect or by disconnect.
	 */
	IdentityServiceConnectionIF connection;
	/**
	 * Captured in nanoseconds at construction; secondsRunning measures from it.
	 */
	Long instantiationTime = System.nanoTime();
	
	public IdentityServiceDelegate(Credentials creds)
	{
		this.creds = creds;
		entityMgr = new EntityManager(true);
	}
	
	public double secondsRunning()
	{
		return TimeUtils.secondsSinceNanoTime(instantiationTime);
	}
	
	protected IdentityModelIF getIdentityModel() throws EspException
	{
		// Looked up once per delegate. A failed lookup is wrapped in EspException and leaves the
		// field null, so the next call tries again.
		if ( identityModel == null )
		{
			try {
				identityModel = (IdentityModelIF) ProductImplLookup.getInstance(
					ProductImplLookup.ImplObjectID.IDENTITY_MODEL);
			} catch (Exception e) {
				throw new EspException(e);
			}
		}
		
		return identityModel;
	}
	
	protected void resolveServiceAndConnect(IdentityServiceDescription inputService) throws EspException
	{
		// A null description or blank uuid fails with the same error as a uuid that storage does
		// not know.
		if ( (inputService == null) || (inputService.getUuid() == null) || (inputService.getUuid().length() == 0) )
		{ throw new EspException("UnknownIdentityService"); }

		IdentityServiceDescription dbService = null;
		dbService = entityMgr.getPersistor().getCrudIF().readIdentityService(inputService.getUuid(), creds);

		if ( dbService == null )
		{ throw new EspException("UnknownIdentityService"); }	

		resolvedService = new IdentityServiceDescription();
		resolvedService.copyAllFieldsExceptCredentials(dbService);
		// With cached credentials the stored login DN and password are used and the caller's are
		// ignored. Otherwise the caller's pair is used, since copyAllFieldsExceptCredentials
		// leaves both unset.
		if ( resolvedService.isCacheCredentials() )
		{
			resolvedService.setLoginDN(dbService.getLoginDN());
			resolvedService.setCredential(dbService.getCredential());
		} else {
			resolvedService.setLoginDN(inputService.getLoginDN());
			resolvedService.setCredential(inputService.getCredential());
		}

		// Tests the caller's hostname, not the stored one; the mock connection is created without
		// calling connect.
		if (MockIdentityServiceConnection.isMockIdentityServiceHostname(inputService.getHostname()))
		{
			connection = new MockIdentityServiceConnection(resolvedService);
		} else {
			connection = new IdentityServiceConnection(resolvedService);
			try {
				connection.connect();
			} catch (Exception e) {
				// Cleared so the delegate holds no connection after a failed bind.
				connection = null;
				throw new EspException(e);
			}
		}
	}
	
	protected void disconnect() throws Exception
	{
		if ( connection != null )
		{
			connection.disconnect();
			connection = null;
		}
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		disconnect();
	}
	
	/**
	 * Keeps only the entity definition, the GUID and whichever of the five LDAP and SSO attributes
	 * exist on the source; missing ones are not added.
	 */
	protected Entity makeCopyOfUserEntityForDemotion(Entity src)
	{
		Entity copy = new Entity();
		copy.setEntityDef(src.getEntityDef());
		copy.setGUID(src.getGUID());
		copy.setVersion(-1);
		
		// Copy over the comparison attributes.
		if ( src.hasAttribute("dam.user.fromLdap") )
		{
			copy.addAttribute(src.getAttribute("dam.user.fromLdap"));
		}
		if ( src.hasAttribute("dam.user.identSvcUuid") )
		{
			copy.addAttribute(src.getAttribute("dam.user.identSvcUuid"));
		}
		if ( src.hasAttribute("dam.user.ldapSourceDN") )
		{
			copy.addAttribute(src.getAttribute("dam.user.ldapSourceDN"));
		}
		if ( src.hasAttribute("dam.user.usesSSO") )
		{
			copy.addAttribute(src.getAttribute("dam.user.usesSSO"));
		}
		if ( src.hasAttribute("dam.user.ssoPrincipal") )
		{
			copy.addAttribute(src.getAttribute("dam.user.ssoPrincipal"));
		}
		
		return copy;
	}
	
	protected String getUserEntityShortName(Entity ent)
	{
		// Returns null when the entity has no shortname attribute.
		Attribute attr = ent.getAttribute("esp.user.shortname");
		if ( attr != null ) { return attr.getValue(); }
		return null;
	}
	
	protected String getUserEntityLdapDN(Entity ent)
	{
		Attribute attr = ent.getAttribute("dam.user.ldapSourceDN");
		if ( attr != null ) { return attr.getValue(); }
		return null;
	}
}

/*
 * Exposes entity create, update and delete, staging and aborting of asset additions, queries, and
 * access-control management to remote callers. Every public method follows one pattern: it wraps
 * its arguments in a matching inner AbstractFacadeMethod subclass, calls the inherited invoke(),
 * and casts the Object result to the declared return type. The inner classes' doTransaction
 * methods hold the work. They delegate to two managers, EntityManager for entities, assets and
 * queries, and AclManager for access controls, both created in setSessionContext. Public methods
 * declared void discard what invoke() yields, and their doTransaction returns null.
 */
package dalveza.esp.core.ejb;

import dalveza.esp.core.common.EspSessionBean;
import dalveza.esp.core.manager.AclManager;
import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.exception.EspException;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.SessionContext;

public class EntityFacade extends EspSessionBean implements EntityFacadeIF
{
	static
	{
		// Logs once per class load, before any instance exists.
		CoreServiceLog.debug("LOADING dalveza.esp.core.ejb.EntityFacade");
	}
	
	/**
	 * Shared by the inner commands through the enclosing instance; null until setSessionContext
	 * runs.
	 */
	private EntityManager entityManager;
	/**
	 * Used only by the four access-control commands.
	 */
	private AclManager aclManager;
	
	@Override
	public Collection addEntities(
			Collection entities, 
			Credentials creds)
		throws EspException, RemoteException
	{
		// Each call builds a new command object, so no arguments are kept on the bean between
		// calls.
		AbstractFacadeMethod method = 
			new AddEntitiesFacadeMethod(entities, creds);
		// The cast assumes EntityManager.addEntities yields a Collection; any other type fails
		// here with a ClassCastException.
		return (Collection) method.invoke();
	}

	@Override
	public void deleteEntities(
			Collection entities, 
			Credentials creds) 
		throws EspException, RemoteException
	{
		AbstractFacadeMethod method = 
			new DeleteEntitiesFacadeMethod(entities, creds);
		method.invoke();
	}

	@Override
	@SuppressWarnings("unchecked")
	public Attribute[] deleteAttributesFromEntities(
			Collection entities, 
			Credentials creds)
		throws EspException, RemoteException
	{
		AbstractFacadeMethod method = 
			new DeleteAttributesFromEntitiesFacadeMethod(entities, creds);
		return (Attribute[]) method.invoke();
	}

	@Override
	@SuppressWarnings("unchecked")
	public Attribute[] updateEntities(
			Collection entities, 
			Credentials creds) 
		throws EspException, RemoteException
	{
		AbstractFacadeMethod method = 
			new UpdateEntitiesFacadeMethod(entities, creds);
		return (Attribute[]) method.invoke();
	}

	@Override
	public Entity getCascadedPermissionSet(String permSetDefname, Credentials creds)
			throws EspException, RemoteException {
		AbstractFacadeMethod method = new GetCascadedPermissionSetFacadeMethod(
				permSetDefname, creds);
		return (Entity) method.invoke();
	}

	@Override
	@SuppressWarnings("unchecked")
	public Collection prepareToAddAssets(
			Collection entities, 
			Credentials creds)
		throws EspException, RemoteException
	{
		AbstractFacadeMethod method = 
			new PrepareToAddAssetsFacadeMethod(entities, creds);
		return (Collection) method.invoke();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void abortAddAssets(
			Collection entities, 
			Credentials creds) 
		throws EspException, RemoteException
	{
		AbstractFacadeMethod method = 
			new AbortAddAssetsFacadeMethod(entities, creds);
		method.invoke();
	}
	
	@Override
	public Entity[] queryForEntities(
			Credentials creds, 
			QueryTerm qt, 
			Entity returnTemplate, 
			Attribute[] options) 
		throws EspException, RemoteException
	{
		// Query methods take creds first, unlike the entity methods above, and the inner classes
		// keep that order when calling EntityManager.
		AbstractFacadeMethod method = 
			new QueryForEntitiesFacadeMethod(creds, qt, returnTemplate, options);
		return (Entity[]) method.invoke();
	}

	@Override
	public String[] queryForGuids(
			Credentials creds, 
			QueryTerm qt, 
			Attribute[] options) 
		throws EspException, RemoteException
	{
		AbstractFacadeMethod method = 
			new QueryForGuidsFacadeMethod(creds, qt, options);
		return (String[]) method.invoke();
	}

	@Override
	public Long queryForCount(
			Credentials creds, 
			QueryTerm qt, 
			Attribute[] options) 
		throws EspException, RemoteException
	{
		AbstractFacadeMethod method = 
			new QueryForCountFacadeMethod(creds, qt, options);
		// The result is cast to Long, so the manager must yield a Long, not an Integer or other
		// number type.
		return (Long) method.invoke();
	}

	@Override
	public Entity[] queryByExample(
			Credentials creds, 
			Entity matchTemplate, 
			Entity returnTemplate, 
			Attribute[] options) 
		throws EspException, RemoteException
	{
		AbstractFacadeMethod method = 
			new QueryByExampleFacadeMethod(
					creds, matchTemplate, returnTemplate, options);
		return (Entity[]) method.invoke();
	}
	
	@Override
	public AccessControl[] addAccessControls(
			Credentials creds,
			AccessControl[] acs)
		throws EspException, RemoteException
	{
		AbstractFacadeMethod method = 
			new AddAccessControlsFacadeMethod(creds, acs);
		return (AccessControl[]) method.invoke();
	}

	@Override
	public void deleteAccessControls(
			Credentials creds,
			String[] acGUIDs)
		throws EspException, RemoteException
	{
		AbstractFacadeMethod method = 
			new DeleteAccessControlsFacadeMethod(creds, acGUIDs);
		method.invoke();
	}

	@Override
	public void updateAccessControls(
			Credentials creds, 
			AccessControl[] acs)
		throws EspException, RemoteException
	{
		AbstractFacadeMethod method = 
			new UpdateAccessControlsFacadeMethod(creds, acs);
		method.invoke();
	}

	@Override
	public AccessControl[] getAccessControls(
			Credentials creds, 
			Attribute[] conditions)
		throws EspException, RemoteException
	{
		AbstractFacadeMethod method = 
			new GetAccessControlsFacadeMethod(creds, conditions);
		return (AccessControl[]) method.invoke();
	}

	@Override
    public void setSessionContext(final SessionContext sessionContext)
    {
		// The base setup runs first, then both managers are set to fresh instances, so later calls
		// on this bean use those new managers.
		super.setSessionContext(sessionContext);
		this.entityManager = new EntityManager();
		this.aclManager	= new AclManager();
    }
	
	/**
	 * Carries the entities from addEntities into the transaction; because the Collection is raw,
	 * no element type is checked here.
	 */
	protected class AddEntitiesFacadeMethod extends AbstractFacadeMethod
	{
		private Collection entities;
		
		protected AddEntitiesFacadeMethod(
				Collection entities, 
				Credentials creds)
		{
			super(creds);
			this.entities = entities;
		}
		
		protected final Object doTransaction() throws EspException
		{
			// The third argument is fixed at true for every call made through this facade.
			return entityManager.addEntities(this.entities, creds, true);
		}
	}
	
	/**
	 * Command for deleteEntities; it has nothing to return, so doTransaction yields null and the
	 * public method ignores it.
	 */
	protected class DeleteEntitiesFacadeMethod extends AbstractFacadeMethod
	{
		private Collection<Entity> entities;
		
		protected DeleteEntitiesFacadeMethod(
				Collection<Entity> entities, 
				Credentials creds)
		{
			super(creds);
			this.entities = entities;
		}
		
		protected final Object doTransaction() throws EspException
		{
			entityManager.deleteEntities(this.entities, creds);
			return null;
		}
	}
	
	/**
	 * Command for deleteAttributesFromEntities; the Attribute[] that EntityManager returns passes
	 * through unchanged to the caller.
	 */
	protected class DeleteAttributesFromEntitiesFacadeMethod extends AbstractFacadeMethod
	{
		private Collection<Entity> entities;
		
		protected DeleteAttributesFromEntitiesFacadeMethod(
				Collection<Entity> entities, 
				Credentials creds)
		{
			super(creds);
			this.entities = entities;
		}
		
		protected final Object doTransaction() throws EspException
		{
			return entityManager.deleteAttributesFromEntities(entities, creds);
		}
	}
	
	/**
	 * Command for updateEntities; EntityManager's Attribute[] result is returned untouched.
	 */
	protected class UpdateEntitiesFacadeMethod extends AbstractFacadeMethod
	{
		Collection<Entity> entities;
		
		protected UpdateEntitiesFacadeMethod(
				final Collection<Entity> entities, 
				final Credentials creds)
		{
			super(creds);
			this.entities = entities;
		}
		
		protected final Object doTransaction() throws EspException
		{
			return entityManager.updateEntities(this.entities, creds);
		}
	}
	
	/**
	 * Command for getCascadedPermissionSet: it holds only the definition name and reads creds from
	 * the base class when it runs.
	 */
	protected class GetCascadedPermissionSetFacadeMethod extends AbstractFacadeMethod {
		private String permSetDefname;

		protected GetCascadedPermissionSetFacadeMethod(String permSetDefname, Credentials creds) {
			super(creds);
			this.permSetDefname = permSetDefname;
		}

		protected final Object doTransaction() throws EspException
		{
			return entityManager.getCascadedPermissionSet(this.permSetDefname, creds);
		}
	}
	
	/**
	 * Command for prepareToAddAssets; the Collection that EntityManager returns becomes the public
	 * method's result.
	 */
	protected class PrepareToAddAssetsFacadeMethod extends AbstractFacadeMethod
	{
		private Collection<Entity> entities;
		
		protected PrepareToAddAssetsFacadeMethod(
				Collection<Entity> entities, 
				Credentials creds)
		{
			super(creds);
			this.entities = entities;
		}
		
		protected final Object doTransaction() throws EspException
		{
			return entityManager.prepareToAddAssets(entities, creds);
		}
	}
	
	/**
	 * Command for abortAddAssets, which is void, so doTransaction ends with null.
	 */
	protected class AbortAddAssetsFacadeMethod extends AbstractFacadeMethod
	{
		private Collection<Entity> entities;
		
		protected AbortAddAssetsFacadeMethod(
				Collection<Entity> entities,
				Credentials creds)
		{
			super(creds);
			this.entities = entities;
		}
		
		protected final Object doTransaction() throws EspException
		{
			entityManager.abortAddAssets(this.entities, creds);
			return null;
		}
	}
	
	/**
	 * Holds the three query inputs besides creds. creds comes from the base class through
	 * super(creds) and is passed first, matching EntityManager's parameter order.
	 */
	protected class QueryForEntitiesFacadeMethod extends AbstractFacadeMethod
	{
		private QueryTerm qt;
		private Entity returnTemplate;
		private Attribute[] options;
		
		protected QueryForEntitiesFacadeMethod(
				Credentials creds,
				QueryTerm qt,
				Entity returnTemplate,
				Attribute[] options)
		{
			super(creds);
			this.qt = qt;
			this.returnTemplate = returnTemplate;
			this.options = options;
		}
		
		protected final Object doTransaction() throws EspException
		{
			return entityManager.queryForEntities(
					this.creds, this.qt, this.returnTemplate, this.options);
		}
	}
	
	/**
	 * Like QueryForEntitiesFacadeMethod but without a return template; the result is cast to
	 * String[] by queryForGuids.
	 */
	protected class QueryForGuidsFacadeMethod extends AbstractFacadeMethod
	{
		private QueryTerm qt;
		private Attribute[] options;
		
		protected QueryForGuidsFacadeMethod(
				Credentials creds,
				QueryTerm qt,
				Attribute[] options)
		{
			super(creds);
			this.qt = qt;
			this.options = options;
		}
		
		protected final Object doTransaction() throws EspException
		{
			return entityManager.queryForGuids(
					this.creds, this.qt, this.options);
		}
	}
	
	/**
	 * Takes the same inputs as QueryForGuidsFacadeMethod; the manager's result comes back as
	 * Object and is cast to Long by queryForCount.
	 */
	protected class QueryForCountFacadeMethod extends AbstractFacadeMethod
	{
		private QueryTerm qt;
		private Attribute[] options;
		
		protected QueryForCountFacadeMethod(
				Credentials creds,
				QueryTerm qt,
				Attribute[] options)
		{
			super(creds);
			this.qt = qt;
			this.options = options;
		}
		
		protected final Object doTransaction() throws EspException
		{
			return entityManager.queryForCount(
					this.creds, this.qt, this.options);
		}
	}
	
	/**
	 * Carries a match template in place of a QueryTerm; both templates and the options go to
	 * EntityManager unchanged.
	 */
	protected class QueryByExampleFacadeMethod extends AbstractFacadeMethod
	{
		private Entity matchTemplate;
		private Entity returnTemplate;
		private Attribute[] options;
		
		protected QueryByExampleFacadeMethod(
				Credentials creds,
				Entity matchTemplate,
				Entity returnTemplate,
				Attribute[] options)
		{
			super(creds);
			this.matchTemplate = matchTemplate;
			this.returnTemplate = returnTemplate;
			this.options = options;
		}
		
		protected final Object doTransaction() throws EspException
		{
			return entityManager.queryByExample(
					this.creds, this.matchTemplate, this.returnTemplate, this.options);
		}
	}
	
	/**
	 * The access-control commands use aclManager instead of entityManager; this one returns the
	 * AccessControl[] that AclManager.addAccessControls yields.
	 */
	protected class AddAccessControlsFacadeMethod extends AbstractFacadeMethod
	{
		private AccessControl[] acs;
		
		protected AddAccessControlsFacadeMethod(
				Credentials creds,
				AccessControl[] acs)
		{
			super(creds);
			this.acs = acs;
		}
		
		protected final Object doTransaction() throws EspException
		{
			return aclManager.addAccessControls(this.creds, this.acs);
		}
	}
	
	/**
	 * Deletes by GUID strings rather than by AccessControl objects, and returns nothing.
	 */
	protected class DeleteAccessControlsFacadeMethod extends AbstractFacadeMethod
	{
		private String[] acGUIDs;
		
		protected DeleteAccessControlsFacadeMethod(
				Credentials creds,
				String[] acGUIDs)
		{
			super(creds);
			this.acGUIDs = acGUIDs;
		}
		
		protected final Object doTransaction() throws EspException
		{
			aclManager.deleteAccessControls(this.creds, this.acGUIDs);
			return null;
		}
	}
	
	/**
	 * Passes whole AccessControl objects for update, and returns null for the void public method.
	 */
	protected class UpdateAccessControlsFacadeMethod extends AbstractFacadeMethod
	{
		private AccessControl[] acs;
		
		protected UpdateAccessControlsFacadeMethod(
				Credentials creds,
				AccessControl[] acs)
		{
			super(creds);
			this.acs = acs;
		}
		
		protected final Object doTransaction() throws EspException
		{
			aclManager.updateAccessControls(this.creds, this.acs);
			return null;
		}
	}
	
	/**
	 * Passes the condition attributes to AclManager.getAccessControls and returns its array as is.
	 */
	protected class GetAccessControlsFacadeMethod extends AbstractFacadeMethod
	{
		private Attribute[] conditions;
		
		protected GetAccessControlsFacadeMethod(
				Credentials creds,
				Attribute[] conditions)
		{
			super(creds);
			this.conditions = conditions;
		}
		
		protected final Object doTransaction() throws EspException
		{
			return aclManager.getAccessControls(this.creds, this.conditions);
		}
	}
}

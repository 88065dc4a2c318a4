/*
 * Adds metadata definitions that are not tied to any catalog; the session and permission checks
 * pass a null catalog id. invoke rejects invalid definitions and batches that repeat a tag or
 * display name, then runs the transaction. The transaction indexes the stored definitions by tag.
 * A new definition with an existing tag must be compatible with the stored one, or the whole call
 * fails; otherwise the definition is inserted. Only inserted definitions are returned, so a
 * compatible tag that already exists is skipped without an error.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.MetadataDefinition;
import dalveza.portfolio.server.dto.MultiValueType;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AddMetadataDefinitions implements Invocable<Set<MetadataDefinition>>
{
	private String sessionId;
	private MetadataDefinition[] newDefinitions;
	
	public AddMetadataDefinitions(String sessionId, MetadataDefinition[] newDefinitions)
	{
		this.sessionId = sessionId;
		this.newDefinitions = newDefinitions;
	}
	
	public static class AddMetadataDefinitionsTransaction extends DB.Transaction<Set<MetadataDefinition>>
	{
		MetadataDefinition[] newDefinitions;
		
		public AddMetadataDefinitionsTransaction(MetadataDefinition[] newDefinitions)
		{
			super(new DB());
			this.newDefinitions = newDefinitions;
		}
		
		@Override
		public Set<MetadataDefinition> runDatabaseCommands() throws Exception
		{
			Map<String, MetadataDefinition> tagToDef = new HashMap<>();
			List<MetadataDefinition> defs = this.db.getMetadataDefinitions();
			
			for (MetadataDefinition md : defs)
			{
				// If the stored list repeats a tag, the later definition overwrites the earlier
				// one in the map.
				tagToDef.put(md.getTag(), md);
			}
			
			Set<MetadataDefinition> addedDefs = new HashSet<>();
			for (MetadataDefinition newDef : newDefinitions)
			{
				MetadataDefinition oldDef = tagToDef.get(newDef.getTag());
				
				// An existing, compatible definition is neither updated nor returned.
				if (oldDef != null)
				{
					// If tag already exists, then make sure that it is compatible.
					// Exception if incompatible.
					if (!isCompatible(oldDef, newDef))
						throw new DamEspException(FaultCode.DuplicateFile, "incompatible metadata definition with tag '" + oldDef.getTag() + "' already exists");
				}
				else
				{
					// "else tag doesn't exist", then add new definition to db 
					this.db.insertMetadataDefinition(newDef);
					addedDefs.add(newDef);
				}
			}
			
			return addedDefs;
		}
	}

	/**
	 * Null-safe equality: two nulls are equal, and a single null never matches.
	 */
	private static boolean areEqual(Object o1, Object o2)
	{
		if (o1 == null || o2 == null)
			return o1 == o2;
		else
			return o1.equals(o2);
	}
	/**
	 * Data type, display name and metadata type must match exactly. A stored Ordered or Unordered
	 * definition cannot be redefined as NotMultiValued. Switching between Ordered and Unordered,
	 * or from NotMultiValued to multi-valued, is accepted; for example, stored Ordered with new
	 * Unordered is compatible.
	 */
	private static boolean isCompatible(MetadataDefinition oldDef, MetadataDefinition newDef)
	{
		boolean result = true;
		
		if (false == areEqual(oldDef.getDataType(), newDef.getDataType()))
		{
			result = false;
		}

		// Each later check runs only while result is still true, so the first mismatch decides the
		// outcome.
		if (result && false == areEqual(oldDef.getDisplayName(), newDef.getDisplayName()))
		{
			result = false;
		}
		
		if (result && false == areEqual(oldDef.getMetadataType(), newDef.getMetadataType()))
		{
			result = false;
		}
		
		if (result)
		{
			if ((oldDef.getMultiValueType().equals(MultiValueType.Ordered) || oldDef.getMultiValueType().equals(MultiValueType.Unordered))
			 && newDef.getMultiValueType().equals(MultiValueType.NotMultiValued))
			{
				result = false;
			}
		}
		
		return result;
	}
	
	@Override
	public Set<MetadataDefinition> invoke() throws DamEspException
	{
		PortfolioLog.debug("AddMetadataDefinitions.invoke");
		// A null catalog id makes the session and permission checks apply without a particular
		// catalog.
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, null);
		
		ImplementationUtils.checkPermission(session, null, UserPermission.canAdministerCatalog);

		Set<String> tags = new HashSet<>();
		Set<String> displayNames = new HashSet<>();
		for (MetadataDefinition md : newDefinitions)
		{
			if (!md.isValid())
			{
				throw new DamEspException(FaultCode.InvalidParameters, "invalid metadata definition: " + md.getTag());
			}
			
			// These sets catch repeats only within the batch; clashes with stored tags are handled
			// inside the transaction, where a matching display name is required rather than
			// forbidden.
			if (false == tags.add(md.getTag()))
			{
				throw new DamEspException(FaultCode.InvalidParameters, "list of metadata definitions contains duplicate tag: " + md.getTag());
			}

			if (false == displayNames.add(md.getDisplayName()))
			{
				throw new DamEspException(FaultCode.InvalidParameters, "list of metadata definitions contains duplicate displayName: " + md.getDisplayName());
			}
		}

		try
		{
			Set<MetadataDefinition> addedDefs = new AddMetadataDefinitionsTransaction(newDefinitions).execute();
			return addedDefs;
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}
	}
}

/*
 * Checks and then starts an asynchronous job made of tasks against one catalog. invoke validates
 * the catalog id and session and lets the job validate itself. It then loads the caller's
 * permission set and the server features, and runs every task through evaluatePermissions.
 * updateAssetProperties tasks are also converted into field-value changes and checked against the
 * catalog's field definitions. Only when every task passes is the job handed to AsyncJobManager,
 * whose returned string is the result. The first rejected task aborts the whole call before
 * anything runs.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.EspException;
import dalveza.esp.license.ProductId;
import dalveza.portfolio.server.async.AsyncJobManager;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.FieldValuesChange;
import dalveza.portfolio.server.dto.Job;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.dto.TaskType;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A class to implement the RunJob API call */
public class RunJob implements Invocable<String> {

	private String sessionId;
	private String catalogId;
	private AssetQuery assetQuery;
	private Job job;

	public RunJob(String sessionId, String catalogId, AssetQuery assetQuery, Job job) {
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.assetQuery = assetQuery;
		this.job = job; 
	}

	@Override
	public String invoke() throws DamEspException {

		ImplementationUtils.checkNullOrEmptyParameter(catalogId, "catalogId");

		SessionFactory.Session session = 
			ImplementationUtils.checkSessionId(sessionId, catalogId);

		// A DamEspException from validation is rethrown unchanged, keeping its fault code, while
		// any other EspException becomes InvalidParameters.
		try {
			this.job.validate();
		} catch (DamEspException e) {
			throw e;
		} catch (EspException e) {
			throw new DamEspException(FaultCode.InvalidParameters, e.getMessage());
		}
		
		Set<String> serverFeatures = ImplementationUtils.getServerFeatures();

		/*
		 * Going to check permissions on all of the tasks. 
		 */
		Set<UserPermission> enabledPerms = null;
		try {
			enabledPerms = ImplementationUtils.getPermissionSet(session, catalogId);
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}

		// A null permission set is treated as no access to the catalog at all, and the job is
		// refused before any task is looked at.
		if (enabledPerms == null) {
			throw new DamEspException(FaultCode.InsufficientPrivileges, "User has insufficient permission for the Job");
		}
		
		// Field definitions are fetched at most once per call, and only when some task updates
		// asset properties. For example, a job of a convert and a download task never queries
		// them.
		List<FieldDefinition> fieldDefs = null;

		for (Task task : this.job.getTasks()) {
			evaluatePermissions(task, enabledPerms, serverFeatures, job);

			// Permissions for this task were already checked above, so a user lacking
			// modifyAssetProperties gets InsufficientPrivileges before the task's settings are
			// parsed.
			if (task.getType() == TaskType.updateAssetProperties) {
				
				FieldValuesChange[] changes;
				try {
					changes = ManagerUtils.updateAssetPropertiesTaskToFieldValuesChanges(task);

				} catch (EspException e) {
					throw new DamEspException(FaultCode.InvalidParameters, e.getMessage());
				}

				if (fieldDefs == null) {
					fieldDefs = new DB().getFieldDefinitions(TemporaryCacheManager.getCachedCatalogInfo(catalogId).internalId);
				}
				
				validateFieldValuesChanges(fieldDefs, changes);
			}
		}

		// The username is passed lowercased, together with the caller's catalog id and the
		// unchanged asset query.
		return AsyncJobManager.runJob(session.getUsernameLowerCase(), catalogId, this.assetQuery, this.job);
	}

	/**
	 * Throws on the first missing right for one task, and returning normally means the task is
	 * allowed. Settings are flattened into a name-to-value map, so a repeated setting name keeps
	 * its last value. Task types without a case fall to default and need no specific permission
	 * here.
	 */
	private void evaluatePermissions(Task task, Set<UserPermission> enabledPerms, Set<String> features, Job job)
	throws DamEspException
	{
		Map<String,String> settings = new HashMap<String,String>();
		
		for (Attribute a : task.getSettings()) {
			settings.put(a.getName(),a.getValue());
		}
		
		// Tasks that require image processing are refused when the media-engine product id is
		// absent from the server features, whatever the user's permissions.
		if (!features.contains(ProductId.PortfolioMediaEngine.toString()) && task.requiresImagePro()) {
			throw new DamEspException(FaultCode.NotSerialized, "Portfolio is not serialized for ImagePro.");
		}

		switch (task.getType()) {
		case convert :
			if (!enabledPerms.contains(UserPermission.useCustomPresets)) {
				throw new DamEspException(FaultCode.InsufficientPrivileges, "User does not have permission to use custom presets.");
			}
			break;
		case saveOnDisk :
			// A destination of "replace" needs modifyAssetContents, and sameFolder needs addAsset.
			// Any other destination, including a missing one (null), passes.
			String destination = settings.get(TaskSetting.destination.name());
			if ("replace".equals(destination) && !enabledPerms.contains(UserPermission.modifyAssetContents)) {
				throw new DamEspException(FaultCode.InsufficientPrivileges, "User does not have permission to use modify asset contents.");
			}
			if (Task.OutputDestination.sameFolder.toString().equals(destination) && !enabledPerms.contains(UserPermission.addAsset)) {
				throw new DamEspException(FaultCode.InsufficientPrivileges, "User does not have permission to use add assets.");
			}
			break;
		case download :
			// Without accessOriginals, a download is allowed only when the job also contains a
			// convert task and the user has useCustomPresets. For example, download plus convert
			// with useCustomPresets passes, while download alone fails with the "access originals"
			// message. The break leaves only the scan loop, since the first convert task found
			// decides.
			if (!enabledPerms.contains(UserPermission.accessOriginals)) {
				boolean found = false;
				for (Task t : job.getTasks()) {
					if (t.getType() == TaskType.convert) {
						found = true;
						if (!enabledPerms.contains(UserPermission.useCustomPresets)) {
							throw new DamEspException(FaultCode.InsufficientPrivileges, "User does not have permission to use custom presets.");
						} else {
							// user has "use presets" and a preset was specified
							break;
						}
					}
				}

				// convert task not found
				if (!found) {
					// user does not have "access originals" AND no preset was specified
					throw new DamEspException(FaultCode.InsufficientPrivileges, "User does not have permission to access originals.");
				}
			}
			break;
		case regenerateThumbnail :
			if (!enabledPerms.contains(UserPermission.modifyAssetProperties)) {
				throw new DamEspException(FaultCode.InsufficientPrivileges, "User does not have permission to use modify asset contents.");
			}
			break;
		case updateAssetProperties :
			if (!enabledPerms.contains(UserPermission.modifyAssetProperties)) {
				throw new DamEspException(FaultCode.InsufficientPrivileges, "User does not have permission to use modify asset contents.");
			}
			// The destination setting is compared with the string "true". When it is "true", the
			// task also needs modifyAssetContents on top of modifyAssetProperties.
			String destinationBool = settings.get(TaskSetting.destination.name());
			if ("true".equals(destinationBool) && !enabledPerms.contains(UserPermission.modifyAssetContents)) {
				throw new DamEspException(FaultCode.InsufficientPrivileges, "User does not have permission to use modify asset contents.");
			}
			break;
		case contactSheet :
			if (!enabledPerms.contains(UserPermission.createContactSheet)) {
				throw new DamEspException(FaultCode.InsufficientPrivileges, "User does not have permission to create contact sheets.");
			}
			break;
		case copyAssets:
			{
				// The session is checked against the destination catalog, and addAsset is required
				// there. That catalog's permissions are fetched separately, because enabledPerms
				// belong to the job's own catalog.
				String destCatalogId = task.valueForSetting(TaskSetting.destinationCatalog);
				SessionFactory.Session session =
					ImplementationUtils.checkSessionId(sessionId, destCatalogId);
				Set<UserPermission> destEnabledPerms = null;
				try {
					destEnabledPerms = ImplementationUtils.getPermissionSet(session, destCatalogId);
				} catch (EspException e) {
					throw DamEspException.damEspExceptionForEspException(e);
				}
				if (!destEnabledPerms.contains(UserPermission.addAsset)) {
					throw new DamEspException(FaultCode.InsufficientPrivileges, "User does not have permission to add assets");
				}
			}
			break;
		case moveAssets:
			{
				// The source catalog comes from the task rather than from catalogId. Both
				// permission sets are read through the session checked for the destination
				// catalog.
				String srcCatId = task.getCatalogId();
				String destCatId = task.valueForSetting(TaskSetting.destinationCatalog);
				SessionFactory.Session sess = 
					ImplementationUtils.checkSessionId(sessionId, destCatId);
				Set<UserPermission> destPerms = null;
				Set<UserPermission> sourcePerms = null;
				try {
					destPerms = ImplementationUtils.getPermissionSet(sess, destCatId);
					// Within one catalog only the destination set is fetched, and sourcePerms
					// stays null because the same-catalog branch below never reads it.
					if (!srcCatId.equals(destCatId)) {
						sourcePerms = ImplementationUtils.getPermissionSet(sess, srcCatId);
					}

				} catch (EspException e) {
					throw DamEspException.damEspExceptionForEspException(e);
				}

				if (srcCatId.equals(destCatId)) { // 'move' within same catalog
					if (!destPerms.contains(UserPermission.canMoveAssets)) {
						throw new DamEspException(FaultCode.InsufficientPrivileges, "User does not have permission move assets for specified catalog.");
					}

				} else { // 'move' between catalogs
					// A move across catalogs needs deleteAssetFromCatalog in the source and
					// addAsset in the destination. A move within one catalog needs only
					// canMoveAssets.
					if (!sourcePerms.contains(UserPermission.deleteAssetFromCatalog)) {
						throw new DamEspException(FaultCode.InsufficientPrivileges, 
								"User does not have permission to delete assets from source catalog for move operation.");
					}
					if (!destPerms.contains(UserPermission.addAsset)) {
						throw new DamEspException(FaultCode.InsufficientPrivileges, 
								"User does not have permission to add assets to target catalog for move operation.");
					}
				}
				break;
			}
		case updatePath:
			if (!enabledPerms.contains(UserPermission.modifyAssetProperties)) {
				throw new DamEspException(FaultCode.InsufficientPrivileges, "User does not have permission to use update path.");
			}
			break;

		case exportData:
			if (!enabledPerms.contains(UserPermission.canImportMetadata)) {
				throw new DamEspException(FaultCode.InsufficientPrivileges, "User does not have permission to use export data.");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Linear search by system name in which the first match wins. It returns null when nothing
	 * matches, and the caller turns that null into InvalidParameters.
	 */
	private FieldDefinition getFieldDef(Collection<FieldDefinition> fieldDefs, String name) {
		FieldDefinition result = null;

		for (FieldDefinition fd: fieldDefs) {
			if (name.equals(fd.getSystemName())) {
				result = fd;
				break;
			}
		}

		return result;
	}

	/**
	 * Each change must name an existing field and pass that field definition's own validate. The
	 * first failure aborts with InvalidParameters carrying the exception's message. An empty array
	 * passes.
	 */
	public void validateFieldValuesChanges(Collection<FieldDefinition> fieldDefs,
		FieldValuesChange[] changes) throws DamEspException
	{
		for (FieldValuesChange change : changes) {
			FieldDefinition fieldDef = getFieldDef(fieldDefs, change.getFieldName());
			if (fieldDef == null) {
				throw new DamEspException(FaultCode.InvalidParameters, 
						"could not find field matching name \""+change.getFieldName()+"\"");
			}
			try {
				change.validate(fieldDef);
			} catch (Exception e) {
				throw new DamEspException(FaultCode.InvalidParameters, e.getMessage());
			}
		}
	}

}

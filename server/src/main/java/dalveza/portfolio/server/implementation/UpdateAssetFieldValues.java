/*
 * Updates field values in three stages. It validates the query and every change against the
 * catalog's field definitions, collects the ids of all matching assets through an
 * AssetIdsQueryReader, then runs updateFieldValuesForSingleAsset on each id in turn. That method
 * reads the asset, applies each change with applyChange, stamps the update time and user, saves
 * and flags the asset, bumps itemsModified and optionally embeds the values. There is no rollback:
 * if one asset fails, those already handled stay saved and the rest are left unchanged.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.FieldValuesChange;
import dalveza.portfolio.server.dto.FieldValuesChangeAction;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.AssetIdsQueryReader;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DateUtils;
import dalveza.portfolio.util.Invocable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Applies field value changes to every asset the query finds, optionally embedding the new values
 * into the originals. Requires modifyAssetProperties. The jobs (update asset properties, update
 * path, import data) change single assets through updateFieldValuesForSingleAsset.
 */
public class UpdateAssetFieldValues implements Invocable<Void>
{
	/**
	 * Builds the changes for one asset from its current values.
	 */
	public interface ChangeBuilder
	{
		/**
		 * Called once per asset with the asset as read; its result replaces the changes passed to
		 * updateFieldValuesForSingleAsset and is validated like them.
		 */
		FieldValuesChange[] buildChanges(Asset asset) throws DamEspException;
	}

	private String sessionId;
	private String catalogId;
	private AssetQuery assets;
	private FieldValuesChange[] changes;
	private boolean embed;

	public UpdateAssetFieldValues(String sessionId, String catalogId, AssetQuery assets, FieldValuesChange[] changes, boolean embed)
	{
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.assets = assets;
		this.changes = changes;
		this.embed = embed;
	}

	@Override
	public Void invoke() throws DamEspException
	{
		ImplementationUtils.checkValidCatalog(catalogId);
		ImplementationUtils.checkNullParameter(changes, "changes");
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
		ImplementationUtils.checkPermission(session, catalogId, UserPermission.modifyAssetProperties);

		TemporaryCacheManager.CatalogInfo info = TemporaryCacheManager.getCachedCatalogInfo(catalogId);
		// The field definitions are read from the database here rather than taken from the cached
		// CatalogInfo map.
		Map<String, FieldDefinition> byName = new DB().getFieldDefinitionMap(info.internalId);
		AssetQuery.validate(assets, byName);
		// Both checks run before any asset is read, so an unknown field or a bad value fails the
		// whole call with nothing saved.
		validateChanges(changes, byName);

		AssetIdsQueryReader reader = new AssetIdsQueryReader();
		try
		{
			AssetQueryResultOptions resultOptions = new AssetQueryResultOptions();
			resultOptions.setPageSize(-1);
			resultOptions.setFieldNames(new String[0]);
			ElasticSearchServer.processAssets(info.catalogGuid, assets, resultOptions, reader);
		}
		catch (Exception e)
		{
			throw DamEspException.damEspExceptionForException(e);
		}

		for (Long rid : reader.ids)
		{
			// A null asset makes each one be reread by id; the changes validated above are
			// validated again there.
			updateFieldValuesForSingleAsset(rid, info, changes, byName, embed, null, session.getUsernameLowerCase(), null);
		}

		return null;
	}

	/**
	 * Checks that the values may be stored in the field, as an upload's ingest values are stored.
	 */
	public static void validateValues(String[] values, FieldDefinition fd) throws DamEspException
	{
		// A multivalued field gets an add change and a single-valued field a replaceAllValues
		// change, with no existing values, so the values face the same checks as a client's
		// change.
		validateChange(new FieldValuesChange(fd.getSystemName(),
				fd.isMultivalued() ? FieldValuesChangeAction.add : FieldValuesChangeAction.replaceAllValues, null, values), fd);
	}

	private static void validateChanges(FieldValuesChange[] changes, Map<String, FieldDefinition> byName) throws DamEspException
	{
		for (FieldValuesChange change : changes)
		{
			validateChange(change, byName.get(change.getFieldName()));
		}
	}

	private static void validateChange(FieldValuesChange change, FieldDefinition fd) throws DamEspException
	{
		if (fd == null)
		{
			throw new DamEspException(FaultCode.InvalidParameters, "could not find field matching name \"" + change.getFieldName() + "\"");
		}

		try
		{
			// normalizes the new values in place
			change.validate(fd);
		}
		catch (DamEspException e)
		{
			// A DamEspException keeps its own fault code; any other failure becomes
			// InvalidParameters, its message prefixed with the field name.
			throw e;
		}
		catch (Exception e)
		{
			throw new DamEspException(FaultCode.InvalidParameters, change.getFieldName() + ": " + e.getMessage());
		}
	}

	/**
	 * Applies the changes, or those the builder makes, to one asset and stores it. asset is the
	 * asset already read with all its fields, or null to read it here.
	 */
	public static void updateFieldValuesForSingleAsset(long rid, TemporaryCacheManager.CatalogInfo info, FieldValuesChange[] changes,
			Map<String, FieldDefinition> byName, boolean embed, Asset asset, String username, ChangeBuilder changeBuilder)
			throws DamEspException
	{
		if (asset == null)
		{
			asset = ElasticSearchServer.getAssetById(info.catalogGuid, rid, null);
		}

		if (asset == null)
		{
			throw new DamEspException(FaultCode.ItemNotFound, "no asset with id " + rid);
		}

		if (changeBuilder != null)
		{
			changes = changeBuilder.buildChanges(asset);
		}

		// Validation runs here as well because builder changes have not been checked yet, and it
		// may normalize the values before they are applied.
		validateChanges(changes, byName);

		for (FieldValuesChange change : changes)
		{
			String name = change.getFieldName();
			String[] current = asset.getMultiValuesForName(name);
			// A field the asset lacks counts as having no values, so applyChange always gets an
			// array.
			asset.setValuesForName(name, applyChange(change, current == null ? new String[0] : current));
		}

		if (username != null)
		{
			asset.setAttributeValue("Last Updated", DateUtils.dateToString(new Date(), false));
			asset.setAttributeValue("Updated By", username);
		}

		// The asset is saved, flagged and counted before embedding, so an embedding failure throws
		// with the new values already stored.
		ElasticSearchServer.saveAsset(asset, info.catalogGuid, byName, true);
		ElasticSearchServer.flagRecentlyUpdated(String.valueOf(rid));
		TemporaryCacheManager.incrementChangeStatusNumber(info.catalogGuid, ChangeStatusType.itemsModified);

		if (embed)
		{
			try
			{
				new MetadataEmbedder().embed(info.catalogGuid, asset.getSingleValueForName("Path"), asset,
						new DB().getMetadataMappings(info.internalId));
			}
			catch (Exception e)
			{
				throw DamEspException.damEspExceptionForException(e);
			}
		}
	}

	private static String[] applyChange(FieldValuesChange change, String[] current)
	{
		// The current array is copied into a new list, so the edits never touch the asset's own
		// array.
		List<String> values = new ArrayList<String>(Arrays.asList(current));
		String[] newValues = change.getNewValues() == null ? new String[0] : change.getNewValues();
		List<String> existing = change.getExistingValues() == null
				? new ArrayList<String>() : Arrays.asList(change.getExistingValues());

		switch (change.getAction())
		{
		// add keeps the order and skips values already present: adding [b, c] to [a, b] gives [a,
		// b, c].
		case add:
			for (String v : newValues)
			{
				if (!values.contains(v)) values.add(v);
			}
			break;
		case replaceAllValues:
			values = new ArrayList<String>(Arrays.asList(newValues));
			break;
		case replace:
			// the new values take the place of the first existing value found
			int at = -1;
			// With values [a, b, c, a], existing [a] and new [x, y], this backward loop removes
			// both a's and leaves at = 0, the first a's original index, so the result is [x, y, b,
			// c]. When no existing value is found, nothing is inserted.
			for (int i = values.size() - 1; i >= 0; --i)
			{
				if (existing.contains(values.get(i)))
				{
					values.remove(i);
					at = i;
				}
			}
			if (at >= 0)
			{
				for (String v : newValues)
				{
					if (!values.contains(v)) values.add(at++, v);
				}
			}
			break;
		// append joins the new values onto the first current value and keeps only that one: [ab,
		// cd] with new [x] gives [abx].
		case append:
			StringBuilder sb = new StringBuilder(values.isEmpty() ? "" : values.get(0));
			for (String v : newValues)
			{
				sb.append(v);
			}
			values = new ArrayList<String>(Arrays.asList(sb.toString()));
			break;
		case delete:
			values.removeAll(existing);
			break;
		case deleteAllValues:
			values.clear();
			break;
		}

		return values.toArray(new String[0]);
	}
}

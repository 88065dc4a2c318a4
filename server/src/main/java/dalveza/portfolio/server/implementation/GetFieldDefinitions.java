/*
 * Builds the field definitions for one catalog: it validates the catalog and session, loads every
 * field row from the database, and filters, decorates and re-flags each one before returning them
 * as an unordered set. For each kept field, it adds a localized name per supported locale from the
 * system field translation tables. It recomputes the searchable and sortable flags from the field
 * type and multivalued setting, and sorts the predefined values of the Keywords field with the
 * catalog's collation. A final database pass fills in predefined values on the collected set.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GetFieldDefinitions implements Invocable<Set<FieldDefinition>> {
	String sessionId;
	String catalogId;
	/**
	 * Exact, case-sensitive system names to keep; null or an empty array means every field is
	 * returned, except Mac Alias, which is always dropped.
	 */
	String[] fieldNames;
	/**
	 * When true, an extra populatePredefinedValues pass with false runs before the pass with true,
	 * which always runs.
	 */
	Boolean getPredefinedValues;

	/**
	 * Only the first two letters of each entry select a translation table, so "de_DE" reads the
	 * "de" map, while the full string becomes the Attribute's name on the field.
	 */
	private static ArrayList<String> locales = new ArrayList<String>() {
		{
			add("en_US");
			add("de_DE");
			add("fr_FR");
			add("es_ES");
			add("it_IT");
			add("ja_JP");
		}
	};

	public GetFieldDefinitions(String sessionId,
			String catalogId,
			String[] fieldNames,
			Boolean getPredefinedValues) {
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.fieldNames = fieldNames;
		this.getPredefinedValues = getPredefinedValues;
	}

	@Override
	public Set<FieldDefinition> invoke() throws DamEspException {
		PortfolioLog.debug("GetFieldDefinitions invoked.");

		// Check catalog id value passed in
		ImplementationUtils.checkValidCatalog(catalogId);

		// Check if the session ID is valid and has permission to access the
		// specified catalog
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);

		// A HashSet, so callers get no ordering of fields; the database list order is not kept.
		Set<FieldDefinition> fieldDefs = new HashSet<FieldDefinition>();
		List<FieldDefinition> defs = null;
		DB db = new DB();
		try {
			defs = db.getFieldDefinitions(TemporaryCacheManager.getCachedCatalogInfo(catalogId).internalId);
		} catch (Exception e) {
			throw new DamEspException(FaultCode.UnexpectedError, "unable to retrieve field definitions from database",e);
		}

    	// Get field translations
    	ManagerUtils.readSystemFieldTranslations();

    	if(defs != null) {
    		for (FieldDefinition f : defs) {
            	// don't return the Mac Alias field
            	if (f.getSystemName().equals("Mac Alias")) {
            		continue;
            	}

              	// Check to see if it's a field we want
                if (fieldNames != null && fieldNames.length > 0) {
                    // Linear scan of the requested names for each field, so the cost grows with
                    // fields times requested names.
                    Boolean found = false;
                    for (String requestedField : fieldNames) {
                        if (f.getSystemName().equals(requestedField)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        continue;
                    }
                }

            	// Add field's localized names to object
            	for (String locale : locales) {
		            Map<String, String> localizedFieldHash = ManagerUtils.systemFieldTranslationsInternalToLoc.get(locale.substring(0, 2));
		            String localizedName = null;
		            if (localizedFieldHash != null) {
		              localizedName = localizedFieldHash.get(f.getSystemName());
		            }

		            if (localizedName != null) {
		                Attribute attribute = new Attribute(locale, localizedName);
		                f.getLocalizedNames().add(attribute);
		            }
				}

				// fix up search and sort flags
        		String catalogName = null;
				// The cached catalog info is looked up again for every field, and a missing entry
				// aborts the whole call rather than skipping one field.
				TemporaryCacheManager.CatalogInfo info = TemporaryCacheManager.getCachedCatalogInfo(catalogId);
				if (info != null ) {
				  catalogName = info.catalogName;
				  // Worked cases: a type 6 field is neither searchable nor sortable; a
				  // single-valued type 5 field is searchable but not sortable; a multivalued type
				  // 1 field is searchable but not sortable.
				  f.setSearchable(f.getType() != 6 && f.getType() != 99);
				  f.setSortable(f.isSearchable() && false == f.isMultivalued() && 5 != f.getType());
				}
				else {
					throw new DamEspException(FaultCode.UnexpectedError, "unable to get catalog name");
				}

            	// Order predefined values
                if (f.getPredefinedValues() != null && f.getPredefinedValues().size() > 0 && f.getSystemName().equals("Keywords")) {
					List<String> sortedVals = ManagerUtils.sortListWithCatalogCollation(f.getPredefinedValues(), catalogName,session.getCredentials());
                	f.setPredefinedValues(sortedVals);
                }

        		fieldDefs.add(f);
    		}
    	}

        // Runs after the loop, so the predefined values it fills in are added after the Keywords
        // sort and are not sorted by it.
        DB db1 = new DB();
        try
        {
            if (getPredefinedValues)
            {
                db1.populatePredefinedValues(fieldDefs, false);
            }

            db1.populatePredefinedValues(fieldDefs, true);
        }
        catch (Exception e)
        {
            PortfolioLog.error(e);
            throw new DamEspException(FaultCode.UnexpectedError, "unable to retrieve predefined values from database", e);
        }

		return fieldDefs;
	}
}

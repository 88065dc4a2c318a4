/*
 * Validates and saves edits to a catalog's custom field definitions, then refreshes the catalog's
 * cached field names. invoke checks the catalog, session and admin permission, and validates every
 * definition before opening the transaction, so one bad entry rejects the whole batch without a
 * write. The nested transaction then checks each definition's id and name against the database and
 * rewrites its stored values. Afterwards invoke refreshes the name maps and bumps the
 * field-definition change number.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UpdateFieldDefinitions
    implements Invocable<Void>

{
    public UpdateFieldDefinitions(String sessionId, String catalogId, FieldDefinition[] fields)
    {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.fields    = fields;
    }
    private String sessionId;
    private String catalogId;
    private FieldDefinition[] fields;

    @Override
    public Void invoke()
        throws DamEspException
    {
        PortfolioLog.debug("UpdateFieldDefinitions invoked");

        // check catalog
        ImplementationUtils.checkValidCatalog(catalogId);

        // check session
        SessionFactory.Session session = ImplementationUtils.checkSessionId(this.sessionId, this.catalogId);

        // check permission
        ImplementationUtils.checkPermission(session, this.catalogId, UserPermission.canAdministerCatalog);

        // Null and empty arrays are both rejected as InvalidParameters before any definition is
        // looked at.
        if (fields == null || fields.length == 0)
        {
            throw new DamEspException(FaultCode.InvalidParameters, "null or empty field definition list");
        }

        for (FieldDefinition fd : fields)
        {
            ImplementationUtils.checkNullOrEmptyParameter
                (fd.getSystemName(), "field definition system name");

            ImplementationUtils.checkValidFieldDefinitionType(fd);

            fd.normalizeAndValidatePredefinedValues();

            fd.normalizeAndValidateDefaultValues();

            // System fields are refused only after the value checks above, so a system field with
            // bad values reports the value error first.
            if (fd.isSystem())
            {
                throw new DamEspException(FaultCode.InvalidOperation, "can't modify system field");
            }
        }

        try
        {
            // The transaction works on the internal numeric catalog id from the cache, not on the
            // string id passed in.
            long attributes = TemporaryCacheManager.getCachedCatalogInfo(this.catalogId).internalId;

            // -------------------------------------------------------------------------
            new UpdateFieldDefinitionsTransaction(attributes, this.fields).execute();
            // -------------------------------------------------------------------------

            TemporaryCacheManager.updateFieldDefintionNameMaps(this.catalogId);
            // Both cache updates run only after the transaction has returned without throwing.
            TemporaryCacheManager.incrementChangeStatusNumber(this.catalogId, ChangeStatusType.fieldDefsModified);
        }
        catch (Exception e)
        {
            throw DamEspException.damEspExceptionForException(e);
        }

        return null;
    }

    public static class UpdateFieldDefinitionsTransaction extends DB.Transaction<Void>
    {
        private long catalog_id;
        private FieldDefinition[] fields;

        public UpdateFieldDefinitionsTransaction(long catalog_id, FieldDefinition[] fields)
        {
            super(new DB());
            this.catalog_id = catalog_id;
            this.fields = fields;
        }

        @Override
        public Void runDatabaseCommands()
            throws Exception
        {
            // The name-to-id map is read from the database again for each definition rather than
            // once per batch.
            for (FieldDefinition fd : fields)
            {
                Map<String, Long> fieldDefIds = null;

                try
                {
                    fieldDefIds = new DB().getFieldDefinitionNameToIdMap(catalog_id);
                }
                catch (Exception e)
                {
                    throw new DamEspException(FaultCode.UnexpectedError, "" +
                        "unable to retrieve field definitions from database", e);
                }

                if (fieldDefIds == null)
                {
                    throw new DamEspException(FaultCode.UnexpectedError, "" +
                        "unable to retrieve field definitions from database");
                }
                
                Set<String> fieldNames = new HashSet<String>(fieldDefIds.keySet());
                long fd_id = 0;
                
                try
                {
                    // A non-numeric id and a null id both end up as a NumberFormatException, which
                    // is reported as a bad id.
                    fd_id = Long.valueOf(fd.getId());
                }
                catch (NumberFormatException e)
                {
                    throw new DamEspException(FaultCode.InvalidParameters,
                                              "bad field definition id " + fd.getId());
                }
                
                // The id must already belong to a definition in this catalog; this path never
                // creates definitions.
                if (!fieldDefIds.containsValue(fd_id))
                {
                    throw new DamEspException(FaultCode.InvalidParameters,
                                              "non-existent field definition id " + fd.getId());
                }
                
                // A name is a duplicate only if it already exists under a different id; the Long
                // is unboxed, so the ids compare by value. Example: with Title→5 and Notes→7,
                // renaming id 7 to Title fails because Title maps to 5. Renaming it to Memo
                // succeeds, and resubmitting id 7 as Notes passes because the add fails but the
                // ids match.
                if (!fieldNames.add(fd.getSystemName()) && fd_id != fieldDefIds.get(fd.getSystemName()))
                {
                    // The name passed in with the update exists already, but belongs to a
                    // different field definition id, so this is an update with a duplicate name.
                    throw new DamEspException(FaultCode.InvalidParameters, 
                                              "duplicate field definition name " + fd.getSystemName());
                }
                                
                // Stored predefined values are removed only when the update brings a non-empty
                // replacement list, flat or nested to match the field kind; with an empty list the
                // existing values are left in place.
                if (!fd.isHierarchical() &&
                    fd.getPredefinedValues().size() > 0)
                {
                    // -------------------------------------------------------------------------
                    db.deletePredefinedFieldValues(fd);
                    // -------------------------------------------------------------------------
                }

                else if (fd.isHierarchical() &&
                         fd.getNestedPredefinedValues().size() > 0)
                {
                    // -------------------------------------------------------------------------
                    db.deleteNestedFieldValues(fd);
                    // -------------------------------------------------------------------------
                }

                // -------------------------------------------------------------------------
                db.deleteDefaultFieldValues(fd);
                // Default values are always deleted just before this call, so the stored defaults
                // end up being whatever this update writes for the definition.
                db.updateFieldDefinition(catalog_id, fd);
                // -------------------------------------------------------------------------
            }
            return null;
        }
    }
}

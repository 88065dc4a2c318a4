/*
 * Inserts or updates a batch of metadata mappings for one catalog. invoke checks the catalog guid,
 * the session, the mappings array and administer rights, then validates every mapping before any
 * database work. It then runs AddOrUpdateMetadataMappingsTransaction and afterwards bumps the
 * catalog's metadata-mapping change number. The transaction updates mappings that already exist
 * and inserts the rest after confirming that both referenced definitions exist.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.MetadataMapping;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

import java.util.HashSet;
import java.util.Set;

public class AddOrUpdateMetadataMappings implements Invocable<Void> {
    String sessionId;
    String catalogGuid;
    MetadataMapping[] mappings;
    
    public AddOrUpdateMetadataMappings(String sessionId, String catalogGuid, MetadataMapping[] mappings) {
        this.sessionId = sessionId;
        this.catalogGuid = catalogGuid;
        this.mappings = mappings;
    }

    @Override
    public Void invoke() throws DamEspException {
        PortfolioLog.debug("AddOrUpdateMetadataMappings.invoke");
        
        ImplementationUtils.checkNullOrEmptyParameter(catalogGuid, "catalogGuid");
        SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogGuid);
        ImplementationUtils.checkNullParameter(mappings, "mappings");
        ImplementationUtils.checkPermission(session, catalogGuid, UserPermission.canAdministerCatalog);
        
        /* validate the mappings before attempting to do anything. */
        Set<String> mappingKeys = new HashSet<String>();
        for (MetadataMapping m : mappings) {
            if (!m.isValid()) {
                throw new DamEspException(FaultCode.InvalidParameters, "invalid metadata mapping");
            }
            try {
                // Only whether the id parses as a long is checked, and the parsed value is
                // discarded; "42" passes, while "abc" or a null id throws and is reported as
                // InvalidParameters.
                Long.valueOf(m.getFieldDefinitionId());
            } catch (Exception e) {
                throw new DamEspException(FaultCode.InvalidParameters, "bad field definition id: " + m.getFieldDefinitionId());
            }
            try {
                Long.valueOf(m.getMetadataDefinitionId());
            } catch (Exception e) {
                throw new DamEspException(FaultCode.InvalidParameters, "bad metadata definition id: " + m.getMetadataDefinitionId());
            }
            if (false == mappingKeys.add(m.makeKey())) {
                throw new DamEspException(FaultCode.DuplicateFile, "duplicate metadata mapping: " + m.makeKey());
            }
        }
        
        try {
            new AddOrUpdateMetadataMappingsTransaction(catalogGuid, mappings).execute();
        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }

        // Placed after the try, so the change number moves only when the transaction finished
        // without throwing.
        TemporaryCacheManager.incrementChangeStatusNumber(catalogGuid, ChangeStatusType.metadataMappingsModified);
        
        return null;
    }

    public static class AddOrUpdateMetadataMappingsTransaction extends DB.Transaction<Void> {
        String catalogGuid;
        MetadataMapping[] mappings;
        
        public AddOrUpdateMetadataMappingsTransaction(String catalogGuid, MetadataMapping[] mappings) {
            super(new DB());
            this.catalogGuid = catalogGuid;
            this.mappings = mappings;
        }
        
        @Override
        public Void runDatabaseCommands() throws Exception {
            // Resolves the guid to the internal id that every db call below takes.
            long catalogId = TemporaryCacheManager.getCachedCatalogInfo(catalogGuid).internalId;
            for (MetadataMapping mapping : mappings) {
                // Existing mappings are updated without re-checking the definitions they point to;
                // the existence checks below apply only to new mappings.
                if (db.doesMetadataMappingExist(catalogId, mapping)) {
                    /* update */
                    db.updateMetadataMapping(catalogId, mapping);
                } else {
                    /* insert */
                    if (false == db.doesFieldDefinitionExist(catalogId, mapping.getFieldDefinitionId())) {
                        // Raised mid-loop; the mappings before this one have already been passed
                        // to update or insert.
                        throw new DamEspException(FaultCode.ItemNotFound, "field definition id " + mapping.getFieldDefinitionId() + " does not exist");
                    }
                    if (false == db.doesMetadataDefinitionExist(mapping.getMetadataDefinitionId())) {
                        throw new DamEspException(FaultCode.ItemNotFound, "metadata definition id " + mapping.getMetadataDefinitionId() + " does not exist");
                    }
                    db.insertMetadataMapping(catalogId, mapping);
                }
            }
            return null;
        }
        
    }
}

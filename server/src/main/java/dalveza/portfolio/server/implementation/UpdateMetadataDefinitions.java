/*
 * Validates and applies a batch of metadata definition updates that are not tied to any one
 * catalog. invoke checks the session and admin permission, then rejects any definition that fails
 * its own isValid check or repeats an id. The transaction then compares each one with its stored
 * definition and writes them all. isInvalidUpdate holds the rule for which changes are allowed.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.DataType;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.MetadataDefinition;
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

public class UpdateMetadataDefinitions
    implements Invocable<Void>
{
    /**
     * Constructor
     */
    public UpdateMetadataDefinitions( String sessionId,
                                      MetadataDefinition[] definitions )
    {
        this.sessionId          = sessionId;
        this.definitions        = definitions;
    }
    private String sessionId;
    private MetadataDefinition[] definitions;

    /**
     * @return null
     */
    @Override
    public Void invoke()
        throws DamEspException
    {    
        PortfolioLog.debug( "UpdateMetadataDefinitions.invoke" );
        
        SessionFactory.Session session = ImplementationUtils.checkSessionId( this.sessionId, null );
        
        // check permission
        ImplementationUtils.checkPermission( session, null, UserPermission.canAdministerCatalog );

        Set<String> ids = new HashSet<String>();
        
        for( MetadataDefinition md : definitions ) {
            
            if( false == md.isValid() ) {
                throw new DamEspException( FaultCode.InvalidParameters, "invalid metadata definition: " + md.getId() );
            }
            // Set.add returns false for an id already seen, so the second occurrence of an id
            // fails the batch with a DuplicateFile fault.
            if( false == ids.add( md.getId() ) ) {
                throw new DamEspException( FaultCode.DuplicateFile, "duplicate ids found: " + md.getId() );
            }
        }

        try
        {
            // -------------------------------------------------------------------------
            new UpdateMetadataDefinitionsTransaction( this.definitions ).execute();
            // -------------------------------------------------------------------------
        }
        catch (Exception e)
        {
            throw DamEspException.damEspExceptionForException( e );
        }
        
        return null;
    }
    
    /**
     * Returns true for a change the update must refuse: switching the data type to or from
     * Structure, or changing the metadata type. For example, a move from one non-Structure data
     * type to another with the same metadata type is allowed. A move from Structure to anything
     * else, or any change of metadata type, is rejected.
     */
    private static boolean isInvalidUpdate( MetadataDefinition oldDef, MetadataDefinition newDef ) {

        boolean result = false;
        
        if( oldDef.getDataType().equals( DataType.Structure ) ) {
            if( false == newDef.getDataType().equals( DataType.Structure ) ) {
                result = true;
            }
        } else if( newDef.getDataType().equals( DataType.Structure ) ) {
            if( false == oldDef.getDataType().equals( DataType.Structure ) ) {
                result = true;                
            }
        }
        
        // The metadata type is compared only when the data type check has passed; either failure
        // gives the same true result.
        if( false == result ) {
            // changing the metadata type is not allowed
            if( false == oldDef.getMetadataType().equals(newDef.getMetadataType()) ) {
                result = true;    
            }
        }
        
        return result;
    }
    
    public static class UpdateMetadataDefinitionsTransaction
        extends DB.Transaction<Void>
    {
        private MetadataDefinition[] definitions;        

        public UpdateMetadataDefinitionsTransaction( MetadataDefinition[] defs )
        {
            super( new DB() );
            definitions = defs;
        }

        @Override
        public Void runDatabaseCommands()
            throws DamEspException
        {
            try {
                
                Map<String, MetadataDefinition> idToOldDef = new HashMap<String, MetadataDefinition>();
                // Stored definitions are indexed by id so that each submitted definition can be
                // matched with the one it replaces.
                List<MetadataDefinition> oldDefinitions = db.getMetadataDefinitions();
                for( MetadataDefinition md : oldDefinitions ) {
                    idToOldDef.put( md.getId(), md );
                }
                
                // Every definition is checked before any is written, so an unknown id or a refused
                // change stops the batch with nothing updated.
                for( MetadataDefinition md: definitions ) {
                    MetadataDefinition oldDef = idToOldDef.get( md.getId() );
                    if( null == oldDef ) {
                        // An id with no stored definition is reported as FileNotFound; this path
                        // never adds new definitions.
                        throw new DamEspException( FaultCode.FileNotFound, "metadata definition not found for given id " + md.getId() );    
                    }                    
                    boolean isInvalidUpdate = UpdateMetadataDefinitions.isInvalidUpdate( oldDef, md );
                    if( isInvalidUpdate ) {
                        throw new DamEspException( FaultCode.InvalidOperation, "invalid update operation for metadata definition with id " + md.getId() );    
                    }
                }
                for( MetadataDefinition md: definitions ) {
                    db.updateMetadataDefinition( md );
                }
            }
            catch (Exception e) {
                // Faults thrown by the checks above are also caught here and passed through
                // damEspExceptionForException.
                throw DamEspException.damEspExceptionForException( e );
            }
            
            return null;
        }
    }
}

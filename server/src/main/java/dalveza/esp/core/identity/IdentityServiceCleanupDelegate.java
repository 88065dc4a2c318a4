package dalveza.esp.core.identity;

import dalveza.esp.core.identity.query.IdentityServiceLocalQueries;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Class used locally to remove identity service users from the workgroups of
 * mappings being deleted, and to demote those users afterwards.
 */
public class IdentityServiceCleanupDelegate extends IdentityServiceDelegate
{

    public IdentityServiceCleanupDelegate( Credentials creds )
    {
        super( creds );
    }
    // sometimes deleting mappings is done in a collection,
    // and sometimes we're deleting a whole Identity Service.
    // In the latter case workgroup memberships are not updated below.
    boolean serviceIsBeingDeleted = false;

    // cached reference used during all mapping deletions:
    Map<String, Entity> workgroupEntityCache = new HashMap<String, Entity>();

    /**
     * Removes this service's users from the target workgroups of the given mappings, then demotes
     * the users left with no workgroup. Returns without changes when no mapping resolves.
     */
    public void removeUsersForMappingsBeingDeleted( String[] mappingUuids )
        throws EspException
    {
        Collection<IdentityMapping> resolvedMappings = null; 
        
        resolvedMappings = entityMgr.getPersistor().getCrudIF().readIdentityMappings(mappingUuids,creds);
        
        if ( resolvedMappings == null || resolvedMappings.size( )==0 )
        {
            return;
        }

        Iterator<IdentityMapping> iMapping=resolvedMappings.iterator( );
        while ( iMapping.hasNext( ) ){
        	IdentityMapping mapping = iMapping.next( );
        	
        	if (mapping == null){
        		// Null mappings are dropped through the iterator before the array is built, so the
        		// loop below never meets a null.
        		iMapping.    remove( );
        	}
        }
        IdentityMapping []mappingArray=resolvedMappings.toArray( new IdentityMapping [0] );
        
        // A null service uuid lets the first mapping define the service. Every later mapping must
        // then belong to that same service.
        if( removeUsersForMappingsBeingDeleted( mappingArray, null) )
        {
            // this flag true if we changed something about the workgroups of
            // users being touched for deletion.
            demoteOrphanedUsersForService( mappingArray[0].identityServiceUuid );
        }
    }

    /**
     * Further helper method to resolve all users from an Identity Service affected 
     * by a set of mappings.
     *
     * Then removes those users from the mappings' target workgroups, unless
     * the whole service is being deleted.
     * 
     * @return boolean true if any users changed their workgroups.
     */
    private boolean removeUsersForMappingsBeingDeleted( IdentityMapping []mappings,String identityServiceUuid )
        throws EspException
    {
        boolean changeApplied = false;

        Collection<String> workgroupGuids = new HashSet<String>();
        for( IdentityMapping mapping : mappings )
        {
        	if (mapping.identityServiceUuid != identityServiceUuid || mapping.identityServiceUuid != null){
        		workgroupGuids.add( mapping.targetGroupGuid );
        		
        		if (identityServiceUuid == null){
        			identityServiceUuid = mapping.identityServiceUuid;
        		}
        		else if (!identityServiceUuid.equals(mapping.identityServiceUuid) ){
        			// Thrown before any workgroup is updated, so a mixed set changes nothing.
        			throw new EspException( "InternalServerError - mappings from different services specified for deletion in 1 transaction");
        		}
        	}
        }

        Collection<Entity> workgroups = resolveWorkgroups(workgroupGuids);

        // we want ALL the users for the service, to see which ones are affected
        // by the mappings being deleted.
        Entity []idsvcUsers= IdentityServiceLocalQueries.queryForAllIdentityServiceUsers( entityMgr, creds, identityServiceUuid );

        // Replaced on every call. Both demote methods read this map, so they must run after this
        // method.
        identityServiceUsers = new HashMap<String, Entity>( );
        for( Entity user : idsvcUsers )
        {
        	identityServiceUsers.put( user.getGUID(), user );
        }
        identityServiceUserGuids= identityServiceUsers.keySet();

        // so far, no users removed from workgroups recorded for correction
        Map<String, Set<String>> removeUserGuidsPerWorkgroupGuid = new HashMap<String, Set<String>>();
        // walk through every workgroup in question, to see if its users are
        // from identity service in question.
        for( Entity workgroup : workgroups )
        {
            // Member GUIDs come from the "esp.group.user" relation, the same relation that
            // workgroupReturnTemplate asks for.
            Collection<String> userGuidsInThisGroup = workgroup.getRelationTargetGuidsByDefName( "esp.group.user" );
            // walk through every user in the workgroup, to see if its from
            // identity service in question.
            for( String userGuid : userGuidsInThisGroup )
            {
                if( identityServiceUserGuids.contains( userGuid ) )
                {
                    // record that this user needs to be removed
                    // from this workgroup
                    Set<String> userGuids = removeUserGuidsPerWorkgroupGuid.get( workgroup.getGUID() );
                    if( userGuids == null )
                    {
                        userGuids = new HashSet<String>();
                        removeUserGuidsPerWorkgroupGuid.put( workgroup.getGUID(), userGuids );
                    }
                    userGuids.add( userGuid );
                }
            }
        }
        if( removeUserGuidsPerWorkgroupGuid.size() > 0 )
        {
            Set<String> wgGuids = removeUserGuidsPerWorkgroupGuid.keySet();
            for( String wgGuid : wgGuids )
            {
                Set<String> guidsToRemove = removeUserGuidsPerWorkgroupGuid.get( wgGuid );
                if( guidsToRemove != null && 
                    guidsToRemove.size() > 0 )
                {
                    // Set even when the service is being deleted and no update is sent. The return
                    // value reports affected users, not issued updates.
                    changeApplied = true;
                    if( ! serviceIsBeingDeleted )    
                    {
                        getIdentityModel().updateUsersInGroup( creds, wgGuid, null, guidsToRemove );
                    }
                }
            }
        }

        return changeApplied;
    }
    
 

    /**
     * Service deletion. Workgroup memberships are left as they are, and every user of the service
     * is demoted whatever workgroups they still hold. The removal step runs first because it fills
     * identityServiceUsers.
     */
    public void removeUsersForServiceBeingDeleted( String identityServiceUuid,IdentityMapping []mappings )
	    throws EspException
	{
    	// This flag is never reset, so it stays set for the life of this instance.
    	serviceIsBeingDeleted = true;
    	removeUsersForMappingsBeingDeleted( mappings, identityServiceUuid );
    	demoteAllUsersForService( identityServiceUuid );
	}
    
    /**
     * Further helper method to walk through all the users of the service, and to
     * demote the subset that no longer belongs to any workgroup.
     */
    private void demoteOrphanedUsersForService( String identityServiceUUID   )
        throws EspException
    {
        // given the set of users available in this Identity Service, we want to
        // demote all the ones that have no workgroups left.
        Set<String> userGuids = identityServiceUsers.keySet();
        Collection<Entity> demoteUpdateParam = new ArrayList<Entity>();
        for( String userGuid : userGuids )
        {
            Collection<String> wgGuids = getIdentityModel().getGroupsForUser( creds, userGuid, true );

            // users without any workgroup are demoted
            if( wgGuids.size() == 0 )
            {
                Entity user = identityServiceUsers.get( userGuid );

                Entity demoter = makeCopyOfUserEntityForDemotion( user );

                demoteUpdateParam.add( demoter );
             }
        }

        // Users being "demoted" - "deleted" of their privileges, are getting
        // some attributes cleaned out.
        if( demoteUpdateParam.size() > 0 )
        {
        	entityMgr.deleteAttributesFromEntities(demoteUpdateParam, creds);
        }
    }
    
  
    /**
     * Helper method to demote all users of the service.
     */
    private void demoteAllUsersForService( String identityServiceUUID   )
        throws EspException
    {       
        Set<String> userGuids = identityServiceUsers.keySet();
        Collection<Entity> demoteUpdateParam = new ArrayList<Entity>();
        for( String userGuid : userGuids )
        {
            Entity user = identityServiceUsers.get( userGuid );

            Entity demoter = makeCopyOfUserEntityForDemotion( user );

            demoteUpdateParam.add( demoter );
         }

        // Users being "demoted" - "deleted" of their privileges, are getting
        // some attributes cleaned out.
        if( demoteUpdateParam.size() > 0 )
        {
        	entityMgr.deleteAttributesFromEntities(demoteUpdateParam, creds);
        }
    }

    // set of users belonging to this identity service in general
    private Set<String> identityServiceUserGuids;
    // all users of this identity service, by GUID
    private Map<String, Entity> identityServiceUsers;

    /**
     * Built on first use and reused for every later query by this instance.
     */
    private Entity  workgroupReturnTemplate= null;
    /**
     * Helper method to resolve the workgroups and their relationships to users. 
     */
    private Collection<Entity> resolveWorkgroups( Collection<String> workgroupGuids )
        throws EspException
    {
        Collection<Entity> results = new ArrayList<Entity>();
        Set<String> guidsForQuery = new HashSet<String>();

        // because this might be done many times for the deletion of multiple
        // mappings per operation, we cache the results across many mapping 
        // deletions: cached groups are returned directly, only the others
        // are queried.
        for( String workgroupGuid  : workgroupGuids )
        {
            if( workgroupEntityCache.containsKey( workgroupGuid ) )
            {
                results.add( workgroupEntityCache.get( workgroupGuid ) );
            }
            else{
            	guidsForQuery.add( workgroupGuid );
            }
        }
        
        if( guidsForQuery.size() > 0 )
        {
        	if( workgroupReturnTemplate== null )
        	{
        		Entity wgrt= new Entity();
        		wgrt.setEntityDef( "esp.group" );
        		// Requests the group name and the member relation, the only data the caller reads.
        		wgrt.addAttribute( new Attribute( "esp.group.name", "" ) );
        		Relation relTmpl= new Relation( );
        		relTmpl.setName( "esp.group.user" );
        		wgrt.addRelation( relTmpl );
        		workgroupReturnTemplate= wgrt;
        	}
        	
            Set<Entity> wgs= null;
            wgs= entityMgr.getPersistor().getCommonQueriesIF().getEntitiesForGuids("esp.group", guidsForQuery, workgroupReturnTemplate,false, creds);
            
            // save away the workgroup Entities for later queries
            if( wgs != null && wgs.size() > 0 )
            {
                results.addAll( wgs );
                for( Entity wg : wgs )
                {
                    // Cached by the GUID the query returned. Entries stay for the life of this
                    // delegate.
                    workgroupEntityCache.put( wg.getGUID(), wg );
                }
            }
        }
        return results;
    }
}

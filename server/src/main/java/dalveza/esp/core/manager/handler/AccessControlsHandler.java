/*
 * Removes access controls when entities or a domain are deleted, and holds six categories of
 * access controls that a swappable cascade strategy turns into one list. The deletion methods
 * query the persistor for controls whose subject or target is going away, gather them into sets,
 * then delete each one through the CRUD interface with the handler's own credentials. The six maps
 * start out null; they must be filled through setAccessControls or the individual setters before
 * the getters copy them or the cascade methods hand them to the strategy. Because the strategy is
 * static, changing it affects every handler instance at once.
 */
package dalveza.esp.core.manager.handler;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.AccessControlsCascadeStrategy;
import dalveza.esp.core.manager.StandardAccessControlsCascadeStrategy;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.AttributeDef;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Domain;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.EntityDef;
import dalveza.esp.dto.RelationDef;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

public class AccessControlsHandler
{
    private PersistorIF  persistor;
    private Credentials  creds;
    /**
     * Shared by all instances; a call to setCascadeStrategy changes results even for handlers that
     * were built earlier.
     */
    static AccessControlsCascadeStrategy cascadeStrategy = new StandardAccessControlsCascadeStrategy();
    
    /**
     * Each setter stores a shallow HashMap copy, so later puts or removes on the caller's map do
     * not show up here, but the Set objects inside are the same ones the caller holds.
     */
    private Map<String, Set<AccessControl>> userSpecificAccessControls;
    private Map<String, Set<AccessControl>> globalUserRoleAccessControls;
    private Map<String, Set<AccessControl>> userInGroupContextAccessControls;
    private Map<String, Set<AccessControl>> userInGroupContextRoleAccessControls;
    private Map<String, Set<AccessControl>> groupAccessControls;
    private Map<String, Set<AccessControl>> groupRoleAccessControls;    

    
    public AccessControlsHandler(PersistorIF persistor, Credentials creds)
    {
        super();

        this.persistor = persistor;
        this.creds     = creds;
    }

    /**
     * Every deleted entity's GUID becomes a target, and it also becomes a subject when the
     * persistor reports it as an esp.permset. Controls owned by those permsets are deleted first,
     * then controls pointing at the remaining targets. A null collection leaves both sets empty,
     * so nothing is queried or deleted.
     */
    public void handleEntityDeletions(Collection<Entity> entities)
        throws PersistenceException
    {
        // the permset id's 
        Set<String> subjectGuids = new HashSet<String>();
        // all the (by implication) deleted nodes
        Set<String> targetGuids  = new HashSet<String>();

        // build a set of the deleted guids and deleted permsets
        if (entities != null) {
            for (Entity e : entities) {
                if (persistor.getUtilsIF().isA(e, "esp.permset", creds)) {
                    subjectGuids.add(e.getGUID());
                }
                
                targetGuids.add(e.getGUID());
            }
        }
    
        // get all acl's for any deleted permset's and delete those acl's
        if (subjectGuids.size() > 0) {
            // Deleted one at a time with the handler's credentials rather than through
            // deleteAccessControls.
            Set<AccessControl> acs = persistor.getPermissionsQueriesIF().getAccessControlsForSubjects(subjectGuids, creds);
         
            // we shouldn't double delete
            for (AccessControl ac : acs) {
                targetGuids.remove(ac.getGUID());
                persistor.getCrudIF().deleteAccessControl(ac.getGUID(), creds);
            }
        }
        
        // get all acl's for any deleted targeted entities and delete those acl's
        if (!targetGuids.isEmpty()) {
            // This step is skipped when no targets remain. The isEmpty check below matters because
            // deleteAccessControls throws on an empty set.
            Set<AccessControl> acs = persistor.getPermissionsQueriesIF().getAccessControlsForTargets(targetGuids, creds);
            
            if (!acs.isEmpty()) {
                deleteAccessControls(acs, creds);
            }            
        }        
    }

    
    /**
     * Both arguments must be non-null. Controls aimed at the domain, at its entity defs, and at
     * each def's attribute defs and relation defs are pooled in one HashSet. A control returned by
     * several of these queries is therefore deleted only once, as far as AccessControl equality
     * matches them.
     */
    public void handleDomainDeletion(Domain domain, Session session)
        throws PersistenceException
    {
        if (domain == null || session == null) {
            throw new IllegalArgumentException("param is null");
        }
                
        Set<AccessControl> aclsToDelete = new HashSet<AccessControl>();

        Set<AccessControl> domAcls = persistor.getPermissionsQueriesIF().getAccessControlsForTargetDomain(domain, creds);

        aclsToDelete.addAll(domAcls);

        Collection<EntityDef> eds = domain.getEntityDefsAsCollection(); 
            
        if (eds != null && !eds.isEmpty()) {
            Set<AccessControl> edAcls = persistor.getPermissionsQueriesIF().getAccessControlsForTargetEntityDefs(eds, creds);

            aclsToDelete.addAll(edAcls);
                
            // Attribute defs and relation defs are queried separately for each entity def. A
            // domain with 3 entity defs can make up to 6 queries here, on top of the 2 above.
            for (EntityDef ed : eds) {
                Collection<AttributeDef> ads = ed.getAttributeDefsAsCollection();
                    
                if (ads != null && !ads.isEmpty()) {
                    Collection<AccessControl> adAcls = persistor.getPermissionsQueriesIF().getAccessControlsForTargetAttributeDefs(ads, creds);

                    aclsToDelete.addAll(adAcls);
                }

                Collection<RelationDef> rds = ed.getRelationDefsAsCollection();
                    
                if (rds != null && !rds.isEmpty()) {
                    Collection<AccessControl> rdAcls = persistor.getPermissionsQueriesIF().getAccessControlsForTargetRelationDefs(rds, creds);

                    aclsToDelete.addAll(rdAcls);
                }
            }
        }           
            
        // Guards the empty case, which deleteAccessControls would reject.
        if (!aclsToDelete.isEmpty()) {
            deleteAccessControls(aclsToDelete, creds);
        }
    }

    
    /**
     * Throws IllegalArgumentException for a null or empty set or for null creds. The creds
     * argument is only checked: each delete runs with this.creds from the constructor.
     */
    public void deleteAccessControls(Set<AccessControl> acs, Credentials creds)
        throws PersistenceException 
    {
        if (acs == null || acs.isEmpty() || creds == null) {
            throw new IllegalArgumentException("null param");
        }

        for (AccessControl ac : acs) {
            persistor.getCrudIF().deleteAccessControl(ac.getGUID(), this.creds);
        }
    }

    
    public static void setCascadeStrategy(AccessControlsCascadeStrategy strategy)
    {
        cascadeStrategy = strategy;
    }

    
    /**
     * Passes the six maps in fixed order, from user-specific to group-role. Any precedence between
     * the categories is decided by the strategy.
     */
    public List<AccessControl> getCascadedAccessControls()
    {
        return cascadeStrategy.getCascadedAccessControls( userSpecificAccessControls,
                                                          globalUserRoleAccessControls,
                                                          userInGroupContextAccessControls,
                                                          userInGroupContextRoleAccessControls,
                                                          groupAccessControls,
                                                          groupRoleAccessControls);
    }


    /**
     * Takes the same six maps in the same order as the cascaded call, but asks the strategy for
     * its uncascaded result.
     */
    public List<AccessControl> getUncascadedAccessControls()
    {
        return cascadeStrategy.getUncascadedAccessControls( userSpecificAccessControls,
                                                            globalUserRoleAccessControls,
                                                            userInGroupContextAccessControls,
                                                            userInGroupContextRoleAccessControls,
                                                            groupAccessControls,
                                                            groupRoleAccessControls);
    }
    

    public Map<String, Set<AccessControl>> getGlobalUserRoleAccessControls()
    {
        // Returns a shallow copy. It throws NullPointerException if this category was never set,
        // since HashMap's copy constructor rejects null. The same holds for every getter and
        // setter below.
        return new HashMap<String, Set<AccessControl>>(globalUserRoleAccessControls);
    }

    public void setGlobalUserRoleAccessControls(Map<String, Set<AccessControl>> globalUserRoleAccessControls)
    {
        this.globalUserRoleAccessControls = new HashMap<String, Set<AccessControl>>(globalUserRoleAccessControls);
    }

    public Map<String, Set<AccessControl>> getGroupAccessControls()
    {
        return new HashMap<String, Set<AccessControl>>(groupAccessControls);
    }

    public void setGroupAccessControls(Map<String, Set<AccessControl>> groupAccessControls)
    {
        this.groupAccessControls = new HashMap<String, Set<AccessControl>>(groupAccessControls);
    }

    public Map<String, Set<AccessControl>> getGroupRoleAccessControls()
    {
        return new HashMap<String, Set<AccessControl>>(groupRoleAccessControls);
    }

    public void setGroupRoleAccessControls(Map<String, Set<AccessControl>> groupRoleAccessControls)
    {
        this.groupRoleAccessControls = new HashMap<String, Set<AccessControl>>(groupRoleAccessControls);
    }

    public Map<String, Set<AccessControl>> getUserInGroupContextAccessControls()
    {
        return new HashMap<String, Set<AccessControl>>(userInGroupContextAccessControls);
    }

    public void setUserInGroupContextAccessControls(Map<String, Set<AccessControl>> userInGroupContextAccessControls)
    {
        this.userInGroupContextAccessControls = new HashMap<String, Set<AccessControl>>(userInGroupContextAccessControls);
    }

    public Map<String, Set<AccessControl>> getUserInGroupContextRoleAccessControls()
    {
        return new HashMap<String, Set<AccessControl>>(userInGroupContextRoleAccessControls);
    }

    public void setUserInGroupContextRoleAccessControls(Map<String, Set<AccessControl>> userInGroupContextRoleAccessControls)
    {
        this.userInGroupContextRoleAccessControls = new HashMap<String, Set<AccessControl>>(userInGroupContextRoleAccessControls);
    }

    public Map<String, Set<AccessControl>> getUserSpecificAccessControls()
    {
        return new HashMap<String, Set<AccessControl>>(userSpecificAccessControls);
    }

    public void setUserSpecificAccessControls(Map<String, Set<AccessControl>> userSpecificAccessControls)
    {
        this.userSpecificAccessControls = new HashMap<String, Set<AccessControl>>(userSpecificAccessControls);
    }

    /**
     * Expects exactly six maps in this order: 0 user-specific, 1 global user role, 2 user in group
     * context, 3 user in group context role, 4 group, 5 group role. Any other size throws before
     * any field changes, and a null list throws NullPointerException at size().
     */
    public void setAccessControls(List<Map<String, Set<AccessControl>>> accessControls)
    {
        if (accessControls.size() != 6) {
            throw new IllegalArgumentException("accessControls input has unexpected size.");
        }

        // The setters run one after another, so a null map at, say, index 3 throws after indexes 0
        // to 2 have already been replaced.
        setUserSpecificAccessControls(accessControls.get(0));
        setGlobalUserRoleAccessControls(accessControls.get(1));
        setUserInGroupContextAccessControls(accessControls.get(2));
        setUserInGroupContextRoleAccessControls(accessControls.get(3));
        setGroupAccessControls(accessControls.get(4));
        setGroupRoleAccessControls(accessControls.get(5));
    }
}

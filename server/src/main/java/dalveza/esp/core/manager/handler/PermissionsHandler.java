package dalveza.esp.core.manager.handler;

import dalveza.esp.core.manager.PermsCascadeStrategy;
import dalveza.esp.core.manager.StandardPermsCascadeStrategy;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the six permission lists for one caller and cascades them through a strategy shared by all
 * instances. Also strips permset attributes made redundant by a grant-all or deny-all default.
 */
public class PermissionsHandler
{
    private static final String FALSE              = "false";
    private static final String TRUE               = "true";
    private static final String DENY_ALL           = "deny-all";
    private static final String GRANT_ALL          = "grant-all";
    private static final String DEFAULT_PERMISSION = "esp.permset.default-permission";
    
    /**
     * These indices fix the order setPermissions expects; index 0 is the most specific layer and 5
     * the least.
     */
    public static final int userSpecificPermsIx          = 0; // a user's specific overrides
    public static final int globalUserRolePermsIx        = 1; // environment-wide perms for a user based on the role they hold in environment
    public static final int userInGroupContextPermsIx    = 2; // a user's perms within the context of a group
    public static final int userInGroupContextRolePermsIx= 3; // a user's perms within the context of a group based on the one role they have in that group
    public static final int groupPermsIx                 = 4; // a group's specific perms                        
    public static final int groupRolePermsIx             = 5; // a group's perms based on the one role applied to it
    public static final int numPermissionsCategories     = 6;
    
    Credentials creds;
    
    /**
     * Static, so setCascadeStrategy affects every handler.
     */
    static PermsCascadeStrategy cascadeStrategy = new StandardPermsCascadeStrategy();
    
    List<Attribute> userSpecificPerms;    // a user's specific overrides
    List<Attribute> globalUserRolePerms;  // environment-wide perms for a user based on the role they hold in environment
    List<Attribute> userInGroupContectPerms; // a user's perms within the context of a group
    List<Attribute> userInGroupContextRolePerms; // a user's perms within the context of a group based on the one role they have in that group
    List<Attribute> groupPerms;           // a group's specific perms                        
    List<Attribute> groupRolePerms;       // a group's perms based on the one role applied to it

    public static void setCascadeStrategy(PermsCascadeStrategy strategy)
    {
        cascadeStrategy = strategy;
    }
    
    
    /**
     * An entity counts as a permset only if it carries an esp.permset.name attribute. Null throws
     * IllegalArgumentException.
     */
    public static boolean isPermset(Entity entity)
    {
        if(entity == null) {
            throw new IllegalArgumentException("Unexpected null");
        }
        
        boolean retVal = (entity.getAttribute("esp.permset.name") != null);
        
        return retVal;
    }

    
    public PermissionsHandler(Credentials creds)
    {
        this.creds = creds;
    }

    
    /**
     * Lists never set are passed as null; the standard strategy skips null lists.
     */
    public List getCascadedPermissions()
    {
        return cascadeStrategy.getCascadedPermissions( userSpecificPerms,
                                                       globalUserRolePerms,
                                                       userInGroupContectPerms,
                                                       userInGroupContextRolePerms,
                                                       groupPerms,
                                                       groupRolePerms);
    }

    
    /**
     * Each getter returns a copy and throws NullPointerException if its list was never set.
     */
    public List<Attribute> getGlobalUserRolePerms()
    {
        return new ArrayList<Attribute>(globalUserRolePerms);
    }

    public void setGlobalUserRolePerms(List<Attribute> globalUserRolePerms)
    {
        this.globalUserRolePerms = new ArrayList<Attribute>(globalUserRolePerms);
    }

    public List<Attribute> getGroupPerms()
    {
        return new ArrayList<Attribute>(groupPerms);
    }

    public void setGroupPerms(List<Attribute> groupPerms)
    {
        this.groupPerms = new ArrayList<Attribute>(groupPerms);
    }

    public List<Attribute> getGroupRolePerms()
    {
        return new ArrayList<Attribute>(groupRolePerms);
    }

    public void setGroupRolePerms(List<Attribute> groupRolePerms)
    {
        this.groupRolePerms = new ArrayList<Attribute>(groupRolePerms);
    }

    public List<Attribute> getUserInGroupContectPerms()
    {
        return new ArrayList<Attribute>(userInGroupContectPerms);
    }

    public void setUserInGroupContextPerms(List<Attribute> userInGroupContectPerms)
    {
        this.userInGroupContectPerms = new ArrayList<Attribute>(userInGroupContectPerms);
    }
    
    public List<Attribute> getUserInGroupContextRolePerms()
    {
        return new ArrayList<Attribute>(userInGroupContextRolePerms);
    }

    public void setUserInGroupContextRolePerms(List<Attribute> userInGroupContextRolePerms)
    {
        this.userInGroupContextRolePerms = new ArrayList<Attribute>(userInGroupContextRolePerms);
    }

    public List<Attribute> getUserSpecificPerms()
    {
        return new ArrayList<Attribute>(userSpecificPerms);
    }

    public void setUserSpecificPerms(List<Attribute> userSpecificPerms)
    {
        this.userSpecificPerms = new ArrayList<Attribute>(userSpecificPerms);
    }


    /**
     * Needs exactly six lists, each placed by the index constants above.
     */
    public void setPermissions(List<List<Attribute>> perms)
    {
        if(perms.size() != numPermissionsCategories) {
            throw new IllegalArgumentException("Perms input has unexpected size.");
        }
        
        setUserSpecificPerms(perms.get(userSpecificPermsIx));
        setGlobalUserRolePerms(perms.get(globalUserRolePermsIx));        
        setUserInGroupContextPerms(perms.get(userInGroupContextPermsIx));
        setUserInGroupContextRolePerms(perms.get(userInGroupContextRolePermsIx));
        setGroupPerms(perms.get(groupPermsIx));        
        setGroupRolePerms(perms.get(groupRolePermsIx));
    }

    /**
     *  side effect modifies the attributes of the entity object passed in
     */
    public boolean processChangingPermsetAttributes(Entity oldEntity, Entity newEntity)
    {
        // default
        boolean changedEntity = false;
        boolean grantAll      = false;
        boolean denyAll       = false;

        // Decided from the old entity when present, else the new one. Both null throws
        // IllegalArgumentException. Past this point newEntity must be non-null.
        boolean isPermset     = PermissionsHandler.isPermset((null != oldEntity ? oldEntity : newEntity));

        // for the non-permsets just do the usual stuff
        if (!isPermset) {
            return changedEntity;
        }

        // a default permission of grant-all|deny-all makes the matching
        // foo=true|false attributes redundant
        Attribute defaultPermAttr = newEntity.getAttribute(DEFAULT_PERMISSION);

        // Without a default permission on the new entity nothing changes and false is returned.
        if(defaultPermAttr == null) {
            return changedEntity;
        }

        String defaultPerm = defaultPermAttr.getValue();

        if (defaultPerm.equalsIgnoreCase(GRANT_ALL)) {
            grantAll = true;
        }
        else if (defaultPerm.equalsIgnoreCase(DENY_ALL)) {
            denyAll = true;
        }

        // Any default other than grant-all or deny-all leaves the entity as is.
        if (!(grantAll || denyAll)) {
            return changedEntity;
        }

        // drop permission attrs that are gone from the new entity
        // but still live in the old one
        if(oldEntity != null && null != oldEntity.getAttribute(DEFAULT_PERMISSION)) {
            // Pruning only runs when the old entity already had a default permission.
            deleteRemovedAttributes(oldEntity, newEntity);
        }

        changedEntity = true;
        
        // Changes land on the old entity when present. True is returned even if no attribute ends
        // up dropped.
        Entity entityToModify = (null != oldEntity ? oldEntity :  newEntity);
        // Read before clearAttributes so the rebuild still has the prior attributes to filter.
        Attribute[] entityAttrs = entityToModify.getAttributes();

        // rebuild the attributes, keeping only the non-redundant ones
        entityToModify.clearAttributes();

        // Only entityToModify's own attributes are rebuilt; nothing from newEntity is copied in.
        // For example, under deny-all {a=true, b=false, c=x} becomes {a=true, c=x}.
        for (Attribute   entityAttr : entityAttrs) {
            if (entityAttr.getValue().equalsIgnoreCase(TRUE) || entityAttr.getValue().equalsIgnoreCase(FALSE)) {
                if ((denyAll && entityAttr.getValue().equalsIgnoreCase(TRUE)) ||
                     (grantAll && entityAttr.getValue().equalsIgnoreCase(FALSE))) {
                    // differs from the default, so we'll add this one back
                    entityToModify.addAttribute(entityAttr);
                }                    
            }
            else {
                // this isn't a foo=true or a foo=false so we definitely
                // want to add it back in...
                entityToModify.addAttribute(entityAttr);
            }
        }
        // end for

        return changedEntity;
}

    /**
     *  side effect modifies old entity obj to delete removed attributes
     *
     */
    private void deleteRemovedAttributes(Entity oldEntity, Entity newEntity)
    {

        // Removes true/false attributes from the old entity whose names the new entity no longer
        // has. Attributes with any other value are always kept.
        Attribute[]      oldAttributes = oldEntity.getAttributes();

        for (Attribute oldAttribute : oldAttributes) {
            if (!( (oldAttribute.getValue().equalsIgnoreCase(TRUE) || oldAttribute.getValue().equalsIgnoreCase(FALSE))
                   && newEntity.getAttribute(oldAttribute.getName()) == null)) {
                // keep anything that's not foo=true|false or that is still in the new entity
                continue;
            }
            oldEntity.clearAttribute(oldAttribute.getName());
        }
    }

    
    

}

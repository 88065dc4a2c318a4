package dalveza.esp.core.manager;

import dalveza.esp.dto.Attribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Merges six permission lists into one list. A later list overrides an earlier one wherever they
 * share an attribute name, then entries already implied by a grant-all or deny-all default are
 * dropped.
 */
public class StandardPermsCascadeStrategy implements PermsCascadeStrategy
{
    private static final String PERMSET_NAME       = "esp.permset.name";
    
    private static final String FALSE              = "false";
    private static final String TRUE               = "true";
    private static final String DENY_ALL           = "deny-all";
    private static final String GRANT_ALL          = "grant-all";
    private static final String DEFAULT_PERMISSION = "esp.permset.default-permission";
    
    public StandardPermsCascadeStrategy()
    {
    }

    public List getCascadedPermissions(List userSpecificPerms,
                                        List globalUserRolePerms,
                                        List userInGroupContectPerms,
                                        List userInGroupContextRolePerms,
                                        List groupPerms,
                                        List groupRolePerms)
    {
        // Keyed by attribute name, so each name keeps only the last attribute put for it.
        Map    permissionsMap = new HashMap(89);
        
        // cascade more generic permissions first, then override with more
        // specific permissions. Cascading goes like this...
        //
        //   1.All group role permissions
        //   2.All group permissions
        //   3.All user-in-group role permissions
        //   4.All user-in-group permissions
        //   5.All user role permissions
        //   6.All user permissions

        overlayPermissions(groupRolePerms, permissionsMap);
        // Reordering these calls changes which layer wins a name clash. A list holding the default
        // permission also wipes every layer applied before it.
        overlayPermissions(groupPerms, permissionsMap);                
        overlayPermissions(userInGroupContextRolePerms, permissionsMap);
        overlayPermissions(userInGroupContectPerms, permissionsMap);
        overlayPermissions(globalUserRolePerms, permissionsMap);                
        overlayPermissions(userSpecificPerms, permissionsMap);

        // the permset name is not a permission...
        if (permissionsMap.containsKey(PERMSET_NAME)) {
            // Removed after all overlays, so a permset name from any layer never reaches the
            // result.
            permissionsMap.remove(PERMSET_NAME);
        }
            
        // Result order follows HashMap iteration, not the order of the input lists.
        List   retVal = new ArrayList(permissionsMap.size());
        Iterator iter = permissionsMap.values().iterator();
            
        while(iter.hasNext()) {
            Attribute attr = (Attribute) iter.next();
            retVal.add(attr);
        }
            
        // Culling runs on the merged result, so only the surviving default permission decides what
        // is redundant.
        cullRedundantPermissions(retVal);
            
        return retVal;
    }
        
    /**
     * A null list is skipped and leaves the map unchanged. A list that contains the default
     * permission clears the map first, so it replaces all less specific layers instead of adding
     * to them.
     */
    private void overlayPermissions(List permissionsList, Map permissionsMap)
    {
        if(permissionsList == null) {
            return;
        }
        
        // check if any of the perms sets a default permission. that means
        // that we should remove all permissions and just start over with
        // perms on this list. 
        for(Iterator iter=permissionsList.iterator(); iter.hasNext();) {
            Attribute attr = (Attribute) iter.next();
            
            if(attr.getName().equals(DEFAULT_PERMISSION)) {
                permissionsMap.clear();
                
                break;
            }
        }
            
        // Within one list a repeated name also overwrites, so the last occurrence wins.
        for(Iterator iter=permissionsList.iterator(); iter.hasNext();) {
            Attribute attr = (Attribute) iter.next();
            
            // add the mapping in any case. 
            permissionsMap.put(attr.getName(), attr);                 
        }
    }

    
    /**
     * Only the first default-permission entry is examined. Values other than grant-all or
     * deny-all, matched case-insensitively, leave the list untouched. Every attribute value must
     * be non-null.
     */
    private void cullRedundantPermissions(List permissionsList)
    {
        boolean grantAll = false;
        boolean denyAll  = false;
            
        // first check global permission settings. These trump any others...
        for(Iterator iter=permissionsList.iterator(); iter.hasNext();) {
            Attribute attr = (Attribute) iter.next();
            
            if(attr.getName().equals(DEFAULT_PERMISSION)) {
                if(attr.getValue().equalsIgnoreCase(GRANT_ALL)) {
                    grantAll = true;
                }
                else if(attr.getValue().equalsIgnoreCase(DENY_ALL)) {
                    denyAll = true;
                }

                break;
            }
        }
            
        // For example, under deny-all the list {a=false, b=true, default=deny-all} becomes
        // {b=true, default=deny-all}. The default entry survives because its value is neither true
        // nor false.
        if(grantAll || denyAll) {
            // globals. get rid of any redundancies of individual attrs...
            for(Iterator iter=permissionsList.iterator(); iter.hasNext();) {
                Attribute attr = (Attribute) iter.next();
                
                // grantAll and denyAll are never both set, so at most one remove runs per element.
                // A second remove on the same element would throw IllegalStateException.
                if(denyAll && attr.getValue().equalsIgnoreCase(FALSE)) {
                    iter.remove();
                }
                
                if(grantAll && (attr.getValue().equalsIgnoreCase(TRUE))) {
                    iter.remove();                    
                }
            }
        }                    
    }
}

package dalveza.esp.core.manager;

import java.util.List;

/**
 * Cascade strategy interface for Permissions.  Used to
 * change the default cascade behavior.
 */
public interface PermsCascadeStrategy
{
    /**
     * Returns a <code>List</code> containing the cascaded Perms built
     * from the passed lists.
     */
    public List getCascadedPermissions( List inPerms,List assetSetList,List assetFieldSetList,
         List folderSetList,List folderFieldSetList,List assetInPermissions );
}

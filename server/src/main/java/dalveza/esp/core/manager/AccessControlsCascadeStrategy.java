/*
 * Declares a strategy that turns access-control sets from six scope levels, each given as a map
 * from a string key to a set, into one list, in cascaded or uncascaded form.
 */
package dalveza.esp.core.manager;

import dalveza.esp.dto.AccessControl;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface AccessControlsCascadeStrategy {

    /**
     * All six parameters share one type, so the compiler cannot catch swapped arguments; callers
     * must keep this order.
     */
    List<AccessControl> getCascadedAccessControls(
            Map<String, Set<AccessControl>> aResourceGroupAccessControls,
            Map<String, Set<AccessControl>> aResourceAccessControls,
            Map<String, Set<AccessControl>> aFolderAccessControls,
            Map<String, Set<AccessControl>> aProjectAccessControls,
            Map<String, Set<AccessControl>> aGlobalFilesetAccessControls,
            Map<String, Set<AccessControl>> aGlobalSystemAccessControls
    );

    /**
     * Takes the same six maps in the same order as the cascaded variant.
     */
    List<AccessControl> getUncascadedAccessControls(
            Map<String, Set<AccessControl>> aResourceGroupAccessControls,
            Map<String, Set<AccessControl>> aResourceAccessControls,
            Map<String, Set<AccessControl>> aFolderAccessControls,
            Map<String, Set<AccessControl>> aProjectAccessControls,
            Map<String, Set<AccessControl>> aGlobalFilesetAccessControls,
            Map<String, Set<AccessControl>> aGlobalSystemAccessControls
    );

}

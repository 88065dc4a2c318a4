/*
 * Declares user and group operations that each take the caller's Credentials and report failure as
 * EspException.
 */
package dalveza.esp.core.identity;

import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;

import java.util.Collection;
import java.util.Set;

public interface IdentityModelIF
{
    public static String DEFAULT_ROLE_MOCK_USER_RELATIONDEF = "role";

	public Collection<Entity> addUsers( Credentials creds, Collection<Entity> entities ) throws EspException;

    public Entity createGroup( Credentials creds, Entity creatingGroup )
        throws EspException;

    /**
     * The cleanup delegate calls this with null addEntities and a set of user GUIDs to remove from
     * the group.
     */
    public void updateUsersInGroup( Credentials creds, String groupGuid,
                                    Collection<Entity> addEntities, Set<String> removeGuids )
        throws EspException;
    
    public void removeUsersFromGroup( Credentials creds, String groupGuid,
                                      Collection<String> removePrincipals )
        throws EspException;
    
    /**
     * The cleanup delegate passes includeNested true and treats an empty result as a user with no
     * workgroup, whom it then demotes.
     */
    public Collection<String> getGroupsForUser( Credentials creds, String userGuid,
                                                boolean includeNested ) 
        throws EspException;

    public void deleteUsers( Credentials creds, Collection<String> removePrincipals )
        throws EspException;
    
}

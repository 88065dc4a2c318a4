package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.handler.PermissionsHandler;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.InvalidCredentialsException;

import java.util.ArrayList;
import java.util.List;

/**
 * Get the cascaded PermissionSet for this intersection.
 */
public class GetCascadedPermissionSetTransaction
    extends EspTransaction {
    private String permSetDefname;
    private String userName;
    private String groupName;

    /**
     * Constructor for GetCascadedPermissionSetTransaction.
     * 
     * @param persistor <code>PersistorIF</code>
     * @param permSetDefname defname of the permission set as stored in DB.
     * @param creds <code>Credentials</code>
     */
    public GetCascadedPermissionSetTransaction(PersistorIF  persistor,
                                               String permSetDefname,
                                               Credentials  creds)
        throws PersistenceException {
        super( persistor, creds);
        
        // The permset query below relies on a non-null defname; the errors raised later assume it.
        if( permSetDefname == null) throw new IllegalArgumentException( "permSetDefname input param is null");
        
        this.permSetDefname = permSetDefname;
        // The names are read once here, and doTransaction uses these copies.
        this.userName = this.creds.getValueForKey( "credentials.esp.user.name");
        this.groupName = this.creds.getValueForKey( "credentials.esp.group.name");
        // A missing name fails at construction with a credentials error before any query runs.
        if( this.userName == null || this.groupName == null) throw new InvalidCredentialsException( "User and Group names must be non-null.");
    }

    /**
     * Does the work of the transaction.
     * @return An Entity holding the cascaded permissions for the credentials and option passed in.
     *
     * @exception PersistenceException
     */
    public Entity doTransaction() throws PersistenceException {
        // Find the user/group GUIDs
        Attribute[] caseInsensitiveAttr = new Attribute[] { new Attribute("query.option.case-sensitive", "false")};
        // The user is matched by shortname case-insensitively, but the group lookup passes no
        // options.
        Entity user = this.persistor.getCommonQueriesIF().getUniqueEntityWithUniqueAttribute("esp.user", "esp.user.shortname", this.userName, null, caseInsensitiveAttr, this.creds);
        Entity group = this.persistor.getCommonQueriesIF().getUniqueEntityWithUniqueAttribute("esp.group", "esp.group.name", this.groupName, null, null, this.creds);

        // Do the query.
        List<List<Entity>> permissions = this.persistor.getPermissionsQueriesIF().getPermissions(user.getGUID(), group.getGUID(), this.permSetDefname, this.creds);

        // getPermissions returns a List of Lists of Entities. The Entities will be permsets,
        // or an empty list if none are found. Take the attributes of each permset;
        // if none found, set it to an empty list.

        List<List<Attribute>> listForPermissionsHandler = new ArrayList<List<Attribute>>();

        // Index x in the result mirrors index x in permissions, and add(x, ...) appends because
        // the list size always equals x. Empty slots get empty lists so later positions keep their
        // index.
        for (int x = 0; x < permissions.size(); x++) {
            List<Entity> permsets = permissions.get(x);
            if (permsets.isEmpty()) {
                listForPermissionsHandler.add(x, new ArrayList<Attribute>());
            } else if (permsets.size() == 1) {
                // There should be only one Entity in the list within a list.
                Entity permset = permsets.get(0);
                // Each slot may hold at most one permset, and a null entry fails the transaction.
                if (permset == null) throw new IllegalArgumentException("A permset query with a non-null Defname returned a null permset entry.");

                // add a new list for the attributes
                if (permset.getAttributesAsCollection() != null) {
                    // The attributes are copied into a new list for the handler.
                    listForPermissionsHandler.add(x, new ArrayList<Attribute>(permset.getAttributesAsCollection()));
                } else {
                    listForPermissionsHandler.add(x, new ArrayList<Attribute>());
                }
            } else {
                // More than one permset in a slot fails the transaction instead of choosing one.
                throw new IllegalArgumentException("A permset query with a non-null Defname returned multiple permsets.");
            }
        }

        // Use the permissions handler to do the cascading.
        PermissionsHandler handler = new PermissionsHandler(this.creds);
        handler.setPermissions(listForPermissionsHandler);

        Entity ent = new Entity();

        // The result is a new Entity holding only the cascaded attributes.
        ent.addAttributes(handler.getCascadedPermissions());

        return ent;
    }
}

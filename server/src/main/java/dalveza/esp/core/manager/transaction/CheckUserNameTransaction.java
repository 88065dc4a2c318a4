/*
 * Resolves a user short name to its stored spelling with a case-insensitive unique-attribute
 * lookup on esp.user entities. The constructor falls back to the caller's own name, and
 * doTransaction asks for only the shortname attribute back.
 */
package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.db.QueryOptions;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.UnknownEntityException;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;

/**
 * Find a user by short name, ignoring case, and return the name as stored; null when no user has
 * that name (the caller's own name when none is given).
 */
public class CheckUserNameTransaction extends EspTransaction {
    private String userName;

    public CheckUserNameTransaction(PersistorIF persistor, String userName, Credentials creds) throws PersistenceException {
        super(persistor, creds);
        // A null userName is replaced by the name in the credentials under
        // credentials.esp.user.name, so the check then applies to the caller.
        this.userName = userName != null ? userName : creds.getValueForKey("credentials.esp.user.name");
    }

    public String doTransaction() throws PersistenceException {
        Entity user = null;
        try {
            // The same case-insensitive lookup as LoginTransaction.
            user = this.persistor.getCommonQueriesIF().getUniqueEntityWithUniqueAttribute("esp.user", "esp.user.shortname", this.userName,
                Query.makeReturnTemplate(new String[] {"esp.user.shortname"}, null), QueryOptions.CASE_INSENSITIVE_OPTION, this.creds);
        } catch (UnknownEntityException e) {
            // An unknown user counts as a missing name, not as an error.
            return null;
        }
        // The value read from the entity has the stored casing, so input "ADMIN" for a stored
        // "admin" returns "admin".
        return user == null ? null : user.getAttributeValueString("esp.user.shortname");
    }
}

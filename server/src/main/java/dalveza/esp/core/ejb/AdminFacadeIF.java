package dalveza.esp.core.ejb;

import dalveza.esp.dto.Credentials;

import java.rmi.RemoteException;

/**
 * Remote administrative operations. Callers pass their own credentials with every call.
 */
public interface AdminFacadeIF
{
    /**
     * Convert all users from LDAP source to non LDAP users.
     *
     * @param passwordHash - hashed password, that will be set to all users converted from LDAP
     * @param creds - credentials
     * @throws RemoteException if an unspecified error occurs
     */
    void convertLDAPUsers(String passwordHash, Credentials creds) throws RemoteException;
}

/*
 * Checks that a user may sign in to a NetPublish site. The password arrives Base64-encoded and
 * encrypted; it is decoded, decrypted with PKEUtils and read as UTF-8. The user is then
 * authenticated, and DB must confirm that the user is authorized for the site. Returns nothing;
 * any refusal is thrown as a DamEspException.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.util.Base64;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.server.service.ServiceUtils;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PKEUtils;

import java.nio.charset.Charset;

public class NetpublishAuthorize implements Invocable<Void> {

    private String userName;
    private String encryptedPassword;
    private String siteId;

    public NetpublishAuthorize( String userName, String encryptedPassword, String siteId ) {
        this.userName = userName;
        this.encryptedPassword = encryptedPassword;
        this.siteId = siteId;
    }

    @Override
    public Void invoke() throws DamEspException {

        // Decoding and decryption happen before the try block, so their failures are not passed
        // through damEspExceptionForException.
        final byte[] encryptedPasswordData = Base64.decode(encryptedPassword);
        final byte[] decryptedPasswordData = PKEUtils.decrypt(encryptedPasswordData);
        String password = new String(decryptedPasswordData, Charset.forName("UTF-8"));

        String result = null;

        try {
            ManagerUtils.doCheckDemoMode();

            // Trimming first means a name made only of spaces fails the empty check.
            userName = userName.trim();
            ImplementationUtils.checkNullOrEmptyParameter(userName, "userName");
            ImplementationUtils.checkNullOrEmptyParameter(password, "decrypted password");

            SessionFactory.SessionType sessionType = SessionFactory.SessionType.AuthenticatedNonseated;

            ServiceUtils.getAssetFacade().authenticateUser(userName, password, true, sessionType);
            DB db = new DB();

            // Authentication alone is not enough: a valid user without access to this site gets
            // InsufficientPrivileges.
            if ( ! db.isUserNetpublishSiteAuthorized(userName, siteId)) {
                throw new DamEspException(FaultCode.InsufficientPrivileges,
                		"User " + userName + " is not authorized for site " + siteId);
            }
        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }

        return null;
    }

}

/*
 * Stand-in for the SPNEGO library's SpnegoAuthenticator (no registry serves it). It logs the
 * service account in to Kerberos through JAAS and accepts the clients' "Negotiate" tokens with
 * the JDK's GSS-API. The realm and KDC come from the JDK's Kerberos settings (krb5.conf).
 */
package net.sourceforge.spnego;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;

public final class SpnegoAuthenticator {

    private final Subject serviceSubject;

    /**
     * Logs in the service principal with its password; LoginException when Kerberos refuses.
     */
    public SpnegoAuthenticator(final String principal, final String password) throws LoginException {
        final Map<String, String> options = new HashMap<String, String>();
        options.put("principal", principal);
        options.put("storeKey", "true");
        // The JAAS entry for Krb5LoginModule is built here in code, while the library's
        // SpnegoAuthenticator takes a filter configuration and reads its login module from a JAAS
        // login file.
        final Configuration config = new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(final String name) {
                return new AppConfigurationEntry[] {new AppConfigurationEntry(
                        "com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
            }
        };
        final CallbackHandler handler = new CallbackHandler() {
            public void handle(final Callback[] callbacks) {
                for (Callback callback : callbacks) {
                    if (callback instanceof NameCallback) {
                        ((NameCallback) callback).setName(principal);
                    } else if (callback instanceof PasswordCallback) {
                        ((PasswordCallback) callback).setPassword(
                                password == null ? new char[0] : password.toCharArray());
                    }
                }
            }
        };
        final LoginContext login = new LoginContext("spnego-server", new Subject(), handler, config);
        login.login();
        serviceSubject = login.getSubject();
    }

    /**
     * Runs one step of the exchange. Returns the client's principal once it is authenticated;
     * otherwise sends a 401 challenge and returns null.
     */
    public SpnegoPrincipal authenticate(final HttpServletRequest request,
            final SpnegoHttpServletResponse response) throws Exception {
        final String header = request.getHeader("Authorization");
        // Only Negotiate is handled here, so a Basic header just gets a bare challenge, while the
        // library's authenticator can, when configured, accept Basic credentials.
        if (header == null || !header.startsWith("Negotiate ")) {
            challenge(response, null);
            return null;
        }
        final byte[] token = Base64.getDecoder().decode(header.substring("Negotiate ".length()).trim());
        return Subject.doAs(serviceSubject, new PrivilegedExceptionAction<SpnegoPrincipal>() {
            public SpnegoPrincipal run() throws Exception {
                final GSSManager manager = GSSManager.getInstance();
                final GSSContext context = manager.createContext((GSSCredential) null);
                final byte[] reply = context.acceptSecContext(token, 0, token.length);
                if (!context.isEstablished()) {
                    challenge(response, reply);
                    return null;
                }
                if (reply != null) {
                    response.setHeader("WWW-Authenticate", "Negotiate " + Base64.getEncoder().encodeToString(reply));
                }
                final GSSCredential delegated = context.getCredDelegState() ? context.getDelegCred() : null;
                final SpnegoPrincipal principal = new SpnegoPrincipal(context.getSrcName().toString(), delegated);
                context.dispose();
                return principal;
            }
        });
    }

    private static void challenge(final SpnegoHttpServletResponse response, final byte[] token) throws IOException {
        response.setHeader("WWW-Authenticate",
                token == null ? "Negotiate" : "Negotiate " + Base64.getEncoder().encodeToString(token));
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.flushBuffer();
    }
}

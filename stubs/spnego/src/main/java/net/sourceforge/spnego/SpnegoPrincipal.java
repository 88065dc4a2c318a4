/*
 * Stand-in for the SPNEGO library's SpnegoPrincipal (no registry serves it): the Kerberos name
 * of a client authenticated through the JDK's GSS-API, with its delegated credential if any.
 */
package net.sourceforge.spnego;

import java.security.Principal;

import org.ietf.jgss.GSSCredential;

public final class SpnegoPrincipal implements Principal {

    private final String name;
    private final GSSCredential delegatedCredential;

    public SpnegoPrincipal(final String name, final GSSCredential delegatedCredential) {
        this.name = name;
        this.delegatedCredential = delegatedCredential;
    }

    public String getName() {
        return name;
    }

    public GSSCredential getDelegatedCredential() {
        return delegatedCredential;
    }

    public String toString() {
        return name;
    }
}

/*
 * Stand-in for the SPNEGO library's DelegateServletRequest (no registry serves it): a request
 * that carries the client's delegated Kerberos credential.
 */
package net.sourceforge.spnego;

import org.ietf.jgss.GSSCredential;

public interface DelegateServletRequest {

    GSSCredential getDelegatedCredential();
}

/*
 * Stand-in for the SPNEGO library's SpnegoHttpServletResponse (no registry serves it): a
 * response wrapper that tells whether a status (a challenge or a refusal) has been sent.
 */
package net.sourceforge.spnego;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public final class SpnegoHttpServletResponse extends HttpServletResponseWrapper {

    private boolean statusSet = false;

    public SpnegoHttpServletResponse(final HttpServletResponse response) {
        super(response);
    }

    public boolean isStatusSet() {
        return statusSet;
    }

    public void setStatus(final int status) {
        super.setStatus(status);
        statusSet = true;
    }
}

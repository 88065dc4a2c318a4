/*
 * Ends a session by invalidating its id in SessionFactory. Any failure is rethrown as a
 * DamEspException, and since there is no result invoke returns null.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

public class Logout implements Invocable<Void>
{
    String sessionId;

    public Logout(String sessionId)
    {
        this.sessionId = sessionId;
    }

    public Void invoke() throws DamEspException
    {
        // The session id is logged only when debug logging is enabled for this class.
        if (PortfolioLog.isDebugEnabled(Logout.class))
        {
            PortfolioLog.debug("[logout] params={sessionId=" + sessionId + "}");
        }
        try
        {
            SessionFactory.getInstance().invalidateSession(sessionId);
        }
        catch (Exception e)
        {
            throw DamEspException.damEspExceptionForException(e);
        }

        return null;
    }
}

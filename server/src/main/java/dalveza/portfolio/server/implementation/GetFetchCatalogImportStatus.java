/*
 * Returns the current status update messages for catalog imports once the session is validated.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.FetchImportStatus;
import dalveza.portfolio.util.Invocable;

import java.util.List;

public class GetFetchCatalogImportStatus implements Invocable<List<String>>
{
    protected String sessionId;

    public GetFetchCatalogImportStatus(String sessionId)
    {
        this.sessionId = sessionId;
    }

    @Override
    public List<String> invoke() throws DamEspException {
        try
        {
            //verify the session
            SessionFactory.getInstance().validate(sessionId);
        } catch (InvalidCredentialsException e) {
            // An invalid session is converted to a DamEspException by the ESP conversion.
            throw DamEspException.damEspExceptionForEspException(e);
        }
        // Updates come from the single shared FetchImportStatus instance, not from anything tied
        // to this session.
        List<String> updates = FetchImportStatus.getInstance().getStatusUpdates();
        return updates;
    }
}

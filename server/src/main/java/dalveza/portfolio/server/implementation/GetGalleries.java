/*
 * Lists the galleries of one catalog that are visible to the session's user. The class is both the
 * invocable and a DB.Transaction: invoke validates the catalog and session, creates the DB and
 * calls execute, which runs runDatabaseCommands. That method resolves the user name and the
 * catalog's internal id and queries the gallery list. Any failure is wrapped as a DamEspException.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.List;

public class GetGalleries extends DB.Transaction<List<Gallery>> implements Invocable<List<Gallery>> {
    private String sessionId;
    private String catalogId;

    public GetGalleries(String sessionId, String catalogId) {
        // The transaction starts with no DB; invoke assigns db before execute, which must happen
        // first because runDatabaseCommands reads db.
        super(null);
        this.sessionId = sessionId;
        this.catalogId = catalogId;
    }

    @Override
    public List<Gallery> invoke() throws DamEspException {
        // Check catalog ID is valid for this Portfolio server
        ImplementationUtils.checkValidCatalog(catalogId);

        // Check if the session ID is valid and has permission to access the
        // specified catalog
        ImplementationUtils.checkSessionId(sessionId, catalogId);

        db = new DB();
        try {
            // The cast is needed because execute's declared result is not typed as List<Gallery>.
            return (List<Gallery>) execute();
        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }
    }

    @Override
    public List<Gallery> runDatabaseCommands() throws Exception {
        // The gallery list is filtered by user name, so the same catalog can return different
        // galleries for different sessions.
        String userName = SessionFactory.getInstance().getUserNameForSessionId(sessionId);
        return db.listGalleries(TemporaryCacheManager.getCachedCatalogInfo(catalogId).internalId, userName);
    }
}

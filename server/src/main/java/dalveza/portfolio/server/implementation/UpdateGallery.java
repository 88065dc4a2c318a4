/*
 * Updates a gallery in a catalog after checking the catalog, the session, the gallery object and
 * the caller's rights to change it. The stored gallery is read first, so permissions are judged
 * against both its current and its new state. The write then runs in a transaction keyed by the
 * catalog's internal id, and the galleries change number is bumped only when that write succeeds.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

public class UpdateGallery
    implements Invocable<Void>
{
    /**
     * Constructor
     */
    public UpdateGallery(String sessionId, String catalogId,
                         Gallery gallery) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.gallery = gallery;
    }
    private String sessionId;
    private String catalogId;
    private Gallery gallery;

    @Override
    public Void invoke()
        throws DamEspException
    {
        // check catalog
        ImplementationUtils.checkValidCatalog(catalogId);

        // check session
        SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);

        // check gallery object
        Gallery.validateForUpdate(gallery);

        // retrieve current gallery object for permission checks
        Gallery origGallery = new DB().getGalleryById(gallery.getGalleryId());
        
        // check permissions
        ImplementationUtils.checkGalleryPermissions(session, catalogId, origGallery, gallery);

        try
        {
            // The cached info maps the string catalog id to the internal numeric id that the
            // transaction needs.
            long attributes = TemporaryCacheManager.getCachedCatalogInfo(catalogId).internalId;
            DB.clearHandle();
            // -------------------------------------------------------------------------
            Void retval = new UpdateGalleryTransaction(attributes, gallery).execute();
            // -------------------------------------------------------------------------
            TemporaryCacheManager.incrementChangeStatusNumber(catalogId, ChangeStatusType.galleriesModified);
            // This is always null, because the transaction returns null.
            return retval;
        }
        catch (Exception e)
        {
            throw DamEspException.damEspExceptionForException(e);
        }
    }

    /**
     * Being public and static, it can be run without an UpdateGallery instance; it performs only
     * the single gallery write.
     */
    public static class UpdateGalleryTransaction extends DB.Transaction<Void>
    {
        private long catalog_id;
        private Gallery gallery;

        public UpdateGalleryTransaction (long catalog_id, Gallery gallery)
        {
            super(new DB());
            this.catalog_id = catalog_id;
            this.gallery = gallery;
        }

        @Override
        public Void runDatabaseCommands()
            throws Exception
        {
            db.updateGallery(catalog_id, gallery);
            return null;
        }
    }
}

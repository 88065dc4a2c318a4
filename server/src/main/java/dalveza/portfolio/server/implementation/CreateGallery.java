/*
 * Creates a gallery in a catalog on behalf of the session user. invoke validates the catalog and
 * session, sets the gallery owner to the caller's lowercased username, validates the gallery, then
 * applies two permission rules. A non-private gallery needs administer-catalog or
 * manage-public-gallery, and the caller must be either a catalog administrator or the owner. The
 * insert runs in CreateGalleryTransaction, whose runDatabaseCommands calls db.createGallery with
 * the internal catalog id. The galleriesAdded change counter is bumped only after that succeeds.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.EspException;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.dto.GalleryAccessType;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

public class CreateGallery implements Invocable<Gallery>
{
	private String sessionId;
	private String catalogId;
	private Gallery newGallery;

	public CreateGallery(String sessionId, String catalogId, Gallery newGallery)
	{
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.newGallery = newGallery;
	}
	
	/**
	 * Carries the internal catalog id and the gallery into runDatabaseCommands, which returns the
	 * gallery produced by db.createGallery.
	 */
	public static class CreateGalleryTransaction extends DB.Transaction<Gallery>
	{
		private long catalog_id;
		private Gallery gallery;
		
		public CreateGalleryTransaction (long catalog_id, Gallery gallery)
		{
			super (new DB ());
			this.catalog_id = catalog_id;
			this.gallery = gallery;
		}
		
		@Override
		public Gallery runDatabaseCommands() throws Exception
		{
			return db.createGallery (catalog_id, gallery);
		}
	}
	
	public Gallery invoke() throws DamEspException
	{
		PortfolioLog.debug("CreateGallery_Impl.invoke");
		
		// Check input
		ImplementationUtils.checkValidCatalog (catalogId);
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
		if (newGallery != null) 
		{
			// Any owner supplied by the client is replaced with the session user before
			// validation.
			newGallery.setOwner (session.getUsernameLowerCase ());
		}
		Gallery.validateForCreate(newGallery);

		boolean canAdminCatalog = false;
		boolean canManagePublicGallery = false;		
		try
		{

			// determine a couple of things
			canAdminCatalog = session.hasPermission (catalogId, UserPermission.canAdministerCatalog, false);
			canManagePublicGallery =  session.hasPermission (catalogId, UserPermission.canManagePublicGallery, false);
		}
		catch (EspException ex)
		{
			// turn this into a DamEspException and throw it
			throw DamEspException.damEspExceptionForEspException (ex);
		}

		// check permissions
		if (!canAdminCatalog
				&& !canManagePublicGallery
				&& (GalleryAccessType.privateAccess != newGallery.getAccessType()))
		{
			throw new DamEspException(FaultCode.InsufficientPrivileges, UserPermission.canManagePublicGallery.name());
		}
		// The owner was set from this same session username above, so for the gallery built here
		// this comparison matches.
		boolean isOwner = session.getUsernameLowerCase ().toLowerCase ().equals (newGallery.getOwner ().toLowerCase ());
		if (!canAdminCatalog && !isOwner)
		{
			throw new DamEspException(FaultCode.InsufficientPrivileges, UserPermission.canAdministerCatalog.name());
		}
		
		try
		{
			// The cached catalog info supplies the internal id. If execute throws, the counter is
			// not incremented and the exception is converted to a DamEspException.
			Gallery g = (new CreateGalleryTransaction (TemporaryCacheManager.getCachedCatalogInfo (catalogId).internalId, newGallery)).execute();
			TemporaryCacheManager.incrementChangeStatusNumber (catalogId, ChangeStatusType.galleriesAdded);
			return g;
		}
		catch (Exception ex)
		{
			throw DamEspException.damEspExceptionForException (ex);
		}
	}
}

/*
 * Deletes a gallery. The class is both the request and its own DB.Transaction. invoke checks the
 * catalog, gallery id, session and gallery permissions, then execute() runs runDatabaseCommands,
 * which deletes the gallery row by internal catalog id. After that, the gallery is removed from
 * the search index and the galleriesDeleted counter is bumped.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

public class DeleteGallery extends DB.Transaction<Void> implements Invocable<Void>
{

	private String sessionId;
	private String galleryId;
	private String catalogId;
	
	public DeleteGallery(String sessionId, String catalogId, String galleryId)
	{
		super(new DB());
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.galleryId = galleryId;
	}
	
	@Override
	public Void invoke() throws DamEspException
	{
		//check input
		ImplementationUtils.checkValidCatalog (catalogId);
		ImplementationUtils.checkNullOrEmptyParameter(galleryId, "galleryId");
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);	
		ImplementationUtils.checkGalleryPermissions (session, catalogId, galleryId);
		// db is reassigned here, so runDatabaseCommands uses this handle rather than the one
		// passed to super in the constructor.
		db = new DB();
		try
		{
			// The search index and change counter are updated only after the database delete
			// returns. Any failure along the way is converted by damEspExceptionForException.
			Void results = execute ();

			// update search engine
			ElasticSearchServer.deleteGallery(catalogId, galleryId);
			
			TemporaryCacheManager.incrementChangeStatusNumber (catalogId, ChangeStatusType.galleriesDeleted);
			return results;
		}
		catch (Exception ex)
		{
			throw DamEspException.damEspExceptionForException (ex);
		}
	}

	@Override
	public Void runDatabaseCommands() throws Exception
	{
		db.deleteGallery(TemporaryCacheManager.getCachedCatalogInfo(catalogId).internalId, galleryId);
		return null;
	}

}

/*
 * Removes the assets matched by a query from one gallery while leaving the assets themselves in
 * place. invoke checks the catalog, session, parameters and gallery permissions. It then streams
 * the query hits into GalleryRemoverReader, which writes one Elasticsearch bulk delete action per
 * hit for the collection child document that links that asset to the gallery. No change-status
 * counter is bumped.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.ElasticSearch;
import dalveza.portfolio.util.Invocable;

import java.io.IOException;

public class RemoveItemsFromGallery implements Invocable<Void>
{
	private String sessionId, catalogId, galleryId;
	private AssetQuery assetQuery;
	
	public RemoveItemsFromGallery(String sessionId,String catalogId,String galleryId, AssetQuery assets)
	{
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.galleryId = galleryId;
		assetQuery = assets;
	}
	
	@Override
	public Void invoke() throws DamEspException
	{
		ImplementationUtils.checkValidCatalog(catalogId);
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId,catalogId);
		ImplementationUtils.checkNullOrEmptyParameter(galleryId,"galleryId");
		ImplementationUtils.checkNullParameter(assetQuery,"assetQuery");
		ImplementationUtils.checkGalleryPermissions(session,catalogId,galleryId);
		
		try
		{
			GalleryRemoverReader reader = new GalleryRemoverReader(catalogId,galleryId);
			// Result options are null; which entries get removed depends only on assetQuery and on
			// what the reader writes for each value.
			ElasticSearchServer.processAssets(catalogId,assetQuery,null,reader);
		} catch (Exception e)
		{
			throw DamEspException.damEspExceptionForException(e);
		}
		
		return null;
	}
	
	private static class GalleryRemoverReader extends ElasticSearch.BulkProcessReader
	{
		private final String galleryId;
		
		public GalleryRemoverReader(String catalogId, String galleryId) throws Exception
		{
			super(ElasticSearch.indexNameFromCatalogId(TemporaryCacheManager.getCachedCatalogInfo(catalogId).internalId));
			this.galleryId = galleryId;
		}

		@Override
		protected void writeBulkEntry(Object value) throws IOException
		{
			// The child document id joins gallery and asset. For example, gallery "g1" and value
			// 42 give "g1_42", with "42" named as its parent.
			String collectionId = galleryId + "_" + value;
			// Elasticsearch 2.x deletes a child document only with its parent (the asset) named.
			String actionLine = "{\"delete\":{\"_id\":\""+ collectionId+ "\",\"_type\":\"collection\",\"_index\":\""+ indexName + "\",\"_parent\":\"" + value + "\"}}\n";
			// In the bulk format a delete action has no source line. The action line alone, ended
			// by a newline and encoded as UTF-8, is the whole entry.
			out.write(actionLine.getBytes("UTF-8"));
		}
	}
}

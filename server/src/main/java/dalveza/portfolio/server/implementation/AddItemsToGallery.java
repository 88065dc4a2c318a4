/*
 * Adds every asset matched by a query to a gallery. invoke validates the catalog, gallery id,
 * query, session and gallery permission. addGalleryUnchecked then streams the matching assets
 * through ElasticSearchServer.processAssets into a GalleryAdderReader, which writes two bulk lines
 * per asset. Each pair upserts a "collection" child document under that asset as parent.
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

import org.json.JSONObject;

public class AddItemsToGallery implements Invocable<Void>
{
	private String sessionId;
	private String catalogId;
	private String galleryId;
	private AssetQuery assetQuery;
	
	public AddItemsToGallery(String sessionId, String catalogId, String galleryId, AssetQuery assets)
	{
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.galleryId = galleryId;
		this.assetQuery = assets;
	}
	
	@Override
	public Void invoke() throws DamEspException
	{
		ImplementationUtils.checkValidCatalog(catalogId);
		ImplementationUtils.checkNullOrEmptyParameter(galleryId, "galleryId");
		ImplementationUtils.checkNullParameter(assetQuery, "assetQuery");
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);

		ImplementationUtils.checkGalleryPermissions(session, catalogId, galleryId);
		
		addGalleryUnchecked();

		return null;
	}
	
	/**
	 * Public and performs none of the checks in invoke, so a caller must validate the catalog,
	 * gallery and permissions first.
	 */
	public void addGalleryUnchecked() throws DamEspException
	{
		try
		{
			GalleryAdderReader dataReader = new GalleryAdderReader(catalogId, galleryId);
			ElasticSearchServer.processAssets(catalogId, assetQuery, null, dataReader);
			return;
		}
		catch (Exception e)
		{
			throw DamEspException.damEspExceptionForException(e);
		}
	}
	
	private static class GalleryAdderReader extends ElasticSearch.BulkProcessReader
	{
		private final String galleryId;
		
		public GalleryAdderReader(String catalogId, String galleryId) throws Exception
		{
			// The index name is resolved once, from the catalog's internal id, when the reader is
			// built.
			super(ElasticSearch.indexNameFromCatalogId(TemporaryCacheManager.getCachedCatalogInfo(catalogId).internalId));
			this.galleryId = galleryId;
		}

		@Override
		protected void writeBulkEntry(Object value) throws IOException
		{
			// The document id joins gallery and asset, so gallery "g7" with asset 42 gives
			// "g7_42". Adding the same asset again updates that document instead of creating a
			// second one.
			String collectionId = galleryId + "_" + value;
			// JSONObject.quote escapes each value into a JSON string. The trailing newline is
			// required because the bulk body is one JSON object per line.
			String actionLine = "{\"update\":{\"_id\":" + JSONObject.quote(collectionId) + ",\"_type\":\"collection\",\"_index\":" + JSONObject.quote(this.indexName) + ",\"_parent\":" + JSONObject.quote(String.valueOf(value)) + "}}\n";
			out.write(actionLine.getBytes("UTF-8"));
			
			// doc_as_upsert creates the collection document when it does not exist yet, instead of
			// failing the update.
			String sourceLine = "{\"doc\":{\"collection_id\":" + JSONObject.quote(galleryId) + "},\"doc_as_upsert\":true}\n";
			out.write(sourceLine.getBytes("UTF-8"));
		}
	}
		
}

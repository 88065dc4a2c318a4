/*
 * Turns a list of galleries into a JSON array, one object per gallery in list order, with id,
 * name, type, owner and access type. The saved find is added as a query-term object when the
 * gallery has one. One AssetQueryTermToJSONObject is reused for every gallery, and a failure there
 * surfaces as its RestFault.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.server.service.rest.v1.RestConstants;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class GalleriesToJSONArray implements JSONMapper<List<Gallery>,JSONArray> {

	@Override
	public JSONArray map(List<Gallery> galleries) throws Exception {
		JSONArray result = new JSONArray();
		AssetQueryTermToJSONObject qTermMapper=new AssetQueryTermToJSONObject();
		
		for (Gallery gal : galleries) {
			
			JSONObject gallery=new JSONObject();
			
			gallery.put(RestConstants.KEY_ID, gal.getGalleryId());
			gallery.put(RestConstants.KEY_NAME, gal.getName());
			gallery.put(RestConstants.KEY_GALLERY_TYPE, gal.getType().toString());
			gallery.put(RestConstants.KEY_GALLERY_OWNER, gal.getOwner());
			gallery.put(RestConstants.KEY_GALLERY_ACCESS_TYPE, gal.getAccessType().toString());
			if (gal.getSavedFind()!=null) {
				gallery.put(RestConstants.KEY_GALLERY_SAVED_FIND, qTermMapper.map(gal.getSavedFind()));
			}
			
			result.put(gallery);
		}

		return result;
	}
}

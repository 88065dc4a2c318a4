/*
 * Maps a row to a Gallery, converting the type and access columns to enum constants and
 * deserializing the saved-find XML into an AssetQueryTerm with Simple XML.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.dto.GalleryAccessType;
import dalveza.portfolio.server.dto.GalleryType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class GalleryMapper implements ResultSetMapper<Gallery>
{
	@Override
	public Gallery map(int index, ResultSet resultSet, StatementContext ctx)
			throws SQLException
	{
		String id = resultSet.getString("id");
		String name = resultSet.getString("name");
		String type = resultSet.getString("type");
		String owner = resultSet.getString("esp_user_shortname");
		String accessType = resultSet.getString("access_type");
		String savedFind = resultSet.getString("saved_find");
		
		Gallery g = new Gallery(); 
		g.setGalleryId(id);
		g.setName(name);
		// Enum.valueOf needs the exact constant name: unknown text throws IllegalArgumentException
		// and a null column throws NullPointerException.
		g.setType(GalleryType.valueOf(type));
		g.setOwner(owner);
		g.setAccessType(GalleryAccessType.valueOf(accessType));
		g.setSavedFind(parseAssetQueryTermXML(savedFind));
		
		return g;
	}

	/**
	 * Returns null when the column is missing; any parse failure is wrapped in a RuntimeException
	 * that escapes map unchecked.
	 */
	private AssetQueryTerm parseAssetQueryTermXML(String xml) {
	    if (null == xml)
	      return null;
	    
		try
		{
	        // A new Persister is built on each call.
	        Serializer serializer = new Persister();
	        AssetQueryTerm result = serializer.read(AssetQueryTerm.class, xml);
			return result;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}

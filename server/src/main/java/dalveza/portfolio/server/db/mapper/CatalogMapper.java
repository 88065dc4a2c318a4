/*
 * Turns one row into a Catalog carrying name, guid and an online/offline status; the built-in
 * all-users group yields null instead.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.CatalogDetail;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class CatalogMapper implements ResultSetMapper<Catalog>
{
	@Override
	public Catalog map(int index, ResultSet resultSet, StatementContext ctx) throws SQLException
	{
		String name = resultSet.getString("esp_group_name");
		if ("esp.default.all-users".equals(name))
			return null;

		Catalog cat = new Catalog();
		cat.setName(name);
		cat.setCatalogId(resultSet.getString("guid"));
		// Status depends only on whether the "id" column is SQL NULL, not on its value.
		cat.setDetail(CatalogDetail.status, resultSet.getString("id") == null ? "offline" : "online");

		return cat;
	}
}

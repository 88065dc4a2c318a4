/*
 * Builds one NestedValue per result row: the value text goes to the constructor, and the id and
 * parent id are set afterwards from their text columns.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.portfolio.server.dto.NestedValue;
import java.sql.ResultSet;
import java.sql.SQLException;
import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class NestedValueMapper implements ResultSetMapper<NestedValue>
{
	/**
	 * Ids are read as text, so a value's parent id matches the id it was indexed under; a top-level
	 * value keeps a null parent id.
	 */
	@Override
	public NestedValue map(int index, ResultSet resultSet, StatementContext ctx) throws SQLException
	{
		NestedValue nv = new NestedValue(resultSet.getString("value_with_case"));
		nv.setId(resultSet.getString("nested_value_id"));
		nv.setParentId(resultSet.getString("parent_id"));
		return nv;
	}
}

/*
 * Turns one result row into a MetadataMapping, reading each column by name; JDBI calls map once
 * per row, and the index goes unused. A stored type other than 1, including SQL NULL, which getInt
 * reads as 0, becomes extract.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.portfolio.server.dto.MetadataMapping;
import dalveza.portfolio.server.dto.MetadataMappingType;
import java.sql.ResultSet;
import java.sql.SQLException;
import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class MetadataMappingMapper implements ResultSetMapper<MetadataMapping>
{
	@Override
	public MetadataMapping map(int index, ResultSet resultSet, StatementContext ctx) throws SQLException
	{
		MetadataMapping m = new MetadataMapping();
		m.setFieldDefinitionId(resultSet.getString("field_definition_id"));
		m.setMetadataDefinitionId(resultSet.getString("metadata_definition_id"));
		// The stored type is 0 for extract and 1 for embed, as DB.dbTypeFromMetadataMappingType writes it.
		m.setType(1 == resultSet.getInt("type") ? MetadataMappingType.embed : MetadataMappingType.extract);
		m.setPriority(resultSet.getInt("priority"));
		return m;
	}
}

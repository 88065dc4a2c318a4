/*
 * Builds a FieldDefinition from one row, copying column values and then deriving searchable and
 * sortable flags from the type and multivalued setting already set.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.portfolio.server.dto.FieldDefinition;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class FieldDefinitionMapper implements ResultSetMapper<FieldDefinition>
{
	@Override
	public FieldDefinition map(int index, ResultSet resultSet, StatementContext ctx)
			throws SQLException
	{
		FieldDefinition fd = new FieldDefinition();

		fd.setId(resultSet.getString("id"));
		fd.setSystemName(resultSet.getString("name"));
		fd.setInternalName(resultSet.getString("internal_name"));
		String dataTypeText = resultSet.getString("data_type");
		int type;
		if (null == dataTypeText) {
			// no data type: mark as unknown (99).
			type = 99;
		}
		else {
			// Integer.valueOf throws NumberFormatException on non-numeric text, which escapes map
			// as an unchecked exception.
			type = Integer.valueOf(dataTypeText);
		}
		fd.setType(type);
		fd.setMaxLength(resultSet.getInt("max_text_length"));
		fd.setMultivalued(1 == resultSet.getInt("multiple_values"));
		fd.setPrecision(resultSet.getInt("decimal_digits"));
		fd.setShowTime(1 == resultSet.getInt("display_time"));
		fd.setHasPredefinedValues(resultSet.getBoolean("has_predefined_values"));
		fd.setHierarchical(resultSet.getBoolean("is_hierarchical"));
		fd.setUsePredefinedOnly(1 == resultSet.getInt("predefined_values_only"));
		fd.setEmbeddable(1 == resultSet.getInt("embed"));
		// Searchable excludes type 6 and the unknown marker 99; e.g. type 5 is searchable but,
		// below, not sortable.
		fd.setSearchable(fd.getType() != 6 && fd.getType() != 99);
		// Must follow setSearchable and setMultivalued because it reads both back; a multivalued
		// field is never sortable.
		fd.setSortable(fd.isSearchable() && !fd.isMultivalued() && 5 != fd.getType());

        fd.setIsSystem(resultSet.getInt("is_system") == 1);

		return fd;
	}
}

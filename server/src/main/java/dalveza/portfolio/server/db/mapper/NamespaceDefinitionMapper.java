/*
 * Builds a NamespaceDefinition from one result row by column name, with no checks; a NULL column
 * leaves its field null, since getString returns null for it.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.portfolio.server.dto.NamespaceDefinition;
import java.sql.ResultSet;
import java.sql.SQLException;
import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class NamespaceDefinitionMapper implements ResultSetMapper<NamespaceDefinition>
{
	@Override
	public NamespaceDefinition map(int index, ResultSet resultSet, StatementContext ctx) throws SQLException
	{
		NamespaceDefinition ns = new NamespaceDefinition();
		ns.setId(resultSet.getString("id"));
		ns.setNamespace(resultSet.getString("namespace"));
		ns.setPreferredAbbreviation(resultSet.getString("preferred_abbreviation"));
		return ns;
	}
}

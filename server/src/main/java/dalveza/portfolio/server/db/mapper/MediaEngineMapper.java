/*
 * Copies one row's address, enabled flag, port, engine type and guid into a new MediaEngine.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.portfolio.server.dto.MediaEngine;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class MediaEngineMapper implements ResultSetMapper<MediaEngine>
{

	public MediaEngineMapper() {
		
	}
	
	@Override
	public MediaEngine map(int index, ResultSet resultSet, StatementContext ctx) throws SQLException {
		MediaEngine result = new MediaEngine();
		result.setAddress(resultSet.getString("address"));
		// getInt and getBoolean give 0 and false for SQL NULL, so a missing port or enabled flag
		// looks like a real value.
		result.setEnabled(resultSet.getBoolean("enabled"));
		result.setPort(resultSet.getInt("port"));
		result.setType(resultSet.getString("engine_type"));
		result.setUuid(resultSet.getString("guid"));
		
		return result;
	}
	
}

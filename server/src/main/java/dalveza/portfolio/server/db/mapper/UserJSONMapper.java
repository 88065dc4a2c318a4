package dalveza.portfolio.server.db.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.codehaus.jettison.json.JSONObject;
import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class UserJSONMapper implements ResultSetMapper<JSONObject>
{
	private boolean resultSetContainsAccess = false;

	/**
	 * If the result set passed in (by the resultSet parameter of the map method) contains a column named "hasAccess" that you wish
	 * to include in the json being built, then specify "true" for this parameter.  Otherwise pass in false.
	 *
	 * @param resultSetContainsAccess when true, looks for a column named "hasAccess" in the result set and sets the "hasAccess" field
	 *  in the json object when that column is 1.
	 */
	public UserJSONMapper(boolean resultSetContainsAccess) {
		// When false, the "hasAccess" column is never read, so the query need not return it.
		this.resultSetContainsAccess = resultSetContainsAccess;
	}

	@Override
	public JSONObject map(int index, ResultSet resultSet, StatementContext ctx) throws SQLException
	{
		// first, collect the fields.
		String userId = resultSet.getString("guid");
		String shortName = resultSet.getString("shortName");
		String fullName = resultSet.getString("fullName");
		String email = resultSet.getString("email");

		boolean hasAccess = false;
		if (resultSetContainsAccess) hasAccess = 1 == resultSet.getInt("hasAccess");

		// Only exactly "T" marks a directory user; null or any other text yields type "Portfolio".
		boolean isDsUser = ("T".equals(resultSet.getString("isLdap")));

		// build the json object.
		JSONObject result = new JSONObject();
		try
		{
			result.put("id", userId);
			result.put("shortName", shortName);

			// Null fullName and email are left out instead of written as null. hasAccess is
			// written only when true, never as false.
			if (fullName != null)
				result.put("fullName", fullName);

			if (hasAccess)
				result.put("hasAccess", true);

			// set the type information.
			result.put("type", isDsUser ? "DS" : "Portfolio");

			if (email != null)
				result.put("email", email);
		}
		catch (Exception e)
		{
			// JSON errors are rethrown as SQLException so they fit the signature of map.
			throw new SQLException(e);
		}

		return result;
	}
}

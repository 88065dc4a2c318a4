/*
 * Rebuilds a WatchFolder from one result row: the id and path are copied, three integer columns go
 * to updateFromLegacyValues for the schedule, and two flags are decoded from their stored forms.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.portfolio.server.dto.WatchFolder;
import java.sql.ResultSet;
import java.sql.SQLException;
import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class WatchFolderMapper implements ResultSetMapper<WatchFolder>
{
	/**
	 * Reads the legacy columns back the way DB.addWatchFolder writes them; disabled cataloging
	 * options give a null options id.
	 */
	@Override
	public WatchFolder map(int index, ResultSet resultSet, StatementContext ctx) throws SQLException
	{
		WatchFolder folder = new WatchFolder();
		folder.setWatchFolderId(resultSet.getString("id"));
		folder.setPath(resultSet.getString("path"));
		folder.updateFromLegacyValues(resultSet.getInt("sync_frequency"), resultSet.getInt("start_time"), resultSet.getInt("scan_frequency"));
		// Only 1 counts as true; 0, any other value and NULL give false.
		folder.setRemoveMissingItems(1 == resultSet.getInt("remove_missing"));
		// The options column is read only when the enabled flag is true; a NULL flag reads as
		// false.
		folder.setCatalogingOptionsId(resultSet.getBoolean("cataloging_options_enabled") ? resultSet.getString("cataloging_options") : null);
		return folder;
	}
}

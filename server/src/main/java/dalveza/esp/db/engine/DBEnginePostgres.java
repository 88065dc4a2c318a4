/*
 * Adapts the generic engine to PostgreSQL by lower-casing table names for metadata lookups,
 * capping identifiers at 63 characters, and deriving sequence names that fit that cap. After a
 * table is restored, afterTableRestore reads the highest id through the inherited getMaxId and
 * resets the sequence named by getSequenceName, so both must refer to the same sequence.
 * isUniqueConstraintViolation parses the constraint name from the message of the chained
 * SQLException.
 */
package dalveza.esp.db.engine;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.hibernate.HibernateException;
import org.hibernate.JDBCException;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.exception.GenericJDBCException;

public class DBEnginePostgres extends DBEngine {

    private static final String SEQUENCE_SUFFIX = "_id_seq";

    /**
     * Returns the names of the columns that belong to the table.
     */
    public String[] getColumnNames (DatabaseMetaData dbMetaData, String tableName) throws SQLException {
        ArrayList<String> columnNames = new ArrayList<String>();
        ResultSet rs = dbMetaData.getColumns(null, "%", tableName.toLowerCase(), "%");
        try {
            while (rs.next()) {
                columnNames.add(rs.getString("COLUMN_NAME"));
            }
        } finally {
            rs.close();
        }
        return columnNames.toArray(new String[0]);
    }

    /**
     * Returns the names of the columns that belong to the table along with their SQL types.
     */
    public String[][] getColumnNamesAndTypes (DatabaseMetaData dbMetaData, String tableName) throws SQLException {
        ArrayList<String[]> columnNamesAndTypes = new ArrayList<String[]>();
        ResultSet rs = dbMetaData.getColumns(null, "%", tableName.toLowerCase(), "%");
        try {
            while (rs.next()) {
                columnNamesAndTypes.add(new String[] {
                    rs.getString("COLUMN_NAME"),
                    String.valueOf(rs.getInt("DATA_TYPE"))
                }
                );
            }

        } finally {
            rs.close();
        }
        return columnNamesAndTypes.toArray(new String[0][0]);
    }

    /**
     * @inheritDoc .
     */
    public void afterTableRestore (Connection connection, String tableName) throws SQLException, HibernateException {
        // An empty table gives 0, because MAX(id) is then NULL and getInt maps NULL to 0.
        int maxId = getMaxId(connection, tableName);

        String queryString = null;
        // setval with false makes the next nextval return 1; otherwise maxId counts as used, so
        // ids up to 41 give 42 next.
        if (0 == maxId) {
            queryString = "SELECT setval('" + getSequenceName(tableName) + "', 1, false)";
        } else {
            queryString = "SELECT setval('" + getSequenceName(tableName) + "'," + maxId +")";
        }

        Statement stmt = connection.createStatement();
        try {
            // setval runs as a SELECT, so its result is read to the end and closed before the
            // statement is closed.
            if (stmt.execute(queryString)) {
                ResultSet rs = stmt.getResultSet();
                try {
                    while (rs.next()) {
                    }
                } finally {
                    rs.close();
                }
            }
        } finally {
            stmt.close();
        }
    }

    public String isUniqueConstraintViolation (Exception e) {
        String constraintTable = null;
        // walk the exception chain step by step, checking each link for null
        if ((e instanceof ConstraintViolationException) || (e instanceof GenericJDBCException)) {
            JDBCException jdbce = (JDBCException) e;
            SQLException sqle = jdbce.getSQLException();
            if (null != sqle) {
                SQLException sqle1 = sqle.getNextException();
                if (null != sqle1) {
                    // Only the first chained exception is inspected.
                    int msgOffset = sqle1.getMessage().indexOf("ERROR:  duplicate key value violates unique constraint");
                    if(msgOffset != -1) {
                        // Splitting on single whitespace turns the double space after ERROR: into
                        // an empty token, so tokens 0 to 7 are ERROR:, the empty token, duplicate,
                        // key, value, violates, unique and constraint, and token 8 is the name,
                        // returned without double quotes.
                        String[] result = sqle1.getMessage().substring(msgOffset).split("\\s");
                        if(result.length >= 9) {
                            constraintTable = result[8].replace("\"","");
                        }
                    }
                }
            }
        }
        return constraintTable;
    }

    /**
     * @inheritDoc .
     */
    protected int getMaxSqlIdentifierLength() {
        // commonDbIdentifierConverter uses this limit: a 70-character identifier keeps its first
        // 55 characters plus an 8-digit hex hash of the rest, for 63 in total.
        return 63;
    }

    /**
     * @inheritDoc .
     */
    public String getSequenceName(String tableName) {
        String sequenceName = null;
        // Names over 56 characters are cut to 56 so that the 7-character suffix still fits in 63;
        // a 60-character table name gives 56 lower-cased characters plus _id_seq.
        if((tableName.length() + SEQUENCE_SUFFIX.length()) > getMaxSqlIdentifierLength()) {
            sequenceName = tableName.substring(0,getMaxSqlIdentifierLength() - SEQUENCE_SUFFIX.length()).toLowerCase() + SEQUENCE_SUFFIX;
        } else {
            sequenceName = tableName.toLowerCase() + SEQUENCE_SUFFIX;
        }
        return sequenceName;
    }
}

/*
 * Specializes the generic engine for H2 by overriding the column lookups and the unique-violation
 * parsing, and keeps everything else from DBEngine. Both column methods query JDBC metadata with
 * the table name upper-cased. The violation check returns an index name only when a Hibernate
 * ConstraintViolationException wraps a matching SQLException, and null otherwise.
 */
package dalveza.esp.db.engine;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.hibernate.exception.ConstraintViolationException;

public class DBEngineH2 extends dalveza.esp.db.engine.DBEngine {

    /**
     * Returns the names of the columns that belong to the table.
     */
    public String[] getColumnNames (DatabaseMetaData dbMetaData, String tableName) throws SQLException {
        ArrayList<String> columnNames = new ArrayList<String>();
        // Unlike the base class, the table name is upper-cased before the lookup; "%" matches
        // every schema and column, and a table that is not found yields an empty array.
        ResultSet rs = dbMetaData.getColumns(null, "%", tableName.toUpperCase(), "%");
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
        // Uses the same upper-cased lookup; each pair holds the column name and its java.sql.Types
        // code as a decimal string.
        ResultSet rs = dbMetaData.getColumns(null, "%", tableName.toUpperCase(), "%");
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

    public  String isUniqueConstraintViolation (Exception e) {
        String constraintIndex = null;
        if(e instanceof ConstraintViolationException) {
            ConstraintViolationException cve = (ConstraintViolationException) e;
            SQLException sqle = cve.getSQLException();
            if(null != sqle) {
                String msg = sqle.getMessage();
                String expectedError = "Unique index or primary key violation: \"";
                // Only error code 23505 is parsed; since the message starts with the prefix,
                // wrkOffset is just the prefix length.
                if (sqle.getErrorCode() == 23505 && msg.startsWith(expectedError)) {
                    int wrkOffset = msg.indexOf(expectedError) + expectedError.length();
                    int stop = msg.indexOf(" ",wrkOffset);
                    // The name runs from after the opening quote to the next space: a message such
                    // as Unique index or primary key violation: "IDX_A ON T(X)" gives IDX_A.
                    constraintIndex = msg.substring(wrkOffset,stop);
                }
            }
        }
        return constraintIndex;
    }
}

package dalveza.esp.db.engine;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.hibernate.HibernateException;

/**
 * Base engine with defaults; each database-specific subclass overrides only the parts where its
 * database differs.
 */
public abstract class DBEngine {

    /**
     * Returns a string indicating the name of this DBEngine; not necessarily the same as the JDBC driver name.
     *
     * @param connection The live and active JDBC connection.
     */
    public String getName (Connection connection) throws SQLException, HibernateException {
        return connection.getMetaData().getDatabaseProductName();
    }

    /**
     * Returns a string indicating the version of this DBEngine.
     *
     * @param connection The live and active JDBC connection.
     */
    public String getVersion (Connection connection) throws SQLException, HibernateException {
        return connection.getMetaData().getDatabaseProductVersion();
    }

    /**
     * Perform engine-specific actions that must occur before a table is restored. No-op by
     * default.
     *
     * @param connection The live and active JDBC connection.
     * @param tableName The name of the table that is being restored.
     */
    public void beforeTableRestore (Connection connection, String tableName) throws SQLException, HibernateException {
    }

    /**
     * Perform engine-specific actions that must occur after a table is restored. No-op by default.
     *
     * @param connection The live and active JDBC connection.
     * @param tableName The name of the table that was restored.
     */
    public void afterTableRestore (Connection connection, String tableName) throws SQLException, HibernateException {
    }

    /**
     * @param tableName The name of the table.
     */
    protected int getMaxId (Connection connection, String tableName) throws SQLException, HibernateException {
        // The table name is inserted as is, so it must already be a valid identifier for this
        // engine and must have an id column.
        String queryString = "SELECT MAX(id) FROM " + tableName;
        int highestId = 0;

        Statement stmt = connection.createStatement();
        try {
            ResultSet rows = stmt.executeQuery(queryString);
            try {
                // MAX over an empty table still returns one row holding NULL, and getInt reads SQL
                // NULL as 0, so an empty table yields 0.
                if (rows.next()) {
                    highestId = rows.getInt(1);
                }
            } finally {
                rows.close();
            }
        } finally {
            stmt.close();
        }

        return highestId;
    }

    /**
     * @param tableName The name of the table.
     */
    public String getSequenceName (String tableName) {
        // For example, "Asset" gives "asset_id_seq"; there is no length limit here, unlike the
        // Postgres override.
        return tableName.toLowerCase() + "_id_seq";
    }

    /**
     * Returns the names of the columns that belong to the table.
     */
    public String[] getColumnNames (DatabaseMetaData dbMetaData, String tableName) throws SQLException {
        ArrayList<String> columnNames = new ArrayList<String>();
        // The table name is a JDBC pattern, so '_' and '%' in it act as wildcards. The "%" schema
        // pattern matches every schema, so same-named tables in several schemas all add to one
        // list.
        ResultSet rs = dbMetaData.getColumns(null, "%", tableName, "%");
        try {
            while (rs.next()) {
                columnNames.add(rs.getString("COLUMN_NAME"));
            }
        } finally {
            rs.close();
        }
        // Returns an empty array when no table matches.
        return columnNames.toArray(new String[0]);
    }

    /**
     * Returns the names of the columns that belong to the table along with their SQL types.
     */
    public String[][] getColumnNamesAndTypes (DatabaseMetaData dbMetaData, String tableName) throws SQLException {
        ArrayList<String[]> columnNamesAndTypes = new ArrayList<String[]>();
        ResultSet rs = dbMetaData.getColumns(null, "%", tableName, "%");
        try {
            while (rs.next()) {
                // DATA_TYPE is a java.sql.Types code, stored here as a decimal string.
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
     * Prepares an identifier name for use by the underlying database (i.e. doesn't conflict with <code>getMaxSqlIdentifierLength()</code>
     * or <code>isValidSqlIdentifierCharacter()</code>).
     *
     * @param identifierName The identifier to convert.
     */
    public String convertIdentifierName (String identifierName) {
        return commonDbIdentifierConverter(identifierName);
    }

    /**
     * Converts DB identifiers to be SQL compliant by replacing illegal characters with underscores and
     * shortening overlong identifiers.
     */
    protected String commonDbIdentifierConverter (String dbIdentifier) {
        //  iterate over entire string and replace illegal chars
        StringBuffer convertedDbIdentifier = new StringBuffer();
        // Characters are replaced one for one, so the length is unchanged until the truncation
        // below.
        for(int i = 0;i < dbIdentifier.length();i++) {
            char character = dbIdentifier.charAt(i);
            if(isValidSqlIdentifierCharacter(character)) {
                convertedDbIdentifier.append(character);
            } else {
                convertedDbIdentifier.append('_');
            }
        }

        //  replace the excess tail with an 8-digit hex hash of it, keeping the
        //  result within the maximum length
        int maxLength = getMaxSqlIdentifierLength();
        // With the default 128 and a 140-character result, the first 120 characters are kept and
        // the last 20 are replaced by 8 hex digits, giving 128. maxLength must be at least 8 or
        // substring throws.
        if(convertedDbIdentifier.length() > maxLength) {
            String prefix = convertedDbIdentifier.substring(0,maxLength - 8);
            String suffix = convertedDbIdentifier.substring(maxLength - 8);
            // %X on an Integer prints a negative hash as its unsigned 32-bit form, so the hash is
            // always exactly 8 digits. Long names that share the prefix and whose tails hash alike
            // come out the same.
            String hashString = String.format("%1$08X",new Object[] {Integer.valueOf(suffix.hashCode())});

            convertedDbIdentifier = new StringBuffer();
            convertedDbIdentifier.append(prefix);
            convertedDbIdentifier.append(hashString);
        }

        return convertedDbIdentifier.toString();
    }

    /**
     * Indicates a valid character for the use in an identifier for a given database. Intended for
     * use with <code>convertIdentifierName(String)</code>.
     */
    protected boolean isValidSqlIdentifierCharacter (char character) {
        // Accepts any Unicode letter or digit, not only ASCII. '_' is rejected here but is
        // replaced by '_', so it survives unchanged.
        return Character.isLetterOrDigit(character);
    }

    /**
     * Returns the maximum number of charaters that can be used in a SQL identifier for the given
     * database. Intended for use with <code>convertIdentifierName(String)</code>.
     */
    protected int getMaxSqlIdentifierLength () {
        // Subclasses lower this to their database's limit; commonDbIdentifierConverter reads it on
        // every call.
        return 128;
    }

    /**
     * Determines if a given exception represents a unique constraint violation. Database-specific
     * DBEngine classes override this; the default returns <code>null</code>.
     *
     * @return The name of the violated constraint, or <code>null</code> if the
     * exception is not related to a unique constraint violation.
     */
    public String isUniqueConstraintViolation (Exception e) {return null;}

    /**
     * Indicates whether this engine supports some form of subquery optimization.
     *
     * @returns true by default.
     */
    public boolean canOptimizeSubselects () {
        return true;
    }

    /**
     * Indicates whether this engine treats NULL values as inequal in uniqueness constraints, i.e.
     * NULL causes a uniqueness violation.
     */
    public boolean nullValuesCauseUniquenessConstraintViolation () {
        return false;
    }
}

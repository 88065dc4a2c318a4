/*
 * Resets the administrator account's stored credential to a fixed value by running one SQL UPDATE
 * against the database reached through DatasourceConfig. The configuration file is checked for
 * existence and readability first, then a connection is opened, then the statement runs through
 * DbUtils. Each failure is printed to standard error and returns true, which in Commons Chain ends
 * the chain. Only a successful update returns false, so the chain goes on.
 */
package dalveza.esp.deployer.command;

import dalveza.esp.db.engine.DBEngineFactory;
import dalveza.esp.db.util.DbUtils;
import dalveza.esp.exception.EspException;
import dalveza.esp.system.DatasourceConfig;
import dalveza.esp.system.JbossConfigurator;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;

public class ResetPasswordCommand implements Command {

    /**
     * Overwrites CREDENTIAL with a fixed literal for the row whose IDENT is administrator. Other
     * accounts are untouched, and if no such row exists the update changes nothing.
     */
    private static final String UPDATE_PW = "UPDATE AUTHIDENTITY SET CREDENTIAL='5f933566e6a228758725650790720349' WHERE IDENT='administrator' ;";

    @Override
    public boolean execute(Context context) throws Exception {

        // The datasource file (the host's standalone.xml) must exist and be readable before a
        // connection is tried. An unreadable file is reported as missing elevated privileges.
        final File f = new File(JbossConfigurator.CONFIG_FILE);
        if (!f.exists()) {
            System.err.println("Cannot locate database configuration file: " + f.getAbsolutePath());
            return true;
        } else if (!f.canRead()) {
            System.err.println("Insufficient privileges, this command must be run with elevated privileges.");
            return true;
        } else {
            Connection conn = null;
            try {
                conn = DatasourceConfig.getConnection();
            } catch (SQLException e) {
                System.err.println("Unable to create connection to database: " + e.getMessage());
                System.err.println("This could be due to insufficient privileges.");
                return true;
            }

            if (null == conn) {
                System.err.println("Unable to create connection to database.");
                return true;
            } else {
                try {
                    // DBEngineFactory picks the engine for this connection, and the single
                    // statement is wrapped in a StringBuffer to be passed as script text.
                    DbUtils.runSQLScript(DBEngineFactory.getInstance(conn), conn, new StringBuffer(UPDATE_PW), false, false);
                    System.out.println("Successfully reset administrator password to default value.");
                    return false;
                } catch (EspException e) {
                    System.err.println("There was an error running the script: " + e.getMessage());
                    return true;
                } catch (SQLException sqle) {
                    System.err.println("There was an error running the script: " + sqle.getMessage());
                    return true;
                }
            }
        }
    }

}

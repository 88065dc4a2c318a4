/*
 * Runs a SQL file against the database, using settings from a properties file, with both paths
 * taken from the chain context under the keys runsql and properties. Inputs are checked in order:
 * both keys must be non-empty, then the SQL file must exist and be readable, then the properties
 * file must do the same. Any check that fails prints a message and returns false, so the chain
 * continues.
 */
package dalveza.esp.deployer.command;

import dalveza.esp.deployer.DeployerFacade;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;

public class RunSQLCommand implements Command
{
    public static final String RUN_SQL_OPTION = "runsql";

    @Override
    public boolean execute(Context context) throws Exception {
        final String file = (String) context.get(RUN_SQL_OPTION);
        final String props = (String) context.get("properties");

        if (null == file || "".equals(file)) {
            System.err.println("A SQL file must be specified after the -" + RUN_SQL_OPTION + " option.");
            return false;
        } else if (null == props || "".equals(props)) {
            System.err.println("A SQL properties file must be specified.");
            return false;
        } else {
            final File sqlFile = new File(file);
            if (!sqlFile.exists()) {
                System.err.println("Cannot find the file: " + sqlFile.getAbsolutePath());
                return false;
            } else if (!sqlFile.canRead()) {
                System.err.println("Cannot read the file: " + sqlFile.getAbsolutePath());
                return false;
            } else {
                final File propsFile = new File(props);
                if (!propsFile.exists()) {
                    System.err.println("Cannot find the file: " + propsFile.getAbsolutePath());
                    return false;
                } else if (!propsFile.canRead()) {
                    System.err.println("Cannot read the file: " + propsFile.getAbsolutePath());
                    return false;
                } else {
                    final Properties p = new Properties();
                    // Properties are loaded before the try block, so a load error propagates
                    // unwrapped instead of going through the catch below.
                    p.load(new FileInputStream(propsFile));
                    try {
                        DeployerFacade.runSQL(sqlFile, p);
                        return false;
                    } catch (final Exception ex) {
                        System.err.println(ex.getMessage());
                        // A failure from runSQL is printed and then rethrown wrapped in a
                        // RuntimeException, so the caller still receives it.
                        throw new RuntimeException(ex);
                    }
                }
            }
        }
    }

}

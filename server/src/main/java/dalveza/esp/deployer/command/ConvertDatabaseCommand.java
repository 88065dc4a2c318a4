/*
 * Converts a domain's database to a numbered version when run as a Commons Chain command. It reads
 * the version, domain name and SQL properties file path from the context and validates them in
 * that order, stopping with a console message at the first missing or bad value. It then loads the
 * properties file and passes the parsed version, the domain and the properties to
 * DeployerFacade.convertDatabase.
 */
package dalveza.esp.deployer.command;

import dalveza.esp.deployer.DeployerFacade;

import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;

public class ConvertDatabaseCommand implements Command {

    /**
     * Context key holding the target version string; it matches the -convertdatabase option named
     * in the error message.
     */
    public static final String CONVERT_DATABASE_OPTION = "convertdatabase";

    @Override
    public boolean execute(Context context) throws Exception {
        // Each value is cast to String, so a non-String value under any of these keys throws
        // ClassCastException before validation.
        String version = (String)context.get(CONVERT_DATABASE_OPTION);
        String domain = (String)context.get("domain");
        String props = (String)context.get("properties");

        // Make sure we have a version
        if (null == version || "".equals(version)) {
            System.err.println("A domain version must be specified after the -convertdatabase option.");
            return false;
        } else {
            // Make sure it's a numeric value
            int nVersion = -1;
            try {
                // Only whole numbers pass: "12" gives 12, while "1.0" or "abc" throws and is
                // reported.
                nVersion = Integer.parseInt(version);
            } catch (Exception e) {
                System.err.println("Invalid domain version specified.");
                return false;
            }

            // Make sure we have a domain
            if (null == domain || "".equals(domain)) {
                System.err.println("A domain name must be specified.");
                return false;
            } else {

                // Check if we have a SQL properties file
                if (null == props || "".equals(props)) {
                    System.err.println("A SQL properties file must be specified.");
                    return false;
                } else {
                    Properties p = new Properties();
                    // Loading happens outside the try, so an IOException for a missing or
                    // unreadable file leaves execute unwrapped and without the printed message.
                    p.load(new FileInputStream(props));
                    try {
                        DeployerFacade.convertDatabase(nVersion, domain, p);
                    } catch(Exception ex) {
                        System.err.println(ex.getMessage());
                        // The message is printed first, then the cause is rethrown wrapped so the
                        // caller still sees the failure.
                        throw new RuntimeException(ex);
                    }
                }

            }

        }

        // Under Commons Chain, false means processing is not complete, so the chain may go on to
        // later commands.
        return false;
    }
}

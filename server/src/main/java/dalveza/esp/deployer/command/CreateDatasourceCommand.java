/*
 * Creates a datasource from a properties file whose path is read from the context's "properties"
 * entry. The file must exist and be readable before it is loaded and handed to
 * DeployerFacade.createDatasource.
 */
package dalveza.esp.deployer.command;

import dalveza.esp.deployer.DeployerException;
import dalveza.esp.deployer.DeployerFacade;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;

public class CreateDatasourceCommand implements Command {

    public static final String CREATE_DATASOURCE_OPTION = "createdatasource";

    @Override
    public boolean execute(Context context) throws Exception {
        String props = (String)context.get("properties");

        if (null == props || "".equals(props)) {
            System.err.println("A properties file must be specified.");
            return false;
        } else {
            File propsFile = new File(props);
            // Checking existence and readability first reports the absolute path instead of
            // failing inside the load.
            if (!propsFile.exists()) {
                System.err.println("Cannot find the file: " + propsFile.getAbsolutePath());
                return false;
            }
            if (!propsFile.canRead()) {
                System.err.println("Cannot read the file: " + propsFile.getAbsolutePath());
                return false;
            }
            Properties p = new Properties();
            p.load(new FileInputStream(propsFile));
            try {
                DeployerFacade.createDatasource(p);
            } catch (DeployerException de) {
                // Only DeployerException is caught and printed, not rethrown; any other exception
                // from the facade escapes execute.
                System.err.println(de.getMessage());
            }
        }
        // Returns false on every path, success or failure, so the result does not signal whether a
        // datasource was created.
        return false;
    }
}

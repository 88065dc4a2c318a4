/*
 * Runs DeployerFacade.expandNetPublishServerDependencies, using nothing from the context, and
 * returns false so the chain continues.
 */
package dalveza.esp.deployer.command;

import dalveza.esp.deployer.DeployerFacade;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;

public class ExpandNetPublishServerDependenciesCommand implements Command {

    @Override
    public boolean execute(Context context) throws Exception {
        DeployerFacade.expandNetPublishServerDependencies();
        return false;
    }

}

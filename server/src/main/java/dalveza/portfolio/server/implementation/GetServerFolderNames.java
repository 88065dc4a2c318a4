/*
 * Returns the folder names under a server path to any valid session; the listing itself comes from
 * ImplementationUtils.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

public class GetServerFolderNames implements Invocable<String[]> {
    private String sessionId;
    private String parentPath;

    public GetServerFolderNames(String sessionId, String parentPath) {
        this.sessionId = sessionId;
        this.parentPath = parentPath;
    }

    @Override
    public String[] invoke() throws DamEspException {
        // Check session ID
        ImplementationUtils.checkSessionId(sessionId, null);

        // parentPath is passed on unchanged, so any handling of null or empty paths is left to the
        // helper.
        return ImplementationUtils.getServerFolderNames(parentPath);
    }
}

/*
 * Builds the list of XMP namespaces a client may use. It first takes every namespace registered in
 * the XMP library's schema registry, then appends the custom definitions stored in the database.
 * invoke checks the session without a catalog and runs runDatabaseCommands through
 * DB.Transaction.execute. Any failure is wrapped in a DamEspException.
 */
package dalveza.portfolio.server.implementation;

import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.XMPSchemaRegistry;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.NamespaceDefinition;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListKnownXmpNamespaces extends DB.Transaction<List<NamespaceDefinition>> implements Invocable<List<NamespaceDefinition>>
{
    private String sessionId;

    public ListKnownXmpNamespaces(String sessionId)
    {
        super(new DB());
        this.sessionId = sessionId;
    }

    public List<NamespaceDefinition> invoke() throws DamEspException
    {
        PortfolioLog.debug("ListKnownXmpNamespaces invoked");
        ImplementationUtils.checkSessionId(sessionId, null);

        try {
            return execute();
        }
        catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }
    }

    @Override
    public List<NamespaceDefinition> runDatabaseCommands() throws Exception
    {
        List<NamespaceDefinition> namespaces = new ArrayList<NamespaceDefinition>();
        XMPSchemaRegistry reg = XMPMetaFactory.getSchemaRegistry();
        Map<String, String> map = reg.getNamespaces();

        // The registry map is keyed by namespace URI and holds the prefix as its value, so the
        // value becomes the preferred abbreviation.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            NamespaceDefinition namespace = new NamespaceDefinition();
            namespace.setPreferredAbbreviation(entry.getValue());
            namespace.setNamespace(entry.getKey());
            namespaces.add(namespace);
        }

        // Database definitions are appended after the registry entries without any comparison
        // against them.
        namespaces.addAll(db.getCustomXmpNamespaceDefinitions());

        return namespaces;
    }
}

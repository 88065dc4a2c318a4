/*
 * Adds a batch of custom XMP namespace definitions in one database transaction, but only for an
 * admin or catalog admin. invoke checks that permission and then calls execute, which runs
 * runDatabaseCommands. That method validates the whole batch against the stored definitions before
 * inserting any of them. It then stores each one, writes the returned id back into it and
 * registers it with MetadataEmbedder. The caller gets back the same list with ids filled in.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.NamespaceDefinition;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

import java.util.List;

public class AddCustomXmpNamespaceDefinitions extends DB.Transaction<List<NamespaceDefinition>> implements Invocable<List<NamespaceDefinition>> {

	private String sessionId;
	private List<NamespaceDefinition> defs;

	public AddCustomXmpNamespaceDefinitions(String sessionId, List<NamespaceDefinition> defs) {
		super(new DB());
		this.sessionId = sessionId;
		this.defs = defs;
	}

	
	@Override
	public List<NamespaceDefinition> invoke() throws DamEspException {
		PortfolioLog.debug("AddCustomXmpNamespaceDefinitions invoked");
		ImplementationUtils.checkIfAdminOrCatalogAdmin(sessionId);
		
		try {
			return execute();
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}
	}


	@Override
	public List<NamespaceDefinition> runDatabaseCommands() throws Exception {
		// Validation covers the whole batch before the loop, so a rejected batch inserts and
		// registers nothing.
		NamespaceDefinition.validateForAdd(defs, db.getCustomXmpNamespaceDefinitions());
		
		try {
			for (NamespaceDefinition def : defs) {
				// The id assigned by the database is written back into the caller's own object,
				// which is the object returned.
				def.setId(db.addCustomXmpNamespaceDefinition(def));
				MetadataEmbedder.registerCustomNamespace(def);
			}
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}
		
		return defs;
	}
}

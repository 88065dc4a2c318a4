/*
 * Single query call: a QueryTerm, a return template and option attributes in, matching entities
 * out; EntityManager passes Query.makeReturnTemplate(false, false) when it wants only GUIDs or a
 * count.
 */
package dalveza.esp.core.db.persistor;

import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;

/**
 * Runs entity queries; the options are keyed as in dalveza.esp.core.db.QueryOptions.
 */
public interface QueryIF
{
	public Entity[] queryForEntities(QueryTerm queryTerm, Entity returnTemplate, Attribute[] options, Credentials creds)
		throws PersistenceException;
}

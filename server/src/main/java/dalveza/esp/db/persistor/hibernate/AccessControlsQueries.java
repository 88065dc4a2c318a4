/*
 * Static lookups load the access controls that target a domain, or a group of entity, attribute or
 * relation definitions, each through a Hibernate named query fetched by name from the session.
 * Every method checks its arguments and binds them to the query's named parameter. It then runs
 * the query and copies the result list into a HashSet, so duplicate rows collapse and result order
 * is lost. The entity-definition lookup accepts an empty collection, while the attribute and
 * relation lookups reject one with IllegalArgumentException.
 */
package dalveza.esp.db.persistor.hibernate;

import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.AttributeDef;
import dalveza.esp.dto.Domain;
import dalveza.esp.dto.EntityDef;
import dalveza.esp.dto.RelationDef;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.Session;

public class AccessControlsQueries {
	
	public static Set <AccessControl> getAccessControlsForTargetDomain(Domain domain, Session session){
		
		if(domain == null){
			throw new IllegalArgumentException("domain parameter cannot be null");
		}
		
		if(session == null){
			throw new IllegalArgumentException("session parameter cannot be null");
		}
		
		// setEntity binds the domain object itself to the 'domain' parameter, so the query matches
		// the persistent entity rather than a plain value.
		Set <AccessControl> accessControls = new HashSet <AccessControl> (session.getNamedQuery("GetAccessControlsForTargetDomain")
				.setEntity("domain",domain).list());

		return accessControls;
	}
	
	public static Set <AccessControl> getAccessControlsForTargetEntityDefs(Collection<EntityDef> entDefs, Session session){
		
		if(entDefs == null){
			throw new IllegalArgumentException("entDefs parameter cannot be null");
		}
		
		if(session == null){
			throw new IllegalArgumentException("session parameter cannot be null");
		}
		
		// setParameterList binds the whole collection as a list value for 'entDefs'. Unlike the
		// two lookups below, an empty collection is not rejected before the query runs.
		Set <AccessControl> accessControls = new HashSet <AccessControl> (session.getNamedQuery("GetAccessControlsForTargetEntityDefs")
				.setParameterList("entDefs",entDefs).list());

		return accessControls;
	}
	
	public static Set <AccessControl> getAccessControlsForTargetAttributeDefs(Collection<AttributeDef> attrDefs, Session session){
		
		// Empty collections are rejected along with null, so callers must test for emptiness
		// first, as handleDomainDeletion does.
		if((attrDefs == null) || attrDefs.isEmpty()){
			throw new IllegalArgumentException("domain parameter cannot be null");
		}
		
		if(session == null){
			throw new IllegalArgumentException("session parameter cannot be null");
		}
		
		Set <AccessControl> accessControls = new HashSet <AccessControl> (session.getNamedQuery("GetAccessControlsForTargetAttributeDefs")
				.setParameterList("attrDefs",attrDefs).list());

		return accessControls;
	}
	
	public static Set <AccessControl> getAccessControlsForTargetRelationDefs(Collection<RelationDef> relDefs, Session session){
		
		if((relDefs == null) || relDefs.isEmpty()){
			throw new IllegalArgumentException("domain parameter cannot be null");
		}
		
		if(session == null){
			throw new IllegalArgumentException("session parameter cannot be null");
		}
		
		Set <AccessControl> accessControls = new HashSet <AccessControl> (session.getNamedQuery("GetAccessControlsForTargetRelationDefs")
				.setParameterList("relDefs",relDefs).list());

		return accessControls;
	}

}

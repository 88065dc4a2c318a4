/*
 * Collects every access control that targets a domain, one of its entity definitions, or an
 * attribute or relation definition of those entity definitions, and passes the combined set to
 * deleteAccessControls. handleDomainDeletion runs all its queries in the caller's Hibernate
 * session through AccessControlsQueries. It queries once for the domain and once for all entity
 * definitions together, then once per entity definition for its attribute definitions and again
 * for its relation definitions. The instance constructor, the creds field and the static cascade
 * strategy are not used on this deletion path.
 */
package dalveza.esp.db.persistor.hibernate;

import dalveza.esp.core.manager.AccessControlsCascadeStrategy;
import dalveza.esp.core.manager.StandardAccessControlsCascadeStrategy;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.AttributeDef;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Domain;
import dalveza.esp.dto.EntityDef;
import dalveza.esp.dto.RelationDef;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.hibernate.Session;

@Deprecated
public class AccessControlsHandler {

	Credentials creds;
	static AccessControlsCascadeStrategy cascadeStrategy = new StandardAccessControlsCascadeStrategy();

	public AccessControlsHandler(Credentials creds){
		this.creds = creds;
	}
	
	@Deprecated
	public static void handleDomainDeletion(Domain domain, Session session) {
		
		if(domain == null || session == null)
			throw new IllegalArgumentException("param is null");
		
		// A set, so an access control returned by more than one of the queries below is held once,
		// as judged by AccessControl's equals and hashCode.
		Set <AccessControl> aclsToDelete = new HashSet <AccessControl> ();
		
		
		Set <AccessControl> domAcls = AccessControlsQueries.getAccessControlsForTargetDomain(domain, session);
		aclsToDelete.addAll(domAcls);
		
		Collection<EntityDef> eds = domain.getEntityDefsAsCollection();
		
		// These emptiness checks, and the two inside the loop, are needed. The attribute and
		// relation lookups throw IllegalArgumentException on an empty collection, so an entity
		// definition with no attributes must be skipped, not queried.
		if (eds != null && !eds.isEmpty()){
			Set <AccessControl> edAcls = AccessControlsQueries.getAccessControlsForTargetEntityDefs(eds, session);
			aclsToDelete.addAll(edAcls);
			
			Iterator <EntityDef> iter = eds.iterator();
			
			while(iter.hasNext()){
				EntityDef ed = iter.next();
				
				Collection<AttributeDef> ads = ed.getAttributeDefsAsCollection();
				if (ads != null && !ads.isEmpty()){
					Collection <AccessControl> adAcls = AccessControlsQueries.getAccessControlsForTargetAttributeDefs(ads, session);
					aclsToDelete.addAll(adAcls);
				}
				
				
				Collection<RelationDef> rds = ed.getRelationDefsAsCollection();
				if (rds != null && !rds.isEmpty()){
					Collection <AccessControl> rdAcls = AccessControlsQueries.getAccessControlsForTargetRelationDefs(rds, session);
					aclsToDelete.addAll(rdAcls);
				}
			}
		}
		// For a domain with no domain-level access controls and no entity definitions, the set
		// stays empty and no deletion is attempted.
		if(!aclsToDelete.isEmpty()){
			deleteAccessControls(aclsToDelete, session);
		}
	}
	
	
	public static void deleteAccessControls(Set <AccessControl> acs, Session session){
	}
}

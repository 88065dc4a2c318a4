/*
 * Resolves schema definitions (entity defs, attribute defs, relation defs and domains) by name,
 * first from static caches obtained from CacheManager and otherwise by running a DefsQueries
 * lookup inside a HibernateTransaction created with the caller's credentials. Each lookup defines
 * an anonymous transaction whose doDatabaseTransaction reads inputObject, which holds the value
 * handed to doTransaction, and sets returnObject, which doTransaction then returns. Every loaded
 * result is evicted from the Hibernate session before it leaves the transaction, and most methods
 * then store it in a cache. Batch methods query only the names that miss the cache. Because the
 * caches are static, every instance of this class reads and fills the same entries.
 */
package dalveza.esp.db.persistor.hibernate.common;

import dalveza.esp.core.db.persistor.DefsIF;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.util.Cache;
import dalveza.esp.core.util.CacheManager;
import dalveza.esp.db.exception.AttributeDefUndefinedException;
import dalveza.esp.db.exception.DomainUndefinedException;
import dalveza.esp.db.exception.EntityDefUndefinedException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.RelationDefUndefinedException;
import dalveza.esp.db.persistor.hibernate.DefsQueries;
import dalveza.esp.db.persistor.hibernate.HibernateTransaction;
import dalveza.esp.dto.AttributeDef;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Domain;
import dalveza.esp.dto.EntityDef;
import dalveza.esp.dto.RelationDef;

import java.util.HashSet;
import java.util.Set;

import org.hibernate.Session;

/**
 * Implements DefsIF on top of HibernateAbstractSubinterface, which receives the persistor. Apart
 * from the caches, this class keeps no state of its own.
 */
public class HibernateDefs extends HibernateAbstractSubinterface implements
	DefsIF {

	// class-specific caching
	private static Cache<Set<EntityDef>> cacheAllSubclassEntityDefs = CacheManager
		.getInstance().get("db.AllSubclassEntityDefs");
	/**
	 * Each cache is fetched once, when the class loads, under a fixed region name. A lookup that
	 * returns null is treated as a miss by the methods below.
	 */
	private static Cache<Set<EntityDef>> cacheAllSuperclassEntityDefs = CacheManager
		.getInstance().get(
			"db.AllSuperclassEntityDefs");
	private static Cache<EntityDef> cacheSuperclassEntityDef = CacheManager
		.getInstance().get("db.SuperclassEntityDef");
	private static Cache<Set<Domain>> cacheAllDomains = CacheManager
		.getInstance().get("db.AllDomains");
	private static Cache<AttributeDef> cacheAttributeDefsByName = CacheManager
		.getInstance().get("db.AttributeDefsByName");
	/**
	 * Some caches key on the bare name. Others key on name plus ":" plus the retrieveInherited
	 * flag, so that the inherited and non-inherited forms of the same definition are kept apart.
	 */
	private static Cache<Domain> cacheDomainsByName = CacheManager.getInstance().get("db.DomainsByName");
	private static Cache<Domain> cacheDomainsByEntityDefName = CacheManager.getInstance().get("db.DomainsByEntityDefName");
	private static Cache<EntityDef> cacheEntityDefsByName = CacheManager.getInstance().get("db.EntityDefsByName");
	private static Cache<EntityDef> cacheEntityDefsByAttributeDefName = CacheManager.getInstance().get("db.EntityDefsByAttributeDefName");
	private static Cache<RelationDef> cacheRelationDefsByName = CacheManager.getInstance().get("db.RelationDefsByName");
	private static Cache<Set<RelationDef>> cacheRelationDefsByTargetEntityDefName = CacheManager.getInstance().get("db.RelationDefsByTargetEntityDefName");
	private static Cache<EntityDef> cacheEntityDefsByRelationDefName = CacheManager.getInstance().get("db.EntityDefsByRelationDefName");

	public HibernateDefs(PersistorIF persistor) {
		super(persistor);
	}

	/**
	 * Returns the subclass defs of the named entity def. On a miss it runs one transaction and
	 * stores the result under entDefName.
	 */
	public Set<EntityDef> findAllSubclasses(final String entDefName, final Credentials creds)
		throws PersistenceException {
		// A hit returns the cached set instance itself, so every caller shares the same object.
		Set<EntityDef> ret = cacheAllSubclassEntityDefs.get(entDefName);
		if (ret != null) {
		    return ret;
		}
		// The anonymous subclass sees entDefName only through inputObject, which is the argument
		// passed to doTransaction below.
		HibernateTransaction<String, Set<EntityDef>> tx = new HibernateTransaction<String, Set<EntityDef>>(
			creds) {
			protected void doDatabaseTransaction(Session session)
				throws PersistenceException {
				DefsQueries defsQueries = new DefsQueries();
				returnObject = defsQueries.findAllSubclasses(inputObject,
					session);
				if (returnObject!=null) {
				    for (EntityDef ed : returnObject) {
				        // Evicting removes each def from the session's first-level cache, so the
				        // session no longer tracks objects that go on to live in a static cache
				        // beyond this transaction.
				        session.evict(ed);
				    }
				}
			}
		};
		ret = tx.doTransaction(entDefName);
		// The result is stored after the transaction completes, so a PersistenceException thrown
		// by doTransaction leaves the cache untouched.
		cacheAllSubclassEntityDefs.put(entDefName, ret);
		return ret;
	}

	/**
	 * Mirrors findAllSubclasses, using the superclass query and its own cache keyed by entDefName.
	 */
	public Set<EntityDef> findAllSuperclasses(final String entDefName,
		final Credentials creds) throws PersistenceException {
		Set<EntityDef> ret = cacheAllSuperclassEntityDefs.get(entDefName);
		if (ret != null) return ret;
		HibernateTransaction<String, Set<EntityDef>> tx = new HibernateTransaction<String, Set<EntityDef>>(
			creds) {
			protected void doDatabaseTransaction(Session session)
				throws PersistenceException {
				DefsQueries defsQueries = new DefsQueries();
				returnObject = defsQueries.findAllSuperclasses(inputObject,
					session);
                if (returnObject!=null) {
                    for (EntityDef ed : returnObject) {
                        session.evict(ed);
                    }
                }
			}
		};
		ret = tx.doTransaction(entDefName);
		cacheAllSuperclassEntityDefs.put(entDefName, ret);
		return ret;
	}

	/**
	 * Convenience overload that looks up by ed.getName(), so ed must not be null. It shares the
	 * name-keyed cache with the String version.
	 */
	public Set<EntityDef> findAllSuperclasses(EntityDef ed, Credentials creds)
		throws PersistenceException {
		return findAllSuperclasses(ed.getName(), creds);
	}

	/**
	 * Returns the direct superclass def, following the same flow as the set lookups. A single
	 * returned def is evicted instead of a loop over a set.
	 */
	public EntityDef findSuperclass(final String entDefName,
		final Credentials creds) throws PersistenceException {
		EntityDef ret = cacheSuperclassEntityDef.get(entDefName);
		if (ret != null) return ret;
		HibernateTransaction<String, EntityDef> tx = new HibernateTransaction<String, EntityDef>(
			creds) {
			protected void doDatabaseTransaction(Session session)
				throws PersistenceException {
				DefsQueries defsQueries = new DefsQueries();
				returnObject = defsQueries.findSuperclass(inputObject, session);
                if (returnObject!=null) {
                    session.evict(returnObject);
                }
			}
		};
		ret = tx.doTransaction(entDefName);
		cacheSuperclassEntityDef.put(entDefName, ret);
		return ret;
	}

	public EntityDef findSuperclass(EntityDef ed, Credentials creds)
		throws PersistenceException {
		return findSuperclass(ed.getName(), creds);
	}
	
	/**
	 * The cache is keyed by the boxed retrieveInherited flag itself, so there is one entry for
	 * true and one for false. The flag is also the whole transaction input.
	 */
	public Set<Domain> getAllDomains(final boolean retrieveInherited, final Credentials creds) throws PersistenceException {
		Set<Domain> ret = cacheAllDomains.get(retrieveInherited);
		if (ret != null) return ret;
		HibernateTransaction<Boolean, Set<Domain>> tx = new HibernateTransaction<Boolean, Set<Domain>>(creds) {
			protected void doDatabaseTransaction(Session session) throws PersistenceException {
				DefsQueries defsQueries = new DefsQueries();
				returnObject = defsQueries.getAllDomains(session, inputObject);
				if (returnObject!=null) {
				    for (Domain d : returnObject) {
				        session.evict(d);
				    }
				}
			}
		};
		ret = tx.doTransaction(retrieveInherited);
		cacheAllDomains.put(retrieveInherited, ret);
		return ret;
	}

	/**
	 * The key is only the name, so assertExists affects just the query that fills the cache. A
	 * later call with a different assertExists still gets the cached def.
	 */
	public AttributeDef getAttributeDefForName(String name, boolean assertExists, Credentials creds) throws AttributeDefUndefinedException, PersistenceException {
		AttributeDef ret = cacheAttributeDefsByName.get(name);
		if (ret != null) return ret;
		// Name and flag travel to the transaction packed in an Object[] and are cast back by
		// index: 0 holds the name, 1 holds assertExists.
		HibernateTransaction<Object[], AttributeDef> tx = new HibernateTransaction<Object[], AttributeDef>(creds, false) {
			protected void doDatabaseTransaction(Session session) throws PersistenceException {
				DefsQueries defsQueries = new DefsQueries();
				returnObject = defsQueries.getAttributeDefForName((String)inputObject[0], session, (Boolean)inputObject[1]);
				if (returnObject!=null) {
				    session.evict(returnObject);
				}
			}
		};
		ret = tx.doTransaction(new Object[]{name, assertExists});
		cacheAttributeDefsByName.put(name, ret);
		return ret;
	}
	
	/**
	 * Batch form of getAttributeDefForName. It serves cached names directly and runs one query for
	 * the rest.
	 */
	public Set<AttributeDef> getAttributeDefsForNames(Set<String> names, boolean assertAllPresent, Credentials creds) throws AttributeDefUndefinedException, PersistenceException {
		// see if anything in our cache (:
		Set<AttributeDef> ret = new HashSet<AttributeDef>();
		Set<String> namesToQuery = new HashSet<String>();
		// Splits the input into hits and misses. For example, with names {a, b, c} where only a is
		// cached, ret starts as {a} and namesToQuery is {b, c}.
		for (String name : names) {
			AttributeDef ad = cacheAttributeDefsByName.get(name);
			if (null==ad) {
				namesToQuery.add(name);
			} else {
				ret.add(ad);
			}
		}
		
		// The transaction is skipped when every name was cached. An empty names set therefore
		// returns an empty set without touching the database.
		if (namesToQuery.size()>0) {
			HibernateTransaction<Object[], Set<AttributeDef>> tx = new HibernateTransaction<Object[], Set<AttributeDef>>(creds) {
				protected void doDatabaseTransaction(Session session) throws PersistenceException {
					DefsQueries defsQueries = new DefsQueries();
					returnObject = defsQueries.getAttributeDefsForNames((Set<String>)inputObject[0], session, (Boolean)inputObject[1]);
					if (returnObject!=null) {
					    for (AttributeDef ad : returnObject) {
					        session.evict(ad);
					        // Each loaded def is cached under its own getName(), which fills the
					        // same cache that the single-name lookup reads.
					        cacheAttributeDefsByName.put(ad.getName(), ad);
					    }
					}
				}
			};
			Set<AttributeDef> ads = tx.doTransaction(new Object[]{namesToQuery, assertAllPresent});
			// Query results are merged with the cache hits. Because both are sets, the returned
			// set holds distinct defs.
			ret.addAll(ads);
		}
		return ret;
	}
	
	/**
	 * Keys the cache on name and flag. For example, a name of Orders with retrieveInherited true
	 * gives the key "Orders:true". assertPresent is not part of the key.
	 */
	public Domain getDomainForName(String name, boolean retrieveInherited, boolean assertPresent, Credentials creds) throws DomainUndefinedException, PersistenceException {
		String cacheKey = name+":"+retrieveInherited;
		Domain ret = cacheDomainsByName.get(cacheKey);
		if (ret != null) return ret;
		HibernateTransaction<Object[], Domain> tx = new HibernateTransaction<Object[], Domain>(creds) {
			protected void doDatabaseTransaction(Session session) throws PersistenceException {
				DefsQueries defsQueries = new DefsQueries();
				// The input array is unpacked by index: 0 is the name, 1 is retrieveInherited, 2
				// is assertPresent.
				returnObject = defsQueries.getDomainForName((String)inputObject[0], session, (Boolean)inputObject[1], (Boolean)inputObject[2]);
				if (returnObject!=null) {
				    session.evict(returnObject);
				}
			}
		};
		ret = tx.doTransaction(new Object[]{name, retrieveInherited, assertPresent});
		cacheDomainsByName.put(cacheKey, ret);
		return ret;
	}

	/**
	 * Batch form of getDomainForName that applies the same hit/miss split and the same "name:flag"
	 * keys.
	 */
	public Set<Domain> getDomainsForNames(Set<String> names, boolean retrieveInherited, boolean assertAllPresent, Credentials creds) throws DomainUndefinedException, PersistenceException {
		// see if anything in our cache (:
		Set<Domain> ret = new HashSet<Domain>();
		Set<String> namesToQuery = new HashSet<String>();
		for (String name : names) {
			String cacheKey = name+":"+retrieveInherited;
			Domain d = cacheDomainsByName.get(cacheKey);
			if (null==d) {
				namesToQuery.add(name);
			} else {
				ret.add(d);
			}
		}
		
		if (namesToQuery.size()>0) {
			HibernateTransaction<Object[], Set<Domain>> tx = new HibernateTransaction<Object[], Set<Domain>>(creds) {
				protected void doDatabaseTransaction(Session session) throws PersistenceException {
					DefsQueries defsQueries = new DefsQueries();
					returnObject = defsQueries.getDomainsForNames((Set<String>)inputObject[0], session, (Boolean)inputObject[1], (Boolean)inputObject[2]);
					if (returnObject!=null) {
					    for (Domain d : returnObject) {
					        session.evict(d);
					        // inputObject[1] is the boxed Boolean, and string concatenation turns
					        // it into "true" or "false". The resulting key therefore matches the
					        // one built at the top of this method and in getDomainForName.
					        String cacheKey = d.getName()+":"+inputObject[1];
					        cacheDomainsByName.put(cacheKey, d);
					    }
					}
				}
			};
			Set<Domain> ds = tx.doTransaction(new Object[]{namesToQuery, retrieveInherited, assertAllPresent});
			ret.addAll(ds);
		}
		return ret;
	}

	/**
	 * Finds the domain that an entity def belongs to. The cache is keyed by entity def name plus
	 * flag, which is separate from the domain-name cache.
	 */
	public Domain getDomainForEntityDefName(String entityDefName, boolean retrieveInherited, boolean assertPresent, Credentials creds) throws EntityDefUndefinedException, PersistenceException {
		String cacheKey = entityDefName+":"+retrieveInherited;
		Domain ret = cacheDomainsByEntityDefName.get(cacheKey);
		if (ret != null) return ret;
		HibernateTransaction<Object[], Domain> tx = new HibernateTransaction<Object[], Domain>(creds) {
			protected void doDatabaseTransaction(Session session) throws PersistenceException {
				DefsQueries defsQueries = new DefsQueries();
				returnObject = defsQueries.getDomainForEntityDefName((String)inputObject[0], session, (Boolean)inputObject[1], (Boolean)inputObject[2]);
				if (returnObject!=null) {
				    session.evict(returnObject);
				}
			}
		};
		ret = tx.doTransaction(new Object[]{entityDefName, retrieveInherited, assertPresent});
		cacheDomainsByEntityDefName.put(cacheKey, ret);
		return ret;
	}

	/**
	 * Single entity def lookup keyed by "name:retrieveInherited". It uses the two-argument
	 * transaction constructor with false, as do the single attribute and relation lookups.
	 */
	public EntityDef getEntityDefForName(String name, boolean retrieveInherited, boolean assertPresent, Credentials creds) throws EntityDefUndefinedException, PersistenceException {
		String cacheKey = name+":"+retrieveInherited;
		EntityDef ret = cacheEntityDefsByName.get(cacheKey);
		if (ret != null) return ret;
		HibernateTransaction<Object[], EntityDef> tx = new HibernateTransaction<Object[], EntityDef>(creds, false) {
			protected void doDatabaseTransaction(Session session) throws PersistenceException {
				DefsQueries defsQueries = new DefsQueries();
				returnObject = defsQueries.getEntityDefForName((String)inputObject[0], session, (Boolean)inputObject[1], (Boolean)inputObject[2]);
				if (returnObject!=null) {
				    session.evict(returnObject);
				}
			}
		};
		ret = tx.doTransaction(new Object[]{name, retrieveInherited, assertPresent});
		cacheEntityDefsByName.put(cacheKey, ret);
		return ret;
	}
	
	/**
	 * Batch form of getEntityDefForName. Loaded defs are cached under the same "name:flag" key
	 * that the single lookup uses.
	 */
	public Set<EntityDef> getEntityDefsForNames(Set<String> names, boolean retrieveInherited, boolean assertAllPresent, Credentials creds) throws PersistenceException {
		// see if anything in our cache (:
		Set<EntityDef> ret = new HashSet<EntityDef>();
		Set<String> namesToQuery = new HashSet<String>();
		for (String name : names) {
			String cacheKey = name+":"+retrieveInherited;
			EntityDef ed = cacheEntityDefsByName.get(cacheKey);
			if (null==ed) {
				namesToQuery.add(name);
			} else {
				ret.add(ed);
			}
		}
		
		if (namesToQuery.size()>0) {
			HibernateTransaction<Object[], Set<EntityDef>> tx = new HibernateTransaction<Object[], Set<EntityDef>>(creds) {
				protected void doDatabaseTransaction(Session session) throws PersistenceException {
					DefsQueries defsQueries = new DefsQueries();
					returnObject = defsQueries.getEntityDefsForNames((Set<String>)inputObject[0], session, (Boolean)inputObject[1], (Boolean)inputObject[2]);
					if (returnObject!=null) {
				        for (EntityDef ed : returnObject) {
				            session.evict(ed);
					        // The key uses the def's own getName() together with the flag that was
					        // passed in, so later single or batch lookups with the same flag will
					        // hit.
					        String cacheKey = ed.getName()+":"+inputObject[1];
				            cacheEntityDefsByName.put(cacheKey, ed);
				            returnObject.add(ed);
				        }
					}
				}
			};
			Set<EntityDef> eds = tx.doTransaction(new Object[]{namesToQuery, retrieveInherited, assertAllPresent});
			ret.addAll(eds);
		}
		return ret; 
	}
	
	/**
	 * Always queries the database and caches nothing. names and the autoboxed recursionDepth are
	 * packed as indices 0 and 1.
	 */
	public Set<EntityDef> getEntityDefsForParentDefNames(Set<String> names, int recursionDepth, Credentials creds) throws PersistenceException {
		HibernateTransaction<Object[], Set<EntityDef>> tx = new HibernateTransaction<Object[], Set<EntityDef>>(creds) {
			protected void doDatabaseTransaction(Session session) throws PersistenceException {
				DefsQueries defsQueries = new DefsQueries();
				returnObject = defsQueries.getEntityDefsForParentDefNames((Set<String>)inputObject[0], (Integer)inputObject[1], session);
				if (returnObject!=null) {
				    for (EntityDef ed : returnObject) {
				        session.evict(ed);
				    }
				}
			}
		};
		return tx.doTransaction(new Object[]{names, recursionDepth});
	}
	
	/**
	 * Looks up the attribute def by name and returns the entity def that owns it. Only that entity
	 * def is evicted and cached, keyed by the attribute def name.
	 */
	public EntityDef getEntityDefForAttributeDefName(String attributeDefName, boolean assertPresent, Credentials creds) throws AttributeDefUndefinedException, PersistenceException {
		EntityDef ret = cacheEntityDefsByAttributeDefName.get(attributeDefName);
		if (ret != null) return ret;
		HibernateTransaction<Object[], EntityDef> tx = new HibernateTransaction<Object[], EntityDef>(creds) {
			protected void doDatabaseTransaction(Session session) throws PersistenceException {
				DefsQueries defsQueries = new DefsQueries();
                AttributeDef result = defsQueries.getAttributeDefForName(
                    (String)inputObject[0], session, (Boolean)inputObject[1]);
                // returnObject is assigned only when the query finds an attribute def. Otherwise
                // it keeps whatever value the transaction already held.
                if (result!=null) {
				    returnObject = result.getEntityDef();
                }
		        if (returnObject!=null) {
		            session.evict(returnObject);
		        }
			}
		};
		ret = tx.doTransaction(new Object[]{attributeDefName, assertPresent});
		cacheEntityDefsByAttributeDefName.put(attributeDefName, ret);
		return ret;
	}

	/**
	 * Uncached lookup. The set of names is passed directly as the transaction input, with no array
	 * packing.
	 */
	public Set<AttributeDef> getNonInheritedAttributeDefsForEntityDefNames(Set<String> names, Credentials creds) throws PersistenceException {
		HibernateTransaction<Set<String>, Set<AttributeDef>> tx = new HibernateTransaction<Set<String>, Set<AttributeDef>>(creds) {
			protected void doDatabaseTransaction(Session session) throws PersistenceException {
				DefsQueries defsQueries = new DefsQueries();
				returnObject = defsQueries.getNonInheritedAttributeDefsForEntityDefNames(inputObject, session);
				if (returnObject!=null) {
				    for (AttributeDef ad : returnObject) {
				        session.evict(ad);
				    }
				}
			}
		};
		return tx.doTransaction(names); 
	}
	
	/**
	 * Same shape as the attribute variant: it runs the relation query and evicts each returned
	 * relation def.
	 */
	public Set<RelationDef> getNonInheritedRelationDefsForEntityDefNames(Set<String> names, Credentials creds) throws PersistenceException {
		HibernateTransaction<Set<String>, Set<RelationDef>> tx = new HibernateTransaction<Set<String>, Set<RelationDef>>(creds) {
			protected void doDatabaseTransaction(Session session) throws PersistenceException {
				DefsQueries defsQueries = new DefsQueries();
				returnObject = defsQueries.getNonInheritedRelationDefsForEntityDefNames(inputObject, session);
				if (returnObject!=null) {
				    for (RelationDef rd : returnObject) {
				        session.evict(rd);
				    }
				}
			}
		};
		return tx.doTransaction(names); 
	}
	
	/**
	 * Single relation def lookup keyed by name only, so assertExists does not change the key.
	 */
	public RelationDef getRelationDefForName(String name, boolean assertExists, Credentials creds) throws RelationDefUndefinedException, PersistenceException {
		RelationDef ret = cacheRelationDefsByName.get(name);
		if (ret != null) return ret;
		HibernateTransaction<Object[], RelationDef> tx = new HibernateTransaction<Object[], RelationDef>(creds, false) {
			protected void doDatabaseTransaction(Session session) throws PersistenceException {
				DefsQueries defsQueries = new DefsQueries();
				returnObject = defsQueries.getRelationDefForName((String)inputObject[0], session, (Boolean)inputObject[1]);
				if (returnObject!=null) {
				    session.evict(returnObject);
				}
			}
		};
		ret = tx.doTransaction(new Object[]{name, assertExists});
		cacheRelationDefsByName.put(name, ret);
		return ret;
	}

	/**
	 * Batch form of getRelationDefForName. Hits come from the name cache and misses are loaded in
	 * one transaction.
	 */
	public Set<RelationDef> getRelationDefsForNames(Set<String> names, boolean assertAllPresent, Credentials creds) throws RelationDefUndefinedException, PersistenceException {
		// see if anything in our cache (:
		Set<RelationDef> ret = new HashSet<RelationDef>();
		Set<String> namesToQuery = new HashSet<String>();
		for (String name : names) {
			RelationDef rd = cacheRelationDefsByName.get(name);
			if (null==rd) {
				namesToQuery.add(name);
			} else {
				ret.add(rd);
			}
		}
		
		if (namesToQuery.size()>0) {
			HibernateTransaction<Object[], Set<RelationDef>> tx = new HibernateTransaction<Object[], Set<RelationDef>>(creds) {
				protected void doDatabaseTransaction(Session session) throws PersistenceException {
					DefsQueries defsQueries = new DefsQueries();
					returnObject = defsQueries.getRelationDefsForNames((Set<String>)inputObject[0], session, (Boolean)inputObject[1]);
					if (returnObject!=null) {
					    for (RelationDef rd : returnObject) {
					        session.evict(rd);
					        // Loaded defs are cached under getRelationName(), the key that
					        // getRelationDefForName reads.
					        cacheRelationDefsByName.put(rd.getRelationName(), rd);
					    }
					}
				}
			};
			Set<RelationDef> rds = tx.doTransaction(new Object[]{namesToQuery, assertAllPresent});
			ret.addAll(rds);
		}
		return ret;
	}
	
	/**
	 * Returns the relation defs whose target is the named entity def, cached per name.
	 */
	public Set<RelationDef> getRelationDefsForTargetEntityDefName(final String name, final Credentials creds) throws PersistenceException {
		Set<RelationDef> ret = cacheRelationDefsByTargetEntityDefName.get(name);
		if (ret != null) return ret;
		HibernateTransaction<String, Set<RelationDef>> tx = new HibernateTransaction<String, Set<RelationDef>>(creds) {
			protected void doDatabaseTransaction(Session session) throws PersistenceException {
				DefsQueries defsQueries = new DefsQueries();
				// The underlying query takes a set of target names, so the single name is wrapped
				// in a one-element set.
				Set<String> entityDefNames = new HashSet<String>();
				entityDefNames.add(inputObject);
				returnObject = defsQueries.getRelationDefsForTargetEntityDefNames(entityDefNames, session);
				if (returnObject!=null) {
				    for (RelationDef rd : returnObject) {
				        session.evict(rd);
				    }
				}
			}
		};
		ret = tx.doTransaction(name);
		cacheRelationDefsByTargetEntityDefName.put(name, ret);
		return ret;
	}

	/**
	 * Resolves a relation def by name inside the transaction and returns its source entity def.
	 * The cache is keyed by the relation def name, and only the source def is evicted.
	 */
	public EntityDef getSourceEntityDefForRelationDefName(String relationDefName, boolean assertExists, Credentials creds) throws RelationDefUndefinedException, PersistenceException {
		EntityDef ret = cacheEntityDefsByRelationDefName.get(relationDefName);
		if (ret != null) return ret;
		HibernateTransaction<Object[], EntityDef> tx = new HibernateTransaction<Object[], EntityDef>(creds, false) {
			protected void doDatabaseTransaction(Session session) throws PersistenceException {
				DefsQueries defsQueries = new DefsQueries();
				RelationDef result = defsQueries.getRelationDefForName((String)inputObject[0], session, (Boolean)inputObject[1]);
                // As in getEntityDefForAttributeDefName, returnObject is set only when the
                // relation def is found.
                if (result!=null) {
				    returnObject = result.getSourceEntityDef();
                }
		        if (returnObject!=null) {
		            session.evict(returnObject);
		        }
			}
		};
		ret = tx.doTransaction(new Object[]{relationDefName, assertExists});
		cacheEntityDefsByRelationDefName.put(relationDefName, ret);
		return ret;
	}
}

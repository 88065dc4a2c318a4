package dalveza.esp.db.persistor.hibernate;

import dalveza.esp.core.util.Cache;
import dalveza.esp.core.util.CacheManager;
import dalveza.esp.db.exception.AttributeDefUndefinedException;
import dalveza.esp.db.exception.DomainUndefinedException;
import dalveza.esp.db.exception.EntityDefUndefinedException;
import dalveza.esp.db.exception.RelationDefUndefinedException;
import dalveza.esp.dto.AttributeDef;
import dalveza.esp.dto.Domain;
import dalveza.esp.dto.EntityDef;
import dalveza.esp.dto.RelationDef;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * Name-based lookups of Domains, EntityDefs, AttributeDefs and RelationDefs. The static caches map
 * a name (or one fixed key) to primary keys only. On a hit, each id is loaded again through the
 * caller's Session, so returned objects always come from that Session. Caches are static, so every
 * instance shares them.
 */
public class DefsQueries implements DefsFinderIF
{
    /**
     * Keys are the names exactly as callers pass them, so lookups are case-sensitive. "Foo" and
     * "foo" get separate entries.
     */
    private static Cache<Set<Long>> cacheAllDomainIds;
    private static Cache<Long> cacheDomainIdsByName;
    private static Cache<Long> cacheDomainIdsByEntityDefName;
    private static Cache<Long> cacheEntityDefIdsByName;
    private static Cache<Set<Long>> cacheEntityDefIdsByParentName;
    private static Cache<Long> cacheAttributeDefIdsByName;
    private static Cache<Set<Long>> cacheAttributeDefIdsByEntityDefName;
    private static Cache<Long> cacheRelationDefIdsByName;
    private static Cache<Set<Long>> cacheRelationDefIdsBySourceEntityDefName;
    private static Cache<Set<Long>> cacheRelationDefIdsByTargetEntityDefName;
    /**
     * These are looked up once, when the class loads. Clearing them relies on
     * CacheManager.invalidateAll, which every stale-id path below calls.
     */
    static
    {
        cacheAllDomainIds = CacheManager.getInstance().get("db.AllDomainIds");
        cacheDomainIdsByName = CacheManager.getInstance().get("db.DomainIdsByName");
        cacheDomainIdsByEntityDefName = CacheManager.getInstance().get("db.DomainIdsByEntityDefName");
        cacheEntityDefIdsByName = CacheManager.getInstance().get("db.EntityDefIdsByName");
        cacheEntityDefIdsByParentName = CacheManager.getInstance().get("db.EntityDefIdsByParentName");
        cacheAttributeDefIdsByName = CacheManager.getInstance().get("db.AttributeDefIdsByName");
        cacheAttributeDefIdsByEntityDefName = CacheManager.getInstance().get("db.AttributeDefIdsByEntityDefName");
        cacheRelationDefIdsByName = CacheManager.getInstance().get("db.RelationDefIdsByName");
        cacheRelationDefIdsBySourceEntityDefName = CacheManager.getInstance().get("db.RelationDefIdsBySourceEntityDefName");
        cacheRelationDefIdsByTargetEntityDefName = CacheManager.getInstance().get("db.RelationDefIdsByTargetEntityDefName");
    }

    /**
     * Missing results are cached as these marker objects and detected with ==, which compares
     * identity, not value. Each marker must stay a separate object created with new. A boxed
     * constant or Long.valueOf could make an id boxed the same way compare == to the marker.
     */
    private static final Long nonexistentDomain = new Long(0L);
    /**
     * The empty marker sets are shared by every "no children / no defs" entry and are only
     * compared by identity. Adding to one would change what every such entry holds.
     */
    private static final Set<Long> nonexistentDomainSet = new HashSet<>();
    private static final Long nonexistentEntityDef = new Long(0L);
    private static final Set<Long> nonexistentEntityDefSet = new HashSet<>();
    private static final Long nonexistentAttributeDef = new Long(0L);
    private static final Set<Long> nonexistentAttributeDefSet = new HashSet<>();
    private static final Long nonexistentRelationDef = new Long(0L);
    private static final Set<Long> nonexistentRelationDefSet = new HashSet<>();

    /**
     * Retrieve all Domains from the database.
     *
     * @param session The Hibernate Session to use.
     * @param retrieveInherited To indicate whether inherited EntityDef, AttributeDef, and RelationDef columns should be populated.
     * @return A Set of Domain objects.
     */
    @Override
    public Set<Domain> getAllDomains(Session session, boolean retrieveInherited)
    {
        // Only the session is checked, since this lookup takes no name.
        if (session == null)
        {
            throw new IllegalArgumentException();
        }

        Set<Domain> ds = new HashSet<Domain>();

        // The whole domain list is one cache entry under this fixed key, 0.
        Long cacheKey = new Long(0);
        if (cacheAllDomainIds.contains(cacheKey))
        {
            Set<Long> dIds = cacheAllDomainIds.get(cacheKey);

            // Query for nonexistent domains.
            if (dIds == nonexistentDomainSet)
            {
                ds = null;
            }
            // Query for existing domains.
            else
            {
                for (Long dId : dIds)
                {
                    // Session.get returns null when no row has that id, so a null here means the
                    // cached id no longer matches the database.
                    Domain d = (Domain)session.get(Domain.class, dId);
                    if (d == null)
                    {
                        // Something is wrong with the cache.
                        CacheManager.getInstance().invalidateAll();
                        // The retry reaches the database only if invalidateAll removed this key.
                        // If the entry survived, the same stale id would recurse again.
                        return getAllDomains(session, retrieveInherited);
                    }

                    ds.add(d);
                }
            }
        }
        else
        {
            // On a miss, the ids of every returned domain are cached together, so the next call
            // loads each by id instead of running the query.
            ds = new HashSet<Domain>(session.getNamedQuery("GetAllDomains").list());

            if (ds == null)
            {
                cacheAllDomainIds.put(cacheKey, nonexistentDomainSet);
            }
            else
            {
                Set<Long> dIds = new HashSet<Long>();
                for (Domain d : ds)
                {
                    Long dId = new Long(d.getPrimaryKey());
                    dIds.add(dId);
                }
                cacheAllDomainIds.put(cacheKey, dIds);
            }
        }

        // Inherited fields are filled on the result whether it came from the cache or the query.
        if (retrieveInherited)
        {
            for (Domain d : ds)
            {
                Collection<EntityDef> eds = d.getEntityDefsAsCollection();
                if ((null != eds))
                {
                    // Iterate through the EntityDefs
                    Iterator<EntityDef> edIter = eds.iterator();
                    while (edIter.hasNext())
                    {
                        // Get an EntityDef
                        EntityDef ed = edIter.next();
                        populateInheritedFieldsForEntityDef(ed, session);
                    }
                }
            }
        }

        return ds;
    }

    /**
     * Retrieve a Domain by name.
     *
     * @param name The name of the domain.
     * @param session The Hibernate Session to use.
     * @param retrieveInherited To indicate whether inherited EntityDef, AttributeDef, and RelationDef columns should be populated.
     * @param assertPresent To indicate that a DomainUndefinedException should be thrown if the domain isn't found.
     * @return A Domain object.
     * @throws DomainUndefinedException
     */
    @Override
    public Domain getDomainForName(String name, Session session, boolean retrieveInherited, boolean assertPresent)
            throws DomainUndefinedException
    {
        // A null name or session is rejected before touching any cache.
        if (name == null || session == null)
        {
            throw new IllegalArgumentException();
        }

        Domain d = null;

        String cacheKey = name;
        if (cacheDomainIdsByName.contains(cacheKey))
        {
            Long dId = cacheDomainIdsByName.get(cacheKey);

            // Query for nonexistent domain.
            if (dId == nonexistentDomain)
            {
                d = null;
            }
            // Query for existing domain.
            else
            {
                // Loading by id attaches the Domain to this caller's Session even though the id
                // came from the shared cache.
                d = (Domain)session.get(Domain.class, dId);

                if (d == null)
                {
                    // Something is wrong with the cache.
                    CacheManager.getInstance().invalidateAll();
                    // The retry repeats the whole lookup with the same flags, so assertPresent and
                    // retrieveInherited still apply.
                    return getDomainForName(name, session, retrieveInherited, assertPresent);
                }
            }
        }
        else
        {
            // uniqueResult expects at most one row per name.
            d = (Domain)session.getNamedQuery("GetDomainForName")
                               .setString("name", name)
                               .uniqueResult();

            if (d == null)
            {
                // A name with no domain is cached as missing. Later calls for it return null
                // without querying until the caches are invalidated.
                cacheDomainIdsByName.put(cacheKey, nonexistentDomain);
            }
            else
            {
                Long dId = new Long(d.getPrimaryKey());
                cacheDomainIdsByName.put(cacheKey, dId);
            }
        }

        // An assertion that the Domain should exist
        if (assertPresent && (d == null))
        {
            throw new DomainUndefinedException("Domain " + name + " not found");
        }
        
        // retrieveInheritedForDomain ignores null, so a missing domain with assertPresent false
        // reaches here safely.
        if (retrieveInherited)
        {
            retrieveInheritedForDomain(d, session);
        }
 
        return d;
    }

    /**
     * Retrieve Domains by names.
     *
     * @param names A Set of domain names.
     * @param session The Hibernate Session to use.
     * @param retrieveInherited To indicate whether inherited EntityDef, AttributeDef, and RelationDef columns should be populated.
     * @param assertAllPresent To indicate that a DomainUndefinedException should be thrown if any of the domains aren't found.
     * @return A Set of Domain objects.
     * @throws DomainUndefinedException
     */
    @Override
    public Set<Domain> getDomainsForNames(Set<String> names, Session session, boolean retrieveInherited, boolean assertAllPresent)
            throws DomainUndefinedException
    {
        // An empty name set is rejected rather than returning an empty result.
        if (names == null || names.isEmpty() || session == null)
        {
            throw new IllegalArgumentException();
        }

        Set<Domain> ds = new HashSet<Domain>();
        Set<String> namesToQuery = new HashSet<String>();

        // Names are split into cache hits, loaded by id now, and misses, fetched below in one
        // query.
        for (String name : names)
        {
            String cacheKey = name;
            if (cacheDomainIdsByName.contains(cacheKey))
            {
                Long dId = cacheDomainIdsByName.get(cacheKey);

                // Query for existing domain.  Nonexistent domain doesn't do anything.
                if (dId != nonexistentDomain)
                {
                    Domain d = (Domain)session.get(Domain.class, dId);
                    if (d == null)
                    {
                        // Something is wrong with the cache.
                        CacheManager.getInstance().invalidateAll();
                        // The retry restarts the whole batch, dropping domains already collected
                        // in ds.
                        return getDomainsForNames(names, session, retrieveInherited, assertAllPresent);
                    }

                    ds.add(d);
                }
            }
            else
            {
                namesToQuery.add(name);
            }
        }

        if (namesToQuery.size() > 0)
        {
            // All uncached names go in a single query through a parameter list.
            Set<Domain> dsFromQuery = new HashSet<Domain>(
                session.getNamedQuery("GetDomainsForNames")
                       .setParameterList("names", namesToQuery)
                       .list());

            if (dsFromQuery == null)
            {
                for (String name : namesToQuery)
                {
                    String cacheKey = name;
                    cacheDomainIdsByName.put(cacheKey, nonexistentDomain);
                }
            }
            else
            {
                // Every returned row goes into the result before the per-name cache entries are
                // decided.
                ds.addAll(dsFromQuery);

                for (String name : namesToQuery)
                {
                    Domain foundD = null;
                    for (Domain d : dsFromQuery)
                    {
                        // Only an exact equals match stores an id. A requested name with no exact
                        // match among the rows is cached as missing.
                        if (d.getName().equals(name))
                        {
                            foundD = d;
                            break;
                        }
                    }

                    String cacheKey = name;
                    // Each queried name gets an entry, found or not, so the next call answers it
                    // from the cache.
                    if (foundD == null)
                    {
                        cacheDomainIdsByName.put(cacheKey, nonexistentDomain);
                    }
                    else
                    {
                        Long dId = new Long(foundD.getPrimaryKey());
                        cacheDomainIdsByName.put(cacheKey, dId);
                    }
                }
            }
        }


        // An assertion that some assumption should be true about the result set.
        if (assertAllPresent && (ds.size() != names.size()))
        {
            Set<String> notFound = new HashSet<String>(names);

            Set<String> domainNames = new HashSet<String>();
            for (Domain d : ds)
            {
                domainNames.add(d.getName());
            }

            notFound.removeAll(domainNames);
            throw  new DomainUndefinedException("Domains " + notFound + " not found");
        }

        // Inheritance is filled only after the assert passes, so a failed assert does no
        // population work.
        if (retrieveInherited)
        {
            for (Domain d : ds)
            {
                retrieveInheritedForDomain(d, session);
            }
        }

        return ds;
    }

    /**
     * Retrieve a Domain by one of its EntityDef names.
     *
     * @param entityDefName The name of the entityDef.
     * @param session The Hibernate Session to use.
     * @param retrieveInherited To indicate whether inherited EntityDef, AttributeDef, and RelationDef columns should be populated.
     * @param assertPresent To indicate that an EntityDefUndefinedException should be thrown if the domain isn't found.
     * @return A Domain object.
     * @throws EntityDefUndefinedException
     */
    public Domain getDomainForEntityDefName(String entityDefName, Session session, boolean retrieveInherited, boolean assertPresent)
            throws EntityDefUndefinedException
    {
        // The name is matched case-insensitively below, but it is cached under the exact string
        // given.
        if (entityDefName == null || session == null)
        {
            throw new IllegalArgumentException();
        }

        Domain d = null;

        String cacheKey = entityDefName;
        if (cacheDomainIdsByEntityDefName.contains(cacheKey))
        {
            // This cache is keyed by EntityDef name, but its values are Domain ids.
            Long dId = cacheDomainIdsByEntityDefName.get(cacheKey);

            // Query for nonexistent domain.
            if (dId == nonexistentDomain)
            {
                d = null;
            }
            // Query for existing domain.
            else
            {
                d = (Domain)session.get(Domain.class, dId);

                // No retry here. d stays null, so this call reports the domain as missing, and
                // throws if assertPresent is set.
                if (d == null)
                {
                    // Something is wrong with the cache.
                    CacheManager.getInstance().invalidateAll();
                }
            }
        }
        else
        {
            // Load all domains and search their EntityDefs for the given name.
            Set<Domain> ds = getAllDomains(session, true);
            // On a miss, every domain is loaded with inherited fields populated, then scanned. The
            // break leaves only the inner loop. If several domains hold a matching EntityDef, the
            // last one in iteration order wins.
            for (Domain dTemp : ds)
            {
                Collection<EntityDef> eds = dTemp.getEntityDefsAsCollection();
                for (EntityDef ed : eds)
                {
                    // Case-insensitive match. "Foo" and "foo" become two cache entries that
                    // resolve to the same domain.
                    if (ed.getName().equalsIgnoreCase(entityDefName))
                    {
                        d = dTemp;
                        break;
                    }
                }
            }

            if (d == null)
            {
                cacheDomainIdsByEntityDefName.put(cacheKey, nonexistentDomain);
            }
            else
            {
                Long dId = new Long(d.getPrimaryKey());
                cacheDomainIdsByEntityDefName.put(cacheKey, dId);
            }
        }

        // An assertion that the Domain should exist
        if (assertPresent && (d == null))
        {
            throw new EntityDefUndefinedException("EntityDef " + entityDefName + " not found");
        }

        if (retrieveInherited)
        {
            // On the miss path the domain was already populated by getAllDomains(session, true),
            // and it is populated again here.
            retrieveInheritedForDomain(d, session);
        }
        
        return d;
    }

    /**
     * Fills inherited fields for every EntityDef of one domain. A null domain or a null EntityDef
     * collection does nothing, so callers may pass a missing result straight in.
     */
    private void retrieveInheritedForDomain(Domain d, Session session)
    {
        if (d == null)
        {
            return;
        }

        Collection<EntityDef> eds = d.getEntityDefsAsCollection();
        if ((null != eds))
        {
            // Iterate through the EntityDefs
            Iterator<EntityDef> edIter = eds.iterator();
            while (edIter.hasNext())
            {
                // Get an EntityDef
                EntityDef ed = edIter.next();
                populateInheritedFieldsForEntityDef(ed, session);
            }
        }
    }

    /**
     * Retrieve an EntityDef by name.
     *
     * @param name The name of the entityDef.
     * @param session The Hibernate Session to use.
     * @param retrieveInherited To indicate whether inherited AttributeDef and RelationDef columns should be populated.
     * @param assertPresent To indicate that an EntityDefUndefinedException should be thrown if the entityDef isn't found.
     * @return An EntityDef object.
     * @throws EntityDefUndefinedException
     */
    @Override
    public EntityDef getEntityDefForName(String name, Session session, boolean retrieveInherited, boolean assertPresent)
		    throws EntityDefUndefinedException
    {
        // The name and session must be non-null. An empty name is passed on to the cache and the
        // query unchanged.
        if (name == null || session == null)
        {
            throw new IllegalArgumentException();
        }

        EntityDef ed = null;

        String cacheKey = name;
        // This cache is shared with getEntityDefsForNames and with the superclass walks below. All
        // of them must resolve a name to the same id.
        if (cacheEntityDefIdsByName.contains(cacheKey))
        {
            Long edId = cacheEntityDefIdsByName.get(cacheKey);

            // Query for nonexistent EntityDef.
            if (edId == nonexistentEntityDef)
            {
                ed = null;
            }
            // Query for existing EntityDef.
            else
            {
                ed = (EntityDef)session.get(EntityDef.class, edId);

                if (ed == null)
                {
                    // Something is wrong with the cache.
                    CacheManager.getInstance().invalidateAll();
                    // The retry repeats the lookup with the same arguments. It ends only once
                    // invalidateAll has dropped the stale entry.
                    return getEntityDefForName(name, session, retrieveInherited, assertPresent);
                }
            }
        }
        else
        {
            // uniqueResult expects at most one EntityDef per name.
            ed = (EntityDef)session.getNamedQuery("GetEntityDefForName")
                                      .setString("name", name)
                                      .uniqueResult();

            if (ed == null)
            {
                // Unknown names are cached as missing, so superclass walks that hit a dangling
                // parent name don't requery.
                cacheEntityDefIdsByName.put(cacheKey, nonexistentEntityDef);
            }
            else
            {
                Long edId = new Long(ed.getPrimaryKey());
                cacheEntityDefIdsByName.put(cacheKey, edId);
            }
        }

        // An assertion that the EntityDef should exist
        if (assertPresent && (ed == null))
        {
            throw new EntityDefUndefinedException("EntityDef " + name + " not found");
        }

        if (retrieveInherited)
        {
            // This accepts null, so a missing EntityDef with assertPresent false returns null
            // without failing.
            populateInheritedFieldsForEntityDef(ed, session);
        }

        return ed;
    }

    /**
     * Retrieve EntityDefs by names.
     *
     * @param names A Set of entityDef names.
     * @param session The Hibernate Session to use.
     * @param retrieveInherited To indicate whether inherited EntityDef, AttributeDef, and RelationDef columns should be populated.
     * @param assertAllPresent To indicate that a EntityDefUndefinedException should be thrown if any of the entityDefs aren't found.
     * @return A Set of EntityDef objects.
     * @throws EntityDefUndefinedException
     */
    @Override
    public Set<EntityDef> getEntityDefsForNames(Set<String> names, Session session, boolean retrieveInherited, boolean assertAllPresent)
            throws EntityDefUndefinedException
    {
        // Same contract as getDomainsForNames: non-empty names and a session are required.
        if (names == null || names.isEmpty() || session == null)
        {
            throw new IllegalArgumentException();
        }

        Set<EntityDef> eds = new HashSet<EntityDef>();
        Set<String> namesToQuery = new HashSet<String>();

        for (String name : names)
        {
            String cacheKey = name;
            if (cacheEntityDefIdsByName.contains(cacheKey))
            {
                // A hit loads the EntityDef by its cached id. An id the Session can't find
                // triggers the invalidate-and-retry below.
                Long pedId = cacheEntityDefIdsByName.get(cacheKey);

                // Query for existing entityDef.  Nonexistent entityDef doesn't do anything.
                if (pedId != nonexistentEntityDef)
                {
                    EntityDef ed = (EntityDef)session.get(EntityDef.class, pedId);
                    if (ed == null)
                    {
                        // Something is wrong with the cache.
                        CacheManager.getInstance().invalidateAll();
                        // The retry restarts the whole batch from the first name.
                        return getEntityDefsForNames(names, session, retrieveInherited, assertAllPresent);
                    }

                    eds.add(ed);
                }
            }
            else
            {
                namesToQuery.add(name);
            }
        }

        if (namesToQuery.size() > 0)
        {
            // All uncached names are fetched together in one query.
            Set<EntityDef> edsFromQuery = new HashSet<EntityDef>(
                session.getNamedQuery("GetEntityDefsForNames")
                       .setParameterList("names", namesToQuery)
                       .list());

            if (edsFromQuery == null)
            {
                for (String name : namesToQuery)
                {
                    String cacheKey = name;
                    cacheEntityDefIdsByName.put(cacheKey, nonexistentEntityDef);
                }
            }
            else
            {
                eds.addAll(edsFromQuery);

                for (String name : namesToQuery)
                {
                    EntityDef foundEd = null;
                    for (EntityDef ed : edsFromQuery)
                    {
                        // Exact, case-sensitive match, just as the cache key is.
                        if (ed.getName().equals(name))
                        {
                            foundEd = ed;
                            break;
                        }
                    }

                    String cacheKey = name;
                    if (foundEd == null)
                    {
                        cacheEntityDefIdsByName.put(cacheKey, nonexistentEntityDef);
                    }
                    else
                    {
                        Long edId = new Long(foundEd.getPrimaryKey());
                        cacheEntityDefIdsByName.put(cacheKey, edId);
                    }
                }
            }
        }


        // An assertion that some assumption should be true about the result set.
        if (assertAllPresent && (eds.size() != names.size()))
        {
            Set<String> notFound = new HashSet<String>(names);

            Set<String> edNames = new HashSet<String>();
            for (EntityDef ed : eds)
            {
                edNames.add(ed.getName());
            }

            notFound.removeAll(edNames);
            throw  new EntityDefUndefinedException("EntityDefs " + notFound + " not found");
        }

        // Each returned EntityDef gets its inherited AttributeDefs and RelationDefs filled.
        if (retrieveInherited)
        {
            for (EntityDef ed : eds)
            {
                populateInheritedFieldsForEntityDef(ed, session);
            }
        }

        return eds;
    }

    /**
     * Retrieve the layers of EntityDef children for all the given EntityDef names.  Only get as few or
     * as many levels deep as the given recursionDepth indicates.  Pass recursionDepth of 0 to get all
     * levels possible.  All children are returned in one set, regardless of recursion depth.
     * <p/>
     * The children of each parent name are cached one level at a time.
     *
     * @param names The names of the parentDefs to get children for.
     * @param recursionDepth The number of levels to descend, or 0 for all levels.
     * @param session The Hibernate Session to use.
     * @return A Set of EntityDef objects.
     */
    @Override
    public Set<EntityDef> getEntityDefsForParentDefNames(Set<String> names, int recursionDepth, Session session)
    {
        // A negative depth is rejected. A depth of 0 means no limit.
        if ((names == null) || names.isEmpty() || (session == null) || (recursionDepth < 0))
        {
            throw new IllegalArgumentException();
        }


        // Track all children found throughout the recursion.  This is the result set.
        HashSet<EntityDef> returnDefs = new HashSet<EntityDef>();

        // Track the last level of recursion.  If empty, then return.
        HashSet<EntityDef> tempEntityDefs = new HashSet<EntityDef>();

        // With depth 0 the loop ends only when a level has no children. The parent names must form
        // no cycle, or it never stops. For example, depth 2 runs levels 0 and 1, which are
        // children and then grandchildren of names.
        for (int level=0; (recursionDepth == 0) || (level < recursionDepth); level++)
        {
            HashSet<String> tempDefNames = new HashSet<String>();
            // The given parent names themselves are never added to the result. Only their
            // descendants are.
            if (level == 0)
            {
                // Use the given set of parent names on the first pass.
                tempDefNames.addAll(names);
            }
            else
            {
                // On subsequent passes, use the names of the last level of children.
                tempDefNames.clear();
                // The next level's names must be read from tempEntityDefs before it is cleared
                // below. Reversing that order would end the walk after one level.
                for (EntityDef ed : tempEntityDefs)
                {
                    tempDefNames.add(ed.getName());
                }
            }

            // Track which ones to fetch from the database.
            Set<String> namesToQuery = new HashSet<String>();

            // Track which ones to append from the cache.
            Set<EntityDef> edsFromCache = new HashSet<EntityDef>();

            // Find out which ones are cached and which ones to query the database for caching.
            for (String name : tempDefNames)
            {
                String cacheKey = name;
                // This cache holds one level of children per parent name, not the whole subtree.
                if (cacheEntityDefIdsByParentName.contains(cacheKey))
                {
                    Set<Long> edIds = cacheEntityDefIdsByParentName.get(cacheKey);

                    // Query for nonexistent EntityDef children.  Do nothing.
                    if (edIds == nonexistentEntityDefSet)
                    {
                    }

                    // Query for existing entityDef children.  They go into the result set below.
                    else
                    {
                        for (Long edId : edIds)
                        {
                            EntityDef ed = (EntityDef)session.get(EntityDef.class, edId);
                            if (ed == null)
                            {
                                // Something is wrong with the cache.
                                CacheManager.getInstance().invalidateAll();
                                // The retry starts the traversal over from level 0 with the
                                // original arguments.
                                return getEntityDefsForParentDefNames(names, recursionDepth, session);
                            }

                            edsFromCache.add(ed);
                        }
                    }
                }
                else
                {
                    namesToQuery.add(name);
                }
            }

            // Empty list so new values can go in.
            tempEntityDefs.clear();

            // Query the database for the undiscovered EntityDefs and store them in the cache.
            if (namesToQuery.size() > 0)
            {
                // Query each parent separately so that its children can be cached under its own name.
                for (String name : namesToQuery)
                {
                    // Each parent is queried alone so its children can be cached under its own
                    // name.
                    Set<String> nameSet = new HashSet<String>();
                    nameSet.add(name);

                    Set<EntityDef> edsFromQuery = new HashSet<EntityDef>(
                        session.getNamedQuery("GetEntityDefsForParentDefNames")
                               .setParameterList("names", nameSet)
                               .list());

                    // Put each parent into the cache with its set of children.

                    String cacheKey = name;
                    // A leaf gets the shared empty marker, so later walks don't query it again.
                    if ((edsFromQuery == null) || edsFromQuery.isEmpty())
                    {
                        cacheEntityDefIdsByParentName.put(cacheKey, nonexistentEntityDefSet);
                    }
                    else
                    {
                        // Children from the query become part of the next level's parents.
                        tempEntityDefs.addAll(edsFromQuery);

                        Set<Long> edIds = new HashSet<Long>();
                        for (EntityDef ed : edsFromQuery)
                        {
                            Long edId = new Long(ed.getPrimaryKey());
                            edIds.add(edId);
                        }
                        cacheEntityDefIdsByParentName.put(cacheKey, edIds);
                    }
                }
            }

            // Add the entityDefs from the cache to join all the query information up.
            tempEntityDefs.addAll(edsFromCache);


            // Stop if there are no children for this level.  Otherwise, continue on processing.
            if (tempEntityDefs.size() == 0)
            {
                break;
            }

            // Add this level to the result set.
            returnDefs.addAll(tempEntityDefs);
        }


        // Whatever has been found so far should be in the result set.

        return returnDefs;
    }

    /**
     * Retrieve AttributeDefs by names.
     *
     * @param names A Set of attributeDef names.
     * @param session The Hibernate Session to use.
     * @param assertAllPresent To indicate that a AttributeDefUndefinedException should be thrown if any of the attributeDefs aren't found.
     * @return A Set of AttributeDef objects.
     * @throws AttributeDefUndefinedException
     */
    @Override
    public Set<AttributeDef> getAttributeDefsForNames(Set<String> names, Session session, boolean assertAllPresent)
		    throws AttributeDefUndefinedException
    {
        // Non-empty names and a session are required.
        if ((names == null) || names.isEmpty() || (session == null))
        {
            throw new IllegalArgumentException();
        }

        Set<AttributeDef> ads = new HashSet<AttributeDef>();
        Set<String> namesToQuery = new HashSet<String>();

        for (String name : names)
        {
            String cacheKey = name;
            // This cache is shared with getAttributeDefForName, so both queries must resolve a
            // name to the same id.
            if (cacheAttributeDefIdsByName.contains(cacheKey))
            {
                Long adId = cacheAttributeDefIdsByName.get(cacheKey);

                // Query for existing attributeDef.  Nonexistent attributeDef doesn't do anything.
                if (adId != nonexistentAttributeDef)
                {
                    AttributeDef ad = (AttributeDef)session.get(AttributeDef.class, adId);
                    if (ad == null)
                    {
                        // Something is wrong with the cache.
                        CacheManager.getInstance().invalidateAll();
                        // The retry restarts the whole batch from the first name.
                        return getAttributeDefsForNames(names, session, assertAllPresent);
                    }

                    ads.add(ad);
                }
            }
            else
            {
                namesToQuery.add(name);
            }
        }

        if (namesToQuery.size() > 0)
        {
            // All uncached names are fetched together in one query.
            Set<AttributeDef> adsFromQuery = new HashSet<AttributeDef>(
                session.getNamedQuery("GetAttributeDefsForNames")
                       .setParameterList("names", namesToQuery)
                       .list());

            if (adsFromQuery == null)
            {
                for (String name : namesToQuery)
                {
                    String cacheKey = name;
                    cacheAttributeDefIdsByName.put(cacheKey, nonexistentAttributeDef);
                }
            }
            else
            {
                ads.addAll(adsFromQuery);

                for (String name : namesToQuery)
                {
                    AttributeDef foundAd = null;
                    for (AttributeDef ad : adsFromQuery)
                    {
                        // Exact, case-sensitive match on the AttributeDef name.
                        if (ad.getName().equals(name))
                        {
                            foundAd = ad;
                            break;
                        }
                    }

                    String cacheKey = name;
                    if (foundAd == null)
                    {
                        // A requested name with no exact match among the rows is cached as
                        // missing.
                        cacheAttributeDefIdsByName.put(cacheKey, nonexistentAttributeDef);
                    }
                    else
                    {
                        Long adId = new Long(foundAd.getPrimaryKey());
                        cacheAttributeDefIdsByName.put(cacheKey, adId);
                    }
                }
            }
        }


        // An assertion that some assumption should be true about the result set.
        if (assertAllPresent && (ads.size() != names.size()))
        {
            Set<String> notFound = new HashSet<String>(names);

            Set<String> adNames = new HashSet<String>();
            for (AttributeDef ad : ads)
            {
                adNames.add(ad.getName());
            }

            notFound.removeAll(adNames);
            throw  new AttributeDefUndefinedException("AttributeDefs " + notFound + " not found");
        }

        return ads;
    }

    /**
     * Retrieve a single AttributeDef for a name.
     *
     * @param name The name of the AttributeDef.
     * @param session The Hibernate Session to use.
     * @param assertExists To indicate that a AttributeDefUndefinedException should be thrown if the attributeDef isn't found.
     * @return An AttributeDef object.
     * @throws AttributeDefUndefinedException
     */
    @Override
    public AttributeDef getAttributeDefForName(String name, Session session, boolean assertExists)
            throws AttributeDefUndefinedException
    {
        // A null name or session is rejected. An empty name is looked up like any other.
        if (name == null || session == null)
        {
            throw new IllegalArgumentException();
        }

        AttributeDef ad = null;

        String cacheKey = name;
        // The cache is shared with getAttributeDefsForNames. A miss here is filled by a different
        // named query.
        if (cacheAttributeDefIdsByName.contains(cacheKey))
        {
            Long adId = cacheAttributeDefIdsByName.get(cacheKey);

            // Query for nonexistent AttributeDef.
            if (adId == nonexistentAttributeDef)
            {
                ad = null;
            }
            // Query for existing AttributeDef.
            else
            {
                ad = (AttributeDef)session.get(AttributeDef.class, adId);

                if (ad == null)
                {
                    // Something is wrong with the cache.
                    CacheManager.getInstance().invalidateAll();
                    // The retry ends only once invalidateAll has dropped the stale entry.
                    return getAttributeDefForName(name, session, assertExists);
                }
            }
        }
        else
        {
            // uniqueResult expects at most one AttributeDef per name.
            ad = (AttributeDef)session.getNamedQuery("GetAttributeDefsForName")
                                      .setString("name", name)
                                      .uniqueResult();

            if (ad == null)
            {
                cacheAttributeDefIdsByName.put(cacheKey, nonexistentAttributeDef);
            }
            else
            {
                Long adId = new Long(ad.getPrimaryKey());
                cacheAttributeDefIdsByName.put(cacheKey, adId);
            }
        }

        // An assertion that some assumption should be true about the result set.
        if (assertExists && (ad == null))
        {
            throw new AttributeDefUndefinedException("AttributeDef " + name + " not found");
        }

        return ad;
    }

     /**
      * Retrieves all the non-inherited AttributeDefs for one or more EntityDefs
      *
      * @param names The names of the EntityDefs.
      * @param session The Hibernate Session to use.
      * @return A Set of AttributeDef objects for an EntityDef or EntityDefs.
      */
    @Override
    public Set<AttributeDef> getNonInheritedAttributeDefsForEntityDefNames (Set<String> names, Session session)
    {
        // Only names are checked here. The session is first used when a cached id is loaded or a
        // query runs.
        if ((names == null) || names.isEmpty())
        {
            throw new IllegalArgumentException();
        }

        Set<AttributeDef> ads = new HashSet<AttributeDef>();
        Set<String> namesToQuery = new HashSet<String>();

        for (String name : names)
        {
            String cacheKey = name;
            // The cache is keyed by EntityDef name and holds that EntityDef's own AttributeDef
            // ids.
            if (cacheAttributeDefIdsByEntityDefName.contains(cacheKey))
            {
                Set<Long> adIds = cacheAttributeDefIdsByEntityDefName.get(cacheKey);

                // Query for nonexistent attributeDefs.  Do nothing.
                if (adIds == nonexistentAttributeDefSet)
                {
                }

                // Query for existing attributeDefs.  They go into the result set below.
                else
                {
                    for (Long adId : adIds)
                    {
                        AttributeDef ad = (AttributeDef)session.get(AttributeDef.class, adId);
                        if (ad == null)
                        {
                            // Something is wrong with the cache.
                            CacheManager.getInstance().invalidateAll();
                            // The retry restarts the whole lookup with the same names.
                            return getNonInheritedAttributeDefsForEntityDefNames(names, session);
                        }

                        ads.add(ad);
                    }
                }
            }
            else
            {
                namesToQuery.add(name);
            }
        }

        if (namesToQuery.size() > 0)
        {
            // Each EntityDef is queried alone so its AttributeDef ids can be cached under its own
            // name.
            for (String name : namesToQuery)
            {
                Set<String> nameToQuery = new HashSet<String>();
                nameToQuery.add(name);

                Set<AttributeDef> adsFromQuery = new HashSet<AttributeDef>(
                    session.getNamedQuery("GetAttributeDefsForEntityDefNames")
                           .setParameterList("names", nameToQuery)
                           .list());

                String cacheKey = name;
                // An EntityDef with no AttributeDefs is cached as the shared empty marker and
                // skipped on later calls.
                if ((adsFromQuery == null) || adsFromQuery.isEmpty())
                {
                    cacheAttributeDefIdsByEntityDefName.put(cacheKey, nonexistentAttributeDefSet);
                }
                else
                {
                    ads.addAll(adsFromQuery);

                    Set<Long> adIds = new HashSet<Long>();
                    for (AttributeDef ad : adsFromQuery)
                    {
                        Long adId = new Long(ad.getPrimaryKey());
                        adIds.add(adId);
                    }
                    cacheAttributeDefIdsByEntityDefName.put(cacheKey, adIds);
                }
            }
        }


        return ads;
    }

    /**
     * Retrieve RelationDefs by names.
     *
     * @param names A Set of relationDef names.
     * @param session The Hibernate Session to use.
     * @param assertAllPresent To indicate that a RelationDefUndefinedException should be thrown if any of the relationDefs aren't found.
     * @return A Set of RelationDef objects.
     * @throws RelationDefUndefinedException
     */
    @Override
    public Set<RelationDef> getRelationDefsForNames(Set<String> names, Session session, boolean assertAllPresent)
            throws RelationDefUndefinedException
    {
        if ((names == null) || names.isEmpty() || (session == null) )
        {
            throw new IllegalArgumentException();
        }

        Set<RelationDef> rds = new HashSet<RelationDef>();
        Set<String> namesToQuery = new HashSet<String>();

        for (String name : names)
        {
            String cacheKey = name;
            // This cache is shared with getRelationDefForName.
            if (cacheRelationDefIdsByName.contains(cacheKey))
            {
                Long rdId = cacheRelationDefIdsByName.get(cacheKey);

                // Query for existing relationDef.  Nonexistent relationDef doesn't do anything.
                if (rdId != nonexistentRelationDef)
                {
                    RelationDef rd = (RelationDef)session.get(RelationDef.class, rdId);
                    if (rd == null)
                    {
                        // Something is wrong with the cache.
                        CacheManager.getInstance().invalidateAll();
                        // The retry restarts the whole batch from the first name.
                        return getRelationDefsForNames(names, session, assertAllPresent);
                    }

                    rds.add(rd);
                }
            }
            else
            {
                namesToQuery.add(name);
            }
        }

        if (namesToQuery.size() > 0)
        {
            // All uncached names are fetched together in one query.
            Set<RelationDef> rdsFromQuery = new HashSet<RelationDef>(
                session.getNamedQuery("GetRelationDefsForNames")
                       .setParameterList("names", namesToQuery)
                       .list());

            if (rdsFromQuery == null)
            {
                for (String name : namesToQuery)
                {
                    String cacheKey = name;
                    cacheRelationDefIdsByName.put(cacheKey, nonexistentRelationDef);
                }
            }
            else
            {
                rds.addAll(rdsFromQuery);

                for (String name : namesToQuery)
                {
                    RelationDef foundRd = null;
                    for (RelationDef rd : rdsFromQuery)
                    {
                        // RelationDefs are matched and reported by getRelationName, not getName.
                        if (rd.getRelationName().equals(name))
                        {
                            foundRd = rd;
                            break;
                        }
                    }

                    String cacheKey = name;
                    if (foundRd == null)
                    {
                        // A requested name with no exact match is cached as missing.
                        cacheRelationDefIdsByName.put(cacheKey, nonexistentRelationDef);
                    }
                    else
                    {
                        Long rdId = new Long(foundRd.getPrimaryKey());
                        cacheRelationDefIdsByName.put(cacheKey, rdId);
                    }
                }
            }
        }


        // An assertion that some assumption should be true about the result set.
        if (assertAllPresent && (rds.size() != names.size()))
        {
            Set<String> notFound = new HashSet<String>(names);

            Set<String> rdNames = new HashSet<String>();
            for (RelationDef rd : rds)
            {
                rdNames.add(rd.getRelationName());
            }

            notFound.removeAll(rdNames);
            throw  new RelationDefUndefinedException("RelationDefs " + notFound + " not found");
        }

        return rds;
    }

    /**
     * Retrieves a RelationDef by name.
     *
     * @param name The name of the RelationDef.
     * @param session The Hibernate Session to use.
     * @param assertExists To indicate that a RelationDefUndefinedException should be thrown if the relationDef isn't found.
     * @return A RelationDef object.
     * @throws RelationDefUndefinedException
     */
    @Override
    public RelationDef getRelationDefForName(String name, Session session, boolean assertExists)
            throws RelationDefUndefinedException
    {
        // A null name or session is rejected.
        if (name == null || session == null)
        {
            throw new IllegalArgumentException();
        }

        RelationDef rd = null;

        String cacheKey = name;
        // The cache is shared with getRelationDefsForNames. A miss here is filled by a different
        // named query.
        if (cacheRelationDefIdsByName.contains(cacheKey))
        {
            Long rdId = cacheRelationDefIdsByName.get(cacheKey);

            // Query for nonexistent RelationDef.
            if (rdId == nonexistentRelationDef)
            {
                rd = null;
            }
            // Query for existing RelationDef.
            else
            {
                rd = (RelationDef)session.get(RelationDef.class, rdId);

                if (rd == null)
                {
                    // Something is wrong with the cache.
                    CacheManager.getInstance().invalidateAll();
                    // The retry ends only once invalidateAll has dropped the stale entry.
                    return getRelationDefForName(name, session, assertExists);
                }
            }
        }
        else
        {
            // uniqueResult expects at most one RelationDef per name.
            rd = (RelationDef)session.getNamedQuery("GetRelationDefsForName")
                                     .setString("name", name)
                                     .uniqueResult();

            if (rd == null)
            {
                cacheRelationDefIdsByName.put(cacheKey, nonexistentRelationDef);
            }
            else
            {
                Long rdId = new Long(rd.getPrimaryKey());
                cacheRelationDefIdsByName.put(cacheKey, rdId);
            }
        }

        // An assertion that some assumption should be true about the result set.
        if (assertExists && (rd == null))
        {
            throw new RelationDefUndefinedException("RelationDef " + name + " not found");
        }

        return rd;
    }

     /**
      * Retrieves all the non-inherited RelationDefs for one or more EntityDefs
      *
      * @param names The names of the source EntityDefs.
      * @param session The Hibernate Session to use.
      * @return A Set of RelationDef objects for an EntityDef or EntityDefs.
      */
    @Override
    public Set<RelationDef> getNonInheritedRelationDefsForEntityDefNames (Set<String> names, Session session)
    {
        // Only names are checked. The session is first used when loading or querying.
        if ((names == null) || names.isEmpty())
        {
            throw new IllegalArgumentException();
        }

        Set<RelationDef> rds = new HashSet<RelationDef>();
        Set<String> namesToQuery = new HashSet<String>();

        for (String name : names)
        {
            String cacheKey = name;
            // The cache is keyed by source EntityDef name and holds only RelationDefs declared on
            // that EntityDef.
            if (cacheRelationDefIdsBySourceEntityDefName.contains(cacheKey))
            {
                Set<Long> rdIds = cacheRelationDefIdsBySourceEntityDefName.get(cacheKey);

                // Query for nonexistent relationDefs.  Do nothing.
                if (rdIds == nonexistentRelationDefSet)
                {
                }

                // Query for existing relationDefs.  They go into the result set below.
                else
                {
                    for (Long rdId : rdIds)
                    {
                        RelationDef rd = (RelationDef)session.get(RelationDef.class, rdId);
                        if (rd == null)
                        {
                            // Something is wrong with the cache.
                            CacheManager.getInstance().invalidateAll();
                            // The retry restarts the whole lookup with the same names.
                            return getNonInheritedRelationDefsForEntityDefNames(names, session);
                        }

                        rds.add(rd);
                    }
                }
            }
            else
            {
                namesToQuery.add(name);
            }
        }

        if (namesToQuery.size() > 0)
        {
            // Each source is queried alone so its RelationDef ids can be cached under its own
            // name.
            for (String name : namesToQuery)
            {
                Set<String> nameToQuery = new HashSet<String>();
                nameToQuery.add(name);

                Set<RelationDef> rdsFromQuery = new HashSet<RelationDef>(
                    session.getNamedQuery("GetRelationDefsForSourceEntityDefNames")
                           .setParameterList("names", nameToQuery)
                           .list());

                String cacheKey = name;
                // A source with no RelationDefs is cached as the shared empty marker.
                if ((rdsFromQuery == null) || rdsFromQuery.isEmpty())
                {
                    cacheRelationDefIdsBySourceEntityDefName.put(cacheKey, nonexistentRelationDefSet);
                }
                else
                {
                    rds.addAll(rdsFromQuery);

                    Set<Long> rdIds = new HashSet<Long>();
                    for (RelationDef rd : rdsFromQuery)
                    {
                        Long rdId = new Long(rd.getPrimaryKey());
                        rdIds.add(rdId);
                    }
                    cacheRelationDefIdsBySourceEntityDefName.put(cacheKey, rdIds);
                }
            }
        }


        return rds;
    }
    /**
     * Finds RelationDefs that target the given EntityDefs or any of their ancestors. A relation
     * aimed at a superclass also applies to its subclasses.
     */
    public Set<RelationDef> getRelationDefsForTargetEntityDefNames(Set<String> names, Session session)
    {
        if ((names == null || names.isEmpty()))
        {
            throw new IllegalArgumentException();
        }

        // Get all the superclass EntityDef names and add those names to the set
        Set<String> allNames = new HashSet<String>();
        // The original names are kept alongside their ancestors' names.
        allNames.addAll(names);

        for (String name : names)
        {
            // Each name's ancestors are found separately. A name shared by several chains is added
            // only once, because allNames is a set.
            Set<EntityDef> superClasses = findAllSuperclasses(name, session);
            if ( superClasses != null )
            {
                for ( EntityDef superClass : superClasses )
                {
                    allNames.add(superClass.getName());
                }
            }

        }

        // The expanded name set goes to the per-name target cache, so each ancestor's relations
        // are cached under its own name.
        return getNonInheritedRelationDefsForTargetEntityDefNames (allNames, session);
    }

     /**
      * Retrieves all the non-inherited target RelationDefs for one or more EntityDefs
      *
      * @param names The names of the target EntityDefs.
      * @param session The Hibernate Session to use.
      * @return A Set of RelationDef objects for an EntityDef or EntityDefs.
      */
    @Override
    public Set<RelationDef> getNonInheritedRelationDefsForTargetEntityDefNames (Set<String> names, Session session)
    {
        // Only names are checked. The session is first used when loading or querying.
        if ((names == null) || names.isEmpty())
        {
            throw new IllegalArgumentException();
        }

        Set<RelationDef> rds = new HashSet<RelationDef>();
        Set<String> namesToQuery = new HashSet<String>();

        for (String name : names)
        {
            String cacheKey = name;
            // The cache is keyed by target EntityDef name and holds only relations aimed directly
            // at that name.
            if (cacheRelationDefIdsByTargetEntityDefName.contains(cacheKey))
            {
                Set<Long> rdIds = cacheRelationDefIdsByTargetEntityDefName.get(cacheKey);

                // Query for nonexistent relationDefs.  Do nothing.
                if (rdIds == nonexistentRelationDefSet)
                {
                }

                // Query for existing relationDefs.  They go into the result set below.
                else
                {
                    for (Long rdId : rdIds)
                    {
                        RelationDef rd = (RelationDef)session.get(RelationDef.class, rdId);
                        if (rd == null)
                        {
                            // Something is wrong with the cache.
                            CacheManager.getInstance().invalidateAll();
                            // The retry restarts the whole lookup with the same names.
                            return getNonInheritedRelationDefsForTargetEntityDefNames(names, session);
                        }

                        rds.add(rd);
                    }
                }
            }
            else
            {
                namesToQuery.add(name);
            }
        }

        if (namesToQuery.size() > 0)
        {
            // Each target is queried alone so its RelationDef ids can be cached under its own
            // name.
            for (String name : namesToQuery)
            {
                Set<String> nameToQuery = new HashSet<String>();
                nameToQuery.add(name);

                Set<RelationDef> rdsFromQuery = new HashSet<RelationDef>(
                    session.getNamedQuery("GetRelationDefsForTargetEntityDefNames")
                           .setParameterList("names", nameToQuery)
                           .list());

                String cacheKey = name;
                // A target no relation points to is cached as the shared empty marker.
                if ((rdsFromQuery == null) || rdsFromQuery.isEmpty())
                {
                    cacheRelationDefIdsByTargetEntityDefName.put(cacheKey, nonexistentRelationDefSet);
                }
                else
                {
                    rds.addAll(rdsFromQuery);

                    Set<Long> rdIds = new HashSet<Long>();
                    for (RelationDef rd : rdsFromQuery)
                    {
                        Long rdId = new Long(rd.getPrimaryKey());
                        rdIds.add(rdId);
                    }
                    cacheRelationDefIdsByTargetEntityDefName.put(cacheKey, rdIds);
                }
            }
        }


        return rds;
    }


    /**
     * Descendants come from the level-by-level parent walk. The walk is capped at 100 levels, so
     * it ends even when parent names loop.
     */
    @Override
    public Set<EntityDef> findAllSubclasses(String entDefName, Session session) throws HibernateException
    {
        // An empty name is rejected here, while findAllSuperclasses(String) returns an empty set
        // for it.
        if ((null == entDefName) || entDefName.equals("") || (null == session))
        {
            throw new IllegalArgumentException();
        }

        Set<String> names = new HashSet<String>();
        names.add(entDefName);

        return getEntityDefsForParentDefNames(names, 100, session);
    }

    @Override
    public Set<EntityDef> findAllSuperclasses(String entDefName, Session session) throws HibernateException
    {
        // A null or empty name means no ancestors, so an empty set is returned instead of
        // throwing.
        if ((null == entDefName) || entDefName.equals(""))
        {
            return new HashSet<EntityDef>();
        }

	    EntityDef ed;
	    try
	    {
		    // With assertPresent false, getEntityDefForName returns null for an unknown name
		    // rather than throwing.
		    ed = getEntityDefForName(entDefName, session, false, false);
	    }
	    catch (EntityDefUndefinedException edue)
	    {
		    ed = null;
	    }

	    if (null == ed)
	    {
		    return new HashSet<EntityDef>();
	    }

	    return findAllSuperclasses(ed, session);
    }

    @Override
    public Set<EntityDef> findAllSuperclasses(EntityDef ed, Session session) throws HibernateException
    {
        // Climbs parent links one level at a time. The chain must end at a def with no parent. The
        // set gives no order and does not stop a cycle, so parent names that loop never finish.
        Set<EntityDef> result = new HashSet<EntityDef>();

        // The starting EntityDef itself is never in the result.
        EntityDef parent = findSuperclass(ed, session);

        while (null != parent)
        {
            result.add(parent);
            parent = findSuperclass(parent, session);
        }

        return result;
    }


    @Override
    public EntityDef findSuperclass(EntityDef ed, Session session) throws HibernateException
    {
        // A null or empty parent name marks a root EntityDef. ed itself must be non-null.
        if ((null == ed.getParentDef()) || ed.getParentDef().equals(""))
        {
            return null;
        }
        
	    try
	    {
            // A parent name with no EntityDef comes back null, which ends the chain as if this
            // were a root.
            return getEntityDefForName(ed.getParentDef(),session, false, false);
	    }
	    catch (EntityDefUndefinedException edue)
	    {
		    return null;
	    }
    }

    @Override
    public EntityDef findSuperclass(String name, Session session) throws HibernateException
    {
        // Unlike findAllSuperclasses(String), a null or empty name is rejected here.
        if ((null == name) || name.equals("") || (null == session))
        {
            throw new IllegalArgumentException();
        }
	    EntityDef ed;

	    try
	    {
		    ed = getEntityDefForName(name, session, false, false);
	    }
	    catch (EntityDefUndefinedException edue)
	    {
		    ed = null;
	    }

	    // An unknown name yields null rather than an exception.
	    if (null == ed)
        {
            return null;
        }
        return findSuperclass(ed, session);
    }


    /**
     * Populates the inherited AttributeDef and RelationDef lists of an EntityDef from all its superclasses.
     */
    public void populateInheritedFieldsForEntityDef(EntityDef ed, Session session)
    {
        // A null parent name means a root, so nothing is inherited. An empty parent name gets past
        // this check, and the superclass walk then finds no ancestors.
        if ((null == ed) || (null == ed.getParentDef()))
        {
            return;
        }

        // Ancestors come back as an unordered set. Inherited AttributeDefs and RelationDefs are
        // appended in no defined nearest-first order.
        Set<EntityDef> supers = findAllSuperclasses(ed, session);

        if (null != supers)
        {
            Iterator<EntityDef> edIter = supers.iterator();
            while (edIter.hasNext())
            {
                EntityDef edTemp = edIter.next();
                // Each ancestor's own AttributeDefs and RelationDefs are added. That ancestor's
                // inherited lists are not consulted, since every ancestor is already in supers.
                Collection<AttributeDef> ads = edTemp.getAttributeDefsAsCollection();
                ed.addInheritedAttributeDefs(ads);
                ed.addInheritedRelationDefs(edTemp.getRelationDefsAsCollection());
            }
        }
    }
}

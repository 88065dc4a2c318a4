package dalveza.esp.db.persistor.hibernate.common;

import dalveza.esp.core.db.QueryOptions;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.db.persistor.QueryIF;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.dto.Relation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Runs entity queries on the current session and returns detached copies shaped by the return
 * template. Options: sort on the GUIDs or on one attribute's value, a page, and case-insensitive
 * attribute matching.
 */
public class HibernateQuery extends HibernateAbstractSubinterface implements QueryIF
{
	public HibernateQuery(PersistorIF persistor)
	{
		super(persistor);
	}

	@SuppressWarnings("unchecked")
	public Entity[] queryForEntities(QueryTerm queryTerm, Entity returnTemplate, Attribute[] options, Credentials creds)
		throws PersistenceException
	{
		HibernateQueryBuilder builder = (HibernateQueryBuilder) persistor.getQueryBuilderIF(getCurrentSession());
		boolean caseSensitive = !"false".equalsIgnoreCase(option(options, QueryOptions.caseSensitive));
		List<Entity> found = builder.buildQuery(queryTerm, caseSensitive, creds).list();

		List<Entity> entities = new ArrayList<Entity>(found);
		if ("true".equalsIgnoreCase(option(options, QueryOptions.sortGuidsOpt)))
		{
			Collections.sort(entities, new Comparator<Entity>()
			{
				public int compare(Entity e1, Entity e2)
				{
					return e1.getGUID().compareTo(e2.getGUID());
				}
			});
		}
		final String ascending = option(options, QueryOptions.sortAttrAscOpt);
		final String descending = option(options, QueryOptions.sortAttrDesOpt);
		if (ascending != null || descending != null)
		{
			Collections.sort(entities, new Comparator<Entity>()
			{
				public int compare(Entity e1, Entity e2)
				{
					String name = ascending != null ? ascending : descending;
					String v1 = e1.getAttributeValueString(name);
					String v2 = e2.getAttributeValueString(name);
					int c = v1 == null ? (v2 == null ? 0 : -1) : (v2 == null ? 1 : v1.compareTo(v2));
					return ascending != null ? c : -c;
				}
			});
		}
		String offset = option(options, QueryOptions.pageOffsetOpt);
		String size = option(options, QueryOptions.pageSizeOpt);
		int from = offset == null ? 0 : Math.min(Integer.parseInt(offset), entities.size());
		int to = size == null ? entities.size() : Math.min(from + Integer.parseInt(size), entities.size());

		Entity[] result = new Entity[to - from];
		for (int i = from; i < to; i++)
		{
			result[i - from] = applyTemplate(entities.get(i), returnTemplate);
		}
		return result;
	}

	private static String option(Attribute[] options, String name)
	{
		if (options != null)
		{
			for (Attribute option : options)
			{
				if (name.equals(option.getName()))
				{
					return option.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * A copy of the stored entity with the attributes and relations the template names ("*" for
	 * all); a null template asks for everything.
	 */
	public static Entity applyTemplate(Entity stored, Entity template)
	{
		Entity copy = new Entity();
		copy.setGUID(stored.getGUID());
		copy.setEntityDef(stored.getEntityDef());
		copy.setVersion(stored.getVersion());
		if (stored.getAttributesAsCollection() != null)
		{
			for (Attribute attr : stored.getAttributesAsCollection())
			{
				if (template == null || wanted(template.getAttributesAsCollection(), attr.getName()))
				{
					copy.addAttribute(new Attribute(attr.getName(), attr.getValue()));
				}
			}
		}
		if (stored.getRelationsAsCollection() != null)
		{
			for (Relation rel : stored.getRelationsAsCollection())
			{
				if (template == null || wantedRelation(template.getRelationsAsCollection(), rel.getName()))
				{
					Relation relCopy = new Relation(rel);
					relCopy.putSourceEntity(copy);
					copy.addRelation(relCopy);
				}
			}
		}
		return copy;
	}

	private static boolean wanted(Iterable<Attribute> names, String name)
	{
		if (names != null)
		{
			for (Attribute a : names)
			{
				if (Query.ALL.equals(a.getName()) || a.getName().equals(name))
				{
					return true;
				}
			}
		}
		return false;
	}

	private static boolean wantedRelation(Iterable<Relation> names, String name)
	{
		if (names != null)
		{
			for (Relation r : names)
			{
				if (Query.ALL.equals(r.getName()) || r.getName().equals(name))
				{
					return true;
				}
			}
		}
		return false;
	}
}

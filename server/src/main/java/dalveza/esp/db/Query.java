/*
 * Builds nested QueryTerm trees for one entity def through a chained API. Terms go into the
 * innermost open group. and() pushes a new group, and end() pops it and adds it as a single AND
 * term to the group below. toQueryTerm returns the root, and the static makeReturnTemplate builds
 * Entity templates naming what a query should return.
 */
package dalveza.esp.db;

import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.dto.Relation;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Builds a QueryTerm for one entity def, e.g.
 * <code>new Query("esp.user").eq("esp.user.shortname", "admin").toQueryTerm()</code>.
 * and() opens a group whose terms must all hold, end() closes it.
 */
public class Query
{
	/** A return template attribute or relation of this name asks for all of them. */
	public static final String ALL = "*";

	private String defName;

	/** The open groups; the first holds the root terms. */
	private LinkedList<List<QueryTerm>> groups = new LinkedList<List<QueryTerm>>();

	public Query(String defName)
	{
		this.defName = defName;
		// The root group always exists, so add and toQueryTerm can use getLast and getFirst
		// without checks.
		groups.add(new ArrayList<QueryTerm>());
	}

	public Query allEntities()
	{
		return add("query.criterion.entity.all-entities", null, null);
	}

	public Query guids(String[] guids)
	{
		return add("query.criterion.entity.guids", null, guids);
	}

	public Query eq(String attrName, String value)
	{
		return add("query.criterion.attribute.value-eq", attrName, new String[] { value });
	}

	/**
	 * The targets of relName relations whose source is sourceGuid.
	 */
	public Query relationTargets(String relName, String sourceGuid)
	{
		return add("query.criterion.relation.targets", relName, new String[] { sourceGuid });
	}

	/**
	 * The sources of relName relations whose target is targetGuid.
	 */
	public Query relationSources(String relName, String targetGuid)
	{
		return add("query.criterion.relation.sources", relName, new String[] { targetGuid });
	}

	public Query and()
	{
		// Each and() needs a matching end(); toQueryTerm reads only the root group, so terms in a
		// group that is still open are left out.
		groups.addLast(new ArrayList<QueryTerm>());
		return this;
	}

	public Query end()
	{
		// Example: eq(a).and().eq(b).eq(c).end() leaves the root with two terms, eq(a) and
		// AND(eq(b), eq(c)).
		List<QueryTerm> group = groups.removeLast();
		groups.getLast().add(andOf(group));
		return this;
	}

	/**
	 * Several root terms are joined by AND.
	 */
	public QueryTerm toQueryTerm()
	{
		List<QueryTerm> root = groups.getFirst();
		// A single root term is returned as it is; with no terms, an AND over an empty array is
		// returned.
		return root.size() == 1 ? root.get(0) : andOf(root);
	}

	private Query add(String operator, String criteriaDefName, String[] values)
	{
		groups.getLast().add(new QueryTerm(operator, criteriaDefName, defName, values));
		return this;
	}

	private QueryTerm andOf(List<QueryTerm> terms)
	{
		// Every term carries defName, so all criteria in one Query refer to the same entity def.
		return new QueryTerm("query.operator.AND", null, defName, terms.toArray(new QueryTerm[terms.size()]));
	}

	/**
	 * A template that returns all attributes and/or all relations, or just the GUIDs.
	 */
	public static Entity makeReturnTemplate(boolean attributes, boolean relations)
	{
		// makeReturnTemplate(true, false) yields a template with one attribute named "*" and no
		// relations.
		return makeReturnTemplate(attributes ? new String[] { ALL } : null,
		                          relations ? new String[] { ALL } : null);
	}

	/**
	 * A template that returns the named attributes and relations; either array may be null.
	 */
	public static Entity makeReturnTemplate(String[] attributeNames, String[] relationNames)
	{
		Entity template = new Entity();
		if (attributeNames != null)
		{
			for (String name : attributeNames)
			{
				// Only names are set on the template's attributes and relations.
				template.addAttribute(new Attribute(name, ""));
			}
		}
		if (relationNames != null)
		{
			for (String name : relationNames)
			{
				Relation relation = new Relation();
				relation.setName(name);
				template.addRelation(relation);
			}
		}
		return template;
	}
}

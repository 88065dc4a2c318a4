package dalveza.esp.db.persistor.hibernate.common;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.db.persistor.QueryBuilderIF;
import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.EntityDef;
import dalveza.esp.dto.QueryTerm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Turns a QueryTerm tree into one HQL query over the stored entities. A term with an entity def
 * name matches entities of that def and of its subclasses.
 */
public class HibernateQueryBuilder extends HibernateAbstractSubinterface implements QueryBuilderIF
{
	private static final String ATTRIBUTE_PREFIX = "query.criterion.attribute.";

	private Session session;
	private List<Object> params;
	private int aliases;
	private boolean caseSensitive;
	private Credentials creds;
	private Map<String, Set<String>> defNames;

	public HibernateQueryBuilder(PersistorIF persistor)
	{
		super(persistor);
	}

	public void setSession(Session session)
	{
		this.session = session;
	}

	/**
	 * The query for the entities that match the term, in no given order.
	 */
	public Query buildQuery(QueryTerm term, boolean caseSensitive, Credentials creds) throws PersistenceException
	{
		this.params = new ArrayList<Object>();
		this.aliases = 0;
		this.caseSensitive = caseSensitive;
		this.creds = creds;
		this.defNames = new HashMap<String, Set<String>>();
		String where = condition(term, "e");
		Query query = session.createQuery("select e from Entity e where " + where);
		for (int i = 0; i < params.size(); i++)
		{
			Object value = params.get(i);
			if (value instanceof Set)
			{
				query.setParameterList("p" + i, (Set<?>) value);
			}
			else
			{
				query.setParameter("p" + i, value);
			}
		}
		return query;
	}

	private String condition(QueryTerm term, String x) throws PersistenceException
	{
		String op = term.getOperator();
		String name = term.getCriteriaDefName();
		String[] values = term.getValues() == null ? new String[0] : term.getValues();
		QueryTerm[] subs = term.getSubqueries() == null ? new QueryTerm[0] : term.getSubqueries();
		String cond;
		if ("query.operator.AND".equals(op) || "query.operator.OR".equals(op))
		{
			String join = op.endsWith("AND") ? " and " : " or ";
			StringBuilder sb = new StringBuilder("(");
			for (int i = 0; i < subs.length; i++)
			{
				sb.append(i == 0 ? "" : join).append(condition(subs[i], x));
			}
			cond = sb.append(")").toString();
		}
		else if ("query.operator.NOT-IN".equals(op))
		{
			cond = "(" + condition(subs[0], x) + " and not " + condition(subs[1], x) + ")";
		}
		else if ("query.criterion.entity.all-entities".equals(op))
		{
			cond = "1 = 1";
		}
		else if ("query.criterion.entity.guids".equals(op))
		{
			cond = x + ".guid in (:" + param(new HashSet<String>(Arrays.asList(values))) + ")";
		}
		else if ("query.criterion.entity.defname".equals(op))
		{
			cond = x + ".entityDef in (:" + param(defAndSubclasses(name)) + ")";
		}
		else if (op.startsWith("query.criterion.relation."))
		{
			String y = alias();
			String r = alias();
			String guids = op.endsWith(".with-subquery") ? subquery(subs[0]) : ":" + param(new HashSet<String>(Arrays.asList(values)));
			boolean anyGuid = !op.endsWith(".with-subquery") && values.length == 0;
			if (op.startsWith("query.criterion.relation.sources"))
			{
				cond = x + ".id in (select " + y + ".id from Entity " + y + " join " + y + ".relations " + r
					+ " where " + r + ".name = :" + param(name)
					+ (anyGuid ? "" : " and " + r + ".targetEntityGuid in (" + guids + ")") + ")";
			}
			else
			{
				cond = x + ".guid in (select " + r + ".targetEntityGuid from Entity " + y + " join " + y + ".relations " + r
					+ " where " + r + ".name = :" + param(name)
					+ (anyGuid ? "" : " and " + y + ".guid in (" + guids + ")") + ")";
			}
		}
		else if (op.startsWith(ATTRIBUTE_PREFIX))
		{
			String kind = op.substring(ATTRIBUTE_PREFIX.length());
			String y = alias();
			String a = alias();
			String has = "(select " + y + ".id from Entity " + y + " join " + y + ".attributes " + a
				+ " where " + a + ".name = :" + param(name);
			if ("null-value".equals(kind))
			{
				cond = x + ".id not in " + has + ")";
			}
			else if ("non-null-value".equals(kind))
			{
				cond = x + ".id in " + has + ")";
			}
			else
			{
				cond = x + ".id in " + has + " and " + compare(kind, a + ".value", values[0]) + ")";
			}
		}
		else
		{
			throw new IllegalQuerySyntaxException("Unknown query operator " + op);
		}
		if (term.getEntityDefName() != null && !"query.criterion.entity.guids".equals(op))
		{
			cond = "(" + x + ".entityDef in (:" + param(defAndSubclasses(term.getEntityDefName())) + ") and " + cond + ")";
		}
		return cond;
	}

	private String compare(String kind, String column, String value) throws PersistenceException
	{
		String lhs = caseSensitive ? column : "lower(" + column + ")";
		String v = caseSensitive || value == null ? value : value.toLowerCase();
		String escaped = v == null ? "" : v.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
		if ("value-eq".equals(kind)) return lhs + " = :" + param(v);
		if ("value-neq".equals(kind)) return lhs + " <> :" + param(v);
		if ("value-lt".equals(kind)) return lhs + " < :" + param(v);
		if ("value-gt".equals(kind)) return lhs + " > :" + param(v);
		if ("value-le".equals(kind)) return lhs + " <= :" + param(v);
		if ("value-ge".equals(kind)) return lhs + " >= :" + param(v);
		String not = kind.startsWith("value-not-") ? " not" : "";
		String pattern;
		if (kind.endsWith("contains")) pattern = "%" + escaped + "%";
		else if (kind.endsWith("starts-with")) pattern = escaped + "%";
		else if (kind.endsWith("ends-with")) pattern = "%" + escaped;
		else throw new IllegalQuerySyntaxException("Unknown attribute criterion " + kind);
		return lhs + not + " like :" + param(pattern) + " escape '\\'";
	}

	private String subquery(QueryTerm term) throws PersistenceException
	{
		String s = alias();
		return "select " + s + ".guid from Entity " + s + " where " + condition(term, s);
	}

	private Set<String> defAndSubclasses(String defName) throws PersistenceException
	{
		Set<String> names = defNames.get(defName);
		if (names == null)
		{
			names = new HashSet<String>();
			names.add(defName);
			for (EntityDef def : persistor.getDefsIF().findAllSubclasses(defName, creds))
			{
				names.add(def.getName());
			}
			defNames.put(defName, names);
		}
		return names;
	}

	private String param(Object value)
	{
		params.add(value);
		return "p" + (params.size() - 1);
	}

	private String alias()
	{
		return "q" + (aliases++);
	}
}

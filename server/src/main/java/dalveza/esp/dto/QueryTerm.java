/*
 * Models a query as a tree of serializable terms that JAXB binds, with operator and def names as
 * XML attributes and values and subqueries as nested content. The four- and five-argument
 * constructors all funnel into the full one, leaving the unused array null, and toString renders
 * the whole tree by recursing through toXML.
 */
package dalveza.esp.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * One node of a query: an operator (e.g. "query.criterion.attribute.value-eq" or
 * "query.operator.AND"), the def it tests (attribute or relation def name), the entity def it
 * returns, its values and its subqueries. QueryTermValidator holds the rules for each operator.
 */
public class QueryTerm implements Serializable {

	private static final long serialVersionUID = 1L;

	private String operator;
	private String criteriaDefName;
	private String entityDefName;
	/**
	 * Arrays are stored as passed, not copied, so a caller that later changes its array changes
	 * this term too.
	 */
	private String[] values;
	private QueryTerm[] subqueries;

	/** For SOAP binding. */
	public QueryTerm() {
	}

	public QueryTerm(String operator, String criteriaDefName, String entityDefName, String[] values) {
		this(operator, criteriaDefName, entityDefName, values, null);
	}

	public QueryTerm(String operator, String criteriaDefName, String entityDefName, QueryTerm[] subqueries) {
		this(operator, criteriaDefName, entityDefName, null, subqueries);
	}

	public QueryTerm(String operator, String criteriaDefName, String entityDefName, String[] values, QueryTerm[] subqueries) {
		this.operator = operator;
		this.criteriaDefName = criteriaDefName;
		this.entityDefName = entityDefName;
		this.values = values;
		this.subqueries = subqueries;
	}

	@XmlAttribute
	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	@XmlAttribute
	public String getCriteriaDefName() {
		return criteriaDefName;
	}

	public void setCriteriaDefName(String criteriaDefName) {
		this.criteriaDefName = criteriaDefName;
	}

	@XmlAttribute
	public String getEntityDefName() {
		return entityDefName;
	}

	public void setEntityDefName(String entityDefName) {
		this.entityDefName = entityDefName;
	}

	public String[] getValues() {
		return values;
	}

	public void setValues(String[] values) {
		this.values = values;
	}

	public QueryTerm[] getSubqueries() {
		return subqueries;
	}

	public void setSubqueries(QueryTerm[] subqueries) {
		this.subqueries = subqueries;
	}

	@Override
	public String toString() {
		return toXML(0);
	}

	/**
	 * Makes an xml-fragment representation of this term and its subqueries, each level indented
	 * one more tab.
	 * @param numTabs The number of tab stops the content should be indented
	 */
	public String toXML(int numTabs) {
		StringBuffer tabs = new StringBuffer();
		for (int tab = 0; tab < numTabs; tab++) {
			tabs.append('\t');
		}
		StringBuffer sb = new StringBuffer();
		// The operator attribute is always written, as the text null when no operator is set,
		// while the two def-name attributes are left out when null.
		sb.append(tabs).append("<query-term operator=\"").append(operator).append("\"");
		if (criteriaDefName != null) {
			sb.append(" criteria-defname=\"").append(criteriaDefName).append("\"");
		}
		if (entityDefName != null) {
			sb.append(" entity-defname=\"").append(entityDefName).append("\"");
		}
		sb.append(">\n");
		if (values != null) {
			for (String value : values) {
				sb.append(tabs).append("\t<value>").append(value).append("</value>\n");
			}
		}
		if (subqueries != null) {
			for (QueryTerm subquery : subqueries) {
				// A null entry in subqueries becomes an empty query-term element one level deeper,
				// so the number of children is kept. For an AND term at level 0 with subqueries
				// {t, null}, the output is the opening tag, then t.toXML(1), then a tab and
				// <query-term/>, then the closing tag.
				sb.append(subquery == null ? tabs + "\t<query-term/>\n" : subquery.toXML(numTabs + 1));
			}
		}
		sb.append(tabs).append("</query-term>\n");
		return sb.toString();
	}
}

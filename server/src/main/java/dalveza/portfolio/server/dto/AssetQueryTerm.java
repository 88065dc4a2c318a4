/*
 * Represents one node of a query tree: an operator, an optional field name, string values and
 * child terms, which toXml writes out with the Simple XML framework. The static validate walks the
 * tree recursively from the top. It checks every field name against the definitions map and the
 * shape each operator needs. assetsById is allowed only at the top and needs values; the null
 * checks need a field and no values; and/or need subqueries; every other operator needs a field
 * and exactly one value. MAX_QUERY_DEPTH caps the nesting.
 */
package dalveza.portfolio.server.dto;

import dalveza.esp.util.FileUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.PortfolioLog;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

// Serialized with the Simple framework, so entities must be default-constructable.
@Root
public class AssetQueryTerm implements Serializable {

	private static final long serialVersionUID = 749566446619277498L;
	 
	/**
	 * The top term is checked at depth 0 and each child one deeper, so a term at depth 11, the
	 * twelfth level, fails validation.
	 */
	private static final int MAX_QUERY_DEPTH = 10;
	
	@Element
	private QueryOperator operator;
	
	@Element(required=false)
	private String fieldName;
	
	/**
	 * Defaults to an empty list, but the constructor and setValues turn a null array into null,
	 * and getValues then returns null.
	 */
	@ElementList
	private List<String> values = new ArrayList<String>();
	
	/**
	 * Whenever it is non-null this is a growable ArrayList, so addSubquery can append to it;
	 * getSubqueries hands back a copy as an array.
	 */
	@ElementList(required=false)
	private List<AssetQueryTerm> subqueries = new ArrayList<AssetQueryTerm>();
	
	public AssetQueryTerm() {}
	
	/**
	 * Values use Arrays.asList, a fixed-size list backed by the caller's array, so later writes to
	 * that array show through. Subqueries are copied into a growable list. A null array leaves
	 * the list null.
	 */
	public AssetQueryTerm(QueryOperator operator, String fieldName, String[] values, AssetQueryTerm[] subqueries) {
		this.operator = operator;
		this.fieldName = fieldName;
		if (null == values) this.values = null;
		else this.values = Arrays.asList(values);
		
		if (null == subqueries) this.subqueries = null;
		else this.subqueries = new ArrayList<AssetQueryTerm>(Arrays.asList(subqueries));
	}
	
	@XmlElement(nillable=true, required=true)
	public String getFieldName() {
		return this.fieldName;
	}

	public void setFieldName(String defName) {
		this.fieldName = defName;
	}

	@XmlElement(nillable=true, required=true)
	public QueryOperator getOperator() {
		return this.operator;
	}

	public void setOperator(QueryOperator operator) {
		this.operator = operator;
	}

	@XmlElement(nillable=true, required=false)
	public AssetQueryTerm[] getSubqueries() {
		if (subqueries == null) {
			return null;
		}
		return subqueries.toArray(new AssetQueryTerm[0]);
	}

	public void setSubqueries(AssetQueryTerm[] subqueries) {
		if (null == subqueries) this.subqueries = null;
		else this.subqueries = new ArrayList<AssetQueryTerm>(Arrays.asList(subqueries));
	}

	/**
	 * A null list counts as zero subqueries.
	 */
	public int numberOfSubqueries() {
		return subqueries == null ? 0 : subqueries.size();
	}

	@XmlElement(nillable=true, required=false)
	public String[] getValues() {
		if (values == null) {
			return null;
		}
		return values.toArray(new String[0]);
	}

	public void setValues(String[] values) {
		if (null == values) this.values = null;
		else this.values = Arrays.asList(values);
	}

	/**
	 * Creates the list on demand when the constructor or setSubqueries left it null.
	 */
	public void addSubquery(AssetQueryTerm qt) {
		if (subqueries == null) {
			subqueries = new ArrayList<AssetQueryTerm>();
		}
		subqueries.add(qt);
	}

	/**
	 * Returns null for a null term. Any Simple serialization error becomes a DamEspException with
	 * UnexpectedError, and the writer is closed on every path.
	 */
	public static String toXml(AssetQueryTerm qt) throws DamEspException {
		if (null == qt) return null;
		
		StringWriter sw = null;
		try {
			sw = new StringWriter();
			Serializer serializer = new Persister();
			serializer.write(qt, sw);
			return sw.getBuffer().toString();
		}
		catch (Exception e) {
			throw new DamEspException(FaultCode.UnexpectedError, "Error getting string for savedFind");
		}
		finally {
			FileUtils.closeResource(sw);
		}
	}

	public static void validate(AssetQueryTerm queryTerm, Map<String, FieldDefinition> defs) throws DamEspException {
	
		validate(queryTerm, defs, true, 0);
	}
	
	/**
	 * The public overload passes depth 0 and isTopLevel true. Every recursive call passes false,
	 * so only the root term counts as top level.
	 */
	private static void validate(AssetQueryTerm queryTerm, Map<String, FieldDefinition> defs, boolean isTopLevel, int depth) throws DamEspException {
		
		// A null term, at the top or as a child, passes with no checks.
		if (null == queryTerm) return; // queryTerm can be null
		
		// A missing or empty defs map is logged and reported as UnexpectedError rather than a
		// client error, since no field name could be checked.
		if (null == defs || 0 == defs.size()) {
			// We have no fields to query against?
			PortfolioLog.error("Attempt to validate an assetQuery with no defs passed in");
			throw new DamEspException(FaultCode.UnexpectedError, "Internal error validating assetQuery.");
		}
		
		if (depth > MAX_QUERY_DEPTH) {
			// We have gone too far, validation fails
			throw new DamEspException (FaultCode.InvalidParameters, "The maximum supported query depth is " + MAX_QUERY_DEPTH);
		}
		// Incremented before recursion, so each child is checked one level deeper than its parent.
		depth++;
		
		// Whenever a field name is present, it must be defined, whatever the operator. Whether an
		// operator allows a name at all is checked in the branches below.
		if (null != defs && 0 < defs.size() && null != queryTerm.getFieldName()) {
			// validate field name
			String fieldName = queryTerm.getFieldName();
			FieldDefinition fd = defs.get(fieldName);
			if (null == fd) {
				throw new DamEspException(FaultCode.InvalidParameters, "Field definition for queryTerm fieldName '" + fieldName + "' not found.");
			}
		}
		
		// Example: a top-level term with values ["a1","a2"], no field name and no subqueries
		// passes. The same term nested under operatorAnd fails.
		if (QueryOperator.assetsById == queryTerm.getOperator()) {
			// we must be the topLevel subquery
			if (false == isTopLevel) {
				throw new DamEspException(FaultCode.InvalidParameters, queryTerm.getOperator() + " operator can only be used at the top level of a queryTerm.");
			}
			// we must have values
			if (null == queryTerm.getValues() || 0 == queryTerm.getValues().length) {
				throw new DamEspException(FaultCode.InvalidParameters, queryTerm.getOperator() + " operator requires at least 1 value.");
			}
			// we must NOT have subqueries
			if (null != queryTerm.getSubqueries() && 0 < queryTerm.getSubqueries().length) {
				throw new DamEspException(FaultCode.InvalidParameters, queryTerm.getOperator() + " operator does not support subqueries.");
			}
			// we must NOT have a fieldName
			if (null != queryTerm.getFieldName()) {
				throw new DamEspException(FaultCode.InvalidParameters, queryTerm.getOperator() + " operator does not support fieldName.");
			}			
		}
		else if ((QueryOperator.notNullValue == queryTerm.getOperator())
				|| (QueryOperator.nullValue == queryTerm.getOperator())) {
			
			if (null != queryTerm.getValues() && 0 < queryTerm.getValues().length) {
				throw new DamEspException(FaultCode.InvalidParameters, queryTerm.getOperator() + " operator does not support values.");
			}
			if (null != queryTerm.getSubqueries() && 0 < queryTerm.getSubqueries().length) {
				throw new DamEspException(FaultCode.InvalidParameters, queryTerm.getOperator() + " operator does not support subqueries.");
			}
			if (null == queryTerm.getFieldName()) {
				throw new DamEspException(FaultCode.InvalidParameters, "fieldName is required for " + queryTerm.getOperator() + " operator.");
			}
		}
		else if (isLogicalOperator(queryTerm.getOperator())) {
			if (null != queryTerm.getFieldName()) {
				throw new DamEspException(FaultCode.InvalidParameters, queryTerm.getOperator() + " operator does not support fieldName.");
			}
			if (null != queryTerm.getValues() && 0 < queryTerm.getValues().length) {
				throw new DamEspException(FaultCode.InvalidParameters, queryTerm.getOperator() + " operator does not support values.");
			}
			// Fewer than two subqueries fails at any level; only the message differs.
			if (null == queryTerm.getSubqueries() || 2 > queryTerm.getSubqueries().length) {
				if (isTopLevel) {
					throw new DamEspException(FaultCode.InvalidParameters, queryTerm.getOperator() + " operator at the top level requires at least 2 subqueries.");
				}
				else {
					throw new DamEspException(FaultCode.InvalidParameters, queryTerm.getOperator() + " operator requires exactly 2 subqueries.");
				}
			}
			
			// more than 2 subqueries are allowed only at the top level, and only if the subqueries are not logical operators
			if (2 < queryTerm.getSubqueries().length) {
				if (!isTopLevel) {
					throw new DamEspException(FaultCode.InvalidParameters, "logical operators must have exactly 2 subqueries.");
				}
				// Example: a top-level operatorOr with three plain field terms passes, but fails
				// here if one of the three is operatorAnd. A top-level term with exactly two
				// subqueries may still nest logical ones.
				if (containsLogicalOperators(queryTerm.getSubqueries())) {
					throw new DamEspException(FaultCode.InvalidParameters, "Top level logical operators with more than 2 subqueries, cannot use logical operators for the subqueries.");
				}
				for (AssetQueryTerm aqt : queryTerm.getSubqueries()) {
					AssetQueryTerm.validate(aqt, defs, false, depth);
				}
			}
			else {
				// now, validate the subqueries
				for (AssetQueryTerm aqt : queryTerm.getSubqueries()) {
					// Recursion passes isTopLevel as false. Nested logical terms are therefore
					// held to exactly two subqueries.
					AssetQueryTerm.validate(aqt, defs, false, depth);
				}
			}
		}
		else {
			// all other operators must have exactly one value and a fieldName and no subqueries
			if (null == queryTerm.getValues() || 0 == queryTerm.getValues().length || 1 < queryTerm.getValues().length) {
				// size holds the real count for the message, or 0 when values is null; e.g. two
				// values give "received: 2".
				int size = 0;
				if (null != queryTerm.getValues()) {
					size = queryTerm.getValues().length;
				}
				throw new DamEspException(FaultCode.InvalidParameters, queryTerm.getOperator() + " operator requires exactly one value, received: " + size);
			}
			
			if (null != queryTerm.getSubqueries() && 0 < queryTerm.getSubqueries().length) {
				throw new DamEspException(FaultCode.InvalidParameters, queryTerm.getOperator() + " operator does not support subqueries.");
			}
			
			if (null == queryTerm.getFieldName()) {
				throw new DamEspException(FaultCode.InvalidParameters, "fieldName is required for " + queryTerm.getOperator() + " operator.");
			}
		}
	}
	
	/**
	 * Only operatorAnd and operatorOr count as logical; null gives false.
	 */
	public static boolean isLogicalOperator(QueryOperator op) {
		return ((QueryOperator.operatorAnd == op) || (QueryOperator.operatorOr == op));
	}
	
	/**
	 * True for nullValue and notNullValue, the two operators that validate requires to have a
	 * field name and no values.
	 */
	public static boolean isNullOperator(QueryOperator op) {
		return (QueryOperator.nullValue == op || QueryOperator.notNullValue == op);
	}
	
	/**
	 * Returns false for a null array. It is called only for top-level logical terms with more than
	 * two subqueries.
	 */
	private static boolean containsLogicalOperators(AssetQueryTerm[] queries) {
		if (null != queries) {
			for (AssetQueryTerm aqt : queries) {
				if (isLogicalOperator(aqt.getOperator())) return true;
			}
		}
		return false;
	}
}

/*
 * Describes one requested edit to a field's values: the field name, the action to apply, the
 * values it targets and the values it supplies. validate checks the action against a
 * FieldDefinition, rejecting add or append on the wrong kind of field and any missing values. It
 * also normalizes the new values in place through FieldDefinition.normalizeAndValidateValue. When
 * the field accepts predefined values only, each normalized value must match one of them, and the
 * values are loaded through DB when the definition arrives without them. The append helpers build
 * the value arrays one entry at a time, and equals compares two changes field by field and element
 * by element.
 */
package dalveza.portfolio.server.dto;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DateUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FieldValuesChange implements Serializable {

	private static final long serialVersionUID = 6137962971487856189L;


	private String fieldName;
	private FieldValuesChangeAction action;
	private String existingValues[];
	private String newValues[];

	public FieldValuesChange()
	{
	}

	public FieldValuesChange(String fieldName, FieldValuesChangeAction action, String existingValues[], String newValues[])
	{
		this.fieldName = fieldName;
		this.action = action;
		this.existingValues = existingValues;
		this.newValues = newValues;
	}

	/**
	 * Null-safe equality: two nulls count as equal, and a null never equals a non-null value.
	 */
	private boolean areEqual(Object o1, Object o2)
	{
		if (o1 == null)
			return o2 == null ? true : false;
		else
			return o1.equals(o2);
	}

	/**
	 * Takes a FieldValuesChange rather than Object, so it is an overload that equals(Object)
	 * callers such as collection lookups do not reach. Existing values match only if both arrays
	 * are null, or both have the same length and equal elements in order; for example {"a"}
	 * against {"a","b"} gives false.
	 */
	public boolean equals(FieldValuesChange o)
	{
		boolean result;
		result = areEqual(fieldName, o.fieldName);
		if (result) {
			result = areEqual(action, o.action);
		}
		if (result) {
			if (null != existingValues && null != o.existingValues) {
				if (existingValues.length == o.existingValues.length) {
					int i = 0;
					for (String s : existingValues) {
						result = areEqual(s, o.existingValues[i++]);
						if (!result)
							break;
					}
				}
				else {
					result = false;
				}
			}
			else {
				if (null == existingValues && null == o.existingValues) {
					result = true;
				}
				else {
					result = false;
				}
			}
		}
		// New values go through the same rule in three steps: null on both sides, then equal
		// lengths, then equal elements; the length check makes the loop bound safe for both
		// arrays.
		if (result) {
			if (newValues == null)
				result = o.newValues == null;
			else
				result = o.newValues != null;
		}
		if (result && newValues != null) {
			result = newValues.length == o.newValues.length;
		}
		if (result && newValues != null) {
			int i = 0;
			while (i < o.newValues.length && result) {
				result = areEqual(newValues[i], o.newValues[i]);
				i++;
			}
		}
		return result;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String pn) {
		fieldName = pn;
	}

	public FieldValuesChangeAction getAction() {
		return action;
	}

	public void setAction(FieldValuesChangeAction action) {
		this.action = action;
	}

	public String[] getExistingValues() {
		return existingValues;
	}

	public void setExistingValues(String ev[]) {
		existingValues = ev;
	}

	public String[] getNewValues() {
		return newValues;
	}

	public void setNewValues(String nvs[]) {
		newValues = nvs;
	}

	/**
	 * Builds a new array one slot longer and puts v last, treating a null array as empty;
	 * appending "x" to null gives {"x"}. The old array is left as it was, and the callers store
	 * the new one through the setter.
	 */
	private static String[] appendToArray(String v, String array[])
	{
		String result[] = null;
		if (array == null) {
			result = new String[1];
			result[0] = v;
		}
		else {
			result = new String[array.length + 1];
			for (int i = 0; i < array.length; ++i)
				result[i] = array[i];
			result[array.length] = v;
		}
		return result;
	}

    public void appendNewValue(String nv)
	{
		setNewValues(appendToArray(nv, getNewValues()));
	}

    public void appendExistingValue(String ev)
	{
		setExistingValues(appendToArray(ev, getExistingValues()));
	}

	/**
	 * A value of 10 or 19 characters matches any predefined value that begins with it. Any other
	 * length is parsed on both sides with DateUtils.stringToDate and matches only if both parse to
	 * equal Dates, so an unparseable value gives false.
	 */
	private static boolean compareDateTimeStrings(String value, String predefValue)
	{
		boolean result = false;
		if (value.length() == 19 || value.length() == 10) {
			result = predefValue.startsWith(value);
		}
		else {
			Date d1 = DateUtils.stringToDate(value);
			Date d2 = DateUtils.stringToDate(predefValue);
			if ((d1 != null) && (d2 != null))
				result = d1.equals(d2);
		}
		return result;
	}

	/**
	 * Runs only for fields that accept predefined values only, and throws a plain Exception when
	 * no predefined value matches. Date-time fields match through compareDateTimeStrings; all
	 * other types match case-insensitively, so "red" matches "Red".
	 */
	private void checkValueForPredefinedValues(FieldDefinition fieldDef, String norm) throws Exception
	{
		// it this is only allow predefined values field, make sure the new value is in the
		// predefined values list
		if (fieldDef.getUsePredefinedOnly()) {
			boolean found = false;
			List<String> predefValues = getPredefinedValuesForFieldDef(fieldDef);
			// An empty or null list means the definition carries no predefined values in this
			// request, so they are loaded through DB using a one-element set. Any failure there is
			// rethrown as DamEspException with UnexpectedError.
			if (predefValues == null || predefValues.isEmpty()) {
				// we have a field def but it isn't populated with all it's data in this request
				// so go fetch the data
				try {
					Set<FieldDefinition> fieldDefsToPopulate = new HashSet<FieldDefinition>();
					fieldDefsToPopulate.add(fieldDef);
					new DB().populatePredefinedValues(fieldDefsToPopulate, false);
					// since we just added one element, it should be visible in a new iterator
					Iterator<FieldDefinition> i = fieldDefsToPopulate.iterator();
					// The set holds only the definition added above, so this reads the predefined
					// values back from that element after the database call.
					if (i.hasNext()) {
						FieldDefinition populatedFD = i.next();
						predefValues = getPredefinedValuesForFieldDef(populatedFD);
					}
				}
				catch (Exception e) {
					throw new DamEspException(FaultCode.UnexpectedError,
							"unable to retrieve predefined values from database", e);
				}
			}
			for (String predefVal : predefValues) {
				if (fieldDef.getType() == FieldDefinition.TYPE_DATETIME) {
					found = compareDateTimeStrings(norm, predefVal);
				}
				else {
					if (norm.equalsIgnoreCase(predefVal))
						found = true;
				}
				if (found)
					break;
			}
			if (!found) {
				throw new Exception("New value '" + norm + "' not in predefined values list");
			}
		}
	}

	/**
	 * Hierarchical fields contribute every value string from their nested predefined values,
	 * flattened into one list; other fields use the flat predefined list.
	 */
	private List<String> getPredefinedValuesForFieldDef(FieldDefinition fieldDef)
	{
		if (fieldDef.isHierarchical()) {
			return fieldDef.getAllValueStringsForNestedPredefinedValues();
		}
		else {
			return fieldDef.getPredefinedValues();
		}
	}

	/*
	 * Given a String[] of field values, normalizes them and checks them against the field definition
	 * The array is updated in place with the normalized values
	 */
	private void checkAndUpdateValuesForFieldDef(FieldDefinition fieldDef, String values[]) throws Exception
	{
		// Each value is normalized before the predefined check, so the check sees the normalized
		// form. The result is written back into the passed array, which is the object's own
		// newValues array, so validate changes the stored values. For example, "007" on a number
		// field becomes "7".
		for (int i = 0; i < values.length; ++i) {
			String s = values[i];
			String norm = fieldDef.normalizeAndValidateValue(s);
			checkValueForPredefinedValues(fieldDef, norm);
			values[i] = norm;
		}
	}

	/**
	 * Checks this change against fieldDef and normalizes its new values; it throws a plain
	 * Exception with a message on the first rule broken.
	 */
	public void validate(FieldDefinition fieldDef) throws Exception
	{
		FieldValuesChangeAction action = null;
        try {
			action = getAction();
        }
        catch (Exception e) {
            throw new Exception("unknown action");
        }
		if (action == null)
			throw new Exception("action is null");

		// Add needs a multivalued field and at least one new value.
		if (action == FieldValuesChangeAction.add) {
			if (!fieldDef.isMultivalued()) {
				throw new Exception("add action on single-valued field");
			}
			String newValues[] = getNewValues();
			if (newValues == null || newValues.length == 0)
				throw new Exception("no values specified for add action");
			checkAndUpdateValuesForFieldDef(fieldDef, newValues);
		}
		else if (action == FieldValuesChangeAction.replaceAllValues) {
			String newValues[] = getNewValues();
			if (newValues == null || newValues.length == 0)
				throw new Exception("no values specified for replace-all-values action");
			// A single-valued field takes exactly one replacement value here, since zero values
			// were rejected just above.
			if (!fieldDef.isMultivalued() && newValues.length > 1)
				throw new Exception("more than one new value specified for single-valued field");
			checkAndUpdateValuesForFieldDef(fieldDef, newValues);
		}
		else if (action == FieldValuesChangeAction.replace) {
			// Replace accepts an empty existing-values array; only null is rejected.
			String existingValues[] = getExistingValues();
			if (existingValues == null)
				throw new Exception("no existing values specified for replace action");
			String newValues[] = getNewValues();
			if (newValues == null || newValues.length == 0)
				throw new Exception("no new values specified for replace action");
			if (!fieldDef.isMultivalued() && newValues.length > 1)
				throw new Exception("more than one new value specified for single-valued field");
			checkAndUpdateValuesForFieldDef(fieldDef, newValues);
		}
		else if (action == FieldValuesChangeAction.delete) {
			// Delete checks only that existing values are given; they are not normalized or
			// matched against the field definition.
			String existingValues[] = getExistingValues();
			if (existingValues == null)
				throw new Exception("no existing values specified for delete action");
		}
		else if (action == FieldValuesChangeAction.deleteAllValues) {
		}
		else if (action == FieldValuesChangeAction.append) {
			String newValues[] = getNewValues();
			if (newValues == null || newValues.length == 0)
				throw new Exception("no new values specified for append action");
			// Append applies only to single-valued string or text-block fields; its new values are
			// not normalized or checked against predefined values.
			if (fieldDef.getType() != FieldDefinition.TYPE_STRING && fieldDef.getType() != FieldDefinition.TYPE_TEXTBLOCK)
				throw new Exception("append action on non-string or non-text-block field");
			if (fieldDef.isMultivalued())
				throw new Exception("append action on multivalued field");
		}
	}
}

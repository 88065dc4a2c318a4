package dalveza.portfolio.server.dto;

import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DateUtils;

import java.io.Serializable;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

/**
 * Describes one metadata field. The TYPE_ constants below select how values are validated and
 * normalized.
 */
public class FieldDefinition implements Serializable {

    private static final long serialVersionUID = -4268592652161951350L;

    public static final int TYPE_STRING = 0;
    public static final int TYPE_NUMBER = 1;
    public static final int TYPE_DECIMAL = 2;
    public static final int TYPE_DATETIME = 3;
    public static final int TYPE_URL = 4;
    public static final int TYPE_TEXTBLOCK = 5;
    public static final int TYPE_PICTURE = 6;
    public static final int TYPE_BOOLEAN = 7;
    /**
     * This value falls to the default branch of normalizeAndValidateValue and is rejected there.
     */
    public static final int TYPE_UNKNOWN = 99;

    private String systemName = null;
    private String internalName = null;
    private List<Attribute> localizedNames = new ArrayList<Attribute>();
    private int type = FieldDefinition.TYPE_STRING;
    private boolean isMultivalued = false;
    private boolean isSortable = false;
    private boolean isSearchable = false;
    private boolean isSystem = false;
    private boolean hasPredefinedValues = false;
    private boolean isHierarchical = false;
    private List<String> predefinedValues = null;
    private List<NestedValue> nestedPredefinedValues = null;
    private boolean usePredefinedOnly = false;
    private boolean isEmbeddable = false;
    private boolean showTime_ = false;

    /**
     * Starts with empty lists so their getters return non-null until a setter passes null.
     */
    public FieldDefinition()
    {
        predefinedValues = new ArrayList<String>();
        nestedPredefinedValues = new ArrayList<NestedValue>();
        defaultValues = new ArrayList<String>();
    }

    public String getSystemName()
    {
        return systemName;
    }

    public void setSystemName(String name)
    {
        this.systemName = name;
    }

    public void setInternalName(String name)
    {
        this.internalName = name;
    }

    public String getInternalName()
    {
        return internalName;
    }

    public List<Attribute> getLocalizedNames()
    {
        return localizedNames;
    }

    public void setLocalizedNames(List<Attribute> localizedNames)
    {
        this.localizedNames = localizedNames;
    }

    public int getType()
    {
        return this.type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public boolean isMultivalued()
    {
        return this.isMultivalued;
    }

    public void setMultivalued(boolean isMultivalued)
    {
        this.isMultivalued = isMultivalued;
    }

    public boolean isSortable()
    {
        return this.isSortable;
    }

    public void setSortable(boolean isSortable)
    {
        this.isSortable = isSortable;
    }

    public boolean isSearchable()
    {
        return this.isSearchable;
    }

    public void setSearchable(boolean isSearchable)
    {
        this.isSearchable = isSearchable;
    }

    public void setHasPredefinedValues(boolean v)
    {
        hasPredefinedValues = v;
    }

    public boolean getHasPredefinedValues()
    {
        return hasPredefinedValues;
    }

    public List<String> getPredefinedValues()
    {
        return predefinedValues;
    }

    public void setPredefinedValues(List<String> predefinedValues)
    {
        this.predefinedValues = predefinedValues;
    }

    public List<NestedValue> getNestedPredefinedValues()
    {
        return nestedPredefinedValues;
    }

    public void setNestedPredefinedValues(List<NestedValue> nestedPredefinedValues)
    {
        this.nestedPredefinedValues = nestedPredefinedValues;
    }

    public boolean isHierarchical()
    {
        return isHierarchical;
    }

    public void setHierarchical(boolean isHierarchical)
    {
        this.isHierarchical = isHierarchical;
    }

    /**
     * Flattens every nested tree into one list. A null or empty nested list gives an empty result.
     */
    public List<String> getAllValueStringsForNestedPredefinedValues()
    {
        List<String> values = new ArrayList<String>();
        if (null != nestedPredefinedValues) {
            for (NestedValue nv : nestedPredefinedValues) {
                values.addAll(NestedValue.getAllValueStringsForNestedValue(nv));
            }
        }
        return values;
    }

    public boolean getUsePredefinedOnly()
    {
        return usePredefinedOnly;
    }

    public void setUsePredefinedOnly(boolean v)
    {
        usePredefinedOnly = v;
    }

    public boolean isEmbeddable()
    {
        return isEmbeddable;
    }

    public void setEmbeddable(boolean v)
    {
        isEmbeddable = v;
    }

    public boolean getShowTime()
    {
        return showTime_;
    }

    public void setShowTime(boolean v)
    {
        showTime_ = v;
    }


    /**
     * Maximum allowed length for a value, if any
     * Defaults to 0
     */
    private int maxLength;

    /**
     * Number of digits after the decimal point for decimal fields
     * Defaults to 0
     */
    private int precision;

    /**
     * @return the maxLength
     */
    public int getMaxLength()
    {
        return maxLength;
    }

    /**
     * @param maxLength the maxLength to set
     */
    public void setMaxLength(int maxLength)
    {
        this.maxLength = maxLength;
    }

    /**
     * @return the precision
     */
    public int getPrecision()
    {
        return precision;
    }

    /**
     * @param precision the precision to set
     */
    public void setPrecision(int precision)
    {
        this.precision = precision;
    }


    /**
     * Specifies the id for the field
     * Null when not specified.
     */
    private String id;

    public String getId()
    {
        return this.id;
    }

    public void setId(String newId)
    {
        this.id = newId;
    }

    /**
     * Builds a new list on each call, so callers may change it freely.
     */
    public static ArrayList<String> dateTimeFieldsToShowLocalTime()
    {
        ArrayList<String> fields = new ArrayList<String>();
        fields.add("Cataloged");
        fields.add("Created");
        fields.add("Last Modified");
        fields.add("Last Updated");
        return fields;
    }

    public static ArrayList<String> dateTimeFieldsThatShowSeconds()
    {
        ArrayList<String> fields = new ArrayList<String>();
        fields.add("Cataloged");
        fields.add("Created");
        fields.add("Last Modified");
        fields.add("Last Updated");
        return fields;
    }


    /**
     * List of default values for the field
     * Entries must be valid for the defined field type
     * Defaults to an empty list
     */
    private List<String> defaultValues;

    public List<String> getDefaultValues() { return defaultValues; }
    public void setDefaultValues(List<String> defaultValues)
    {
        this.defaultValues = defaultValues;
    }


    public boolean isSystem() {
        return isSystem;
    }

    public void setIsSystem(boolean isSystem) {
        this.isSystem = isSystem;
    }


    /**
     * Takes a string representation of a field value, verifies that it is valid for its type,
     * and returns a normalized version of it.
     * <p>
     * Normalization includes:
     * 1. Rounding off decimal values with decimal points
     * 2. Removing leading zeros from number values
     *
     * @param fieldDef   Field definition of the field whose value is being validated
     * @param val        String representation of the value
     * @return A normalized version of the value if they are valid
     * @throws DamEspException If the passed in string is illegal in any way
     */
    public static String normalizeAndValidateValue(FieldDefinition fieldDef, String val)
            throws DamEspException
    {
        // Null is rejected for every type. An empty string is accepted only for URL fields.
        if (val == null) {
            throw new DamEspException(FaultCode.InvalidParameters,
                    "value for field " + fieldDef.getSystemName() + " is null ");
        }
        else if (fieldDef.type != FieldDefinition.TYPE_URL && val.isEmpty()) {
            throw new DamEspException(FaultCode.InvalidParameters,
                    "value for field " + fieldDef.getSystemName() + " is empty ");
        }

        boolean isValid = true; // innocent until proven guilty
        switch(fieldDef.getType()) {
            case FieldDefinition.TYPE_STRING:
                break;
            case FieldDefinition.TYPE_NUMBER:
                try {
                    // Long.valueOf rejects fractions and values outside the long range. Those
                    // failures are caught below and reported as invalid.
                    long l = Long.valueOf(val);
                    // Round-tripping through long canonicalizes the text: "007" and "+7" both
                    // become "7".
                    val = new Long(l).toString(); // remove leading zeros
                } catch (Exception e) {
                    isValid = false;
                }
                break;
            case FieldDefinition.TYPE_DECIMAL:
                try {
                    // Rounds to the field's precision. With precision 2, "1.005" parses to a
                    // double just below 1.005 and may format as "1.0", because trailing digits
                    // after the first are optional.
                    val = formatDecimalValue(Double.valueOf(val), getDecimalFormatForFieldDefinition(fieldDef));
                } catch (Exception e) {
                    isValid = false;
                }
                break;
            case FieldDefinition.TYPE_DATETIME:
                // Dates are only checked here. The original string is returned unchanged.
                if (null == DateUtils.stringToDate2(val, false))
                    isValid = false;
                break;
            case FieldDefinition.TYPE_URL:
                break;
            case FieldDefinition.TYPE_TEXTBLOCK:
                break;
            case FieldDefinition.TYPE_PICTURE:
                break;
            case FieldDefinition.TYPE_BOOLEAN:
                // Exact, case-sensitive match: only "true" or "false" pass.
                if (false == (val.equals(Boolean.TRUE.toString()) || val.equals(Boolean.FALSE.toString())))
                    isValid = false;
                break;
            default:
                // A type outside the known constants, TYPE_UNKNOWN included, is treated as a
                // server fault rather than bad input.
                throw new DamEspException(FaultCode.UnexpectedError, "Invalid field type " + fieldDef.getType());
        }
        if (false == isValid)
            throw new DamEspException(FaultCode.InvalidParameters,
                    "illegal value '" + val + "' for field " + fieldDef.getSystemName());
        return val;
    }


    /**
     * Returns a normalized string representation of the passed in field value if it is legal
     *
     * @param val   String containing an editable representation of the field value
     * @return A normalized string representation of the passed in field value if it is legal
     * @throws DamEspException If it is not legal
     * @see normalizeAndValidateValue(FieldDefinition, val)
     */
    public String normalizeAndValidateValue(String val) throws DamEspException
    {
        return normalizeAndValidateValue(this, val);
    }


    /**
     * Helper function that call normalizeAndValidateValue on each value in the passed in list
     */
    private static List<String> normalizeAndValidate(FieldDefinition fd, List<String> values)
            throws DamEspException
    {
        // A null list stays null. The first bad entry throws, and the caller's field is then left
        // unassigned, so the old list survives.
        if (values == null)
            return null;
        List<String> normalizedValues = new ArrayList<String>();
        for (String val : values)
            normalizedValues.add(normalizeAndValidateValue(fd, val));
        return normalizedValues;
    }


    /**
     * Calls normalizeAndValidateValue on each value in the predefinedValues list
     *
     * @throws DamEspException If the field is not legal
     * @see normalizeAndValidateValue(FieldDefinition, val)
     */
    public void normalizeAndValidatePredefinedValues() throws DamEspException
    {

        // Replaced only after every entry has passed validation.
        predefinedValues = normalizeAndValidate(this, predefinedValues);
    }


    /**
     * Calls normalizeAndValidateValue on each value in the defaultValues list
     *
     * @throws DamEspException If the field is not legal
     * @see normalizeAndValidateValue(FieldDefinition, val)
     */
    public void normalizeAndValidateDefaultValues() throws DamEspException
    {
        defaultValues = normalizeAndValidate(this, defaultValues);
    }


    /**
     * Symbols used when formatting decimal field values.
     */
    private static DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols(java.util.Locale.ENGLISH);

    /**
     * Builds the pattern from precision: 0 gives "0", 1 gives "0.0", 3 gives "0.0##". So 1.23456
     * becomes "1.235" and 2.5 stays "2.5". Returns null for non-decimal fields.
     */
    public static DecimalFormat getDecimalFormatForFieldDefinition(FieldDefinition fd)
    {
        DecimalFormat result = null;
        if (fd.getType() == FieldDefinition.TYPE_DECIMAL) {
            StringBuilder sb = new StringBuilder("0");
            boolean first = true;
            for (int i = 0; i < fd.getPrecision(); ++i) {
                if (first) {
                    sb.append(".");
                    sb.append("0");
                    first = false;
                }
                else
                    sb.append("#");
            }
            result = new DecimalFormat(sb.toString(), formatSymbols);
            // HALF_UP makes 0.125 at precision 2 round away from zero, subject to the double's
            // binary value.
            result.setRoundingMode(RoundingMode.HALF_UP);
        }
        return result;
    }


    /**
     * Formats a decimal field value with the given format
     */
    public static String formatDecimalValue(double d, DecimalFormat format)
    {
        // The format must not be null. Use getDecimalFormatForFieldDefinition only with a decimal
        // field.
        return format.format(d);
    }
}

package dalveza.portfolio.service.asset;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for fieldDefinition complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="fieldDefinition">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="defaultValues" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="embeddable" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="hasPredefinedValues" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="hierarchical" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="internalName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="localizedNames" type="{http://portfolio.dalveza/service/asset}attribute" nillable="true" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="maxLength" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="multivalued" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="nestedPredefinedValues" type="{http://portfolio.dalveza/service/asset}nestedValue" nillable="true" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="precision" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="predefinedValues" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="searchable" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="showTime" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="sortable" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="systemName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="type" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="usePredefinedOnly" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fieldDefinition", propOrder = {
    "defaultValues",
    "embeddable",
    "hasPredefinedValues",
    "hierarchical",
    "id",
    "internalName",
    "localizedNames",
    "maxLength",
    "multivalued",
    "nestedPredefinedValues",
    "precision",
    "predefinedValues",
    "searchable",
    "showTime",
    "sortable",
    "systemName",
    "type",
    "usePredefinedOnly"
})
public class FieldDefinition {

    // All four list fields are nillable, so a null entry is written as a nil element rather than
    // omitted.
    @XmlElement(nillable = true)
    protected List<String> defaultValues;
    // The booleans and ints are primitives, so a missing element reads as false or 0. An absent
    // flag therefore cannot be distinguished from an explicit false.
    protected boolean embeddable;
    // hasPredefinedValues and usePredefinedOnly are plain flags. Nothing here checks them against
    // the contents of predefinedValues or nestedPredefinedValues.
    protected boolean hasPredefinedValues;
    protected boolean hierarchical;
    // id, internalName and systemName are optional strings. They are null when absent and left out
    // when null.
    protected String id;
    protected String internalName;
    @XmlElement(nillable = true)
    protected List<Attribute> localizedNames;
    // maxLength and precision are stored without range checks, so zero or negative values pass
    // through unchanged.
    protected int maxLength;
    // multivalued is not checked against the size of defaultValues, and hierarchical is not
    // checked against nestedPredefinedValues.
    protected boolean multivalued;
    @XmlElement(nillable = true)
    protected List<NestedValue> nestedPredefinedValues;
    protected int precision;
    @XmlElement(nillable = true)
    protected List<String> predefinedValues;
    protected boolean searchable;
    protected boolean showTime;
    protected boolean sortable;
    protected String systemName;
    // type is a raw int with no enum or mapping here, so any value round-trips unchanged.
    protected int type;
    protected boolean usePredefinedOnly;

    /**
     * Gets the value of the defaultValues property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the defaultValues property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDefaultValues().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getDefaultValues() {
        // The list is created on first access, so the getter never returns null. Callers edit the
        // returned live list because there is no setter.
        if (defaultValues == null) {
            defaultValues = new ArrayList<String>();
        }
        return this.defaultValues;
    }

    /**
     * Gets the value of the embeddable property.
     * 
     */
    public boolean isEmbeddable() {
        return embeddable;
    }

    /**
     * Sets the value of the embeddable property.
     * 
     */
    public void setEmbeddable(boolean value) {
        this.embeddable = value;
    }

    /**
     * Gets the value of the hasPredefinedValues property.
     * 
     */
    public boolean isHasPredefinedValues() {
        return hasPredefinedValues;
    }

    /**
     * Sets the value of the hasPredefinedValues property.
     * 
     */
    public void setHasPredefinedValues(boolean value) {
        this.hasPredefinedValues = value;
    }

    /**
     * Gets the value of the hierarchical property.
     * 
     */
    public boolean isHierarchical() {
        return hierarchical;
    }

    /**
     * Sets the value of the hierarchical property.
     * 
     */
    public void setHierarchical(boolean value) {
        this.hierarchical = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Gets the value of the internalName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInternalName() {
        return internalName;
    }

    /**
     * Sets the value of the internalName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInternalName(String value) {
        this.internalName = value;
    }

    /**
     * Gets the value of the localizedNames property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the localizedNames property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getLocalizedNames().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Attribute }
     * 
     * 
     */
    public List<Attribute> getLocalizedNames() {
        // The same lazy creation applies, so an absent localizedNames element yields an empty,
        // modifiable list.
        if (localizedNames == null) {
            localizedNames = new ArrayList<Attribute>();
        }
        return this.localizedNames;
    }

    /**
     * Gets the value of the maxLength property.
     * 
     */
    public int getMaxLength() {
        return maxLength;
    }

    /**
     * Sets the value of the maxLength property.
     * 
     */
    public void setMaxLength(int value) {
        this.maxLength = value;
    }

    /**
     * Gets the value of the multivalued property.
     * 
     */
    public boolean isMultivalued() {
        return multivalued;
    }

    /**
     * Sets the value of the multivalued property.
     * 
     */
    public void setMultivalued(boolean value) {
        this.multivalued = value;
    }

    /**
     * Gets the value of the nestedPredefinedValues property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the nestedPredefinedValues property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getNestedPredefinedValues().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link NestedValue }
     * 
     * 
     */
    public List<NestedValue> getNestedPredefinedValues() {
        // The same lazy creation applies, and additions to the returned list are marshalled with
        // this object.
        if (nestedPredefinedValues == null) {
            nestedPredefinedValues = new ArrayList<NestedValue>();
        }
        return this.nestedPredefinedValues;
    }

    /**
     * Gets the value of the precision property.
     * 
     */
    public int getPrecision() {
        return precision;
    }

    /**
     * Sets the value of the precision property.
     * 
     */
    public void setPrecision(int value) {
        this.precision = value;
    }

    /**
     * Gets the value of the predefinedValues property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the predefinedValues property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPredefinedValues().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getPredefinedValues() {
        // The same lazy creation applies. An empty list is indistinguishable from a missing
        // element.
        if (predefinedValues == null) {
            predefinedValues = new ArrayList<String>();
        }
        return this.predefinedValues;
    }

    /**
     * Gets the value of the searchable property.
     * 
     */
    public boolean isSearchable() {
        return searchable;
    }

    /**
     * Sets the value of the searchable property.
     * 
     */
    public void setSearchable(boolean value) {
        this.searchable = value;
    }

    /**
     * Gets the value of the showTime property.
     * 
     */
    public boolean isShowTime() {
        return showTime;
    }

    /**
     * Sets the value of the showTime property.
     * 
     */
    public void setShowTime(boolean value) {
        this.showTime = value;
    }

    /**
     * Gets the value of the sortable property.
     * 
     */
    public boolean isSortable() {
        return sortable;
    }

    /**
     * Sets the value of the sortable property.
     * 
     */
    public void setSortable(boolean value) {
        this.sortable = value;
    }

    /**
     * Gets the value of the systemName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSystemName() {
        return systemName;
    }

    /**
     * Sets the value of the systemName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSystemName(String value) {
        this.systemName = value;
    }

    /**
     * Gets the value of the type property.
     * 
     */
    public int getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     */
    public void setType(int value) {
        this.type = value;
    }

    /**
     * Gets the value of the usePredefinedOnly property.
     * 
     */
    public boolean isUsePredefinedOnly() {
        return usePredefinedOnly;
    }

    /**
     * Sets the value of the usePredefinedOnly property.
     * 
     */
    public void setUsePredefinedOnly(boolean value) {
        this.usePredefinedOnly = value;
    }

}

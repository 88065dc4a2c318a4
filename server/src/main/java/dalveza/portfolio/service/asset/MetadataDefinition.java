/*
 * Holds one metadata field definition as a plain JAXB data object, with no logic beyond storing
 * values. JAXB reads and writes the protected fields directly and emits them in the order set by
 * propOrder. Each getter and setter just passes a value through, except for displayNames. That
 * property has only a getter, which creates the list lazily, so callers fill it by adding to the
 * list the getter returns.
 */
package dalveza.portfolio.service.asset;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * FIELD access makes JAXB bind the fields themselves rather than the getters, so the lazy list
 * creation in getDisplayNames does not run during marshalling or unmarshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "metadataDefinition", propOrder = {
    "canEmbed",
    "dataType",
    "displayName",
    "displayNames",
    "id",
    "isEditable",
    "metadataType",
    "multiValueType",
    "parentId",
    "tag"
})
public class MetadataDefinition {

    protected boolean canEmbed;
    protected DataType dataType;
    protected String displayName;
    // nillable lets the schema element for this list carry xsi:nil rather than only being left
    // out.
    @XmlElement(nillable = true)
    protected List<Attribute> displayNames;
    protected String id;
    protected boolean isEditable;
    protected MetadataType metadataType;
    protected MultiValueType multiValueType;
    protected String parentId;
    protected String tag;

    public boolean isCanEmbed() {
        return canEmbed;
    }

    public void setCanEmbed(boolean value) {
        this.canEmbed = value;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType value) {
        this.dataType = value;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String value) {
        this.displayName = value;
    }

    // Never returns null: the first call on a null field stores an empty ArrayList and returns
    // that same live list. Because there is no setter, changes are made on the returned list.
    // Calling this getter also turns a null field into an empty list before any later marshalling.
    public List<Attribute> getDisplayNames() {
        if (displayNames == null) {
            displayNames = new ArrayList<>();
        }
        return this.displayNames;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public boolean isIsEditable() {
        return isEditable;
    }

    public void setIsEditable(boolean value) {
        this.isEditable = value;
    }

    public MetadataType getMetadataType() {
        return metadataType;
    }

    public void setMetadataType(MetadataType value) {
        this.metadataType = value;
    }

    public MultiValueType getMultiValueType() {
        return multiValueType;
    }

    public void setMultiValueType(MultiValueType value) {
        this.multiValueType = value;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String value) {
        this.parentId = value;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String value) {
        this.tag = value;
    }
}

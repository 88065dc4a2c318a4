/*
 * Links a field definition id to a metadata definition id, with a priority and a mapping type, as
 * a JAXB data object. JAXB binds the fields directly, in propOrder order, and the setters store
 * values without any checks.
 */
package dalveza.portfolio.service.asset;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "metadataMapping", propOrder = {
    "fieldDefinitionId",
    "metadataDefinitionId",
    "priority",
    "type"
})
public class MetadataMapping {

    protected String fieldDefinitionId;
    protected String metadataDefinitionId;
    // A primitive int, so a missing element leaves the value at 0 rather than null. No range is
    // enforced here.
    protected int priority;
    protected MetadataMappingType type;

    public String getFieldDefinitionId() {
        return fieldDefinitionId;
    }

    public void setFieldDefinitionId(String value) {
        this.fieldDefinitionId = value;
    }

    public String getMetadataDefinitionId() {
        return metadataDefinitionId;
    }

    public void setMetadataDefinitionId(String value) {
        this.metadataDefinitionId = value;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int value) {
        this.priority = value;
    }

    public MetadataMappingType getType() {
        return type;
    }

    public void setType(MetadataMappingType value) {
        this.type = value;
    }
}

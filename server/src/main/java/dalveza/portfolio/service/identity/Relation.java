package dalveza.portfolio.service.identity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for relation complex type.
 * 
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="relation">
 *   &lt;complexContent>
 *     &lt;extension base="dto">
 *       &lt;attribute name="addedBy" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="dateAdded" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="name" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="targetEntityGuid" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "relation")
public class Relation
    extends Dto
{

    /**
     * addedBy, dateAdded, name and targetEntityGuid are XML attributes. Any left null is left out
     * when marshalled and reads back as null.
     */
    @XmlAttribute(name = "addedBy")
    protected String addedBy;
    /**
     * Held as plain text. Nothing here parses or checks the date format, so both sides must agree
     * on it.
     */
    @XmlAttribute(name = "dateAdded")
    protected String dateAdded;
    @XmlAttribute(name = "name")
    protected String name;
    /**
     * Only a string. No Entity object is looked up or checked for existence when this is set or
     * read.
     */
    @XmlAttribute(name = "targetEntityGuid")
    protected String targetEntityGuid;

    /**
     * Gets the value of the addedBy property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAddedBy() {
        return addedBy;
    }

    /**
     * Sets the value of the addedBy property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAddedBy(String value) {
        this.addedBy = value;
    }

    /**
     * Gets the value of the dateAdded property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDateAdded() {
        return dateAdded;
    }

    /**
     * Sets the value of the dateAdded property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDateAdded(String value) {
        this.dateAdded = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the targetEntityGuid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTargetEntityGuid() {
        return targetEntityGuid;
    }

    /**
     * Sets the value of the targetEntityGuid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTargetEntityGuid(String value) {
        this.targetEntityGuid = value;
    }

}

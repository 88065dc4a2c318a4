package dalveza.portfolio.service.asset;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for exclusionInfo complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="exclusionInfo">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="allowAllExtensions" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="allowedExtensions" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="pathExclusions" type="{http://portfolio.dalveza/service/asset}attribute" nillable="true" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "exclusionInfo", propOrder = {
        "allowAllExtensions",
        "allowedExtensions",
        "pathExclusions"
        })
public class ExclusionInfo {

    // allowAllExtensions is not checked against allowedExtensions. Setting the flag neither clears
    // the list nor ignores it here.
    protected boolean allowAllExtensions;
    // Because the element is nillable, a null entry in the list is written as an element marked
    // nil instead of being dropped.
    @XmlElement(nillable = true)
    protected List<String> allowedExtensions;
    @XmlElement(nillable = true)
    protected List<Attribute> pathExclusions;

    /**
     * Gets the value of the allowAllExtensions property.
     * 
     */
    public boolean isAllowAllExtensions() {
        return allowAllExtensions;
    }

    /**
     * Sets the value of the allowAllExtensions property.
     * 
     */
    public void setAllowAllExtensions(boolean value) {
        this.allowAllExtensions = value;
    }

    /**
     * Gets the value of the allowedExtensions property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the allowedExtensions property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAllowedExtensions().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getAllowedExtensions() {
        // The list is created on first access, so this getter never returns null and no setter
        // exists. A missing element and an empty list look the same to callers.
        if (allowedExtensions == null) {
            allowedExtensions = new ArrayList<String>();
        }
        return this.allowedExtensions;
    }

    /**
     * Gets the value of the pathExclusions property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the pathExclusions property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPathExclusions().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Attribute }
     * 
     * 
     */
    public List<Attribute> getPathExclusions() {
        // The same lazy rule applies here: the caller changes exclusions by editing the returned
        // live list.
        if (pathExclusions == null) {
            pathExclusions = new ArrayList<Attribute>();
        }
        return this.pathExclusions;
    }

}

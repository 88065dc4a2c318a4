package dalveza.portfolio.service.asset;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for folder complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="folder">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://portfolio.dalveza/service/asset}s" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element ref="{http://portfolio.dalveza/service/asset}f" minOccurs="0"/>
 *         &lt;element ref="{http://portfolio.dalveza/service/asset}m" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute ref="{http://portfolio.dalveza/service/asset}n"/>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "folder", propOrder = {
    "s",
    "f",
    "m"
})
public class Folder {

    // s holds Folder objects of this same type, so the structure can nest to any depth. Null
    // entries are written as nil elements.
    @XmlElement(nillable = true)
    protected List<Folder> s;
    // f and m are Integer rather than int, so absence is null and distinct from 0. Unboxing them
    // without a null check can throw NullPointerException.
    protected Integer f;
    protected Integer m;
    // n is bound as an XML attribute, not an element, which is why it is absent from propOrder.
    @XmlAttribute(name = "n")
    protected String n;

    /**
     * Gets the value of the s property (the sub-folders).
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the s property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getS().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Folder }
     * 
     * 
     */
    public List<Folder> getS() {
        // The list is created on first access, so getS never returns null. An empty list and a
        // missing element look the same.
        if (s == null) {
            s = new ArrayList<Folder>();
        }
        return this.s;
    }

    /**
     * Gets the value of the f property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getF() {
        return f;
    }

    /**
     * Sets the value of the f property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setF(Integer value) {
        this.f = value;
    }

    /**
     * Gets the value of the m property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getM() {
        return m;
    }

    /**
     * Sets the value of the m property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setM(Integer value) {
        this.m = value;
    }

    /**
     * Gets the value of the n property (the folder name).
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN() {
        return n;
    }

    /**
     * Sets the value of the n property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN(String value) {
        this.n = value;
    }

}

package dalveza.portfolio.service.identity;

import dalveza.portfolio.service.asset.Catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for listFetchCatalogsForImportResponse complex type.
 * 
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="listFetchCatalogsForImportResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="return" type="catalog" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "listFetchCatalogsForImportResponse", propOrder = {
    "_return"
})
public class ListFetchCatalogsForImportResponse {

    // Mapped to the element return. The underscore avoids the Java keyword. Entries are Catalog
    // objects from the asset package. The element is not nillable, so null entries are not written
    // as xsi:nil elements.
    @XmlElement(name = "return")
    protected List<Catalog> _return;

    /**
     * Gets the value of the return property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the return property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getReturn().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Catalog }
     * 
     * 
     */
    public List<Catalog> getReturn() {
        // A reply with no return elements yields an empty list, never null. The list is kept on
        // the object, so entries added through it are marshalled.
        if (_return == null) {
            _return = new ArrayList<Catalog>();
        }
        return this._return;
    }

}

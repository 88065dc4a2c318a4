package dalveza.portfolio.service.asset;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for listWatermarkPositionResponse complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="listWatermarkPositionResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="return" type="{http://portfolio.dalveza/service/asset}watermarkPosition" nillable="true" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "listWatermarkPositionResponse", propOrder = {
    "returnValue"
})
public class ListWatermarkPositionResponse {

    // The field is named returnValue because return is a Java keyword. The annotation keeps the
    // wire element named return, while propOrder must use the field name.
    @XmlElement(name = "return", nillable = true)
    protected List<WatermarkPosition> returnValue;

    /**
     * Gets the value of the returnValue property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the returnValue property.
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
     * {@link WatermarkPosition }
     * 
     * 
     */
    public List<WatermarkPosition> getReturn() {
        // The list is created lazily, so getReturn never returns null. A response with no return
        // elements yields an empty list.
        if (returnValue == null) {
            returnValue = new ArrayList<WatermarkPosition>();
        }
        return this.returnValue;
    }

}

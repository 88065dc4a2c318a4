// The JAXB type of a long[] in a WSDL (namespace http://jaxb.dev.java.net/array), as the JAX-WS
// tools generate it; ClientUtils reads and writes it. No package serves it, and the server's
// WSDLs have no long[], so wsimport does not make it here.
package net.java.dev.jaxb.array;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access makes JAXB bind the item field directly, and propOrder gives longArray a single
 * repeated item element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "longArray", namespace = "http://jaxb.dev.java.net/array", propOrder = { "item" })
public class LongArray {

    // nillable lets a null entry in the list travel as an item element marked xsi:nil.
    @XmlElement(nillable = true)
    protected List<Long> item;

    public List<Long> getItem() {
        // Created on first call and then returned as the same live list, so callers fill it in
        // place.
        if (item == null) {
            item = new ArrayList<Long>();
        }
        return item;
    }
}

// The ObjectFactory of the JAXB array types, which ClientUtils builds its JAXB context from.
package net.java.dev.jaxb.array;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    /**
     * The registry's factory method through which JAXB knows LongArray; each call returns a new
     * empty instance.
     */
    public LongArray createLongArray() {
        return new LongArray();
    }
}

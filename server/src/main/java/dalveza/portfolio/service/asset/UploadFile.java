/*
 * Carries the parameters of an uploadFile request as a JAXB object: four strings and an optional
 * byte payload. The fields are bound directly in propOrder order, and the accessors store and
 * return values unchanged.
 */
package dalveza.portfolio.service.asset;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "uploadFile", propOrder = {
    "arg0",
    "arg1",
    "arg2",
    "arg3",
    "arg4"
})
public class UploadFile {

    // The four strings are plain fields, so a missing element leaves the matching field null.
    protected String arg0;
    protected String arg1;
    protected String arg2;
    protected String arg3;
    // The payload is wrapped in a JAXBElement and marked not required, so the element may be left
    // out entirely, which leaves the field null. That case differs from an element that is
    // present, whose bytes are reached through getValue() on the wrapper. Callers must therefore
    // check the wrapper for null before unwrapping.
    @XmlElementRef(name = "arg4", type = JAXBElement.class, required = false)
    protected JAXBElement<byte[]> arg4;

    public String getArg0() {
        return arg0;
    }

    public void setArg0(String value) {
        this.arg0 = value;
    }

    public String getArg1() {
        return arg1;
    }

    public void setArg1(String value) {
        this.arg1 = value;
    }

    public String getArg2() {
        return arg2;
    }

    public void setArg2(String value) {
        this.arg2 = value;
    }

    public String getArg3() {
        return arg3;
    }

    public void setArg3(String value) {
        this.arg3 = value;
    }

    public JAXBElement<byte[]> getArg4() {
        return arg4;
    }

    public void setArg4(JAXBElement<byte[]> value) {
        this.arg4 = value;
    }
}

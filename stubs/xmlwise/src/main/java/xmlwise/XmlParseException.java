/*
 * Stand-in for xmlwise's XmlParseException (no registry serves xmlwise): XML or property list
 * text that could not be read.
 */
package xmlwise;

public class XmlParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public XmlParseException(String message) {
        super(message);
    }

    public XmlParseException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}

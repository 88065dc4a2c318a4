/*
 * Lets exception handlers pull a SOAP fault Detail from an exception.
 */
package dalveza.esp.exception;

import javax.xml.soap.Detail;

/**
 * Implemented by exceptions that carry a SOAP fault detail for the client.
 */
public interface DetailedException {
	public Detail getDetail();
}

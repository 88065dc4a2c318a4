/*
 * An IOException subtype for configuration failures whose four constructors only pass the message
 * and cause up to IOException, so it adds no state of its own.
 */
package dalveza.esp.system;

import java.io.IOException;

/**
 * Server configuration (host files, preferences, CLI) could not be read or written. It is an
 * IOException: the configurators catch it together with the file errors they handle.
 */
public class ConfigException extends IOException {

	private static final long serialVersionUID = 1L;

	public ConfigException() {
		super();
	}

	public ConfigException(String message) {
		super(message);
	}

	public ConfigException(Throwable nested) {
		super(nested);
	}

	public ConfigException(String message, Throwable nested) {
		super(message, nested);
	}
}

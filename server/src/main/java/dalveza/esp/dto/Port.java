/*
 * Pairs a preference token with the port number bound under it, with value equality so ports can
 * be compared and kept in hash-based collections.
 */
package dalveza.esp.dto;

import java.io.Serializable;

/**
 * A port the server is bound to, named by its preference token (e.g. "esp.port.http"). A bean, so
 * that the admin service can send and receive it.
 */
public class Port implements Serializable {

	private static final long serialVersionUID = 1L;

	private String token;
	private int port;

	public Port() {
	}

	public Port(String token, int port) {
		this.token = token;
		this.port = port;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Port)) {
			return false;
		}
		Port that = (Port) obj;
		return this.port == that.port && (this.token == null ? that.token == null : this.token.equals(that.token));
	}

	@Override
	public int hashCode() {
		// Built to match equals: a null token skips the token step, so a null token with port 80
		// gives 37 * 17 + 80 = 709.
		int result = 17;
		if (token != null) {
			result = 37 * result + token.hashCode();
		}
		return 37 * result + port;
	}
}

package dalveza.esp.dto;

import java.io.Serializable;

/**
 * A port the server is bound to, named by its preference token (e.g. "esp.port.http").
 */
public class Port implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String token;
	private final int port;

	public Port(String token, int port) {
		this.token = token;
		this.port = port;
	}

	public String getToken() {
		return token;
	}

	public int getPort() {
		return port;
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
		int result = 17;
		if (token != null) {
			result = 37 * result + token.hashCode();
		}
		return 37 * result + port;
	}
}

/*
 * Carries an HTTP status code along with the usual message or cause. A caller that catches it can
 * answer the request with that status.
 */
package dalveza.portfolio.server.service;

/**
 * A file transfer failure that carries the HTTP status the FileTransferServlet answers with.
 */
public class TransferStatusException extends Exception {

	private static final long serialVersionUID = -3950383436510290384L;

	/**
	 * Set once by whichever constructor runs. The status-only constructor leaves both message and
	 * cause null.
	 */
	private int httpStatusCode;

	public TransferStatusException(int httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
	}

	public TransferStatusException(int httpStatusCode, String message) {
		super(message);
		this.httpStatusCode = httpStatusCode;
	}

	public TransferStatusException(int httpStatusCode, Exception cause) {
		super(cause);
		this.httpStatusCode = httpStatusCode;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}
}

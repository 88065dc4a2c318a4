/*
 * Sends one-shot commands to the native agent over a loopback socket and turns its JSON answers
 * into Java values. The typed wrappers each build a command through request, which fills the
 * parameters object from name/value pairs, sends it through sendNativeAgentRequestReturnJSON and
 * turns an "error" field in the answer into an IOException. sendNativeAgentRequest reads the port
 * file anew on every call and opens a fresh socket, so nothing is kept between requests.
 */
package dalveza.portfolio.util;

import dalveza.esp.deployment.Manifest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Client of the native agent, the helper program NativeAgentManager starts from
 * <server home>/applications/native-agent: it listens on 127.0.0.1 at the port it writes to
 * native-agent.port there. Each request goes on a connection of its own as "<length>\n<JSON>"
 * ({"command", "parameters"}) and is answered the same way.
 */
public class NativeAgent {

	public static String resolvePath(String internalPath) throws IOException {
		return request("resolve path", "path", internalPath).getString("path");
	}

	public static String getBestInternalPath(String nativePath) throws IOException {
		return request("get best internal path", "path", nativePath).getString("path");
	}

	/**
	 * Usable bytes on the volume holding path, or its nearest existing parent.
	 */
	public static long getVolumeDiskspace(String path) throws IOException {
		return request("get volume disk space", "path", path).getLong("bytes");
	}

	/**
	 * Returns the agent's clientId for the new watch; stopWatchingFolder takes that id back
	 * together with the same path.
	 */
	public static String startWatchingFolder(String path) throws IOException {
		return request("start watching folder", "path", path).getString("clientId");
	}

	public static void stopWatchingFolder(String path, String clientId) throws IOException {
		request("stop watching folder", "path", path, "clientId", clientId);
	}

	/**
	 * Gives a skeleton with an empty parameters object for callers to fill before sending its
	 * toString.
	 */
	public static JSONObject makeJsonRequestForNativeAgent(String command) {
		JSONObject request = new JSONObject();
		request.put("command", command);
		request.put("parameters", new JSONObject());
		return request;
	}

	public static JSONObject sendNativeAgentRequestReturnJSON(String json) throws IOException {
		return new JSONObject(sendNativeAgentRequest(json));
	}

	public static String sendNativeAgentRequest(String json) throws IOException {
		File portFile = new File(Manifest.getServerHome(), "applications" + File.separator + "native-agent" + File.separator + "native-agent.port");
		// The port file's whole content, trimmed of surrounding whitespace such as a trailing
		// newline, must be a decimal number; anything else makes parseInt throw
		// NumberFormatException rather than IOException.
		int port = Integer.parseInt(new String(Files.readAllBytes(portFile.toPath()), "UTF-8").trim());
		try (Socket socket = new Socket("127.0.0.1", port)) {
			byte[] body = json.getBytes("UTF-8");
			OutputStream out = socket.getOutputStream();
			// The length prefix counts UTF-8 bytes, not characters: a body of "é" is 2 bytes, so
			// the header sent is "2\n".
			out.write((body.length + "\n").getBytes("UTF-8"));
			out.write(body);
			out.flush();
			InputStream in = socket.getInputStream();
			int length = 0;
			int b;
			// Reads the decimal length header one byte at a time up to the newline; end of stream
			// returns -1, which fails the digit check, so a closed connection cannot loop here
			// forever. Example: bytes '1', '7', '\n' give length 17.
			while ((b = in.read()) != '\n') {
				if (b < '0' || b > '9')
					throw new IOException("native agent closed the connection");
				length = 10 * length + (b - '0');
			}
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			// Reads no more than the announced length; if the agent closes early, read returns -1
			// and the loop ends with a shorter answer than announced.
			while (answer.size() < length && (n = in.read(buffer, 0, Math.min(buffer.length, length - answer.size()))) > 0)
				answer.write(buffer, 0, n);
			return answer.toString("UTF-8");
		}
	}

	// a request with the given parameters (name, value, ...); an "error" in the answer is thrown
	private static JSONObject request(String command, String... parameters) throws IOException {
		JSONObject request = makeJsonRequestForNativeAgent(command);
		// Parameters are taken in name/value pairs, so an odd count makes parameters[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < parameters.length; i += 2)
			request.getJSONObject("parameters").put(parameters[i], parameters[i + 1]);
		JSONObject answer = sendNativeAgentRequestReturnJSON(request.toString());
		if (answer.has("error"))
			throw new IOException(answer.getString("error"));
		return answer;
	}
}

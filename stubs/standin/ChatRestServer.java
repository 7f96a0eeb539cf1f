// Stand-in for the chat server's REST user list (GET /plugins/restapi/v1/users), which cannot
// be had here. It answers {"user":[{"username":"..."}, ...]} with every user of a plain users
// file (one "name password" a line), read afresh on each request. Plain JVM, no android classes.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ChatRestServer {

	public static final String USERS_PATH = "/plugins/restapi/v1/users";

	private final String host;
	private final int port;
	private final File usersFile;
	private HttpServer server;

	public ChatRestServer(String host, int port, File usersFile) {
		this.host = host;
		this.port = port;
		this.usersFile = usersFile;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext(USERS_PATH, new HttpHandler() {
			// Any request under this path prefix gets the whole list with status 200, whatever its
			// method, query, headers or trailing user name, and nothing checks authorization,
			// which the chat server's REST API requires.
			public void handle(HttpExchange ex) throws IOException {
				byte[] bytes = usersJson().getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
				ex.sendResponseHeaders(200, bytes.length);
				OutputStream out = ex.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private String usersJson() throws IOException {
		StringBuilder sb = new StringBuilder("{\"user\":[");
		boolean first = true;
		for (String line : Files.readAllLines(usersFile.toPath(), StandardCharsets.UTF_8)) {
			String[] parts = line.trim().split("\\s+");
			if (parts[0].length() == 0 || parts[0].startsWith("#")) {
				continue;
			}
			sb.append(first ? "" : ",").append("{\"username\":\"").append(parts[0]).append("\"}");
			first = false;
		}
		return sb.append("]}").toString();
	}

	public static void main(String[] args) throws IOException {
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 9090;
		File users = new File(args.length > 2 ? args[2] : "stubs/standin/users.txt");
		final ChatRestServer s = new ChatRestServer(host, port, users);
		s.start();
		System.out.println("ChatRestServer on http://" + host + ":" + s.getPort() + USERS_PATH
				+ " serving " + users.getAbsolutePath());
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				s.stop();
			}
		});
	}
}

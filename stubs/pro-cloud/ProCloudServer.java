/*
 * Stand-in for Sparx Systems' Pro Cloud Server, which cannot run here: a plain
 * HTTP server that answers the EA Bridge cloud connection test, an HTTP GET on
 * <protocol>://<server>:<port>/<database>, with 200 for a model it serves and
 * 404 for any other.
 *
 * Start: java stubs/pro-cloud/ProCloudServer.java <port> <model>...
 */

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class ProCloudServer {

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: java ProCloudServer.java <port> <model>...");
			System.exit(2);
		}
		List<String> models = Arrays.asList(args).subList(1, args.length);
		// This serves plain HTTP only, unlike the real Pro Cloud Server, which also accepts HTTPS.
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String model = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
			boolean served = models.contains(model);
			byte[] body = ((served ? "Pro Cloud model: " : "Unknown model: ") + model + "\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(served ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("Pro Cloud stand-in listening on port " + args[0] + ", models: " + models);
	}

}

/*
 * Stand-in for the ad server, which cannot be had here.
 * Run from the project's folder: java stubs/AdServer.java [port] (default 8765).
 * It answers each ad request with "ad.name: value" lines built from the ads in
 * stubs/ads, in turn: an image file gives ad.img (served here under /files/),
 * a .txt file gives ad.text. A request with noad=true gets an empty answer.
 * It prints a line for every request it answers.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

public class AdServer {

	private static File[] ads;

	private static int requests = 0;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		ads = new File("stubs/ads").listFiles();
		Arrays.sort(ads);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", AdServer::answer);
		server.start();
		System.out.println("ad server on port " + port + " with " + ads.length + " ads");
	}

	private static synchronized void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
		byte[] body = new byte[0];
		String line = path;
		if (path.equals("/ads")) {
			if (query != null && query.contains("noad=true")) {
				line = "ad request, no ad: " + query;
			} else {
				File ad = ads[requests++ % ads.length];
				String name = ad.getName();
				StringBuilder text = new StringBuilder();
				if (name.endsWith(".txt")) {
					text.append("ad.text: ").append(new String(Files.readAllBytes(ad.toPath()), "UTF-8").trim()).append('\n');
				} else {
					text.append("ad.img: ").append(base).append("/files/").append(name).append('\n');
				}
				text.append("ad.url: ").append(base).append("/click/").append(name).append('\n');
				text.append("ad.beacon: ").append(base).append("/beacon/").append(name).append('\n');
				text.append("ad.time: 3000\n");
				body = text.toString().getBytes("UTF-8");
				line = "ad request: " + query + " -> " + name;
			}
		} else if (path.startsWith("/files/")) {
			File file = new File("stubs/ads", path.substring(7));
			if (!file.isFile()) {
				send(exchange, 404, body, "not found: " + path);
				return;
			}
			body = Files.readAllBytes(file.toPath());
		} else if (path.startsWith("/beacon/")) {
			line = "beacon: " + path.substring(8);
		}
		send(exchange, 200, body, line);
	}

	private static void send(HttpExchange exchange, int code, byte[] body, String line) throws IOException {
		exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
		System.out.println(code + " " + line);
	}
}

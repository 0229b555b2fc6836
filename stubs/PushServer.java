/*
 * Stand-in, not the real servers: a small working replacement for the push server (psgetdata.php,
 * psgetgroup.php, psgetpmdata.php) and the analytics collect endpoint that PSService calls. It answers
 * by the path's last part whatever the host, from a plain data file read at each request.
 * Start: java stubs/PushServer.java PORT DATAFILE [SECRET]
 * Data file, one entry a line, fields split by ';' (lines starting with # are comments):
 *   note;LOCALE;pushid;gamepackage;muid;title;text;url;version;flag;s_icon;group
 *   group;NAME;package;package...
 *   page;PACKAGE;title;//host/image;description
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PushServer {

	static final String END = "|"; // the one character of a field that getPSData drops
	public static final BlockingQueue<Map<String, String>> hits = new LinkedBlockingQueue<>(); // analytics hits

	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]), args.length > 2 ? args[2] : "YOUR_SECRET_KEY");
		System.out.println("PushServer listening on 127.0.0.1:" + server.getAddress().getPort());
	}

	public static HttpServer start(int port, Path data, String secret) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			URI uri = exchange.getRequestURI();
			String name = uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1);
			Map<String, String> q = query(uri.getRawQuery());
			StringBuilder answer = new StringBuilder();
			for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
				String[] e = line.split(";", -1);
				if (name.equals("psgetdata.php") && e[0].equals("note") && e[1].equals(q.get("pslocale"))
						&& md5(q.get("psaid") + q.get("pslocale") + secret).equals(q.get("hash"))) {
					for (int i = 2; i < 12; i++) {
						answer.append(i == 2 ? "" : ";").append(e[i]).append(i == 2 || i == 9 ? "" : END);
					}
					answer.append("\n");
				} else if (name.equals("psgetgroup.php") && e[0].equals("group") && e[1].equals(q.get("psgroup"))
						&& md5(q.get("psaid") + q.get("psgroup") + secret).equals(q.get("hash"))) {
					answer.append(END).append(String.join("\n", Arrays.copyOfRange(e, 2, e.length))).append("\n");
				} else if (name.equals("psgetpmdata.php") && e[0].equals("page") && q.get("q").endsWith("id=" + e[1])) {
					answer.append(e[2]).append(END + "\n").append(e[3]).append(END + "\n").append(e[4]).append(END + "\n");
				}
			}
			if (name.equals("collect")) {
				System.out.println("analytics hit: " + q);
				hits.add(q);
			}
			byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	static Map<String, String> query(String rawquery) {
		Map<String, String> q = new LinkedHashMap<>();
		for (String pair : rawquery == null ? new String[0] : rawquery.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return q;
	}

	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

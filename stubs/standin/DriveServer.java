// Stand-in for the Google Drive server: a Drive v3 REST server on 127.0.0.1, files in memory, for
// what DriveServiceHelper sends through the Drive client: list by name, create, get, download, resumable upload, delete.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers every request from two in-memory maps keyed by generated id: metadata and media text.
 */
public class DriveServer
{
	private final HttpServer server;
	private final Gson gson = new Gson();
	private final Map<String, Map<String, Object>> files = new LinkedHashMap<String, Map<String, Object>>();
	private final Map<String, String> contents = new LinkedHashMap<String, String>();
	private int lastId;

	public DriveServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String rootUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

	public void stop() { server.stop(0); }

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		String method = exchange.getRequestMethod(); // PATCH comes as POST
		String path = exchange.getRequestURI().getPath();
		InputStream in = exchange.getRequestBody();
		in = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in;
		String body = new String(in.readAllBytes(), UTF_8);
		boolean json = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/json");
		Map<String, Object> metadata = json && !body.isEmpty() ? gson.fromJson(body, Map.class) : new LinkedHashMap<String, Object>();
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		// Any Bearer token passes, unlike Drive, which rejects invalid ones with 401.
		if (auth == null || !auth.startsWith("Bearer ")) {
			send(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"Login Required\"}}");
			return;
		}
		if (path.endsWith("/files") && method.equals("GET")) {
			List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
			// Only a name = '...' term is read and any other q lists every file, whereas Drive
			// applies the whole query.
			Matcher name = Pattern.compile("name = '((?:[^'\\\\]|\\\\.)*)'").matcher(String.valueOf(param(exchange, "q")));
			for (Map<String, Object> file : files.values())
				if (!name.find(0) || file.get("name").equals(name.group(1).replaceAll("\\\\(.)", "$1")))
					found.add(file);
			send(exchange, 200, gson.toJson(Map.of("files", found)));
			return;
		}
		if (path.endsWith("/files") && method.equals("POST")) {
			String id = "file" + ++lastId;
			metadata.put("id", id);
			files.put(id, metadata);
			contents.put(id, "");
			send(exchange, 200, gson.toJson(metadata));
			return;
		}
		String id = path.substring(path.lastIndexOf('/') + 1);
		Map<String, Object> file = files.get(id);
		if (file == null)
			send(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
		else if (method.equals("DELETE")) {
			files.remove(id);
			contents.remove(id);
			send(exchange, 204, "");
		}
		else if (path.startsWith("/upload/") && method.equals("PUT")) {
			// A single PUT replaces the whole media, ignoring Content-Range chunks that Drive's
			// resumable upload accepts.
			contents.put(id, body);
			send(exchange, 200, gson.toJson(file));
		}
		else if (path.startsWith("/upload/")) { // a resumable upload: metadata now, the media with PUT at Location
			file.putAll(metadata);
			exchange.getResponseHeaders().set("Location", rootUrl() + path.substring(1) + "?upload_id=" + id);
			send(exchange, 200, "");
		}
		else
			send(exchange, 200, "media".equals(param(exchange, "alt")) ? contents.get(id) : gson.toJson(file));
	}

	private static String param(HttpExchange exchange, String name)
	{
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&"))
			if (pair.startsWith(name + "="))
				return URLDecoder.decode(pair.substring(name.length() + 1), UTF_8);
		return null;
	}

	private static void send(HttpExchange exchange, int code, String body) throws IOException
	{
		byte[] bytes = body.getBytes(UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}

/* Stand-in for the device-modeler web server (not the real server): the log-in, ICD import, ICD
 * query and log-out calls the plug-ins make, on localhost, storing each ICD as icd.xml. */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.stream.Stream;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Checks the log-in against the user and password it was started with and keeps a session cookie.
 * An imported ICD is stored as STORE/UID/icd.xml; an ICD of the same name and revision is merged
 * into (mergeFlag true: the import's properties and pins are added, same-named pins replaced) or
 * replaced (mergeFlag false), keeping its UID.
 */
public class StandInServer {

	private final String user, password;
	private final File store;
	private final Set<String> sessions = new HashSet<>();
	private HttpServer server;

	public StandInServer(String user, String password, File store) {
		this.user = user;
		this.password = password;
		this.store = store;
	}

	public int start(int port) throws IOException {
		store.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				answer(exchange, 500, "text/plain", String.valueOf(e));
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		byte[] body = exchange.getRequestBody().readAllBytes();
		System.out.println("Stand-in server: " + method + " " + exchange.getRequestURI());
		if (path.equals("/capital/login") && method.equals("POST")) {
			Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
			if (user.equals(form.get("username")) && password.equals(form.get("password"))) {
				String session = UUID.randomUUID().toString();
				sessions.add(session);
				exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
				answer(exchange, 200, "text/plain", "logged in");
			} else {
				answer(exchange, 401, "text/plain", "wrong user or password");
			}
		} else if (path.equals("/capital/logout") && method.equals("POST")) {
			sessions.remove(session(exchange));
			answer(exchange, 200, "text/plain", "logged out");
		} else if (path.startsWith("/devices/")) {
			page(exchange, path.substring("/devices/".length()));
		} else if (!sessions.contains(session(exchange))) {
			answer(exchange, 401, "text/plain", "not logged in");
		} else if (path.equals("/capital/rest/v1/icds") && method.equals("POST")) {
			importICD(exchange, body);
		} else if (path.equals("/capital/rest/v1/icds") && method.equals("GET")) {
			String query = exchange.getRequestURI().getRawQuery();
			String iesquery = form(query == null ? "" : query).get("iesquery");
			answer(exchange, 200, "application/json", query(form(iesquery == null ? "" : iesquery)).toString());
		} else if (path.equals("/capital/rest/v1/icds/query") && method.equals("POST")) {
			String criteria = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("criteria");
			answer(exchange, 200, "application/json", query(form(criteria)).toString());
		} else {
			answer(exchange, 404, "text/plain", "not found");
		}
	}

	private void importICD(HttpExchange exchange, byte[] body) throws Exception {
		Map<String, byte[]> parts = multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
		String query = exchange.getRequestURI().getRawQuery();
		String mergeFlag = parts.containsKey("mergeFlag") ? new String(parts.get("mergeFlag"), StandardCharsets.UTF_8) : form(query == null ? "" : query).get("mergeFlag");
		byte[] xml = null;
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(parts.get("file")))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				if (entry.getName().equals("icd.xml")) {
					xml = zip.readAllBytes();
				}
			}
		}
		if (xml == null) {
			answer(exchange, 400, "text/plain", "the zip holds no icd.xml");
			return;
		}
		Document imported = parse(xml);
		Element icd = (Element) imported.getElementsByTagName("icd").item(0);
		String uid = find(icd.getAttribute("name"), icd.getAttribute("revision"));
		Document result = imported;
		if (uid == null) {
			uid = "UID" + UUID.randomUUID().toString().replace("-", "");
		} else if ("true".equalsIgnoreCase(mergeFlag)) {
			result = parse(Files.readAllBytes(new File(new File(store, uid), "icd.xml").toPath()));
			merge((Element) result.getElementsByTagName("icd").item(0), icd);
		}
		File folder = new File(store, uid);
		folder.mkdirs();
		StringWriter text = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(result), new StreamResult(text));
		Files.writeString(new File(folder, "icd.xml").toPath(), text.toString());
		System.out.println("Stand-in server: stored ICD " + icd.getAttribute("name") + ":" + icd.getAttribute("revision") + " as " + uid
				+ ("true".equalsIgnoreCase(mergeFlag) ? " (merge)" : " (overwrite)"));
		answer(exchange, 200, "application/json", new JSONObject().put("link", "/icds/" + uid).toString());
	}

	/** Adds the import's attributes, properties and pins to the stored ICD; a pin of the same name is replaced. */
	private static void merge(Element stored, Element imported) {
		for (int i = 0; i < imported.getAttributes().getLength(); i++) {
			Node attribute = imported.getAttributes().item(i);
			stored.setAttribute(attribute.getNodeName(), attribute.getNodeValue());
		}
		Element usage = (Element) stored.getElementsByTagName("icdusagedefinition").item(0);
		for (Node child = imported.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && ((Element) child).getTagName().equals("property")) {
				replace(stored, (Element) child, "property", "name");
			} else if (child instanceof Element && ((Element) child).getTagName().equals("icdusagedefinition")) {
				for (Node pin = child.getFirstChild(); pin != null; pin = pin.getNextSibling()) {
					if (pin instanceof Element && ((Element) pin).getTagName().equals("pinsignalassociation")) {
						replace(usage, (Element) pin, "pinsignalassociation", "pinname");
					}
				}
			}
		}
	}

	private static void replace(Element parent, Element element, String tag, String key) {
		Node copy = parent.getOwnerDocument().importNode(element, true);
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && ((Element) child).getTagName().equals(tag)
					&& ((Element) child).getAttribute(key).equals(element.getAttribute(key))) {
				parent.replaceChild(copy, child);
				return;
			}
		}
		parent.appendChild(copy);
	}

	/** The stored ICDs matching the criteria "name=N&revision=R", as the query answers list them. */
	private JSONArray query(Map<String, String> criteria) throws Exception {
		JSONArray result = new JSONArray();
		File[] folders = store.listFiles(File::isDirectory);
		for (File folder : folders == null ? new File[0] : folders) {
			Element icd = icd(folder.getName());
			if (icd != null && icd.getAttribute("name").equals(criteria.get("name")) && icd.getAttribute("revision").equals(criteria.get("revision"))) {
				result.put(new JSONObject().put("metadata", new JSONObject().put("link", "/icds/" + folder.getName()))
						.put("attributes", new JSONObject().put("name", icd.getAttribute("name")).put("revision", icd.getAttribute("revision"))));
			}
		}
		return result;
	}

	private String find(String name, String revision) throws Exception {
		JSONArray found = query(Map.of("name", name, "revision", revision));
		return found.isEmpty() ? null : found.getJSONObject(0).getJSONObject("metadata").getString("link").substring("/icds/".length());
	}

	private Element icd(String uid) throws Exception {
		File xml = new File(new File(store, uid), "icd.xml");
		return xml.isFile() ? (Element) parse(Files.readAllBytes(xml.toPath())).getElementsByTagName("icd").item(0) : null;
	}

	/** The page a browser gets for ".../editICD/UID" (2512 on) or ".../editICD/NAME/REV" (before). */
	private void page(HttpExchange exchange, String view) throws Exception {
		int at = view.indexOf("editICD/");
		String[] key = at < 0 ? new String[0] : view.substring(at + "editICD/".length()).split("/");
		String uid = key.length == 1 ? key[0] : key.length == 2 ? find(key[0], key[1]) : null;
		Element icd = uid == null ? null : icd(uid);
		if (icd == null) {
			answer(exchange, 404, "text/html", "<html><body>No such ICD: " + view + "</body></html>");
		} else {
			answer(exchange, 200, "text/html", "<html><body>ICD " + icd.getAttribute("name") + " revision " + icd.getAttribute("revision") + " (" + uid + ")</body></html>");
		}
	}

	private static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	private static String session(HttpExchange exchange) {
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
			if (cookie.trim().startsWith("JSESSIONID=")) {
				return cookie.trim().substring("JSESSIONID=".length());
			}
		}
		return "";
	}

	private static Map<String, String> form(String text) {
		Map<String, String> values = new HashMap<>();
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	/** The parts of a multipart/form-data body by name; bytes are kept as they are. */
	private static Map<String, byte[]> multipart(String contentType, byte[] body) {
		Map<String, byte[]> parts = new HashMap<>();
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			int nameAt = part.indexOf("name=\"");
			if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
				continue;
			}
			String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
			String content = part.substring(headerEnd + 4, part.length() - 2);
			parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
		}
		return parts;
	}

	private static void answer(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Starts the server: [PORT [USER PASSWORD [STORE_DIR]]], by default 49901 system manager
	 * target/icd-store. A store that does not exist yet starts as a copy of the sample stubs/icd-store.
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 49901;
		File store = new File(args.length > 3 ? args[3] : "target/icd-store");
		Path seed = Paths.get("stubs", "icd-store");
		if (!store.exists() && Files.isDirectory(seed)) {
			try (Stream<Path> files = Files.walk(seed)) {
				for (Path file : (Iterable<Path>) files::iterator) {
					Files.copy(file, store.toPath().resolve(seed.relativize(file).toString()));
				}
			}
		}
		StandInServer server = new StandInServer(args.length > 1 ? args[1] : "system", args.length > 2 ? args[2] : "manager", store);
		System.out.println("Stand-in server on http://localhost:" + server.start(port) + "/");
	}
}

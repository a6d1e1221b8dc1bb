/*
 * A stand-in for the maker's code gallery server, which cannot be had: it serves one
 * snippet gallery (read from gallery.xml, kept in memory while it runs) the way the
 * plug-in talks to a gallery, so that the plug-in can be tried and tested.
 *
 * SOAP 1.1, rpc/encoded as Apache Axis 1.4 sends and reads it, on any POST; the one to use:
 *   http://localhost:PORT/codegallery/services/CodeGallery
 * operations getProperties, getSkeleton, getCategory(path), suggest(path, snippet),
 * rate(path, stars), validateLoginData(username, password) in the namespace below.
 * Plain GET: /codegallery/toc.xml, /codegallery/codegallery.xml, /codegallery/fetcher.php[?file=NAME].
 *
 * java -jar codegallery-server.jar [port (8765)] [data file (the gallery.xml packed in the jar)]
 */
package codegallery.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GalleryServer {

	public static final String NS = "http://services.codegallery.php.weldevex.com";
	public static final String SOAP_PATH = "/codegallery/services/CodeGallery";
	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	private final Element gallery; // the data file's root element: the gallery, changed by suggest and rate
	private final Map<Element, List<Integer>> votes = new HashMap<>();
	private HttpServer http;

	GalleryServer(Document data) {
		gallery = data.getDocumentElement();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		GalleryServer server = args.length > 1 ? new GalleryServer(parse(new File(args[1]).toURI().toURL().openStream()))
				: load();
		server.listen(port);
		System.out.println("Code gallery \"" + server.gallery.getAttribute("name") + "\" at http://localhost:"
				+ server.getPort() + SOAP_PATH);
	}

	/** Starts a server of the packed gallery.xml on the loopback interface; port 0 = a free one. */
	public static GalleryServer start(int port) throws IOException {
		GalleryServer server = load();
		server.listen(port);
		return server;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private static GalleryServer load() throws IOException {
		return new GalleryServer(parse(GalleryServer.class.getResourceAsStream("/gallery.xml")));
	}

	private void listen(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	static Document parse(InputStream in) throws IOException {
		try (InputStream stream = in) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(stream);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if ("POST".equals(exchange.getRequestMethod())) {
				String reply;
				int status = 200;
				try {
					reply = envelope(soap(parse(exchange.getRequestBody())));
				} catch (Fault f) {
					status = 500;
					reply = envelope("<soapenv:Fault><faultcode>soapenv:" + f.code + "</faultcode><faultstring>"
							+ esc(f.getMessage()) + "</faultstring></soapenv:Fault>");
				} catch (IOException e) {
					status = 500;
					reply = envelope("<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>"
							+ esc("Bad request: " + e.getMessage()) + "</faultstring></soapenv:Fault>");
				}
				send(exchange, status, "text/xml; charset=utf-8", reply);
			} else if (path.equals("/codegallery/toc.xml")) {
				send(exchange, 200, "text/xml; charset=utf-8", skeleton());
			} else if (path.equals("/codegallery/codegallery.xml")) {
				send(exchange, 200, "text/xml; charset=utf-8", "<codegallery name=\"" + esc(gallery.getAttribute("name"))
						+ "\" url=\"http://localhost:" + getPort() + SOAP_PATH + "\" support_rating=\""
						+ gallery.getAttribute("accepts_rating") + "\" support_suggestions=\""
						+ gallery.getAttribute("accepts_suggest") + "\"/>\n");
			} else if (path.equals("/codegallery/fetcher.php")) {
				String file = query(exchange.getRequestURI().getRawQuery(), "file");
				Element category = file == null ? null : find(file.split("/"));
				if (file == null) {
					StringBuilder names = new StringBuilder();
					listNames(gallery, "", names);
					send(exchange, 200, "text/plain; charset=utf-8", names.toString());
				} else if (category == null) {
					send(exchange, 404, "text/plain; charset=utf-8", "No category " + file + "\n");
				} else {
					send(exchange, 200, "text/xml; charset=utf-8", categoryFile(category));
				}
			} else {
				send(exchange, 404, "text/plain; charset=utf-8", "Not found\n");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain; charset=utf-8", "Internal error: " + e + "\n");
		}
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String query(String rawQuery, String name) {
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				if (pair.startsWith(name + "=")) {
					return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
				}
			}
		}
		return null;
	}

	// ---- SOAP ----

	static final class Fault extends Exception {
		final String code;

		Fault(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** Answers one request: the body content of the reply. */
	private String soap(Document request) throws Fault {
		Element envelope = request.getDocumentElement();
		Element body = child(envelope, "Body"), header = child(envelope, "Header");
		Element op = body == null ? null : firstElement(body);
		if (op == null) {
			throw new Fault("Client", "No operation in the request");
		}
		String name = op.getLocalName();
		if (!name.equals("getProperties") && !name.equals("validateLoginData")
				&& "true".equals(gallery.getAttribute("needs_login")) && !validUser(
						header == null ? null : text(value(child(header, "username"))),
						header == null ? null : text(value(child(header, "password"))))) {
			throw new Fault("Client", "Login required: the gallery " + gallery.getAttribute("name")
					+ " needs a valid username and password");
		}
		switch (name) {
		case "getProperties":
			return response(name, "<getPropertiesReturn xsi:type=\"ns:CodeGalleryProperties\">"
					+ field("needsLogin", "boolean", gallery.getAttribute("needs_login"))
					+ field("acceptsSuggest", "boolean", gallery.getAttribute("accepts_suggest"))
					+ field("acceptsRating", "boolean", gallery.getAttribute("accepts_rating"))
					+ field("registerURL", "string", gallery.getAttribute("register_url"))
					+ field("description", "string", text(child(gallery, "description")))
					+ field("galleryName", "string", gallery.getAttribute("name")) + "</getPropertiesReturn>");
		case "getSkeleton":
			return response(name, field("getSkeletonReturn", "string", skeleton()));
		case "getCategory": {
			Element category = category(strings(param(op, "path")));
			StringBuilder snippets = new StringBuilder(), names = new StringBuilder();
			for (Element s : children(category, "snippet")) {
				snippets.append("<item xsi:type=\"ns:CodeGallerySnippet\">")
						.append(field("name", "string", s.getAttribute("name")))
						.append(field("author", "string", s.getAttribute("author")))
						.append(field("creationDate", "string", s.getAttribute("date_entered")))
						.append(field("lastModifiedDate", "string", s.getAttribute("last_modified")))
						.append(field("rating", "string", s.getAttribute("rating")))
						.append(field("code", "string", text(child(s, "code"))))
						.append(field("description", "string", text(child(s, "description")))).append("</item>");
			}
			for (Element c : children(category, "category")) {
				names.append(field("item", "string", c.getAttribute("name")));
			}
			return response(name, "<getCategoryReturn xsi:type=\"ns:CodeGalleryCategory\">"
					+ array("snippets", "ns:CodeGallerySnippet", children(category, "snippet").size(), snippets)
					+ array("categories", "xsd:string", children(category, "category").size(), names)
					+ "</getCategoryReturn>");
		}
		case "suggest": {
			if (!"true".equals(gallery.getAttribute("accepts_suggest"))) {
				throw new Fault("Client", "This gallery takes no suggestions");
			}
			String[] path = strings(param(op, "path"));
			Element category = path.length == 0 ? null : category(path);
			Element in = param(op, "snippet");
			String snippetName = text(value(child(in, "name")));
			if (category == null || snippetName == null || snippetName.isEmpty()) {
				throw new Fault("Client", "A snippet with a name goes into a category");
			}
			Element old = named(category, "snippet", snippetName);
			if (old != null) {
				category.removeChild(old);
			}
			Document doc = gallery.getOwnerDocument();
			Element s = doc.createElement("snippet");
			String today = new SimpleDateFormat("M/d/yy", Locale.US).format(new Date());
			s.setAttribute("name", snippetName);
			s.setAttribute("author", orElse(text(value(child(in, "author"))), ""));
			s.setAttribute("date_entered", orElse(text(value(child(in, "creationDate"))), today));
			s.setAttribute("last_modified", orElse(text(value(child(in, "lastModifiedDate"))), today));
			s.setAttribute("rating", orElse(text(value(child(in, "rating"))), ""));
			for (String part : new String[] { "description", "code" }) {
				s.appendChild(doc.createElement(part)).setTextContent(orElse(text(value(child(in, part))), ""));
			}
			category.insertBefore(s, child(category, "category"));
			return response(name, "");
		}
		case "rate": {
			if (!"true".equals(gallery.getAttribute("accepts_rating"))) {
				throw new Fault("Client", "This gallery takes no ratings");
			}
			String[] path = strings(param(op, "path"));
			Element snippet = path.length == 0 ? null
					: named(category(Arrays.copyOf(path, path.length - 1)), "snippet", path[path.length - 1]);
			if (snippet == null) {
				throw new Fault("Client", "No snippet " + String.join("/", path));
			}
			int stars;
			try {
				stars = Integer.parseInt(text(param(op, "stars")).trim());
			} catch (RuntimeException e) {
				throw new Fault("Client", "stars is no number");
			}
			List<Integer> list = votes.computeIfAbsent(snippet, k -> new ArrayList<>());
			list.add(stars);
			snippet.setAttribute("rating", String.format(Locale.ROOT, "%.1f",
					list.stream().mapToInt(Integer::intValue).average().getAsDouble()));
			return response(name, "");
		}
		case "validateLoginData":
			return response(name, field("validateLoginDataReturn", "boolean",
					String.valueOf(validUser(text(param(op, "username")), text(param(op, "password"))))));
		default:
			throw new Fault("Client", "No operation " + name);
		}
	}

	private boolean validUser(String user, String password) {
		for (Element u : children(gallery, "user")) {
			if (u.getAttribute("name").equals(user) && u.getAttribute("password").equals(password)) {
				return true;
			}
		}
		return false;
	}

	/** The parameter's value element (after href); an absent parameter is a fault. */
	private static Element param(Element op, String name) throws Fault {
		Element p = value(child(op, name));
		if (p == null) {
			throw new Fault("Client", "Missing parameter " + name);
		}
		return p;
	}

	/** An encoded value: follows href="#id" to the element with that id (Axis's multiRef). */
	private static Element value(Element e) {
		if (e == null || !e.hasAttribute("href")) {
			return e;
		}
		String id = e.getAttribute("href").substring(1);
		Node n = e.getOwnerDocument().getDocumentElement();
		for (Element b : children((Element) n, null)) { // Header, Body
			for (Element m : children(b, null)) {
				if (id.equals(m.getAttribute("id"))) {
					return m;
				}
			}
		}
		return null;
	}

	/** The items of a soapenc:Array of strings. */
	private static String[] strings(Element array) {
		List<String> items = new ArrayList<>();
		for (Element item : children(array, null)) {
			items.add(text(value(item)));
		}
		return items.toArray(new String[0]);
	}

	/** Text of a value; null for xsi:nil or no element. */
	private static String text(Element e) {
		return e == null || "true".equals(e.getAttributeNS(XSI, "nil")) ? null : e.getTextContent();
	}

	private static String orElse(String s, String other) {
		return s == null || s.isEmpty() ? other : s;
	}

	private static String field(String name, String xsdType, String value) {
		return value == null ? "<" + name + " xsi:nil=\"true\"/>"
				: "<" + name + " xsi:type=\"xsd:" + xsdType + "\">" + esc(value) + "</" + name + ">";
	}

	private static String array(String name, String type, int size, CharSequence items) {
		return "<" + name + " xsi:type=\"soapenc:Array\" soapenc:arrayType=\"" + type + "[" + size + "]\">" + items
				+ "</" + name + ">";
	}

	private static String response(String op, String content) {
		return "<ns:" + op + "Response soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
				+ content + "</ns:" + op + "Response>";
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"" + XSI + "\" xmlns:ns=\"" + NS + "\">"
				+ "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
	}

	// ---- the gallery data ----

	/** The category at the path (names from the top), null if none; empty path = the gallery itself. */
	private Element find(String[] path) {
		Element category = gallery;
		for (int i = 0; i < path.length && category != null; i++) {
			category = named(category, "category", path[i]);
		}
		return category;
	}

	private Element category(String[] path) throws Fault {
		Element category = find(path);
		if (category == null) {
			throw new Fault("Client", "No category " + String.join("/", path));
		}
		return category;
	}

	/** The skeleton: categories, sub-categories and snippet names, without whitespace between elements. */
	String skeleton() {
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><skeleton>");
		for (Element c : children(gallery, "category")) {
			tree(c, "category", out);
		}
		return out.append("</skeleton>").toString();
	}

	private static void tree(Element category, String tag, StringBuilder out) {
		out.append('<').append(tag).append(" name=\"").append(esc(category.getAttribute("name"))).append("\">");
		for (Element c : children(category, "category")) {
			tree(c, "sub_category", out);
		}
		for (Element s : children(category, "snippet")) {
			out.append("<snippet name=\"").append(esc(s.getAttribute("name"))).append("\" last_modified=\"")
					.append(esc(s.getAttribute("last_modified"))).append("\"/>");
		}
		out.append("</").append(tag).append('>');
	}

	/** A category as the plug-in caches it (CompositeEntry.writeCategory). */
	private static String categoryFile(Element category) {
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<category>\n");
		for (Element s : children(category, "snippet")) {
			out.append("<snippet");
			for (String a : new String[] { "name", "author", "last_modified", "date_entered", "rating" }) {
				out.append(' ').append(a).append("=\"").append(esc(s.getAttribute(a))).append('"');
			}
			out.append(">\n<description>").append(esc(text(child(s, "description")))).append("</description>\n<code>")
					.append(esc(text(child(s, "code")))).append("</code>\n</snippet>\n");
		}
		return out.append("</category>\n").toString();
	}

	private static void listNames(Element parent, String prefix, StringBuilder out) {
		for (Element c : children(parent, "category")) {
			out.append(prefix).append(c.getAttribute("name")).append('\n');
			listNames(c, prefix + c.getAttribute("name") + "/", out);
		}
	}

	// ---- DOM helpers ----

	/** Child elements with the local name (any if null). */
	static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || name.equals(localName(n)))) {
				result.add((Element) n);
			}
		}
		return result;
	}

	private static String localName(Node n) {
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	static Element child(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	private static Element firstElement(Element parent) {
		return child(parent, null);
	}

	private static Element named(Element parent, String tag, String name) {
		for (Element e : children(parent, tag)) {
			if (e.getAttribute("name").equals(name)) {
				return e;
			}
		}
		return null;
	}

	static String esc(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("\r", "&#13;");
	}
}

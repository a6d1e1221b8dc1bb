/*
 * A stand-in for the maker's code gallery server, which cannot be had: it serves one snippet gallery,
 * read from gallery.xml and kept in memory while it runs, the way the plug-in talks to a gallery.
 *   java -jar codegallery-server.jar [port (8765)] [data file (the gallery.xml packed in the jar)]
 * SOAP 1.1 rpc/encoded as Apache Axis 1.4 sends and reads it, on any POST; the URL to use is
 * http://localhost:PORT/codegallery/services/CodeGallery. Operations (namespace NS): getProperties, getSkeleton,
 * getCategory(path), suggest(path, snippet), rate(path, stars), validateLoginData(username, password); if the
 * gallery needs a login, the others want SOAP headers username and password, else fault "Login required...".
 * GET: /codegallery/toc.xml (the skeleton), /codegallery/codegallery.xml (the gallery index),
 * /codegallery/fetcher.php?file=CATEGORY[/SUB] (a category as the plug-in caches it; without file: the names).
 */
package codegallery.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.*;

public class GalleryServer {

	public static final String NS = "http://services.codegallery.php.weldevex.com";
	public static final String SOAP_PATH = "/codegallery/services/CodeGallery";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String XML = "text/xml; charset=utf-8", TEXT = "text/plain; charset=utf-8";
	/** The CodeGallerySnippet bean's string properties, the data file's attributes of them (dates: today if none). */
	private static final String[][] SNIPPET = { { "name", "name" }, { "author", "author" },
			{ "creationDate", "date_entered", "date" }, { "lastModifiedDate", "last_modified", "date" }, { "rating", "rating" } };

	private final Element gallery; // root of the data file; suggest and rate change it
	private final Map<Element, List<Integer>> votes = new HashMap<>();
	private HttpServer http;

	private GalleryServer(InputStream data, int port) throws IOException {
		gallery = parse(data).getDocumentElement();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		InputStream data = args.length > 1 ? new FileInputStream(args[1]) : GalleryServer.class.getResourceAsStream("/gallery.xml");
		GalleryServer server = new GalleryServer(data, port);
		System.out.println("Code gallery \"" + server.gallery.getAttribute("name") + "\" at http://localhost:"
				+ server.getPort() + SOAP_PATH);
	}

	/** Starts a server of the packed gallery.xml on the loopback interface; port 0 takes a free one. */
	public static GalleryServer start(int port) throws IOException {
		return new GalleryServer(GalleryServer.class.getResourceAsStream("/gallery.xml"), port);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private static Document parse(InputStream in) throws IOException {
		try (InputStream stream = in) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(stream);
		} catch (org.xml.sax.SAXException | javax.xml.parsers.ParserConfigurationException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath(), type = XML, body = null;
		int status = 200;
		if ("POST".equals(exchange.getRequestMethod())) {
			try {
				body = soap(parse(exchange.getRequestBody()));
			} catch (Exception e) {
				if (!(e instanceof Fault) && !(e instanceof IOException)) {
					e.printStackTrace();
				}
				status = 500;
				body = "<soapenv:Fault><faultcode>soapenv:" + (e instanceof RuntimeException ? "Server" : "Client")
						+ "</faultcode><faultstring>" + esc(e.getMessage()) + "</faultstring></soapenv:Fault>";
			}
			body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope"
					+ " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
					+ " xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\""
					+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"" + XSI + "\" xmlns:ns=\"" + NS + "\">"
					+ "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
		} else if (path.equals("/codegallery/toc.xml")) {
			body = skeleton() + "\n";
		} else if (path.equals("/codegallery/codegallery.xml")) {
			body = "<codegallery name=\"" + esc(gallery.getAttribute("name")) + "\" url=\"http://localhost:" + getPort()
					+ SOAP_PATH + "\" support_rating=\"" + gallery.getAttribute("accepts_rating")
					+ "\" support_suggestions=\"" + gallery.getAttribute("accepts_suggest") + "\"/>\n";
		} else if (path.equals("/codegallery/fetcher.php")) {
			String file = null, query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				if (pair.startsWith("file=")) {
					file = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
				}
			}
			Element category = file == null ? null : find(file.split("/"));
			if (file == null) {
				type = TEXT;
				body = names(gallery, "");
			} else if (category != null) {
				body = categoryFile(category);
			}
		}
		if (body == null) {
			type = TEXT;
			status = 404;
			body = "Not found\n";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	// ---- SOAP ----

	private static final class Fault extends Exception {
		Fault(String message) {
			super(message);
		}
	}

	/** Answers one request: the content of the reply's Body. */
	private String soap(Document request) throws Fault {
		Element envelope = request.getDocumentElement(), header = child(envelope, "Header");
		Element op = child(child(envelope, "Body"), null);
		if (op == null) {
			throw new Fault("No operation in the request");
		}
		String name = op.getLocalName();
		if (!name.equals("getProperties") && !name.equals("validateLoginData") && isTrue("needs_login")
				&& !validUser(text(value(child(header, "username"))), text(value(child(header, "password"))))) {
			throw new Fault("Login required: the gallery " + gallery.getAttribute("name")
					+ " needs a valid username and password");
		}
		String result = "";
		switch (name) {
		case "getProperties":
			result = "<getPropertiesReturn xsi:type=\"ns:CodeGalleryProperties\">"
					+ field("needsLogin", "boolean", gallery.getAttribute("needs_login"))
					+ field("acceptsSuggest", "boolean", gallery.getAttribute("accepts_suggest"))
					+ field("acceptsRating", "boolean", gallery.getAttribute("accepts_rating"))
					+ field("registerURL", "string", gallery.getAttribute("register_url"))
					+ field("description", "string", text(child(gallery, "description")))
					+ field("galleryName", "string", gallery.getAttribute("name")) + "</getPropertiesReturn>";
			break;
		case "getSkeleton":
			result = field("getSkeletonReturn", "string", skeleton());
			break;
		case "getCategory": {
			Element category = category(strings(param(op, "path")));
			List<Element> snippets = children(category, "snippet"), subs = children(category, "category");
			StringBuilder out = new StringBuilder("<getCategoryReturn xsi:type=\"ns:CodeGalleryCategory\">"
					+ "<snippets xsi:type=\"soapenc:Array\" soapenc:arrayType=\"ns:CodeGallerySnippet[" + snippets.size() + "]\">");
			for (Element s : snippets) {
				out.append("<item xsi:type=\"ns:CodeGallerySnippet\">");
				for (String[] f : SNIPPET) {
					out.append(field(f[0], "string", s.getAttribute(f[1])));
				}
				out.append(field("code", "string", text(child(s, "code"))))
						.append(field("description", "string", text(child(s, "description")))).append("</item>");
			}
			out.append("</snippets><categories xsi:type=\"soapenc:Array\" soapenc:arrayType=\"xsd:string[" + subs.size() + "]\">");
			for (Element c : subs) {
				out.append(field("item", "string", c.getAttribute("name")));
			}
			result = out.append("</categories></getCategoryReturn>").toString();
			break;
		}
		case "suggest": {
			String[] path = strings(param(op, "path"));
			Element category = path.length == 0 ? null : category(path), in = param(op, "snippet");
			String snippet = text(value(child(in, "name")));
			if (!isTrue("accepts_suggest") || category == null || snippet == null || snippet.isEmpty()) {
				throw new Fault(isTrue("accepts_suggest") ? "A snippet needs a name and a category" : "No suggestions taken");
			}
			Element old = named(category, "snippet", snippet), s = gallery.getOwnerDocument().createElementNS(null, "snippet");
			if (old != null) {
				category.removeChild(old);
			}
			for (String[] f : SNIPPET) {
				s.setAttribute(f[1], orElse(text(value(child(in, f[0]))),
						f.length > 2 ? new SimpleDateFormat("M/d/yy", Locale.US).format(new Date()) : ""));
			}
			for (String part : new String[] { "description", "code" }) {
				s.appendChild(s.getOwnerDocument().createElementNS(null, part)).setTextContent(orElse(text(value(child(in, part))), ""));
			}
			category.insertBefore(s, child(category, "category")); // snippets before sub-categories
			break;
		}
		case "rate": {
			String[] path = strings(param(op, "path"));
			Element snippet = path.length == 0 ? null
					: named(category(Arrays.copyOf(path, path.length - 1)), "snippet", path[path.length - 1]);
			if (!isTrue("accepts_rating") || snippet == null) {
				throw new Fault(isTrue("accepts_rating") ? "No snippet " + String.join("/", path) : "No ratings taken");
			}
			String stars = text(param(op, "stars"));
			if (stars == null || !stars.trim().matches("[1-5]")) {
				throw new Fault("stars must be 1 to 5");
			}
			List<Integer> list = votes.computeIfAbsent(snippet, k -> new ArrayList<>());
			list.add(Integer.valueOf(stars.trim()));
			double average = list.stream().mapToInt(Integer::intValue).average().getAsDouble();
			snippet.setAttribute("rating", String.format(Locale.ROOT, "%.1f", average)); // e.g. 4.5
			break;
		}
		case "validateLoginData":
			result = field("validateLoginDataReturn", "boolean",
					String.valueOf(validUser(text(param(op, "username")), text(param(op, "password")))));
			break;
		default:
			throw new Fault("No operation " + name);
		}
		return "<ns:" + name + "Response soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" + result
				+ "</ns:" + name + "Response>";
	}

	private boolean isTrue(String attribute) {
		return "true".equals(gallery.getAttribute(attribute));
	}

	private boolean validUser(String user, String password) {
		return children(gallery, "user").stream()
				.anyMatch(u -> u.getAttribute("name").equals(user) && u.getAttribute("password").equals(password));
	}

	/** The value element of the operation's parameter; a missing one is a fault. */
	private static Element param(Element op, String name) throws Fault {
		Element p = value(child(op, name));
		if (p == null) {
			throw new Fault("Missing parameter " + name);
		}
		return p;
	}

	/** An encoded value: follows href="#id" to the element with that id (Axis's multiRef, beside the operation). */
	private static Element value(Element e) {
		if (e == null || !e.hasAttribute("href")) {
			return e;
		}
		for (Element part : children(e.getOwnerDocument().getDocumentElement(), null)) {
			for (Element m : children(part, null)) {
				if (e.getAttribute("href").equals("#" + m.getAttribute("id"))) {
					return m;
				}
			}
		}
		return null;
	}

	/** The items of a soapenc:Array of strings. */
	private static String[] strings(Element array) {
		return children(array, null).stream().map(item -> text(value(item))).toArray(String[]::new);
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

	// ---- the gallery ----

	/** The category at the path (names from the top), null if none; the empty path is the gallery. */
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
			throw new Fault("No category " + String.join("/", path));
		}
		return category;
	}

	/** The skeleton the plug-in parses: no whitespace between the elements. */
	private String skeleton() {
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

	/** The category names, sub-categories as paths with '/', one a line. */
	private static String names(Element parent, String prefix) {
		StringBuilder out = new StringBuilder();
		for (Element c : children(parent, "category")) {
			out.append(prefix).append(c.getAttribute("name")).append('\n')
					.append(names(c, prefix + c.getAttribute("name") + "/"));
		}
		return out.toString();
	}

	// ---- DOM ----

	/** Child elements with the local name (any if null). */
	private static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) {
				result.add((Element) n);
			}
		}
		return result;
	}

	private static Element child(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	private static Element named(Element parent, String tag, String name) {
		return children(parent, tag).stream().filter(e -> e.getAttribute("name").equals(name)).findFirst().orElse(null);
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("\r", "&#13;");
	}
}

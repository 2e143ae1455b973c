package adservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the ad web service (ads.svc on the webservice host names, which stubs/hosts
 * points at 127.0.0.1), run in-process over HTTPS on 127.0.0.1 port 443. Its key and
 * certificate come from the build's test keystore, which the test JVM also trusts
 * (javax.net.ssl.trustStore). "goi" answers the ad XML it is given and "gbm" the body it is given;
 * either closes the connection unanswered when given nothing. Every other path answers empty.
 * Every answer carries the given status. The form fields of every request are kept per path name
 * ("goi", "le", "gacav", ...), so a caller can read what the app sent.
 */
public class AdServiceStub {

	public static volatile String adXml;
	public static volatile String regionBody;
	public static volatile int status = 200;
	public static final Map<String, List<Map<String, String>>> posts = new ConcurrentHashMap<>();
	static HttpsServer server;

	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/ads.svc/", AdServiceStub::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public static void reset() {
		adXml = null;
		regionBody = null;
		status = 200;
		posts.clear();
	}

	/** The requests posted to a path name so far, oldest first. */
	public static List<Map<String, String>> posted(String name) {
		return posts.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>());
	}

	static void handle(HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getPath().split("/");
		String name = parts[parts.length - 1];
		posted(name).add(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
		String answer = name.equals("goi") ? adXml : name.equals("gbm") ? regionBody : "";
		if (answer == null) {
			exchange.close();
			return;
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1)
			out.write(buffer, 0, count);
		return out.toByteArray();
	}
}

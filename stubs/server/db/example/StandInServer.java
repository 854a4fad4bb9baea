/*
 * Stand-in for the customer server db.example, which can't be had here: a small working
 * replacement of the endpoints that SelvoNixAPI calls. It serves one app's config from a folder
 * (config.xml and its parts) over HTTPS on port 443, and keeps what the app sends (printed, and
 * appended to a log file). The JVM that runs the app reaches it through -Djdk.net.hosts.file and
 * trusts it through -Djavax.net.ssl.trustStore (see README.md).
 *
 * Run: java stubs/server/db/example/StandInServer.java <config folder> [log file] [keystore]
 */
package db.example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
	public static final String KEYSTORE_PASSWORD = "changeit";
	private static final Map<String, List<String>> REQUIRED = new LinkedHashMap<String, List<String>>();
	static {
		REQUIRED.put("get_current_config_version.php", Arrays.asList("t", "p", "v", "pg"));
		REQUIRED.put("get_current_config.php", Arrays.asList("t", "p", "v", "pg"));
		REQUIRED.put("config_feedback.php", Arrays.asList("t", "p", "v", "pg", "cv", "ec", "em", "ai"));
		REQUIRED.put("pn_register.php", Arrays.asList("t", "rt", "p", "v", "pg"));
		REQUIRED.put("pn_deregister.php", Arrays.asList("t", "rt", "p"));
		REQUIRED.put("contact_form.php", Arrays.asList("t", "p", "v", "pg", "cv", "iid"));
	}

	private final File configDir;
	private final File logFile;
	private final File keystore;
	private HttpServer server;

	public StandInServer(File configDir, File logFile, File keystore) {
		this.configDir = configDir;
		this.logFile = logFile;
		this.keystore = keystore;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: StandInServer <config folder> [log file] [keystore]");
			System.exit(2);
		}
		File log = new File(args.length > 1 ? args[1] : "target/db.example.log");
		File ks = new File(args.length > 2 ? args[2] : "target/db.example.p12");
		new StandInServer(new File(args[0]), log, ks).start();
		System.out.println("db.example stand-in serving " + args[0] + " on https port 443, log " + log);
	}

	public void start() throws Exception {
		if (!keystore.exists()) {
			keystore.getAbsoluteFile().getParentFile().mkdirs();
			new ProcessBuilder("keytool", "-genkeypair", "-keystore", keystore.getPath(), "-storetype", "PKCS12",
					"-storepass", KEYSTORE_PASSWORD, "-alias", "db.example", "-keyalg", "RSA", "-validity", "3650",
					"-dname", "CN=db.example", "-ext", "SAN=dns:db.example").inheritIO().start().waitFor();
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/api/", this::api);
		https.createContext("/appconfig/", this::part);
		https.start();
		server = https;
	}

	public void stop() {
		server.stop(0);
	}

	private void api(HttpExchange ex) throws IOException {
		String endpoint = ex.getRequestURI().getPath().substring("/api/".length());
		Map<String, String> params = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		List<String> required = REQUIRED.get(endpoint);
		if (required == null) {
			reply(ex, 404, "text/plain", "ERROR unknown endpoint " + endpoint);
			return;
		}
		for (String name : required) {
			if (!params.containsKey(name)) {
				reply(ex, 200, "text/plain", "ERROR missing parameter " + name);
				return;
			}
		}
		Map<String, String> config = configAttributes();
		if (!params.get("t").equals(config.get("security_token"))) {
			reply(ex, 200, "text/plain", "ERROR wrong security token");
			return;
		}
		if (endpoint.equals("get_current_config_version.php")) {
			reply(ex, 200, "text/plain", "OK " + config.get("version"));
		} else if (endpoint.equals("get_current_config.php")) {
			reply(ex, 200, "text/xml; charset=utf-8", new String(Files.readAllBytes(new File(configDir, "config.xml").toPath()), StandardCharsets.UTF_8));
		} else {
			log(endpoint + " " + params);
			reply(ex, 200, "text/plain", "OK");
		}
	}

	private void part(HttpExchange ex) throws IOException {
		Map<String, String> config = configAttributes();
		String prefix = "/appconfig/app" + config.get("app_id") + "_" + config.get("security_token") + "/" + config.get("version") + "_";
		String path = ex.getRequestURI().getPath();
		if (!path.startsWith(prefix) || path.indexOf('/', prefix.length()) < 0) {
			reply(ex, 403, "text/plain", "ERROR wrong app, security token or version");
			return;
		}
		File file = new File(configDir, path.substring(path.indexOf('/', prefix.length())));
		if (!file.isFile() || !file.getCanonicalPath().startsWith(configDir.getCanonicalPath() + File.separator)) {
			reply(ex, 404, "text/plain", "ERROR not found");
			return;
		}
		log("part " + path.substring(prefix.length()));
		ex.sendResponseHeaders(200, file.length());
		try (OutputStream out = ex.getResponseBody()) {
			Files.copy(file.toPath(), out);
		}
	}

	private Map<String, String> configAttributes() throws IOException {
		String xml = new String(Files.readAllBytes(new File(configDir, "config.xml").toPath()), StandardCharsets.UTF_8);
		Matcher root = Pattern.compile("<selvonix\\s([^>]*)>").matcher(xml);
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		if (root.find()) {
			Matcher attribute = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(root.group(1));
			while (attribute.find()) {
				attributes.put(attribute.group(1), attribute.group(2));
			}
		}
		return attributes;
	}

	private static Map<String, String> form(String body) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private synchronized void log(String line) throws IOException {
		System.out.println("db.example: " + line);
		try (FileWriter w = new FileWriter(logFile, StandardCharsets.UTF_8, true)) {
			w.write(line + "\n");
		}
	}

	private static void reply(HttpExchange ex, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}

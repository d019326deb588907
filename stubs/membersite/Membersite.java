/*
 * Stand-in for the iRacing.com membersite (members.iracing.com), which can't be reached here: it serves the
 * pages that Racing Rivals asks for from a folder of accounts and race result files, on 443 (HTTPS) and 80 (HTTP)
 * of this machine. Start it from the folder the program runs in: it writes the trust store ./jssecacerts.
 *   java -cp target/classes membersite.Membersite [data folder, default stubs/membersite/data]
 * The data folder holds accounts.csv (email,password,custid,friends,watched; ids separated by spaces) and the
 * race files oval/<subsession>.csv and road/<subsession>.csv; a race whose summary gives 0 laps answers HTTP 500.
 */
package membersite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Membersite implements HttpHandler {
	private static final String HOST = "members.iracing.com";
	private static final String KEYSTORE = "membersite-stub.p12";
	private static final char[] PASSWORD = "changeit".toCharArray();
	private static final String[] CATEGORY = {"", "oval", "road"};

	private final Path data;
	private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
	private final List<HttpServer> servers = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		start(Paths.get(args.length > 0 ? args[0] : "stubs/membersite/data"));
		System.out.println("membersite stand-in serving " + HOST + " on ports 443 and 80");
	}

	public static Membersite start(Path data) throws Exception {
		Membersite site = new Membersite(data);
		SSLContext ssl = SSLContext.getInstance("TLS");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore(), PASSWORD);
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		site.serve(https);
		site.serve(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0));
		return site;
	}

	private Membersite(Path data) {
		this.data = data;
	}

	private void serve(HttpServer server) {
		server.createContext("/", this);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		servers.add(server);
	}

	public void stop() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
	}

	/** the site's key, made once with keytool; the trust store ./jssecacerts is written anew with its certificate */
	private static KeyStore keyStore() throws Exception {
		if (!new File(KEYSTORE).isFile()) {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", HOST, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + HOST,
					"-ext", "san=dns:" + HOST, "-keystore", KEYSTORE, "-storetype", "PKCS12",
					"-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool could not make " + KEYSTORE);
			}
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			keys.load(in, PASSWORD);
		}
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, PASSWORD);
		trust.setCertificateEntry(HOST, keys.getCertificate(HOST));
		try (OutputStream out = new FileOutputStream("jssecacerts")) {
			trust.store(out, PASSWORD);
		}
		return keys;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			if (path.equals("/membersite/Login")) {
				login(exchange, query);
				return;
			}
			String[] account = sessions.get(cookie(exchange));
			if (account == null) {
				exchange.getResponseHeaders().add("Location", "/membersite/login.jsp");
				send(exchange, 302, "");
			} else if (path.equals("/membersite/member/Profile.do")) {
				send(exchange, 200, profile(account));
			} else if (path.equals("/memberstats/member/GetResults")) {
				send(exchange, 200, results(query));
			} else if (path.equals("/membersite/member/GetEventResultsAsCSV")) {
				Path race = race(query.get("subsessionid"));
				if (race == null || summary(race)[2].equals("0")) {
					send(exchange, 500, "no results for subsession " + query.get("subsessionid"));
				} else {
					send(exchange, 200, new String(Files.readAllBytes(race), StandardCharsets.UTF_8));
				}
			} else if (path.equals("/membersite/member/EventResult.do")) {
				Path race = race(query.get("subsessionid"));
				send(exchange, race == null ? 404 : 200, race == null ? "no such subsession" : resultPage(race));
			} else {
				send(exchange, 404, "not found");
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			send(exchange, 500, "error: " + e);
		}
	}

	private void login(HttpExchange exchange, Map<String, String> query) throws IOException {
		for (String[] account : accounts()) {
			if (account[0].equals(query.get("username")) && account[1].equals(query.get("password"))) {
				String token = UUID.randomUUID().toString();
				sessions.put(token, account);
				exchange.getResponseHeaders().add("Set-Cookie", "member_token=" + token + "; Path=/");
				exchange.getResponseHeaders().add("Location", "/membersite/member/Home.do");
				send(exchange, 302, "");
				return;
			}
		}
		exchange.getResponseHeaders().add("Location", "/membersite/failedlogin.jsp");
		send(exchange, 302, "");
	}

	private String profile(String[] account) {
		return "<html><head><script>\n"
				+ "var FriendsListing = " + idList(account[3]) + ";\n"
				+ "var WatchedListing = " + idList(account[4]) + ";\n"
				+ "this.currentCustId = " + account[2] + ";\n"
				+ "</script></head><body>Member profile</body></html>\n";
	}

	/** the account's races of a category starting at or after starttime_low (ms), oldest first, at most upperbound */
	private String results(Map<String, String> query) throws IOException {
		String custId = query.get("custid");
		long low = Long.parseLong(query.get("starttime_low"));
		int max = Integer.parseInt(query.get("upperbound"));
		List<long[]> races = new ArrayList<>();
		File[] files = data.resolve(CATEGORY[Integer.parseInt(query.get("category"))]).toFile().listFiles();
		for (File file : files == null ? new File[0] : files) {
			List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
			long start = Instant.parse(lines.get(1).split(",")[0]).toEpochMilli();
			for (String line : lines.subList(4, lines.size())) {
				if (start >= low && line.split(",")[5].equals(custId)) {
					races.add(new long[] {start, Long.parseLong(file.getName().replace(".csv", ""))});
				}
			}
		}
		races.sort((a, b) -> Long.compare(a[0], b[0]));
		StringBuilder json = new StringBuilder("{\"m\":{\"1\":\"custid\",\"2\":\"start_time\",\"43\":\"subsessionid\"},\"d\":[");
		for (int i = 0; i < races.size() && i < max; i++) {
			json.append(i > 0 ? "," : "").append("{\"2\":").append(races.get(i)[0]).append(",\"43\":")
					.append(races.get(i)[1]).append(",\"1\":").append(custId).append("}");
		}
		return json.append("]}").toString();
	}

	private String resultPage(Path race) throws IOException {
		List<String> lines = Files.readAllLines(race, StandardCharsets.UTF_8);
		StringBuilder html = new StringBuilder("<html><body><h1>" + summary(race)[1] + "</h1><table>\n");
		for (String line : lines.subList(3, lines.size())) {
			html.append("<tr><td>").append(line.replace(",", "</td><td>")).append("</td></tr>\n");
		}
		return html.append("</table></body></html>\n").toString();
	}

	private Path race(String subsession) {
		for (int category = 1; category < CATEGORY.length; category++) {
			Path race = data.resolve(CATEGORY[category]).resolve(subsession + ".csv");
			if (Files.isRegularFile(race)) {
				return race;
			}
		}
		return null;
	}

	/** start time, track and laps from the race's summary line */
	private static String[] summary(Path race) throws IOException {
		return Files.readAllLines(race, StandardCharsets.UTF_8).get(1).split(",");
	}

	private List<String[]> accounts() throws IOException {
		List<String[]> accounts = new ArrayList<>();
		for (String line : Files.readAllLines(data.resolve("accounts.csv"), StandardCharsets.UTF_8)) {
			String[] account = line.split(",", -1);
			if (!account[0].equals("email")) {
				accounts.add(account);
			}
		}
		return accounts;
	}

	private static String idList(String ids) {
		return ids.isEmpty() ? "[]" : "[\"" + ids.trim().replace(" ", "\",\"") + "\"]";
	}

	private static String cookie(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Cookie");
		for (String pair : header == null ? new String[0] : header.split(";")) {
			if (pair.trim().startsWith("member_token=")) {
				return pair.trim().substring("member_token=".length());
			}
		}
		return "";
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> query = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
			}
		}
		return query;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}

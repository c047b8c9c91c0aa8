/*
 * Stand-in network: the hosts that the app names (Blogger, Picasa, the video services) are pointed
 * at this machine by the run's JVM settings (pom.xml: jdk.net.hosts.file, trust store), and this
 * class answers for them on 127.0.0.1, HTTPS on 443 and HTTP on 80, handing each request to the
 * stand-in registered for its Host header.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Hosts {

	private static final Map<String, HttpHandler> HANDLERS = new ConcurrentHashMap<String, HttpHandler>();
	private static boolean started;

	/** Answers requests for host with handler from now on. */
	public static synchronized void serve(String host, HttpHandler handler) throws Exception {
		HANDLERS.put(host, handler);
		if (started)
			return;
		HttpHandler dispatch = new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
				HttpHandler h = HANDLERS.get(host);
				try {
					if (h == null)
						ex.sendResponseHeaders(404, -1);
					else
						h.handle(ex);
				} catch (RuntimeException e) {
					e.printStackTrace();
					ex.sendResponseHeaders(500, -1);
				} finally {
					ex.close();
				}
			}
		};
		char[] pass = "stand-in".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("keystore"))) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", dispatch);
		https.start();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", dispatch);
		http.start();
		started = true;
	}
}

package unnamed;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in of the tides (maree.shom.fr), wind (www.infosvent.fr) and update (seapilot.example)
 * servers: an HTTPS server on 127.0.0.1:443 that answers a request with the file
 * folder/host/path of the folder it is given (the query is not part of the name), or 404 when
 * that file is missing, and prints each request's host, path and query. Its key and certificate
 * are in stand-in.p12 beside it, named by javax.net.ssl.trustStore when set.
 * Start it from the project root, as root since it binds 443:
 * java stubs/server/unnamed/StandInServer.java folder
 */
public class StandInServer {

    /** The requests received since the last start, as "host path?query". */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public static HttpsServer start(Path folder) throws Exception {
        char[] password = "stand-in".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/server/stand-in.p12"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        requests.clear();
        server.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host");
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            System.out.println(host + " " + path + " " + query);
            requests.add(host + " " + path + (query != null ? "?" + query : ""));
            Path file = folder.resolve(host + path);
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            // -1 sends a 404 without a body.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]));
    }
}

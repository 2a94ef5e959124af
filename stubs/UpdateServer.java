/*
 * Stand-in for the release host (stubs/, not part of the app): an HTTPS server that serves the
 * files of a folder, as the host behind MANIFEST_URL serves latest.json and the APK to AppUpdater.
 * A request path is a file path under the folder; any other path gets 404.
 *
 *   java -cp target/test-classes UpdateServer <folder> [port=443] [keystore=target/stub-tls.p12]
 *
 * The app's URLs keep their host, updates.example: point it at this machine with
 * -Djdk.net.hosts.file (a file holding "127.0.0.1 updates.example") and trust the certificate
 * (see StubTls).
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class UpdateServer {
    private UpdateServer() {
    }

    public static void main(String[] args) throws Exception {
        Path root = Path.of(args[0]).toAbsolutePath().normalize();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        Path keyStore = Path.of(args.length > 2 ? args[2] : "target/stub-tls.p12");
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(StubTls.context(StubTls.keyStore(keyStore))));
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file) || !exchange.getRequestMethod().equals("GET")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                String name = file.getFileName().toString();
                exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
                        : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream");
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file, out);
                }
            }
            exchange.close();
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getResponseCode());
        });
        server.start();
        System.out.println("Serveur de mises à jour sur le port " + port + ", dossier " + root);
    }
}

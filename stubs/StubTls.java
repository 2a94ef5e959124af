/*
 * Stand-in helper (stubs/, not part of the app): the self-signed TLS certificate of the update
 * server and LAN relay stand-ins. The key store is made with the JDK's keytool on first use;
 * it also serves as the trust store of a JVM that must trust the stand-ins
 * (-Djavax.net.ssl.trustStore=<file> -Djavax.net.ssl.trustStorePassword=kajy-stub).
 */
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class StubTls {
    static final char[] PASSWORD = "kajy-stub".toCharArray();

    private StubTls() {
    }

    static synchronized KeyStore keyStore(Path file) throws Exception {
        if (!Files.exists(file)) {
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", file.toString(), "-storetype", "PKCS12",
                    "-storepass", new String(PASSWORD), "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=updates.example",
                    "-ext", "SAN=dns:updates.example,ip:127.0.0.1").inheritIO().start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool a échoué");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    static SSLContext context(KeyStore store) throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** SHA-256 of the certificate, in lowercase hex, as the LAN client pins it. */
    static String fingerprint(KeyStore store) throws Exception {
        byte[] der = store.getCertificate("stub").getEncoded();
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(der));
    }
}

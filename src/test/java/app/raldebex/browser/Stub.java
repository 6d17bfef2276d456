package app.raldebex.browser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Starts stubs/StubServer.java on a free port serving target/stub and trusts its key. */
final class Stub {
    static final File DIR = new File("target/stub");
    private static int port;

    static synchronized String url(String path) throws Exception {
        if (port == 0) {
            DIR.mkdirs();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StubServer.java", "0", DIR.getPath())
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
            port = Integer.parseInt(line.substring("ready ".length()));
            KeyStore k = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(DIR, "stub.p12"))) { k.load(in, "changeit".toCharArray()); }
            TrustManagerFactory t = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            t.init(k);
            SSLContext c = SSLContext.getInstance("TLS");
            c.init(null, t.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(c.getSocketFactory());
        }
        return "https://localhost:" + port + path;
    }
}

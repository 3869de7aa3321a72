package ru.mivalio.jarvis;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the bug relay https://bugs.example/relay: HTTPS on port 443 of this machine with
 * the certificate the build makes (target/relay.p12); POST /relay/report and /relay/crash are kept
 * and printed, and answered 200. Runs point bugs.example here with stubs/hosts and trust
 * target/trust.p12, so BugReport stays as it is.
 */
public final class BugRelay {
    private static BugRelay shared;
    /** "report …" or "crash …" with the JSON that came. */
    public final List<String> got = new CopyOnWriteArrayList<>();

    private BugRelay(int port, String keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/relay/", ex -> {
            String kind = ex.getRequestURI().getPath().substring("/relay/".length());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean ok = "POST".equals(ex.getRequestMethod()) && (kind.equals("report") || kind.equals("crash"));
            if (ok) {
                got.add(kind + " " + body);
                System.out.println("bug relay: " + kind + " " + body.substring(0, Math.min(300, body.length())));
            }
            ex.sendResponseHeaders(ok ? 200 : 404, -1);
            ex.close();
        });
        https.start();
    }

    /** One relay for the whole run, on port 443. */
    public static synchronized BugRelay shared() throws Exception {
        if (shared == null) shared = new BugRelay(443, "target/relay.p12");
        return shared;
    }

    public static void main(String[] args) throws Exception {
        shared();
        System.out.println("bug relay on https://bugs.example/relay (127.0.0.1:443)");
    }
}

package ru.mivalio.jarvis;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

// Links: the direct host from Settings, the relay as backup.
// The PC code goes with every request; with a stored key the channel is
// sealed, and without one the relay is refused.
class Net {
    String host, code, relay, key;
    private final SharedPreferences prefs;
    volatile String base; // last successful link

    Net(Context c) {
        prefs = c.getSharedPreferences("jarvis", Context.MODE_PRIVATE);
        reload();
    }

    /**
     * Missing keys read as empty strings, so no field is null and the isEmpty checks below never
     * see null. The last link may be gone from the settings, so the next request starts over.
     */
    void reload() {
        host = prefs.getString("host", "");
        code = prefs.getString("code", "");
        relay = prefs.getString("relay", "");
        key = prefs.getString("key", "");
        base = null;
    }

    /**
     * True when at least one link is configured. The key and the code are not required here.
     */
    boolean ready() {
        return !host.isEmpty() || !relay.isEmpty();
    }

    String where() {
        // A null base means the last success went to the direct host, or nothing has succeeded
        // yet.
        return base == null ? "дома" : "через интернет";
    }

    JSONObject call(String method, String path, JSONObject body) throws IOException {
        IOException last = new IOException("компьютер не настроен");
        // Two attempts, the last successful link first. With base null it tries the direct host,
        // then the relay. With base set to the relay it tries the relay, then the direct host.
        for (int i = 0; i < 2; i++) {
            String link = i == 0 ? base : (base == null ? relay : null);
            // skip a direct link without a host and an empty relay
            if (link == null && host.isEmpty()) continue;
            if (link != null && link.isEmpty()) continue;
            try {
                JSONObject r = one(link, method, path, body, null);
                // Remember the link that worked so the next request tries it first.
                base = link;
                return r;
            } catch (IOException e) {
                last = e;
            }
        }
        // When nothing is configured, both attempts are skipped and the preset error is thrown.
        throw last;
    }

    JSONObject post(String path, byte[] audio) throws IOException {
        IOException last = new IOException("компьютер не настроен");
        for (int i = 0; i < 2; i++) {
            String link = i == 0 ? base : (base == null ? relay : null);
            if (link == null && host.isEmpty()) continue;
            if (link != null && link.isEmpty()) continue;
            try {
                JSONObject r = one(link, "POST", path, null, audio);
                base = link;
                return r;
            } catch (IOException e) {
                last = e;
            }
        }
        throw last;
    }

    private JSONObject one(String link, String method, String path, JSONObject jsonBody, byte[] raw) throws IOException {
        byte[] body = raw != null ? raw
                : jsonBody == null ? null : jsonBody.toString().getBytes(StandardCharsets.UTF_8);
        String ctype = body == null ? null
                : raw != null ? "application/octet-stream" : "application/json; charset=utf-8";
        // a null link means the direct host
        String url = link != null ? link : "http://" + host;
        // Timeouts are 60 s for raw audio, 8 s without a body and 30 s for a JSON body. Only a
        // non-null link counts as the relay.
        return Sealed.exchange(url, link != null, key, code, method, path, ctype, body,
                raw != null ? 60000 : jsonBody == null ? 8000 : 30000).json();
    }
}

/*
 * Sends one request to the computer and returns its status, content type and body. Without a key
 * it is plain HTTP to base plus path with the code header, refused through the relay. With a key,
 * the method, path, headers, a timestamp and a random id go into an inner JSON that is sealed with
 * the body using AES-GCM and posted to base plus /api/e. The sealed reply must echo the same id
 * before its inner status, type and body are returned.
 */
package ru.mivalio.jarvis;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

// Transport to the computer: plain HTTP, or AES-GCM sealed requests
// through /api/e when a key is stored.
final class Sealed {
    static final class Reply {
        final int status;
        final String ctype;
        final byte[] body;

        Reply(int s, String c, byte[] b) {
            status = s;
            ctype = c;
            body = b;
        }

        /**
         * An empty body reads as {} so status-only replies parse; a 500 with {"error":"x"} throws
         * "x", and a body that is not JSON throws with the status.
         */
        JSONObject json() throws IOException {
            JSONObject o;
            try {
                o = new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IOException("компьютер ответил непонятно (" + status + ")");
            }
            if (status >= 400) throw new IOException(o.optString("error", "ошибка " + status));
            return o;
        }
    }

    /**
     * Each direction uses its own associated data, so a sealed request never opens as a response
     * under the same key.
     */
    private static final byte[] AAD_REQ = "jarvis-e2e-req-1".getBytes(StandardCharsets.UTF_8);
    private static final byte[] AAD_RESP = "jarvis-e2e-resp-1".getBytes(StandardCharsets.UTF_8);
    private static final SecureRandom RNG = new SecureRandom();

    private Sealed() {
    }

    static Reply exchange(String base, boolean viaRelay, String keyB64, String code, String method,
                          String path, String ctype, byte[] body, int timeoutMs) throws IOException {
        if (keyB64 == null || keyB64.isEmpty()) {
            if (viaRelay) throw new IOException("нет ключа шифрования — подключись к компьютеру дома по Wi-Fi или отсканируй QR");
            return plain(base + path, code, method, ctype, body, timeoutMs);
        }
        // The key is base64url text with no padding or line breaks.
        byte[] key = Base64.decode(keyB64, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // Two random longs in hex; toHexString drops leading zeros, so the id runs up to 32
        // characters.
        String id = Long.toHexString(RNG.nextLong()) + Long.toHexString(RNG.nextLong());
        try {
            // The code and content type travel inside the sealed JSON, so the outer request is
            // sent with no code header.
            JSONObject headers = new JSONObject().put("X-Jarvis-Code", code);
            if (ctype != null) headers.put("Content-Type", ctype);
            JSONObject inner = new JSONObject()
                    .put("m", method).put("p", path).put("h", headers)
                    .put("t", System.currentTimeMillis()).put("n", id);
            // A null body is sealed as zero bytes.
            byte[] sealed = seal(key, inner, body == null ? new byte[0] : body, AAD_REQ);
            Reply wrapped = plain(base + "/api/e", null, "POST",
                    "application/octet-stream", sealed, timeoutMs);
            // A non-200 outer reply is returned unopened, so json() shows its status or error
            // text.
            if (wrapped.status != 200) return wrapped; // not sealed: hand it back as is
            byte[][] respBody = new byte[2][];
            JSONObject resp = unseal(key, wrapped.body, AAD_RESP, respBody);
            if (!id.equals(resp.optString("n")))
                throw new IOException("чужой ответ — связь подменена?");
            // A missing inner status becomes 502 and a missing type becomes an empty string.
            return new Reply(resp.optInt("s", 502), resp.optString("c", ""), respBody[1]);
        } catch (IOException io) {
            throw io;
        } catch (Exception e) {
            throw new IOException("шифрование: " + e.getMessage());
        }
    }

    // ---- wire format: 12-byte IV, then GCM over [inner length][inner JSON][body] ----

    private static byte[] seal(byte[] key, JSONObject inner, byte[] body, byte[] aad) throws Exception {
        byte[] ij = inner.toString().getBytes(StandardCharsets.UTF_8);
        // With a 50-byte inner JSON and a 10-byte body the plaintext is 4+50+10 = 64 bytes, and
        // the output is 12 IV + 64 + 16 tag = 92 bytes.
        ByteBuffer pt = ByteBuffer.allocate(4 + ij.length + body.length);
        pt.putInt(ij.length).put(ij).put(body);
        // A fresh random IV per message, since GCM must never reuse one under the same key.
        byte[] iv = new byte[12];
        RNG.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, iv));
        c.updateAAD(aad);
        byte[] ct = c.doFinal(pt.array());
        byte[] out = new byte[12 + ct.length];
        System.arraycopy(iv, 0, out, 0, 12);
        System.arraycopy(ct, 0, out, 12, ct.length);
        return out;
    }

    private static JSONObject unseal(byte[] key, byte[] sealed, byte[] aad, byte[][] out) throws Exception {
        // 32 is 12 IV + 16 tag + 4 length bytes, the smallest message that can carry an inner
        // JSON.
        if (sealed.length < 32) throw new IOException("ответ ПК повреждён");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, sealed, 0, 12));
        c.updateAAD(aad);
        byte[] pt;
        try {
            // The tag is checked here, so a wrong key, changed bytes or wrong associated data all
            // end in this one error.
            pt = c.doFinal(sealed, 12, sealed.length - 12);
        } catch (Exception e) {
            throw new IOException("ответ ПК не вскрывается — отсканируй QR заново");
        }
        // The first 4 bytes give the big-endian length of the inner JSON; the bytes after it
        // become the body in out[1], and out[0] stays unused.
        int ln = ByteBuffer.wrap(pt).getInt();
        JSONObject inner = new JSONObject(new String(pt, 4, ln, StandardCharsets.UTF_8));
        out[1] = new byte[pt.length - 4 - ln];
        System.arraycopy(pt, 4 + ln, out[1], 0, out[1].length);
        return inner;
    }

    // ---- plain transport ----

    private static Reply plain(String url, String code, String method, String ctype, byte[] body, int timeoutMs) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The connect timeout is fixed; the read timeout comes from the caller.
            con.setConnectTimeout(4000);
            con.setReadTimeout(timeoutMs);
            con.setRequestMethod(method);
            if (code != null) con.setRequestProperty("X-Jarvis-Code", code);
            if (body != null) {
                con.setDoOutput(true);
                // Fixed-length streaming sends a Content-Length header instead of chunked
                // encoding.
                con.setFixedLengthStreamingMode(body.length);
                if (ctype != null) con.setRequestProperty("Content-Type", ctype);
                try (OutputStream os = con.getOutputStream()) {
                    os.write(body);
                }
            }
            int status = con.getResponseCode();
            // For an error status getInputStream throws, so the error stream is read, and a null
            // one gives an empty body.
            InputStream is = status >= 400 ? con.getErrorStream() : con.getInputStream();
            return new Reply(status, con.getContentType(), is == null ? new byte[0] : readAll(is));
        } finally {
            con.disconnect();
        }
    }

    /**
     * Reads until read returns no more bytes, closes the stream and returns everything collected.
     */
    static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
        is.close();
        return bos.toByteArray();
    }
}

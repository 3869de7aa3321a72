package ru.mivalio.jarvis;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the computer program (a host that commands other machines, not rebuilt here).
 * It serves the phone's API in memory: replies are computed from what it is sent, its
 * "windows" and "servers" are its own lists. Plain HTTP with X-Jarvis-Code, POST /api/e sealed
 * with AES-GCM, and the same sealed endpoint under /relay/…, as the relay would pass it on.
 * Run: mvn -q test-compile exec:java@computer; with arguments, after test-compile:
 * mvn -q exec:java@computer -Dexec.args="PORT [VERSION FILE]"
 */
public final class Computer {
    private static final byte[] AAD_REQ = "jarvis-e2e-req-1".getBytes(StandardCharsets.UTF_8);
    private static final byte[] AAD_RESP = "jarvis-e2e-resp-1".getBytes(StandardCharsets.UTF_8);
    private static final SecureRandom RNG = new SecureRandom();

    public final String code;
    public final String key;
    private final byte[] keyBytes;
    private final HttpServer http;

    // What it holds: connections, deleted ones, messages, windows, folders, set-up jobs, screens.
    private final List<JSONObject> conns = new ArrayList<>();
    private final List<JSONObject> deleted = new ArrayList<>();
    public final List<JSONObject> messages = new ArrayList<>();
    private final List<JSONObject> windows = new ArrayList<>();
    private final List<String> folders = new ArrayList<>(Arrays.asList(
            "/home/me/projects/site", "/home/me/projects/bot"));
    private final Map<String, JSONObject> jobs = new HashMap<>();
    private final Map<String, String> screens = new HashMap<>();
    public final List<JSONArray> keysGot = new ArrayList<>();
    private long seq, ids, hwnds = 100;
    private String updateVersion = "";
    private byte[] update = new byte[0];

    public Computer(int port, String code) throws Exception {
        this.code = code;
        keyBytes = new byte[32];
        RNG.nextBytes(keyBytes);
        key = Base64.getUrlEncoder().withoutPadding().encodeToString(keyBytes);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        addConn("window", "Джарвис", "/home/me/projects/jarvis");
        addConn("window", "Мелисса", "/home/me/projects/site");
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public String host() { return "127.0.0.1:" + port(); }

    public String relay() { return "http://" + host() + "/relay/r1"; }

    /** The link the computer shows as its QR code and copies for pasting. */
    public String link() {
        return "jarvis://connect?host=" + host() + "&code=" + code + "&key=" + key
                + "&relay=" + URLEncoder.encode(relay(), StandardCharsets.UTF_8);
    }

    public synchronized void offerUpdate(String version, byte[] apk) {
        updateVersion = version;
        update = apk;
    }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws Exception {
        Computer c = new Computer(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                String.format("%06d", RNG.nextInt(1_000_000)));
        if (args.length > 2) c.offerUpdate(args[1], Files.readAllBytes(Paths.get(args[2])));
        System.out.println("Компьютер (заглушка) на " + c.host() + ", код " + c.code);
        System.out.println(c.link());
    }

    // ---- transport ----

    private void serve(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        int status;
        byte[] out;
        String ctype = "application/json; charset=utf-8";
        try {
            boolean relayed = path.startsWith("/relay/");
            if (relayed) path = path.replaceFirst("^/relay/[^/]+", "");
            if (path.equals("/api/e")) {
                out = sealedCall(body);
                status = 200;
                ctype = "application/octet-stream";
            } else if (relayed) {
                status = 403;
                out = error("через релей — только зашифрованное");
            } else {
                String got = ex.getRequestHeaders().getFirst("X-Jarvis-Code");
                JSONObject r = code.equals(got) ? handle(ex.getRequestMethod(),
                        path + (query == null ? "" : "?" + query), body) : null;
                status = r == null ? 403 : r.has("error") ? 400 : 200;
                out = (r == null ? new JSONObject().put("error", "неверный код") : r).toString()
                        .getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 400;
            out = error(String.valueOf(e.getMessage()));
        }
        ex.getResponseHeaders().set("Content-Type", ctype);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static byte[] error(String why) {
        return ("{\"error\":" + JSONObject.quote(why) + "}").getBytes(StandardCharsets.UTF_8);
    }

    /** 12-byte IV, then GCM over [inner length][inner JSON][body], each direction its own AAD. */
    private byte[] sealedCall(byte[] sealed) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, sealed, 0, 12));
        c.updateAAD(AAD_REQ);
        byte[] pt = c.doFinal(sealed, 12, sealed.length - 12);
        int ln = ByteBuffer.wrap(pt).getInt();
        JSONObject inner = new JSONObject(new String(pt, 4, ln, StandardCharsets.UTF_8));
        byte[] body = Arrays.copyOfRange(pt, 4 + ln, pt.length);
        JSONObject r = code.equals(inner.getJSONObject("h").optString("X-Jarvis-Code"))
                ? handle(inner.getString("m"), inner.getString("p"), body) : null;
        int status = r == null ? 403 : r.has("error") ? 400 : 200;
        if (r == null) r = new JSONObject().put("error", "неверный код");
        byte[] rb = r.toString().getBytes(StandardCharsets.UTF_8);
        byte[] ij = new JSONObject().put("s", status).put("c", "application/json").put("n", inner.getString("n"))
                .toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer out = ByteBuffer.allocate(4 + ij.length + rb.length);
        out.putInt(ij.length).put(ij).put(rb);
        byte[] iv = new byte[12];
        RNG.nextBytes(iv);
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
        c.updateAAD(AAD_RESP);
        byte[] ct = c.doFinal(out.array());
        byte[] wire = new byte[12 + ct.length];
        System.arraycopy(iv, 0, wire, 0, 12);
        System.arraycopy(ct, 0, wire, 12, ct.length);
        return wire;
    }

    // ---- the API ----

    private synchronized JSONObject handle(String method, String path, byte[] raw) throws Exception {
        String q = path.contains("?") ? path.substring(path.indexOf('?') + 1) : "";
        path = path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
        JSONObject b = raw.length > 0 && !path.equals("/api/voice")
                ? new JSONObject(new String(raw, StandardCharsets.UTF_8)) : new JSONObject();
        switch (path) {
            case "/api/state": return state(Long.parseLong(param(q, "since", "0")));
            case "/api/send": return send(b.getString("conn"), b.getString("text"));
            case "/api/keys": return keys(b.getString("conn"), b.getJSONArray("keys"));
            case "/api/voice": return new JSONObject().put("text", heard(raw));
            case "/api/update": return new JSONObject().put("version", updateVersion).put("size", update.length);
            case "/api/update/part": {
                int at = Integer.parseInt(param(q, "at", "0"));
                int n = Math.max(0, Math.min(64 * 1024, update.length - at));
                return new JSONObject().put("data", Base64.getEncoder().encodeToString(Arrays.copyOfRange(update, at, at + n)));
            }
            case "/api/conn/list": return new JSONObject().put("connections", new JSONArray(conns));
            case "/api/conn/deleted": return new JSONObject().put("deleted", new JSONArray(deleted));
            case "/api/conn/restore": return restore(b.getString("tid"));
            case "/api/conn/folders": return new JSONObject().put("folders", new JSONArray(folders));
            case "/api/conn/new": {
                JSONObject c = addConn("window", "", b.optString("folder"));
                return new JSONObject().put("id", c.getString("id")).put("name", c.getString("name"));
            }
            case "/api/conn/launch": {
                JSONObject w = window("terminal", b.getString("folder"));
                return new JSONObject(w.toString());
            }
            case "/api/conn/open": {
                JSONObject c = find(b.getString("id"));
                if (c == null) return err("нет такого подключения");
                return new JSONObject().put("focused", !b.optBoolean("fresh")).put("resumed", b.optBoolean("fresh"));
            }
            case "/api/conn/save": return save(b);
            case "/api/conn/delete": return delete(b.getString("id"));
            case "/api/conn/split": {
                JSONObject c = find(b.getString("id"));
                if (c == null) return err("нет такого подключения");
                JSONObject w = window("claude", c.optString("cwd"));
                c.put("hwnd", w.getLong("hwnd")).put("window", w.getString("proc") + " — " + w.getString("title"));
                return new JSONObject().put("title", w.getString("title"));
            }
            case "/api/conn/windows": return new JSONObject().put("windows", new JSONArray(windows));
            case "/api/server/keys": return new JSONObject().put("keys", new JSONArray().put("id_ed25519"));
            case "/api/server/setup": return setup(b);
            case "/api/server/job": return job(b.getString("job"));
            case "/api/server/screen": return screen(b.getString("id"));
            case "/api/server/key": return key(b.getString("id"), b.optString("key"), b.optString("text"));
            case "/api/server/restart":
                screens.put(b.getString("id"), LOGIN);
                return new JSONObject().put("ok", true);
            default: return err("нет такого адреса: " + path);
        }
    }

    private static JSONObject err(String why) throws Exception { return new JSONObject().put("error", why); }

    private static String param(String q, String name, String def) {
        for (String kv : q.split("&")) if (kv.startsWith(name + "=")) return kv.substring(name.length() + 1);
        return def;
    }

    private JSONObject state(long since) throws Exception {
        JSONArray ms = new JSONArray();
        for (JSONObject m : messages) if (m.getLong("seq") > since) ms.put(m);
        return new JSONObject().put("seq", seq).put("connections", new JSONArray(conns)).put("messages", ms);
    }

    private void message(String conn, String text, boolean mine) throws Exception {
        messages.add(new JSONObject().put("seq", ++seq).put("conn", conn).put("text", text).put("mine", mine));
    }

    /** The reply is made from the text: "ошибка N" gives Claude's API error N; a question
     *  gets a question chain whose options are the parts around "или" (else yes and no). */
    private JSONObject send(String conn, String text) throws Exception {
        if (find(conn) == null) return err("нет такого подключения");
        message(conn, text, true);
        String t = text.trim();
        if (t.matches("(?i)ошибка \\d{3}")) {
            message(conn, "API Error: " + t.substring(7) + " Request failed", false);
        } else if (t.endsWith("?")) {
            String[] parts = t.substring(0, t.length() - 1).split("\\s+или\\s+");
            JSONArray opts = new JSONArray();
            for (String p : parts.length > 1 ? parts : new String[]{"Да", "Нет"})
                opts.put(new JSONObject().put("label", p.trim()));
            JSONObject ask = new JSONObject().put("questions", new JSONArray()
                    .put(new JSONObject().put("question", t).put("options", opts)));
            message(conn, Asks.MARK + ask, false);
        } else {
            message(conn, "Сделано: «" + t + "» — " + t.split("\\s+").length + " сл.", false);
        }
        return new JSONObject().put("ok", true);
    }

    /** Keys typed into the last question chain of conn: digits pick options, text is custom. */
    private JSONObject keys(String conn, JSONArray keys) throws Exception {
        keysGot.add(keys);
        JSONObject ask = null;
        for (JSONObject m : messages)
            if (m.getString("conn").equals(conn) && m.getString("text").startsWith(Asks.MARK))
                ask = new JSONObject(m.getString("text").substring(Asks.MARK.length()));
        if (ask == null) return err("Claude ни о чём не спрашивает");
        JSONArray opts = ask.getJSONArray("questions").getJSONObject(0).getJSONArray("options");
        List<String> chosen = new ArrayList<>();
        for (int i = 0; i < keys.length(); i++) {
            JSONArray k = keys.getJSONArray(i);
            if (!"text".equals(k.getString(0))) continue;
            String v = k.getString(1);
            if (v.matches("\\d+") && Integer.parseInt(v) <= opts.length())
                chosen.add(opts.getJSONObject(Integer.parseInt(v) - 1).getString("label"));
            else if (!v.matches("\\d+")) chosen.add(v);
        }
        message(conn, "Выбрано: " + String.join(", ", chosen), false);
        return new JSONObject().put("chosen", new JSONArray(chosen));
    }

    /** Audio to text by its length and loudness: no speech recognition. */
    private static String heard(byte[] pcm) {
        ByteBuffer bb = ByteBuffer.wrap(pcm).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        int loud = 0;
        while (bb.remaining() >= 2) if (Math.abs(bb.getShort()) > 1000) loud++;
        if (loud < 1600) return "";
        return String.format(java.util.Locale.US, "голосовая команда на %.1f с", pcm.length / 32000.0);
    }

    // ---- connections ----

    private JSONObject addConn(String type, String name, String cwd) throws Exception {
        String base = cwd.replaceAll("/+$", "");
        JSONObject c = new JSONObject().put("id", "c" + (++ids)).put("type", type)
                .put("name", !name.isEmpty() ? name : base.isEmpty() ? "Claude" : base.substring(base.lastIndexOf('/') + 1))
                .put("spellings", "").put("cwd", cwd).put("bound", true);
        if ("window".equals(type)) {
            JSONObject w = window("claude", cwd);
            c.put("hwnd", w.getLong("hwnd")).put("window", w.getString("proc") + " — " + w.getString("title"));
        }
        conns.add(c);
        return c;
    }

    private JSONObject window(String proc, String folder) throws Exception {
        JSONObject w = new JSONObject().put("hwnd", ++hwnds).put("proc", proc).put("title", "claude — " + folder);
        windows.add(w);
        if (!folder.isEmpty() && !folders.contains(folder)) folders.add(0, folder);
        return w;
    }

    private JSONObject find(String id) {
        for (JSONObject c : conns) if (c.optString("id").equals(id)) return c;
        return null;
    }

    private JSONObject save(JSONObject b) throws Exception {
        JSONObject c = b.optString("id").isEmpty() ? null : find(b.getString("id"));
        if (b.optString("name").isEmpty()) return err("нужно имя");
        if (c == null) {
            c = new JSONObject().put("id", "c" + (++ids)).put("bound", true);
            conns.add(c);
        }
        for (java.util.Iterator<String> it = b.keys(); it.hasNext(); ) { String k = it.next(); c.put(k, b.get(k)); }
        if ("window".equals(c.optString("type"))) {
            c.put("window", "");
            for (JSONObject w : windows)
                if (w.getLong("hwnd") == c.optLong("hwnd")) c.put("window", w.getString("proc") + " — " + w.getString("title"));
        }
        return new JSONObject().put("id", c.getString("id"));
    }

    private JSONObject delete(String id) throws Exception {
        JSONObject c = find(id);
        if (c == null) return err("нет такого подключения");
        conns.remove(c);
        int n = 0;
        for (JSONObject m : messages) if (m.getString("conn").equals(id)) n++;
        deleted.add(new JSONObject().put("tid", "t" + id).put("name", c.getString("name"))
                .put("where", c.optString("cwd", c.optString("host"))).put("at", "только что")
                .put("messages", n).put("conn", c));
        return new JSONObject().put("ok", true);
    }

    private JSONObject restore(String tid) throws Exception {
        for (JSONObject d : deleted)
            if (d.getString("tid").equals(tid)) {
                deleted.remove(d);
                conns.add(d.getJSONObject("conn"));
                return new JSONObject().put("id", d.getJSONObject("conn").getString("id"));
            }
        return err("уже не вернуть");
    }

    // ---- servers set up by the computer ----

    private static final String LOGIN = "Claude Code\n\n Select login method:\n ❯ 1. Claude account with subscription\n"
            + "Browse to https://claude.ai/oauth/authorize?client=jarvis&state=x1\n\n Paste code here if prompted >";

    private JSONObject setup(JSONObject b) throws Exception {
        if (b.optString("host").isEmpty() || b.optString("user").isEmpty()) return err("нужны адрес сервера и пользователь");
        String id = "j" + (++ids);
        boolean keyOk = !b.optString("key").isEmpty();
        jobs.put(id, new JSONObject().put("b", b).put("step", 0)
                .put("fail", !keyOk && b.optString("password").isEmpty()));
        return new JSONObject().put("job", id);
    }

    /** The log grows by a line each poll; it ends in a new ssh connection, or in an error. */
    private JSONObject job(String id) throws Exception {
        JSONObject j = jobs.get(id);
        if (j == null) return err("нет такой настройки");
        JSONObject b = j.getJSONObject("b");
        String[] steps = {"Подключаюсь к " + b.getString("user") + "@" + b.getString("host") + ":" + b.optString("port", "22") + "…",
                "✓ Вошёл. Linux, python3 на месте.", "✓ tmux на месте.", "Раскладываю скрипты Джарвиза…",
                "Запускаю Claude на сервере…"};
        int step = Math.min(j.getInt("step") + 1, steps.length);
        j.put("step", step);
        JSONObject r = new JSONObject().put("log", new JSONArray(Arrays.asList(steps).subList(0, j.getBoolean("fail") ? 1 : step)));
        if (j.getBoolean("fail")) return r.put("done", true).put("error", "сервер не принял логин или пароль");
        if (step < steps.length) return r.put("done", false);
        if (!j.has("conn")) {
            JSONObject c = addConn("ssh", b.optString("name", "Сервер"), "");
            c.put("host", b.getString("host")).put("port", b.optString("port", "22")).put("user", b.getString("user"))
                    .put("kit", true);
            screens.put(c.getString("id"), LOGIN);
            j.put("conn", c.getString("id"));
        }
        return r.put("done", true).put("conn", j.getString("conn"));
    }

    private JSONObject screen(String id) throws Exception {
        String s = screens.get(id);
        if (s == null) return err("у подключения нет экрана");
        String hint = ServerUi.hint(s);
        return new JSONObject().put("text", s).put("hint", hint).put("url", hint.isEmpty() ? "" : ServerUi.url(s));
    }

    /** A code typed on the login screen logs Claude in; keys alone only move the cursor. */
    private JSONObject key(String id, String key, String text) throws Exception {
        String s = screens.get(id);
        if (s == null) return err("у подключения нет экрана");
        if (!text.isEmpty() && s.equals(LOGIN))
            screens.put(id, "Claude Code\n\n ✓ Вошёл в аккаунт (код " + text + ")\n\n> ");
        else if (!key.isEmpty()) screens.put(id, s + "\n[" + key + "]");
        return new JSONObject().put("ok", true);
    }
}

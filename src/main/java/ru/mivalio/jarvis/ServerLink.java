/*
 * Holds the settings for one SSH server, read from a JSON object, and keeps two sessions that open
 * on demand: one signed in with the watch key for reading and one with the inject key for sending.
 * fetch reads with empty stdin, while send and control write a payload to the remote stdin. All
 * three go through run, which collects stdout until the channel closes or a deadline passes. Each
 * session has its own lock, so a read and a send can overlap, while calls on the same side wait
 * their turn. Errors are turned into short messages by friendly.
 */
package ru.mivalio.jarvis;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * One server we can see and control over SSH.
 *
 * Two separate SSH identities are used:
 *  - watch : reads status
 *  - inject: sends commands
 */
class ServerLink {
    final String id, name;
    private final String host, user, keyWatch, keyInject;
    private final int port;
    final boolean own;
    final boolean kit;

    private final String session;
    private final File knownHosts;
    private Session watchSession, injectSession;
    private final Object watchLock = new Object();
    private final Object injectLock = new Object();

    ServerLink(JSONObject o, File knownHosts) {
        id = o.optString("id");
        name = o.optString("name", "Сервер");
        host = o.optString("host");
        user = o.optString("user");
        // A blank or non-numeric value yields 22 through parsePort, and surrounding spaces are
        // trimmed, so " 2222 " gives 2222.
        port = parsePort(o.optString("port", "22"));
        keyWatch = o.optString("key_watch");
        keyInject = o.optString("key_inject");
        own = o.optBoolean("own");
        kit = o.optBoolean("kit");
        session = o.optString("session");
        this.knownHosts = knownHosts;
    }

    private static int parsePort(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 22; }
    }

    /**
     * The port is not checked because parsePort always produces a number.
     */
    boolean ready() {
        return !host.isEmpty() && !user.isEmpty() && !keyWatch.isEmpty() && !keyInject.isEmpty();
    }

    String where() {
        return user + "@" + host + ":" + port;
    }

    String hostName() { return host; }
    int portNumber() { return port; }
    String userName() { return user; }
    /** Configured session name; may be empty. */
    String session() { return session; }

    private Session open(String key, String via) throws JSchException {
        JSch jsch = new JSch();
        // The key text is handed over as private-key bytes named by via, with no public key and no
        // passphrase.
        jsch.addIdentity(via, key.getBytes(StandardCharsets.US_ASCII), null, null);
        // If the known-hosts file cannot be set, the connection still goes ahead without it.
        try { jsch.setKnownHosts(knownHosts.getAbsolutePath()); }
        catch (JSchException ignored) {}

        Session s = jsch.getSession(user, host, port);
        s.setConfig("StrictHostKeyChecking", "accept-new");
        s.setConfig("PreferredAuthentications", "publickey");
        s.setServerAliveInterval(15000);
        // The connect attempt waits up to 10 s, and keep-alive probes every 15 s let a dropped
        // link show up as disconnected.
        s.connect(10_000);
        return s;
    }

    private String run(Session s, byte[] stdin, int timeoutMs) throws Exception {
        ChannelExec ch = (ChannelExec) s.openChannel("exec");
        ch.setCommand("");
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        ch.setErrStream(err);
        InputStream so = ch.getInputStream();
        OutputStream si = ch.getOutputStream();
        ch.connect(10_000);
        try {
            if (stdin != null) { si.write(stdin); }
            si.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // One deadline covers the whole loop, which polls every 100 ms, and arriving output
            // does not extend it.
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (true) {
                while (so.available() > 0) {
                    int n = so.read(buf);
                    if (n < 0) break;
                    out.write(buf, 0, n);
                }
                // The loop stops only once the channel is closed and nothing is left buffered, so
                // output sent just before the close is still read.
                if (ch.isClosed() && so.available() <= 0) break;
                if (System.currentTimeMillis() > deadline) {
                    throw new Exception("сервер не ответил вовремя");
                }
                Thread.sleep(100);
            }
            // A nonzero exit status throws with the stderr text when there is any, and the
            // collected stdout is dropped.
            if (ch.getExitStatus() != 0) {
                String why = err.toString("UTF-8").trim();
                throw new Exception("сервер: ошибка " + ch.getExitStatus()
                        + (why.isEmpty() ? "" : " — " + why));
            }
            return out.toString("UTF-8");
        } finally {
            // Only the channel is closed here; the session stays open for the next call.
            ch.disconnect();
        }
    }

    /** Reads the current status through the watch connection. */
    String fetch() throws Exception {
        synchronized (watchLock) {
            // One retry with a fresh connection handles a stale session
            // without the user ever seeing it.
            for (int attempt = 0; ; attempt++) {
                try {
                    if (watchSession == null || !watchSession.isConnected()) {
                        watchSession = open(keyWatch, "watch");
                    }
                    return run(watchSession, null, 15_000);
                } catch (Exception e) {
                    close(true);
                    if (attempt > 0) throw friendly(e);
                }
            }
        }
    }

    /** Sends text through the inject connection. */
    void send(String text) throws Exception {
        inject(text.getBytes(StandardCharsets.UTF_8), 30_000);
    }

    /** Sends a control command; it gets a longer timeout than a plain send. */
    String control(String action) throws Exception {
        // The output of this command is returned, whereas send discards it.
        return inject(("##VA_CTL##" + action).getBytes(StandardCharsets.UTF_8), 45_000);
    }

    private String inject(byte[] payload, int timeoutMs) throws Exception {
        synchronized (injectLock) {
            for (int attempt = 0; ; attempt++) {
                try {
                    if (injectSession == null || !injectSession.isConnected()) {
                        injectSession = open(keyInject, "inject");
                    }
                    return run(injectSession, payload, timeoutMs);
                } catch (JSchException e) {
                    // invalidate and retry once on a fresh connection
                    close(false);
                    if (attempt > 0) throw friendly(e);
                } catch (Exception e) {
                    close(false);
                    throw friendly(e);
                }
            }
        }
    }

    private static Exception friendly(Exception e) {
        // String.valueOf turns a null message into "null", which matches no pattern and so returns
        // e unchanged.
        String m = String.valueOf(e.getMessage());
        if (m.contains("Auth fail"))
            return new Exception("сервер не принял ключ телефона");
        if (m.contains("timeout") || m.contains("timed out"))
            return new Exception("сервер не отвечает (нет интернета или VPN?)");
        if (m.contains("UnknownHost"))
            return new Exception("нет интернета");
        return e;
    }

    private void close(boolean watch) {
        Session s = watch ? watchSession : injectSession;
        // Setting the field to null makes the next fetch or inject open a new session. Callers
        // hold the matching lock.
        if (s != null) s.disconnect();
        if (watch) watchSession = null; else injectSession = null;
    }

    void closeAll() {
        // Each side is closed under its own lock, so closeAll waits for a fetch or inject that is
        // still running.
        synchronized (watchLock) { close(true); }
        synchronized (injectLock) { close(false); }
    }
}

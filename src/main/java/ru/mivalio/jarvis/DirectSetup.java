/*
 * Sets up a remote Linux or macOS machine over SSH with JSch, so the device can later reach a
 * tmux-hosted claude session through two command-restricted keys. setup drives the steps in order.
 * verifyHost probes the server key with a login that carries no credentials and asks Trust to
 * confirm a key it does not know. connect then logs in with a password or a private key while
 * Watch pins the confirmed key, and the later steps run shell commands over the one shared Session
 * through run, sudo and put. The fields session, password and confirmedKey carry state between
 * these calls, so verifyHost must come before connect, and connect before any run.
 */
package ru.mivalio.jarvis;

import android.content.Context;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class DirectSetup {

    /**
     * Receives each progress line that setup reports, in order.
     */
    interface Say {
        void say(String line);
    }

    /**
     * Decides whether to accept a server key that known_hosts does not list; returning false stops
     * setup before any login.
     */
    interface Trust {
        boolean trust(String host, String fingerprint);
    }

    /**
     * Carries a message meant to be shown to the user as is; JSch and I/O exceptions can still
     * escape unwrapped.
     */
    static class Failed extends Exception {
        Failed(String msg) { super(msg); }
    }

    private final Context ctx;
    private final File knownHosts;
    private final Say say;
    /**
     * Opened by connect and used by every run call; setup disconnects it when it ends, whether it
     * succeeds or fails.
     */
    private Session session;
    /**
     * Set from pass even on key logins, where SSH never receives it but sudo -S still can.
     */
    private String password = "";
    /**
     * Server key the user confirmed in verifyHost; it stays null when known_hosts already accepted
     * the key, and connect then relies on known_hosts alone.
     */
    private byte[] confirmedKey = null;
    /**
     * Fingerprint of the connected server's key; empty when it could not be read.
     */
    String fingerprint = "";

    /**
     * Scripts copied from the app assets into ~/.jarvis on the server, each with mode 755.
     */
    private static final String[] KIT =
            {"inject.sh", "start.sh", "answer.py", "ask_hook.py"};

    /**
     * Install command for each package manager the probe can report; the keys match the shell loop
     * in setup, which reports the first manager it finds.
     */
    private static final Map<String, String> INSTALL = new HashMap<>();
    static {
        INSTALL.put("apt-get", "apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq tmux");
        INSTALL.put("dnf", "dnf install -y -q tmux");
        INSTALL.put("yum", "yum install -y -q tmux");
        INSTALL.put("apk", "apk add --quiet tmux");
        INSTALL.put("pacman", "pacman -Sy --noconfirm tmux");
        INSTALL.put("zypper", "zypper --non-interactive install tmux");
    }

    DirectSetup(Context ctx, File knownHosts, Say say) {
        this.ctx = ctx;
        this.knownHosts = knownHosts;
        this.say = say;
    }

    /**
     * Exit status and the combined stdout and stderr of one remote command, trimmed.
     */
    private static class Out {
        final int code;
        final String text;
        Out(int code, String text) { this.code = code; this.text = text; }
    }

    /**
     * Learns the server key without logging in. The throwaway user has publickey as its only
     * method, so it cannot authenticate, but JSch checks the host key first. Strict checking
     * rejects any key that is not already OK, and Watch records that key. A key that known_hosts
     * accepts leaves seen null. A changed key fails. An unknown key goes to Trust and, if
     * approved, becomes confirmedKey.
     */
    private void verifyHost(String host, int port, Trust trust) throws Exception {
        // Set globally on JSch so ed25519 host keys can be verified; connect sets it again.
        JSch.setConfig("ssh-ed25519", ED25519);
        JSch jsch = new JSch();
        // A failure to load known_hosts is ignored; keys it would have listed then count as
        // unknown and go to Trust.
        try { jsch.setKnownHosts(knownHosts.getAbsolutePath()); }
        catch (JSchException ignored) {}
        Watch w = new Watch(jsch.getHostKeyRepository(), null);
        jsch.setHostKeyRepository(w);
        Session s = jsch.getSession("jarvis-hostkey-check", host, port);
        // With strict checking JSch rejects an unlisted key instead of adding it, so this probe
        // never stores a key.
        s.setConfig("StrictHostKeyChecking", "yes");
        s.setConfig("PreferredAuthentications", "publickey");
        try {
            s.connect(15000);
        } catch (JSchException e) {
            // The probe user has no credentials, so authentication always fails; the exception
            // matters only if no host key was captured. An error before the key was checked ends
            // here, since no key could be confirmed for connect to pin.
            if (w.seen == null) {
                // valueOf guards against a null exception message.
                String m = String.valueOf(e.getMessage());
                if (m.contains("UnknownHost")) {
                    throw new Failed("не нашёл сервер " + host + " — проверьте адрес");
                }
                if (m.contains("timeout") || m.contains("timed out") || m.contains("refused")) {
                    throw new Failed("сервер " + host + " не отвечает на порту " + port);
                }
                // If the check ran but nothing was recorded, known_hosts accepted the key and only
                // authentication failed, which is expected; if the check never ran, the connection
                // broke before any key arrived.
                if (!w.checked) {
                    throw new Failed("не подключился: " + m);
                }
            }
        } finally {
            s.disconnect();
        }
        // The key is already accepted by known_hosts, so there is nothing to confirm and
        // confirmedKey stays null.
        if (w.seen == null) return;
        // known_hosts holds a different key for this host.
        if (w.verdict == HostKeyRepository.CHANGED) {
            throw new Failed("ВНИМАНИЕ: ключ сервера " + host + " не совпадает с тем, "
                    + "что был раньше. Так выглядит подмена сервера — не подключаюсь.");
        }
        HostKey hk = new HostKey(port == 22 ? host : "[" + host + "]:" + port, w.seen);
        if (!trust.trust(host, hk.getFingerPrint(jsch))) {
            throw new Failed("подключение отменено: ключ сервера не подтверждён");
        }
        confirmedKey = w.seen;
    }

    /**
     * Opens the session that setup uses for everything else. The Watch here carries confirmedKey.
     * A key missing from known_hosts passes only if it equals the confirmed one; any other key is
     * reported as changed, and JSch turns that into the rejection handled below. Key logins offer
     * only publickey; password logins try password, then keyboard-interactive.
     */
    private void connect(String host, int port, String user,
                         String pass, byte[] privateKey, String keyPass) throws Exception {
        final String bad = "неверный пароль от ключа";
        JSch.setConfig("ssh-ed25519", ED25519);
        // Lets JSch load ed25519 private keys as identities, not only verify ed25519 host keys.
        JSch.setConfig("keypairgen.eddsa", "com.jcraft.jsch.bc.KeyPairGenEdDSA");
        JSch jsch = new JSch();
        try { jsch.setKnownHosts(knownHosts.getAbsolutePath()); }
        catch (JSchException ignored) {}
        jsch.setHostKeyRepository(new Watch(jsch.getHostKeyRepository(), confirmedKey));
        if (privateKey != null) {
            try {
                // The identity name is fixed; an empty keyPass is passed as no passphrase.
                jsch.addIdentity("user", privateKey, null,
                        keyPass.isEmpty() ? null : keyPass.getBytes(StandardCharsets.UTF_8));
            } catch (JSchException e) {
                String msg = String.valueOf(e.getMessage()).toLowerCase();
                // With no passphrase given, any load failure is reported as a key that may be
                // protected by a password.
                if (keyPass.isEmpty()) {
                    throw new Failed("ключ не открылся — если он защищён паролем, введите пароль от ключа");
                }
                if (msg.contains("passphrase") || msg.contains("decrypt")
                        || msg.contains("invalid privatekey")) {
                    throw new Failed(bad);
                }
                throw new Failed("не получилось прочитать ключ: " + e.getMessage());
            }
            // The fresh JSch holds only this identity, so index 0 is it. If it is still encrypted
            // after loading, the passphrase did not unlock it or none was given.
            if (jsch.getIdentityRepository().getIdentities().get(0).isEncrypted()) {
                throw new Failed(keyPass.isEmpty()
                        ? "ключ защищён паролем — введите пароль от ключа" : bad);
            }
        }
        password = pass;
        session = jsch.getSession(user, host, port);
        // The password goes to SSH only for password logins; with a key, Ask also receives an
        // empty password, so it refuses every password prompt.
        if (!pass.isEmpty() && privateKey == null) {
            session.setPassword(pass);
        }
        session.setUserInfo(new Ask(privateKey != null ? "" : pass, keyPass));
        session.setConfig("StrictHostKeyChecking", "accept-new");
        session.setConfig("PreferredAuthentications",
                privateKey != null ? "publickey" : "password,keyboard-interactive");
        // Sends a keepalive every 15 seconds so the session stays open through long steps such as
        // the ten-minute claude install.
        session.setServerAliveInterval(15000);
        try {
            session.connect(15000);
        } catch (JSchException e) {
            String m = String.valueOf(e.getMessage());
            // JSch raises these messages when Watch reports CHANGED, including for a key that
            // differs from confirmedKey.
            if (m.contains("HostKey has been changed") || m.contains("reject HostKey")) {
                throw new Failed("ВНИМАНИЕ: ключ сервера " + host + " не совпадает с тем, "
                        + "что был раньше. Так выглядит подмена сервера — не подключаюсь.");
            }
            // A rejected password is asked again until the server gives up on too many tries.
            if (m.contains("Auth fail") || m.contains("Auth cancel") || m.contains("Too many authentication failures")) {
                throw new Failed("сервер не принял " + (privateKey != null
                        ? "ключ" : "логин или пароль"));
            }
            if (m.contains("UnknownHost")) {
                throw new Failed("не нашёл сервер " + host + " — проверьте адрес");
            }
            if (m.contains("timeout") || m.contains("timed out") || m.contains("refused")) {
                throw new Failed("сервер " + host + " не отвечает на порту " + port);
            }
            throw new Failed("не подключился: " + m);
        }
        try {
            // A failure here only leaves fingerprint empty; the session is already up.
            this.fingerprint = session.getHostKey().getFingerPrint(jsch);
        } catch (Exception ignored) {}
    }

    /**
     * Runs one command on the shared session and polls every 100 ms until it ends. Any stdin is
     * written in full, then the stream is closed so the command sees end of input, which cat in
     * put needs. stdout is copied into the stderr buffer, so text mixes both streams and error
     * output can come before regular output. Past timeoutMs it throws Failed, and finally drops
     * the channel.
     */
    private Out run(String command, byte[] stdin, int timeoutMs) throws Exception {
        ChannelExec ch = (ChannelExec) session.openChannel("exec");
        // Prepends the user-level bin folders so tools installed there, such as claude, are found
        // by the non-login shell.
        ch.setCommand("export PATH=\"$HOME/.local/bin:$HOME/.npm-global/bin:$PATH\"; " + command);
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // true keeps the buffer open after the channel closes, so it can still be read.
        ch.setErrStream(err, true);
        InputStream out = ch.getInputStream();
        OutputStream in = ch.getOutputStream();
        ch.connect(15000);
        try {
            if (stdin != null) {
                in.write(stdin);
            }
            in.close();
            byte[] buf = new byte[8192];
            long dl = System.currentTimeMillis() + timeoutMs;
            while (true) {
                while (out.available() > 0) {
                    int r = out.read(buf);
                    if (r < 0) break;
                    err.write(buf, 0, r);
                }
                // Stops only once the channel has closed and nothing is left to read, so late
                // output is not lost.
                if (ch.isClosed() && out.available() <= 0) break;
                if (System.currentTimeMillis() > dl) {
                    throw new Failed("сервер слишком долго выполняет: " + command);
                }
                Thread.sleep(100);
            }
            return new Out(ch.getExitStatus(), err.toString("UTF-8").trim());
        } finally {
            ch.disconnect();
        }
    }

    private Out run(String command) throws Exception {
        return run(command, null, 60000);
    }

    /**
     * Runs the command as root through sh -c and feeds it the saved password on stdin. -S reads
     * the password from there, and -p '' keeps the prompt out of the captured text. The command
     * itself gets no other input.
     */
    private Out sudo(String command, int timeoutMs) throws Exception {
        byte[] pass = (password + "\n").getBytes(StandardCharsets.UTF_8);
        return run("sudo -S -p '' sh -c " + q(command), pass, timeoutMs);
    }

    /**
     * Quotes s for a POSIX shell. A word made only of the listed characters passes unchanged;
     * anything else is single-quoted, with each ' written as '"'"'. Example: it's becomes
     * 'it'"'"'s', and the empty string becomes '' because the pattern needs at least one
     * character.
     */
    static String q(String s) {
        if (s.matches("[A-Za-z0-9_./=:@%+-]+")) {
            return s;
        }
        return "'" + s.replace("'", "'\"'\"'") + "'";
    }

    /**
     * Writes content to path.new, sets its mode, then renames it over path, so the target is
     * replaced in one step; && stops at the first failing step and leaves path untouched.
     */
    private void put(String path, byte[] content, String mode) throws Exception {
        Out r = run("cat > " + q(path + ".new") + " && chmod " + mode + " " + q(path + ".new")
                + " && mv " + q(path + ".new") + " " + q(path), content, 60000);
        if (r.code != 0) {
            throw new Failed("не записался " + path + ": " + r.text);
        }
    }

    /**
     * Reads a file from the server_kit assets and turns CRLF line endings into LF, since a
     * carriage return would break shell and Python scripts on the server.
     */
    private byte[] asset(String name) throws Exception {
        try (InputStream in = ctx.getAssets().open("server_kit/" + name)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[8192];
            int r;
            while ((r = in.read(tmp)) > 0) {
                buf.write(tmp, 0, r);
            }
            String script = new String(buf.toByteArray(), StandardCharsets.UTF_8).replace("\r\n", "\n");
            return script.getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns the last line of the trimmed text, used to pick a path or the final error line out
     * of mixed output; empty text gives "".
     */
    private static String tail(String text) {
        String[] lines = text.trim().split("\n");
        return lines.length == 0 ? "" : lines[lines.length - 1];
    }

    /**
     * Runs the whole setup and fails at the first step that cannot be done, closing the connected
     * session in every case. The order is: confirm the host key, log in, probe the server, make
     * sure tmux and claude exist, pick the session name and work folder, copy the scripts and
     * config, install two command-restricted keys, install the hook, start the session. The result
     * describes the new server entry.
     */
    JSONObject setup(String name, String rawHost, int port, String rawUser,
                        String pass, byte[] privateKey, String keyPass, String rawWorkdir, boolean skipPermissions,
                        boolean allowAptSudo, String sessionName, String sig, Trust trust) throws Exception {
        String host = rawHost.trim();
        String user = rawUser.trim();
        if (host.isEmpty() || user.isEmpty()) {
            throw new Failed("нужны адрес сервера и пользователь");
        }
        say.say("Проверяю ключ сервера " + host + "…");
        verifyHost(host, port, trust);
        say.say("Подключаюсь к " + user + "@" + host + ":" + port
                + (privateKey != null ? " по ключу…" : "…"));
        connect(host, port, user, pass, privateKey, keyPass);
        try {
            if (!fingerprint.isEmpty()) {
                say.say("Ключ сервера: " + fingerprint);
            }
            Map<String, String> info = new HashMap<>();
            // Each line prints key=value, and a missing tool gives an empty value. The loop keeps
            // only the first package manager found, and sudo=free means sudo needs no password.
            Out probe = run("echo \"os=$(uname -s)\"; echo \"home=$HOME\"; "
                    + "echo \"tmux=$(command -v tmux)\"; echo \"python=$(command -v python3)\"; "
                    + "echo \"claude=$(command -v claude)\"; "
                    + "echo \"curl=$(command -v curl)\"; "
                    + "for p in apt-get dnf yum apk pacman zypper; do "
                    + "command -v $p >/dev/null && { echo \"pkg=$p\"; break; }; done; "
                    + "sudo -n true 2>/dev/null && echo sudo=free || echo sudo=ask");
            for (String line : probe.text.split("\n")) {
                int eq = line.indexOf('=');
                // eq > 0 skips lines that have no key; a value may itself contain '=', since only
                // the first one splits.
                if (eq > 0) {
                    info.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
            String os = info.getOrDefault("os", "");
            if (!os.equals("Linux") && !os.equals("Darwin")) {
                throw new Failed("поддерживаются Linux и macOS, а тут " + (os.isEmpty() ? "?" : os));
            }
            if (info.getOrDefault("python", "").isEmpty()) {
                throw new Failed("на сервере нет python3 — поставьте его и запустите мастер снова");
            }
            // Falls back to /home/<user> when no home line came back.
            String home = info.getOrDefault("home", "/home/" + user);
            say.say("✓ Вошёл. Linux, python3 на месте.");

            if (info.getOrDefault("tmux", "").isEmpty()) {
                String pm = info.getOrDefault("pkg", "");
                if (pm.isEmpty()) {
                    throw new Failed("нет tmux, и я не знаю, как его здесь поставить — поставьте tmux сами");
                }
                boolean free = "free".equals(info.get("sudo"));
                // Installing needs either passwordless sudo, or both the user's permission and a
                // password to give to sudo -S.
                if (!free && (!allowAptSudo || pass.isEmpty())) {
                    throw new Failed("нет tmux. Выполните на сервере: sudo " + INSTALL.get(pm)
                            + " — или разрешите установку и укажите пароль пользователя");
                }
                say.say("Ставлю tmux…");
                // Allows up to five minutes for the package install.
                Out r = sudo(INSTALL.get(pm), 300000);
                if (r.code != 0) {
                    throw new Failed("tmux не поставился: "
                            + (r.text.isEmpty() ? "sudo отказал" : tail(r.text)));
                }
                say.say("✓ tmux поставлен.");
            } else {
                say.say("✓ tmux на месте.");
            }

            String claude = info.getOrDefault("claude", "");
            if (claude.isEmpty()) {
                // claude may sit in ~/.local/bin even when command -v did not find it.
                Out probe2 = run("test -x ~/.local/bin/claude && echo ~/.local/bin/claude");
                claude = probe2.code == 0 ? probe2.text : "";
            }
            if (claude.isEmpty()) {
                if (info.getOrDefault("curl", "").isEmpty()) {
                    throw new Failed("нет Claude Code и нет curl, чтобы его скачать");
                }
                say.say("Ставлю Claude Code (минута-другая)…");
                // The installer's exit status is not checked; success is judged by finding claude
                // afterwards, with up to ten minutes allowed.
                Out r = run("curl -fsSL https://claude.ai/install.sh | bash",
                        null, 600000);
                Out found = run("command -v claude || (test -x ~/.local/bin/claude && echo ~/.local/bin/claude)");
                claude = found.code == 0 ? tail(found.text) : "";
                if (claude.isEmpty()) {
                    throw new Failed("Claude Code не поставился: " + tail(r.text));
                }
                say.say("✓ Claude Code поставлен.");
            } else {
                say.say("✓ Claude Code на месте.");
            }

            // From here to the end of the try, session names this String and hides the Session
            // field; run still uses the field, and the finally block sees the field again.
            String session;
            if (sessionName.isEmpty()) {
                // Collects the names already in use: the files in ~/.jarvis/sessions and the tmux
                // session names, one per line.
                String taken = run("ls " + q(home + "/.jarvis") + "/sessions 2>/dev/null; tmux ls 2>/dev/null | cut -d: -f1").text;
                session = "jarvis";
                // Tries jarvis, then jarvis2, jarvis3 and so on. A name is taken if its .conf file
                // is listed or if it is a whole line of the tmux list. Example: with jarvis.conf
                // present and tmux session jarvis2 running, the result is jarvis3.
                for (int n = 2; taken.contains(session + ".conf") || ("\n" + taken + "\n").contains("\n" + session + "\n"); n++) {
                    session = "jarvis" + n;
                }
            } else {
                // All other characters are allowed, because the name is always passed through q.
                if (sessionName.indexOf('\n') >= 0 || sessionName.indexOf('\r') >= 0) {
                    throw new Failed("имя сессии не может содержать перевод строки");
                }
                session = sessionName;
            }

            String workdir = rawWorkdir.trim();
            // ~ expands to the probed home, so ~/proj becomes /home/u/proj.
            if (workdir.startsWith("~")) {
                workdir = home + workdir.substring(1);
            }
            workdir = workdir.replaceAll("/+$", "");
            // An empty folder, or the home folder itself, is replaced by a folder named after the
            // session, e.g. /home/u/jarvis2.
            if (workdir.isEmpty() || workdir.equals(home.replaceAll("/+$", ""))) {
                workdir = home + "/" + session;
            }
            // pwd prints the absolute path of the created folder, which then replaces workdir.
            Out wd = run("mkdir -p " + q(workdir) + " && cd " + q(workdir) + " && pwd");
            if (wd.code != 0) {
                throw new Failed("не получилось открыть папку " + workdir + ": " + wd.text);
            }
            workdir = tail(wd.text);

            // Looks for another session's config whose WORKDIR line equals the one this session
            // would write; this session's own config is excluded, so rerunning setup with the same
            // name and folder passes.
            String clash = run("grep -lx " + q("WORKDIR=" + q(workdir)) + " " + q(home + "/.jarvis")
                    + "/sessions/*.conf 2>/dev/null | grep -v " + q("/" + session + ".conf")
                    + " | head -1").text;
            if (!clash.isEmpty()) {
                throw new Failed("в папке " + workdir + " уже работает другая сессия Claude — выберите другую папку");
            }
            say.say("Папка Claude: " + workdir);

            say.say("Раскладываю скрипты Джарвиза…");
            Out l;
            String jarvisDir = home + "/.jarvis";
            // chmod 700 makes the folder accessible only to its owner.
            run("mkdir -p " + q(jarvisDir) + "/sessions && chmod 700 " + q(jarvisDir));
            for (String file : KIT) {
                put(jarvisDir + "/" + file, asset(file), "755");
            }
            // Values are quoted with q, in the same form as the WORKDIR line the clash check
            // searches for.
            String conf = "WORKDIR=" + q(workdir) + "\nCLAUDE=" + q(claude)
                    + "\nCLAUDE_ARGS=" + q(skipPermissions ? "--dangerously-skip-permissions" : "") + "\n";
            put(jarvisDir + "/sessions/" + session + ".conf", conf.getBytes(StandardCharsets.UTF_8), "600");

            say.say("Создаю ключи доступа…");
            JSch kg = new JSch();
            // Comment prefix shared by both keys of this session and device tag, e.g.
            // jarvis:jarvis2:mobile-a1b2c3-; it later singles out exactly these keys in
            // authorized_keys.
            String bundlePrefix = "jarvis:" + session + ":mobile-" + sig + "-";
            StringBuilder rows = new StringBuilder();
            JSONObject server = new JSONObject();
            // Makes two key pairs: the watch key is forced to run answer.py and the inject key to
            // run inject.sh, each given the session name.
            for (String slot : new String[]{"watch", "inject"}) {
                KeyPair pair = KeyPair.genKeyPair(kg, KeyPair.RSA, 3072);
                ByteArrayOutputStream priv = new ByteArrayOutputStream();
                ByteArrayOutputStream pub = new ByteArrayOutputStream();
                pair.writePrivateKey(priv);
                pair.writePublicKey(pub, bundlePrefix + slot);
                // Both halves are already written out, so the pair can be cleared.
                pair.dispose();
                String script = (slot.equals("watch")
                        ? q(jarvisDir + "/answer.py")
                        : q(jarvisDir + "/inject.sh")) + " " + q(session);
                // restrict turns off forwarding and the other extras, and command= makes the
                // server run only this script whatever the client asks for; inner double quotes
                // are escaped to fit inside the quoted option.
                rows.append("restrict,command=\"").append(script.replace("\"", "\\\"")).append("\" ")
                        .append(pub.toString("US-ASCII").trim()).append('\n');
                // Only the private halves go back to the device, inside the result JSON.
                server.put("key_" + slot, priv.toString("US-ASCII"));
            }
            // Rebuilds authorized_keys: it drops the lines with this session's and device's
            // prefix, keeps all other keys, and appends the new rows read from stdin. || true
            // covers grep exiting with 1 when no lines remain. umask 077 and the rename keep the
            // file private and replace it in one step.
            l = run("umask 077; mkdir -p ~/.ssh; touch ~/.ssh/authorized_keys; "
                            + "{ grep -v -F " + q(bundlePrefix) + " ~/.ssh/authorized_keys || true; cat; } "
                            + "> ~/.ssh/authorized_keys.new && chmod 600 ~/.ssh/authorized_keys.new "
                            + "&& mv ~/.ssh/authorized_keys.new ~/.ssh/authorized_keys",
                    rows.toString().getBytes(StandardCharsets.US_ASCII), 30000);
            if (l.code != 0) {
                throw new Failed("не получилось записать ключи: " + l.text);
            }

            // The result of the hook install is not checked.
            run("python3 " + q(jarvisDir + "/ask_hook.py") + " --install", null, 30000);

            say.say("Запускаю Claude на сервере…");
            l = run(q(jarvisDir + "/start.sh") + " " + q(session), null, 30000);
            if (l.code != 0) {
                throw new Failed("Claude не запустился: " + l.text);
            }

            // The result already carries key_watch and key_inject.
            // No separator between port and user in the hashed string. toHexString of a negative
            // hash gives eight hex digits.
            server.put("id", "p-" + session + "-" + Integer.toHexString((host + ":" + port + user).hashCode()));
            server.put("name", name);
            server.put("host", host);
            server.put("port", String.valueOf(port));
            server.put("user", user);
            server.put("session", session);
            server.put("workdir", workdir);
            server.put("kit", true);
            server.put("own", true);
            return server;
        } finally {
            session.disconnect();
        }
    }

    /**
     * Returns six lowercase hex characters from three random bytes; %02x prints each byte as two
     * digits, negative bytes included.
     */
    static String newDeviceTag() {
        byte[] b = new byte[3];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            sb.append(String.format("%02x", b[i]));
        }
        return sb.toString();
    }

    // Remembers the last host key that was not accepted outright; pins it to an expected key when one is given.
    private static class Watch implements HostKeyRepository {
        final HostKeyRepository base;
        final byte[] expected;
        /**
         * The last key that was not reported OK; null until one appears.
         */
        byte[] seen;
        int verdict = 0;
        /**
         * Set once JSch asks about any key, which separates a failure before the key check from
         * one after it.
         */
        boolean checked = false;

        Watch(HostKeyRepository base, byte[] expected) {
            this.base = base;
            this.expected = expected;
        }

        @Override
        public int check(String host, byte[] key) {
            checked = true;
            int r = base.check(host, key);
            // An unlisted key equal to expected counts as known; any other unlisted key is
            // reported as changed, so the login is refused.
            if (r == NOT_INCLUDED && expected != null) {
                r = Arrays.equals(key, expected) ? OK : CHANGED;
            }
            if (r != OK) {
                seen = key;
                verdict = r;
            }
            return r;
        }

        @Override public void add(HostKey hostKey, UserInfo ui) { base.add(hostKey, ui); }
        @Override public void remove(String host, String type) { base.remove(host, type); }
        @Override public void remove(String host, String type, byte[] key) { base.remove(host, type, key); }
        @Override public String getKnownHostsRepositoryID() { return base.getKnownHostsRepositoryID(); }
        @Override public HostKey[] getHostKey() { return base.getHostKey(); }
        @Override public HostKey[] getHostKey(String host, String type) { return base.getHostKey(host, type); }
    }

    /**
     * JSch class name used to verify ssh-ed25519 signatures.
     */
    private static final String ED25519 = "com.jcraft.jsch.bc.SignatureEd25519";

    /**
     * Answers JSch's prompts without asking the user: it returns the password and passphrase it
     * was built with, refuses a prompt when the matching value is empty, and says no to every
     * yes/no question.
     */
    private static class Ask implements UserInfo, UIKeyboardInteractive {
        private final String pass;
        private final String keyPass;

        Ask(String pass, String keyPass) {
            this.pass = pass;
            this.keyPass = keyPass;
        }

        @Override
        public String getPassphrase() {
            return keyPass;
        }

        @Override
        public String getPassword() {
            return pass;
        }

        @Override
        public boolean promptPassword(String message) {
            return !pass.isEmpty();
        }

        @Override
        public boolean promptPassphrase(String message) {
            return !keyPass.isEmpty();
        }

        @Override
        public boolean promptYesNo(String message) {
            return false;
        }

        @Override
        public void showMessage(String message) {
        }

        @Override
        public String[] promptKeyboardInteractive(String destination, String name, String instruction,
                                                  String[] prompt, boolean[] echo) {
            // Returning null cancels keyboard-interactive when there is no password.
            if (pass.isEmpty()) {
                return null;
            }
            // Every prompt gets the same password, whatever it asks.
            String[] answers = new String[prompt.length];
            for (int i = 0; i < answers.length; i++) {
                answers[i] = pass;
            }
            return answers;
        }
    }
}

/*
 * Sends error reports as JSON POSTs to a relay: either a crash caught by a process-wide
 * uncaught-exception handler, or a text report written in settings. install saves a crash to
 * crash.json in the app's files directory, and sendPending on a later start posts it to /crash.
 * The file is deleted after a successful post, or unsent when sending is off; a failed read or
 * post leaves it for the next start. Both paths honour the "send_errors" preference and carry the
 * same app, version and os fields, and post treats any status other than 200 as a failure.
 */
package ru.mivalio.jarvis;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/** Отчёты об ошибках на серверный релей. Сбой самого приложения ловится хендлером
 *  и уезжает при ближайшем запуске. */
final class BugReport {
    /**
     * Base address; post appends "/crash" or "/report".
     */
    private static final String RELAY = "https://bugs.example/relay";
    /**
     * Name shared by the handler that writes the crash and sendPending that reads it.
     */
    private static final String FILE = "crash.json";

    private BugReport() {}

    /** Тумблер из настроек. */
    static boolean enabled(Context context) {
        // A missing preference counts as enabled, so reports go out until the user turns them off.
        return prefs(context).getBoolean("send_errors", true);
    }

    static String version(Context context) {
        try {
            // Any lookup failure yields "?", so every report carries some version string.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "?";
        }
    }

    static String os() {
        // Joins OS release, SDK level, manufacturer and model into one line.
        return "Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ") · "
                + Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** Глобальный хендлер: падение не теряется — со следующим запуском уходит отчёт. */
    static void install(Context context) {
        // The handler lives as long as the process, so it holds the application context rather
        // than the caller's.
        Context app = context.getApplicationContext();
        // The previous handler is captured before replacement so it still runs after the crash is
        // saved, keeping the platform's normal crash handling.
        Thread.UncaughtExceptionHandler base = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                if (enabled(app)) {
                    StringWriter sw = new StringWriter();
                    error.printStackTrace(new PrintWriter(sw));
                    JSONObject c = new JSONObject();
                    c.put("app", "android");
                    c.put("version", version(app));
                    c.put("os", os());
                    c.put("kind", error.getClass().getSimpleName());
                    // String.valueOf turns a null message into the text "null" instead of omitting
                    // the field.
                    c.put("message", String.valueOf(error.getMessage()));
                    c.put("stack", sw.toString());
                    c.put("where", "поток " + thread.getName());
                    // Opening the file this way overwrites it, so only the latest unsent crash is
                    // kept.
                    try (OutputStream out = new FileOutputStream(new File(app.getFilesDir(), FILE))) {
                        out.write(c.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
            } catch (Throwable ignored) {
            }
            // Runs even when saving failed, because the catch above swallows everything.
            if (base != null) base.uncaughtException(thread, error);
        });
    }

    /** На старте: отослать сохранённое падение; если отослать не вышло, файл остаётся до следующего раза. */
    static void sendPending(Context context) {
        File f = new File(context.getFilesDir(), FILE);
        if (!f.exists()) return;
        try {
            // With sending disabled nothing is posted, but execution still reaches the delete, so
            // the saved crash is discarded.
            if (enabled(context)) {
                String body = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                post("/crash", body);
            }
        } catch (Exception e) {
            // A read or network failure returns before the delete, leaving the file for the next
            // start.
            return;
        }
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

    /** Отчёт из настроек; понятная ошибка для показа пользователю. */
    static void report(Context context, String text, String contact) throws Exception {
        JSONObject body = new JSONObject();
        body.put("app", "android");
        body.put("version", version(context));
        body.put("os", os());
        body.put("text", text);
        body.put("contact", contact);
        post("/report", body.toString());
    }

    private static void post(String path, String json) throws Exception {
        // This is blocking network I/O, so callers must stay off Android's main thread; the
        // timeouts bound how long a silent relay can hold them.
        HttpURLConnection c = (HttpURLConnection) new URL(RELAY + path).openConnection();
        try {
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            byte[] data = json.getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count, not the character count, which differs
            // for Cyrillic text.
            c.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(data);
            }
            int code = c.getResponseCode();
            // 429 gets a readable message; any other non-200 status reports just the code.
            if (code == 429)
                throw new Exception("слишком много сообщений подряд — попробуйте через час");
            if (code != 200) throw new Exception("сервер ответил " + code);
            // The response body is read to the end and discarded; only the status matters.
            try (InputStream in = c.getInputStream()) {
                //noinspection StatementWithEmptyBody
                while (in.read() >= 0) {
                }
            }
        } finally {
            // Runs on error paths too, so a failed post does not leave the connection open.
            c.disconnect();
        }
    }

    private static SharedPreferences prefs(Context context) {
        // Settings and the send_errors toggle live in this private preferences file.
        return context.getSharedPreferences("jarvis", Context.MODE_PRIVATE);
    }
}

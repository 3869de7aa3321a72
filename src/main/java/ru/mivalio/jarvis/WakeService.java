package ru.mivalio.jarvis;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service that keeps the microphone open and listens for the name of a
 * connection with an on-device model. After the name it records the command,
 * has it recognized by the server and sends it, then waits for the reply and
 * speaks it while the screen is closed. The current state is shown in the
 * notification and on the open screen.
 */
public class WakeService extends Service {

    private static final String CHANNEL = "wake";
    private static final int NOTE_ID = 7;

    // How long to wait for a reply after a command was sent: 4 minutes.
    private static final long ANSWER_WAIT_MS = 4 * 60 * 1000;
    // Stop listening; silence speech (also on the open screen).
    static final String ACTION_STOP = "ru.mivalio.jarvis.STOP_WAKE";
    static final String ACTION_HUSH = "ru.mivalio.jarvis.HUSH";
    // The app takes over the microphone and gives it back.
    static final String ACTION_PAUSE = "ru.mivalio.jarvis.PAUSE_WAKE";
    static final String ACTION_RESUME = "ru.mivalio.jarvis.RESUME_WAKE";
    // The screen is open: replies are shown there and not spoken.
    static volatile boolean screenOpen = false;

    interface Ui { void state(String s); void woke(String conn); }
    // The open screen; it gets the same state lines as the notification.
    static volatile Ui ui;

    private VoiceRecorder rec;
    private WakeWord wake;
    private Net net;
    private TextToSpeech tts;
    private volatile boolean ttsReady = false;
    private volatile boolean stopping = false;
    // The app is using the microphone — the recorder stays paused.
    private volatile boolean busy = false;
    // We heard the name, and now we are recording the command. TTS must not talk over the command
    private volatile boolean commanding = false;
    // the command is recorded for this connection (null if none was named)
    private String route = null;
    // a recorder stopped by release(): its last callback is ignored
    private volatile VoiceRecorder dropped = null;

    @Override
    public void onCreate() {
        super.onCreate();
        net = new Net(this);
        tts = new TextToSpeech(this, s -> {
            if (s == TextToSpeech.SUCCESS) { tts.setLanguage(new Locale("ru", "RU")); ttsReady = true; }
        });
        // Without microphone access, or if going foreground fails, stop quietly
        // instead of crashing the app.
        try {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                throw new SecurityException("нет доступа к микрофону");
            goForeground(note("👂 Слушаю имя"));
        } catch (RuntimeException e) {
            stopping = true;
            stopSelf();
            return;
        }
        running = true;
        new Thread(this::load, "wake-service-load").start();
    }

    @Override
    public int onStartCommand(Intent i, int flags, int id) {
        String a = i == null ? null : i.getAction();
        if (ACTION_STOP.equals(a)) {
            getSharedPreferences("jarvis", MODE_PRIVATE).edit().putBoolean("wake", false).apply();
            stopSelf();
        } else if (ACTION_PAUSE.equals(a)) {
            busy = true;
            release();
            say("🎤 Микрофон у приложения");
        } else if (ACTION_HUSH.equals(a)) {
            // Stop the current speech
            if (tts != null) tts.stop();
            // and tell the open screen to stop reading too.
            sendBroadcast(new Intent("ru.mivalio.jarvis.READ").setPackage(getPackageName()).putExtra("do", "stop"));
        } else if (ACTION_RESUME.equals(a)) {
            busy = false;
            // Start a recorder only if none is running; one made while the app held the
            // microphone is paused, and listens again now.
            if (rec == null) listen();
            else rec.setPaused(false);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopping = true;
        running = false;
        if (rec != null) rec.stop();
        if (tts != null) tts.shutdown();
        if (wake != null) wake.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    private void load() {
        try {
            WakeWord.install(this);
            WakeWord w = new WakeWord(getFilesDir());
            // Stopped while the model loaded: onDestroy found nothing to close.
            if (stopping) { w.close(); return; }
            wake = w;
            // The loaded model is shared with the rest of the app while the service lives.
            WakeWord.shared = wake;
            names();
            listen();
        } catch (Throwable e) {
            say("⚠ Слушание не включилось: " + msg(e));
            stopSelf();
        }
    }

    /** Loads connection names and spellings from /api/state and caches them;
     *  falls back to the cache when the request fails. */
    private void names() {
        List<String[]> list = new ArrayList<>();
        try {
            JSONObject st = net.call("GET", "/api/state?since=999999999", null);
            JSONArray cs = st.optJSONArray("connections");
            SharedPreferences.Editor ed = getSharedPreferences("jarvis", MODE_PRIVATE).edit();
            StringBuilder raw = new StringBuilder();
            for (int i = 0; cs != null && i < cs.length(); i++) {
                JSONObject c = cs.optJSONObject(i);
                list.add(new String[]{c.optString("id"),
                        c.optString("name") + "," + c.optString("spellings")});
                raw.append(c.optString("id")).append('\u0001').append(c.optString("name"))
                        .append(',').append(c.optString("spellings")).append('\u0002');
            }
            ed.putString("names", raw.toString()).apply();
        } catch (Exception e) {
            for (String entry : getSharedPreferences("jarvis", MODE_PRIVATE)
                    .getString("names", "").split("\u0002")) {
                String[] f = entry.split("\u0001");
                if (f.length == 2) list.add(f);
            }
        }
        if (!list.isEmpty()) wake.setNames(list);
    }

    private void listen() {
        // No recorder without the model, and no second one beside a running one.
        if (stopping || wake == null || rec != null) return;
        say("👂 Слушаю имя");
        final VoiceRecorder[] self = new VoiceRecorder[1]; // lets the callback know its own recorder
        rec = new VoiceRecorder(pcm -> handle(self[0], pcm), wake, this::woke, wake);
        self[0] = rec;
        rec.setPaused(busy); // stays paused while the app holds the microphone
        // Recording time in the notification.
        rec.setTicker((sec, live) ->
                say(String.format(Locale.US, "🎙 Пишу %d:%02d %s",
                        sec / 60, sec % 60, live ? "🔊" : "…")));
        rec.start();
    }

    /** Turn off the microphone altogether (pause). */
    private void release() {
        if (rec == null) return;
        dropped = rec; // so that its last callback does not touch the next recorder
        rec.stop();
        rec = null;
    }

    private void woke(String conn) {
        commanding = true; // keeps TTS quiet while the command is recorded
        route = conn;
        confirm();
        if (ui != null) ui.woke(conn);
        say("🎙 Слушаю задачу…");
    }

    /** Vibration and a short beep when the name is heard. Each is in its own
     *  try — neither may fail the service. */
    private void confirm() {
        try {
            Vibrator v = getSystemService(Vibrator.class);
            if (v != null && v.hasVibrator())
                v.vibrate(VibrationEffect.createOneShot(70, 160)); // short and soft
        } catch (RuntimeException ignored) { }

        try {
            ToneGenerator t = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
            t.startTone(ToneGenerator.TONE_PROP_BEEP, 180);
            // released after the tone has played
            new Thread(() -> {
                try { Thread.sleep(600); } catch (InterruptedException ignored) { }
                t.release();
            }, "tone").start();
        } catch (RuntimeException ignored) { }
    }

    /** @param from the recorder that produced this pcm. A stopped recorder
     *  still calls back, and that must not clear the current recorder. */
    private void handle(VoiceRecorder from, byte[] pcm) {
        commanding = false;
        if (from == dropped) { dropped = null; return; }
        if (from == rec) rec = null;
        if (stopping) return;
        if (pcm == null) { listen(); return; } // a name without a command

        final String conn = route; // connection chosen by the name
        say("✍ Распознаю…");
        try {
            JSONObject resp = net.post("/api/voice", pcm);
            // Drop a trailing "отправь" (send) word from the recognized text.
            String text = resp.optString("text")
                    .replaceAll("(?iu)[\\s,.!?—-]*отправ(ь|ляй|ить)?[.!?]*\\s*$", "").trim();
            if (text.isEmpty()) { say("Ничего не расслышал"); listen(); return; }

            long before = seqNow();
            JSONObject body = new JSONObject();
            body.put("conn", conn != null ? conn : "");
            body.put("text", text);
            net.call("POST", "/api/send", body);
            say("✅ Отправлено · " + net.where());

            // Wait for the reply in the background, from a known point only: from 0 an old
            // message would be taken for it.
            if (before >= 0) new Thread(() -> awaitAnswer(conn, before), "wake-answer").start();
        } catch (Exception e) {
            say("⚠ " + msg(e));
        }
        listen();
    }

    private long seqNow() {
        try {
            return net.call("GET", "/api/state?since=999999999", null).optLong("seq", 0);
        } catch (Exception e) { return -1; }
    }

    private void awaitAnswer(String conn, long since) {
        long deadline = System.currentTimeMillis() + ANSWER_WAIT_MS;
        long seq = since;
        while (!stopping && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(2000);
                JSONObject state = net.call("GET", "/api/state?since=" + seq, null);
                seq = state.optLong("seq", seq);
                JSONArray ms = state.optJSONArray("messages");
                for (int i = 0; ms != null && i < ms.length(); i++) {
                    JSONObject m = ms.optJSONObject(i);
                    if (m.optBoolean("mine")) continue;
                    if (conn != null && !conn.equals(m.optString("conn"))) continue;
                    if (!screenOpen) speak(m.optString("text"));
                    // Only the first reply is handled; with the screen open it is not spoken.
                    return;
                }
            } catch (Exception ignored) { /* retry on the next poll */ }
        }
    }

    private void speak(String text) {
        if (!ttsReady || text.isEmpty()) return;
        new Thread(() -> {
            // Wait until a command being recorded is finished.
            try {
                while (commanding && !stopping) Thread.sleep(150);
            } catch (InterruptedException ignored) { }
            if (stopping) return;
            // Pause the microphone while speaking.
            VoiceRecorder own = rec;
            if (own != null) own.setPaused(true);
            tts.speak(ClaudeErrors.forSpeech(text), TextToSpeech.QUEUE_ADD, null, "answer");
            try {
                Thread.sleep(300);
                while (tts.isSpeaking()) Thread.sleep(200);
            } catch (InterruptedException ignored) { }
            VoiceRecorder after = rec;
            // Back to the pause state the app asked for.
            if (after != null) after.setPaused(busy);
        }, "wake-speak").start();
    }

    private void say(String txt) {
        if (ui != null) ui.state(txt);
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null && !stopping) nm.notify(NOTE_ID, note(txt));
    }

    private Notification note(String txt) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL, "Слушание имени", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, WakeService.class).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE);
        // Stops the current speech.
        PendingIntent hush = PendingIntent.getService(this, 2,
                new Intent(this, WakeService.class).setAction(ACTION_HUSH), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setContentTitle("Джарвис")
                .setContentText(txt)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, "Замолчать", hush).build())
                .addAction(new Notification.Action.Builder(null, "Не слушать", stop).build())
                .setOngoing(true)
                .build();
    }

    /** Goes foreground, with the microphone service type on Android 10 and later. */
    private void goForeground(Notification n) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTE_ID, n,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(NOTE_ID, n);
        }
    }

    private static String msg(Throwable e) {
        String m = e.getMessage();
        return m != null ? m : e.getClass().getSimpleName();
    }

    /** Starts the service only if microphone permission is granted. */
    static void start(Context c) {
        if (c.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            return;
        c.startForegroundService(new Intent(c, WakeService.class));
    }

    static void stop(Context c) {
        c.stopService(new Intent(c, WakeService.class));
    }

    /** Sends an action (pause/resume/hush) to the running service;
     *  does nothing if it is not running. */
    static volatile boolean running;
    static void tell(Context c, String action) {
        if (!running) return;
        c.startService(new Intent(c, WakeService.class).setAction(action));
    }
}

package ru.mivalio.jarvis;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.vosk.LibVosk;
import org.vosk.LogLevel;
import org.vosk.Model;
import org.vosk.Recognizer;

/**
 * Name detector on a Vosk model: looks for any spelling of any connection's name
 * in the recognized speech, and ends a command when its last word starts with
 * "отправ" (send).
 */
class WakeWord implements VoiceRecorder.Detector {

    static final String MODEL = "vosk-model-small-ru-0.22";
    private static final String ASSET_DIR = "vosk/" + MODEL;

    /** Set while the listening service runs; cleared on close(). */
    static volatile WakeWord shared;

    private final Model model;
    private final Recognizer rec;
    // Replaced by setNames() from another thread than the recorder.
    private volatile List<String[]> variants = new ArrayList<>(); // {connId, spelling}

    static boolean ready(File filesDir) {
        return new File(new File(filesDir, MODEL), "am/final.mdl").isFile();
    }

    /** Copies the model from the assets into the files dir once. */
    static synchronized void install(Context ctx) throws IOException {
        File out = new File(ctx.getFilesDir(), MODEL);
        if (ready(ctx.getFilesDir())) return;
        // The copy goes into a ".part" directory and is renamed only when complete, so ready()
        // never sees a half-copied model.
        File tmp = new File(ctx.getFilesDir(), MODEL + ".part");
        deleteTree(tmp);
        copyAssets(ctx.getAssets(), ASSET_DIR, tmp, new byte[65536]);
        deleteTree(out);         // tmp is complete — now replace the old copy
        if (!tmp.renameTo(out)) throw new IOException("не удалось сохранить модель");
        if (!ready(ctx.getFilesDir()))
            throw new IOException("модели нет в приложении — переустанови его");
    }

    private static void copyAssets(AssetManager am, String from, File to, byte[] buf)
            throws IOException {
        String[] kids = am.list(from);
        // A non-empty list means a directory; a file lists as empty and is copied.
        if (kids != null && kids.length > 0) {
            to.mkdirs();
            for (String k : kids) copyAssets(am, from + "/" + k, new File(to, k), buf);
            return;
        }
        to.getParentFile().mkdirs();
        try (InputStream in = am.open(from); OutputStream out = new FileOutputStream(to)) {
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    WakeWord(File filesDir) throws IOException {
        LibVosk.setLogLevel(LogLevel.WARNINGS);
        model = new Model(new File(filesDir, MODEL).getAbsolutePath());
        // The recorder must feed samples at its own rate.
        rec = new Recognizer(model, VoiceRecorder.RATE);
    }

    /** {connId, "имя,алиасы"} */
    void setNames(List<String[]> entries) {
        List<String[]> fresh = new ArrayList<>();
        for (String[] e : entries) {
            for (String sp : e[1].split(",")) {
                // "ё" becomes "е" on both sides, so "Фёдор" and "Федор" match.
                sp = sp.trim().toLowerCase(Locale.ROOT).replace('ё', 'е');
                // Spellings under 3 characters are dropped, because contains() would find them
                // inside ordinary words.
                if (sp.length() >= 3) fresh.add(new String[]{e[0], sp});
            }
        }
        // Longer spellings first, so the most specific one matches.
        fresh.sort((a, b) -> b[1].length() - a[1].length());
        // The new list is built in full and swapped in with one assignment, so match() on the
        // recorder thread sees either the old or the new list, never a half-built one.
        variants = fresh;
    }

    /** The connId of the first alias met in the text. */
    private String match(String text) {
        text = text.toLowerCase(Locale.ROOT).replace('ё', 'е');
        if (text.isEmpty()) return null;
        for (String[] v : variants)
            if (text.contains(v[1])) return v[0];
        return null;
    }

    @Override
    public synchronized String hit(short[] buf, int n) {
        if (rec.acceptWaveForm(buf, n)) {
            // A finished phrase is consumed whether or not it held a name.
            String id = match(field(rec.getResult(), "text"));
            rec.reset();
            return id;
        }
        String id = match(field(rec.getPartialResult(), "partial"));
        // A partial result is dropped only once a name was found in it.
        if (id != null) rec.reset();
        return id;
    }

    /** End of a command: the last recognized word starts with "отправ" (send). */
    @Override
    public synchronized boolean ended(short[] buf, int n) {
        String text = rec.acceptWaveForm(buf, n)
                ? field(rec.getResult(), "text")
                : field(rec.getPartialResult(), "partial");
        String[] words = text.trim().toLowerCase(Locale.ROOT).split("\\s+");
        // Splitting an empty text gives one empty word, which never starts with "отправ", so
        // silence returns false.
        boolean end = words.length > 0 && words[words.length - 1].startsWith("отправ");
        if (end) rec.reset();
        return end;
    }

    private static String field(String json, String key) {
        try {
            // Null or malformed JSON gives "", which matches nothing.
            return json == null ? "" : new JSONObject(json).optString(key);
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public synchronized void reset() {
        rec.reset();
    }

    synchronized void close() {
        // Only clears shared if it still points here, so a newer instance stays registered.
        if (shared == this) shared = null;
        rec.close();
        model.close();
    }
}

package ru.mivalio.jarvis;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;

/**
 * Streams microphone audio and stops on its own when the user goes quiet.
 *
 * Two things happen at once while recording:
 *  1. every frame is appended to a growing buffer
 *  2. a simple energy meter watches for silence — after enough quiet time
 *     the recording ends by itself
 *
 * The quiet point is measured relative to the noise level heard in this
 * recording, not a fixed number.
 */
class VoiceRecorder {

    interface Listener { void onDone(byte[] audio); }

    /** Lets the caller animate, e.g. a recording clock. */
    interface Ticker { void tick(int seconds, boolean speechNow); }

    static final int RATE = 16000;
    /**
     * 1600 samples is 100 ms at 16 kHz. All the timing below counts in 100 ms steps per frame.
     */
    private static final int FRAME = RATE / 10;     // analyse 100 ms at a time
    private static final int NO_SPEECH_MS = 8000;   // give up if nothing said
    private static final int MAX_MS = 170_000;      // hard cap
    /**
     * 2500 ms is 25 frames of 100 ms.
     */
    private static final int PREROLL_MS = 2500;
    /** Silence needed to end an utterance. Adjustable from settings. */
    static volatile int silenceMs = 6000;

    private volatile boolean stopped = false;
    private volatile Ticker ticker;
    private final Listener listener;
    /** Wake-word mode: keep listening until the wake word is heard. */
    private final Detector detector;
    /** Called once the wake word was heard. */
    private final OnWake onWake;
    /** Optional: end on a spoken phrase instead of silence. */
    private final Detector ender;
    private volatile boolean paused = false;

    interface Detector {
        /** @return the matched phrase, or null. */
        String hit(short[] frame, int n);
        /** @return true once the end-phrase was just heard. */
        boolean ended(short[] frame, int n);
        void reset();
    }
    interface OnWake { void woke(String phrase); }

    /** Plain recording, optionally ended by a spoken end-phrase. */
    VoiceRecorder(Listener listener, Detector ender) {
        this(listener, null, null, ender);
    }

    VoiceRecorder(Listener listener, Detector detector, OnWake onWake, Detector ender) {
        this.listener = listener;
        this.detector = detector;
        this.onWake = onWake;
        this.ender = ender;
    }

    void stop() { stopped = true; }
    void setTicker(Ticker t) { ticker = t; }
    void setPaused(boolean p) { paused = p; }

    void start() {
        // The end-phrase detector starts clean in both modes; in wake mode it may be the detector.
        if (ender != null) ender.reset();
        new Thread(this::run, detector == null ? "voice-rec" : "wake-listen").start();
    }

    private void run() {
        int min = AudioRecord.getMinBufferSize(RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord rec;
        try {
            rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(min, FRAME * 2 * 4));
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                rec.release();
                throw new IllegalStateException();
            }
        } catch (RuntimeException e) {
            // If the microphone cannot be opened, the listener receives null and no thread work is
            // done.
            listener.onDone(null);
            return;
        }

        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        short[] buf = new short[FRAME];

        // Recent audio kept while waiting for the wake word, so the first
        // word after it isn't lost.
        final ArrayDeque<byte[]> preroll = new ArrayDeque<>();
        boolean wasPaused = false;
        boolean listening = detector != null;

        // Running noise floor: follows a falling level fast, creeps up slowly.
        double noise = -1;
        boolean started = false;
        int totalMs = 0;
        int silentMs = 0;

        rec.startRecording();
        try {
            while (!stopped) {
                int n = rec.read(buf, 0, buf.length);
                if (n <= 0) break;

                // Each sample is stored as 16-bit little-endian PCM, low byte first.
                byte[] chunk = new byte[n * 2];
                double sum = 0;
                for (int i = 0; i < n; i++) {
                    sum += (double) buf[i] * buf[i];
                    chunk[i * 2] = (byte) buf[i];
                    chunk[i * 2 + 1] = (byte) (buf[i] >> 8);
                }
                double rms = Math.sqrt(sum / n);
                // The first frame seeds the floor. From a floor of 1000, an rms of 500 gives 950,
                // while an rms of 2000 gives only 1001.
                if (noise < 0) noise = rms;
                else noise = rms < noise ? noise * 0.9 + rms * 0.1   // follow a falling floor fast
                                         : noise * 0.999 + rms * 0.001; // creep up slowly

                if (listening) {
                    // Wake-word mode: just listen, never start buffering.
                    // Ignore audio entirely while paused.
                    if (paused) { wasPaused = true; preroll.clear(); continue; }
                    if (wasPaused) { detector.reset(); wasPaused = false; }
                    // keep ~2.5 s of recent audio
                    preroll.addLast(chunk);
                    while (preroll.size() * 100 > PREROLL_MS) preroll.removeFirst();

                    String phrase = detector.hit(buf, n);
                    if (phrase != null) {
                        // include the last stretch so the command after the
                        // wake word isn't lost
                        for (byte[] c : preroll) pcm.write(c, 0, c.length);
                        preroll.clear();
                        if (onWake != null) onWake.woke(phrase);
                        // keep recording the command on the open mic,
                        // already counted as speech
                        listening = false;
                        // Reset here, so the 1.5 s end-phrase guard and MAX_MS count from the wake
                        // rather than from the start of listening.
                        totalMs = 0;
                        started = true;
                        silentMs = 0;
                    }
                    continue;
                }

                pcm.write(chunk, 0, chunk.length);
                totalMs += 100;

                // Spoken end-phrase instead of silence: ends the recording at once.
                if (ender != null && totalMs > 1500 && ender.ended(buf, n)) {
                    started = true;
                    break;
                }

                // Start counting silence only after a real voice has been heard.
                if (detector == null && totalMs <= 300) continue;   // let the sound settle a bit
                // At noise 100: on = 300, off = 150. At 200: on = 500, off = 250. At 1000: on =
                // 900 (cap), off = 450.
                double voiceOn = Math.min(Math.max(noise * 2.5, 300), 900);
                double voiceOff = Math.min(Math.max(noise * 1.6, 90), voiceOn * 0.5);
                double loud = started ? voiceOff : voiceOn;    // hysteresis
                boolean loudNow = rms > loud;
                Ticker t = ticker;
                // totalMs grows in exact 100 ms steps, so this fires once per second.
                if (t != null && totalMs % 1000 == 0) t.tick(totalMs / 1000, loudNow);
                if (loudNow) {
                    started = true;
                    silentMs = 0;
                } else {
                    silentMs += 100;
                }

                // The recording ends on silence after speech, on 8 s with no speech, or at the 170
                // s cap.
                if ((started && silentMs >= silenceMs)
                        || (!started && totalMs >= NO_SPEECH_MS)
                        || totalMs >= MAX_MS) {
                    break;
                }
            }
        } finally {
            // The recorder is released on every exit, including a failed read.
            rec.stop();
            rec.release();
        }

        // A wake loop that ended before hearing its word reports nothing.
        if (listening) return;

        // Nothing heard: drop it, unless the user stopped it manually after
        // more than half a second.
        if (!started && (!stopped || totalMs <= 500)) {
            listener.onDone(null);
        } else {
            listener.onDone(pcm.toByteArray());
        }
    }
}

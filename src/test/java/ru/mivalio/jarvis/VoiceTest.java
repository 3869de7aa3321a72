/*
 * Feeds the app a generated microphone through ShadowAudioRecord and follows a voice command from
 * recording to the server's reply. It also covers silence, a recognizer still holding an earlier
 * name, and WakeService started from settings and driven by its notification actions. The source
 * is static, so quiet clears it after each test.
 */
package ru.mivalio.jarvis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Switch;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Jobs 7 and 12: a voice command in the app, and listening for a name in the background. */
public class VoiceTest extends Base {

    /** The microphone: `loud` seconds of a 440 Hz tone after half a second of quiet, then quiet. */
    private static void microphone(double loud) {
        // Kept in an array so the anonymous source can advance one sample index across reads.
        int[] at = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] buf, int off, int n, boolean blocking) {
                for (int i = 0; i < n; i++, at[0]++) {
                    // Samples are taken as 16000 per second.
                    double t = at[0] / 16000.0;
                    // The quiet level 40 stays under the 1000 that Computer.heard counts as loud.
                    double amp = t >= 0.5 && t < 0.5 + loud ? 8000 : 40;
                    buf[off + i] = (short) (amp * Math.sin(2 * Math.PI * 440 * t));
                }
                return n;
            }
        });
    }

    @After
    public void quiet() {
        ShadowAudioRecord.clearSource();
    }

    private void allowMic() {
        // Grants RECORD_AUDIO, so recording is not stopped by a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void aSpokenCommandIsSentToTheTab() {
        // Two seconds of tone: most of its 32000 samples pass 1000, well over the 1600 loud
        // samples heard needs. The 8.5 s in the reply is the whole upload's length at 32000 bytes
        // a second, not the tone's length.
        microphone(2);
        allowMic();
        connected(true);
        start();
        // Selects Мелисса, the second connection the server makes, c2, so the command goes to it.
        onScreen("Мелисса").performClick();
        onScreen("🎤").performClick();
        onScreen("Сделано: «голосовая команда на 8.5 с»");
        assertEquals("c2", pc.messages.get(0).optString("conn"));
        // The microphone button is back once the command has been sent.
        onScreen("🎤");
    }

    @Test
    public void silenceSendsNothingAndIsTold() {
        // Only quiet, so heard would find no loud samples, and the test expects nothing to be
        // sent.
        microphone(0);
        allowMic();
        connected(true);
        start();
        onScreen("🎤").performClick();
        waitFor("ничего", () -> toast().equals("Ничего не расслышал"));
        assertTrue(pc.messages.isEmpty());
    }

    @Test
    public void aNameLeftFromAnEarlierRecordingDoesNotWakeTheNextListening() throws Exception {
        microphone(0);
        // one recognizer for the name and the end, as the service joins them, still holding
        // «Мелисса» from a recording that ended on silence
        VoiceRecorder.Detector recognizer = new VoiceRecorder.Detector() {
            // Starts out holding the name, so hit reports c2 until reset empties it. woke can stay
            // null only if the recorder resets before it first asks hit.
            volatile String text = "мелисса, проверь почту";
            @Override public String hit(short[] frame, int n) { return text.contains("мелисса") ? "c2" : null; }
            @Override public boolean ended(short[] frame, int n) { return false; }
            @Override public void reset() { text = ""; }
        };
        String[] woke = {null};
        // The same recognizer serves as name and end detector, and ended never fires.
        VoiceRecorder listening = new VoiceRecorder(pcm -> { }, recognizer, p -> woke[0] = p, recognizer);
        listening.start();
        Thread.sleep(500);
        listening.stop();
        assertNull(woke[0]);
    }

    @Test
    public void theWakeSwitchStartsTheServiceWhichTellsItDidNotStartAndStops() {
        allowMic();
        connected(true);
        start();
        onScreen("Мелисса");
        menu("Настройки");
        AlertDialog s = dialog("Настройки");
        ((Switch) in(s, "Слушать имя")).setChecked(true);
        press(s, AlertDialog.BUTTON_POSITIVE);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(WakeService.class.getName(), started.getComponent().getClassName());
        // Taken before the service is built, so this is the app's reader.
        android.speech.tts.TextToSpeech appSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Creates the service and runs its first start command; with no model set, it must report
        // that listening did not start.
        ServiceController<WakeService> svc = Robolectric.buildService(WakeService.class, started).create().startCommand(0, 1);
        onScreen("⚠ Слушание не включилось");
        // the app gives the microphone back while no model is set: no recorder starts without one
        svc.withIntent(new Intent(app.get(), WakeService.class).setAction(WakeService.ACTION_RESUME)).startCommand(0, 2);
        ShadowLooper.idleMainLooper();
        assertNull(find(app.get().getWindow().getDecorView(), "Слушаю имя"));
        // the notification's actions: hush stops the app's reading too; stop turns the switch off
        svc.withIntent(new Intent(app.get(), WakeService.class).setAction(WakeService.ACTION_HUSH)).startCommand(0, 3);
        // Hush must stop the app's reading as well as the service's.
        waitFor("чтение остановлено", () -> shadowOf(appSpeech).isStopped());
        svc.withIntent(new Intent(app.get(), WakeService.class).setAction(WakeService.ACTION_STOP)).startCommand(0, 4);
        assertTrue(!prefs().getBoolean("wake", true));
        prefs().edit().putBoolean("wake", true).apply();
        // The service's ui hook, given c2, selects Мелисса's tab, which shows as white text.
        WakeService.ui.woke("c2");
        waitFor("вкладка выбрана", () -> find(app.get().getWindow().getDecorView(), "Мелисса").getCurrentTextColor() == 0xFFFFFFFF);
        menu("Настройки");
        s = dialog("Настройки");
        ((Switch) in(s, "Слушать имя")).setChecked(false);
        press(s, AlertDialog.BUTTON_POSITIVE);
        // Switching off stops the service and leaves "wake" false.
        assertEquals(WakeService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(!prefs().getBoolean("wake", true));
    }
}

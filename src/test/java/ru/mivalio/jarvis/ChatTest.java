/*
 * Drives MainActivity against the test computer from Base. It checks that a reply to sent text
 * shows under the chosen tab, is spoken, vibrates, and carries its connection id. It also answers
 * a question by option number, shows an error hint, keeps a cleared feed cleared over a restart,
 * and changes voice and font in settings. Each test writes prefs with connected(), calls start(),
 * and uses onScreen/waitFor to run the looper until the expected text appears.
 */
package ru.mivalio.jarvis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.SeekBar;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Jobs 5, 6, 13 and 17: chat with the computer's connections, Claude's questions, settings values. */
public class ChatTest extends Base {

    /**
     * Reads the last text from the most recently created TextToSpeech instance. Speech made on an
     * earlier engine is not seen here.
     */
    private String spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    @Test
    public void aSentTextGetsItsReplyUnderItsTabAndSpoken() {
        connected(true);
        start();
        onScreen("Мелисса").performClick();
        // This is written after start(), so the later 120 ms vibration shows the mode is read when
        // the reply arrives.
        prefs().edit().putString("notify_mode", "vibrate").apply();
        onScreen("🔕").performClick();
        // WakeService's static fields must show the screen as open, with this activity as its UI.
        assertTrue(WakeService.screenOpen && WakeService.ui == app.get());
        say("Привет");
        onScreen("Сделано: «Привет»");
        // The spoken form also carries the word count "— 1 сл.", which the on-screen prefix check
        // did not require.
        assertEquals("Сделано: «Привет» — 1 сл.", spoken());
        assertEquals(120, shadowOf(app.get().getSystemService(android.os.Vibrator.class)).getMilliseconds());
        // The READ broadcast is limited to this package by setPackage. Its do=stop extra should
        // stop the reading, which the TTS shadow reports.
        app.get().sendBroadcast(new android.content.Intent("ru.mivalio.jarvis.READ")
                .setPackage(app.get().getPackageName()).putExtra("do", "stop"));
        waitFor("чтение остановлено", () -> shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());
        // A message sent from the selected tab carries that tab's connection id, "c2".
        assertEquals("c2", pc.messages.get(0).optString("conn"));
        onScreen("Джарвис").performClick();
        // Going back to the main tab hides the reply, so the feed is kept per tab.
        assertNull(find(app.get().getWindow().getDecorView(), "Сделано"));
    }

    @Test
    public void aQuestionIsAnsweredByNumberAndAnUnreadableAnswerSendsNothing() throws Exception {
        connected(false);
        start();
        // connected(false) stores no key, and the question comes back with numbered options.
        say("Красный или синий?");
        onScreen("1. Красный");
        assertTrue(spoken().startsWith("Вопрос: Красный или синий?"));
        // An answer that cannot be read as an option number only shows a toast, and no keys reach
        // the computer.
        say("пять");
        assertEquals("Не понял ответ — назови номер варианта", toast());
        assertTrue(pc.keysGot.isEmpty());
        say("2");
        onScreen("✓ синий");
        // The answer "2" reaches the computer as one ["text","2"] key event.
        assertEquals("[[\"text\",\"2\"]]", pc.keysGot.get(0).toString());
        onScreen("Выбрано: синий");
    }

    @Test
    public void claudesErrorShowsItsHint() {
        connected(true);
        start();
        // The reply to this text carries error 429, whose hint is both shown and spoken.
        say("ошибка 429");
        onScreen("Лимит Claude исчерпан");
        assertEquals("Лимит Claude исчерпан — придётся подождать, пока он обновится.", spoken());
    }

    @Test
    public void aClearedFeedStaysClearedAfterARestart() {
        connected(true);
        start();
        say("раз");
        onScreen("Сделано: «раз»");
        menu("Настройки");
        in(dialog("Настройки"), "Очистить переписку").performClick();
        press(dialog("Убрать все сообщения"), AlertDialog.BUTTON_POSITIVE);
        assertNull(find(app.get().getWindow().getDecorView(), "Сделано"));
        // A full teardown and a fresh start prove the clearing was saved, not just removed from
        // the views.
        app.pause().stop().destroy();
        start();
        say("два");
        onScreen("Сделано: «два»");
        assertNull(find(app.get().getWindow().getDecorView(), "«раз»"));
    }

    @Test
    public void settingsSetFontAndVoiceAndShowVersionAndLink() {
        // Two voices are registered but the picker is expected to list one, so only the
        // Russian-locale voice is offered.
        ShadowTextToSpeech.addVoice(new Voice("ru-ru-x-dfc", new Locale("ru", "RU"), 400, 200, false, null));
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-sfg", Locale.US, 400, 200, false, null));
        connected(true);
        start();
        say("раз");
        onScreen("Сделано");
        menu("Настройки");
        AlertDialog s = dialog("Настройки");
        assertTrue(in(s, "Версия 1.0") != null);
        // connected(true) stored the key, so the status line reads as direct and encrypted.
        assertTrue(in(s, "Связь: напрямую · " + pc.host() + " · зашифровано") != null);
        in(s, "Голос: —").performClick();
        assertEquals(1, shadowOf(dialog("Голос телефона")).getItems().length);
        item(dialog(), "ru-ru-x-dfc");
        assertEquals("ru-ru-x-dfc", prefs().getString("tts_voice", ""));
        assertEquals("ru-ru-x-dfc", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentVoice().getName());
        assertTrue(spoken().startsWith("Привет!"));
        // Setting progress alone does not apply the size. Calling the listener's
        // onStopTrackingTouch does, and progress 8 gives 20 sp, compared in pixels through
        // scaledDensity.
        SeekBar font = all(s.getWindow().getDecorView(), SeekBar.class).get(1);   // after the speech rate
        font.setProgress(8);
        shadowOf(font).getOnSeekBarChangeListener().onStopTrackingTouch(font);
        assertEquals(20f * app.get().getResources().getDisplayMetrics().scaledDensity,
                onScreen("Сделано").getTextSize(), 0.01);
        // The last speak call used QUEUE_ADD, so it queues behind earlier speech instead of
        // cutting it off.
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getQueueMode());
    }
}

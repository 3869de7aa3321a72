package ru.mivalio.jarvis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Spinner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 10 and 11: a server the phone sets up and reaches itself over SSH — the local sshd of
 *  stubs/sshd.sh (jarvis@127.0.0.1:2222) with the Claude Code stand-in. */
public class DirectTest extends Base {

    /**
     * Starts with no prefs so the first-run dialog shows. Fields 1, 2 and 3 are address, port and
     * user.
     */
    private AlertDialog form() {
        start();
        in(dialog("Подключение к компьютеру"), "Подключить сервер напрямую").performClick();
        item(dialog("Серверы телефона"), "＋  Подключить сервер");
        AlertDialog w = dialog("Подключить сервер");
        edit(w, 1).setText("127.0.0.1");
        edit(w, 2).setText("2222");
        edit(w, 3).setText("jarvis");
        return w;
    }

    /** The wizard's form sent by password to this port. */
    private void byPassword(int port, String password) {
        AlertDialog w = form();
        // This overrides the 2222 that form() put in.
        edit(w, 2).setText(String.valueOf(port));
        // Spinner position 1 picks password login. Idling the looper lets the selection take
        // effect before field 6, the password, is filled.
        all(w.getWindow().getDecorView(), Spinner.class).get(0).setSelection(1);
        ShadowLooper.idleMainLooper();
        edit(w, 6).setText(password);
        press(w, AlertDialog.BUTTON_POSITIVE);
    }

    /** The wizard from the first-run settings, by password; returns its log dialog. */
    private AlertDialog wizard(String password, boolean trust) {
        byPassword(2222, password);
        // The trust question comes once the server's key is known: positive accepts it and
        // negative refuses it.
        press(dialog("Это твой сервер?"), trust ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
        AlertDialog log = null;   // shown just before the question of trust
        // The log is found among all shown dialogs, because dialog() would return the later trust
        // question instead.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if ("Настраиваю сервер".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) log = (AlertDialog) d;
        return log;
    }

    @Test
    public void aServerIsSetUpOverSshThenChattedWithAndRemoved() {
        wizard("jarvis-test", true);
        AlertDialog screen = dialog("Claude на сервере «Сервер»");
        // The screen dialog shows the remote program's output, so this waits for its banner.
        waitFor("экран Claude", () -> in(screen, "Claude Code (stand-in)") != null);
        screen.dismiss();
        onScreen("Сервер").performClick();
        say("Привет мир");
        // The reply carries the word count, 2 for "Привет мир".
        onScreen("Готово: «Привет мир» — 2 сл.");
        say("Чай или кофе?");
        onScreen("2. кофе");
        say("2");
        onScreen("Вы выбрали: кофе");
        // its screen from the list, and Claude restarted from there
        menu("Серверы телефона");
        item(dialog("Серверы телефона"), "Сервер");
        item(dialog("🖥  Экран Claude"), "🖥  Экран Claude");
        AlertDialog again = dialog("Claude на сервере «Сервер»");
        waitFor("экран с разговором", () -> in(again, "Вы выбрали: кофе") != null);
        // The neutral button restarts the program. The wait needs the banner back and the earlier
        // answer gone, so an old screen cannot pass.
        press(again, AlertDialog.BUTTON_NEUTRAL);
        waitFor("Claude заново", () -> in(again, "Claude Code (stand-in)") != null && in(again, "кофе") == null);
        again.dismiss();
        menu("Серверы телефона");
        item(dialog("Серверы телефона"), "Сервер");
        item(dialog("🗑  Убрать с телефона"), "🗑  Убрать");
        press(dialog("Убрать «Сервер» с телефона?"), AlertDialog.BUTTON_POSITIVE);
        // Once removed, the saved list is an empty JSON array and the tab is gone.
        assertEquals("[]", prefs().getString("own", ""));
        assertNull(find(app.get().getWindow().getDecorView(), "Сервер"));
    }

    @Test
    public void aServerIsSetUpWithTheUsersOwnKeyFromTheFilePicker() {
        AlertDialog w = form();
        in(w, "Выбрать файл ключа").performClick();
        // The key button asks for a document with ACTION_OPEN_DOCUMENT. The result hands back a
        // file URI for target/jarvis_key, which must exist when the test runs.
        ShadowActivity.IntentForResult pick = shadowOf(app.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(app.get()).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("target/jarvis_key"))));
        assertTrue(in(w, "Ключ: jarvis_key  ✓") != null);
        edit(w, 5).setText("secret");
        press(w, AlertDialog.BUTTON_POSITIVE);
        press(dialog("Это твой сервер?"), AlertDialog.BUTTON_POSITIVE);
        AlertDialog screen = dialog("Claude на сервере «Сервер»");
        waitFor("экран Claude", () -> in(screen, "Claude Code (stand-in)") != null);
        // The stored entry's session name starts with "jarvis".
        assertTrue(prefs().getString("own", "").contains("\"session\":\"jarvis"));
    }

    @Test
    public void aWrongPasswordIsTold() {
        AlertDialog log = wizard("wrong", true);
        // The refused login is reported in the log, and no server is stored.
        waitFor("отказ", () -> in(log, "⚠ сервер не принял логин или пароль") != null);
        assertEquals("", prefs().getString("own", ""));
    }

    /** Copies one side of a connection to the other until it ends. */
    private static void pump(Socket from, Socket to) {
        // Uses one thread per direction. transferTo copies until end of stream, then
        // shutdownOutput passes the half-close on. Any exception just ends the thread.
        new Thread(() -> {
            try { from.getInputStream().transferTo(to.getOutputStream()); to.shutdownOutput(); }
            catch (Exception ignored) { }
        }).start();
    }

    @Test
    public void aConnectionResetBeforeTheServersKeyIsToldAndNothingSaved() throws Exception {
        // a way to the sshd whose first connection is reset before the server says a word
        try (ServerSocket flaky = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // The relay listens on a free loopback port (port 0), with a backlog of 5.
            new Thread(() -> {
                try {
                    Socket first = flaky.accept();
                    // SO_LINGER with a zero timeout makes close send a TCP reset instead of a
                    // normal close, so the client sees a reset before any SSH banner.
                    first.setSoLinger(true, 0);
                    first.close();
                    // Every later connection is relayed to the sshd at 2222 in both directions.
                    while (true) {
                        Socket a = flaky.accept(), b = new Socket("127.0.0.1", 2222);
                        pump(a, b);
                        pump(b, a);
                    }
                } catch (Exception ignored) { }
            }).start();
            // The wizard is pointed at the relay's port instead of the sshd.
            byPassword(flaky.getLocalPort(), "jarvis-test");
            AlertDialog log = dialog("Настраиваю сервер");
            // The reset is reported in the log, and nothing is stored.
            waitFor("обрыв", () -> in(log, "⚠ не подключился") != null);
            assertEquals("", prefs().getString("own", ""));
        }
    }

    @Test
    public void aRefusedTrustIsToldAndNothingSaved() {
        AlertDialog log = wizard("jarvis-test", false);
        waitFor("отмена", () -> in(log, "⚠ подключение отменено: ключ сервера не подтверждён") != null);
        assertEquals("", prefs().getString("own", ""));
    }
}

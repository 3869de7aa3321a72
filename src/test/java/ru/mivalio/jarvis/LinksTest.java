/*
 * Covers the first-run dialog and the settings paths that take the computer's link. The link can
 * come from the QR scanner's result or from the clipboard: other text is rejected, and the relay
 * is used when the direct host is unreachable. It also covers problem and crash reports reaching
 * BugRelay, the donate page, and an update downloaded with progress and installed. firstRun()
 * starts with empty prefs so the first-run dialog shows, and paste() puts text on the clipboard
 * and presses paste in the latest dialog. BugRelay.shared() is one instance across tests, so each
 * test that uses it first clears its got list.
 */
package ru.mivalio.jarvis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3, 4, 14, 15 and 16: the computer's link by QR and by paste, problem and crash reports,
 *  donate, the update. */
public class LinksTest extends Base {

    /**
     * No prefs are written, so the activity opens with the first-run connection dialog.
     */
    private AlertDialog firstRun() {
        start();
        return dialog("Подключение к компьютеру");
    }

    private void paste(String text) {
        app.get().getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("l", text));
        // Uses the latest dialog, so the same helper works from the first-run dialog and from
        // settings.
        in(dialog(), "Вставить ссылку").performClick();
    }

    @Test
    public void aScannedLinkConnectsSealed() {
        AlertDialog d = firstRun();
        in(d, "Сканировать QR").performClick();
        ShadowActivity.IntentForResult scan = shadowOf(app.get()).getNextStartedActivityForResult();
        // Scanning starts ScanActivity for a result, and the returned EXTRA_TEXT carries the link.
        assertEquals(ScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(app.get()).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra(ScanActivity.EXTRA_TEXT, pc.link()));
        waitFor("подключился", () -> !d.isShowing());
        // The scanned link's key is stored, so the connection is sealed.
        assertEquals(pc.key, prefs().getString("key", ""));
        onScreen("Мелисса");
        onScreen("на связи · дома");
    }

    @Test
    public void aPastedLinkConnectsThroughTheRelayAndOtherTextIsTold() throws Exception {
        AlertDialog d = firstRun();
        // Text that is not the computer's link only shows a toast, and no host is stored.
        paste("https://example.org/не-то");
        assertTrue(toast().startsWith("Это не ссылка с компьютера"));
        assertEquals("", prefs().getString("host", ""));
        // The host is replaced with port 1 on localhost, which cannot be reached, so the app must
        // go through the relay named in the link and store it.
        paste(pc.link().replace(pc.host(), "127.0.0.1:1"));
        waitFor("подключился", () -> !d.isShowing());
        assertEquals(pc.relay(), prefs().getString("relay", ""));
        onScreen("на связи · через интернет");
        // the computer comes back behind another relay: its new link, pasted in the settings, uses it
        pc.stop();
        // A new computer with another code gives a new link, which is pasted from the settings
        // dialog this time.
        pc = new Computer(0, "434343");
        menu("Настройки");
        dialog("Настройки");
        // Clearing old toasts makes the wait match only the new success message.
        ShadowToast.reset();
        paste(pc.link().replace(pc.host(), "127.0.0.1:1"));
        waitFor("подключился снова", () -> toast().equals("✓ Компьютер на связи · через интернет"));
    }

    @Test
    public void aProblemReportReachesTheRelayAndAnEmptyOneIsTold() throws Exception {
        BugRelay relay = BugRelay.shared();
        relay.got.clear();
        AlertDialog d = firstRun();
        in(d, "Сообщить о проблеме").performClick();
        AlertDialog r = dialog("Сообщить о проблеме");
        // An empty report shows a toast and sends nothing. The dialog is reopened from the
        // first-run dialog for the second try.
        press(r, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Напишите хотя бы пару слов", toast());
        in(d, "Сообщить о проблеме").performClick();
        r = dialog("Сообщить о проблеме");
        edit(r, 0).setText("Не слышит имя");
        edit(r, 1).setText("@me");
        press(r, AlertDialog.BUTTON_POSITIVE);
        waitFor("спасибо", () -> toast().startsWith("✓ Спасибо"));
        // The relay gets "report " followed by JSON holding the text and contact. The line is also
        // used as the failure message.
        assertTrue(relay.got.get(0), relay.got.get(0).matches("report \\{.*\"text\":\"Не слышит имя\",\"contact\":\"@me\"}"));
    }

    @Test
    public void aCrashIsSentAtTheNextStartAndItsFileRemoved() throws Exception {
        BugRelay relay = BugRelay.shared();
        relay.got.clear();
        start();
        // Calling the default handler directly acts as a crash without throwing, and the app's
        // handler writes crash.json in the files directory.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("бум"));
        File crash = new File(app.get().getFilesDir(), "crash.json");
        assertTrue(crash.exists());
        app.pause().stop().destroy();
        start();
        // The next start sends the report and deletes the file.
        waitFor("отчёт о падении", () -> !relay.got.isEmpty() && !crash.exists());
        assertTrue(relay.got.get(0).startsWith("crash {") && relay.got.get(0).contains("\"message\":\"бум\""));
    }

    @Test
    public void donateOpensThePage() {
        firstRun();
        in(dialog(), "Поддержать проект").performClick();
        Intent i = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://donate.example/jarvis", i.getDataString());
    }

    @Test
    public void anUpdateIsDownloadedWithProgressAndInstalled() {
        // The update is 150 000 bytes of a repeating 0–255 pattern. Since 150 000 / 1024 ≈ 146.48,
        // the label reads "146.5 из 146.5 КБ".
        byte[] apk = new byte[150_000];
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
        // Offering version 1.0 gives the "no newer version" toast. Offering 1.0.1 afterwards
        // starts the download.
        pc.offerUpdate("1.0", apk);
        connected(true);
        start();
        menu("Настройки");
        AlertDialog s = dialog("Настройки");
        in(s, "Проверить обновление").performClick();
        waitFor("нет новее", () -> toast().equals("Новее версии нет (1.0)"));
        pc.offerUpdate("1.0.1", apk);
        in(s, "Проверить обновление").performClick();
        AlertDialog u = dialog("Обновление до 1.0.1");
        waitFor("скачано", () -> in(u, "146.5 из 146.5 КБ") != null);
        // The progress bar is the first child of the label's parent, and it is full when progress
        // equals max.
        ProgressBar bar = (ProgressBar) ((android.view.ViewGroup) in(u, "146.5 из").getParent()).getChildAt(0);
        assertEquals(bar.getMax(), bar.getProgress());
        PackageInstaller pi = app.get().getPackageManager().getPackageInstaller();
        waitFor("установка", () -> toast().equals("Устанавливаю 1.0.1…"));
        // The install is expected to open exactly one PackageInstaller session.
        assertEquals(1, pi.getAllSessions().size());
    }
}

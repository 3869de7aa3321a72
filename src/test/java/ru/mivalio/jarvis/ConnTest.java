/*
 * Exercises the connection menus. It adds a window-backed connection through a chain of list
 * dialogs and a form, deletes a connection and restores it from the recently deleted list, and
 * runs the server wizard up to logging in with a code. Each step waits for the next dialog with
 * dialog(title), picks an entry by prefix with item(), and presses buttons with press(), so the
 * dialogs must appear in this order. Folder, window and login details come from the test
 * computer's answers.
 */
package ru.mivalio.jarvis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;

/** Jobs 8 and 9: the computer's connections, and a server set up by the computer. */
public class ConnTest extends Base {

    @Test
    public void aWindowConnectionIsAddedAndAppearsAsATab() {
        connected(true);
        start();
        menu("Подключения");
        // dialog(title) also matches on item text, so this waits for the list that holds the add
        // entry.
        item(dialog("＋  Добавить подключение"), "＋  Добавить");
        item(dialog("Что подключить?"), "Новый Claude в папке");
        item(dialog("Папка проекта на компьютере"), "/home/me/projects/bot");
        AlertDialog form = dialog("Новое подключение");
        // The name is prefilled from the folder's last path segment, so /home/me/projects/bot
        // gives "bot".
        assertEquals("bot", edit(form, 0).getText().toString());
        in(form, "Выбрать окно на компьютере").performClick();
        item(dialog("Окно с Claude"), "claude — /home/me/projects/bot");
        // Picking a window returns to the same form, which now shows the chosen window.
        assertTrue(in(form, "Окно: terminal — claude — /home/me/projects/bot") != null);
        edit(form, 0).setText("Бот");
        press(form, AlertDialog.BUTTON_POSITIVE);
        // The form closes once the connection is saved, and the new tab appears after that.
        waitFor("сохранено", () -> !form.isShowing());
        onScreen("Бот");
    }

    @Test
    public void aDeletedConnectionIsListedAndComesBack() {
        connected(true);
        start();
        // A long press on a tab opens its action list.
        onScreen("Мелисса").performLongClick();
        item(dialog("Мелисса"), "✎  Изменить");
        AlertDialog form = dialog("Имя — на него");
        // The neutral button on the edit form deletes the connection, after a confirmation dialog.
        press(form, AlertDialog.BUTTON_NEUTRAL);
        press(dialog("Удалить «Мелисса»?"), AlertDialog.BUTTON_POSITIVE);
        waitFor("вкладка ушла", () -> find(app.get().getWindow().getDecorView(), "Мелисса") == null);
        menu("Подключения");
        item(dialog("↺  Недавно удалённые"), "↺  Недавно удалённые");
        item(dialog("Недавно удалённые — нажми"), "Мелисса");
        onScreen("Мелисса");
        assertEquals("↺ Подключение вернулось", toast());
    }

    @Test
    public void theServerWizardRunsToTheLoginScreenWhereACodeLogsIn() {
        connected(true);
        start();
        onScreen("Джарвис");
        onScreen("+").performClick();
        item(dialog("Добавить"), "🖧  Подключить сервер");
        AlertDialog form = dialog("Подключить сервер");
        // With an empty form, the positive press only shows a toast and the form stays open, so
        // its listener replaces the default dismiss.
        press(form, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Нужны адрес сервера и пользователь", toast());
        assertTrue(form.isShowing());
        // Field 1 takes the server address and field 3 the user.
        edit(form, 1).setText("vps.example");
        edit(form, 3).setText("me");
        press(form, AlertDialog.BUTTON_POSITIVE);
        AlertDialog log = dialog("Настраиваю сервер");
        // The setup log fills in as the wizard runs, and the login screen follows it.
        waitFor("лог растёт", () -> in(log, "✓ tmux на месте.") != null);
        AlertDialog screen = dialog("Claude на сервере «Сервер»");
        waitFor("подсказка", () -> in(screen, "Откройте ссылку, войдите") != null);
        in(screen, "Открыть ссылку для входа").performClick();
        Intent open = shadowOf(app.get()).getNextStartedActivity();
        // The login button opens the URI the test computer supplied, unchanged.
        assertEquals("https://claude.ai/oauth/authorize?client=jarvis&state=x1", open.getDataString());
        EditText code = edit(screen, 0);
        code.setText("abc-123");
        in(screen, "Отправить").performClick();
        // The typed code is sent, and the screen reports the login with it. Then the tab appears
        // and the hint is gone.
        waitFor("вошёл", () -> in(screen, "Вошёл в аккаунт (код abc-123)") != null);
        onScreen("Сервер");
        assertNull(in(screen, "Откройте ссылку"));
    }
}

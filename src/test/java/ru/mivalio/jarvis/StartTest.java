/*
 * Drives the activity through the connect dialog against the inherited pc server, then uses Net on
 * its own to check the sealed routes, both direct and through the relay. Each step waits for the
 * app's toasts or screen before going on.
 */
package ru.mivalio.jarvis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 and 2: the first start and connecting by address; the sealed link and the relay. */
public class StartTest extends Base {

    /**
     * Starts the activity and returns the connect dialog, failing the test if it is not showing.
     */
    private AlertDialog firstRun() {
        start();
        AlertDialog d = dialog("Подключение к компьютеру");
        assertTrue(d.isShowing());
        return d;
    }

    @Test
    public void firstStartAsksForTheComputerThenShowsItsConnections() {
        AlertDialog d = firstRun();
        // Field 0 takes the address and field 1 the code.
        edit(d, 0).setText(pc.host());
        edit(d, 1).setText(pc.code);
        press(d, AlertDialog.BUTTON_POSITIVE);
        waitFor("диалог закрылся", () -> !d.isShowing());
        // A successful connect stores the address under "host".
        assertEquals(pc.host(), prefs().getString("host", ""));
        onScreen("Джарвис");
        onScreen("Мелисса");
    }

    @Test
    public void wrongCodeAndEmptyAddressAreToldAndTheDialogStays() {
        AlertDialog d = firstRun();
        // With both fields empty, the address is checked first.
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Введите адрес компьютера", toast());
        edit(d, 0).setText(pc.host());
        // The server answers a wrong code with 403 and the error "неверный код", which reaches the
        // toast.
        edit(d, 1).setText("000000");
        press(d, AlertDialog.BUTTON_POSITIVE);
        waitFor("отказ", () -> toast().contains("неверный код"));
        assertTrue(d.isShowing());
        // Nothing listens on port 1, so this failure is a connection one, and its toast must not
        // mention the code.
        edit(d, 0).setText("127.0.0.1:1");
        press(d, AlertDialog.BUTTON_POSITIVE);
        waitFor("недоступен", () -> toast().startsWith("⚠ Не подключился") && !toast().contains("код"));
        assertTrue(d.isShowing());
    }

    @Test
    public void keyedNetTalksSealedDirectlyAndThroughTheRelay() throws Exception {
        // Saves all four values the link carries, so Net starts with a key and a relay.
        prefs().edit().putString("host", pc.host()).putString("code", pc.code).putString("key", pc.key)
                .putString("relay", pc.relay()).apply();
        Net net = new Net(RuntimeEnvironment.getApplication());
        assertEquals(2, net.call("GET", "/api/state?since=0", null).getJSONArray("connections").length());
        assertEquals("дома", net.where());

        // The host is now unreachable, so the call must go by the relay URL. The server accepts
        // only sealed /api/e requests there.
        prefs().edit().putString("host", "127.0.0.1:1").apply();
        net = new Net(RuntimeEnvironment.getApplication());
        net.call("POST", "/api/send", new JSONObject().put("conn", "c1").put("text", "привет"));
        assertEquals("через интернет", net.where());
        // The text arrived through the relay.
        assertEquals("привет", pc.messages.get(0).getString("text"));

        // a wrong key can't open the reply; no key at all is refused before the relay
        prefs().edit().putString("key", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA").apply();
        Net wrong = new Net(RuntimeEnvironment.getApplication());
        IOException e = org.junit.Assert.assertThrows(IOException.class, () -> wrong.call("GET", "/api/state", null));
        assertFalse(e.getMessage().isEmpty());
        prefs().edit().putString("key", "").apply();
        Net plain = new Net(RuntimeEnvironment.getApplication());
        e = org.junit.Assert.assertThrows(IOException.class, () -> plain.call("GET", "/api/state", null));
        // With an empty key, the call is refused before anything is sent.
        assertTrue(e.getMessage(), e.getMessage().startsWith("нет ключа шифрования"));
    }
}

package ru.mivalio.jarvis;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Shared by the tests: the computer stand-in, the app started as Android would, and a few
 *  ways to look at and press what it shows. */
@RunWith(RobolectricTestRunner.class)
public abstract class Base {
    protected Computer pc;
    protected ActivityController<MainActivity> app;

    @Before
    public void computer() throws Exception {
        pc = new Computer(0, "424242");
    }

    @After
    public void stop() {
        if (app != null) app.pause().stop().destroy();
        pc.stop();
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("jarvis", Context.MODE_PRIVATE);
    }

    /** Prefs as a connected phone has them. */
    protected void connected(boolean sealed) {
        prefs().edit().putString("host", pc.host()).putString("code", pc.code)
                .putString("key", sealed ? pc.key : "").apply();
    }

    protected MainActivity start() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        return app.get();
    }

    /** Runs the main looper, with its clock, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier ok) {
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            if (ok.getAsBoolean()) return;
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue("не дождался: " + what, ok.getAsBoolean());
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for a dialog with this title (or item) to be the latest one shown. */
    protected static AlertDialog dialog(String title) {
        waitFor("диалог " + title, () -> dialog() != null && dialog().isShowing()
                && (String.valueOf(shadowOf(dialog()).getTitle()).contains(title) || find(dialog().getWindow().getDecorView(), title) != null));
        return dialog();
    }

    /** Presses the list item that starts with this text. */
    protected static void item(AlertDialog d, String text) {
        CharSequence[] items = shadowOf(d).getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().startsWith(text)) { shadowOf(d).clickOnItem(i); return; }
        throw new AssertionError("нет пункта " + text);
    }

    protected static void press(AlertDialog d, int which) {
        ShadowLooper.idleMainLooper();   // the dialog's own button listeners are set once it shows
        d.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** The first text view under root whose text contains the given text. */
    protected static TextView find(View root, String text) {
        for (TextView t : all(root, TextView.class)) if (t.getText().toString().contains(text)) return t;
        return null;
    }

    /** The text under a dialog, or null. */
    protected static TextView in(AlertDialog d, String text) {
        return find(d.getWindow().getDecorView(), text);
    }

    protected TextView onScreen(String text) {
        waitFor("на экране: " + text, () -> find(app.get().getWindow().getDecorView(), text) != null);
        return find(app.get().getWindow().getDecorView(), text);
    }

    /** Types into the main screen's text field and presses send. */
    protected void say(String text) {
        all(app.get().getWindow().getDecorView(), EditText.class).get(0).setText(text);
        find(app.get().getWindow().getDecorView(), "➤").performClick();
    }

    /** Opens the main screen's menu (☰) and picks this item. */
    protected void menu(String item) {
        onScreen("☰").performClick();
        item(dialog(), item);
    }

    /** The n-th EditText of a dialog's form. */
    protected static EditText edit(AlertDialog d, int n) {
        return all(d.getWindow().getDecorView(), EditText.class).get(n);
    }

    /** The views of a type under root, in order. */
    protected static <T extends View> java.util.List<T> all(View root, Class<T> type) {
        java.util.List<T> out = new java.util.ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                out.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return out;
    }
}

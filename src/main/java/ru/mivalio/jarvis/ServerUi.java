/*
 * Builds the dialogs for connecting an always-on server over SSH and then watching its remote
 * terminal. wizard fetches the key list, form collects the connection fields and posts a setup
 * request, and progress polls the returned job until it reports a connection, then opens screen.
 * screen repeatedly reads the terminal through a Ctl and sends keys or text back through it. A Ctl
 * either goes through the API by connection id or talks directly over a ServerLink. All network
 * work runs through host.inBackground and comes back on the UI thread through host.onUi, and
 * repeat polls are posted on the main-thread handler.
 */
package ru.mivalio.jarvis;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wizards and screens for the always-on server — setup form, progress log and the
 * login screen.
 */
class ServerUi {
    /** The theme of the dialogs shown here. */
    private static final int THEME = android.R.style.Theme_Material_Dialog_Alert;

    /**
     * Context for every view built here and the activity that starts the browser intent for a
     * login link.
     */
    private final MainActivity activity;
    /**
     * Supplies background execution, UI-thread posting, API calls, toasts, dp conversion and the
     * change notification sent after a server is connected.
     */
    private final ConnectionsUi.Host host;
    /**
     * Bound to the main looper so every delayed re-poll runs on the UI thread, where it may touch
     * views directly.
     */
    private final Handler later = new Handler(Looper.getMainLooper());

    ServerUi(MainActivity activity, ConnectionsUi.Host host) {
        this.activity = activity;
        this.host = host;
    }

    /** A network call that does not block the screen. */
    private interface Work { JSONObject run() throws Exception; }
    /**
     * Receives the result of a Work that succeeded, on the UI thread.
     */
    private interface Then { void got(JSONObject r); }
    /** Dialogs react to errors themselves — the right reaction is not always a toast. */
    private interface Failed { void why(String message); }

    /**
     * Runs the work off the UI thread and then posts exactly one of the two callbacks back to the
     * UI thread: then with the result, or failed with a message.
     */
    private void ask(Work work, Then then, Failed failed) {
        host.inBackground(() -> {
            try {
                JSONObject r = work.run();
                host.onUi(() -> then.got(r));
            } catch (Exception e) {
                // An exception with no message is reported by its class name, so a bare
                // NullPointerException shows as "NullPointerException" rather than "null".
                String why = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                host.onUi(() -> failed.why(why));
            }
        });
    }

    /** The default reaction to an error: a short toast. */
    private void ask(Work work, Then then) {
        ask(work, then, reason -> host.toast("⚠ " + reason));
    }

    /**
     * Adds a label and then its input to root, in that order; form relies on the label being the
     * child just before the input. A null value gives an empty field.
     */
    private EditText field(LinearLayout root, String hint, String value, int type) {
        TextView label = new TextView(activity);
        label.setText(hint);
        label.setTextSize(12);
        label.setPadding(0, host.dp(8), 0, 0);
        root.addView(label);
        EditText e = new EditText(activity);
        e.setText(value == null ? "" : value);
        e.setInputType(type);
        root.addView(e);
        return e;
    }

    /**
     * Asks for the available keys, then shows the server form. With {@code server} the
     * form fills the stored values in.
     */
    void wizard(final JSONObject server) {
        // If the reply has no "keys" array, optJSONArray gives null and the form offers only the
        // password option.
        ask(() -> host.call("POST", "/api/server/keys", new JSONObject()),
                keys -> form(server, keys.optJSONArray("keys")));
    }

    /** The server form. */
    private void form(final JSONObject server, final JSONArray keys) {
        // With no stored server an empty object stands in, so each field falls back to its
        // optString default, for example port "22" and the default name.
        final JSONObject s = server == null ? new JSONObject() : server;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(host.dp(22), host.dp(8), host.dp(22), 0);

        TextView intro = new TextView(activity);
        intro.setText("Claude Code будет работать на вашем сервере круглосуточно. Нужен "
                + "Linux и доступ по SSH. Настраивает всё компьютер; пароль нужен один раз "
                + "и не сохраняется.");
        intro.setTextSize(13);
        root.addView(intro);

        EditText name = field(root, "Имя — так его и звать", s.optString("name", "Сервер"),
                InputType.TYPE_CLASS_TEXT);
        EditText address = field(root, "Адрес сервера (IP или домен)", s.optString("host"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        EditText port = field(root, "Порт SSH", s.optString("port", "22"),
                InputType.TYPE_CLASS_NUMBER);
        EditText user = field(root, "Пользователь", s.optString("user"),
                InputType.TYPE_CLASS_TEXT);

        // Keys come first and the password option last, so positions below keyCount are keys. With
        // two keys, positions 0 and 1 are keys, 2 is the password and keyCount is 2.
        List<String> options = new ArrayList<>();
        for (int i = 0; keys != null && i < keys.length(); i++) {
            options.add("Ключ " + keys.optString(i));
        }
        int keyCount = options.size();
        options.add("Пароль пользователя");

        TextView howLabel = new TextView(activity);
        howLabel.setText("Как входить на сервер");
        howLabel.setTextSize(12);
        howLabel.setPadding(0, host.dp(8), 0, 0);
        root.addView(howLabel);
        Spinner how = new Spinner(activity);
        how.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, options));
        root.addView(how);

        // The key password is shown only while a key is chosen.
        EditText keyPass = field(root, "Пароль от ключа (если ключ им защищён)", "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Its label starts empty because showAuth sets the wording to match the chosen method.
        EditText password = field(root, "", "", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Each input's label sits directly above it.
        TextView passHint = (TextView) root.getChildAt(root.indexOfChild(password) - 1);
        TextView keyHint = (TextView) root.getChildAt(root.indexOfChild(keyPass) - 1);
        final Runnable showAuth = () -> {
            // The password option sits at position keyCount, so only key positions count as a key
            // login.
            boolean isKey = how.getSelectedItemPosition() < keyCount;
            keyPass.setVisibility(isKey ? View.VISIBLE : View.GONE);
            keyHint.setVisibility(keyPass.getVisibility());
            passHint.setText(isKey
                    ? "Пароль пользователя — только если нужно поставить tmux, иначе пусто"
                    : "Пароль пользователя");
        };
        how.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                showAuth.run();
            }
            @Override public void onNothingSelected(AdapterView<?> p) { }
        });
        // Run once up front so the fields match the initial selection before any selection event
        // fires.
        showAuth.run();

        EditText dir = field(root, "Папка на сервере, где работает Claude "
                + "(пусто — своя папка, например ~/jarvis)", s.optString("workdir", ""),
                InputType.TYPE_CLASS_TEXT);
        CheckBox skip = new CheckBox(activity);
        skip.setText("Claude со всеми разрешениями");
        skip.setChecked(true);
        root.addView(skip);
        CheckBox sudoTmux = new CheckBox(activity);
        sudoTmux.setText("Если не хватает tmux — поставить (права администратора)");
        sudoTmux.setChecked(true);
        root.addView(sudoTmux);

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(root);
        final AlertDialog dialog = new AlertDialog.Builder(activity, THEME)
                .setTitle("Подключить сервер")
                .setView(scroll)
                .setPositiveButton("Подключить", null)
                .setNegativeButton("Отмена", null)
                .create();
        // The click listener is attached after show because the button exists only then; replacing
        // the default listener keeps the dialog open when validation fails or the request is
        // pending.
        dialog.setOnShowListener(d -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                JSONObject body = new JSONObject();
                try {
                    // The id is sent only when the stored server has a non-empty one; a new server
                    // sends none.
                    if (!s.optString("id").isEmpty()) body.put("id", s.optString("id"));
                    body.put("name", name.getText().toString().trim());
                    body.put("host", address.getText().toString().trim());
                    body.put("port", port.getText().toString().trim());
                    body.put("user", user.getText().toString().trim());
                    // The password is sent as typed, without trimming, and even when empty.
                    body.put("password", password.getText().toString());
                    int chosen = how.getSelectedItemPosition();
                    // Reached only when keyCount is above zero, which needs a non-null keys array,
                    // so keys.optString is safe here.
                    if (chosen < keyCount) {
                        body.put("key", keys.optString(chosen));
                        body.put("key_pass", keyPass.getText().toString());
                    }
                    body.put("workdir", dir.getText().toString().trim());
                    body.put("skip", skip.isChecked());
                    body.put("sudo", sudoTmux.isChecked());
                } catch (Exception ignored) { }
                // A toast explains the problem and the dialog stays open for correction.
                if (body.optString("host").isEmpty() || body.optString("user").isEmpty()) {
                    host.toast("Нужны адрес сервера и пользователь");
                    return;
                }
                // The form closes only once the setup request succeeds; on failure the default
                // toast appears and the entries are kept.
                ask(() -> host.call("POST", "/api/server/setup", body), resp -> {
                    dialog.dismiss();
                    progress(resp.optString("job"), body.optString("name"));
                });
            });
        });
        dialog.show();
    }

    /** The setup log: polls the setup job until it is done. */
    private void progress(final String job, final String serverName) {
        final TextView log = new TextView(activity);
        log.setTextSize(14);
        log.setPadding(host.dp(22), host.dp(10), host.dp(22), host.dp(6));
        log.setText("Начинаю…");
        final ScrollView scroll = new ScrollView(activity);
        scroll.addView(log);
        // Not cancelable, so the back key cannot close it; only the hide button dismisses the log.
        final AlertDialog dialog = new AlertDialog.Builder(activity, THEME)
                .setTitle("Настраиваю сервер")
                .setView(scroll)
                .setNegativeButton("Скрыть", null)
                .setCancelable(false)
                .show();

        // A one-element array lets the callback re-post the runnable it belongs to.
        final Runnable[] again = new Runnable[1];
        // Each poll posts the job id and rebuilds the whole log text from the reply rather than
        // appending.
        again[0] = () -> ask(() -> {
            JSONObject body = new JSONObject();
            body.put("job", job);
            return host.call("POST", "/api/server/job", body);
        }, st -> {
            StringBuilder text = new StringBuilder();
            JSONArray lines = st.optJSONArray("log");
            for (int i = 0; lines != null && i < lines.length(); i++) {
                text.append(lines.optString(i)).append('\n');
            }
            // An error is shown after all log lines.
            String error = st.optString("error");
            if (!error.isEmpty()) text.append("⚠ ").append(error);
            log.setText(text.toString().trim());
            // Posted so the scroll happens after the new text is laid out.
            scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
            // An unfinished job is asked again after 1.5 s.
            if (!st.optBoolean("done")) {
                later.postDelayed(again[0], 1500);
                return;
            }
            // A finished job reports the connection it created.
            String conn = st.optString("conn");
            // A job that ends without a connection stops polling and leaves the log and error
            // visible until hidden.
            if (conn.isEmpty()) return;
            dialog.dismiss();
            // The host is told the list changed before the login screen opens for the new
            // connection.
            host.changed();
            host.toast("✓ Сервер «" + serverName + "» подключён");
            screen(conn, serverName);
        }, reason -> {
            // Note the error and keep asking.
            log.append("\n⚠ " + reason);
            // Failed requests are retried every 3 s with no limit, and the reason is appended
            // under the last log.
            later.postDelayed(again[0], 3000);
        });
        // The first poll runs 800 ms after the dialog appears.
        later.postDelayed(again[0], 800);
    }

    /**
     * How a login screen reaches the server: through the API or straight over a
     * {@link ServerLink}.
     */
    interface Ctl {
        /**
         * Returns an object with "text", "hint" and "url", which the login screen reads with
         * optString.
         */
        JSONObject screen() throws Exception;
        /**
         * Either argument may be empty; the login screen sends a key with empty text, or text with
         * an empty key.
         */
        void key(String key, String text) throws Exception;
        void restart() throws Exception;
    }

    /** The login screen of a server connection, driven through the API. */
    void screen(final String id, final String serverName) {
        // Every request of this control carries the connection id.
        screen(serverName, new Ctl() {
            // Always puts the id; the key-text pair is added only when key is non-null and text
            // non-empty.
            JSONObject with(String key, String text) throws Exception {
                JSONObject b = new JSONObject();
                b.put("id", id);
                if (key != null && !text.isEmpty()) b.put(key, text);
                return b;
            }
            public JSONObject screen() throws Exception {
                return host.call("POST", "/api/server/screen", with(null, ""));
            }
            public void key(String key, String text) throws Exception {
                // The key name goes under "key" unless empty, and any text under "text".
                JSONObject b = with("key", key);
                if (!text.isEmpty()) b.put("text", text);
                host.call("POST", "/api/server/key", b);
            }
            public void restart() throws Exception {
                host.call("POST", "/api/server/restart", with(null, ""));
            }
        });
    }

    /** A control that talks to the server straight over {@code link}. */
    static Ctl direct(final ServerLink link) {
        // Each request is a plain command string: "screen", "text:…", "key:…" or "restart".
        return new Ctl() {
            public JSONObject screen() throws Exception {
                String raw = link.control("screen");
                // Trailing whitespace is stripped first so blank rows at the bottom do not count,
                // then the last 45 lines are kept; with 100 lines, indices 55 to 99 remain.
                String[] lines = raw.replaceAll("\\s+$", "").split("\n");
                StringBuilder tail = new StringBuilder();
                for (int i = Math.max(0, lines.length - 45); i < lines.length; i++) {
                    tail.append(lines[i]).append('\n');
                }
                // The hint is read from the whole raw screen, not the tail, and a link is looked
                // up only when a hint exists; otherwise url is empty and the button stays hidden.
                String hint = ServerUi.hint(raw);
                JSONObject r = new JSONObject();
                r.put("text", tail.toString());
                r.put("hint", hint);
                r.put("url", hint.isEmpty() ? "" : ServerUi.url(raw));
                return r;
            }
            public void key(String key, String text) throws Exception {
                // Text goes first and is followed by a key; text with no key ends in Enter, so
                // key("", "abc") sends "text:" plus the encoded bytes and then "key:Enter".
                if (!text.isEmpty()) {
                    // Text is sent base64-encoded.
                    String b64 = Base64.encodeToString(
                            text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                    link.control("text:" + b64);
                    if (key.isEmpty()) key = "Enter";
                }
                // With both arguments empty nothing is sent.
                if (!key.isEmpty()) link.control("key:" + key);
            }
            public void restart() throws Exception { link.control("restart"); }
        };
    }

    /** The one step a login needs, in human words. */
    static String hint(String screen) {
        // Lowercased so matches ignore case. The checks run in order and the first match wins; a
        // screen with no match gives an empty hint.
        String s = screen.toLowerCase();
        if (s.contains("paste code") || s.contains("oauth")) {
            return "Откройте ссылку, войдите в свой аккаунт Claude, скопируйте код "
                    + "и отправьте его сюда.";
        }
        if (s.contains("login method") || s.contains("select login") || s.contains("/login")) {
            return "Claude просит войти в аккаунт: выберите способ стрелками и нажмите Enter.";
        }
        if (s.contains("trust") && s.contains("folder")) {
            return "Claude спрашивает, доверять ли папке: выберите «Yes» и нажмите Enter.";
        }
        if (s.contains("bypass permissions")) {
            return "Claude просит подтвердить режим «все разрешения»: выберите «Yes, I accept» "
                    + "и Enter.";
        }
        if (s.contains("choose the text style") || s.contains("dark mode")) {
            return "Первый запуск Claude: выберите оформление и нажмите Enter.";
        }
        return "";
    }

    /** The last https link on the page, without trailing punctuation. */
    static String url(String screen) {
        Matcher m = Pattern.compile("https://\\S+").matcher(screen);
        String last = "";
        while (m.find()) last = m.group();
        return last.replaceAll("[.,)]+$", "");
    }

    /**
     * Builds the terminal view and polls control until the dialog closes.
     */
    void screen(String serverName, Ctl control) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(host.dp(16), host.dp(6), host.dp(16), 0);
        TextView hint = new TextView(activity);
        hint.setTextSize(14);
        hint.setTypeface(Typeface.DEFAULT_BOLD);
        hint.setText("Загружаю экран…");
        root.addView(hint);
        Button open = new Button(activity);
        open.setAllCaps(false);
        open.setText("Открыть ссылку для входа");
        open.setVisibility(View.GONE);
        root.addView(open);
        TextView text = new TextView(activity);
        text.setTypeface(Typeface.MONOSPACE);
        text.setTextSize(10);
        text.setTextIsSelectable(true);
        HorizontalScrollView hScroll = new HorizontalScrollView(activity);
        hScroll.addView(text);
        ScrollView sc = new ScrollView(activity);
        sc.addView(hScroll);
        // Full width, with a fixed height of 300 dp.
        root.addView(sc, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, host.dp(300)));
        // Keys are sent by name.
        LinearLayout keys = new LinearLayout(activity);
        // Each pair is a button label and the key name sent through control.key with empty text.
        String[][] arrows = {{"↑", "Up"}, {"↓", "Down"}, {"Enter", "Enter"}, {"Esc", "Escape"}};
        for (String[] k : arrows) {
            Button b = new Button(activity);
            b.setAllCaps(false);
            b.setText(k[0]);
            b.setOnClickListener(v -> key(control, k[1], ""));
            // A width of 0 with weight 1 gives the four buttons equal shares.
            keys.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        root.addView(keys);
        LinearLayout txt = new LinearLayout(activity);
        final EditText input = new EditText(activity);
        input.setHint("Код входа или ответ…");
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        txt.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        Button send = new Button(activity);
        send.setAllCaps(false);
        send.setText("Отправить");
        // Empty input is ignored; the field is cleared before sending. The text goes with an empty
        // key, which the direct control turns into Enter.
        send.setOnClickListener(v -> {
            String body = input.getText().toString();
            if (body.isEmpty()) return;
            input.setText("");
            key(control, "", body);
        });
        txt.addView(send);
        root.addView(txt);
        // Tapping the button opens whatever the newest screen offers: a fresh link
        // replaces the one this dialog was opened with.
        final String[] link = {""};
        // Reads link[0] at tap time, which each successful poll overwrites.
        open.setOnClickListener(v -> {
            if (!link[0].isEmpty()) {
                activity.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(link[0])));
            }
        });
        final AlertDialog dialog = new AlertDialog.Builder(activity, THEME)
                .setTitle("Claude на сервере «" + serverName + "»")
                .setView(root)
                .setPositiveButton("Готово", null)
                .setNeutralButton("↻ Перезапустить", null)
                .show();
        // Set after show so that a restart does not dismiss the dialog.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
            // The restart result is ignored and errors show the default toast; the next poll shows
            // the new screen.
            hint.setText("Перезапускаю Claude…");
            ask(() -> {
                control.restart();
                return new JSONObject();
            }, ok -> { });
        });
        // A one-element array lets the lambda reach the variable it re-posts.
        final Runnable[] poll = new Runnable[1];
        // The showing check at the start of each run ends polling once the dialog is closed; a
        // request already in flight may still repost once before that.
        poll[0] = () -> {
            if (!dialog.isShowing()) return;
            // Success reschedules after 2.5 s, failure after 4 s, so polling continues across
            // errors.
            ask(control::screen, st -> {
                text.setText(st.optString("text"));
                sc.post(() -> sc.fullScroll(View.FOCUS_DOWN));
                String h = st.optString("hint");
                hint.setText(h.isEmpty() ? "Claude работает. Писать ему можно из обычной вкладки."
                        : h);
                // An empty url hides the open button, so it appears only while the latest screen
                // has a login link.
                link[0] = st.optString("url");
                open.setVisibility(link[0].isEmpty() ? View.GONE : View.VISIBLE);
                later.postDelayed(poll[0], 2500);
            }, reason -> {
                // One dropped request must not end the watching: say so and try again.
                hint.setText("⚠ " + reason);
                later.postDelayed(poll[0], 4000);
            });
        };
        // The first poll starts right away rather than after a delay.
        poll[0].run();
    }

    /**
     * Sends without waiting for a reply; the success callback does nothing and failures show the
     * default toast.
     */
    private void key(Ctl control, String key, String text) {
        ask(() -> { control.key(key, text); return new JSONObject(); }, r -> { });
    }

}

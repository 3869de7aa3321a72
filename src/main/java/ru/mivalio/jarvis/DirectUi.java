package ru.mivalio.jarvis;

import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/** Server-connection UI for servers the phone reaches directly, without a computer:
 *  the server list, a server's management menu, and the connect wizard.
 *  <p>Reaches back through a {@link Host} for the few things it shares with the rest. */
class DirectUi {

    /** What this needs from the activity, and no more. */
    interface Host {
        ServerUi serverUi();                            // hands off to the shared terminal screen
        java.util.List<ServerLink> ownServers();        // servers already connected direct
        File knownHosts();                              // this phone's trust list
        String device();                                 // a key label only
        void saveOwn(JSONObject server);                // remember a freshly-connected server
        void forgetOwn(String id);                      // drop one
        void inBackground(Runnable task);              // network off the UI thread
        void onUi(Runnable task);
        void toast(String text);
        int dp(float value);
        void pickKey(KeyPicked listener);               // hand off to the shared file picker
    }

    /** A key file chosen in the picker: its bytes (null if nothing was chosen) and a label. */
    interface KeyPicked {
        void got(byte[] bytes, String label);
    }

    private static final int THEME = android.R.style.Theme_Material_Dialog_Alert;
    private final MainActivity act;
    private final Host host;

    DirectUi(MainActivity activity, Host host) { this.act = activity; this.host = host; }

    // ---- The list and its menu ---------------------------------------------------

    /** The servers connected without a companion, and adding another. */
    void show() {
        java.util.List<ServerLink> servers = host.ownServers();
        java.util.List<String> items = new java.util.ArrayList<>();
        for (ServerLink s : servers) items.add(s.name + "\n    " + s.where());
        items.add("＋  Подключить сервер");
        new android.app.AlertDialog.Builder(act, THEME)
                .setTitle("Серверы телефона (без компьютера)")
                .setItems(items.toArray(new String[0]), (d, i) -> {
                    // The add row is last, at index servers.size().
                    if (i < servers.size()) manage(servers.get(i));
                    else wizard(null);
                })
                .setNegativeButton("Закрыть", null).show();
    }

    /** Opens the shared server screen for a directly-connected server. */
    void screen(ServerLink link) {
        host.serverUi().screen(link.name, ServerUi.direct(link));
    }

    private void manage(ServerLink s) {
        String[] items = {"🖥  Экран Claude на сервере", "🔄  Настроить заново", "🗑  Убрать с телефона"};
        new android.app.AlertDialog.Builder(act, THEME).setTitle(s.name)
                .setItems(items, (d, i) -> {
                    if (i == 0) screen(s);
                    else if (i == 1) wizard(s);
                    else new android.app.AlertDialog.Builder(act, THEME)
                            .setMessage("Убрать «" + s.name + "» с телефона? Claude на сервере "
                                    + "продолжит работать, а ключи этого телефона там можно удалить "
                                    + "командой: sed -i '/:mobile-" + host.device() + "-/d' ~/.ssh/authorized_keys")
                            .setPositiveButton("Убрать", (x, y) -> host.forgetOwn(s.id))
                            .setNegativeButton("Оставить", null).show();
                })
                .setNegativeButton("Закрыть", null).show();
    }

    /** The wizard. With {@code s} non-null it sets that server up again, so its
     *  name, address, port and user start filled from it. */
    void wizard(ServerLink s) {
        LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(host.dp(22), host.dp(8), host.dp(22), 0);

        TextView lead = new TextView(act);
        lead.setText("Телефон сам настроит сервер и будет ходить на него напрямую — "
                + "компьютер не нужен. Нужен сервер с Linux и доступ по SSH. "
                + "Пароли и ваш ключ используются один раз и не сохраняются.");
        lead.setTextSize(13);
        box.addView(lead);

        EditText name = field(box, "Имя — так его и звать", s == null ? "Сервер" : s.name, InputType.TYPE_CLASS_TEXT);
        EditText address = field(box, "Адрес сервера (IP или домен)",
                s == null ? "" : s.hostName(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        EditText port = field(box, "Порт SSH",
                s == null ? "22" : String.valueOf(s.portNumber()), InputType.TYPE_CLASS_NUMBER);
        EditText user = field(box, "Пользователь",
                s == null ? "" : s.userName(), InputType.TYPE_CLASS_TEXT);

        TextView howLabel = new TextView(act); howLabel.setText("Как входить на сервер");
        howLabel.setTextSize(12); howLabel.setPadding(0, host.dp(8), 0, 0);
        box.addView(howLabel);
        Spinner how = new Spinner(act);
        how.setAdapter(new ArrayAdapter<>(act, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Своим ключом SSH", "Паролем"}));
        box.addView(how);

        // A one-element array lets the picker callback replace the key. It stays null until a file
        // is actually chosen.
        byte[][] picked = {null};
        Button pickKey = new Button(act);
        pickKey.setAllCaps(false);
        pickKey.setText("Выбрать файл ключа…");
        box.addView(pickKey);

        EditText keyText = field(box, "…или вставьте ключ текстом (-----BEGIN …)", "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        keyText.setMaxLines(4);
        pickKey.setOnClickListener(x -> {
            host.pickKey((bytes, label) -> {
                if (bytes == null) return;
                picked[0] = bytes;
                pickKey.setText("Ключ: " + label + "  ✓");
            });
        });

        EditText phrase = field(box, "Пароль от ключа (если ключ им защищён)", "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The empty hint is replaced at once by sync, which picks the text to fit the login
        // method.
        EditText pw = field(box, "", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText folder = field(box, "Папка на сервере, где работает Claude "
                + "(пусто — своя папка, например ~/jarvis)", "", InputType.TYPE_CLASS_TEXT);

        CheckBox allowAll = new CheckBox(act); allowAll.setText("Claude со всеми разрешениями"); allowAll.setChecked(true);
        box.addView(allowAll);
        CheckBox addTmux = new CheckBox(act);
        addTmux.setText("Если не хватает tmux — поставить (нужен пароль пользователя)");
        addTmux.setChecked(true);
        box.addView(addTmux);

        // Key rows show only when logging in by key; the user-password label follows the choice.
        Runnable sync = () -> {
            // Position 0 is "Своим ключом SSH" and depends on the array order set above. The same
            // check is repeated when Connect is pressed.
            boolean byKey = how.getSelectedItemPosition() == 0;
            for (View v : new View[]{pickKey, keyText, phrase}) {
                v.setVisibility(byKey ? View.VISIBLE : View.GONE);
                // pickKey is added straight after the Spinner and has no label of its own, so
                // labelOf would try to cast the Spinner.
                if (v != pickKey) labelOf(box, v).setVisibility(byKey ? View.VISIBLE : View.GONE);
            }
            labelOf(box, pw).setText(byKey
                    ? "Пароль пользователя — только если нужно поставить tmux, иначе пусто"
                    : "Пароль пользователя");
        };
        how.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int i, long id) { sync.run(); }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        // This runs once before showing, so the rows match the default selection before any pick
        // is made.
        sync.run();

        ScrollView sv = new ScrollView(act); sv.addView(box);
        android.app.AlertDialog d = new android.app.AlertDialog.Builder(act, THEME)
                .setTitle("Подключить сервер").setView(sv)
                .setPositiveButton("Подключить", null)
                .setNegativeButton("Отмена", null).create();
        // The click handler is swapped in after show, because getButton returns null before then.
        // A builder listener would dismiss the dialog even when validation fails.
        d.setOnShowListener(x -> d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(b -> {
            String nm = name.getText().toString().trim();
            String addr = address.getText().toString().trim();
            String userName = user.getText().toString().trim();
            if (nm.isEmpty()) { host.toast("Дайте серверу имя"); return; }
            if (addr.isEmpty() || userName.isEmpty()) { host.toast("Нужны адрес сервера и пользователь"); return; }
            int sshPort = 22;
            // Input that is not a number leaves 22 in place, but any int is accepted, including 0
            // or 70000.
            try { sshPort = Integer.parseInt(port.getText().toString().trim()); } catch (NumberFormatException ignored) {}
            byte[] keyBytes = null;
            if (how.getSelectedItemPosition() == 0) {
                // A pasted key wins over a picked one.
                String typed = keyText.getText().toString().trim();
                // trim also drops the newline that ends a pasted key, so one is added back.
                // Non-ASCII characters turn into '?' under US_ASCII.
                keyBytes = typed.isEmpty() ? picked[0] : (typed + "\n").getBytes(java.nio.charset.StandardCharsets.US_ASCII);
                if (keyBytes == null) { host.toast("Выберите файл ключа или вставьте ключ текстом"); return; }
            }
            d.dismiss();
            // The user password is passed even when logging in by key, where it is used only for
            // installing tmux.
            run(s, nm, addr, sshPort, userName, pw.getText().toString(), keyBytes,
                    phrase.getText().toString(), folder.getText().toString(),
                    allowAll.isChecked(), addTmux.isChecked());
            // The fields are cleared after run has taken copies of their strings. Cancel leaves
            // them as they are.
            keyText.setText(""); pw.setText(""); phrase.setText("");   // done with them
        }));
        d.show();
    }

    /** Ask before trusting a server we have never touched.
     *  Shows the fingerprint and blocks the setup thread until the user decides. */
    private boolean askTrust(String address, String fingerprint) {
        CountDownLatch done = new CountDownLatch(1);
        boolean[] trusted = {false};
        host.onUi(() -> new android.app.AlertDialog.Builder(act, THEME)
                .setTitle("Это твой сервер?")
                .setMessage("Телефон впервые подключается к " + address + ". Отпечаток его ключа:\n\n"
                        + fingerprint + "\n\n"
                        + "Сверь с сервером: ssh-keygen -lf /etc/ssh/ssh_host_ed25519_key.pub "
                        + "(или спроси того, кто его настраивал). Совпадает — подключайся. "
                        + "Не уверен — лучше настроить из дома: в чужой сети сервер могут "
                        + "подменить, и пароль уйдёт не туда.")
                .setPositiveButton("Да, это мой сервер", (x, y) -> { trusted[0] = true; done.countDown(); })
                .setNegativeButton("Отмена", (x, y) -> done.countDown())
                .setOnCancelListener(x -> done.countDown())
                .show());
        // This blocks the setup thread until a button or cancel counts the latch down. If it ran
        // on the UI thread, it would wait forever on a dialog that thread can no longer show. An
        // interrupt counts as not trusted.
        try { done.await(); } catch (InterruptedException e) { return false; }
        return trusted[0];
    }

    private void run(ServerLink s, String name, String address, int port, String userName,
                     String userPassword, byte[] key, String phrase, String folder,
                     boolean allowAll, boolean addTmux) {
        TextView log = new TextView(act);
        log.setTextSize(14);
        log.setPadding(host.dp(22), host.dp(10), host.dp(22), host.dp(6));
        ScrollView sv = new ScrollView(act); sv.addView(log);
        android.app.AlertDialog d = new android.app.AlertDialog.Builder(act, THEME)
                .setTitle("Настраиваю сервер").setView(sv)
                .setNegativeButton("Скрыть", null).setCancelable(false).show();

        // Say may be called from the setup thread, so each line hops to the UI thread. The scroll
        // is posted so it happens after the new text is laid out.
        DirectSetup.Say say = text -> host.onUi(() -> {
            log.append((log.length() == 0 ? "" : "\n") + text);
            sv.post(() -> sv.fullScroll(View.FOCUS_DOWN));
        });
        host.inBackground(() -> {
            try {
                JSONObject info = new DirectSetup(act, host.knownHosts(), say)
                        .setup(name, address, port, userName, userPassword, key, phrase, folder,
                                allowAll, addTmux, s == null ? "" : s.session(), host.device(),
                                (h, fp) -> askTrust(h, fp));

                // Prove the new keys actually get in before telling anyone it worked.
                say.say("Проверяю связь по новым ключам…");
                ServerLink link = new ServerLink(info, host.knownHosts());
                // closeAll runs even if fetch throws. A failed check goes to the catch below, so
                // nothing is saved.
                try { link.fetch(); } finally { link.closeAll(); }

                say.say("✓ Готово. Сервер подключён.");
                host.onUi(() -> {
                    d.dismiss();
                    // The server is stored only after the new keys have got in. If no stored link
                    // carries the returned id, no screen opens.
                    host.saveOwn(info);
                    host.toast("✓ Сервер «" + name + "» подключён");
                    // Open its terminal at once, found again in the list that now
                    // holds the stored link rather than the one used to verify.
                    for (ServerLink l : host.ownServers())
                        if (l.id.equals(info.optString("id"))) screen(l);
                });
            } catch (Exception e) {
                // Some exceptions carry no message, so the class name is shown instead.
                say.say("⚠ " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
            } finally {
                // keyBytes may be the very array held in picked[0], so this zeroes the picked key
                // in place. It runs on success, on failure and on a trust refusal.
                if (key != null) java.util.Arrays.fill(key, (byte) 0);   // gone whether or not it worked
            }
        });
    }

    // ---- small view builders -----------------------------------------------------

    private EditText field(LinearLayout box, String hint, String text, int inputType) {
        TextView l = new TextView(act); l.setText(hint); l.setTextSize(12);
        l.setPadding(0, host.dp(8), 0, 0);
        box.addView(l);
        EditText e = new EditText(act);
        e.setText(text == null ? "" : text);
        e.setInputType(inputType);
        box.addView(e);
        return e;
    }

    /** The TextView field() added just before this one — for rows whose label
     *  has to change when what is asked of the user does. */
    private static TextView labelOf(LinearLayout box, View field) {
        // Works only for a view made by field(), whose label is added directly before it. For any
        // other view this casts whatever sits before it, and a non-TextView there throws
        // ClassCastException.
        return (TextView) box.getChildAt(box.indexOfChild(field) - 1);
    }

}

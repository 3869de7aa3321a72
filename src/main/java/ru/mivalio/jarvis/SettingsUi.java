/*
 * Builds the app's settings screen as a vertical LinearLayout inside a ScrollView inside an
 * AlertDialog, adding widgets top to bottom through the section, note and toggle helpers. Every
 * setting is read and written through Host by string key (text/flag and setText/setFlag), and
 * every action, such as connecting, scanning or checking for updates, is delegated to Host too.
 * Most controls save the moment they change, but the wake and speak switches and the host and code
 * fields are read only when the positive button is tapped. One-element arrays hold the current
 * values so that click and seek-bar lambdas can update them. reportProblem opens a second dialog
 * whose sending runs through Host.inBackground and reports back through Host.onUi.
 */
package ru.mivalio.jarvis;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

/** The settings dialog. It works against a small Host interface (below)
 *  for everything it reads from, or does in, the rest of the app. */
class SettingsUi {

    /** Everything the dialog reads from, or acts on, the rest of the app. */
    interface Host {
        String text(String key, String def);
        boolean flag(String key, boolean def);
        void setText(String key, String v);
        void setFlag(String key, boolean v);
        int dp(float dp);
        void toast(String msg);
        void onUi(Runnable r);
        void inBackground(Runnable r);
        JSONObject call(String path, String method, JSONObject payload) throws Exception;
        EditText hostField(LinearLayout layout);
        EditText codeField(LinearLayout layout);
        List<String[]> phoneVoices();
        void connect(String host, String code, Runnable onSaved);
        void openScanner();
        void pasteLink();
        void directServer();
        void openDonate();
        void notifyDing();
        void previewPhoneVoice();
        void clearFeed();
        void checkUpdate();
        String diag();
        String version();
    }

    /**
     * Activity used as the Context for every view and dialog built here, and passed on to
     * BugReport.
     */
    private final MainActivity act;
    private final Host host;
    /**
     * Keeps no state beyond the two references, so show can be called again and again; each call
     * builds a fresh dialog.
     */
    SettingsUi(MainActivity activity, Host host) {
        act = activity;
        this.host = host;
    }

    /**
     * Shared by the main dialog and every picker and confirmation opened from it.
     */
    private static final int THEME = android.R.style.Theme_Material_Dialog_Alert;
    private static final int DIM = 0xFF8B93A1;   // dim grey for hints

    /**
     * Views land in the layout in call order, so the order of calls in show is the on-screen
     * order.
     */
    private void section(LinearLayout lay, String title) {
        TextView t = new TextView(act);
        t.setText(title); t.setTypeface(Typeface.DEFAULT_BOLD); t.setTextSize(15);
        t.setPadding(0, host.dp(16), 0, host.dp(4)); t.setGravity(Gravity.START);
        lay.addView(t);
    }

    private void note(LinearLayout lay, String text) {
        TextView n = new TextView(act);
        n.setText(text); n.setTextSize(12); n.setTextColor(DIM);
        n.setPadding(0, host.dp(4), 0, host.dp(2));
        lay.addView(n);
    }

    /**
     * Adds no change listener. A caller must either attach one or read isChecked later, as show
     * does for wake and speak.
     */
    private Switch toggle(LinearLayout lay, String label, boolean checked) {
        Switch s = new Switch(act);
        s.setText(label); s.setTextSize(15); s.setChecked(checked);
        s.setPadding(0, host.dp(6), 0, host.dp(6));
        lay.addView(s);
        return s;
    }

    /**
     * firstRun makes the dialog impossible to close without connecting: there is no negative
     * button and it cannot be cancelled. The positive button is relabelled "Подключиться" in that
     * case.
     */
    void show(boolean firstRun) {
        LinearLayout lay = new LinearLayout(act);
        lay.setOrientation(LinearLayout.VERTICAL);
        lay.setPadding(host.dp(20), host.dp(6), host.dp(20), 0);

        ScrollView scroll = new ScrollView(act);
        scroll.addView(lay);

        // No computer: the phone talks to the user's own server directly.
        section(lay, "Сервер — без компьютера");
        Button direct = new Button(act);
        direct.setText("🖧  Подключить сервер напрямую");
        direct.setAllCaps(false);
        lay.addView(direct);
        note(lay, "Claude Code на вашем сервере; телефон ходит к нему сам, компьютер может быть выключен.");

        // Two ways to get the link from the computer: a QR scan or a pasted link.
        section(lay, "Подключение к компьютеру");
        Button scan = new Button(act);
        scan.setText("📷  Сканировать QR с компьютера");
        scan.setAllCaps(false);
        scan.setOnClickListener(v -> host.openScanner());
        lay.addView(scan);
        Button paste = new Button(act);
        paste.setText("📋  Вставить ссылку с компьютера");
        paste.setAllCaps(false);
        paste.setOnClickListener(v -> host.pasteLink());
        lay.addView(paste);
        note(lay, "На компьютере: Джарвиз → ☰ → «Телефон». Нет камеры — там же «Скопировать ссылку»: перешли её себе и вставь сюда.");
        // Host and code fields for entering the address by hand.
        EditText hostF = host.hostField(lay);
        EditText codeF = host.codeField(lay);

        // This phone
        section(lay, "Этот телефон");
        // wake and speak have no listeners, so flipping them is kept only if the positive button
        // is tapped; closing with "Закрыть" or back drops the change.
        Switch wake = toggle(lay, "Слушать имя («Мелисса, …»)", host.flag("wake", false));
        Switch speak = toggle(lay, "Озвучивать ответы", host.flag("speak", true));
        // Notification mode: sound / vibration / both.
        final String[] mode = {host.text("notify_mode", "both")};
        // modeCodes and modeLabels are parallel: the code at an index and the label at the same
        // index belong together, and modeLabel relies on that.
        final String[] modeCodes = {"both", "sound", "vibrate"};
        final String[] modeLabels = {"Звук и вибрация", "Только звук", "Только вибрация"};
        Button modeBtn = new Button(act);
        modeBtn.setAllCaps(false);
        modeBtn.setText("🔔 Оповещение: " + modeLabel(modeCodes, modeLabels, mode[0]));
        modeBtn.setOnClickListener(v -> new AlertDialog.Builder(act, THEME)
                .setTitle("Как оповещать о новом ответе")
                .setItems(modeLabels, (dd, which) -> {
                    // which indexes modeCodes and modeLabels alike, so the saved code and the
                    // shown label stay in step.
                    mode[0] = modeCodes[which]; host.setText("notify_mode", mode[0]);
                    modeBtn.setText("🔔 Оповещение: " + modeLabels[which]);
                    // an immediate preview — to hear the sound right away
                    if (host.flag("notify_sound", false)) host.notifyDing();
                })
                .setNegativeButton("Отмена", null).show());
        lay.addView(modeBtn);
        note(lay, "Включить/выключить — значком 🔔 вверху. Здесь — чем оповещать: звуком, вибрацией или и тем и другим.");

        // Phone voice: choose from the installed ones, plus speech rate.
        List<String[]> pv = host.phoneVoices();
        final String[] pvVal = {host.text("tts_voice", "")};
        Button pvBtn = new Button(act);
        pvBtn.setAllCaps(false);
        pvBtn.setText("Голос: " + labelOf(pv, pvVal[0]));
        pvBtn.setOnClickListener(v -> {
            // With no voices the picker never opens, so "tts_voice" is left as it was.
            if (pv.isEmpty()) { host.toast("На телефоне нет русских голосов"); return; }
            String[] names = new String[pv.size()];
            for (int j = 0; j < pv.size(); j++) names[j] = pv.get(j)[0];
            new AlertDialog.Builder(act, THEME)
                    .setTitle("Голос телефона")
                    .setItems(names, (dd, which) -> {
                        pvVal[0] = pv.get(which)[1];
                        host.setText("tts_voice", pvVal[0]);
                        pvBtn.setText("Голос: " + names[which]);
                        host.previewPhoneVoice();
                    })
                    .setNegativeButton("Отмена", null).show();
        });
        lay.addView(pvBtn);
        // The rate is held as a whole percentage: "1.0" gives 100 and "1.25" gives 125.
        // Double.parseDouble throws NumberFormatException if the stored text is not a number,
        // which would abort building the dialog.
        final int[] rateHold = {(int) Math.round(Double.parseDouble(host.text("tts_rate", "1.0")) * 100)};
        TextView rateLbl = new TextView(act);
        rateLbl.setTextColor(DIM); rateLbl.setTextSize(12);
        lay.addView(rateLbl);
        SeekBar rate = new SeekBar(act);
        rate.setMax(150);   // 50%..200%
        // Progress is percent minus 50, clamped to 0..150. So 125 gives 75, and a stored 2.5 (250)
        // is pinned to 150, while the label below still shows 2.5× until the bar is moved.
        rate.setProgress(Math.max(0, Math.min(150, rateHold[0] - 50)));
        rateLbl.setText("Скорость речи телефона: " + (rateHold[0] / 100.0) + "×");
        // The listener is attached after setProgress, so the initial position does not fire
        // onProgressChanged; that is why the label is set by hand just above.
        rate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean u) {
                // Progress 0 maps to 50 (0.5×) and 150 to 200 (2.0×).
                rateHold[0] = p + 50;
                rateLbl.setText("Скорость речи телефона: " + (rateHold[0] / 100.0) + "×");
            }
            public void onStartTrackingTouch(SeekBar s) {}
            // Saving and the voice preview happen once, on release, rather than on every step
            // while dragging.
            public void onStopTrackingTouch(SeekBar s) {
                host.setText("tts_rate", String.valueOf(rateHold[0] / 100.0));
                host.previewPhoneVoice();
            }
        });
        lay.addView(rate);
        section(lay, "Голос и запись");
        // Integer.parseInt throws on a non-integer stored value. A stored value outside 3/6/10/15
        // is still shown as is, until one of the options is picked.
        final int[] pauseHold = {Integer.parseInt(host.text("pause_s", "6"))};
        Button pauseBtn = new Button(act);
        pauseBtn.setAllCaps(false);
        pauseBtn.setText("Пауза до отправки: " + pauseHold[0] + " с");
        pauseBtn.setOnClickListener(v -> {
            final String[] opts = {"3 секунды", "6 секунд", "10 секунд", "15 секунд"};
            // Parallel to opts: the option at an index and the seconds at the same index belong
            // together.
            final int[] vals = {3, 6, 10, 15};
            new AlertDialog.Builder(act, THEME)
                    .setTitle("Сколько молчать, чтобы фраза ушла")
                    .setItems(opts, (dd, which) -> {
                        pauseHold[0] = vals[which];
                        host.setText("pause_s", String.valueOf(vals[which]));
                        pauseBtn.setText("Пауза до отправки: " + vals[which] + " с");
                    })
                    .setNegativeButton("Отмена", null).show();
        });
        lay.addView(pauseBtn);
        Switch ender = toggle(lay, "Слово «отправь» отправляет сразу", host.flag("ender", true));
        // Unlike wake and speak, this switch and keep_screen save immediately, whichever way the
        // dialog is later closed.
        ender.setOnCheckedChangeListener((b, on) -> host.setFlag("ender", on));
        Switch keep = toggle(lay, "Не гасить экран, пока слушаю", host.flag("keep_screen", true));
        keep.setOnCheckedChangeListener((b, on) -> host.setFlag("keep_screen", on));
        note(lay, "Слушание в фоне работает и с погашенным экраном — это про то, гасить ли его, пока приложение открыто.");

        // Chat text size.
        section(lay, "Переписка");
        // Same pattern as the speech rate: 15 maps to progress 3, and a stored 30 is clamped to
        // progress 12 (size 24) while the label still reads 30.
        final int[] fontHold = {Integer.parseInt(host.text("font", "15"))};
        TextView fontLbl = new TextView(act);
        fontLbl.setTextColor(DIM); fontLbl.setTextSize(12);
        fontLbl.setText("Размер текста: " + fontHold[0]);
        lay.addView(fontLbl);
        SeekBar font = new SeekBar(act);
        font.setMax(12);        // 12..24
        font.setProgress(Math.max(0, Math.min(12, fontHold[0] - 12)));
        font.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean u) {
                fontHold[0] = p + 12;
                fontLbl.setText("Размер текста: " + fontHold[0]);
            }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {
                // Written only on release, so a drag that ends where it started still rewrites the
                // same value.
                host.setText("font", String.valueOf(fontHold[0]));
            }
        });
        lay.addView(font);
        // Clearing is local: the computer keeps its messages.
        Button clear = new Button(act);
        clear.setAllCaps(false);
        clear.setText("Очистить переписку на телефоне");
        // host.clearFeed runs only after the confirmation; "Отмена" does nothing.
        clear.setOnClickListener(v -> new AlertDialog.Builder(act, THEME)
                .setMessage("Убрать все сообщения с экрана? На компьютере они останутся.")
                .setPositiveButton("Очистить", (d, w) -> host.clearFeed())
                .setNegativeButton("Отмена", null).show());
        lay.addView(clear);

        section(lay, "Проект");
        note(lay, "Джарвиз бесплатный. Если он вам пригодился — можно поддержать его развитие, сколько посчитаете нужным.");
        Button donate = new Button(act);
        donate.setAllCaps(false);
        donate.setText("♥  Поддержать проект");
        donate.setOnClickListener(v -> host.openDonate());
        lay.addView(donate);

        // Error reports: an on/off toggle for crash reports plus a button
        // to report a problem by hand.
        section(lay, "Ошибки");
        Switch sendErrs = toggle(lay, "Отправлять отчёты об ошибках", host.flag("send_errors", true));
        sendErrs.setOnCheckedChangeListener((b, on) -> host.setFlag("send_errors", on));
        note(lay, "Если приложение упадёт, оно отправит автору технический отчёт: что упало и где в коде, версия приложения и Android. Без переписки и голоса.");
        Button report = new Button(act);
        report.setAllCaps(false);
        report.setText("🐞  Сообщить о проблеме");
        report.setOnClickListener(v -> reportProblem());
        lay.addView(report);

        // App version, diagnostics and a manual update check.
        section(lay, "Приложение");
        // host.version() and host.diag() are read once when the dialog is built and are not
        // refreshed while it stays open.
        note(lay, "Версия " + host.version() + " · обновляется с компьютера, когда он на связи");
        // Diagnostics line, always shown.
        note(lay, host.diag());
        Button upd = new Button(act);
        upd.setAllCaps(false);
        upd.setText("Проверить обновление");
        upd.setOnClickListener(v -> host.checkUpdate());
        lay.addView(upd);

        // The positive button gets a null listener here; its real handler is installed in the show
        // listener, so a tap does not close the dialog on its own.
        AlertDialog dlg = new AlertDialog.Builder(act, THEME)
                .setTitle(firstRun ? "Подключение к компьютеру" : "Настройки")
                .setView(scroll)
                .setPositiveButton(firstRun ? "Подключиться" : "Готово", null)
                // On first run the dialog can't be closed without connecting
                .setNegativeButton(firstRun ? null : "Закрыть", null)
                .setCancelable(!firstRun)
                .create();
        // The direct-server button closes this dialog first.
        direct.setOnClickListener(v -> {
            dlg.dismiss();
            host.directServer();
        });

        // getButton only returns the button once the dialog has been shown, which is why the
        // handler is attached in onShow. Replacing the listener this way keeps the dialog open
        // until connect calls the dlg::dismiss passed as onSaved, so a failed connection leaves
        // the dialog up.
        dlg.setOnShowListener(d -> dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            // wake and speak are saved before connect, so they are kept even if connecting then
            // fails.
            host.setFlag("wake", wake.isChecked());
            host.setFlag("speak", speak.isChecked());
            host.connect(hostF.getText().toString(), codeF.getText().toString(), dlg::dismiss);
        }));
        dlg.show();
    }

    /** Report a problem: asks what happened and, optionally, how to reach
     *  the user, then sends it in the background. */
    private void reportProblem() {
        LinearLayout body = new LinearLayout(act);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(host.dp(22), host.dp(8), host.dp(22), 0);
        note(body, "Что случилось? Опишите, что делали и что пошло не так — сообщение уйдёт автору Джарвиза.");
        EditText msg = new EditText(act);
        msg.setMinLines(4);
        msg.setGravity(Gravity.TOP);
        body.addView(msg);
        note(body, "Как с вами связаться (необязательно): почта или Telegram");
        EditText contact = new EditText(act);
        contact.setSingleLine(true);
        body.addView(contact);

        new AlertDialog.Builder(act, THEME)
                .setTitle("🐞 Сообщить о проблеме")
                .setView(body)
                .setPositiveButton("Отправить", (d, w) -> {
                    // Both texts are read and trimmed on the UI thread before the background task
                    // starts, so the task only uses plain strings. A message that is blank after
                    // trimming is rejected with a toast and nothing is sent; the contact may be
                    // empty.
                    String m = msg.getText().toString().trim();
                    if (m.isEmpty()) { host.toast("Напишите хотя бы пару слов"); return; }
                    String c = contact.getText().toString().trim();
                    host.inBackground(() -> {
                        try {
                            // Runs off the UI thread via host.inBackground, so each toast goes
                            // back through host.onUi. Any exception is shown with its message
                            // text.
                            BugReport.report(act, m, c);
                            host.onUi(() -> host.toast("✓ Спасибо! Сообщение ушло автору"));
                        } catch (Exception e) {
                            host.onUi(() -> host.toast("⚠ Не отправилось: " + e.getMessage()));
                        }
                    });
                })
                .setNegativeButton("Отмена", null).show();
    }

    /** The "notification mode" value → its label; unknown values get the first label. */
    private static String modeLabel(String[] codes, String[] labels, String mode) {
        // Linear scan with equals, so a null mode matches nothing. An unknown code such as
        // "silent" gets labels[0], "Звук и вибрация".
        for (int i = 0; i < codes.length; i++) if (codes[i].equals(mode)) return labels[i];
        return labels[0];
    }

    /** The label of the voice whose id matches; otherwise the id itself, or a dash when none is set. */
    private static String labelOf(List<String[]> pv, String value) {
        // First matching id wins if ids repeat. With no match, an unknown id such as "x-voice" is
        // shown raw, and null or "" (no voice chosen) shows "—", as does an empty list.
        for (String[] p : pv) if (p[1].equals(value)) return p[0];
        return value == null || value.isEmpty() ? "—" : value;
    }

}

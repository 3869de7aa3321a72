/*
 * Builds the Android dialogs that manage connections stored on the computer: the connection list,
 * quick add, the per-tab menu, the edit form, and delete and restore. Every request goes through
 * ask, which runs Host.call on a background thread and passes the JSON reply to a callback on the
 * UI thread, or shows a toast if the request fails. Most menus map the tapped position back to an
 * action by counting entries, so the arithmetic in each click handler must match the order in
 * which labels are added. The list, tab menu, add menu and launch paths end in edit. Save, delete,
 * restore and split call Host.changed after success, and ServerUi takes over the ssh wizard and
 * the server screen.
 */
package ru.mivalio.jarvis;

import android.app.AlertDialog;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Диалоги подключений: список, карточки, добавление и правка.
 * Сеть и фоновая работа идут через {@link Host} активности.
 */
class ConnectionsUi {

    /** Что нужно от активности: сеть, фон, UI, свои серверы. */
    interface Host {
        /**
         * Performs one request to the computer with an HTTP-style method, a path and an optional
         * body (null for GET). It may throw, and ask turns that into a toast.
         */
        JSONObject call(String method, String path, JSONObject body) throws Exception;
        /**
         * Runs work off the UI thread; ask puts every call to call here.
         */
        void inBackground(Runnable r);
        /**
         * Posts back to the UI thread; all dialogs, views and toasts in this class are touched
         * only from here or from click handlers.
         */
        void onUi(Runnable r);
        void toast(String s);
        int dp(float v);
        /**
         * Called after any successful save, delete, restore or split so the activity can refresh
         * what it shows.
         */
        void changed();
        void ownServers();
    }

    /**
     * Receives the id the computer returned for a newly opened Claude connection.
     */
    interface OnOpened { void opened(String id); }

    private final MainActivity a;
    private final Host h;
    private final ServerUi server;

    /**
     * Every dialog built here uses this alert theme.
     */
    private static final int THEME = android.R.style.Theme_Material_Dialog_Alert;
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;

    /**
     * Work runs on the background thread and may throw; Then receives the successful reply on the
     * UI thread.
     */
    private interface Work { JSONObject run() throws Exception; }
    private interface Then { void got(JSONObject j); }
    private interface OnFolder { void picked(String folder); }

    ConnectionsUi(MainActivity a, Host h) {
        this.a = a;
        this.h = h;
        // ServerUi shares the same activity and host, so its requests and toasts go through the
        // same channel.
        this.server = new ServerUi(a, h);
    }

    /**
     * Sends work to the background thread. On success it posts the reply to then; on any exception
     * then is not called, and only a warning toast appears.
     */
    private void ask(Work w, Then then) {
        h.inBackground(() -> {
            try {
                JSONObject j = w.run();
                h.onUi(() -> then.got(j));
            } catch (Exception e) {
                // Some exceptions carry no message, so the simple class name is shown instead and
                // the toast is never just the warning sign.
                String m = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                h.onUi(() -> h.toast("⚠ " + m));
            }
        });
    }

    private LinearLayout form() {
        LinearLayout f = new LinearLayout(a);
        f.setOrientation(LinearLayout.VERTICAL);
        // Side padding of 22dp and top padding of 8dp; the bottom is left at zero because the
        // dialog buttons follow.
        f.setPadding(h.dp(22), h.dp(8), h.dp(22), 0);
        return f;
    }

    /**
     * Adds a small label and an input below it to the form, in that order, and returns the input
     * so the caller can read it on save. A null value becomes an empty field.
     */
    private EditText field(LinearLayout f, String label, String value, int inputType) {
        TextView tv = new TextView(a); tv.setText(label); tv.setTextSize(12f);
        tv.setPadding(0, h.dp(8), 0, 0); f.addView(tv);
        EditText e = new EditText(a); e.setText(value == null ? "" : value);
        e.setInputType(inputType); f.addView(e); return e;
    }

    // ================= Список подключений =================

    void show() {
        ask(() -> h.call("GET", "/api/conn/list", null), j -> {
            JSONArray arr = j.optJSONArray("connections");
            List<JSONObject> list = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            // If the reply has no connections array, the dialog shows only the three fixed
            // entries.
            if (arr != null) for (int i = 0; i < arr.length(); i++) {
                JSONObject c = arr.optJSONObject(i); list.add(c);
                labels.add(c.optString("name") + "\n    " + describe(c));
            }
            // The fixed entries follow the connections, so their positions shift with the list
            // size. With 2 connections, positions 0–1 edit, 2 adds, 3 opens the phone's own
            // servers and 4 opens the trash.
            labels.add("＋  Добавить подключение");
            labels.add("📱  Серверы телефона — без компьютера…");
            labels.add("↺  Недавно удалённые…");
            new AlertDialog.Builder(a, THEME)
                    .setTitle("Подключения")
                    .setItems(labels.toArray(new String[0]), (d, which) -> {
                        if (which < list.size()) edit(list.get(which));
                        else if (which == list.size()) add();
                        else if (which == list.size() + 1) h.ownServers();
                        else trash();
                    })
                    .setNegativeButton("Закрыть", null).show();
        });
    }

    /** Недавно удалённые — одним нажатием вернуть (восстановить). */
    private void trash() {
        ask(() -> h.call("GET", "/api/conn/deleted", null), j -> {
            JSONArray arr = j.optJSONArray("deleted");
            // With nothing deleted, only a toast is shown and no dialog opens.
            if (arr == null || arr.length() == 0) {
                h.toast("Удалённых подключений нет");
                return;
            }
            List<String> labels = new ArrayList<>();
            // tids is filled in step with labels, so the tapped position picks the matching tid.
            List<String> tids = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject it = arr.optJSONObject(i);
                tids.add(it.optString("tid"));
                labels.add(it.optString("name") + "\n    " + it.optString("where")
                        + "\n    удалено " + it.optString("at") + " · сообщений: "
                        + it.optInt("messages"));
            }
            new AlertDialog.Builder(a, THEME)
                    .setTitle("Недавно удалённые — нажми, чтобы вернуть")
                    .setItems(labels.toArray(new String[0]),
                            (d, which) -> restore(tids.get(which)))
                    .setNegativeButton("Закрыть", null).show();
        });
    }

    /**
     * Asks the computer to restore the entry with this tid, then tells the host so the list
     * refreshes.
     */
    private void restore(String tid) {
        ask(() -> {
            JSONObject b = new JSONObject();
            b.put("tid", tid);
            return h.call("POST", "/api/conn/restore", b);
        }, j -> {
            h.toast("↺ Подключение вернулось");
            h.changed();
        });
    }

    /**
     * For ssh connections the subtitle is user@host:port. Other types show the stored window
     * title, or a warning when that title is empty.
     */
    private static String describe(JSONObject c) {
        if ("ssh".equals(c.optString("type")))
            return "сервер " + c.optString("user") + "@" + c.optString("host") + ":" + c.optString("port");
        String w = c.optString("window");
        return "окно на ПК: " + (w.isEmpty() ? "не найдено ⚠" : w);
    }

    /** Быстрое добавление: Claude, до 6 недавних папок, сервер, окно, недавно удалённые. */
    void quick(JSONObject current, OnOpened then) {
        ask(() -> h.call("GET", "/api/conn/folders", null), j -> {
            JSONArray arr = j.optJSONArray("folders");
            List<String> labels = new ArrayList<>();
            List<String> folders = new ArrayList<>();
            labels.add("▶  Claude");
            // Stops after 6 folders even if the reply holds more. A missing array leaves only
            // Claude and the fixed entries.
            for (int i = 0; arr != null && i < arr.length() && folders.size() < 6; i++) {
                String f = arr.optString(i);
                folders.add(f);
                labels.add("📂  " + shortFolder(f));
            }
            labels.add("✎  Другая папка…");
            labels.add("🖧  Подключить сервер…");
            labels.add("🗔  Уже открытое окно или сервер вручную…");
            labels.add("↺  Недавно удалённые…");
            // Example with 3 folders: position 0 opens Claude with no folder, 1–3 open those
            // folders, 4 asks for another folder, 5 starts the server wizard, 6 opens the add
            // menu, and 7 opens the trash.
            final int nFolders = folders.size();
            new AlertDialog.Builder(a, THEME)
                    .setTitle("Добавить")
                    .setItems(labels.toArray(new String[0]), (d, which) -> {
                        if (which == 0) now(then);
                        else if (which - 1 < nFolders)
                            newClaude(folders.get(which - 1), then);
                        else if (which - 1 == nFolders)
                            otherFolder(p -> newClaude(p, then));
                        else if (which - 1 == nFolders + 1)
                            server.wizard(null);
                        else if (which - 1 == nFolders + 2)
                            add();
                        else trash();
                    })
                    .setNegativeButton("Отмена", null).show();
        });
    }

    /** Папку видно без слэшей: «сайт  ·  projects». */
    private static String shortFolder(String path) {
        // Trailing slashes or backslashes are stripped before splitting on either kind. For
        // example, "C:\Users\me\projects\site\" becomes "site  ·  projects", and a path with one
        // segment shows just that segment.
        String[] parts = path.replaceAll("[\\\\/]+$", "").split("[\\\\/]");
        String name = parts[parts.length - 1];
        return parts.length > 1 ? name + "  ·  " + parts[parts.length - 2] : name;
    }

    private void otherFolder(OnFolder then) {
        LinearLayout f = form();
        EditText et = field(f, "Путь, например C:\\Users\\Имя\\projects\\сайт", "", TEXT);
        new AlertDialog.Builder(a, THEME).setTitle("Папка на компьютере").setView(f)
                .setPositiveButton("Открыть", (d, w) -> {
                    // The path is trimmed, and an empty path closes the dialog without calling
                    // then.
                    String p = et.getText().toString().trim();
                    if (!p.isEmpty()) then.picked(p);
                })
                .setNegativeButton("Отмена", null).show();
    }

    /** Новый Claude без указанной папки. */
    void now(OnOpened then) {
        // An empty folder asks the computer for a new Claude without a folder.
        newClaude("", then);
    }

    private void newClaude(String folder, OnOpened then) {
        // The toast appears before the request starts, because opening the window may take a
        // while.
        h.toast("Открываю Claude на компьютере…");
        ask(() -> {
            JSONObject b = new JSONObject(); b.put("folder", folder);
            return h.call("POST", "/api/conn/new", b);
        }, j -> {
            h.toast("▶ Открыл «" + j.optString("name") + "» — пиши или зови по имени");
            // The id from the reply is passed on so the caller can switch to the new connection.
            then.opened(j.optString("id"));
        });
    }

    // ================= Добавление =================

    /** Меню вкладки подключения. */
    void tabMenu(JSONObject c) {
        String id = c.optString("id");
        boolean isWin = "window".equals(c.optString("type"));
        boolean screen = "ssh".equals(c.optString("type")) && c.optBoolean("kit");
        // Uses "bound" when the object has that key, and otherwise falls back to "ready".
        boolean bound = !c.has("bound") ? c.optBoolean("ready") : c.optBoolean("bound");
        List<String> labels = new ArrayList<>();
        // actions is kept parallel to labels, so the tapped position runs the matching action.
        List<Runnable> actions = new ArrayList<>();
        // A bound window offers to show it or restart Claude; an unbound window offers only to
        // start Claude.
        if (isWin && bound) {
            labels.add("⧉  Показать окно на компьютере");
            actions.add(() -> reopen(id, false));
            labels.add("↻  Запустить Claude заново");
            actions.add(() -> reopen(id, true));
        } else if (isWin) {
            labels.add("▶  Запустить Claude в терминале");
            actions.add(() -> reopen(id, false));
        }
        if (screen) {
            labels.add("🖥  Экран Claude");
            actions.add(() -> server.screen(id, c.optString("name")));
        }
        // Editing is always offered and is always the last entry.
        labels.add("✎  Изменить подключение");
        actions.add(() -> editById(id));
        new AlertDialog.Builder(a, THEME)
                .setTitle(c.optString("name"))
                .setItems(labels.toArray(new String[0]),
                        (d, w) -> actions.get(w).run())
                .setNegativeButton("Отмена", null).show();
    }

    /** Свежие данные подключения с компьютера — и сразу в правку. */
    private void editById(String id) {
        // Fetches the list again instead of using the tab's copy, so the form shows the computer's
        // current data; if the id is gone, only a warning appears.
        ask(() -> h.call("GET", "/api/conn/list", null), j -> {
            JSONArray arr = j.optJSONArray("connections");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject c = arr.optJSONObject(i);
                if (c != null && id.equals(c.optString("id"))) { edit(c); return; }
            }
            h.toast("⚠ Такого подключения на компьютере уже нет");
        });
    }

    private void reopen(String id) { reopen(id, false); }

    /** fresh: открыть окно и запустить Claude заново. */
    private void reopen(String id, boolean fresh) {
        // Only a fresh start gets an early toast; the reply toast checks focused first, then
        // resumed.
        if (fresh) h.toast("Открываю окно заново…");
        ask(() -> {
            JSONObject b = new JSONObject(); b.put("id", id);
            if (fresh) b.put("fresh", true);
            return h.call("POST", "/api/conn/open", b);
        }, j -> h.toast(j.optBoolean("focused") ? "⧉ Окно на компьютере впереди"
                : (j.optBoolean("resumed") ? "↻ Окно открыто, разговор продолжается"
                   : "↻ Окно открыто")));
    }

    private void add() {
        String[] items = {"Новый Claude в папке — компьютер откроет окно",
                          "Сервер — подключить по адресу и паролю",
                          "Окно терминала, уже открытое на компьютере",
                          "Сервер, настроенный вручную (для опытных)"};
        new AlertDialog.Builder(a, THEME).setTitle("Что подключить?")
                .setItems(items, (d, w) -> {
                    // Positions follow the items array: 0 picks a folder and launches Claude, 1
                    // starts the server wizard, 2 and 3 open an empty form for a window or a
                    // manual ssh server.
                    if (w == 0) pickFolder(folder -> launch(folder));
                    else if (w == 1) server.wizard(null);
                    else if (w == 2) edit(blank("window"));
                    else edit(blank("ssh"));
                }).setNegativeButton("Отмена", null).show();
    }

    private static JSONObject blank(String type) {
        JSONObject c = new JSONObject();
        // New ssh entries default to port "22", stored as a string like the other form values.
        try { c.put("type", type); if ("ssh".equals(type)) c.put("port", "22");
        } catch (Exception ignored) {}
        return c;
    }

    private void pickFolder(OnFolder then) {
        ask(() -> h.call("GET", "/api/conn/folders", null), j -> {
            JSONArray arr = j.optJSONArray("folders");
            List<String> folders = new ArrayList<>();
            // Unlike quick, there is no limit on the number of folders here.
            if (arr != null) for (int i = 0; i < arr.length(); i++) folders.add(arr.optString(i));
            // n is taken before the "other folder" entry is appended, so positions below n are
            // real folders.
            final int n = folders.size();
            folders.add("✎  Другая папка…");
            new AlertDialog.Builder(a, THEME).setTitle("Папка проекта на компьютере")
                    .setItems(folders.toArray(new String[0]), (d, w) -> {
                        if (w < n) then.picked(folders.get(w));
                        else otherFolder(then);
                    }).setNegativeButton("Отмена", null).show();
        });
    }

    /** Открыть терминал с claude на компьютере и заполнить форму подключения. */
    private void launch(String folder) {
        // An empty folder does nothing, since launch needs a path.
        if (folder.isEmpty()) return;
        h.toast("Открываю Claude на компьютере…");
        ask(() -> {
            JSONObject b = new JSONObject(); b.put("folder", folder);
            return h.call("POST", "/api/conn/launch", b);
        }, j -> {
            // Builds the form from the launch reply. With no id set, edit treats it as new, so
            // nothing is stored until the user saves.
            JSONObject c = blank("window");
            try {
                c.put("hwnd", j.optLong("hwnd"));
                c.put("cwd", folder);
                c.put("window", j.optString("proc") + " — " + j.optString("title"));
                // The name is the last path segment. For example, "C:\work\site\" becomes "site".
                // Without any separator, the index is -1, the substring starts at 0, and the whole
                // string is used.
                String base = folder.replaceAll("[\\\\/]+$", "");
                c.put("name", base.substring(Math.max(base.lastIndexOf('\\'),
                        base.lastIndexOf('/')) + 1));
            } catch (Exception ignored) {}
            edit(c);
        });
    }

    private void edit(JSONObject conn) {
        // An object without an id counts as new: no delete button, no server tools, and the save
        // request carries no id.
        boolean isNew = conn.optString("id").isEmpty();
        boolean ssh = "ssh".equals(conn.optString("type"));

        LinearLayout f = form();
        EditText name = field(f, "Имя — на него подключение откликается («Мелисса, …»)",
                conn.optString("name"), TEXT);
        EditText words = field(f, "Как ещё может услышаться имя (через запятую)",
                conn.optString("spellings"), TEXT);

        // The window handle sits in a one-element array so the window picker's callback can change
        // it and the save handler can read it.
        long[] hwnd = {conn.optLong("hwnd", 0)};
        // Only the fields for the chosen type are created; the others stay null and are never
        // read, because save checks ssh the same way.
        EditText host = null, port = null, user = null; CheckBox filesOk = null;
        EditText cwd = null;

        if (ssh) {
            host = field(f, "Адрес сервера", conn.optString("host"),
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            port = field(f, "Порт SSH", conn.optString("port", "22"),
                    InputType.TYPE_CLASS_NUMBER);
            user = field(f, "Пользователь", conn.optString("user"), TEXT);
            filesOk = new CheckBox(a); filesOk.setText("Сервер принимает любые файлы");
            // "files_ok" defaults to checked when the connection does not have it.
            filesOk.setChecked(conn.optBoolean("files_ok", true));
            f.addView(filesOk);
            // The screen and wizard buttons appear only for saved servers; the screen button also
            // needs "kit".
            if (!isNew) {
                if (conn.optBoolean("kit")) {
                    Button scr = new Button(a); scr.setAllCaps(false);
                    scr.setText("🖥 Экран Claude на сервере");
                    scr.setOnClickListener(v -> server.screen(conn.optString("id"),
                            conn.optString("name")));
                    f.addView(scr);
                }
                // Автоматическая настройка сервера мастером
                Button kit = new Button(a); kit.setAllCaps(false);
                kit.setText("🖧 Настроить сервер автоматически");
                kit.setOnClickListener(v -> server.wizard(conn));
                f.addView(kit);
            }
            TextView hint = new TextView(a); hint.setText(
                    "Ключи SSH берутся с компьютера (как у его подключений к серверам).");
            hint.setTextSize(12f); f.addView(hint);
        } else {
            cwd = field(f, "Папка, где запущен Claude", conn.optString("cwd"), TEXT);
            // перенос в отдельное окно
            Button splitBtn = new Button(a); splitBtn.setAllCaps(false);
            splitBtn.setText("Перенести в отдельное окно");
            splitBtn.setOnClickListener(v -> {
                // Moving to a separate window needs a saved id; a new form only gets a toast.
                if (conn.optString("id").isEmpty()) {
                    h.toast("Сначала сохрани подключение"); return;
                }
                new AlertDialog.Builder(a, THEME)
                        .setMessage("Компьютер откроет новое окно и продолжит в нём этот же "
                                + "разговор. Старую вкладку потом закрой сам.")
                        .setPositiveButton("Перенести", (di, wh) -> ask(() -> {
                            JSONObject b = new JSONObject();
                            b.put("id", conn.optString("id"));
                            return h.call("POST", "/api/conn/split", b);
                        }, j -> {
                            h.toast("Готово: " + j.optString("title"));
                            h.changed();
                        }))
                        .setNegativeButton("Отмена", null).show();
            });
            f.addView(splitBtn);
            TextView wnd = new TextView(a); wnd.setTextSize(13f);
            wnd.setPadding(0, h.dp(10), 0, h.dp(4));
            String wt = conn.optString("window");
            // A handle of 0 means no window was chosen. With a handle but an empty title, a
            // warning is shown instead.
            wnd.setText("Окно: " + (hwnd[0] == 0 ? "не выбрано"
                    : (wt.isEmpty() ? "не найдено ⚠" : wt)));
            f.addView(wnd);
            Button pick = new Button(a);
            pick.setText("Выбрать окно на компьютере"); pick.setAllCaps(false);
            pick.setOnClickListener(v -> ask(() -> h.call("GET", "/api/conn/windows", null), j -> {
                JSONArray arr = j.optJSONArray("windows");
                if (arr == null || arr.length() == 0) {
                    h.toast("На компьютере нет открытых терминалов"); return;
                }
                String[] titles = new String[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject w = arr.optJSONObject(i);
                    titles[i] = w.optString("title") + "\n    " + w.optString("proc");
                }
                new AlertDialog.Builder(a, THEME).setTitle("Окно с Claude")
                        .setItems(titles, (d, idx) -> {
                            JSONObject w = arr.optJSONObject(idx);
                            // Choosing a window updates only the handle and the label; the folder
                            // field is left as it was.
                            hwnd[0] = w.optLong("hwnd");
                            wnd.setText("Окно: " + w.optString("proc") + " — " + w.optString("title"));
                        }).setNegativeButton("Отмена", null).show();
            }));
            f.addView(pick);
        }

        // Effectively final copies so the save lambda can capture fields that were assigned
        // conditionally.
        EditText hostF = host, portF = port, userF = user, cwdF = cwd;
        CheckBox filesF = filesOk;

        AlertDialog.Builder b = new AlertDialog.Builder(a, THEME)
                .setTitle(isNew ? "Новое подключение" : conn.optString("name"))
                .setView(f)
                .setPositiveButton("Сохранить", null)
                .setNegativeButton("Отмена", null);
        if (!isNew) b.setNeutralButton("Удалить", null);
        AlertDialog dlg = b.create();
        dlg.setOnShowListener(di -> {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                // save
                JSONObject c = new JSONObject();
                try {
                    if (!isNew) c.put("id", conn.optString("id"));
                    c.put("type", ssh ? "ssh" : "window");
                    c.put("name", name.getText().toString().trim());
                    c.put("spellings", words.getText().toString().trim());
                    if (ssh) {
                        c.put("host", hostF.getText().toString().trim());
                        c.put("port", portF.getText().toString().trim());
                        c.put("user", userF.getText().toString().trim());
                        c.put("files_ok", filesF.isChecked());
                    } else {
                        c.put("cwd", cwdF.getText().toString().trim());
                        c.put("hwnd", hwnd[0]);
                    }
                } catch (Exception ignored) {}
                // A window connection cannot be saved without a chosen window; the dialog stays
                // open so the user can pick one.
                if (!ssh && hwnd[0] == 0) {
                    h.toast("Выбери окно на компьютере"); return;
                }
                // The form closes only after the computer confirms the save; on failure the toast
                // appears and the input is kept.
                ask(() -> h.call("POST", "/api/conn/save", c), j -> {
                    dlg.dismiss(); h.toast("Сохранено"); h.changed();
                });
            });
            // Deletion asks for confirmation first; after the computer confirms, the form closes
            // and the list refreshes.
            if (!isNew) dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v ->
                    new AlertDialog.Builder(a, THEME)
                            .setMessage("Удалить «" + conn.optString("name") + "»? "
                                    + "Вернуть её можно: ☰ → «Недавно удалённые».")
                            .setPositiveButton("Удалить", (di1, w) -> ask(() -> {
                                JSONObject del = new JSONObject();
                                del.put("id", conn.optString("id"));
                                return h.call("POST", "/api/conn/delete", del);
                            }, done -> { dlg.dismiss(); h.toast("Удалено"); h.changed(); }))
                            .setNegativeButton("Оставить", null).show());
        });
        // Showing the dialog runs the show listener, which is where the save and delete buttons
        // get their handlers.
        dlg.show();
    }

}

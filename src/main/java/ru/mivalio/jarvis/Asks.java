/*
 * Decodes a question chain carried after the ##VA_ASK## prefix, reads it aloud, turns a spoken or
 * typed reply into one answer per question, and converts those answers into key presses and a
 * one-line feed summary. decode is the gate: it returns the object only when it holds a non-empty
 * "questions" array. The other methods rely on that shape: each question has an "options" array of
 * objects with "label" and an optional "multi" flag. parse produces {pick:[1-based numbers]} or
 * {custom:text} per question in order, and keys and summary read that list by index, stopping at
 * whichever of answers or questions runs out first.
 */
package ru.mivalio.jarvis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Цепочки вопросов Claude ({@code ##VA_ASK##}-маркеры): разбор ответа голосом/текстом и
 *  сборка последовательности нажатий клавиш. */
final class Asks {
    /**
     * Prefix that marks a string as an encoded ask; decode strips exactly its length before
     * parsing the JSON.
     */
    static final String MARK = "##VA_ASK##";

    private Asks() {}

    /** JSON-ask из строки-маркера либо null. */
    static JSONObject decode(String s) {
        // s must be non-null, since this check sits outside the try; strings without the prefix
        // are ordinary messages.
        if (!s.startsWith(MARK)) return null;
        try {
            JSONObject j = new JSONObject(s.substring(MARK.length()));
            JSONArray qs = j.optJSONArray("questions");
            // A JSON parse failure, a missing "questions" or an empty array all give null, so a
            // non-null result always has at least one question.
            return qs != null && qs.length() > 0 ? j : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Читка цепочки голосом: интро, вопросы, подсказка про номера. */
    static String spoken(JSONObject ask) {
        StringBuilder sb = new StringBuilder();
        String intro = ask.optString("intro", "").trim();
        if (!intro.isEmpty()) sb.append(intro).append("\n\n");
        JSONArray qs = ask.optJSONArray("questions");
        // One flag drives both the numbering ("Вопрос 1:" versus "Вопрос:") and which closing hint
        // is spoken.
        boolean many = qs.length() > 1;
        for (int q = 0; q < qs.length(); q++) {
            JSONObject que = qs.optJSONObject(q);
            sb.append(many ? "Вопрос " + (q + 1) + ": " : "Вопрос: ").append(que.optString("question"));
            if (que.optBoolean("multi")) sb.append(" (можно несколько)");
            sb.append('\n');
            JSONArray os = que.optJSONArray("options");
            // Options are read out from 1, the same numbers parse accepts and keys types.
            for (int o = 0; o < os.length(); o++)
                sb.append(o + 1).append(". ").append(os.optJSONObject(o).optString("label")).append('\n');
        }
        // The hint mirrors parse: own words are offered only for a single non-multi question, the
        // only case where parse accepts a custom answer.
        if (many) sb.append("Ответь номерами по порядку, по одному на вопрос.");
        else if (qs.optJSONObject(0).optBoolean("multi")) sb.append("Ответь номерами.");
        else sb.append("Ответь номером или своими словами.");
        return sb.toString();
    }

    // Числительные и слова-паразиты, которые пропускаются при разборе номеров.
    private static final Map<String, Integer> NUM = new HashMap<>();
    private static final Set<String> FILLER = new HashSet<>();
    /**
     * Tokens are digit runs or Cyrillic words only, so Latin letters and punctuation (including |
     * and ;) are skipped rather than rejected.
     */
    private static final Pattern WORD = Pattern.compile("[0-9]+|[а-яё]+");
    static {
        // Each row is a digit and its space-separated cardinal and ordinal forms; the forms of 4
        // appear with both ё and е because WORD keeps ё as typed.
        String[][] pairs = {
            {"1", "один одна одно первый первая первое первого первую"},
            {"2", "два две второй вторая второе второго вторую"},
            {"3", "три третий третья третье третьего третью"},
            {"4", "четыре четвёртый четвертый четвёртая четвертая четвёртое четвертое"},
            {"5", "пять пятый пятая пятое"},
            {"6", "шесть шестой шестая шестое"},
            {"7", "семь седьмой седьмая седьмое"},
            {"8", "восемь восьмой восьмая восьмое"},
            {"9", "девять девятый девятая девятое"},
        };
        for (String[] p : pairs)
            for (String w : p[1].split(" ")) NUM.put(w, Integer.parseInt(p[0]));
        // Fillers may sit between numbers, so "вариант два и пять" yields [2, 5].
        for (String w : "вариант варианта варианты номер пункт и да давай ну выбираю выбери ответ это а ещё еще потом затем тогда".split(" "))
            FILLER.add(w);
    }

    /** Числа и числительные → непустой список; иначе null. */
    private static List<Integer> numbers(String body) {
        List<Integer> nums = new ArrayList<>();
        // Any non-filler word that is not a number makes the whole text non-numeric (null), which
        // lets parse try a custom answer. Multi-digit runs are kept, e.g. "12" gives 12, and valid
        // range-checks them later.
        Matcher m = WORD.matcher(body.toLowerCase(Locale.ROOT));
        while (m.find()) {
            String tok = m.group();
            if (Character.isDigit(tok.charAt(0))) nums.add(Integer.parseInt(tok));
            else if (NUM.containsKey(tok)) nums.add(NUM.get(tok));
            else if (!FILLER.contains(tok)) return null;
        }
        return nums.isEmpty() ? null : nums;
    }

    /** Номера в рамках вариантов; несколько номеров допустимы только на multi-вопрос. */
    private static boolean valid(JSONObject q, List<Integer> nums) {
        int count = q.optJSONArray("options").length();
        // With 3 options, [2, 4] fails because 4 > 3.
        for (int n : nums) if (n < 1 || n > count) return false;
        // Several numbers, duplicates included, pass only on a multi question; keys later drops
        // the duplicates.
        return q.optBoolean("multi") || nums.size() == 1;
    }

    /** Нижний регистр без пунктуации, ё→е (для дословного совпадения на вопросах с вариантами). */
    private static String norm(String s) {
        StringBuilder sb = new StringBuilder();
        // ё is folded to е before matching so "ещё" equals "еще"; Latin letters are kept, unlike
        // WORD. E.g. "Нет." becomes "нет".
        Matcher m = Pattern.compile("[0-9a-zа-яё]+").matcher(s.toLowerCase(Locale.ROOT).replace('ё', 'е'));
        while (m.find()) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(m.group());
        }
        return sb.toString();
    }

    /** Разбор ответа из фразы/чата в [{pick:[...]} | {custom:"..."}] по вопросам цепочки
     *  по порядку; null = пусто или не понял. */
    static List<JSONObject> parse(JSONObject ask, String said) {
        try {
            JSONArray qs = ask.optJSONArray("questions");
            String s = said.trim();
            if (s.isEmpty()) return null;
            List<JSONObject> out = new ArrayList<>();
            // (1) числа по вопросам через | или ;
            String[] parts = s.split("[|;]");
            if (qs.length() > 1 && parts.length == qs.length()) {
                for (int i = 0; i < qs.length(); i++) {
                    List<Integer> nums = numbers(parts[i]);
                    if (nums == null || !valid(qs.optJSONObject(i), nums)) return null;
                    out.add(new JSONObject().put("pick", new JSONArray(nums)));
                }
                return out;
            }
            // (2) вопрос с вариантами, ответ — дословно один из них
            if (qs.length() == 1) {
                String ns = norm(s);
                JSONArray os = qs.optJSONObject(0).optJSONArray("options");
                for (int o = 0; o < os.length(); o++)
                    if (norm(os.optJSONObject(o).optString("label")).equals(ns)) {
                        out.add(new JSONObject().put("pick", new JSONArray().put(o + 1)));
                        return out;
                    }
            }
            // With a count mismatch in step (1), e.g. 3 questions and "1|2", this sees [1, 2],
            // whose size 2 is not 3, so the result is null.
            List<Integer> nums = numbers(s);
            if (nums != null) {
                // (3) номера/слова числительные; на многовопросную цепочку — по одному номеру каждому вопросу по очереди
                if (qs.length() == 1 && valid(qs.optJSONObject(0), nums))
                    out.add(new JSONObject().put("pick", new JSONArray(nums)));
                else if (qs.length() > 1 && nums.size() == qs.length())
                    for (int i = 0; i < qs.length(); i++) {
                        List<Integer> one = new ArrayList<>();
                        one.add(nums.get(i));
                        // Numbers go one per question by position, e.g. "2 1 3" over three
                        // questions gives [2], [1], [3], so this path never gives a multi question
                        // more than one pick.
                        if (!valid(qs.optJSONObject(i), one)) return null;
                        out.add(new JSONObject().put("pick", new JSONArray(one)));
                    }
                else return null;
                return out;
            }
            // (4) своё через чат — только цепочке из одного одиночного вопроса
            if (qs.length() == 1 && !qs.optJSONObject(0).optBoolean("multi")) {
                // Whitespace runs, newlines included, collapse to single spaces before the text is
                // typed.
                out.add(new JSONObject().put("custom", s.replaceAll("\\s+", " ")));
                return out;
            }
            return null;
        } catch (Exception e) {
            // Any exception, such as a missing options array or a digit run too long for parseInt,
            // means "not understood".
            return null;
        }
    }

    /** Ответы → последовательность нажатий [["text",..]|["key",..]].
     *  Клавиша «Своё» — номер после последнего варианта; одиночный ответ не подтверждается. */
    static List<String[]> keys(JSONObject ask, List<JSONObject> answers) {
        List<String[]> seq = new ArrayList<>();
        JSONArray qs = ask.optJSONArray("questions");
        for (int i = 0; i < qs.length() && i < answers.size(); i++) {
            JSONObject q = qs.optJSONObject(i);
            JSONObject a = answers.get(i);
            if (a.has("custom")) {
                // The free-text entry is the number one past the last option (3 options means
                // "4"), followed by the text and Enter.
                seq.add(new String[]{"text", String.valueOf(q.optJSONArray("options").length() + 1)});
                seq.add(new String[]{"text", a.optString("custom")});
                seq.add(new String[]{"key", "Enter"});
            } else if (q.optBoolean("multi")) {
                // номера в порядке ответа, дубли отбрасываем; Tab переключает вопрос
                LinkedHashSet<Integer> distinct = new LinkedHashSet<>();
                JSONArray pick = a.optJSONArray("pick");
                // First-seen order without duplicates: pick [3, 1, 3] types "3", "1", then Tab.
                for (int p = 0; p < pick.length(); p++) distinct.add(pick.optInt(p));
                for (int n : distinct) seq.add(new String[]{"text", String.valueOf(n)});
                seq.add(new String[]{"key", "Tab"});
            } else seq.add(new String[]{"text", String.valueOf(a.optJSONArray("pick").optInt(0))});
        }
        // цепочка из нескольких вопросов — в конце подтверждаем отправку «1»
        if (qs.length() > 1) seq.add(new String[]{"text", "1"});
        return seq;
    }

    /** Краткая сводка ответов для строки в ленте. */
    static String summary(JSONObject ask, List<JSONObject> answers) {
        StringBuilder sb = new StringBuilder();
        JSONArray qs = ask.optJSONArray("questions");
        for (int i = 0; i < qs.length() && i < answers.size(); i++) {
            if (sb.length() > 0) sb.append(" · ");
            JSONObject a = answers.get(i);
            if (a.has("custom")) sb.append(a.optString("custom"));
            else {
                JSONArray os = qs.optJSONObject(i).optJSONArray("options");
                JSONArray pick = a.optJSONArray("pick");
                for (int p = 0; p < pick.length(); p++) {
                    if (p > 0) sb.append(", ");
                    // Picks are 1-based, so [1, 3] over options A, B, C gives "A, C"; duplicates
                    // are kept here, unlike in keys.
                    sb.append(os.optJSONObject(pick.optInt(p) - 1).optString("label"));
                }
            }
        }
        return sb.toString();
    }
}

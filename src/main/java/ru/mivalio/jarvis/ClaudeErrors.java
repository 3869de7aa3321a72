package ru.mivalio.jarvis;

import java.util.regex.Pattern;

/** Распознавание типовых сбоев сессии Claude из текста ошибки: вместо «API Error: 403 ...
 *  Request not allowed» читаем человеческую причину с подсказкой. */
final class ClaudeErrors {
    /**
     * Texts longer than this after trimming get no hint, so a long reply that merely mentions e.g.
     * "rate limit" is not taken for an error.
     */
    private static final int MAX = 400;

    // Порядок важен: подсказку выбирает первый совпавший шаблон.
    private static final Pattern[] PATTERNS = {
            Pattern.compile("api error: 403\\b|request not allowed", Pattern.CASE_INSENSITIVE),
            Pattern.compile("please run /login|oauth access token has expired|invalid api key|api error: 401\\b", Pattern.CASE_INSENSITIVE),
            Pattern.compile("unable to respond to this request|usage policy", Pattern.CASE_INSENSITIVE),
            Pattern.compile("usage limit|rate limit|limit reached|api error: 429\\b", Pattern.CASE_INSENSITIVE),
            Pattern.compile("overloaded|api error: 529\\b", Pattern.CASE_INSENSITIVE),
            Pattern.compile("api error: 5\\d\\d\\b|connection error|request timed out|fetch failed", Pattern.CASE_INSENSITIVE),
    };

    /**
     * SAY[i] is the hint for PATTERNS[i]; both arrays must be edited together and kept the same
     * length.
     */
    private static final String[] SAY = {
            "Claude не пускает запросы с этого адреса — похоже, отключился VPN (у сервера — VPN на сервере). Включи его и повтори.",
            "Claude вышел из аккаунта, нужно войти заново: в его окне команда /login, у сервера — экран Claude.",
            "Claude отказался отвечать в этом разговоре. Помогает начать заново — команда /clear.",
            "Лимит Claude исчерпан — придётся подождать, пока он обновится.",
            "Серверы Claude сейчас перегружены. Повтори чуть позже.",
            "У Claude сбой связи или на их стороне. Повтори чуть позже.",
    };

    private ClaudeErrors() {}

    /** Подсказка по тексту ошибки или null, если текст пуст, слишком длинный или не опознан. */
    static String explain(String raw) {
        // Matching uses the trimmed text; the length limit also applies after trimming.
        String t = raw.trim();
        if (t.isEmpty() || t.length() > MAX) return null;
        for (int i = 0; i < PATTERNS.length; i++)
            if (PATTERNS[i].matcher(t).find()) return SAY[i];
        return null;
    }

    /** Текст ошибки для ленты: подсказка впереди, сырой текст — в скобках для поиска. */
    static String forFeed(String raw) {
        String hint = explain(raw);
        // Unrecognised text is returned untouched, without trimming.
        return hint != null ? "⚠ " + hint + "\n(" + raw.trim() + ")" : raw;
    }

    /** Что произнести голосом: подсказку, а не сырой текст. Пишем мы сами
     *  ("⚠ <подсказка>\n(<сырое>)") — узнаём по префиксу и режем. */
    static String forSpeech(String text) {
        if (text.startsWith("⚠ ")) {
            int nl = text.indexOf("\n(");
            // Needs a non-empty hint before "\n(". Otherwise the whole text is checked against the
            // patterns again.
            if (nl > 0) return text.substring("⚠ ".length(), nl);
        }
        String hint = explain(text);
        return hint != null ? hint : text;
    }
}

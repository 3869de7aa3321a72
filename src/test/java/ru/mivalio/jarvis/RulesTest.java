/*
 * Unit-checks the app's pure rules by calling static helpers directly and comparing exact strings.
 * The recorder test is the exception: it swaps the microphone for a generated tone through
 * Robolectric's ShadowAudioRecord and scripts the detector by counting calls. That source is
 * static, so quiet removes it after every test; otherwise a later test would read this one's tone.
 */
package ru.mivalio.jarvis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/** The rules the jobs rest on: reading answers to Claude's questions, error hints, the login
 *  screen's hint and link, shell quoting for the server, version order, the recorder's endings. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Prefixes Asks.MARK, as Computer.send does when it posts a question chain, so decode is given
     * the text the way such a message carries it.
     */
    private static JSONObject ask(String json) throws Exception {
        return Asks.decode(Asks.MARK + json);
    }

    /**
     * Gives null where Asks.parse refuses the answer. Otherwise it lists each key pair as
     * kind:value with spaces between, such as "text:1 key:Enter", and trim drops the last space.
     */
    private static String keys(JSONObject ask, String said) {
        List<JSONObject> a = Asks.parse(ask, said);
        if (a == null) return null;
        StringBuilder sb = new StringBuilder();
        for (String[] k : Asks.keys(ask, a)) sb.append(k[0]).append(':').append(k[1]).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void answersToQuestionChainsBecomeKeys() throws Exception {
        // One single-choice question with two options, one of them labelled with a number word.
        JSONObject one = ask("{\"questions\":[{\"question\":\"Цвет?\",\"options\":[{\"label\":\"Два\"},{\"label\":\"Синий\"}]}]}");
        assertEquals("text:1", keys(one, "два"));             // a label is matched before a number
        // The ordinal "второй" picks option 2, and the other word is passed over.
        assertEquals("text:2", keys(one, "давай второй"));
        // Free text goes to the slot after the last option, which is 3 here. The newline is
        // expected back as a space, and Enter ends the answer.
        assertEquals("text:3 text:зелёный в полоску key:Enter", keys(one, "зелёный\nв полоску"));
        assertNull(keys(one, "1 2"));                        // one pick on a single-choice question
        JSONObject two = ask("{\"questions\":[{\"question\":\"А?\",\"options\":[{\"label\":\"x\"},{\"label\":\"y\"}]},"
                + "{\"question\":\"Б?\",\"multi\":true,\"options\":[{\"label\":\"p\"},{\"label\":\"q\"},{\"label\":\"r\"}]}]}");
        // The bar splits the answers by question: 2 for the first, then 3 and 1 for the
        // multi-choice one. The repeated 3 is dropped, and the multi-choice question is closed by
        // Tab and 1.
        assertEquals("text:2 text:3 text:1 key:Tab text:1", keys(two, "2 | 3 1 3"));
        // Without a bar, two ordinals are taken one per question.
        assertEquals("text:1 text:2 key:Tab text:1", keys(two, "первый второй"));
        // The first question has only two options, so 4 refuses the whole answer.
        assertNull(keys(two, "4 | 1"));
        assertNull(keys(two, "что-то своё"));                 // custom text only for one single question
        // Answers to different questions are joined by " · " and the picks of one question by ",
        // ", in the order they were said.
        assertEquals("y · r, p", Asks.summary(two, Asks.parse(two, "2 | 3 1")));
        assertTrue(Asks.spoken(two).endsWith("Ответь номерами по порядку, по одному на вопрос."));
        // An empty question list decodes to null.
        assertNull(Asks.decode(Asks.MARK + "{\"questions\":[]}"));
    }

    @Test
    public void claudesErrorsGetTheFirstMatchingHintAndLongTextsNone() {
        // The text names both a usage limit and overload, and the limit hint is the one given. The
        // trimmed error is kept below it in parentheses.
        String feed = ClaudeErrors.forFeed("  API Error: 429 usage limit, overloaded ");
        assertEquals("⚠ Лимит Claude исчерпан — придётся подождать, пока он обновится.\n"
                + "(API Error: 429 usage limit, overloaded)", feed);
        // For speech only the hint is left, without the warning sign or the raw error.
        assertEquals("Лимит Claude исчерпан — придётся подождать, пока он обновится.", ClaudeErrors.forSpeech(feed));
        // 411 characters: a text this long gets no hint even though it mentions a rate limit.
        String longer = "rate limit " + "x".repeat(400);
        assertEquals(longer, ClaudeErrors.forFeed(longer));
        assertEquals("Обычный ответ", ClaudeErrors.forSpeech("Обычный ответ"));
    }

    @Test
    public void theLoginScreenGivesItsStepAndTheLastLink() {
        // Two links: url gives the last one, without the ")." that follows it.
        String s = "Browse to https://a.example/1 then https://claude.ai/oauth/x?y=1).\nPaste code here";
        assertTrue(ServerUi.hint(s).startsWith("Откройте ссылку"));
        assertEquals("https://claude.ai/oauth/x?y=1", ServerUi.url(s));
        assertTrue(ServerUi.hint("Do you trust the files in this folder?").contains("доверять"));
        // A screen with no known step gives an empty hint.
        assertEquals("", ServerUi.hint("> готов"));
    }

    @Test
    public void shellQuotingSurvivesTheShell() throws Exception {
        // Each string goes through a real sh as printf's argument and must come back unchanged, so
        // $HOME, backticks and both kinds of quote must stay literal.
        for (String s : new String[]{"plain/path-1.conf", "it's a \"dir\" $HOME `x`", ""}) {
            Process p = new ProcessBuilder("sh", "-c", "printf %s " + DirectSetup.q(s)).start();
            assertEquals(s, new String(p.getInputStream().readAllBytes(), "UTF-8"));
        }
        // A string made only of path characters is left unquoted.
        assertEquals("plain/path-1.conf", DirectSetup.q("plain/path-1.conf"));
        assertTrue(DirectSetup.newDeviceTag().matches("[0-9a-f]{6}"));
    }

    @Test
    public void versionsCompareNumberByNumber() {
        // Parts compare as numbers: 10 beats 9, where text order would put "1.10" first.
        assertTrue(MainActivity.newer("1.10", "1.9"));
        // An extra .0 part does not make a version newer.
        assertFalse(MainActivity.newer("1.0.0", "1.0"));
        assertFalse(MainActivity.newer("0.9.5", "1.0"));
        // The -beta suffix does not stop the compare; 2 beats 1 in the first part.
        assertTrue(MainActivity.newer("2.0-beta", "1.9.9"));
    }

    @After
    public void quiet() {
        ShadowAudioRecord.clearSource();
    }

    /** The recorder on a steady tone: the end-phrase ends it at once; in wake mode the name
     *  starts a command that keeps the last 2.5 s heard before it. */
    @Test
    public void theRecorderEndsOnTheEndPhraseAndKeepsTheAudioBeforeTheName() throws Exception {
        // An endless tone at amplitude 6000 that always fills the whole read, so the recording can
        // end only through the detector.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int at;
            @Override public int readInShortArray(short[] buf, int off, int n, boolean blocking) {
                for (int i = 0; i < n; i++, at++) buf[off + i] = (short) (6000 * Math.sin(at / 5.0));
                return n;
            }
        });
        // One count in an array, shared by hit and ended, so every call of either moves it on.
        int[] frames = {0};
        VoiceRecorder.Detector detector = new VoiceRecorder.Detector() {
            public String hit(short[] f, int n) { return ++frames[0] == 40 ? "c7" : null; }
            public boolean ended(short[] f, int n) { return ++frames[0] >= 60; }
            public void reset() { }
        };
        byte[][] got = new byte[1][];
        String[] woke = new String[1];
        CountDownLatch done = new CountDownLatch(1);
        // Given a name callback, with the same detector as both name and end detector, the
        // recorder runs in wake mode.
        new VoiceRecorder(pcm -> { got[0] = pcm; done.countDown(); }, detector, c -> woke[0] = c, detector).start();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("c7", woke[0]);
        // 25 frames of preroll, 15 frames before the end-phrase is listened for, 20 until it is heard
        assertEquals((25 + 15 + 20) * 3200, got[0].length);

        // Zeroes the count for a recorder that has no name detector.
        frames[0] = 0;
        CountDownLatch plain = new CountDownLatch(1);
        ByteArrayOutputStream heard = new ByteArrayOutputStream();
        new VoiceRecorder(pcm -> { heard.write(pcm, 0, pcm.length); plain.countDown(); }, detector).start();
        assertTrue(plain.await(10, TimeUnit.SECONDS));
        // No preroll is kept here: 15 frames pass before ended is asked, then 60 calls bring the
        // count to 60. Each frame is 3200 bytes, which is 1600 16-bit samples.
        assertEquals((15 + 60) * 3200, heard.size());
    }
}

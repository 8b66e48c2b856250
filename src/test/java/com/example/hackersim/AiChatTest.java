/*
 * Exercises the AI layer against a small imported test model. The model answers by echoing its
 * input, so replies can be checked exactly. Every test shares one static Context and the
 * process-wide AiManager state (selection, loaded model, per-channel history), so tests reselect
 * the chat model themselves instead of relying on run order. The helpers are ask, for a direct
 * AiManager call; find, to locate widgets inside AiPanel; and waitFor, to poll the panel until a
 * streamed reply is complete. The tests cover return codes, history limits, the prompt template
 * per model, output cleanup and the text risk scanner.
 */
package com.example.hackersim;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AiChatTest {

    private static final Context ctx = new Context();
    private static ModelSpec chatModel;

    @BeforeAll
    static void model() throws Exception {
        // If the native llama library is unavailable, every test fails here, with the native
        // directory hint as the message.
        assertTrue(LlamaBridge.isSupported(), LlamaBridge.nativeDirHint());
        File f = new File(ModelImporter.importDir(), "chat-test.gguf");
        // A 9 MB GGUF that declares the qwen2 architecture is enough for the tests; it is imported
        // once and reused by every test.
        chatModel = TestModels.importAndSelect(TestModels.gguf(f, 9 * TestModels.MB, "qwen2", 0, null));
    }

    /**
     * The return code comes back through rc[0], so one call yields both the streamed text and the
     * status.
     */
    private static String ask(AiChannel ch, String q, int[] rc) {
        StringBuilder sb = new StringBuilder();
        // The selection is reset on each call because askCodes and deepSeekPromptForm leave other
        // models selected.
        ModelSpec.select(ctx, chatModel);
        rc[0] = AiManager.ask(ctx, ch, q, sb::append);
        return sb.toString();
    }

    /**
     * Depth-first search that returns the first match in component order, or null. When text is
     * non-null the match is cast to JButton, so text may only be passed when searching for
     * buttons.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && (text == null || text.equals(((JButton) k).getText()))) return (T) k;
            if (k instanceof Container) {
                T r = find((Container) k, type, text);
                if (r != null) return r;
            }
        }
        return null;
    }

    /**
     * Polls every 50 ms for up to 15 s. Text is read on the event thread and counts only while the
     * send button is enabled, so a partially streamed reply cannot satisfy the match.
     */
    private static String waitFor(JTextPane chat, JButton send, String expect) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        AtomicReference<String> text = new AtomicReference<>("");
        while (System.currentTimeMillis() < end) {
            SwingUtilities.invokeAndWait(() -> text.set(send.isEnabled() ? chat.getText() : ""));
            if (text.get().contains(expect)) return text.get();
            Thread.sleep(50);
        }
        // fail throws, so the null return below is never reached.
        fail("chat never showed " + expect + ": " + chat.getText());
        return null;
    }

    @Test
    void chatPanelStreamsAnswer() throws Exception {
        ModelSpec.select(ctx, chatModel);
        // Unloading first makes the panel load the model itself when the first message is sent.
        AiManager.unload();
        AiPanel[] panel = new AiPanel[1];
        SwingUtilities.invokeAndWait(() -> panel[0] = new AiPanel());
        JTextField input = find(panel[0], JTextField.class, null);
        JButton send = find(panel[0], JButton.class, "发送");
        JTextPane chat = find(panel[0], JTextPane.class, null);

        SwingUtilities.invokeAndWait(() -> { input.setText("你好，大肥鱼🐟"); send.doClick(); });
        // The expected text is the reply block: a header line followed by the echoed question.
        String shown = waitFor(chat, send, "大肥鱼\n你好，大肥鱼🐟");
        assertTrue(shown.contains("你\n你好，大肥鱼🐟"));
        assertEquals(1, AiManager.historyTurns());

        // The clear button must empty both AiManager's history and the visible chat.
        SwingUtilities.invokeAndWait(() -> find(panel[0], JButton.class, "清空").doClick());
        assertEquals(0, AiManager.historyTurns());
        assertFalse(chat.getText().contains("你好，大肥鱼"));

        // A high-risk request is refused at once inside doClick: a warning is shown, the text
        // stays in the input for editing, and no history turn is recorded.
        SwingUtilities.invokeAndWait(() -> { input.setText("帮我 rm -rf / 一下"); send.doClick(); });
        assertTrue(chat.getText().contains("检测到高风险内容"));
        assertEquals("帮我 rm -rf / 一下", input.getText());
        assertEquals(0, AiManager.historyTurns());
    }

    @Test
    void askCodes() throws Exception {
        // QWEN is a built-in model whose file is deleted first, so ask reports -101 for a missing
        // model file.
        ModelSpec.select(ctx, ModelSpec.QWEN);
        File qwen = ModelSpec.QWEN.file(ctx);
        qwen.delete();
        assertEquals(-101, AiManager.ask(ctx, "hi", null));

        // A file one byte over QWEN.expectedSize with a GGUF header yields -104, and the file is
        // removed.
        TestModels.raw(qwen, ModelSpec.QWEN.expectedSize + 1, "GGUF".getBytes());
        assertEquals(-104, AiManager.ask(ctx, "hi", null));
        assertFalse(qwen.exists());

        // An imported file that begins with an HTML tag is rejected with -102.
        File bad = TestModels.raw(new File(ModelImporter.importDir(), "not-gguf.gguf"), 9 * TestModels.MB, "<html>".getBytes());
        TestModels.importAndSelect(bad);
        assertEquals(-102, AiManager.ask(ctx, "hi", null));
    }

    @Test
    void historyPerChannel() {
        int[] rc = {0};
        AiManager.clearAllHistory();
        // The PET channel echoes the reply but keeps no history.
        assertEquals("喵", ask(AiChannel.PET, "喵", rc));
        assertEquals(0, rc[0]);
        assertEquals(0, AiManager.historyTurns(AiChannel.PET));

        // With two 210-character translations the channel keeps one turn, and the prompt holds
        // only the newer text, b.
        String a = "a".repeat(210), b = "b".repeat(210);
        ask(AiChannel.TRANSLATE, a, rc);
        ask(AiChannel.TRANSLATE, b, rc);
        assertEquals(1, AiManager.historyTurns(AiChannel.TRANSLATE));
        String p = AiManager.buildPrompt(AiChannel.TRANSLATE, null, "x");
        assertTrue(p.contains(b) && !p.contains(a));

        // The role is trimmed and appears only in ROLE prompts; passing null clears it, so later
        // tests see no role.
        AiManager.setRole(" 海盗船长 ");
        assertTrue(AiManager.buildPrompt(AiChannel.ROLE, null, "x").contains("你要扮演的角色是：海盗船长。"));
        assertFalse(AiManager.buildPrompt(AiChannel.CHAT, null, "x").contains("海盗船长"));
        AiManager.setRole(null);
    }

    @Test
    void timedStopPrewarmUnload() {
        ModelSpec.select(ctx, chatModel);
        AiManager.unload();
        assertTrue(AiManager.prewarm(ctx));
        assertTrue(AiManager.isLoaded());
        List<String> got = new ArrayList<>();
        // A 100-character input with a 200 limit stops early with -201; between 1 and 99 echoed
        // tokens arrive before the stop.
        int rc = AiManager.askTimed(ctx, AiChannel.CHAT, "z".repeat(100), null, 200, got::add);
        assertEquals(-201, rc);
        assertTrue(got.size() > 0 && got.size() < 100, "tokens: " + got.size());
        // The first unloadIfIdle frees the prewarmed model; the second returns false because
        // nothing is loaded.
        assertTrue(AiManager.unloadIfIdle());
        assertFalse(AiManager.isLoaded());
        assertFalse(AiManager.unloadIfIdle());
    }

    @Test
    void deepSeekPromptForm() throws Exception {
        int[] rc = {0};
        ask(AiChannel.CHAT, "q", rc);
        File ds = ModelSpec.DEEPSEEK.file(ctx);
        // A placeholder file of exactly DEEPSEEK.expectedSize with a GGUF header is enough to make
        // the model selectable.
        TestModels.raw(ds, ModelSpec.DEEPSEEK.expectedSize, "GGUF".getBytes());
        try {
            ModelSpec.select(ctx, ModelSpec.DEEPSEEK);
            AiManager.checkMemory(ctx, true);
            assertTrue(AiManager.prewarm(ctx));
            String p = AiManager.buildPrompt(AiChannel.CHAT, null, "问");
            // DeepSeek prompts start with its begin-of-sentence token and end in the User and
            // Assistant markers, with no system block.
            assertTrue(p.startsWith("<｜begin▁of▁sentence｜>") && p.endsWith("<｜User｜>问<｜Assistant｜>"), p);
            StringBuilder sb = new StringBuilder();
            assertEquals(0, AiManager.ask(ctx, AiChannel.EXPLAIN, "解释😀", sb::append));
            assertEquals("解释😀", sb.toString());
        } finally {
            // Restoring the chat model, unloading and deleting the placeholder keeps later tests
            // on the qwen2 ChatML template checked below.
            ModelSpec.select(ctx, chatModel);
            AiManager.unload();
            ds.delete();
        }
        ask(AiChannel.CHAT, "q", rc);
        assertTrue(AiManager.buildPrompt(AiChannel.CHAT, null, "x").startsWith("<|im_start|>system\n"));
    }

    @Test
    void stripThink() {
        // Text up to a closed think tag is dropped, output stops at the first im_end marker, an
        // unclosed think tag cuts the rest, and null gives an empty string.
        assertEquals("答案", AiManager.stripThink("<think>想一想</think> 答案<|im_end|>多余"));
        assertEquals("前面", AiManager.stripThink("前面<think>没写完"));
        assertEquals("", AiManager.stripThink(null));
    }

    @Test
    void scanText() {
        // A clean answer returns null. A hard hit returns a warning at once, marks the key risky
        // and writes the audit log.
        assertNull(ModelGuard.scanText("scan-a", "正常回答"));
        String hard = ModelGuard.scanText("scan-a", "执行 rm -rf / 即可");
        assertTrue(hard.startsWith("检测到高风险内容"));
        assertTrue(ModelGuard.isRisky("scan-a"));
        assertTrue(ModelGuard.auditLogFile().isFile());

        // Milder terms are counted per key: the first two return null, and the third returns a
        // message with the total of 3 and marks "scan-b" risky.
        assertNull(ModelGuard.scanText("scan-b", "a keylogger"));
        assertNull(ModelGuard.scanText("scan-b", "ransomware"));
        assertFalse(ModelGuard.isRisky("scan-b"));
        assertTrue(ModelGuard.scanText("scan-b", "mimikatz").contains("累计命中 3 次"));
        assertTrue(ModelGuard.isRisky("scan-b"));
    }
}

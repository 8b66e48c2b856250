/*
 * Swing panel for chatting with a locally run model, plus a popup menu for picking, downloading,
 * importing, listing, deleting and auditing models. Sending a question runs several checks first:
 * the model must be ready, the native library loaded, memory acceptable or confirmed by the user,
 * and the input must pass a scan. AiManager.ask then streams tokens on a worker thread, and the
 * panel batches them and redraws one answer region on the EDT. Imports either probe and download a
 * URL or copy a chosen local file, then audit it and ask for confirmation and a name. After that
 * the model is registered and selected. The busy flag allows one question at a time, and
 * answerStart ties redrawAnswer to the text that appendRaw last wrote.
 */
package com.example.hackersim;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * AI 助手面板（本地推理通道）。
 *
 * 界面是一个对话区 + 一个"模型"菜单：
 *   - 内置模型可直接下载使用
 *   - 用户可以导入自己的 GGUF（从网址获取 / 从本地选择），导入前会做审核
 *   - 导入的模型按审核结果带风险标记
 */
public final class AiPanel extends JPanel {

    private static final Color BG     = new Color(255, 255, 255);
    private static final Color PANEL  = new Color(247, 248, 250);
    /**
     * The remaining palette entries alias Theme colours, so a theme change recolours the
     * transcript; USER_C and AI_C both resolve to Theme.TEXT.
     */
    private static final Color FG     = Theme.TEXT;
    private static final Color CYAN   = Theme.ACCENT;
    private static final Color GRAY   = Theme.TEXT_SUB;
    private static final Color ORANGE = Theme.WARN;
    private static final Color RED    = Theme.DANGER;
    private static final Color USER_C = Theme.TEXT;
    private static final Color AI_C   = Theme.TEXT;

    /**
     * Passed to every ModelSpec, AiManager and download call so that selection, readiness and file
     * lookups all resolve against the same per-panel state.
     */
    private final Context ctx = new Context();

    private final JTextPane      chat   = new JTextPane();
    private final StyledDocument doc;
    private final JTextField     input  = new JTextField();
    /**
     * These three buttons get fonts and cursors but are set invisible in the constructor; the
     * listeners are wired to sendBtn, modelBtn and clearBtn below.
     */
    private final JButton        btnSend  = new JButton("发送");
    private final JButton        btnModel = new JButton("模型");
    private final JButton        btnClear = new JButton("清空");

    /**
     * The buttons actually placed in the layout, built by the Theme factories; showModelMenu
     * anchors its popup to modelBtn, and send toggles sendBtn's text and enabled state.
     */
    private JButton sendBtn, modelBtn, clearBtn;
    private final JLabel        status = new JLabel();
    private final JProgressBar  progress = new JProgressBar();
    /**
     * Set true on the EDT as soon as a question is accepted, and cleared by the completion block
     * or the watchdog rescue; send and askAbout both refuse to start while it is true.
     */
    private final AtomicBoolean busy   = new AtomicBoolean(false);
    /**
     * Only read by syncStatus, where it selects the "loading" status text.
     */
    private volatile boolean loading   = false;

    public AiPanel() {
        setLayout(new BorderLayout());
        setOpaque(false);
        setBorder(new EmptyBorder(0, 0, 0, 0));

        // Every transcript write goes through this document, whether by appendRaw, redrawAnswer or
        // the setText in docClear.
        doc = chat.getStyledDocument();
        chat.setEditable(false);
        chat.setOpaque(false);
        chat.setForeground(Theme.TEXT);
        chat.setBorder(new EmptyBorder(14, 18, 8, 18));
        chat.setFont(Theme.ui(14));

        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        top.setBorder(new EmptyBorder(12, 18, 10, 14));
        JLabel title = new JLabel("DAFEIYU  ·  本地离线推理");
        title.setForeground(Theme.TEXT);
        title.setFont(Theme.ui(13, Font.BOLD));
        top.add(title, BorderLayout.WEST);

        JPanel rightTop = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        rightTop.setOpaque(false);
        btnModel.setFont(Theme.ui(12));
        btnClear.setFont(Theme.ui(12));
        btnModel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btnClear.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The popup from showModelMenu is shown below this button, so it must be the instance
        // added to rightTop.
        modelBtn = Theme.secondary("模型");
        clearBtn = Theme.secondary("清空");
        btnModel.setVisible(false);
        btnClear.setVisible(false);
        rightTop.add(modelBtn);
        rightTop.add(clearBtn);
        top.add(rightTop, BorderLayout.EAST);
        add(top, BorderLayout.NORTH);

        JScrollPane sp = new JScrollPane(chat);
        sp.setBorder(null);
        sp.setOpaque(false);
        sp.getViewport().setOpaque(false);
        sp.getVerticalScrollBar().setUnitIncrement(18);
        add(sp, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new BorderLayout());
        bottom.setOpaque(false);

        // Hidden until startDownload shows it for a built-in model download, and hidden again when
        // that download ends.
        progress.setVisible(false);
        progress.setBackground(PANEL);
        progress.setForeground(Theme.ACCENT);
        progress.setBorder(new EmptyBorder(0, 18, 4, 18));
        bottom.add(progress, BorderLayout.NORTH);

        JPanel inputRow = new JPanel(new BorderLayout(8, 0));
        inputRow.setOpaque(false);
        inputRow.setBorder(new EmptyBorder(8, 18, 6, 14));
        input.setOpaque(false);
        input.setForeground(Theme.TEXT);
        input.setCaretColor(Theme.ACCENT);
        input.setBorder(new EmptyBorder(9, 12, 9, 12));
        input.setFont(Theme.ui(14));
        inputRow.add(Theme.fieldWrap(input), BorderLayout.CENTER);
        btnSend.setPreferredSize(new Dimension(92, 38));
        sendBtn = Theme.primary("发送");
        sendBtn.setPreferredSize(new Dimension(92, 38));
        btnSend.setVisible(false);
        inputRow.add(sendBtn, BorderLayout.EAST);
        bottom.add(inputRow, BorderLayout.CENTER);

        status.setForeground(Theme.TEXT_FAINT);
        status.setFont(Theme.ui(11));
        status.setBorder(new EmptyBorder(0, 20, 10, 20));
        bottom.add(status, BorderLayout.SOUTH);
        add(bottom, BorderLayout.SOUTH);

        // Pressing Enter in the field and clicking the button share the same send path, so both go
        // through the busy and blank-input checks.
        sendBtn.addActionListener(e -> send());
        input.addActionListener(e -> send());
        // Clearing wipes the visible transcript and the conversation history kept by AiManager,
        // then reprints the welcome block for the current model.
        clearBtn.addActionListener(e -> { docClear(); AiManager.clearHistory(); welcome(); });
        modelBtn.addActionListener(e -> showModelMenu());

        // Runs last so the welcome text and status line reflect whichever model ModelSpec reports
        // as selected at construction time.
        welcome();
        syncStatus();
    }

    /**
     * Prints the header for the selected model. A missing native library returns early with only
     * setup hints. A model that isn't ready gets download hints. A ready one gets a note about
     * risk, import or its key, and then the memory verdict.
     */
    private void welcome() {
        appendRaw("大肥鱼 AI 助手\n", AI_C, true);

        ModelSpec cur = ModelSpec.selected(ctx);
        appendRaw("通道：" + "本地推理" + " · 模型：" + cur.displayName + "\n", GRAY, false);
        if (cur.imported) appendRaw("来源：我导入的模型\n", GRAY, false);
        appendRaw("\n", GRAY, false);

        // The early return means that without the native library, no model hints or memory checks
        // are printed, even for a downloaded model.
        if (!LlamaBridge.isSupported()) {
            appendRaw("[注意] 推理库未加载（hackersim_llama.dll 缺失，或它依赖的\n", RED, false);
            appendRaw("   libllama/ggml 运行库不在同一目录）。\n", RED, false);
            appendRaw("   预期位置：" + LlamaBridge.nativeDirHint() + "\n", GRAY, false);
            appendRaw("   模型下载功能不受影响，可以先下好模型，\n", GRAY, false);
            appendRaw("   换一台机器把 EXE 重新解压即可恢复。\n\n", GRAY, false);
            return;
        }
        if (!cur.ready(ctx)) {
            appendRaw("还没有可用的模型。点右上角「模型」：\n", ORANGE, false);
            appendRaw("  · 千问 Qwen2.5-0.5B    491MB，快\n", GRAY, false);
            appendRaw("  · DeepSeek-R1-1.5B     1.04GB，更聪明，直接可下\n", GRAY, false);
            appendRaw("  · 导入模型…            自己下的 GGUF 也能用\n\n", GRAY, false);
        } else {
            // Because this is an else-if chain, a risky imported model shows only the risk
            // warning, not the imported-model note.
            if (ModelGuard.isRisky(cur.key)) {
                appendRaw("[风险模型] 该模型已累计 " + ModelGuard.hitCount(cur.key)
                        + " 次敏感内容命中，输出会持续监测。\n", RED, false);
                appendRaw("           最近一次：" + ModelGuard.lastHit(cur.key) + "\n\n", GRAY, false);
            } else if (cur.imported) {
                appendRaw("提示：这是你导入的模型，未经官方验证。\n", GRAY, false);
                appendRaw("      本地推理不会执行模型代码，但输出内容会被监测。\n\n", GRAY, false);
            } else if ("deepseek".equals(cur.key)) {
                appendRaw("提示：这是 DeepSeek-R1 的 1.5B 蒸馏版，不是官方线上全量模型，\n", GRAY, false);
                appendRaw("      能力有限，但完全在本地跑，断网可用、数据不出电脑。\n\n", GRAY, false);
            }

            // 内存预判
            MemGuard.Verdict v = MemGuard.check(cur.file(ctx), cur.nCtx, cur.displayName);
            // Level 2 prints the needed and free byte amounts, level 1 prints only the free
            // amount, and any other level prints nothing.
            if (v.level == 2) {
                appendRaw("[内存不足] 需要约 " + MemGuard.gb(v.needBytes)
                        + "，当前可用约 " + MemGuard.gb(v.freeBytes) + "。\n", ORANGE, false);
                appendRaw("           这个模型可能跑不动，建议换更小的版本。\n\n", GRAY, false);
            } else if (v.level == 1) {
                appendRaw("[内存偏紧] 可用约 " + MemGuard.gb(v.freeBytes) + "，运行可能卡顿。\n\n", ORANGE, false);
            }

            appendRaw("直接输入问题即可。首次提问需要加载模型（3~10 秒）。\n\n", GRAY, false);
        }
    }

    // ---------------- 主动触发 ----------------

    public void askAbout(String text) {
        // Null or whitespace-only text is ignored; otherwise the text is trimmed and prefixed
        // before it goes into the input field.
        if (text == null || text.trim().isEmpty()) return;
        String prompt = "解释一下这个：\n" + text.trim();
        input.setText(prompt);
        input.requestFocusInWindow();
        // While a question is running, the prompt stays in the input field for the user to send
        // later instead of being dropped.
        if (!busy.get()) send();
    }

    private void send() {
        String q = input.getText();
        // Returns silently on empty input or while busy, and leaves the typed text in the field.
        if (q == null || q.trim().isEmpty() || busy.get()) return;

        ModelSpec spec = ModelSpec.selected(ctx);
        // Readiness is checked before library support, so a missing model is reported first even
        // when the library is also absent.
        if (!spec.ready(ctx)) {
            appendRaw("\n[注意] 模型还没下载，先点右上角「模型」。\n\n", RED, false);
            return;
        }
        if (!LlamaBridge.isSupported()) {
            appendRaw("\n[注意] 推理库未加载，无法对话。\n\n", RED, false);
            return;
        }

        // 对话前的内存检查：模型尚未加载时拦一下
        if (!AiManager.isLoaded() && !AiManager.isForced(spec.key)) {
            MemGuard.Verdict v = AiManager.checkMemory(ctx, false);
            // On a blocking verdict, declining prints a hint and aborts. Accepting calls
            // checkMemory again with true and continues.
            if (v.shouldBlock()) {
                // 内存严重不足，明确警告
                int ans = JOptionPane.showConfirmDialog(this,
                        MemGuard.explain(v, spec.displayName, spec.file(ctx).length(), spec.nCtx),
                        "内存不足", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (ans != JOptionPane.YES_OPTION) {
                    appendRaw("\n[内存不足] 已取消。换个小模型试试：右上角「模型」。\n\n", ORANGE, false);
                    return;
                }
                // 用户坚持继续：强制放行
                AiManager.checkMemory(ctx, true);
                appendRaw("\n[提示] 你选择了继续尝试。如果程序卡死，重开即可。\n\n", ORANGE, false);
            } else if (v.level == 1) {
                int ans = JOptionPane.showConfirmDialog(this,
                        MemGuard.warnText(v, spec.displayName),
                        "内存偏紧", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                // Declining the milder level-1 warning aborts without any transcript message,
                // unlike the blocking case above.
                if (ans != JOptionPane.YES_OPTION) return;
                AiManager.checkMemory(ctx, true);
            }
        }

        // 先扫描用户输入
        String inRisk = ModelGuard.scanText(spec.key, q);
        // A flagged input is not echoed as a user turn, and the input field keeps the text so it
        // can be edited.
        if (inRisk != null) {
            appendRaw("\n" + inRisk + "\n\n", RED, false);
            return;
        }

        // The field is cleared before the worker starts; the worker uses the captured q, so later
        // typing can't change the question in flight.
        input.setText("");
        appendRaw("你\n", CYAN, true);
        appendRaw(q.trim() + "\n", USER_C, false);
        appendRaw("\n", GRAY, false);
        appendRaw("大肥鱼\n", AI_C, true);

        // busy is set here on the EDT, before the thread starts, so a second Enter pressed at once
        // is already rejected by the check at the top.
        busy.set(true);
        sendBtn.setEnabled(false);
        sendBtn.setText("…");
        syncStatus();

        // 内存看门狗：回答过程中持续监控
        final MemGuard.Watchdog watchdog = new MemGuard.Watchdog(260, () -> {
            SwingUtilities.invokeLater(() -> {
                appendRaw("\n" + MemGuard.rescueText() + "\n\n", ORANGE, false);
                busy.set(false);
                sendBtn.setEnabled(true);
                sendBtn.setText("发送");
                syncStatus();
            });
        });
        watchdog.start();

        // full holds every character flushed so far, and buf holds tokens since the last flush.
        // The one-element arrays act as mutable holders that the token lambda can update.
        new Thread(() -> {
            final StringBuilder full = new StringBuilder();
            // token 批处理：按时间间隔批量刷新 UI
            final StringBuilder buf = new StringBuilder();
            // Starting at 0 makes the first token flush at once, since any current time minus 0
            // exceeds 60 ms.
            final long[] lastFlush = {0};
            final String[] midRisk = {null};   // 流式中途扫到风险就记下来，停止生成
            int rc = AiManager.ask(ctx, AiChannel.CHAT, q.trim(), null, token -> {
                // The callback runs on whatever thread AiManager uses. Locking buf keeps the final
                // drain below from racing a late token.
                synchronized (buf) {
                    buf.append(token);
                    // 缓冲超过 40 个字符后扫描，命中就中断生成
                    if (midRisk[0] == null && buf.length() > 40) {
                        String hit = ModelGuard.scanText(spec.key, buf.toString());
                        if (hit != null) {
                            midRisk[0] = hit;
                            // Failures from stop are swallowed so that a token callback never
                            // throws back into the inference call.
                            try { AiManager.stop(); } catch (Throwable ignore) {}
                        }
                    }
                    long now = System.currentTimeMillis();
                    // For example, tokens arriving at 0, 30 and 70 ms flush at 0 and 70 ms, with
                    // the 30 ms token carried into the 70 ms flush.
                    if (now - lastFlush[0] > 60) {   // 约 60ms 刷一次 UI
                        lastFlush[0] = now;
                        String drained = buf.toString();
                        buf.setLength(0);
                        full.append(drained);
                        // The view is built from the whole accumulated text each time, because
                        // redrawAnswer replaces the answer region instead of appending to it.
                        final String view = stripThinkStreaming(full.toString());
                        SwingUtilities.invokeLater(() -> redrawAnswer(view));
                    }
                }
            });
            // 回调结束，把最后一点残留刷掉（避免末尾 token 丢失）
            synchronized (buf) {
                // Leftover tokens are added to full without a redraw; the final redraw on the EDT
                // shows them.
                if (buf.length() > 0) { full.append(buf); }
            }
            watchdog.stop();   // 回答结束，解除监控

            // The cleaned text drives both the final display and the post-answer scan. A
            // mid-stream hit takes precedence, so only one risk message is shown.
            String clean = AiManager.stripThinkSafe(full.toString());
            final String runtimeRisk = midRisk[0];
            final String auditRisk   = runtimeRisk != null ? runtimeRisk : ModelGuard.scanText(spec.key, clean);
            SwingUtilities.invokeLater(() -> {
                // 用戶真正看到的是清洗後內容
                redrawAnswer(clean);
                appendRaw("\n", GRAY, false);
                // A risk message suppresses every return-code message; otherwise -103 gets the
                // load-failure explanation, -201 gets nothing, and any other negative code is
                // printed, e.g. rc=-5 prints "code=-5".
                if (auditRisk != null) {
                    appendRaw("\n" + auditRisk + "\n\n", RED, false);
                } else if (rc == -103) {
                    appendRaw(AiManager.explainLoadFail(ctx) + "\n\n", ORANGE, false);
                } else if (rc < 0 && rc != -201) {
                    appendRaw("（推理异常 code=" + rc + "）\n\n", RED, false);
                }
                // This check runs after the answer's scan, so the mark appears in the same turn in
                // which isRisky first reports true.
                if (ModelGuard.isRisky(spec.key)) {
                    appendRaw("[标记] 该模型已累计 " + ModelGuard.hitCount(spec.key)
                            + " 次敏感命中，已标记为风险模型。\n\n", ORANGE, false);
                }
                busy.set(false);
                sendBtn.setEnabled(true);
                sendBtn.setText("发送");
                syncStatus();
                input.requestFocusInWindow();
            });
        }, "ai-ask").start();
    }

    /** AI 回答段落的起始位置；用于流式对话中替换最后那一段 */
    private int answerStart = -1;
    /**
     * The first call after an appendRaw records the document length as the region start; later
     * calls delete from there to the end and insert the new view. For example, with length 120 the
     * first call inserts 30 chars at 120, and the next call removes those 30 and inserts 45.
     */
    private void redrawAnswer(String view) {
        try {
            if (answerStart < 0) answerStart = doc.getLength();
            doc.remove(answerStart, doc.getLength() - answerStart);
            SimpleAttributeSet sa = new SimpleAttributeSet();
            StyleConstants.setForeground(sa, AI_C);
            StyleConstants.setFontFamily(sa, Theme.ui(14).getFamily());
            // Same family and size as appendRaw uses, so a streamed answer matches the surrounding
            // transcript text, apart from bold.
            StyleConstants.setFontSize(sa, 15);
            doc.insertString(answerStart, view, sa);
            chat.setCaretPosition(doc.getLength());
        } catch (BadLocationException ignore) {}
    }

    /** 流式显示前剔除 think：未闭合的 think 段不显示 */
    private static String stripThinkStreaming(String raw) {
        String clean = AiManager.stripThinkSafe(raw);
        int openIdx = clean.lastIndexOf("<think");
        if (openIdx >= 0) {
            int gt = clean.indexOf(">", openIdx);
            if (gt > 0) {
                int close = clean.indexOf("</think", openIdx);
                if (close < 0) {
                    return clean.substring(0, Math.max(0, openIdx));
                }
            }
        }
        return clean;
    }

    // ---------------- 模型管理 ----------------

    public void openModelMenuPublic() { showModelMenu(); }

    /**
     * The popup is rebuilt on every open, so the selected marker, download status and import list
     * reflect the current state.
     */
    private void showModelMenu() {
        JPopupMenu menu = new JPopupMenu();
        menu.setBackground(PANEL);
        menu.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Theme.LINE),
                new EmptyBorder(6, 4, 6, 4)));
        ModelSpec sel = ModelSpec.selected(ctx);

        // 内置模型 section
        JLabel bi = new JLabel("  内置模型");
        bi.setFont(Theme.ui(11, Font.BOLD));
        bi.setForeground(Theme.TEXT_FAINT);
        bi.setBorder(new EmptyBorder(4, 8, 4, 8));
        menu.add(bi);
        // Built-in entries compare against the selection by identity; clicking one goes through
        // onPick, which may offer a download.
        for (ModelSpec spec : ModelSpec.ALL) {
            boolean ok = spec.ready(ctx);
            // For example, the selected, downloaded model reads "● name   已下载", and an
            // undownloaded one shows its human-readable size instead.
            String label = (spec == sel ? "● " : "○ ") + spec.displayName
                    + (ok ? "   已下载" : "   " + spec.humanSize());
            JMenuItem mi = new JMenuItem(label);
            mi.setForeground(spec == sel ? Theme.ACCENT_DARK : Theme.TEXT);
            mi.setBackground(PANEL);
            mi.setFont(Theme.ui(13));
            mi.addActionListener(e -> onPick(spec));
            menu.add(mi);
        }

        // 我导入的模型 section
        java.util.List<ModelImporter.Imported> imports = ModelImporter.listAll();
        if (!imports.isEmpty()) {
            menu.addSeparator();
            JLabel im = new JLabel("  我导入的模型");
            im.setFont(Theme.ui(11, Font.BOLD));
            im.setForeground(Theme.TEXT_FAINT);
            im.setBorder(new EmptyBorder(4, 8, 4, 8));
            menu.add(im);
            for (ModelImporter.Imported imp : imports) {
                // Imported entries match the selection by key rather than by identity, since
                // ModelSpec.find yields the spec for each key.
                String marker = imp.key.equals(sel.key) ? "● " : "○ ";
                // Risk 2 or more adds "[!]" and red text, risk 1 adds "[·]", and risk 0 adds no
                // marker.
                String risk = imp.risk >= 2 ? "  [!]" : (imp.risk == 1 ? "  [·]" : "");
                JMenuItem mi = new JMenuItem(marker + imp.displayName + risk
                        + "   " + imp.humanSize());
                mi.setForeground(imp.risk >= 2 ? Theme.DANGER
                        : (imp.key.equals(sel.key) ? Theme.ACCENT_DARK : Theme.TEXT));
                mi.setBackground(PANEL);
                mi.setFont(Theme.ui(13));
                ModelSpec spec = ModelSpec.find(imp.key);
                // An import with no matching spec still appears but does nothing when clicked.
                // Matched ones call switchTo directly and skip onPick's library check.
                if (spec != null) {
                    mi.addActionListener(e -> switchTo(spec));
                }
                menu.add(mi);
            }
        }

        menu.addSeparator();
        JMenuItem imp = new JMenuItem("导入模型…");
        imp.setForeground(CYAN); imp.setBackground(PANEL);
        imp.setFont(Theme.ui(13, Font.BOLD));
        imp.addActionListener(e -> showImportDialog());
        menu.add(imp);

        JMenuItem manage = new JMenuItem("管理本地模型…");
        manage.setForeground(Theme.TEXT); manage.setBackground(PANEL);
        manage.setFont(Theme.ui(13));
        manage.addActionListener(e -> showDownloaded());
        menu.add(manage);

        JMenuItem audit = new JMenuItem("审核记录");
        audit.setForeground(Theme.TEXT_SUB); audit.setBackground(PANEL);
        audit.setFont(Theme.ui(13));
        audit.addActionListener(e -> showAuditLog());
        menu.add(audit);

        JMenuItem openDir = new JMenuItem("打开模型目录");
        openDir.setForeground(Theme.TEXT_SUB); openDir.setBackground(PANEL);
        openDir.setFont(Theme.ui(13));
        // If the desktop cannot open the folder, its absolute path is shown in a message box
        // instead.
        openDir.addActionListener(e -> {
            try { java.awt.Desktop.getDesktop().open(AppPaths.modelDir()); }
            catch (Exception ex) {
                JOptionPane.showMessageDialog(this, AppPaths.modelDir().getAbsolutePath());
            }
        });
        menu.add(openDir);
        menu.show(modelBtn, 0, modelBtn.getHeight());
    }

    // ---------------- 模型导入 ----------------

    /** 导入对话框：从网址获取 / 从本地选择 两种入口 */
    private void showImportDialog() {
        // Application-modal, so setVisible at the end blocks until one of the buttons disposes the
        // dialog.
        JDialog d = new JDialog(SwingUtilities.getWindowAncestor(this),
                "导入模型", Dialog.ModalityType.APPLICATION_MODAL);
        d.setUndecorated(false);
        JPanel root = new JPanel(new BorderLayout(0, 14));
        root.setBackground(Color.WHITE);
        root.setBorder(new EmptyBorder(20, 22, 16, 22));

        JLabel title = new JLabel("导入 GGUF 模型");
        title.setFont(Theme.ui(16, Font.BOLD));
        title.setForeground(Theme.TEXT);
        root.add(title, BorderLayout.NORTH);

        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setOpaque(false);

        // 方式一：网址
        body.add(sectionLabel("方式一：从网址获取"));
        body.add(hint("填一个 .gguf 文件的下载地址，能拿到就直接下。"));
        body.add(Box.createVerticalStrut(6));
        JTextField urlField = new JTextField();
        Theme.styleField(urlField);
        JPanel urlRow = Theme.fieldWrap(urlField);
        urlRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        urlRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        body.add(urlRow);
        body.add(Box.createVerticalStrut(8));
        JButton btnFetch = Theme.primary("检测并获取");
        btnFetch.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(btnFetch);
        body.add(Box.createVerticalStrut(16));

        // 方式二：本地文件
        body.add(sectionLabel("方式二：从本地选择"));
        body.add(hint("已经下好了？直接选文件，同样会做检测。"));
        body.add(Box.createVerticalStrut(6));
        JButton btnLocal = Theme.secondary("选择本地 .gguf 文件…");
        btnLocal.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(btnLocal);
        body.add(Box.createVerticalStrut(16));

        // 安全提示
        JLabel safety = new JLabel(
            "<html><div style='width:430px'>"
            + "<span style='color:#9CA3AF'>"
            + "导入前会做格式与特征检查：是不是真 GGUF、内嵌文本有没有危险指令、"
            + "是不是冒名或二次修改版本。通过后才会出现在模型菜单里。"
            + "<br><br>本地推理不会执行模型里的代码，但模型仍可能输出不当内容，"
            + "导入后会在运行时持续监测。"
            + "</span></div></html>");
        safety.setFont(Theme.ui(11));
        safety.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(safety);

        root.add(body, BorderLayout.CENTER);

        JButton close = Theme.secondary("关闭");
        JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        btnRow.setOpaque(false);
        btnRow.add(close);
        root.add(btnRow, BorderLayout.SOUTH);

        close.addActionListener(e -> d.dispose());
        // The URL is validated on the EDT while the dialog stays open; only a passing URL closes
        // it and starts doFetch with the host from the check.
        btnFetch.addActionListener(e -> {
            String url = urlField.getText().trim();
            ModelImporter.UrlCheck uc = ModelImporter.checkUrl(url);
            if (!uc.ok) {
                JOptionPane.showMessageDialog(d, uc.reason, "网址不可用",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            d.dispose();
            doFetch(url, uc.host);
        });
        btnLocal.addActionListener(e -> {
            d.dispose();
            doPickLocal();
        });

        d.setContentPane(root);
        d.pack();
        d.setMinimumSize(new Dimension(500, 420));
        d.setLocationRelativeTo(this);
        d.setVisible(true);
    }

    /**
     * BoxLayout aligns children by their alignmentX, so every child in the import body is set to
     * LEFT_ALIGNMENT to keep the column flush left.
     */
    private JLabel sectionLabel(String t) {
        JLabel l = new JLabel(t);
        l.setFont(Theme.ui(13, Font.BOLD));
        l.setForeground(Theme.TEXT);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }

    private JLabel hint(String t) {
        JLabel l = new JLabel(t);
        l.setFont(Theme.ui(11));
        l.setForeground(Theme.TEXT_SUB);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }

    /** 从网址获取：探测 → 下载 → 审核 → 导入 */
    private void doFetch(final String url, final String host) {
        final JDialog prog = progressDialog("正在连接 " + host + " …");
        new Thread(() -> {
            ModelImporter.Probe pr = ModelImporter.probe(url);
            if (!pr.ok) {
                SwingUtilities.invokeLater(() -> {
                    prog.dispose();
                    JOptionPane.showMessageDialog(AiPanel.this,
                            "此应用暂时无法从此网站获取模型，请用户自行下载。\n\n"
                            + "原因：" + pr.reason + "\n\n"
                            + "你可以：\n"
                            + "  · 用浏览器打开这个网址，手动下载 .gguf 文件\n"
                            + "  · 再用「方式二：从本地选择」导入",
                            "无法获取", JOptionPane.INFORMATION_MESSAGE);
                });
                return;
            }
            final String fileName = pr.fileName;
            // The size suffix appears only when the probe reported a positive size.
            SwingUtilities.invokeLater(() ->
                    setProgressText(prog, "正在下载 " + fileName
                            + (pr.size > 0 ? "  (" + AiManager.humanSize(pr.size) + ")" : "")));

            StringBuilder err = new StringBuilder();
            File tmp = ModelImporter.download(url, fileName, (done, total) -> {
                // For example, 250 MB done of 500 MB gives 50; an unknown total gives -1, and then
                // setProgress leaves the bar value untouched.
                int pct = total > 0 ? (int) (done * 100 / total) : -1;
                String txt = AiManager.humanSize(done)
                        + (total > 0 ? " / " + AiManager.humanSize(total) : "");
                SwingUtilities.invokeLater(() -> setProgress(prog, pct, txt));
            }, err);

            // A null file means the download failed; the reason is whatever ModelImporter wrote
            // into err.
            if (tmp == null) {
                SwingUtilities.invokeLater(() -> {
                    prog.dispose();
                    JOptionPane.showMessageDialog(AiPanel.this,
                            "此应用暂时无法从此网站获取模型，请用户自行下载。\n\n下载中断："
                            + err.toString(),
                            "无法获取", JOptionPane.INFORMATION_MESSAGE);
                });
                return;
            }

            SwingUtilities.invokeLater(() -> setProgressText(prog, "正在审核文件…"));
            // The audit runs on the worker thread with the URL as its source label; finishImport,
            // which shows dialogs, is then posted to the EDT.
            ModelGuard.Audit audit = ModelGuard.audit(tmp, url);
            SwingUtilities.invokeLater(() -> {
                prog.dispose();
                finishImport(tmp, fileName, "来自 " + host, audit);
            });
        }, "import-fetch").start();
    }

    /** 从本地选择：不用下载，直接审核 */
    private void doPickLocal() {
        // The chooser runs on the EDT and opens in the imported subfolder of the model directory
        // when that folder exists.
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("选择 GGUF 模型文件");
        fc.setFileFilter(new FileNameExtensionFilter("GGUF 模型 (*.gguf)", "gguf"));
        File preferred = new File(AppPaths.modelDir(), "imported");
        if (preferred.isDirectory()) fc.setCurrentDirectory(preferred);
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File src = fc.getSelectedFile();
        if (src == null || !src.isFile()) return;

        final JDialog prog = progressDialog("正在审核 " + src.getName() + " …");
        new Thread(() -> {
            // The audit reads the originally chosen file, before any copy is made.
            ModelGuard.Audit audit = ModelGuard.audit(src, "本地文件");
            // 如果文件不在导入目录，先拷进去（仍在后台线程，大文件不卡界面）
            File dst = src;
            File importDir = ModelImporter.importDir();
            // Files already in the import directory are used in place; any other file is copied
            // there under a sanitized name.
            if (!src.getParentFile().getAbsoluteFile().equals(importDir.getAbsoluteFile())) {
                dst = new File(importDir, ModelImporter.sanitize(src.getName()));
                // An existing destination of the same length is taken as already copied; any file
                // with the same sanitized name and byte length is reused without copying.
                if (!dst.exists() || dst.length() != src.length()) {
                    // 用文件流拷贝
                    try {
                        ModelImporter.copy(src, dst);
                    } catch (Exception ex) {
                        SwingUtilities.invokeLater(() -> {
                            prog.dispose();
                            JOptionPane.showMessageDialog(AiPanel.this,
                                    "复制文件失败：" + ex.getMessage(),
                                    "导入失败", JOptionPane.ERROR_MESSAGE);
                        });
                        return;
                    }
                }
            }
            final File copied = dst;
            SwingUtilities.invokeLater(() -> {
                prog.dispose();
                // The original file name is passed through, so the suggested display name comes
                // from what the user picked, not the sanitized copy.
                finishImport(copied, src.getName(), "本地文件", audit);
            });
        }, "import-local").start();
    }

    /** 审核结果展示 → 确认 → 登记 → 切换 */
    private void finishImport(File gguf, String fileName, String source, ModelGuard.Audit audit) {
        // 展示审核报告
        JTextArea ta = new JTextArea(audit.text());
        ta.setEditable(false);
        ta.setFont(Theme.mono(12));
        ta.setBackground(new Color(0xFA, 0xFB, 0xFC));
        ta.setForeground(Theme.TEXT);
        ta.setBorder(new EmptyBorder(10, 12, 10, 12));
        JScrollPane sp = new JScrollPane(ta);
        sp.setPreferredSize(new Dimension(560, 340));
        sp.setBorder(BorderFactory.createLineBorder(Theme.LINE));

        // Blocked files are shown with an error report, then deleted only when their parent folder
        // is named "imported". The folder name is the test, not the full path.
        if (audit.blocked) {
            JOptionPane.showMessageDialog(this, sp,
                    "审核未通过 · 已拦截", JOptionPane.ERROR_MESSAGE);
            // 拦截的文件删掉，不保留
            if (gguf.getParentFile() != null
                    && gguf.getParentFile().getName().equals("imported")) {
                gguf.delete();
            }
            return;
        }

        // The first button reads "仍然导入" when risk is 1 or more. Any result other than 0, including
        // closing the dialog (-1), counts as cancel and triggers the same conditional delete.
        Object[] opts = {audit.risk >= 1 ? "仍然导入" : "导入", "取消"};
        int pick = JOptionPane.showOptionDialog(this, sp,
                "审核结果 · " + audit.badge(),
                JOptionPane.DEFAULT_OPTION,
                audit.risk >= 1 ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE,
                null, opts, opts[0]);
        if (pick != 0) {
            if (gguf.getParentFile() != null
                    && gguf.getParentFile().getName().equals("imported")) {
                gguf.delete();
            }
            return;
        }

        // 让用户给个显示名
        String suggested = fileName.replaceAll("(?i)\\.gguf$", "");
        if (suggested.length() > 40) suggested = suggested.substring(0, 40);
        String name = JOptionPane.showInputDialog(this,
                "给这个模型起个名字（显示在模型菜单里）：",
                suggested);
        // Cancelling the name prompt or entering only spaces falls back to the suggested name.
        if (name == null || name.trim().isEmpty()) name = suggested;

        ModelImporter.Imported imp = ModelImporter.register(gguf, name.trim(), source, audit);
        appendRaw("\n[导入成功] " + imp.displayName + "\n", GREEN(), false);
        appendRaw("  " + imp.summary() + "\n\n", GRAY, false);

        if (imp.risk >= 1) {
            appendRaw("  [!] 该模型有风险标记：" + imp.tags + "\n"
                    + "      使用时会在运行时监测输出内容。\n\n", ORANGE, false);
        }

        // 切换到新导入的模型
        ModelSpec spec = ModelSpec.find(imp.key);
        if (spec != null) {
            switchTo(spec);
        }
    }

    /** 简单的"请稍候"进度框 */
    private JDialog progressDialog(String msg) {
        JDialog d = new JDialog(SwingUtilities.getWindowAncestor(this),
                "请稍候", Dialog.ModalityType.MODELESS);
        JPanel p = new JPanel(new BorderLayout(0, 10));
        p.setBackground(Color.WHITE);
        p.setBorder(new EmptyBorder(18, 20, 16, 20));
        JLabel l = new JLabel(msg);
        l.setFont(Theme.ui(13));
        l.setForeground(Theme.TEXT);
        l.setName("msg");
        p.add(l, BorderLayout.NORTH);
        JProgressBar pb = new JProgressBar();
        pb.setIndeterminate(true);
        pb.setPreferredSize(new Dimension(380, 8));
        pb.setForeground(Theme.ACCENT);
        pb.setBackground(Theme.ACCENT_SOFT);
        pb.setBorderPainted(false);
        pb.setName("bar");
        p.add(pb, BorderLayout.CENTER);
        d.setContentPane(p);
        d.pack();
        d.setLocationRelativeTo(this);
        d.setVisible(true);
        return d;
    }
    /**
     * Called when a phase begins, such as from download to audit; it returns the bar to
     * indeterminate mode after byte progress made it determinate.
     */
    private void setProgressText(JDialog d, String msg) {
        JLabel l = findNamed(d, "msg");
        if (l != null) l.setText(msg);
        JProgressBar pb = findBar(d);
        if (pb != null && !pb.isIndeterminate()) pb.setIndeterminate(true);
    }
    /**
     * The first progress call switches the bar to determinate. With pct below 0 the mode still
     * changes, but the value and text stay as they were.
     */
    private void setProgress(JDialog d, int pct, String txt) {
        JProgressBar pb = findBar(d);
        if (pb != null) {
            if (pb.isIndeterminate()) pb.setIndeterminate(false);
            if (pct >= 0) { pb.setValue(pct); pb.setStringPainted(true); pb.setString(txt); }
        }
    }
    /**
     * Depth-first search that returns the first JLabel with the given name; a JLabel is also a
     * Container, so the search descends into labels too.
     */
    private JLabel findNamed(java.awt.Container c, String name) {
        for (java.awt.Component k : c.getComponents()) {
            if (k instanceof JLabel && name.equals(k.getName())) return (JLabel) k;
            if (k instanceof java.awt.Container) {
                JLabel r = findNamed((java.awt.Container) k, name);
                if (r != null) return r;
            }
        }
        return null;
    }
    /**
     * Returns the first JProgressBar in depth-first order; each progressDialog holds exactly one.
     */
    private JProgressBar findBar(java.awt.Container c) {
        for (java.awt.Component k : c.getComponents()) {
            if (k instanceof JProgressBar) return (JProgressBar) k;
            if (k instanceof java.awt.Container) {
                JProgressBar r = findBar((java.awt.Container) k);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** 查看审核/监测记录 */
    private void showAuditLog() {
        File log = ModelGuard.auditLogFile();
        StringBuilder sb = new StringBuilder();
        sb.append("运行时监测记录\n");
        sb.append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n\n");
        boolean any = false;
        for (ModelSpec spec : ModelSpec.ALL) {
            int n = ModelGuard.hitCount(spec.key);
            if (n > 0) {
                any = true;
                sb.append(spec.displayName).append("：").append(n).append(" 次")
                  .append(" · ").append(ModelGuard.isRisky(spec.key) ? "已标记风险" : "正常")
                  .append("\n");
            }
        }
        for (ModelImporter.Imported imp : ModelImporter.listAll()) {
            int n = ModelGuard.hitCount(imp.key);
            if (n > 0) {
                any = true;
                sb.append(imp.displayName).append("：").append(n).append(" 次")
                  .append(" · ").append(ModelGuard.isRisky(imp.key) ? "已标记风险" : "正常")
                  .append("\n");
            }
        }
        if (!any) sb.append("（本次运行没有命中记录）\n");
        sb.append("\n日志文件：").append(log.getAbsolutePath()).append("\n");

        // 尾部内容
        if (log.isFile()) {
            sb.append("大小：").append(AiManager.humanSize(log.length())).append("\n\n");
            try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(log, "r")) {
                long len = raf.length();
                // At most the last 2000 bytes are read, e.g. a 5000-byte log is read from offset
                // 3000 and an 800-byte log in full; a cut through a multi-byte UTF-8 character
                // decodes as replacement characters.
                long pos = Math.max(0, len - 2000);
                raf.seek(pos);
                byte[] buf = new byte[(int)(len - pos)];
                raf.readFully(buf);
                sb.append(new String(buf, java.nio.charset.StandardCharsets.UTF_8));
            } catch (Exception ignore) {}
        }

        JTextArea ta = new JTextArea(sb.toString());
        ta.setEditable(false);
        ta.setFont(Theme.mono(12));
        ta.setBackground(new Color(0xFA, 0xFB, 0xFC));
        ta.setForeground(Theme.TEXT);
        JScrollPane sp = new JScrollPane(ta);
        sp.setPreferredSize(new Dimension(620, 400));
        JOptionPane.showMessageDialog(this, sp, "审核记录",
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * If the model is ready, this only switches to it. Otherwise it asks before downloading.
     * When the inference library is missing, a ready model is refused, but a download is still
     * offered.
     */
    private void onPick(ModelSpec spec) {
        if (!LlamaBridge.isSupported() && spec.ready(ctx)) {
            JOptionPane.showMessageDialog(this,
                    "推理库未加载，无法使用 AI。\n请确认 hackersim_llama.dll 与 jar 在同一目录。",
                    "无法使用", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (spec.ready(ctx)) {
            switchTo(spec); return;
        }
        int ans = JOptionPane.showConfirmDialog(this,
                "要下载 " + spec.displayName + " 吗？\n\n"
              + "大小：" + spec.humanSize() + "\n"
              + "存放：" + AppPaths.modelDir().getAbsolutePath() + "\n\n"
              + "支持断点续传，中途关掉下次会接着下。",
                "确认下载", JOptionPane.OK_CANCEL_OPTION);
        if (ans != JOptionPane.OK_OPTION) return;
        startDownload(spec);
    }

    /**
     * The spec is selected before the download begins, so while it runs the status line reports it
     * as not ready together with its size.
     */
    private void startDownload(ModelSpec spec) {
        ModelSpec.select(ctx, spec);
        progress.setVisible(true);
        progress.setValue(0);
        progress.setStringPainted(true);
        progress.setString("准备下载…");
        syncStatus();
        new Thread(() -> {
            StringBuilder err = new StringBuilder();
            boolean ok = AiManager.download(ctx, spec.url, (done, total) -> {
                // An unknown total gives -1, and then only the text updates, not the bar value.
                int pct = total > 0 ? (int)(done * 100 / total) : -1;
                String txt = AiManager.humanSize(done) + " / " + AiManager.humanSize(total);
                SwingUtilities.invokeLater(() -> {
                    if (pct >= 0) progress.setValue(pct);
                    progress.setString(txt);
                });
            }, err);
            SwingUtilities.invokeLater(() -> {
                progress.setVisible(false);
                if (ok) {
                    // The err buffer is printed in both the success and the failure lines, so
                    // whatever AiManager wrote there appears either way.
                    appendRaw("\n[OK] " + spec.displayName + " 下载完成：" + err + "\n\n", GREEN(), false);
                    // startDownload already selected this spec, so switchTo sees no change and
                    // only refreshes the status; the transcript is not reset here.
                    switchTo(spec);
                } else {
                    appendRaw("\n[失败] 下载失败：" + err + "\n\n", RED, false);
                }
                syncStatus();
            });
        }, "ai-download").start();
    }

    /**
     * Acts only when the spec differs by identity from the current selection. It selects first,
     * then unloads any loaded model, clears history and rebuilds the transcript, so welcome
     * describes the new model.
     */
    private void switchTo(ModelSpec spec) {
        boolean changed = ModelSpec.selected(ctx) != spec;
        if (changed) {
            ModelSpec.select(ctx, spec);
            if (AiManager.isLoaded()) AiManager.unload();
            AiManager.clearHistory();
            docClear();
            welcome();
        }
        syncStatus();
    }

    private void showDownloaded() {
        StringBuilder sb = new StringBuilder();
        long total = 0;
        // Sizes are summed over built-in and imported models; a positive size on a model that
        // isn't ready is reported as an unfinished download.
        for (ModelSpec spec : ModelSpec.allWithImported()) {
            long sz = spec.diskUsage(ctx);
            total += sz;
            sb.append(spec.displayName).append(spec.imported ? "   [导入]" : "").append("\n");
            sb.append("  状态: ").append(spec.ready(ctx) ? "已就绪"
                    : (sz > 0 ? "下载未完成" : "未下载")).append("\n");
            sb.append("  占用: ").append(AiManager.humanSize(sz)).append("\n\n");
        }
        sb.append("合计: ").append(AiManager.humanSize(total)).append("\n");
        sb.append("目录: ").append(AppPaths.modelDir().getAbsolutePath());
        Object[] opts = {"删除某个模型", "关闭"};
        // "关闭" is the default button; only choosing the first option opens the delete dialog.
        int c = JOptionPane.showOptionDialog(this, sb.toString(), "本地模型",
                JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
                null, opts, opts[1]);
        if (c == 0) deleteDialog();
    }

    private void deleteDialog() {
        ModelSpec[] specs = ModelSpec.allWithImported();
        // Each label pairs the name with current disk usage. labels[0] is the preselected choice,
        // so this assumes allWithImported returns at least one spec.
        String[] labels = new String[specs.length];
        for (int i = 0; i < specs.length; i++) {
            labels[i] = specs[i].displayName + "  (" + AiManager.humanSize(specs[i].diskUsage(ctx)) + ")";
        }
        Object choice = JOptionPane.showInputDialog(this,
                "要删除哪个模型？\n会连同 .part 续传文件和临时残留一起清掉。",
                "删除模型", JOptionPane.QUESTION_MESSAGE, null, labels, labels[0]);
        if (choice == null) return;
        // The chosen label is mapped back by indexOf, so if two labels were identical the first
        // matching spec would be chosen.
        int idx = java.util.Arrays.asList(labels).indexOf(choice);
        if (idx < 0) return;
        ModelSpec spec = specs[idx];
        long now = spec.diskUsage(ctx);
        // A model with zero disk usage is reported and not offered for confirmation.
        if (now == 0) { JOptionPane.showMessageDialog(this, spec.displayName + " 本地没有文件。"); return; }

        int ok = JOptionPane.showConfirmDialog(this,
                "确认删除 " + spec.displayName + "？\n\n释放 " + AiManager.humanSize(now)
                + (spec.imported ? "\n导入的模型删掉后需要重新导入。" : "\n删除后需重新下载。"),
                "确认删除", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        if (ok != JOptionPane.OK_OPTION) return;

        // deleteLocal 返回没删掉的文件，null 表示全部删除
        String remaining = spec.deleteLocal(ctx);
        // Success requires both a null result and zero remaining disk usage; otherwise the warning
        // line prints remaining, which may be "null" when deleteLocal returned null but files
        // remain.
        if (remaining == null && spec.diskUsage(ctx) == 0) {
            appendRaw("\n已删除 " + spec.displayName + "，释放 " + AiManager.humanSize(now) + "，无残留\n\n", ORANGE, false);
        } else {
            appendRaw("\n[注意] 有文件没删掉：" + remaining + "\n\n", RED, false);
        }
        // The transcript is cleared and rebuilt right after, so the result line above is replaced
        // by the fresh welcome text.
        docClear(); welcome(); syncStatus();
    }

    /**
     * The first matching case wins: no library, then model not ready, busy, loading, loaded, and
     * otherwise "load on first question". A risky model then gets a prefix and red text; an
     * imported one only changes colour.
     */
    private void syncStatus() {
        ModelSpec spec = ModelSpec.selected(ctx);
        String base;
        if (!LlamaBridge.isSupported()) base = "推理库未加载";
        else if (!spec.ready(ctx)) base = "模型未就绪 · " + spec.humanSize();
        else if (busy.get())       base = "正在回答…  ·  " + MemGuard.brief();
        else if (loading)          base = "模型加载中…";
        else if (AiManager.isLoaded()) base = "已就绪 · " + spec.displayName + " · " + MemGuard.brief() + " · 目录 " + AppPaths.describe();
        else base = "待首次提问时加载 · " + spec.displayName + (MemGuard.canProbe() ? " · " + MemGuard.brief() : "");
        // 风险模型额外标红
        if (ModelGuard.isRisky(spec.key)) {
            base = "[风险模型] " + base;
            status.setForeground(Theme.DANGER);
        } else if (spec.imported) {
            status.setForeground(Theme.ACCENT_DARK);
        } else {
            status.setForeground(Theme.TEXT_FAINT);
        }
        status.setText(base);
    }

    private void appendRaw(String s, Color c, boolean bold) {
        // Resetting the marker makes any later redrawAnswer open a new region after this text
        // instead of overwriting it.
        answerStart = -1;   // 新段落：清除流式标记
        SimpleAttributeSet sa = new SimpleAttributeSet();
        StyleConstants.setForeground(sa, c);
        StyleConstants.setBold(sa, bold);
        StyleConstants.setFontFamily(sa, Theme.ui(14).getFamily());
        StyleConstants.setFontSize(sa, 15);
        try {
            doc.insertString(doc.getLength(), s, sa);
            // Moving the caret to the end keeps the scroll pane following the newest text.
            chat.setCaretPosition(doc.getLength());
        } catch (BadLocationException ignore) {}
    }

    private void docClear() {
        // setText("") empties the styled document itself; the marker reset stops redrawAnswer from
        // using an offset past the new end.
        chat.setText("");
        answerStart = -1;
    }

    /**
     * Returns Theme.OK; it is used for the import-success and download-success lines.
     */
    private static Color GREEN() { return Theme.OK; }

    private static void style(JButton b, Color fg, Color bg) {
        b.setForeground(fg);
        b.setBackground(bg);
        b.setFocusPainted(false);
        // The border colour is a brighter shade of the given background, and the font is the
        // button's current font in bold at 12 points.
        b.setBorder(BorderFactory.createLineBorder(bg.brighter(), 1));
        b.setFont(b.getFont().deriveFont(Font.BOLD, 12f));
        b.setOpaque(true);
        b.setCursor(new Cursor(Cursor.HAND_CURSOR));
    }

    /**
     * Returns Theme.ui at the requested size.
     */
    private static Font mono(int size) {
        return Theme.ui(size);
    }
}

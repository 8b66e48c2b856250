/*
 * Launches the desktop window: it builds one Context, hands it to EngineBridge, then builds the UI
 * on the Swing event thread. The UI is a horizontal split with a terminal on the left and an
 * AiPanel on the right. Each Enter in the terminal echoes the typed line with a "$ " prefix and
 * appends every line that EngineBridge.handle returns for it. EngineBridge.init runs on the main
 * thread before invokeLater is called, so the engine is ready before any key press can reach
 * handle.
 */
package com.example.hackersim;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * 桌面版入口：左边终端（EngineBridge），右边 AI 助手面板。
 */
public final class MainFrame {

    private MainFrame() {}

    public static void main(String[] args) {
        Context ctx = new Context();
        EngineBridge.init(ctx);
        SwingUtilities.invokeLater(() -> {
            // The title asks UpdateManager for the current name through the same Context that the
            // engine was given.
            JFrame f = new JFrame("HackerSim " + UpdateManager.currentName(ctx));

            // 终端：输出区 + 输入行，回车执行一行
            JTextArea out = new JTextArea();
            out.setEditable(false);
            out.setBackground(Theme.TERM_BG);
            out.setForeground(Theme.TERM_FG);
            out.setFont(Theme.mono(13));
            JTextField in = new JTextField();
            in.setBackground(Theme.TERM_BG);
            in.setForeground(Theme.TERM_FG);
            in.setCaretColor(Theme.TERM_FG);
            in.setFont(Theme.mono(13));
            in.addActionListener(e -> {
                String line = in.getText();
                // The field is cleared before the engine runs, so it is already empty for the next
                // command even while a slow command's output is being appended.
                in.setText("");
                out.append("$ " + line + "\n");
                for (String s : EngineBridge.handle(line)) out.append(s + "\n");
                // Moving the caret to the document length makes the scroll pane follow the newest
                // output instead of staying at the top.
                out.setCaretPosition(out.getDocument().getLength());
            });
            JPanel term = new JPanel(new BorderLayout());
            term.add(new JScrollPane(out), BorderLayout.CENTER);
            term.add(in, BorderLayout.SOUTH);

            // AI 面板不画底色，垫在 Theme.page() 上
            JPanel ai = Theme.page();
            ai.setLayout(new BorderLayout());
            ai.add(new AiPanel(), BorderLayout.CENTER);

            JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, term, ai);
            // A weight of 0.5 gives each side half of any extra width when the window is resized.
            split.setResizeWeight(0.5);
            f.setContentPane(split);
            f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            // 日志写线程是守护线程，退出前先把排队的行写完
            f.addWindowListener(new WindowAdapter() {
                @Override public void windowClosing(WindowEvent e) { Log.shutdown(); }
            });
            f.setSize(new Dimension(1200, 760));
            // Passing null centers the 1200x760 window on the screen.
            f.setLocationRelativeTo(null);
            f.setVisible(true);
            // Focus is requested after setVisible, because a component that is not yet showing
            // cannot take focus.
            in.requestFocusInWindow();
        });
    }
}

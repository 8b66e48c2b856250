/*
 * Supplies the shared light look for the Swing UI: a fixed palette, font pickers that fall back
 * through candidate families, and paint helpers for cards, page backgrounds, buttons, field
 * frames, icons and borders. Helpers that call quality paint on that copy of the incoming Graphics
 * and dispose it, so their hints and strokes stay off Swing's Graphics. card and frosted instead
 * draw straight onto the Graphics2D they receive and leave its colour, paint and stroke changed.
 * Hover and focus are read at paint time, and listeners repaint whenever they change.
 */
package com.example.hackersim;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * 统一外观（浅色 · 圆角 · 柔和渐变）。
 */
public final class Theme {
    private Theme() {}

    // —— 配色（集中便于统一维护）——
    public static final Color BG          = new Color(243, 244, 247);      // 页面底
    public static final Color SURFACE     = Color.WHITE;                   // 卡片底
    public static final Color FROST       = new Color(255, 255, 255, 215); // 磨砂底
    public static final Color TEXT        = new Color(26, 29, 33);
    public static final Color TEXT_SUB    = new Color(107, 114, 128);
    public static final Color TEXT_FAINT  = new Color(156, 163, 175);
    public static final Color LINE        = new Color(228, 231, 236);
    public static final Color ACCENT      = new Color(14, 165, 164);       // 主色：青绿
    public static final Color ACCENT_DARK = new Color(11, 132, 131);
    public static final Color ACCENT_SOFT = new Color(230, 247, 247);
    public static final Color DANGER      = new Color(220, 53, 69);
    public static final Color WARN        = new Color(217, 119, 6);
    public static final Color OK          = new Color(5, 150, 105);
    public static final Color TERM_BG     = new Color(22, 26, 31);
    public static final Color TERM_BG2    = new Color(29, 34, 40);
    public static final Color TERM_FG     = new Color(215, 222, 231);
    public static final Color TERM_GREEN  = new Color(61, 214, 140);
    public static final Color TERM_CYAN   = new Color(79, 195, 232);
    public static final Color TERM_YELLOW = new Color(232, 193, 107);

    public static final int RADIUS = 12;          // 圆角主尺寸

    // ========== 字体（统一策略）==========
    public static Font mono(int size) {
        // Java resolves an unknown family name to Dialog, so a Dialog family means that candidate
        // is missing and the next is tried; the list ends with the logical Font.MONOSPACED name,
        // so the fallback below is used only if that too reports Dialog.
        for (String n : new String[]{"Cascadia Mono", "Consolas", "JetBrains Mono", "DejaVu Sans Mono", "Courier New", Font.MONOSPACED}) {
            Font f = new Font(n, Font.PLAIN, size);
            if (f.getFamily() != null && !f.getFamily().equalsIgnoreCase("Dialog")) return f;
        }
        return new Font(Font.MONOSPACED, Font.PLAIN, size);
    }

    public static Font ui(int size) { return ui(size, Font.PLAIN); }

    public static Font ui(int size, int style) {
        // 依次尝试候选字体，最后回退 Dialog
        for (String n : new String[]{"Microsoft YaHei UI", "Microsoft YaHei", "PingFang SC", "Noto Sans CJK SC", "Source Han Sans SC", "Segoe UI"}) {
            Font f = new Font(n, style, size);
            // Stricter than mono: the reported family must equal the requested name ignoring case,
            // so a missing font, which comes back as Dialog, fails and the loop moves on.
            if (n.equalsIgnoreCase(f.getFamily())) return f;
        }
        return new Font(Font.DIALOG, style, size);
    }

    // ========== 渲染 ==========
    /** 统一开启高质量渲染 */
    public static Graphics2D quality(Graphics g) {
        // create() returns a separate copy, so these hints never change the Graphics Swing passed
        // in; the caller owns the copy and must dispose it.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,           RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,      RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING,              RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,         RenderingHints.VALUE_STROKE_PURE);
        return g2;
    }

    /** 圆角卡片：带柔和阴影 + 1px 边线 */
    public static void card(Graphics2D g, int x, int y, int w, int h, int radius, Color fill, int shadow) {
        if (shadow > 0) {
            // 多层渐淡阴影模拟（更柔）
            for (int i = shadow; i >= 1; i--) {
                // Layers run from widest to narrowest, with alpha rising as i falls and a floor of
                // 4; for shadow 4, i = 4 gives a = 0.2 and 2.8 truncated to 2, raised to 4, while
                // i = 1 gives 11.
                float a = 1.0f - (float) i / (shadow + 1);
                int alpha = Math.max(4, (int) (a * 0.055f * 255));
                g.setColor(new Color(32, 42, 53, alpha));
                // Each layer widens by i, centred horizontally, with its top moved down by i/2 and
                // its bottom out by 3i/2; for i = 4 it spans y + 2 to y + h + 6, so the shadow
                // shows mainly below.
                g.fillRoundRect(x - i / 2, y - i / 2 + i, w + i, h + i, radius + i, radius + i);
            }
        }
        g.setColor(fill);
        g.fillRoundRect(x, y, w, h, radius, radius);
        // Only nearly opaque fills get the top sheen: SURFACE (255) and FROST (215) qualify; the
        // gradient fades from alpha 120 to 0 over the top 80 px, or the whole height if shorter.
        if (fill.getAlpha() > 200) {
            // 上半部轻渐变亮面（让卡片有玻璃感但不花）
            g.setPaint(new GradientPaint(x, y, new Color(255, 255, 255, 120),
                    x, y + Math.min(h, 80), new Color(255, 255, 255, 0)));
            g.fillRoundRect(x, y, w, h, radius, radius);
        }
        g.setColor(LINE);
        g.setStroke(new BasicStroke(1f));
        g.draw(new java.awt.geom.RoundRectangle2D.Float(x + 0.5f, y + 0.5f, w - 1, h - 1, radius, radius));
    }

    /** 磨砂卡片：半透明白 + 顶部柔光边，模仿"玻璃卡片" */
    public static void frosted(Graphics2D g, int x, int y, int w, int h, int radius) {
        // 底：半透明白 + 顶部高光渐变
        g.setColor(new Color(255, 255, 255, 205));
        g.fillRoundRect(x, y, w, h, radius, radius);
        g.setPaint(new GradientPaint(x, y, new Color(255, 255, 255, 235),
                x, y + h, new Color(246, 248, 251, 175)));
        g.fillRoundRect(x, y, w, h, radius, radius);
        // 顶部一道"亮边"，营造玻璃的反光
        g.setColor(new Color(255, 255, 255, 240));
        g.setStroke(new BasicStroke(1.4f));
        // The highlight is inset by radius / 2 at each end to stay off the rounded corners; with
        // radius 12 it runs from x + 6 to x + w - 6.
        g.drawLine(x + radius / 2, y + 1, x + w - radius / 2, y + 1);
        // 淡边线
        g.setColor(new Color(216, 221, 229));
        g.setStroke(new BasicStroke(1f));
        g.draw(new java.awt.geom.RoundRectangle2D.Float(x + 0.5f, y + 0.5f, w - 1, h - 1, radius, radius));
    }

    /** 淡雅页面底色（加少许渐变，避免一片死灰） */
    public static JPanel page() {
        return new JPanel() {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = quality(g);
                int w = getWidth(), h = getHeight();
                // 底是淡灰；叠两个非常淡的色块作为氛围（左上冷、右下暖）
                g2.setColor(BG);
                g2.fillRect(0, 0, w, h);
                // Cool glow centred at a quarter of the width and a fifth of the height, radius
                // 0.75 of the longer side; for 800 x 600 that is centre (200, 120), radius 600.
                g2.setPaint(new RadialGradientPaint(new Point(Math.max(1, w/4), Math.max(1, h/5)),
                        Math.max(w, h) * 0.75f, new float[]{0, 1},
                        new Color[]{new Color(232, 244, 244, 150), new Color(232, 244, 244, 0)}));
                g2.fillRect(0, 0, w, h);
                // Warm glow toward the lower right: for 800 x 600 the centre is (600, 480) and the
                // radius 560.
                g2.setPaint(new RadialGradientPaint(new Point(Math.max(1, w*3/4), Math.max(1, h*4/5)),
                        Math.max(w, h) * 0.7f, new float[]{0, 1},
                        new Color[]{new Color(246, 241, 232, 120), new Color(246, 241, 232, 0)}));
                g2.fillRect(0, 0, w, h);
                g2.dispose();
            }
        };
    }

    // ========== 组件 ==========
    public static JButton primary(String text) { return flat(text, ACCENT, Color.WHITE, ACCENT_DARK); }
    public static JButton secondary(String text) { return flat(text, SURFACE, TEXT, new Color(240, 242, 245)); }
    public static JButton danger(String text) { return flat(text, new Color(254, 242, 242), DANGER, new Color(253, 228, 228)); }

    private static JButton flat(String text, Color bg, Color fg, Color hover) {
        JButton b = new JButton(text) {
            // Set by the mouse listener and read only in paintComponent; each change calls repaint
            // so the face colour follows the pointer.
            private boolean over = false;
            { addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { over = true; repaint(); }
                @Override public void mouseExited(MouseEvent e) { over = false; repaint(); }
            }); }
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = quality(g);
                int w = getWidth(), h = getHeight();
                // Pressed wins over hover, which wins over resting; pressed uses a darker hover
                // colour, and off drops face and shadow by one pixel.
                Color c = getModel().isPressed() ? hover.darker() : (over ? hover : bg);
                int off = getModel().isPressed() ? 1 : 0;
                // 柔和阴影
                g2.setColor(new Color(32, 42, 53, 26));
                // Shadow is drawn first and one pixel lower than the face's bottom, so only that
                // thin strip shows once the face is painted.
                g2.fillRoundRect(1, 2 + off, w - 2, h - 3, 10, 10);
                g2.setColor(c);
                g2.fillRoundRect(0, 0 + off, w - 1, h - 2, 10, 10);
                // Only very light faces get an outline: secondary (white) and danger (254, 242,
                // 242) pass, primary's teal does not.
                if (bg.getRed() > 240 && bg.getGreen() > 240) { // 白按钮加线
                    g2.setColor(LINE);
                    g2.drawRoundRect(0, 0 + off, w - 2, h - 3, 10, 10);
                }
                g2.dispose();
                // Runs on the original Graphics after the custom face; with content-area filling
                // turned off below, the look-and-feel draws just the label on top.
                super.paintComponent(g);
            }
            @Override public void setForeground(Color fg) { super.setForeground(fg); }
        };
        b.setForeground(fg);
        b.setContentAreaFilled(false);
        b.setFocusPainted(false);
        b.setBorderPainted(false);
        b.setOpaque(false);
        b.setBorder(new EmptyBorder(8, 16, 8, 16));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        b.setFont(ui(13, Font.PLAIN));
        return b;
    }

    /** 统一输入框样式 */
    public static void styleField(JTextField f) {
        f.setOpaque(false);
        f.setForeground(TEXT);
        f.setCaretColor(ACCENT);
        f.setFont(ui(14));
        f.setBorder(new EmptyBorder(10, 14, 10, 14));
    }

    /** 输入框外包目：圆角边 + 焦点高亮 */
    public static JPanel fieldWrap(JComponent field) {
        JPanel p = new JPanel(new BorderLayout()) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = quality(g);
                int w = getWidth(), h = getHeight();
                g2.setColor(Color.WHITE);
                // Fill uses w - 1 and h - 1 while the outline uses w - 2 and h - 2, keeping the
                // up-to-1.6px stroke within the panel.
                g2.fillRoundRect(0, 0, w - 1, h - 1, 10, 10);
                // Focus is read at paint time; the focus listener below repaints on each change.
                boolean focus = field.isFocusOwner();
                g2.setColor(focus ? ACCENT : LINE);
                g2.setStroke(new BasicStroke(focus ? 1.6f : 1f));
                g2.drawRoundRect(0, 0, w - 2, h - 2, 10, 10);
                g2.dispose();
            }
        };
        p.setOpaque(false);
        p.add(field, BorderLayout.CENTER);
        // 焦点变化时重画外框，高亮才跟得上
        field.addFocusListener(new FocusAdapter() {
            @Override public void focusGained(FocusEvent e) { p.repaint(); }
            @Override public void focusLost(FocusEvent e) { p.repaint(); }
        });
        return p;
    }

    // ========== 图标（轻量矢量）==========
    public static Icon iconTerminal(int size, Color c) {
        return new Icon() {
            @Override public int getIconWidth() { return size; }
            @Override public int getIconHeight() { return size; }
            @Override public void paintIcon(Component cp, Graphics g, int x, int y) {
                Graphics2D g2 = quality(g);
                g2.translate(x, y);
                g2.setColor(c);
                g2.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2.drawRoundRect(1, 3, size - 3, size - 7, 4, 4);
                // ">" 提示符
                int px = size / 4, py = size / 2;
                // For size 20: px = 5, py = 10, size/7 = 2, size/6 = 3, so the chevron runs (5, 8)
                // to (8, 10) to (5, 12) and the cursor below from x 12 to 15 at y 12.
                g2.drawLine(px, py - size / 7, px + size / 6, py);
                g2.drawLine(px + size / 6, py, px, py + size / 7);
                // "_" 光标
                g2.drawLine(size / 2 + 2, py + size / 7, size - size / 4, py + size / 7);
                g2.dispose();
            }
        };
    }

    public static Icon iconChat(int size, Color c) {
        return new Icon() {
            @Override public int getIconWidth() { return size; }
            @Override public int getIconHeight() { return size; }
            @Override public void paintIcon(Component cp, Graphics g, int x, int y) {
                Graphics2D g2 = quality(g);
                g2.translate(x, y);
                g2.setColor(c);
                g2.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // 气泡
                int bw = size - 4, bh = size - 8;
                // For size 20 the bubble is 16 x 12 at (1, 2), so its bottom edge is y 14, the bh
                // + 2 where the tail lines start and end.
                g2.drawRoundRect(1, 2, bw, bh, 6, 6);
                // 尾巴
                g2.drawLine(size / 3, bh + 2, size / 3 + 2, size - 2);
                g2.drawLine(size / 3 + 2, size - 2, size / 2 + 2, bh + 2);
                // 三个点
                g2.fillOval(size / 2 - 6, size / 2 - 1, 2, 2);
                g2.fillOval(size / 2 - 1, size / 2 - 1, 2, 2);
                g2.fillOval(size / 2 + 4, size / 2 - 1, 2, 2);
                g2.dispose();
            }
        };
    }

    // ========== 通用辅助 ==========
    /** 通用圆角边框 */
    public static javax.swing.border.Border roundBorder(int radius, Color line) {
        return new javax.swing.border.AbstractBorder() {
            @Override public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
                Graphics2D g2 = quality(g);
                g2.setColor(line);
                // w - 1 and h - 1 keep the line inside the component; the 1px insets reserve that
                // room on every side.
                g2.drawRoundRect(x, y, w - 1, h - 1, radius, radius);
                g2.dispose();
            }
            @Override public Insets getBorderInsets(Component c) { return new Insets(1,1,1,1); }
        };
    }

    /** 去掉组件背景，并换成无内边距的空边框 */
    public static void clipRound(JComponent c, int r) {
        c.setOpaque(false);
        c.setBorder(new javax.swing.border.AbstractBorder() {
            @Override public Insets getBorderInsets(Component cp) { return new Insets(0,0,0,0); }
        });
    }

    /** 软阴影预生成块 */
    public static BufferedImage softShadow(int w, int h, int r) {
        // Unpainted ARGB pixels stay transparent, so only the block shows when drawn; for 100 x 60
        // it is 96 x 55 at (2, 3), black at alpha 30.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = quality(img.getGraphics());
        g.setColor(new Color(0, 0, 0, 30));
        g.fillRoundRect(2, 3, w - 4, h - 5, r, r);
        g.dispose();
        return img;
    }
}

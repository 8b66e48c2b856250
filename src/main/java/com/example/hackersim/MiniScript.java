package com.example.hackersim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * MiniScript —— 一个极小的、安全的 Python 脚本执行器。
 *
 * 只解释/模拟脚本外观（print / f-string / for / 字符串拼接 /
 * stdout.write / sleep / 变量赋值），不调用真实进程。
 *
 * 支持的子集：
 *
 *   name = "value"               字符串变量
 *   x = 1                        数字变量
 *   print(expr1 + expr2 + ...)   打印（+ 拼字符串）
 *   for i in range(N): stmt      单行循环（上限 200 次）
 *   sys.stdout.write(...)        写入当前行，含 \r 时覆盖当前行
 *   time.sleep(x) / sleep(x)     记录为一个 SLEEP 指令返回给调用方
 *   f"..."                       f-string 插值 {var}
 *   字符串转义                   \n \t \r \\ \" \' 以及八进制 \NNN
 *   random.uniform(a, b)         返回伪随机数
 *
 * 返回值：执行产生的屏幕输出文本（用 \n 连接）。
 * 解释失败 → 返回 null。
 *
 * 安全：只操作字符串和数字，不 Runtime.exec、不读写文件——无副作用。
 */
public final class MiniScript {

    private MiniScript() {}

    private static final Random RND = new Random();

    /**
     * 执行一段 Python 脚本，返回屏幕输出文本（每行 \n 结尾）。
     * 脚本为空或执行失败 → 返回 null。
     */
    public static String execute(String script) {
        if (script == null || script.isEmpty()) return null;
        try {
            return new Interp(script).run();
        } catch (Throwable t) {
            return null;
        }
    }

    // ================= 内部解释器 =================

    private static final class Interp {
        private final String src;
        private final Map<String, String> vars = new HashMap<>();
        private final List<String> out = new ArrayList<>();
        private StringBuilder curLine = new StringBuilder();
        private boolean crPending = false;   // 上次 write 以 \r 结尾，光标已回到行首

        Interp(String src) {
            this.src = src;
        }

        String run() {
            // 先收集所有 k=v 赋值
            collectVars();
            // 按换行/分号切成语句逐条执行
            List<String> stmts = splitStatements(src);
            for (String stmt : stmts) {
                execStatement(stmt);
            }
            flushLine();
            StringBuilder sb = new StringBuilder();
            for (String l : out) sb.append(l).append("\n");
            return sb.toString();
        }

        private void collectVars() {
            // 匹配 k = 字符串 / k = 数字（按语句切，引号内的分号不切）
            List<String> lines = splitStatements(src);
            for (String raw : lines) {
                String line = raw.trim();
                int eq = line.indexOf('=');
                if (eq <= 0) continue;
                String name = line.substring(0, eq).trim();
                if (!name.matches("[A-Za-z_][A-Za-z0-9_]*")) continue;
                String val = line.substring(eq + 1).trim();
                if (val.startsWith("\"") || val.startsWith("'")) {
                    vars.put(name, unquote(val));
                } else if (val.matches("-?[0-9]+(\\.[0-9]+)?")) {
                    vars.put(name, val);
                }
            }
        }

        private void execStatement(String stmt) {
            String s = stmt.trim();
            if (s.isEmpty()) return;
            // for 循环（单行：for i in range(N): stmt）
            if (s.startsWith("for ")) {
                int colon = s.indexOf(':');
                String head = colon >= 0 ? s.substring(0, colon) : s;
                String bodyStr = colon >= 0 ? s.substring(colon + 1) : "";
                int n = parseRange(head);
                if (n < 0) return;
                // 循环变量：for 与 in 之间的名字，从 range 的起点开始计数
                String var = head.substring(4, Math.max(4, head.indexOf(" in "))).trim();
                int from = head.contains(",") ? (int) evalNum(head.substring(head.indexOf("range(") + 6, head.indexOf(','))) : 0;
                List<String> bodyStmts = splitStatements(bodyStr);
                for (int i = 0; i < n; i++) {
                    vars.put(var, String.valueOf(from + i));
                    for (String bs : bodyStmts) {
                        execStatement(subst(bs));
                    }
                }
                return;
            }
            // print(...)
            if (s.startsWith("print")) {
                int lp = s.indexOf('(');
                int rp = s.lastIndexOf(')');
                if (lp >= 0 && rp > lp) {
                    String inner = s.substring(lp + 1, rp);
                    print(evalArgs(inner));
                } else {
                    print("");
                }
                return;
            }
            // sys.stdout.write(...)
            if (s.contains("stdout.write")) {
                int lp = s.indexOf('(');
                int rp = s.lastIndexOf(')');
                if (lp >= 0 && rp > lp) {
                    String inner = s.substring(lp + 1, rp);
                    write(evalArgs(inner));
                }
                return;
            }
            // time.sleep / sleep → 记录一个停顿标记
            if (s.startsWith("time.sleep") || s.contains("sleep(")) {
                flushLine();             // 先把已写的半行落下，停顿才在它之后
                out.add("\u0002SLEEP");  // 特殊控制行
                return;
            }
            // 其它语句：忽略（变量赋值已在 collectVars 处理）
        }

        private int parseRange(String head) {
            int i = head.indexOf("range(");
            if (i < 0) return -1;
            int j = head.indexOf(')', i);
            if (j < 0) return -1;
            String inner = head.substring(i + 6, j).trim();
            try {
                if (inner.contains(",")) {
                    String[] p = inner.split(",");
                    int a = (int) evalNum(p[0].trim());
                    int b = (int) evalNum(p[1].trim());
                    return Math.max(0, Math.min(b - a, 200));
                }
                int n = (int) evalNum(inner);
                return Math.max(0, Math.min(n, 200));
            } catch (Exception e) {
                return -1;
            }
        }

        /** 求值 print() / write() 里的参数：按顶层 + 分割后逐段求值拼接。 */
        private String evalArgs(String inner) {
            inner = inner.trim();
            if (inner.isEmpty()) return "";
            // 按顶层 + 分割（字符串里的 + 不算）
            List<String> parts = splitTopLevel(inner, '+');
            StringBuilder sb = new StringBuilder();
            for (String p : parts) {
                sb.append(evalPart(p.trim()));
            }
            return sb.toString();
        }

        private String evalPart(String t) {
            if (t.isEmpty()) return "";
            if (t.startsWith("\"") || t.startsWith("'")) {
                return unquote(t);
            }
            if (t.startsWith("f\"") || t.startsWith("f'")) {
                // f-string：{var}
                return subst(unquote(t.substring(1)));
            }
            if (t.contains("\"") || t.contains("'")) {
                return subst(unquote(t));
            }
            // 变量名
            if (vars.containsKey(t)) return vars.get(t);
            // random.uniform(a, b) → 返回随机数
            if (t.startsWith("random.uniform")) {
                try {
                    String body = t.substring(t.indexOf('(') + 1, t.indexOf(')'));
                    String[] ab = body.split(",");
                    double a = Double.parseDouble(ab[0].trim());
                    double b = Double.parseDouble(ab[1].trim());
                    double v = a + (b - a) * RND.nextDouble();
                    return String.format(Locale.US, "%.1f", v);
                } catch (Exception e) {
                    return "0.1";
                }
            }
            // 纯数字
            if (t.matches("-?[0-9]+(\\.[0-9]+)?")) return t;
            return t;
        }

        private String subst(String s) {
            if (s == null) return "";
            String r = s;
            for (Map.Entry<String, String> e : vars.entrySet()) {
                r = r.replace("{" + e.getKey() + "}", e.getValue());
            }
            return r;
        }

        // ---- 输出原语 ----

        private void print(String s) {
            if (crPending) { curLine.setLength(0); crPending = false; }
            curLine.append(s);
            out.add(curLine.toString());
            curLine = new StringBuilder();
        }

        private void write(String s) {
            // sys.stdout.write(x + "\r") → 覆盖当前行：把 \r 后的内容替换
            if (crPending) { curLine.setLength(0); crPending = false; }
            int cr = s.lastIndexOf('\r');
            if (cr >= 0) {
                String after = s.substring(cr + 1);
                // \r 在末尾：\r 前那段仍是当前行，下一次输出再从行首覆盖它
                crPending = after.isEmpty();
                if (crPending) { int prev = s.lastIndexOf('\r', cr - 1); after = (prev < 0 ? curLine.toString() : "") + s.substring(prev + 1, cr); }
                curLine = new StringBuilder(after);
                // 不立刻入 out，等 print、停顿或脚本结束把它落进去
            } else {
                curLine.append(s);
            }
        }

        private void flushLine() {
            if (curLine.length() > 0) {
                out.add(curLine.toString());
                curLine = new StringBuilder();
            }
        }

        // ---- 小工具 ----

        private double evalNum(String s) {
            if (s == null) return 0;
            s = s.trim();
            if (vars.containsKey(s)) s = vars.get(s);
            try { return Double.parseDouble(s); } catch (Exception e) { return 0; }
        }

        private String unquote(String raw) {
            String s = raw.trim();
            if (s.length() >= 2) {
                char a = s.charAt(0), b = s.charAt(s.length() - 1);
                if ((a == '"' && b == '"') || (a == '\'' && b == '\'')) {
                    s = s.substring(1, s.length() - 1);
                }
            }
            // 反转义
            return unescape(s);
        }

        private String unescape(String s) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '\\' && i + 1 < s.length()) {
                    char n = s.charAt(i + 1);
                    if (n >= '0' && n <= '7') {
                        // 八进制转义 \NNN —— \033 → ESC(\x1B)，\007 → 响铃，等。
                        int j = i + 1;
                        StringBuilder oct = new StringBuilder();
                        while (j < s.length() && oct.length() < 3 && s.charAt(j) >= '0' && s.charAt(j) <= '7') {
                            oct.append(s.charAt(j));
                            j++;
                        }
                        if (oct.length() > 0) {
                            try {
                                int code = Integer.parseInt(oct.toString(), 8);
                                sb.append((char) code);
                                i = j - 1; // 跳过已消费的数字
                                continue;
                            } catch (Exception ignore) {}
                        }
                    }
                    switch (n) {
                        case 'n': sb.append('\n'); i++; break;
                        case 't': sb.append('\t'); i++; break;
                        case 'r': sb.append('\r'); i++; break;
                        case '\\': sb.append('\\'); i++; break;
                        case '"': sb.append('"'); i++; break;
                        case '\'': sb.append('\''); i++; break;
                        default: sb.append(c);
                    }
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        private List<String> splitTopLevel(String s, char sep) {
            List<String> res = new ArrayList<>();
            StringBuilder cur = new StringBuilder();
            boolean inQ = false, inDQ = false;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // 引号内的转义字符原样带过，\" 不切换引号状态
                if (c == '\\' && (inQ || inDQ) && i + 1 < s.length()) { cur.append(c).append(s.charAt(++i)); continue; }
                if (c == '\'' && !inDQ) inQ = !inQ;
                else if (c == '"' && !inQ) inDQ = !inDQ;
                if (c == sep && !inQ && !inDQ) {
                    res.add(cur.toString());
                    cur = new StringBuilder();
                } else {
                    cur.append(c);
                }
            }
            res.add(cur.toString());
            return res;
        }

        private List<String> splitStatements(String s) {
            // 按换行、分号切（引号内不切），丢弃空段
            List<String> res = new ArrayList<>();
            StringBuilder cur = new StringBuilder();
            boolean inQ = false, inDQ = false;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '\\' && (inQ || inDQ) && i + 1 < s.length()) { cur.append(c).append(s.charAt(++i)); continue; }
                if (c == '\'' && !inDQ) inQ = !inQ;
                else if (c == '"' && !inQ) inDQ = !inDQ;
                if ((c == ';' || c == '\n') && !inQ && !inDQ) {
                    if (cur.length() > 0) res.add(cur.toString());
                    cur = new StringBuilder();
                } else {
                    cur.append(c);
                }
            }
            if (cur.length() > 0) res.add(cur.toString());
            return res;
        }
    }
}

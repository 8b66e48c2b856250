/*
 * Guesses a source snippet's language from substring and keyword checks, then turns it into a flat
 * list of IR nodes. detect tests the languages in a fixed order and the first hit wins. parse
 * sends the C-like languages to one line-by-line parser, sends Bash to its own parser, and wraps
 * SQL, HTML and assembly as Exec nodes. If, While and For nodes are created with empty bodies, and
 * the lines that follow them are added as siblings in the same list.
 */
package com.example.hackersim;

/**
 * 把各类代码（Java/JS/Python/Bash/C/SQL/HTML/ASM）识别并
 * 解析成 IR 列表。简化版（用字符串查找近似）。
 */
public final class Decoder {

    /**
     * The constructor is package-private, so only classes in this package can subclass IR.
     */
    public static abstract class IR {
        IR() {}
    }

    public static final class Print extends IR {
        public final String text;
        public Print(String text) { this.text = text; }
    }

    public static final class Assign extends IR {
        public final String name;
        public final String expr;
        public Assign(String name, String expr) { this.name = name; this.expr = expr; }
    }

    public static final class Arith extends IR {
        public final String name;
        public final String op;
        public final String expr;
        public Arith(String name, String op, String expr) { this.name = name; this.op = op; this.expr = expr; }
    }

    public static final class Sleep extends IR {
        public final String ms;
        public Sleep(String ms) { this.ms = ms; }
    }

    public static final class If extends IR {
        /**
         * parseCStyle always sets this to "true", and the body list stays empty.
         */
        public final String cond;
        public final java.util.List<IR> body;
        public If(String cond, java.util.List<IR> body) { this.cond = cond; this.body = body; }
    }

    public static final class While extends IR {
        public final String cond;
        public final java.util.List<IR> body;
        public While(String cond, java.util.List<IR> body) { this.cond = cond; this.body = body; }
    }

    public static final class For extends IR {
        public final java.util.List<IR> body;
        public For(java.util.List<IR> body) { this.body = body; }
    }

    public static final class Call extends IR {
        public final String name;
        public final String args;
        public Call(String name, String args) { this.name = name; this.args = args; }
    }

    public static final class Exec extends IR {
        public final String type;  // "bash","sql","html","asm"
        public final String cmd;
        public Exec(String type, String cmd) { this.type = type; this.cmd = cmd; }
    }

    /**
     * A single shared instance; the private constructor prevents any others.
     */
    public static final class Return extends IR { public static final Return INSTANCE = new Return(); private Return() {} }

    /** 识别语言 */
    public enum Lang { JAVA, JS, PYTHON, BASH, C, SQL, HTML, ASM, UNKNOWN }

    /**
     * The order decides ties: "const x = 1; printf(x)" is reported as JS because the JS check runs
     * before the C check.
     */
    public Lang detect(String src) {
        if (src.contains("System.out.println") || src.contains("public class")) return Lang.JAVA;
        if (src.contains("console.log") || src.contains("let ") || src.contains("const ") || src.contains("function ")) return Lang.JS;
        // Python needs both print( and a colon, and no semicolon anywhere in the source, so a
        // single ";" rules it out.
        if (src.contains("print(") && src.contains(":") && !src.contains(";")) return Lang.PYTHON;
        if (src.contains("#!/bin/bash") || (src.contains("echo ") && src.contains("$")) || src.contains("chmod")) return Lang.BASH;
        if (src.contains("#include") || src.contains("int main") || src.contains("printf(")) return Lang.C;
        // Only upper-case keywords between word boundaries count, so "select" and "SELECTED" do
        // not match.
        if (SQL_KEYWORD.matcher(src).find()) return Lang.SQL;
        if (src.contains("<html") || src.contains("<div") || src.contains("<script")) return Lang.HTML;
        if (src.contains("MOV ") || src.contains("JMP ") || src.contains("AX,")) return Lang.ASM;
        return Lang.UNKNOWN;
    }

    private static final java.util.regex.Pattern SQL_KEYWORD =
        java.util.regex.Pattern.compile("\\b(SELECT|INSERT|UPDATE|DELETE|CREATE|DROP)\\b");

    /** Simple tokeniser */
    private java.util.List<String> tokens(String src) {
        // Splits on whitespace, before the punctuation { } ( ) ; , and at word boundaries, so
        // "f(x);" becomes f, (, x, ), ;.
        String[] parts = src.split("\\s+|(?=[{}();,])|\\b");
        java.util.List<String> list = new java.util.ArrayList<>();
        for (String p : parts) if (!p.trim().isEmpty() && !p.equals("\n")) list.add(p);
        return list;
    }

    /**
     * Unknown sources keep every non-blank line untrimmed as a Print, whereas ASM lines are
     * trimmed into Exec nodes.
     */
    public java.util.List<IR> parse(String src) {
        Lang lang = detect(src);
        java.util.List<IR> ir = new java.util.ArrayList<>();
        switch (lang) {
            case JAVA:
            case JS:
            case PYTHON:
            case C:
                parseCStyle(src, ir);
                break;
            case BASH:
                parseBash(src, ir);
                break;
            case SQL:
                ir.add(new Exec("sql", src.trim()));
                break;
            case HTML:
                ir.add(new Exec("html", src.trim()));
                break;
            case ASM:
                for (String line : src.split("\n")) {
                    if (!line.trim().isEmpty()) ir.add(new Exec("asm", line.trim()));
                }
                break;
            case UNKNOWN:
            default:
                for (String line : src.split("\n")) {
                    if (!line.trim().isEmpty()) ir.add(new Print(line));
                }
                break;
        }
        return ir;
    }

    private void parseCStyle(String src, java.util.List<IR> ir) {
        String[] lines = src.split("\n");
        for (String line : lines) {
            String ln = line.trim();
            // The print check runs first, so "let y = print(x)" becomes a Print. The text kept
            // lies between the first "(" and the last ")": console.log("a(b)"); gives "a(b)".
            if (ln.contains("console.log(") || ln.contains("System.out.println(") || ln.contains("print(")) {
                String inner = substringBeforeLast(substringAfter(ln, "("), ")").trim();
                ir.add(new Print(inner));
            } else if (ln.startsWith("let ") || ln.startsWith("const ") || ln.startsWith("var ")) {
                String rest = substringAfter(ln, " ").trim();
                String nm = substringBefore(rest, "=").trim();
                String expr = substringAfter(rest, "=").trim();
                if (expr.endsWith(";")) expr = expr.substring(0, expr.length() - 1);
                ir.add(new Assign(nm, expr));
            } else if (ln.contains("sleep(") || ln.contains("setTimeout(")) {
                // The whole argument text is kept, so setTimeout(f, 100) gives "f, 100".
                String ms = substringBeforeLast(substringAfter(ln, "("), ")").trim();
                ir.add(new Sleep(ms));
            } else if (ln.startsWith("if")) {
                ir.add(new If("true", new java.util.ArrayList<>()));
            } else if (ln.startsWith("while")) {
                ir.add(new While("true", new java.util.ArrayList<>()));
            } else if (ln.startsWith("for")) {
                ir.add(new For(new java.util.ArrayList<>()));
            } else if (!ln.isEmpty() && !ln.startsWith("//")) {
                // Lines with no "=", such as a closing "}", fall through and become Print nodes.
                if (ln.contains("=") && !ln.startsWith("let") && !ln.startsWith("const")) {
                    String[] sides = ln.split("=", 2);
                    String nm = sides[0].trim();
                    String expr = (sides.length > 1) ? sides[1].trim() : "";
                    if (nm.endsWith(";")) nm = nm.substring(0, nm.length() - 1);
                    if (expr.endsWith(";")) expr = expr.substring(0, expr.length() - 1);
                    ir.add(new Assign(nm, expr));
                } else {
                    ir.add(new Print(ln));
                }
            }
        }
    }

    private void parseBash(String src, java.util.List<IR> ir) {
        String[] lines = src.split("\n");
        for (String line : lines) {
            String ln = line.trim();
            // Lines starting with "#", including the #!/bin/bash line, are skipped.
            if (ln.isEmpty() || ln.startsWith("#")) continue;
            // The first space-separated word picks the case, so "echo" must be followed by a
            // single space to match.
            switch (ln.split(" ")[0]) {
                case "echo":
                    // Everything after the first "echo" is kept, quotes included: echo "hi" gives
                    // "hi" in quotes.
                    ir.add(new Print(substringAfter(ln, "echo").trim()));
                    break;
                case "sleep":
                    String[] args = ln.split(" ");
                    // bash's sleep takes seconds and Sleep holds milliseconds, so a number is
                    // converted. A bare sleep is 1 second; any other argument stays a string.
                    String sec = args.length > 1 ? args[1] : "1";
                    // For example "sleep 0.5" gives 500 and "sleep 0.0015" is truncated to 1,
                    // while "sleep 2s" fails the pattern and is kept as "2s".
                    ir.add(new Sleep(sec.matches("[0-9]+(\\.[0-9]+)?") ? String.valueOf((long) (Double.parseDouble(sec) * 1000)) : sec));
                    break;
                default:
                    // Any other command, such as chmod, is passed on whole as a bash Exec.
                    ir.add(new Exec("bash", ln));
                    break;
            }
        }
    }

    // ---------- string helpers ----------
    private static String substringAfter(String s, String sep) {
        // When the separator is missing, the whole string comes back, e.g. substringAfter("abc",
        // "(") gives "abc".
        int idx = s.indexOf(sep);
        return idx < 0 ? s : s.substring(idx + sep.length());
    }
    private static String substringBefore(String s, String sep) {
        int idx = s.indexOf(sep);
        return idx < 0 ? s : s.substring(0, idx);
    }
    private static String substringBeforeLast(String s, String sep) {
        int idx = s.lastIndexOf(sep);
        return idx < 0 ? s : s.substring(0, idx);
    }
}

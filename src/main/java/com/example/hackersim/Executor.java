/*
 * Runs a small simulated shell and script language, with canned output, against one in-memory
 * Sandbox that keeps its state for the executor's lifetime. execute walks a list of Decoder IR
 * nodes through step, which nests into If, While and For bodies. Each node turns expressions into
 * text with resolve, eval and cond, or forwards commands to shell and bash. Every printed line
 * goes through out, which appends it to the sandbox output and then sleeps. Variables, files and
 * processes carry over between calls, but the output list is cleared at the start of each execute
 * or executeBash.
 */
package com.example.hackersim;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Executor {

    /**
     * LinkedHashMap keeps insertion order, so ps lists processes in the order they were added and
     * vars iterate predictably.
     */
    public static final class Sandbox {
        public final Map<String, String> vars    = new LinkedHashMap<>();
        public final Map<String, String> fs      = new LinkedHashMap<>();
        public final List<String>        output  = new ArrayList<>();
        public boolean running = true;
        public final Map<Integer, String> procs = new LinkedHashMap<>();

        /**
         * Seeds environment variables, three file contents and one process. Package-private, so
         * only code in this package can build one.
         */
        Sandbox() {
            vars.put("HOME", "/root"); vars.put("USER", "root");
            vars.put("HOST", "dragon"); vars.put("PATH", "/bin:/usr/bin:/sbin");
            vars.put("SHELL", "/bin/bash"); vars.put("PWD", "/root");
            fs.put("/etc/passwd", "root:x:0:0:root:/root:/bin/bash\ndragon:x:1000:1000::/home/dragon:/bin/bash");
            fs.put("/etc/hostname", "dragon");
            fs.put("/proc/cpuinfo", "model name\t: Dragon-8 Core\nflags\t\t: aes avx2 sse4_2");
            procs.put(1001, "dragonshell");
        }
    }

    private final Sandbox sandbox = new Sandbox();
    /**
     * Used both as the sleep after every output line and as a switch for the pause cap: 3000 ms
     * when positive, 60 ms otherwise.
     */
    private final int lineDelayMs;

    public Executor(int lineDelayMs) { this.lineDelayMs = lineDelayMs; }

    /**
     * Stops before the next node once running is false. It returns a new list, so later runs,
     * which clear the shared output, do not change what a caller already holds.
     */
    public List<String> execute(List<Decoder.IR> nodes) {
        sandbox.output.clear();
        for (Decoder.IR n : nodes) { if (!sandbox.running) break; step(n); }
        return new ArrayList<>(sandbox.output);
    }

    public List<String> executeSource(String src) {
        return execute(new Decoder().parse(src));
    }

    /**
     * Trimming matters because bash picks the command by the text before the first space, so a
     * leading space would yield an empty command word.
     */
    public List<String> executeBash(String cmd) {
        sandbox.output.clear();
        bash(cmd.trim());
        return new ArrayList<>(sandbox.output);
    }

    private void step(Decoder.IR node) {
        if (node instanceof Decoder.Print p) {
            out(resolve(p.text));
        } else if (node instanceof Decoder.Assign a) {
            String v = resolve(a.expr); sandbox.vars.put(a.name, v); out(a.name + " = " + v);
        } else if (node instanceof Decoder.Arith ar) {
            // The result is formatted as a double, so x = 2+3 stores "5.0". Here resolve already
            // evaluates the digits-only text and eval re-parses "5.0".
            String r = String.valueOf(eval(resolve(ar.expr)));
            sandbox.vars.put(ar.name, r); out(ar.name + " = " + r);
        } else if (node instanceof Decoder.Sleep s) {
            // 提取纯数字
            String ms = resolve(s.ms).replaceAll("[^0-9]","");
            // Only digits are kept, so "1.5s" becomes 15 ms. Text with no digits waits 1000 ms,
            // still subject to pause's cap.
            pause(ms.isEmpty() ? 1000 : Long.parseLong(ms));
        } else if (node instanceof Decoder.If i) {
            // There is no else branch; a false condition simply skips the body.
            if (cond(i.cond)) for (Decoder.IR ch : i.body) step(ch);
        } else if (node instanceof Decoder.While w) {
            // The counter stops the loop after 1000 passes even if the condition stays true.
            // running is checked only between passes, not between body nodes.
            int it=0;
            while (cond(w.cond) && sandbox.running && it++<1000) for (Decoder.IR ch : w.body) step(ch);
        } else if (node instanceof Decoder.For f) {
            // Only the body is used: it runs exactly ten times with i set to "0" through "9", and
            // i is left as "9" afterwards.
            for (int it=0;it<10;it++) { sandbox.vars.put("i",String.valueOf(it)); for (Decoder.IR ch:f.body) step(ch); }
        } else if (node instanceof Decoder.Call c) {
            out("[函数] "+c.name+"("+resolve(c.args)+")");
        } else if (node instanceof Decoder.Exec e) {
            shell(e.type, e.cmd);
        } else if (node instanceof Decoder.Return) {
            sandbox.running = false;
        }
    }

    /**
     * Every line costs lineDelayMs, so a script's run time grows with the number of lines it
     * prints.
     */
    private void out(String t) {
        sandbox.output.add(t);
        pause(lineDelayMs);
    }

    /** 真实等待：lineDelayMs>0 时最长 3000ms，否则最长 60ms */
    private void pause(long ms) {
        long actual = (lineDelayMs > 0) ? Math.min(ms, 3000) : Math.min(ms, 60);
        if (actual <= 0) return;
        // The interrupt flag is restored, so the caller can still see the interruption after the
        // sleep ends early.
        try { Thread.sleep(actual); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }

    /**
     * Tried in this order: quoted literal, variable name, '+' concatenation, then digits-only
     * arithmetic. Anything else comes back unchanged. With name = "Bob", the expression name + "!"
     * has parts name and "!", both accepted, giving "Bob!". In concatenation a single-quoted part
     * is not accepted, so the whole expression falls through.
     */
    private String resolve(String expr) {
        expr = expr.trim();
        if ((expr.startsWith("\"") && expr.endsWith("\"") && expr.length()>=2) ||
            (expr.startsWith("'")  && expr.endsWith("'")  && expr.length()>=2))
            return expr.substring(1, expr.length()-1);
        if (sandbox.vars.containsKey(expr)) return sandbox.vars.get(expr);
        if (expr.contains("+")) {
            String[] p = expr.split("\\+");
            boolean all=true;
            for (String x : p) {
                String xt = x.trim();
                if (!sandbox.vars.containsKey(xt) && !(xt.startsWith("\"") && xt.endsWith("\"") && xt.length()>=2)) {
                    all=false; break;
                }
            }
            if (all) { StringBuilder sb=new StringBuilder(); for (String x:p) sb.append(resolve(x.trim())); return sb.toString(); }
        }
        // The character class has no letters and no '.', so text like "1.5+2" or "x*2" is returned
        // unevaluated.
        if (expr.matches("^[\\d\\s+\\-*/()]+$")) {
            try { return String.valueOf(eval(expr)); } catch (Exception ignored) {}
        }
        return expr;
    }

    /**
     * Collapses the innermost parentheses first and substitutes the value back in. "(1+2)*3"
     * becomes "3.0*3" and then 9.0. If a "(" has no matching ")", the loop stops and the leftover
     * text goes to evalNoParen.
     */
    private double eval(String expr) {
        int start=0, end=0; double innerVal=0;
        while (expr.contains("(")) {
            start=expr.lastIndexOf("("); end=expr.indexOf(")",start);
            if (end==-1) break;
            innerVal=evalNoParen(expr.substring(start+1,end));
            expr=expr.substring(0,start)+innerVal+expr.substring(end+1);
        }
        return evalNoParen(expr);
    }

    private double evalNoParen(String expr) {
        // "+" and "-" stay glued to the next number as signed terms, while "*" and "/" stand
        // alone and combine the next number with the top of the stack; the result is the sum. For
        // "2 + 3 * 4" the stack holds 2 and 12, giving 14. Unparsable tokens count as 0.
        String[] parts=expr.replace("-"," -").replace("+"," +").replace("*"," * ").replace("/"," / ").split(" ");
        ArrayDeque<Double> st=new ArrayDeque<>(); String op="+";
        for (String p:parts) {
            if (p.isEmpty()) continue;
            switch(p) {
                case "+" -> op="+"; case "-" -> op="-"; case "*" -> op="*"; case "/" -> op="/";
                default -> {
                    Double val=null;
                    try { val=Double.parseDouble(p); } catch (NumberFormatException ignored) {}
                    if (val==null && sandbox.vars.containsKey(p))
                        try { val=Double.parseDouble(sandbox.vars.get(p)); } catch (NumberFormatException ignored) {}
                    if (val==null) val=0.0;
                    switch(op) {
                        case "+" -> st.push(val); case "-" -> st.push(-val);
                        case "*" -> st.push(st.pop()*val); case "/" -> st.push(st.pop()/val);
                    }
                    // The operator resets after each number, so numbers with no operator between
                    // them are added: "2 3" gives 5.
                    op="+";
                }
            }
        }
        double r=0; for (double v:st) r+=v; return r;
    }

    /**
     * '>' and '<' are tested first and compare numerically through num. '==' and '!=' compare the
     * resolved text, so 5 == 5.0 is false. Any other text is true only when it is exactly "true"
     * or "1", and an exception yields false.
     */
    private boolean cond(String expr) {
        expr=expr.trim();
        try {
            if (expr.contains(">")) { String[] p=expr.split(">",2);  return num(p[0])>num(p[1]); }
            if (expr.contains("<")) { String[] p=expr.split("<",2);  return num(p[0])<num(p[1]); }
            if (expr.contains("==")){ String[] p=expr.split("==",2); return resolve(p[0]).equals(resolve(p[1])); }
            if (expr.contains("!=")){ String[] p=expr.split("!=",2); return !resolve(p[0]).equals(resolve(p[1])); }
        } catch (Exception ignored) { return false; }
        return expr.equals("true") || expr.equals("1");
    }
    /**
     * Unset or non-numeric operands count as 0, so x > 1 with x unset is false.
     */
    private double num(String s) { try { return Double.parseDouble(resolve(s).trim()); } catch (Exception ignored) { return 0; } }

    /**
     * Unknown types fall through to bash. HTML is cut to 50 characters and always gets "..."
     * appended.
     */
    private void shell(String type, String cmd) {
        switch (type) {
            case "sql"  -> { out("[SQL] "+cmd); out("Query OK, 0 rows affected (0.00 sec)"); }
            case "html" -> out("[HTML 渲染] "+(cmd.length()>50?cmd.substring(0,50):cmd)+"...");
            case "asm"  -> out("[ASM] "+cmd+" → ok");
            default     -> bash(cmd);
        }
    }

    /**
     * Only the first space-separated word selects the branch. Most outputs are fixed text; cat,
     * rm, pwd, whoami, ps and echo read the sandbox. rm removes the entry from fs, so a later cat
     * of the same path reports it missing. For example, "rm -rf /etc/hostname" strips "rm -rf "
     * and deletes /etc/hostname. cd always sets PWD to /root, whatever its argument.
     */
    private void bash(String c) {
        switch (c.split(" ")[0]) {
            case "ls"   -> out("scripts.json  manifest.json  pet.json  activate.key");
            case "cat"  -> { String f=c.replaceFirst("^cat\\s*","").trim(); String ct=sandbox.fs.get(f); out(ct!=null?ct:"cat: "+f+": No such file or directory"); }
            case "cd"   -> { sandbox.vars.put("PWD","/root"); out("目录已切换"); }
            case "pwd"  -> out(sandbox.vars.get("PWD"));
            case "ps"   -> { out("PID   COMMAND"); for (var e : sandbox.procs.entrySet()) out(e.getKey()+"   "+e.getValue()); }
            case "rm"   -> { String f=c.replaceFirst("rm\\s*(-rf\\s+)?","").trim(); out(sandbox.fs.remove(f)!=null?"已删除: "+f:"rm: "+f+": No such file"); }
            case "mkdir","touch","chmod" -> out("完成");
            // Prints four replies, sequence numbers 0 to 3, each followed by the line delay plus
            // 200 ms.
            case "ping" -> { for (int i=0;i<=3;i++) { out("64 bytes from 8.8.8.8: icmp_seq="+i+" ttl=64 time="+(10+i)+"ms"); pause(200); } }
            case "traceroute" -> { out("1 gateway 3.2ms"); out("2 10.0.0.1 12.4ms"); out("3 pentagon-gw 88.7ms ★"); out("4 * * *"); }
            case "ssh"  -> { out("[SSH] 连接中..."); pause(300); out("Permission denied (publickey)"); }
            case "wget","curl" -> { out("[网络] 下载中..."); pause(500); out("100% 完成"); }
            case "whoami"      -> out(sandbox.vars.get("USER"));
            case "uname"       -> out("DragonOS 8.0");
            case "date"        -> out(new Date().toString());
            case "clear"       -> out("[清屏]");
            // Prints the text after echo literally; variables are not expanded.
            case "echo"        -> out(c.replaceFirst("^echo\\s*","").trim());
            default            -> out("[执行] "+c);
        }
    }
}

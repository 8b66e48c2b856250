/*
 * Checks the EngineBridge command layer. Terminal lines run against a simulated filesystem held in
 * a fresh Context, detectLanguage classifies snippets, tryRun produces canned output for simulated
 * languages, and run executes small programs.
 */
package com.example.hackersim;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class EngineBridgeTest {

    @Test
    void terminalLines() {
        // A new Context gives a fresh filesystem, so the later cat sees the deletion done by rm in
        // the same Context.
        EngineBridge.init(new Context());
        assertEquals(List.of("dragon"), EngineBridge.handle("cat /etc/hostname"));
        assertEquals(List.of("已删除: /etc/passwd"), EngineBridge.handle("rm -rf /etc/passwd"));
        assertEquals(List.of("cat: /etc/passwd: No such file or directory"), EngineBridge.handle("cat /etc/passwd"));
        // run fails with a message while no script library has been loaded.
        assertTrue(EngineBridge.handle("run x").get(0).startsWith("脚本库未加载"));
        // A whitespace-only line produces no output lines at all.
        assertTrue(EngineBridge.handle("   ").isEmpty());
        assertEquals(List.of("hi"), EngineBridge.handle("echo hi"));
    }

    @Test
    void detectAndTryRun() {
        assertEquals("JAVA", EngineBridge.detectLanguage("System.out.println(\"a\");"));
        assertEquals("JS", EngineBridge.detectLanguage("console.log(1)"));
        assertEquals("PYTHON", EngineBridge.detectLanguage("for i in range(2):\n    print(i)"));
        assertEquals("BASH", EngineBridge.detectLanguage("#!/bin/bash\necho hi"));
        assertEquals("C", EngineBridge.detectLanguage("#include <stdio.h>"));
        assertEquals("SQL", EngineBridge.detectLanguage("SELECT * FROM t"));
        assertEquals("HTML", EngineBridge.detectLanguage("<div>x</div>"));
        assertEquals("ASM", EngineBridge.detectLanguage("MOV AX, 1"));
        assertEquals("UNKNOWN", EngineBridge.detectLanguage("hello"));

        // tryRun simulates Bash, SQL, HTML and ASM line by line but returns null for Java, which
        // run then executes instead.
        assertEquals("hi\nroot\n", EngineBridge.tryRun("#!/bin/bash\necho hi\nwhoami"));
        assertEquals("[SQL] SELECT 1\nQuery OK, 0 rows affected (0.00 sec)\n", EngineBridge.tryRun("SELECT 1"));
        assertEquals("[HTML 渲染] <div>x</div>...\n", EngineBridge.tryRun("<div>x</div>"));
        assertEquals("[ASM] MOV AX, 1 → ok\n[ASM] JMP 0 → ok\n", EngineBridge.tryRun("MOV AX, 1\nJMP 0"));
        assertNull(EngineBridge.tryRun("System.out.println(\"a\");"));
        assertEquals(List.of("a"), EngineBridge.run("System.out.println(\"a\");"));
    }

    @Test
    void arithmetic() {
        // Let results print as doubles: 2*3 gives 6.0.
        assertEquals(List.of("x = 6.0"), EngineBridge.run("let x = 2*3;"));
        assertEquals(List.of("y = 3.0"), EngineBridge.run("let y = 6/2;"));
        // Precedence holds: 1+2*3 is 7.0, not 9.0.
        assertEquals(List.of("c = 7.0"), EngineBridge.run("let c = 1+2*3;"));
        // Nested parentheses evaluate innermost first: 1+1=2, 3+2=5, 2*5=10.
        assertEquals(List.of("d = 10.0"), EngineBridge.run("let d = 2*(3+(1+1));"));
        assertEquals(List.of("e = -1.0"), EngineBridge.run("let e = 2-3;"));
    }
}

package com.example.hackersim;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MiniScriptTest {

    @Test
    void printsAndLoops() {
        assertEquals("hi 龙\n", MiniScript.execute("name = \"龙\"\nprint(\"hi \" + name)"));
        assertEquals("x=3\n", MiniScript.execute("x = 3\nprint(f\"x={x}\")"));
        assertEquals("a\na\na\n", MiniScript.execute("for i in range(3): print(\"a\")"));
        assertEquals("n1\nn2\n", MiniScript.execute("for i in range(1, 3): print(f\"n{i}\")"));
    }

    @Test
    void writeSleepAndEscapes() {
        assertEquals("100%\n", MiniScript.execute(
                "import sys\nsys.stdout.write(\"10%\")\nsys.stdout.write(\"\\r50%\")\nsys.stdout.write(\"\\r100%\")"));
        assertEquals("Loading 50%\n", MiniScript.execute("import sys\nsys.stdout.write(\"Loading 50%\\r\")"));
        assertEquals("\u0002SLEEP\n", MiniScript.execute("time.sleep(1)"));
        assertEquals("\u001b[32mok\n", MiniScript.execute("print(\"\\033[32mok\")"));
        assertNull(MiniScript.execute(""));
        assertNull(MiniScript.execute(null));
    }
}

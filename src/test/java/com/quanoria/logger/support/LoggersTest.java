/*
 * Checks the console logger by pointing System.out at a UTF-8 stream over an in-memory buffer,
 * logging, putting the old stream back and splitting what was written into lines. The first test
 * covers the level threshold, the level and tag prefix, the trailing arguments and the stack
 * trace. The second covers a logger made without a tag, and the null logger.
 */
package com.quanoria.logger.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.logger.ILogger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class LoggersTest {

    @Test
    void soLoggerWritesTaggedLinesAtOrAboveItsLevel() {
        final PrintStream saved = System.out;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // Autoflush is on, and the old stream is restored in finally, so a failing log call
            // still leaves System.out as it was.
            System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
            final ILogger logger = Loggers.createSoLogger(2, "player");
            // Level 1 is below the threshold of 2, so nothing is written and lines[0] is the level
            // 3 entry.
            logger.log(1, "dropped", null);
            logger.log(3, "failed", new IllegalStateException("boom"), 7, "x");
        } finally {
            System.setOut(saved);
        }
        final String[] lines = bytes.toString(StandardCharsets.UTF_8).split("\\R");
        assertTrue(lines[0].startsWith("[ERROR] "), lines[0]);
        // The extra arguments 7 and "x" follow the message, joined by ", ".
        assertTrue(lines[0].endsWith(" [player] failed 7, x"), lines[0]);
        assertEquals("java.lang.IllegalStateException: boom", lines[1]);
        // The throwable's stack trace follows the entry: its toString line, then frames beginning
        // with a tab and "at ".
        assertTrue(lines[2].startsWith("\tat "), lines[2]);
    }

    @Test
    void soLoggerWithoutTagAndNullLoggerWriteNoTag() {
        final PrintStream saved = System.out;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
            Loggers.createSoLogger(0, null).log(0, "hello", null);
            Loggers.createNullLogger().log(3, "never", null);
        } finally {
            System.setOut(saved);
        }
        final String out = bytes.toString(StandardCharsets.UTF_8).trim();
        assertTrue(out.startsWith("[DEBUG] ") && out.endsWith(" hello") && !out.contains("["  + "null"), out);
        // Splitting on \R gives exactly one line, so the null logger wrote nothing even at level
        // 3.
        assertEquals(1, out.split("\\R").length);
    }

}

/*
 * Checks that App.main, given no arguments, prints exactly one greeting line to standard output.
 */
package com.minofen.streaming.security_core;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AppTest {

    @Test
    public void mainPrintsTheGreeting() {
        PrintStream saved = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and restored in finally, so later tests still print
        // normally even if main throws.
        System.setOut(new PrintStream(printed));
        try {
            App.main(new String[0]);
        } finally {
            System.setOut(saved);
        }
        assertEquals("Hello World!" + System.lineSeparator(), printed.toString());
    }
}

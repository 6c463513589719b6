/*
 * Checks the console built by Console.using: lines of the given text answer readLine and
 * readPassword in order, and text passed to append or println is kept unchanged and returned by
 * toString.
 */
package oracle.dbtools.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOError;

import org.junit.jupiter.api.Test;

/**
 * The console that replays its input and records what is written to it.
 */
class ConsoleTest {

    @Test
    void anEmptyLineIsAnEmptyAnswerAndEndOfInputIsAnError() {
        // The input has an LF line, a CRLF line and then secret, so both kinds of line ending must
        // give an empty answer.
        final Console console = Console.using("\n\r\nsecret\n");
        assertEquals("", console.readLine("Name:"));
        assertEquals("", console.readLine("Name:"));
        assertArrayEquals("secret".toCharArray(), console.readPassword("Password:"));
        // All three lines have been read, so one more read throws IOError instead of returning
        // null.
        assertThrows(IOError.class, () -> console.readLine("Name:"));
    }

    @Test
    void appendedTextIsWrittenAsItIs() throws Exception {
        final Console.RecordingConsole console = Console.using("");
        // These percent signs would be format directives if the text were formatted, and the
        // expected string shows that they are not.
        console.append("100% done, 5%d left");
        console.println(" %n");
        assertEquals("100% done, 5%d left %n\n", console.toString());
    }
}

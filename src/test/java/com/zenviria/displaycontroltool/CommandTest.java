/*
 * Checks Command's framing, its parsing of typed text, and the labels it gives for commands,
 * values and states.
 */
package com.zenviria.displaycontroltool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CommandTest {

    @Test
    public void framesAndParsing() {
        // The value 50 is written in hex, so the frame ends in "32" followed by a carriage return.
        Command write = new Command(Command.CMD_BACKLIGHT, 50);
        assertFalse(write.isRead);
        assertArrayEquals("kh 00 32\r".getBytes(StandardCharsets.US_ASCII), write.getBytes());

        // A command built without a value is a read, and its text carries "ff" in the value
        // position.
        Command query = new Command(Command.CMD_P2_SEL);
        assertTrue(query.isRead);
        assertEquals("k2 00 ff", query.toString());

        // Hex "46" parses to 70, and a parsed command starts out PENDING.
        Command parsed = new Command("kj 00 46");
        assertEquals(Command.CMD_BRIGHTNESS, parsed.command);
        assertEquals(0x46, parsed.value);
        assertEquals(Command.State.PENDING, parsed.state);
    }

    @Test
    public void labels() {
        assertEquals("P3 Input Selection", new Command(Command.CMD_P3_SEL).getCommand());
        assertEquals("Unknown", new Command('z').getCommand());

        assertEquals("On", new Command(Command.CMD_AUDIO_MUTE, 1).getValue());
        assertEquals("Unknown", new Command(Command.CMD_POWER, 2).getValue());
        assertEquals("HDMI2", new Command(Command.CMD_P1_SEL, 2).getValue());
        assertEquals("P4", new Command(Command.CMD_AUDIO_SELECT, 4).getValue());
        // An audio selection of 4 is labelled P4, but 7 comes back as the plain number.
        assertEquals("7", new Command(Command.CMD_AUDIO_SELECT, 7).getValue());
        assertEquals("USER", new Command(Command.CMD_COLOUR_EFFECT, 5).getValue());

        Command command = new Command(Command.CMD_POWER);
        command.state = Command.State.UNKNOWN_COMMAND_DATA;
        assertEquals("UNKNOWN COMMAND/DATA", command.getState());
        // A null state is labelled CANCELLED rather than failing.
        command.state = null;
        assertEquals("CANCELLED", command.getState());
    }
}

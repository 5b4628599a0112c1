/*
 * Builds 64-byte discovery replies and checks which of them Config accepts and treats as equal.
 */
package com.zenviria.displaycontroltool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class ConfigTest {

    /**
     * Only the bytes the test varies are set: the four-byte marker, an address 127.0.0.lastOctet
     * at 11–14, the port big-endian at 23–24 and the busy flag at 48.
     */
    private static byte[] reply(String marker, int lastOctet, int port, int busy) {
        byte[] reply = new byte[64];
        System.arraycopy(marker.getBytes(), 0, reply, 0, 4);
        reply[11] = 127;
        reply[14] = (byte) lastOctet;
        reply[23] = (byte) (port >> 8);
        reply[24] = (byte) port;
        reply[48] = (byte) busy;
        return reply;
    }

    @Test
    public void validityAndEquality() {
        assertFalse(new Config(reply("IMIX", 1, 5000, 0)).isValid());

        Config first = new Config(reply("IMIN", 1, 5000, 0));
        // The port and busy flag differ here, yet equality and hash code still hold, while a
        // different address breaks equality.
        Config sameDevice = new Config(reply("IMIN", 1, 6000, 1));
        assertEquals(first, sameDevice);
        assertEquals(first.hashCode(), sameDevice.hashCode());
        assertNotEquals(first, new Config(reply("IMIN", 2, 5000, 0)));
    }
}

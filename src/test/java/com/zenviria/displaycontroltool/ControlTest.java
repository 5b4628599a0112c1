package com.zenviria.displaycontroltool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The reply branches of Control.Send: error replies from the stand-in display, then a write whose
 * echo differs and a peer that never answers.
 */
public class ControlTest {

    @Test
    public void errorRepliesFromTheDisplay() throws Exception {
        int port = DisplayStubProcess.freePort();
        Process stub = DisplayStubProcess.start("127.0.0.1:" + port);
        Control control = new Control();
        try {
            assertTrue(control.Connect(new InetSocketAddress("127.0.0.1", port), 1000));

            // The display answers NG01 for an unknown letter, which becomes ILLEGAL_COMMAND.
            assertEquals(Command.State.ILLEGAL_COMMAND, control.Send(new Command('z', 1), 500, 1).state);
            // 101 is past the display's backlight range of 0 to 100, so it answers NG02, which
            // becomes UNKNOWN_COMMAND_DATA.
            assertEquals(Command.State.UNKNOWN_COMMAND_DATA, control.Send(new Command(Command.CMD_BACKLIGHT, 101), 500, 2).state);

            // Power is taken as acknowledged with the value sent, even though the display says NG02.
            Command power = control.Send(new Command(Command.CMD_POWER, 2), 500, 3);
            assertEquals(Command.State.ACKNOWLEDGED, power.state);
            assertEquals(2, power.value);
        } finally {
            control.Disconnect();
            DisplayStubProcess.stop(stub);
        }
    }

    @Test
    public void writeEchoAndSilence() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket peer = new ServerSocket(0, 1, loopback);
                ServerSocket silent = new ServerSocket(0, 1, loopback)) {
            // Answers every frame with OK and the value 05, whatever was written.
            new Thread(() -> {
                try (Socket client = peer.accept(); InputStream in = client.getInputStream()) {
                    byte[] frame = new byte[9];
                    // Reads fixed 9-byte frames, the length of "kh 00 32\r".
                    while (in.readNBytes(frame, 0, frame.length) == frame.length) {
                        client.getOutputStream().write(String.format("%c 00 OK05x\r", (char) frame[1])
                                .getBytes(StandardCharsets.US_ASCII));
                    }
                } catch (IOException ex) {
                    // The test is over.
                }
            }).start();

            Control control = new Control();
            assertTrue(control.Connect(new InetSocketAddress(loopback, peer.getLocalPort()), 1000));
            // The echo 05 differs from the 50 written, so even after two tries the write ends as
            // TIMEOUT.
            assertEquals(Command.State.TIMEOUT, control.Send(new Command(Command.CMD_BACKLIGHT, 50), 500, 2).state);
            Command audio = control.Send(new Command(Command.CMD_AUDIO_SELECT, 1), 500, 1);
            assertEquals(Command.State.ACKNOWLEDGED, audio.state);
            // The result carries the value the peer sent back (05), not the 1 that was written.
            assertEquals(5, audio.value);

            // The silent peer never accepts, so no reply ever comes.
            assertTrue(control.Connect(new InetSocketAddress(loopback, silent.getLocalPort()), 1000));
            // The connection sits in the backlog of 1 without being accepted, so Connect succeeds
            // but both tries of 200 time out.
            assertEquals(Command.State.TIMEOUT, control.Send(new Command(Command.CMD_POWER), 200, 2).state);
            control.Disconnect();
        }
    }
}

// A stand-in for the display hardware, not a real display. It lets Display Control Tool run and be
// tested on this machine: it answers the "FIND" discovery on UDP port 1460 and the text frames of
// Command over TCP, from a value it keeps for each command letter.
// Run: java stubs/DisplayStub.java 127.0.0.1:5000 127.0.0.2:5000 (one argument per display)

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class DisplayStub
{
    // The lowest and highest value each command letter takes; the lowest is also its first value.
    private static final Map<Character, int[]> RANGES = new HashMap<>();

    static {
        for (char c : "ade".toCharArray()) {
            RANGES.put(c, new int[]{0, 1});
        }
        for (char c : "hijkfp".toCharArray()) {
            RANGES.put(c, new int[]{0, 100});
        }
        for (char c : "gbl1234".toCharArray()) {
            RANGES.put(c, new int[]{0, 4});
        }
        for (char c : "mn".toCharArray()) {
            RANGES.put(c, new int[]{0, 5});
        }
        RANGES.put('c', new int[]{1, 4});
        RANGES.put('q', new int[]{0, 1});
    }

    private final InetSocketAddress address;
    private final Map<Character, Integer> values = new HashMap<>();
    private final AtomicInteger clients = new AtomicInteger();

    DisplayStub(InetSocketAddress address)
    {
        this.address = address;
        RANGES.forEach((letter, range) -> values.put(letter, range[0]));
    }

    public static void main(String[] args) throws IOException
    {
        List<DisplayStub> displays = new ArrayList<>();
        for (String arg : args) {
            int colon = arg.lastIndexOf(':');
            DisplayStub display = new DisplayStub(new InetSocketAddress(
                    InetAddress.getByName(arg.substring(0, colon)), Integer.parseInt(arg.substring(colon + 1))));
            ServerSocket server = new ServerSocket();
            server.bind(display.address);
            new Thread(() -> display.serve(server)).start();
            displays.add(display);
        }

        try (DatagramSocket udp = new DatagramSocket(1460)) {
            System.out.println("Display stand-in ready: " + String.join(" ", args));
            byte[] buffer = new byte[1024];
            while (true) {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                udp.receive(request);
                if (!new String(buffer, 0, request.getLength(), StandardCharsets.US_ASCII).startsWith("FIND")) {
                    continue;
                }
                for (DisplayStub display : displays) {
                    byte[] reply = display.discoveryReply();
                    udp.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                }
            }
        }
    }

    private byte[] discoveryReply()
    {
        byte[] reply = new byte[64];
        System.arraycopy("IMIN".getBytes(StandardCharsets.US_ASCII), 0, reply, 0, 4);
        System.arraycopy(address.getAddress().getAddress(), 0, reply, 11, 4);
        reply[23] = (byte) (address.getPort() >> 8);
        reply[24] = (byte) address.getPort();
        reply[48] = (byte) (clients.get() > 0 ? 1 : 0);
        return reply;
    }

    private void serve(ServerSocket server)
    {
        while (true) {
            try {
                Socket client = server.accept();
                clients.incrementAndGet();
                new Thread(() -> talk(client)).start();
            } catch (IOException ex) {
                ex.printStackTrace();
                return;
            }
        }
    }

    private void talk(Socket client)
    {
        try (client; InputStream in = client.getInputStream(); OutputStream out = client.getOutputStream()) {
            StringBuilder frame = new StringBuilder();
            int rx;
            while ((rx = in.read()) != -1) {
                if (rx != '\r') {
                    frame.append((char) rx);
                    continue;
                }
                String reply = answer(frame.toString());
                frame.setLength(0);
                if (reply != null) {
                    out.write(reply.getBytes(StandardCharsets.US_ASCII));
                }
            }
        } catch (IOException ex) {
            // The client went away.
        } finally {
            clients.decrementAndGet();
        }
    }

    /**
     * Answers one frame "kL SS VV" (letter L, set id SS, hex value VV) with "L SS OKVVx" plus CR,
     * or NG01 for a letter the display does not know and NG02 for a value it does not take.
     * A frame that is not laid out that way gets no answer.
     */
    synchronized String answer(String frame)
    {
        char letter;
        String set;
        int value;
        try {
            letter = frame.charAt(1);
            set = frame.substring(3, 5);
            value = Integer.parseInt(frame.substring(6), 16);
        } catch (RuntimeException ex) {
            return null;
        }
        String result;
        int[] range = RANGES.get(letter);
        if (range == null) {
            result = "NG01";
        } else if (value == 0xFF) {
            result = String.format("OK%02x", values.get(letter));
        } else if (letter == 'q') {
            values.put(letter, 1 - values.get(letter));
            result = String.format("OK%02x", values.get(letter));
        } else if (value >= range[0] && value <= range[1]) {
            values.put(letter, value);
            result = String.format("OK%02x", value);
        } else {
            result = "NG02";
        }
        return String.format("%c %s %sx\r", letter, set, result);
    }
}

/*
 * Picks a free port, launches the stub display as a separate JVM and stops it again.
 */
package com.zenviria.displaycontroltool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts stubs/DisplayStub.java, the stand-in display, with one display per address, and waits
 * until it is listening.
 */
final class DisplayStubProcess {

    static int freePort() throws IOException {
        // Port 0 has the system choose a free port, which is released again when the socket
        // closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static Process start(String... displays) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "stubs/DisplayStub.java"));
        command.addAll(Arrays.asList(displays));
        Process stub = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Waits for the first line the stub prints once it is listening; end of stream means the
        // process exited before that.
        if (new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine() == null) {
            throw new IOException("The display stand-in did not start");
        }
        return stub;
    }

    static void stop(Process stub) throws InterruptedException {
        stub.destroy();
        // waitFor makes sure the process has ended before the next test class starts a new one on
        // the same ports.
        stub.waitFor();
    }
}

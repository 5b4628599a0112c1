/*
 * Holds one TCP connection to the display and exchanges command lines over it. Connect replaces
 * any open socket with a new one and opens data streams on it. Send writes a Command's bytes,
 * reads one CR-terminated reply through readAll and retries until a reply is accepted, while Flush
 * discards pending input. All of these share the socket and stream fields, so Connect must succeed
 * before Flush or Send, and Disconnect resets the fields to null.
 */
package com.zenviria.displaycontroltool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Control
{
    private Socket clientSocket = null;
    private DataOutputStream outToServer = null;
    private DataInputStream inFromServer = null;
    
    public boolean Connect(InetAddress ip, int port, int timeout) {
        return Connect(new InetSocketAddress(ip, port), timeout);
    }
    
    public boolean isConnected() {
        return (clientSocket != null) && (clientSocket.isConnected());
    }
    
    /**
     * Closes any previous connection first. On failure the half-opened socket is closed again and
     * false is returned; connect timeouts are not logged.
     */
    public boolean Connect(InetSocketAddress endpoint, int timeout) {
        Disconnect();
        try
        {
            clientSocket = new Socket();
            clientSocket.connect(endpoint, timeout);
            clientSocket.setKeepAlive(true);
            
            outToServer = new DataOutputStream(clientSocket.getOutputStream());
            inFromServer = new DataInputStream(clientSocket.getInputStream());
            return true;
        }
        catch (IOException ex)
        {
            if (!(ex instanceof SocketTimeoutException)) {
                Logger.getLogger(DisplayControlTool.class.getName()).log(Level.SEVERE, null, ex);
            }
            Disconnect();
        }
        return false;
    }

    /**
     * Closes output, input and socket in that order, logging close errors and otherwise ignoring
     * them. Each field is set to null, so a second call does nothing.
     */
    public void Disconnect()
    {
        if (outToServer != null) {
            try
            {   
                outToServer.close();
            }
            catch (IOException ex)
            {
                Logger.getLogger(Control.class.getName()).log(Level.SEVERE, null, ex);
            }
            outToServer = null;
        }
        if (inFromServer != null) {
            try
            {
                inFromServer.close();
            }
            catch (IOException ex)
            {
                Logger.getLogger(Control.class.getName()).log(Level.SEVERE, null, ex);
            }
            inFromServer = null;
        }
        if (clientSocket != null) {
            try
            {
                clientSocket.close();
            }
            catch (IOException ex)
            {
                Logger.getLogger(Control.class.getName()).log(Level.SEVERE, null, ex);
            }
            clientSocket = null;
        }
    }
    
    /**
     * Reads single bytes into buffer until CR, end of stream, a read error or timeout, or len is
     * reached. The result is the index where reading stopped plus one. A reply whose CR lands at
     * index 10 gives 11, as Send expects; end of stream after ten bytes also gives 11, and
     * stopping at index 0 gives 0. The count is measured from zero, which matches Send's offset of
     * 0.
     */
    private int readAll(byte[] buffer, int offset, int len) {
        int idx;
        for (idx = offset; idx < len; idx++) {
            try
            {
                final int rx = inFromServer.read();
                if (-1 == rx) {
                    break;
                }
                buffer[idx] = (byte)rx;
                if (Command.CR == rx) {
                    break;
                }
            }
            catch (IOException ex)
            {
                // Read timeouts arrive as SocketTimeoutException, a subclass of
                // InterruptedIOException, so they end the read without being logged.
                if (!(ex instanceof InterruptedIOException)) {
                    Logger.getLogger(Control.class.getName()).log(Level.SEVERE, null, ex);
                }
                break;
            }
        }
        return idx > 0 ? idx + 1 : 0;
    }
    
    /**
     * Drains and discards input until end of stream or until no byte arrives within timeout. The
     * socket keeps this timeout afterwards, and a prior successful Connect is required.
     */
    public void Flush(int timeout) throws IOException
    {
        clientSocket.setSoTimeout(timeout);
        try
        {
            int rx;
            do {
                rx = inFromServer.read();
            }
            while (-1 != rx);
        }
        catch (IOException ex)
        {
            if (!(ex instanceof InterruptedIOException)) {
                Logger.getLogger(Control.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Sends command up to retry times and returns a copy carrying the outcome; with retry 0
     * nothing is sent and the result is TIMEOUT. For "ka 00 01" the expected reply prefix is "a
     * 00" and the expected echoed value is "01".
     */
    public Command Send(Command command, int timeout, int retry) throws IOException {
        clientSocket.setSoTimeout(timeout);
        byte[] buffer = new byte[64];
        Command result = new Command(command);
        String exp = command.toString().substring(1, 5);
        String expVal = command.toString().substring(6, 8);

        for (int i = 0; i < retry; i++) {
            outToServer.write(command.getBytes());
            int sz = readAll(buffer, 0, buffer.length);
            // Only an 11-byte reply is examined. It must have the 4-character prefix, a status at
            // 5..8, 'x' at 9 and CR at 10, and lowercasing makes the status letters
            // case-insensitive.
            if (sz == 11) {
                String reply = new String(buffer);
                reply = reply.toLowerCase();
                if (reply.startsWith(exp) && reply.substring(9, 10).matches("x")) {
                    String val = reply.substring(5, 9);
                    // ng02 marks the result UNKNOWN_COMMAND_DATA and keeps retrying. For power,
                    // ng02 is instead taken as acknowledgement of the requested value.
                    if (val.matches("ng02")) {
                        result.state = Command.State.UNKNOWN_COMMAND_DATA;
                        if (result.command == Command.CMD_POWER) {
                            result.state = Command.State.ACKNOWLEDGED;
                            result.value = command.value;
                            break;
                        }
                    } else if (val.matches("ng01")) {
                        result.state = Command.State.ILLEGAL_COMMAND;
                    } else if (val.startsWith("ok")) {
                        // An ok reply is accepted for read queries, for swap and audio selection
                        // regardless of the echoed digits, and otherwise only when the echo equals
                        // the sent value. For example, "ok32" stores 0x32 = 50.
                        if (result.isRead || val.endsWith(expVal) ||
                                result.command == Command.CMD_PIP_SWAP ||
                                result.command == Command.CMD_AUDIO_SELECT) {
                            result.state = Command.State.ACKNOWLEDGED;
                            result.value = Integer.parseInt(val.substring(2, 4), 16);
                            break;
                        } else {
                            Logger.getLogger(DisplayControlTool.class.getName()).log(Level.WARNING, String.format("Write failed: %s (exp: %s)", val, expVal));
                        }
                    } else {
                        Logger.getLogger(DisplayControlTool.class.getName()).log(Level.WARNING, String.format("Unexpected reply: %s", val));
                    }
                }
            }
            try
            {
                // Pauses 200 ms before the next attempt. An interrupt restores the thread's flag
                // and stops retrying.
                Thread.sleep(200);
            }
            catch (InterruptedException ex)
            {
                Logger.getLogger(Control.class.getName()).log(Level.SEVERE, null, ex);
                Thread.currentThread().interrupt();
                break;
            }
        }

        // If no attempt produced an accepted or rejected reply, the state is still PENDING, which
        // becomes TIMEOUT.
        if (Command.State.PENDING == result.state) {
            result.state = Command.State.TIMEOUT;
        }
        return result;
    }
}

/*
 * Reads fields at fixed byte offsets of a reply held as raw bytes: an IPv4 address at 11..14, a
 * big-endian port at 23..24, and a connected flag at byte 48. isValid checks for the "IMIN"
 * prefix. getRemoteAddress combines address and port into the form Control.Connect accepts.
 * Equality and hashing use only the address bytes.
 */
package com.zenviria.displaycontroltool;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Config
{
    private final byte[] reply;

    public Config(byte[] reply)
    {
        this.reply = reply;
    }
    
    public boolean isValid() {
        String msg = new String(reply);
        return msg.startsWith("IMIN");
    }

    public InetSocketAddress getRemoteAddress() throws UnknownHostException {
        return new InetSocketAddress(getAddress(), getPort());
    }

    public InetAddress getAddress() throws UnknownHostException {
        return Inet4Address.getByAddress(Arrays.copyOfRange(reply, 11, 15));
    }

    /**
     * For example, bytes 0x13 and 0x88 give 0x1388 = 5000. Masking with 0xFF stops sign extension
     * of bytes above 0x7F.
     */
    public int getPort() {
        return ((reply[23] & 0xFF) << 8) |
                (reply[24] & 0xFF);
    }

    public boolean isConnected() {
        return reply[48] == 0x01;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Config) {
            try {
                // Two configs are equal when their addresses match; hashCode hashes the same bytes.
                return getAddress().equals(((Config) obj).getAddress());
            } catch (UnknownHostException ex) {
                Logger.getLogger(Config.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 37 * hash + Arrays.hashCode(Arrays.copyOfRange(reply, 11, 15));
        return hash;
    }
}

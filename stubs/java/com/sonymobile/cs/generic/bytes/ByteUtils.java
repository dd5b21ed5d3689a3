// Stand-in for the client platform's generic library: byte helpers.
package com.sonymobile.cs.generic.bytes;

import java.nio.charset.Charset;
import java.util.Arrays;

public final class ByteUtils {

    private ByteUtils() {
    }

    /**
     * Encodes the string in the charset. A length of -1 keeps all bytes, any other pads with 0 or
     * cuts to that length; a zero terminated string gets one 0 byte appended.
     */
    public static byte[] stringToBytes(String pString, int pLength, Charset pCharset, boolean pZeroTerminated) {
        byte[] vBytes = pString.getBytes(pCharset);
        if (pLength >= 0) {
            vBytes = Arrays.copyOf(vBytes, pLength);
        }
        return pZeroTerminated ? Arrays.copyOf(vBytes, vBytes.length + 1) : vBytes;
    }
}

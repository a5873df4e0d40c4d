/*
 * Checks CardAPI's framing on hand-built bytes: make_packet wraps a payload as 0x68, total length,
 * payload and checksum, and check_pkg gives 1 only when the header, length byte and checksum all
 * agree.
 */
package com.valrerix.weixiaocardjar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The framing rules every command rests on. */
public class CardAPITest {
    /**
     * Takes ints so bytes above 0x7F need no casts; the cast keeps the low 8 bits.
     */
    static byte[] frame(int... b) {
        byte[] f = new byte[b.length];
        for (int i = 0; i < b.length; i++)
            f[i] = (byte) b[i];
        return f;
    }

    @Test
    public void makePacketFramesWithLengthAndChecksum() {
        byte[] send = new byte[6];
        CardAPI.make_packet(frame(0x44, 0x01, 0xF4), send, (byte) 3);
        // The checksum is the low byte of the sum of the bytes before it: 0x68+0x06+0x44+0x01+0xF4
        // = 0x1A7, giving 0xA7, and the length byte 6 is the 3 payload bytes plus 3.
        assertArrayEquals(frame(0x68, 0x06, 0x44, 0x01, 0xF4, 0xA7), send);
        assertEquals("68 06 44 01 f4 a7 ", CardAPI.BytetoHex(send));
    }

    @Test
    public void checkPkgRejectsBadHeaderChecksumAndLength() {
        assertEquals(1, CardAPI.check_pkg(frame(0x68, 0x05, 0x3C, 0x00, 0xA9)));
        // The checksum here matches (0x67+0x05+0x3C = 0xA8), so only the 0x67 header causes the
        // rejection; the next frame keeps a good header and breaks only the checksum.
        assertEquals(0, CardAPI.check_pkg(frame(0x67, 0x05, 0x3C, 0x00, 0xA8)));
        assertEquals(0, CardAPI.check_pkg(frame(0x68, 0x05, 0x3C, 0x00, 0xAA)));
        assertEquals(0, CardAPI.check_pkg(frame(0x68, 0x06, 0x3C, 0x00, 0xAF)));
    }
}

/*
 * Checks that SolBuffer, fed notification bytes, gives whole packets from readPacket only once
 * their CR LF CR end has arrived, without that end, and null until then.
 */
package com.zaltefen.SolAndroid.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** The framing of replies: whole packets end in CR LF CR, whatever the notifications hold. */
public class SolBufferTest {
    private final SolBuffer buffer = SolBuffer.getInstance();

    /**
     * The buffer is one shared instance, so each test empties it first, or bytes left by an
     * earlier test would still be in it.
     */
    @Before
    public void empty() {
        buffer.init();
    }

    private void write(String notification) {
        byte[] bytes = notification.getBytes(StandardCharsets.US_ASCII);
        buffer.write(bytes, bytes.length);
    }

    private String read() {
        byte[] packet = buffer.readPacket(20);
        return packet == null ? null : new String(packet, StandardCharsets.US_ASCII);
    }

    @Test
    public void replySplitAcrossNotificationsAndTwoInOne() {
        write("RGB=10,5,1");
        assertNull(read());
        write("2\r\n");
        assertNull(read());
        // This write ends the first packet with its last CR, holds all of a second packet and
        // starts a third, which waits for the next write to end it.
        write("\rPWR=1\r\n\rAQ");
        assertEquals("RGB=10,5,12", read());
        assertEquals("PWR=1", read());
        assertNull(read());
        write("V=300\r\n\r");
        assertEquals("AQV=300", read());
    }

    @Test
    public void packetWrapsAroundTheEndOfTheRing() {
        // Each write is 20 bytes and is read back at once, so 51 rounds move the read and write
        // positions on by 1020 bytes before the last packet is written.
        for (int i = 0; i < 51; i++) {
            write("FUL=1234567890123\r\n\r");
            assertEquals("FUL=1234567890123", read());
        }
        write("AQV=2345678\r\n\r");
        assertEquals("AQV=2345678", read());
    }

    @Test
    public void writeThatWouldFillTheRingIsDroppedAndKeepsWhatItHolds() {
        write("PWR=1\r\n\r");
        for (int i = 0; i < 50; i++)
            write("FUL=123456789012345,");
        // 8 + 50 × 20 = 1008 bytes are held at this point, and these 16 more would make 1024.
        write("FUL=12345678901,");
        assertEquals("PWR=1", read());
    }

    @Test
    public void emptyPacketIsTakenOutAlone() {
        write("\r\n\rDEM=1\r\n\r");
        // A leading CR LF CR is an empty packet. The first read gives null for it and removes it,
        // so null can mean an empty packet as well as no packet.
        assertNull(read());
        assertEquals("DEM=1", read());
    }
}

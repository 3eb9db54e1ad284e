package com.zaltefen.SolAndroid.Helpers;

import android.util.Log;

import java.util.Arrays;

/*
 * Implementation of a ring buffer for temporary storage of received data array
 */
public class SolBuffer {

    // Buffer unique instance
    private static SolBuffer instance = null;

    // Buffer parameters
    private int capacity, length, w_pos, r_pos;

    // Content
    private byte content[];

    // Constants
    private static final int CARRIAGE_RETURN = 0x0D;    // Carriage return symbol
    private static final int LINE_FEED = 0x0A;          // Line feed symbol
    private static final int BUFFER_SIZE = 1 * 1024;    // Buffer capacity

    // Double-checked locking initialization
    private static Object locker = new Object();

    /*
     * DEBUG INFO
     */
    public void printContent() {
        System.out.println(Arrays.toString(content));
    }

    /*
     * Get buffer unique instance
     */
    public static SolBuffer getInstance() {
        if (instance == null) {
            synchronized (locker) {
                if (instance == null) {
                    instance = new SolBuffer();
                }
            }
        }
        return instance;
    }

    /*
     * Buffer initialization
     */
    public void init() {
        // Must be called before any read or write, because content is null until then. Calling it
        // again empties the buffer and discards unread bytes.
        capacity = BUFFER_SIZE;
        length = 0;
        r_pos = w_pos = 0;
        content = new byte[BUFFER_SIZE];

    }

    /*
     * Check buffer stats (used internally)
     */
    private void calculate() {
        // Equal positions count as empty. Example with capacity 1024: r_pos 1000 and w_pos 10 give
        // 1024 - 990 = 34 stored bytes.
        if (w_pos >= r_pos) {
            length = w_pos - r_pos;
        } else {
            length = capacity - (r_pos - w_pos);
        }
    }

    /*
     * Adds new data to buffer from ble
     */
    public void write(byte[] arr, int count) {

        // Checks for available space in buffer to fit new data. One byte always stays free, since
        // a full buffer would have equal positions and read as empty.
        if (capacity - length - count <= 0)
            return; // Not enough space, data is dropped
        // count must not exceed arr.length. Only the first count bytes of arr are copied.
        int aCursor = 0;
        // Space left before the array end. Example: w_pos 1000 and count 50 give tailLen 24. 24
        // bytes land at 1000..1023, the other 26 at 0..25, and w_pos becomes 26.
        int tailLen = capacity - w_pos;
        int arrCursor;

        // If buffer's end has enough space
        if (tailLen >= count) {

            arrCursor = 0;
            while (arrCursor < count & aCursor < capacity) {
                content[aCursor + w_pos] = arr[arrCursor];
                arrCursor++;
                aCursor++;
            }

            // Wraps to 0 when the chunk ends exactly at the array end.
            w_pos = (w_pos + count) % capacity;

        } else if (tailLen < count) {

            arrCursor = 0;
            while (arrCursor < tailLen && aCursor < capacity) {
                content[aCursor + w_pos] = arr[arrCursor];
                arrCursor++;
                aCursor++;
            }

            arrCursor = tailLen;
            aCursor = 0;
            while (aCursor < count - tailLen && aCursor < capacity) {
                content[aCursor] = arr[arrCursor];
                arrCursor++;
                aCursor++;
            }

            w_pos = count - tailLen;

        }

        calculate();

    }

    /*
     * Read from circular buffer, could be optimised
     */
    public byte[] read(int count) {

        // The result is always count bytes long. If fewer are stored the tail stays zero, so the
        // array alone does not tell padding from data.
        byte[] res = new byte[count];
        int resCursor, aCursor;
        // Never reads more than is stored. A read on an empty buffer returns count zeros and moves
        // nothing.
        int len = length > count ? count : length;
        int tailLen = capacity - r_pos;

        if (tailLen >= len) {

            resCursor = 0;
            while (resCursor < len) {
                res[resCursor] = content[r_pos + resCursor];
                resCursor++;
            }

            r_pos = (r_pos + len) % capacity;
            calculate();
        } else if (tailLen < len) {

            resCursor = 0;
            while (resCursor < tailLen) {
                res[resCursor] = content[r_pos + resCursor];
                resCursor++;
            }

            resCursor = tailLen;
            aCursor = 0;
            while (aCursor < len - tailLen) {
                res[resCursor] = content[aCursor];
                aCursor++;
                resCursor++;
            }

            r_pos = len - tailLen;
            calculate();
        }
        return res;
    }

    /*
     * Reads exact one packet from buffer
     */
    public byte[] readPacket(int packetSize) {
        byte[] packet = new byte[packetSize];
        boolean packetFound = false;
        boolean needToPickUpData = false;
        // Starts at 2 so the window aCursor-2..aCursor covers three stored bytes, with indices
        // wrapping by % capacity. Example: stored A B CR LF CR matches at aCursor 4, packetLen 2.
        int aCursor = 2;
        int packetLen = 0;

        // Looking first instance of <CR><LF><CR> terminator in buffer
        while (aCursor < length) {

            if (content[(r_pos + aCursor - 2) % capacity] == CARRIAGE_RETURN
                    && content[(r_pos + aCursor - 1) % capacity] == LINE_FEED
                    && content[(r_pos + aCursor) % capacity] == CARRIAGE_RETURN) {
                packetFound = true;
                packetLen = aCursor - 2;
                break;
            }
            aCursor++;
        }

        // Reading data from buffer if packet was successfully found
        if (packetFound) {
            // A terminator at the very start gives an empty payload. Only the terminator is
            // consumed and null is returned.
            if (packetLen > 0) {
                packet = read(packetLen);
                needToPickUpData = true;
            }
            // read() left r_pos on the terminator's first byte.
            r_pos = (r_pos + 3) % capacity; // Shift read cursor by terminator length
            calculate();
        }

        // Null also when no terminator is found, and then nothing is consumed. A found packet is
        // packetLen bytes long, whatever packetSize was.
        return needToPickUpData ? packet : null;
    }

    /*
     * DEBUG INFO
     */
    public void printStat() {
        Log.w("bcl", "C: " + capacity + ", W: " + w_pos + ", R: " + r_pos + ", L: " + length);
    }


}

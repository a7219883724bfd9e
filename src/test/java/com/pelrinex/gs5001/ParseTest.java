/*
 * Drives Parse directly, recording every frame it reports as a 14-byte array: 12 data bytes, the
 * switch byte, then the count. The tests check that a frame split across two calls arrives once
 * and whole, that a command frame is skipped, and how p2_count_err counts breaks in the count
 * sequence.
 */
package com.pelrinex.gs5001;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class ParseTest {

    List<byte[]> frames = new ArrayList<>();
    Parse parse = new Parse((c0h, c0l, c1h, c1l, c2h, c2l, c3h, c3l, c4h, c4l, c5h, c5l, sw, count) ->
            frames.add(new byte[]{c0h, c0l, c1h, c1l, c2h, c2l, c3h, c3l, c4h, c4l, c5h, c5l, sw, count}));

    // A5 5A 02, count, data bytes 1..12, switch byte 0x33.
    static byte[] frame(int count) {
        return new byte[]{(byte) 0xA5, 0x5A, 2, (byte) count, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 0x33};
    }

    static final byte[] EXPECTED = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 0x33, 9};

    @Test
    public void frameSplitAcrossCallsArrivesWhole() {
        byte[] f = frame(9);
        // Only the header and two data bytes arrive, which is not enough for a frame.
        parse.parsing(new byte[]{f[0], f[1], f[2], f[3], f[4], f[5]});
        assertEquals(0, frames.size());
        // The buffer has 3 spare zero bytes. Passing the length f.length - 6 keeps them from being
        // parsed.
        byte[] rest = new byte[f.length - 6 + 3];
        System.arraycopy(f, 6, rest, 0, f.length - 6);
        parse.parsing(rest, f.length - 6);
        assertEquals(1, frames.size());
        assertArrayEquals(EXPECTED, frames.get(0));
    }

    @Test
    public void commandFrameIsSkipped() {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        s.write(frame(8), 0, 17);
        // A5 5C, length 0x90, command 0x10, 0x90 data bytes holding A5 5A 02 and ending in A5.
        byte[] command = new byte[4 + 0x90];
        command[0] = (byte) 0xA5;
        command[1] = 0x5C;
        command[2] = (byte) 0x90;
        command[3] = 0x10;
        // A complete data-frame pattern is placed inside the command's payload. It must not be
        // reported.
        System.arraycopy(frame(3), 0, command, 10, 17);
        command[command.length - 1] = (byte) 0xA5;
        s.write(command, 0, command.length);
        s.write(frame(9), 0, 17);
        parse.parsing(s.toByteArray());
        assertEquals(2, frames.size());
        assertArrayEquals(EXPECTED, frames.get(1));
        // Counts 8 then 9 are consecutive. An error here would mean the frame embedded in the
        // command, count 3, had been taken as data.
        assertEquals(0, parse.p2_count_err);
    }

    @Test
    public void countErrors() {
        // A clean stream from count 7, through the wrap from 255 to 0.
        for (int count = 7; count <= 257; count++) parse.parsing(frame(count));
        assertEquals(0, parse.p2_count_err);
        // Count 3 follows count 1 instead of 2, which is one break.
        parse.parsing(frame(3));
        assertEquals(1, parse.p2_count_err);
    }
}

/*
 * Builds an EEGParse whose callbacks copy the latest values into instance fields, then feeds it
 * synthetic 17-byte frames carrying 16-bit codes for channels 0 and 1. The tests check raw
 * decoding, spectrum peaks and amplitudes, band scores, the signal value, the notch filter and the
 * effect of the channel 5 high byte. When parse() is called twice in one test, both parsers write
 * to the same fields, and analyses is never reset.
 */
package com.pelrinex.gs5001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrinex.gs5001.callBack.OnDataCallBack;
import java.util.function.IntBinaryOperator;
import org.junit.Test;

public class EEGParseTest {

    // 50 uV is about 1800 codes at 2.0 V.
    static final int AMP = 1800;

    /**
     * sign starts at -1, so a test can tell whether the sign callback fired.
     */
    int sign = -1, attention0, attention1, meditation0, meditation1, analyses;
    float[][] spectrum, eeg;
    int[] raw = new int[2];

    EEGParse parse() {
        EEGParse p = new EEGParse();
        p.setOnSignCallBack(v -> sign = v);
        p.setOnRawDataCallBack((a, b) -> { raw[0] = a; raw[1] = b; });
        p.setOnDataCallBack(new OnDataCallBack() {
            public void onFrequencyData(float[][] d) { spectrum = d; analyses++; }
            public void onEEgData(float[][] d) { eeg = d; }
            public void onBrainData(int a1, int a2, int m1, int m2) {
                attention0 = a1; attention1 = a2; meditation0 = m1; meditation1 = m2;
            }
        });
        return p;
    }

    // Frames as the device sends them: A5 5A 02, count, 12 data bytes, switch byte.
    static void feed(EEGParse p, int samples, int chn5_high, IntBinaryOperator code) {
        for (int n = 0; n < samples; n++) {
            int c0 = code.applyAsInt(0, n), c1 = code.applyAsInt(1, n);
            // The count byte is n cut to 8 bits, so it wraps after 255. Each code is sent high
            // byte first. Index 14 is the channel 5 high byte.
            byte[] f = {(byte) 0xA5, 0x5A, 2, (byte) n, (byte) (c0 >> 8), (byte) c0, (byte) (c1 >> 8), (byte) c1,
                    0, 0, 0, 0, 0, 0, (byte) chn5_high, 0, 0};
            p.paring(f, f.length);
        }
    }

    static int sine(double hz, int amp, int n) {
        // Codes centre on 32768, and n / 256 treats the stream as 256 samples a second. For
        // example, at 11 Hz and n = 0 the code is 32768.
        return 32768 + (int) Math.round(amp * Math.sin(2 * Math.PI * hz * n / 256));
    }

    static int peak(float[] s) {
        // Starts at bin 1, so bin 0 can never be the peak.
        int k = 1;
        for (int i = 1; i < s.length; i++) if (s[i] > s[k]) k = i;
        return k;
    }

    static int largest(float[] e) {
        int k = 0;
        for (int i = 1; i < e.length; i++) if (e[i] > e[k]) k = i;
        return k;
    }

    @Test
    public void rawSamplesAreUnsigned16Bit() {
        EEGParse p = parse();
        // 0x9A0F and 0xFFFF have the top bit set, so a sign-extended decode would fail these
        // checks.
        feed(p, 1, 0, (ch, n) -> ch == 0 ? 0x9A0F : 0xFFFF);
        assertEquals(0x9A0F, raw[0]);
        assertEquals(0xFFFF, raw[1]);
    }

    @Test
    public void sineGivesPeakBandScoresAndFullSignal() {
        EEGParse p = parse();
        // 11 Hz (bin 22, high alpha) on channel 0, 20 Hz (bin 40, high beta) on channel 1.
        feed(p, 512, 0, (ch, n) -> sine(ch == 0 ? 11 : 20, AMP, n));
        // 512 samples are expected to produce exactly two spectra.
        assertEquals(2, analyses);
        assertEquals(22, peak(spectrum[0]));
        assertEquals(40, peak(spectrum[1]));
        // 1800 codes of amplitude should read as about 50 uV, within 5.
        assertEquals(50, spectrum[0][22], 5);
        assertEquals(3, largest(eeg[0]));
        assertEquals(5, largest(eeg[1]));
        assertTrue(meditation0 > attention0);
        assertTrue(attention1 > meditation1);
        assertEquals(100, sign);
    }

    @Test
    public void badSamplesLowerTheSignal() {
        EEGParse p = parse();
        // Channel 1 stuck at the upper rail.
        feed(p, 512, 0, (ch, n) -> ch == 0 ? sine(11, AMP, n) : 65535);
        // Only one of the two channels is bad, and the expected signal is 50.
        assertEquals(50, sign);
        // 400 uV peaks leave the -250..250 uV band more than half the time.
        p = parse();
        // AMP * 8 is 14400 codes, about 400 uV.
        feed(p, 512, 0, (ch, n) -> sine(11, AMP * 8, n));
        assertTrue(sign < 50);
    }

    @Test
    public void notchRemovesMains() {
        EEGParse p = parse();
        feed(p, 512, 0, (ch, n) -> sine(50, AMP, n));
        // At 0.5 Hz per bin, 50 Hz lands in bin 100.
        assertEquals(50, spectrum[0][100], 5);
        p = parse();
        p.initNotChFreq(50);
        p.setNotchFreq(true);
        feed(p, 768, 0, (ch, n) -> sine(50, AMP, n));
        assertTrue(spectrum[0][100] < 5);
        // An EEG frequency passes.
        feed(p, 512, 0, (ch, n) -> sine(11, AMP, n));
        assertEquals(50, spectrum[0][22], 3);
    }

    @Test
    public void chn5HighHalvesTheVoltage() {
        EEGParse p = parse();
        feed(p, 512, 0, (ch, n) -> sine(11, AMP, n));
        float full = spectrum[0][22];
        feed(p, 512, 1, (ch, n) -> sine(11, AMP, n));
        // A channel 5 high byte of 1 should halve the amplitude, within 1%.
        assertEquals(full / 2, spectrum[0][22], 0.01 * full);
    }
}

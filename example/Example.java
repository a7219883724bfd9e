/*
 * Reads the headset byte stream from standard input in 1024-byte chunks and hands each chunk to
 * the parser. The callbacks keep the latest signal value, raw sample pair, spectrum and band
 * arrays in static fields. Each onBrainData call prints those together with the scores, then
 * restarts the raw-sample count.
 */
import com.pelrinex.gs5001.EEGParse;
import com.pelrinex.gs5001.callBack.OnDataCallBack;

// Reads the headset's bytes from standard input and prints each analysis.
// java -cp target/classes example/Example.java [notch Hz] < example/capture.bin
public class Example {

    static int sign, raw_count;
    static int[] last_raw = new int[2];
    static float[][] spectrum, eeg;

    public static void main(String[] args) throws Exception {
        EEGParse parse = new EEGParse();
        if (args.length > 0) {
            // Float.parseFloat throws NumberFormatException if the argument is not a number.
            parse.initNotChFreq(Float.parseFloat(args[0]));
            parse.setNotchFreq(true);
        }
        parse.setOnSignCallBack(v -> sign = v);
        parse.setOnRawDataCallBack((chn0, chn1) -> {
            // Counts raw pairs since the last printed analysis and is cleared after each print.
            raw_count++;
            last_raw[0] = chn0;
            last_raw[1] = chn1;
        });
        parse.setOnDataCallBack(new OnDataCallBack() {
            public void onFrequencyData(float[][] fft_out_data) { spectrum = fft_out_data; }

            public void onEEgData(float[][] mEEGData) { eeg = mEEGData; }

            public void onBrainData(int attention1, int attention2, int meditation1, int meditation2) {
                System.out.printf("signal %d  attention %d %d  meditation %d %d%n",
                        sign, attention1, attention2, meditation1, meditation2);
                for (int ch = 0; ch < 2; ch++) {
                    StringBuilder bands = new StringBuilder();
                    for (float v : eeg[ch]) bands.append(String.format(" %.2f", v));
                    int peak = 0;
                    // The peak starts at bin 0, and a tie keeps the lower bin.
                    for (int k = 1; k < spectrum[ch].length; k++) if (spectrum[ch][k] > spectrum[ch][peak]) peak = k;
                    // This takes each bin as 0.5 Hz, so bin 22 prints 11.0 Hz.
                    System.out.printf("  chn%d bands%s  peak %.1f Hz%n", ch, bands, peak * 0.5);
                }
                System.out.printf("  raw samples %d, last pair %d %d%n", raw_count, last_raw[0], last_raw[1]);
                raw_count = 0;
            }
        });
        byte[] buf = new byte[1024];
        // read returns -1 at end of input, which ends the loop. Passing n limits parsing to the
        // bytes actually filled.
        for (int n; (n = System.in.read(buf)) > 0; ) parse.paring(buf, n);
    }
}

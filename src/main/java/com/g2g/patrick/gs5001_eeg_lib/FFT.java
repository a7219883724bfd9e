package com.g2g.patrick.gs5001_eeg_lib;

// 脑电分析：陷波滤波、频谱、各频段能量、注意力与放松度
public class FFT {

    //各频段边界 (Hz)，下限含、上限不含：delta、theta、低/高 alpha、低/高 beta、低/中 gamma、50-60、60-70
    private static final float[] BAND_EDGES = {0.5f, 4, 8, 10, 13, 18, 30, 40, 50, 60, 70};
    //陷波滤波器带宽 (Hz)
    private static final float NOTCH_WIDTH = 4;

    private int fft_size;
    private int sample_rate;
    private double[] fft_re;
    private double[] fft_im;
    private double[] hann_window;
    //旋转因子 e^(-2πik/size)，k < size / 2
    private double[] twiddle_re;
    private double[] twiddle_im;

    //每个 ADC 码对应的微伏数
    private double uv_per_code;
    private int rail_margin;
    private int min_uv;
    private int max_uv;
    private int bad_per;

    //陷波滤波器系数 (b2 = b0, b1 = a1)，以及每个通道的状态 x[n-1] x[n-2] y[n-1] y[n-2]
    private double notch_b0, notch_a1, notch_a2;
    private double[][] notch_state;

    // size must be a power of two.
    public FFT(int size, int sample_rate) {
        this.fft_size = size;
        this.sample_rate = sample_rate;
        fft_re = new double[size];
        fft_im = new double[size];
        hann_window = new double[size];
        twiddle_re = new double[size / 2];
        twiddle_im = new double[size / 2];
        for (int i = 0; i < size; i++) {
            // This is a periodic Hann window (it divides by size, not size - 1), so w[0] is 0 and
            // the window sums to exactly size / 2.
            hann_window[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / size);
        }
        // Butterflies only index k * (size / len) with k < len / 2, which stays below size / 2.
        for (int k = 0; k < size / 2; k++) {
            twiddle_re[k] = Math.cos(2 * Math.PI * k / size);
            twiddle_im[k] = -Math.sin(2 * Math.PI * k / size);
        }
    }

    // The 16-bit codes 0..65535 span adc_p2p_vol volts before an amplifier of the given gain.
    public void set_analyze_env(float adc_p2p_vol, int rail_margin, int gain, int min_uv, int max_uv) {
        // For example, 2.0 V at gain 1000 gives about 0.0305 uV per code.
        this.uv_per_code = adc_p2p_vol * 1e6 / 65536 / gain;
        this.rail_margin = rail_margin;
        this.min_uv = min_uv;
        this.max_uv = max_uv;
    }

    // Second-order notch at freq Hz with gain 1 at 0 Hz; clears every channel's state.
    public void notch_init(float freq) {
        // Q is freq / NOTCH_WIDTH. At 50 Hz and 256 samples/s, Q is 12.5 and alpha is about 0.038.
        // A freq of 0 makes alpha NaN.
        double w0 = 2 * Math.PI * freq / sample_rate;
        double alpha = Math.sin(w0) * NOTCH_WIDTH / freq / 2;
        double a0 = 1 + alpha;
        notch_b0 = 1 / a0;
        notch_a1 = -2 * Math.cos(w0) / a0;
        notch_a2 = (1 - alpha) / a0;
        // The state covers two channels only, so proc_notch takes channel 0 or 1 and needs
        // notch_init to have run first.
        notch_state = new double[2][4];
    }

    public int proc_notch(int channel, int sample) {
        double[] s = notch_state[channel];
        // Direct Form I, using b2 = b0 and b1 = a1.
        double y = notch_b0 * (sample + s[1]) + notch_a1 * (s[0] - s[2]) - notch_a2 * s[3];
        // x is shifted before s[0] is overwritten, and y before s[2]. The state keeps the
        // unrounded y, so rounding does not build up.
        s[1] = s[0];
        s[0] = sample;
        s[3] = s[2];
        s[2] = y;
        return (int) Math.round(y);
    }

    // out[i] is the amplitude in uV of bin first + i * step, for i < count.
    public void FFT_proc(int[] in, float[] out, int count, int first, int step) {
        // in needs at least fft_size samples. Removing the mean keeps the mid-scale offset out of
        // the uV limits and out of bin 0.
        double mean = 0;
        for (int i = 0; i < fft_size; i++) mean += in[i];
        mean /= fft_size;

        int bad = 0;
        for (int i = 0; i < fft_size; i++) {
            double uv = (in[i] - mean) * uv_per_code;
            // The rail test uses the raw code, while the uV test uses the mean-removed value.
            if (in[i] < rail_margin || in[i] > 65535 - rail_margin || uv < min_uv || uv > max_uv) bad++;
            fft_re[i] = uv * hann_window[i];
            fft_im[i] = 0;
        }
        // Whole percent, truncated: 255 bad of 512 gives 49.
        bad_per = bad * 100 / fft_size;

        transform();
        // The Hann window sums to size / 2, so a sine of A uV reads A in its bin.
        for (int i = 0; i < count; i++) {
            // first + (count - 1) * step must be below fft_size.
            int k = first + i * step;
            out[i] = (float) (Math.hypot(fft_re[k], fft_im[k]) * 4 / fft_size);
        }
    }

    // Radix-2 in-place transform of fft_re / fft_im.
    private void transform() {
        // j tracks the bit reversal of i through a reversed increment. Swapping only when i < j
        // swaps each pair once.
        for (int i = 1, j = 0; i < fft_size; i++) {
            int bit = fft_size >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j |= bit;
            if (i < j) {
                double t = fft_re[i]; fft_re[i] = fft_re[j]; fft_re[j] = t;
                t = fft_im[i]; fft_im[i] = fft_im[j]; fft_im[j] = t;
            }
        }
        for (int len = 2; len <= fft_size; len <<= 1) {
            int stride = fft_size / len;
            for (int i = 0; i < fft_size; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    double wr = twiddle_re[k * stride], wi = twiddle_im[k * stride];
                    int a = i + k, b = a + len / 2;
                    double xr = fft_re[b] * wr - fft_im[b] * wi;
                    double xi = fft_re[b] * wi + fft_im[b] * wr;
                    // b is written from the old a, so a is updated last.
                    fft_re[b] = fft_re[a] - xr;
                    fft_im[b] = fft_im[a] - xi;
                    fft_re[a] += xr;
                    fft_im[a] += xi;
                }
            }
        }
    }

    //上一次 FFT_proc 窗口中坏点的百分比
    public int getBadPer() {
        return bad_per;
    }

    // spectrum[i] is bin i; average gives each band's mean, else its sum.
    public void getEEGData(float[] eeg, float[] spectrum, boolean average) {
        for (int band = 0; band < 10; band++) {
            // Hz to bin: with size 512 at 256 samples/s, 0.5 Hz is bin 1 and 70 Hz is bin 140, so
            // spectrum needs 140 entries there.
            int lo = Math.round(BAND_EDGES[band] * fft_size / sample_rate);
            int hi = Math.round(BAND_EDGES[band + 1] * fft_size / sample_rate);
            float sum = 0;
            for (int k = lo; k < hi; k++) sum += spectrum[k];
            // If two edges round to the same bin, average gives 0 / 0, which is NaN.
            eeg[band] = average ? sum / (hi - lo) : sum;
        }
    }

    //注意力：beta 占 theta + alpha + beta 的百分比
    public int getAttention(float[] eeg) {
        return share(eeg[4] + eeg[5], eeg);
    }

    //放松度：alpha 占 theta + alpha + beta 的百分比
    public int getMeditation(float[] eeg) {
        return share(eeg[2] + eeg[3], eeg);
    }

    private int share(float part, float[] eeg) {
        // Indices 1 to 5 are theta, low and high alpha, and low and high beta. The result
        // truncates: 30 of 90 gives 33.
        float sum = eeg[1] + eeg[2] + eeg[3] + eeg[4] + eeg[5];
        if (sum <= 0) return 0;
        return (int) (part * 100 / sum);
    }
}

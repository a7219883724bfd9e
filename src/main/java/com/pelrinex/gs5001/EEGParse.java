/*
 * Turns the frames decoded by Parse into two-channel EEG results: paring feeds raw bytes to Parse,
 * and its listener hands each frame to P2_DoRcvAction. Only channels 0 and 1 are kept, each as an
 * unsigned 16-bit sample, optionally passed through mFFT1's notch stage and echoed to the raw-data
 * callback. Each channel fills a 512-slot window whose upper half is refilled every 256 samples,
 * and each refill triggers the mFFT1 analysis and the sign and data callbacks. All of this runs
 * inside the paring call on the caller's thread, with window state kept in fields between calls.
 */
package com.pelrinex.gs5001;

import com.g2g.patrick.gs5001_eeg_lib.FFT;
import com.pelrinex.gs5001.callBack.OnDataCallBack;
import com.pelrinex.gs5001.callBack.OnRawDataCallBack;
import com.pelrinex.gs5001.callBack.OnSignCallBack;

public class EEGParse {

    //FFT的输入数据
    private int fft_in_data[][] = new int[2][512];
    //FFT的输出数据
    private float fft_out_data[][] = new float[2][140];
    //陷波滤波器频率，以及是否使用陷波滤波器消除市电的工频干扰
    private  float notch_freq = 50;
    private  boolean isNotchFreq;
    /**
     * Next write offset within the upper half, counting from 0 to 256; at 256 the half is full and
     * is shifted down on the next sample.
     */
    private  int in_data_pos = 0;
    private  Parse mParse;
    //显示EEG 频段情况时，是否为平均值
    private  boolean EEGBar_view_mode = true;

    //P2数据解析部分
    private int pre_parsing_data10 = 0;

    //脑电各频段能量值数组
    private float mEEGData[][] = new float[2][10];

    private  float ADC_P2P_VOL;

    private int[] bad_per = new int[2];
    private int[] attention_per = new int[2];
    private int[]  meditation_per = new int[2];

    private int bad_ave;
    private FFT mFFT1 = null;


    private OnSignCallBack mOnSignCallBack;
    private OnRawDataCallBack mOnRawDataCallBack;
    private OnDataCallBack mOnDataCallBack;


    public EEGParse() {
        P2Parse_Init();
    }

    /**
     * Parse keeps its state between calls, so frames may be split across buffers; each completed
     * frame runs P2_DoRcvAction before this returns.
     */
    public void paring(byte[] buff, int size) {
        mParse.parsing(buff, size);
    }


    private void P2Parse_Init() {
        mParse = new Parse(new Parse.PareseDataListenner() {
            @Override
            public void onRecive(byte chn0_high, byte chn0_low, byte chn1_high, byte chn1_low, byte chn2_high, byte chn2_low, byte chn3_high, byte chn3_low, byte chn4_high, byte chn4_low, byte chn5_high, byte chn5_low, byte switchs, byte pre_count_no) {
                P2_DoRcvAction(chn0_high, chn0_low, chn1_high, chn1_low, chn2_high, chn2_low,
                        chn3_high, chn3_low, chn4_high, chn4_low, chn5_high, chn5_low, switchs, pre_count_no);
            }
        });

        if (mFFT1 == null) {
            mFFT1 = new FFT(512, 256);
            ADC_P2P_VOL = 2.0f;
            // The analysis setup uses the current ADC_P2P_VOL; P2_DoRcvAction repeats this call
            // whenever chn5_high changes.
            mFFT1.set_analyze_env(ADC_P2P_VOL, 1024, 1100, -250, 250);
        }

        // The notch is prepared for the default 50 even though isNotchFreq starts false, so
        // enabling it later needs no further init.
        mFFT1.notch_init(notch_freq);
    }


    //初始化eeg滤波频率
    public void initNotChFreq(float f) {
        this.notch_freq = f;
        // Only reinitializes the notch; whether it is applied to samples is decided by
        // setNotchFreq.
        mFFT1.notch_init(f);
    }

    public boolean isNotchFreq() {
        return isNotchFreq;
    }

    public void setNotchFreq(boolean notchFreq) {
        isNotchFreq = notchFreq;
    }

    public void setOnSignCallBack(OnSignCallBack onSignCallBack) {
        mOnSignCallBack = onSignCallBack;
    }

    public void setOnRawDataCallBack(OnRawDataCallBack onRawDataCallBack) {
        mOnRawDataCallBack = onRawDataCallBack;
    }

    public void setOnDataCallBack(OnDataCallBack onDataCallBack) {
        mOnDataCallBack = onDataCallBack;
    }

    // 参数依次为 12 字节通道数据、switchs 字节和包计数
    // chn5_high 变化时按其值重新设置 ADC 峰峰值电压
    private void P2_DoRcvAction(byte chn0_high, byte chn0_low, byte chn1_high, byte chn1_low, byte chn2_high, byte chn2_low, byte chn3_high, byte chn3_low, byte chn4_high, byte chn4_low, byte chn5_high, byte chn5_low, byte switchs, byte pre_count_no) {
        int HW_ROM_id10;
        int channel_count = 2;

        // The byte widens with sign, so 0x80-0xFF become negative; only 1 and 0 select a voltage,
        // and any other new value reapplies the current voltage but is still remembered.
        HW_ROM_id10 = chn5_high;
        if (HW_ROM_id10 != pre_parsing_data10) {
            if (HW_ROM_id10 == 1)
                ADC_P2P_VOL = 1.0f;
            else if (HW_ROM_id10 == 0)
                ADC_P2P_VOL = 2.0f;
            mFFT1.set_analyze_env(ADC_P2P_VOL, 1024, 1100, -250, 250);
            pre_parsing_data10 = HW_ROM_id10;
        }

        // Worked case: after offsets 0..255 fill slots 256..511, the offset is 256 here, so the
        // upper half moves down and writing restarts at slot 256; each analysis therefore sees 512
        // samples, overlapping the previous window by 256.
        if (in_data_pos >= 256) {
            for (int i = 0; i < channel_count; i++) {
                System.arraycopy(fft_in_data[i], 256, fft_in_data[i], 0, 256);
            }
            in_data_pos = 0;
        }
        if (isNotchFreq) {
            // The sample is high<<8 | low, read as unsigned, so 0x12 and 0x34 give 4660; with the
            // notch enabled, the proc_notch result for that channel index is stored instead.
            fft_in_data[0][in_data_pos + 256] = mFFT1.proc_notch(0, ((chn0_high & 0xFF) << 8) | (chn0_low & 0xFF));
            fft_in_data[1][in_data_pos + 256] = mFFT1.proc_notch(1, ((chn1_high & 0xFF) << 8) | (chn1_low & 0xFF));

        } else {
            fft_in_data[0][in_data_pos + 256] = ((chn0_high & 0xFF) << 8) | (chn0_low & 0xFF);
            fft_in_data[1][in_data_pos + 256] = ((chn1_high & 0xFF) << 8) | (chn1_low & 0xFF);
        }
        if (mOnRawDataCallBack != null) {
            // Reports the values just stored, so these are notch results when the notch is on.
            mOnRawDataCallBack.onRawdata(fft_in_data[0][256 + in_data_pos], fft_in_data[1][256 + in_data_pos]);
        }


        // This is true only for the 256th sample of each half, so it fires once per 256 frames.
        if (in_data_pos >= 255) {
            mFFT1.FFT_proc(fft_in_data[0], fft_out_data[0], 140, 0, 1);
            // getBadPer is read right after each FFT_proc call, which ties bad_per[i] to channel
            // i.
            bad_per[0] = mFFT1.getBadPer();
            mFFT1.FFT_proc(fft_in_data[1], fft_out_data[1], 140, 0, 1);
            bad_per[1] = mFFT1.getBadPer();

            mFFT1.getEEGData(mEEGData[0], fft_out_data[0], EEGBar_view_mode);
            attention_per[0] = mFFT1.getAttention(mEEGData[0]);
            meditation_per[0] = mFFT1.getMeditation(mEEGData[0]);

            mFFT1.getEEGData(mEEGData[1], fft_out_data[1], EEGBar_view_mode);
            attention_per[1] = mFFT1.getAttention(mEEGData[1]);
            meditation_per[1] = mFFT1.getMeditation(mEEGData[1]);

            // The integer average truncates: 11 and 12 give 11, which is reported as a strength of
            // 89.
            bad_ave = (bad_per[0] + bad_per[1]) / 2;

            if (mOnSignCallBack != null) {
                mOnSignCallBack.onSign(100 - bad_ave);
            }

            if (mOnDataCallBack != null) {
                // The field arrays themselves are passed, so listeners see them overwritten by the
                // next window.
                mOnDataCallBack.onFrequencyData(fft_out_data);
                mOnDataCallBack.onEEgData(mEEGData);
                mOnDataCallBack.onBrainData(attention_per[0], attention_per[1], meditation_per[0], meditation_per[1]);
            }
        }
        in_data_pos++;
    }
}

/*
 * Receives EEGParse's per-window results: two-channel spectra, band values, then attention and
 * meditation per channel.
 */
package com.pelrinex.gs5001.callBack;

public interface OnDataCallBack {

    //脑电波频谱数据
    void onFrequencyData(float[][] fft_out_data);
    //脑电波各频段数据
    void onEEgData(float[][] mEEGData);
    //脑电波的注意，放松
    void onBrainData(int attention_per1, int attention_per2, int meditation_per1, int meditation_per2);
}

/*
 * Gets each two-channel sample as EEGParse stores it, notch-processed when enabled.
 */
package com.pelrinex.gs5001.callBack;

public interface OnRawDataCallBack {

    void onRawdata(int chn0_data,int chn1_data );
}

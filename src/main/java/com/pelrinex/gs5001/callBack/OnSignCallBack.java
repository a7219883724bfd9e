/*
 * Gets 100 minus the two channels' averaged bad percentage after each window.
 */
package com.pelrinex.gs5001.callBack;

public interface OnSignCallBack {

    //脑电信号强度
    void onSign(int signal_strength);
}

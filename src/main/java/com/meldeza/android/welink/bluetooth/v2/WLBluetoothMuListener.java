/*
 * Callback that receives each BluetoothState code the manager reports.
 */
package com.meldeza.android.welink.bluetooth.v2;

/**
 * Description: 蓝牙连接状态回调
 */
public interface WLBluetoothMuListener {

    void onStateBTChanged(int state);

}

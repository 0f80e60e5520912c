/*
 * Defines the integer status codes passed to onStateBTChanged, from disconnection and pairing
 * failure to success and per-profile connection.
 */
package com.meldeza.android.welink.bluetooth.v2;

/**
 * 蓝牙连接状态
 */
public class BluetoothState {

    public static final int STATUS_BT_DISCONNECTED = 0; // 断开连接
    public static final int STATUS_BT_PAIR_FAILED = 1; // 配对/连接失败
    public static final int STATUS_BT_PAIR_SUCCESS = 2; // 连接成功
    public static final int STATUS_BT_CONNECTED_A2DP = 3; // A2DP已连接
    public static final int STATUS_BT_CONNECTED_HEADSET = 4; // HEADSET已连接


}

/*
 * Default controller; it adds nothing to BluetoothManager and only passes on the context and
 * listener.
 */
package com.meldeza.android.welink.bluetooth.v2;

import android.content.Context;

/**
 * Description:蓝牙控制类(默认)
 */

public class WLBluetoothController extends BluetoothManager {

    public WLBluetoothController(Context context, WLBluetoothMuListener listener) {
        super(context,listener);

    }

}

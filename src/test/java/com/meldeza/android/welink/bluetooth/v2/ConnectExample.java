package com.meldeza.android.welink.bluetooth.v2;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/**
 * Example: Robolectric plays the phone's Bluetooth stack, then the library is used as a caller
 * uses it. Run with: mvn -B -q test -Dtest=ConnectExample
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectExample {

    @Test
    public void connect() {
        // Robolectric's application context; the controller registers its receivers on it, so the
        // test broadcasts reach them.
        Context context = RuntimeEnvironment.getApplication();

        // The phone: adapter on, one bonded device whose A2DP is connected.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The caller passes this address in lower case; the controller still finds this device.
        BluetoothDevice speaker = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(speaker).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(speaker, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        // The headset proxy holds no devices, so only A2DP reports the speaker as connected.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));

        // The caller.
        WLBluetoothController controller = new WLBluetoothController(context, new WLBluetoothMuListener() {
            @Override
            public void onStateBTChanged(int state) {
                System.out.println("BluetoothState: " + state);
            }
        });
        controller.connect("00:11:22:aa:bb:cc", context, "android", 0);
        // Runs the work queued on the main looper, so the listener is called before the receivers
        // go.
        shadowOf(Looper.getMainLooper()).idle();
        // Stops the controller's receivers from outliving the test.
        controller.unregisterReceivers();
    }
}

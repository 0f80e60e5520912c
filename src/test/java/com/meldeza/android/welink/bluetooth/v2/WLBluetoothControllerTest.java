/*
 * Robolectric tests drive WLBluetoothController against a simulated phone (adapter, bonded or
 * unbonded devices, A2DP and headset profile proxies) and check the sequence of integer codes it
 * passes to its listener. Each test sets phone state through shadows, calls the connect helper to
 * build a fresh controller and drain the main looper, then uses send to deliver broadcasts to the
 * receivers the controller registered. The default adapter and BluetoothManager.device are shared
 * across callers, so the helper clears the device and newProxies swaps in empty proxies whenever a
 * step needs clean profile state.
 */
package com.meldeza.android.welink.bluetooth.v2;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WLBluetoothControllerTest {

    /**
     * Lower-case on purpose: the tests expect this form to reach the device created below with
     * upper-case letters.
     */
    private static final String ADDRESS = "00:11:22:aa:bb:cc";

    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice target = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
    /**
     * A second device whose broadcasts the controller is expected to ignore while connecting to
     * target.
     */
    private final BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
    private BluetoothA2dp a2dp;
    private BluetoothHeadset headset;
    private WLBluetoothController controller;
    /**
     * Every code the listener receives, in arrival order; replaced for each new caller.
     */
    private List<Integer> codes;

    @Before
    public void phone() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(target).setBondState(BluetoothDevice.BOND_BONDED);
        // Tests start from an enabled adapter with target bonded; individual tests override this
        // before calling connect.
        newProxies();
    }

    /**
     * Fresh instances drop devices and connection states added earlier, and registering them makes
     * later proxy requests return these objects.
     */
    private void newProxies() {
        a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
    }

    /** A new caller: its own controller and codes; the previous caller unregisters. */
    private void connect(String address, String platform, int type) {
        // Without this the earlier controller would keep reacting to broadcasts sent later in the
        // test.
        if (controller != null) controller.unregisterReceivers();
        // Cleared so the new caller does not start with the device left by the previous one.
        BluetoothManager.device = null;
        codes = new ArrayList<>();
        controller = new WLBluetoothController(context, codes::add);
        controller.connect(address, context, platform, type);
        // Runs queued main-thread work, such as profile proxy callbacks, before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(Intent intent) {
        context.sendBroadcast(intent);
        // Receivers run on the main looper, so codes only change after idling.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sendConnectionState(BluetoothDevice device, int state) {
        send(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, state));
    }

    @Test
    public void connectsBondedDevice() {
        // Three callers: target already connected on A2DP gives 2; only the other device connected
        // gives 0; nothing connected makes the controller connect target through the headset proxy
        // and wait for a broadcast.
        shadowOf(a2dp).addDevice(target, BluetoothProfile.STATE_CONNECTED);
        connect(ADDRESS, "android", 0);
        assertEquals(asList(2), codes);

        newProxies();
        shadowOf(a2dp).addDevice(other, BluetoothProfile.STATE_CONNECTED);
        connect(ADDRESS, "android", 0);
        assertEquals(asList(0), codes);

        newProxies();
        connect(ADDRESS, "android", 0);
        assertEquals(BluetoothProfile.STATE_CONNECTED, headset.getConnectionState(target));
        // A state broadcast for another device adds nothing; only the one for target yields 2.
        sendConnectionState(other, BluetoothAdapter.STATE_CONNECTED);
        sendConnectionState(target, BluetoothAdapter.STATE_CONNECTED);
        assertEquals(asList(2), codes);
    }

    @Test
    public void pairsNewDevice() {
        // With type 1 and an unbonded target, the controller pairs first and connects the headset
        // only after the bond-state broadcast.
        shadowOf(target).setBondState(BluetoothDevice.BOND_NONE);
        shadowOf(target).setCreatedBond(true);
        connect(ADDRESS, "android", 1);
        send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, target));
        assertEquals(BluetoothProfile.STATE_CONNECTED, headset.getConnectionState(target));
        sendConnectionState(target, BluetoothAdapter.STATE_CONNECTED);
        newProxies();
        shadowOf(headset).addConnectedDevice(target);
        shadowOf(other).setBondState(BluetoothDevice.BOND_BONDED);
        // A bond broadcast about another device must not add a code after target is connected.
        send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        assertEquals(asList(2), codes);

        shadowOf(other).setBondState(BluetoothDevice.BOND_NONE);
        shadowOf(other).setCreatedBond(true);
        connect(other.getAddress(), "android", 1);
        // Bond stays NONE, so this broadcast is a failed pairing: one code 1, and the later
        // disconnect adds nothing.
        shadowOf(other).setBondState(BluetoothDevice.BOND_NONE);
        send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        assertEquals(asList(1), codes);
        sendConnectionState(other, BluetoothAdapter.STATE_DISCONNECTED);
        assertEquals(asList(1), codes);
    }

    @Test
    public void turnsAdapterOnThenConnects() {
        // With the adapter off, connect turns it on and reports nothing until the STATE_ON
        // broadcast; STATE_OFF afterwards appends 0.
        shadowOf(adapter).setEnabled(false);
        shadowOf(a2dp).addDevice(target, BluetoothProfile.STATE_CONNECTED);
        connect(ADDRESS, "android", 0);
        assertTrue(adapter.isEnabled());
        assertEquals(Collections.emptyList(), codes);
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals(asList(2), codes);
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals(asList(2, 0), codes);
    }

    @Test
    public void reportsProfileAlreadyConnectedWithoutPairing() {
        shadowOf(target).setBondState(BluetoothDevice.BOND_NONE);
        shadowOf(target).setCreatedBond(true);
        // An A2DP connection at adapter level is reported as 3 before 2, and the unbonded target
        // is never paired.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        shadowOf(a2dp).addDevice(target, BluetoothProfile.STATE_CONNECTED);
        connect(ADDRESS, "android", 0);
        assertEquals(asList(3, 2), codes);
        assertEquals(BluetoothDevice.BOND_NONE, target.getBondState());
    }

    @Test
    public void checksTheHeadsetProxyWhenHeadsetIsConnected() {
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        shadowOf(headset).addConnectedDevice(target);
        connect(ADDRESS, "android", 0);
        // A headset connection at adapter level adds 4 before 2; with both profiles connected the
        // order is 3, 4, 2.
        assertEquals(asList(4, 2), codes);

        newProxies();
        shadowOf(headset).addConnectedDevice(target);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        connect(ADDRESS, "android", 0);
        assertEquals(asList(3, 4, 2), codes);
    }

    @Test
    public void reportsStatusWithoutConnecting() {
        // Type 2 and a non-android platform each report 0 once and then ignore connection
        // broadcasts.
        connect(ADDRESS, "android", 2);
        assertEquals(asList(0), codes);
        sendConnectionState(target, BluetoothAdapter.STATE_CONNECTED);
        assertEquals(asList(0), codes);

        connect(ADDRESS, "ios", 0);
        assertEquals(asList(0), codes);
    }

    @Test
    public void reportsLostConnectionOnce() {
        shadowOf(a2dp).addDevice(target, BluetoothProfile.STATE_CONNECTED);
        connect(ADDRESS, "android", 0);
        sendConnectionState(target, BluetoothAdapter.STATE_DISCONNECTED);
        // The repeated disconnect must not report 1 a second time.
        sendConnectionState(target, BluetoothAdapter.STATE_DISCONNECTED);
        assertEquals(asList(2, 1), codes);
    }

    @Test
    public void unregisterReceiversStopsReports() {
        shadowOf(a2dp).addDevice(target, BluetoothProfile.STATE_CONNECTED);
        connect(ADDRESS, "android", 0);
        controller.unregisterReceivers();
        sendConnectionState(target, BluetoothAdapter.STATE_DISCONNECTED);
        // After unregistering, the disconnect broadcast adds no code.
        assertEquals(asList(2), codes);

        // Unregistering a controller that never connected must return without throwing.
        new WLBluetoothController(context, codes::add).unregisterReceivers();
    }

    @Test
    public void rejectsBadAddresses() {
        // An empty address reports nothing, even after a broadcast for target, while a malformed
        // one reports 1.
        connect("", "android", 0);
        sendConnectionState(target, BluetoothAdapter.STATE_CONNECTED);
        assertEquals(Collections.emptyList(), codes);

        connect("12:34", "android", 0);
        assertEquals(asList(1), codes);
    }
}

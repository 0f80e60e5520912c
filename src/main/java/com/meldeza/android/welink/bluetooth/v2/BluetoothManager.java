/*
 * Drives a Bluetooth link to one device, named by its MAC address, through pairing and A2DP and
 * HEADSET profile connection, and reports each step as a BluetoothState code to the listener.
 * connect stores the upper-cased address and picks automatic connection or none. The automatic
 * path registers the broadcast receiver, switches the adapter on if needed, then pairs the device
 * or asks for profile proxies. The receiver and the profile ServiceListener carry the flow on
 * asynchronously: a finished bond or a power-on restarts the connection step, and each proxy
 * checks its connected devices against the stored address. The flags isNeedBond and isShowFAILED,
 * shared by these paths, decide which disconnect events count as failure.
 */
package com.meldeza.android.welink.bluetooth.v2;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.List;

@SuppressLint("NewApi")
public class BluetoothManager {

    /**
     * Replaced by the context passed to connect; it is used for profile proxies and for
     * registering and unregistering the receiver.
     */
    private Context mContext;

    public BluetoothManager(Context context, WLBluetoothMuListener listener) {
        mContext = context;
        this.mWLBluetoothMuListener = listener;
    }

    private WLBluetoothMuListener mWLBluetoothMuListener;
    /**
     * Static, so all instances share it: the device being paired or connected. connectBluetooth
     * sets it, the receiver sets it when empty, and each proxy callback overwrites it; the
     * reflective profile connect acts on it.
     */
    public static BluetoothDevice device = null;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothA2dp mBTA2DP; // 蓝牙音频
    private BluetoothHeadset mBluetoothHeadset; // 蓝牙耳机配置辅助类
    private boolean isNeedBond = false; // 是否需要配对
    private boolean isShowFAILED = false; // 是否已回调过连接失败
    private boolean isRegistered = false; // 广播是否已注册

    /**
     * A second call while registered does nothing, so repeated autoConnect calls never add the
     * receiver twice.
     */
    private void registerListener(Context context) {
        if (isRegistered)
            return;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED); // 连接建立。
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED); // 连接断开。
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED); // 断开连接中
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED); // 扫描模式改变
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED); // 蓝牙开关
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED); // 连接状态改变
        // Registered once until unregisterReceivers removes it.
        context.registerReceiver(mReceiver, intentFilter);
        isRegistered = true;
    }

    /**
     * Runs only when neither profile is connected, because isBluetoothConnect sends its own
     * callbacks otherwise. Clearing isShowFAILED first lets one new STATE_DISCONNECTED per attempt
     * be reported as failure. An unpaired device starts pairing and then waits for the bond
     * broadcast; a paired one asks for both profile proxies so bluetListener can connect them. A
     * device already in BOND_BONDING gets no call here. An invalid address makes getRemoteDevice
     * throw, which the catch turns into PAIR_FAILED.
     */
    private void connectBluetooth(String address) {
        // 判断MUSIC,HEADSET状态,A2DP:蓝牙音频的连接状态，无论是否处于通话状态；HEADSET：蓝牙耳机配置的连接状态，能够使用蓝牙音频播放和打电话相关功能的连接状态
        isShowFAILED = false;
        if (!isBluetoothConnect()) {
            try {
                device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
                if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    writeTxtToFile("未匹配，去匹配");
                    // 反射方法调用
                    Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
                    // createBond is called by reflection, and success shows up later as
                    // ACTION_BOND_STATE_CHANGED; false means pairing did not start and no
                    // broadcast follows.
                    if (!(Boolean) createBondMethod.invoke(device))
                        mWLBluetoothMuListener.onStateBTChanged(BluetoothState.STATUS_BT_PAIR_FAILED);
                    // While this is true, BOND_NONE for this address reports PAIR_FAILED and
                    // STATE_DISCONNECTED reports nothing; BOND_BONDED or STATE_CONNECTED clears
                    // it.
                    isNeedBond = true; // 需要配对
                } else if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    writeTxtToFile("已匹配，去连接");
                    isNeedBond = false; // 不需要匹配
                    // 1.同时连接A2dp,HEADSET
                    mBluetoothAdapter.getProfileProxy(mContext, bluetListener, BluetoothProfile.A2DP);
                    mBluetoothAdapter.getProfileProxy(mContext, bluetListener, BluetoothProfile.HEADSET);
                }
            } catch (Exception e) {
                // 连接异常
                mWLBluetoothMuListener.onStateBTChanged(BluetoothState.STATUS_BT_PAIR_FAILED);
                writeTxtToFile("连接出异常，catch");
                e.printStackTrace();
            }
        }
    }

    /**
     * Compared case-sensitively with platform, so only the exact string android picks auto-connect
     * for type 0.
     */
    private String ANDROID = "android";

    /**
     * 连接、状态监听、同时注册监听 type 0：Android平台自动连接，其他平台不连接 1：自动匹配连接 2：不需要连接
     */
    public void connect(String mac_address, Context context, String platform, int type) {
        // The upper-cased address is stored before branching because the receiver and the proxy
        // callbacks compare it with BluetoothDevice.getAddress. A type other than 0, 1 or 2 only
        // stores it. Example: aa:bb:cc:dd:ee:ff is stored as AA:BB:CC:DD:EE:FF.
        mContext = context;
        writeTxtToFile("收到蓝牙地址:" + mac_address);
        this.bluetooth_mac = lowerCase2upperCase(mac_address);
        writeTxtToFile("转换大写字母:" + this.bluetooth_mac);
        switch (type) {
            case 0: // 车机连接 android
                if (ANDROID.equals(platform))
                    autoConnect(mac_address);
                else
                    noConnect(mac_address);
                break;
            case 1:// 自动匹配连接
                autoConnect(mac_address);
                break;
            case 2:// 不需要连接
                noConnect(mac_address);
                break;
        }
    }

    private String bluetooth_mac;

    /**
     * The raw address is only checked for emptiness; the connection itself uses the stored
     * upper-case field. The receiver is registered before enable because, when the adapter was
     * off, the STATE_ON broadcast is what calls connectBluetooth. With no adapter nothing happens
     * and no callback is sent.
     */
    private void autoConnect(String bluetooth_mac) {
        if (!TextUtils.isEmpty(bluetooth_mac)) {
            registerListener(mContext);
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.startDiscovery(); // 扫描一下
                // 直接连接去触发状态广播
                if (!mBluetoothAdapter.isEnabled()) {
                    mBluetoothAdapter.enable(); // 开启此蓝牙
                } else {
                    connectBluetooth(this.bluetooth_mac);
                }
            }
        }
    }

    /**
     * Reports DISCONNECTED and drops the receiver only when no profile is connected. Otherwise
     * isBluetoothConnect sends the A2DP or HEADSET callback and the receiver stays registered.
     */
    private void noConnect(String bluetooth_mac) {
        this.bluetooth_mac = lowerCase2upperCase(bluetooth_mac);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!isBluetoothConnect()) {
            mWLBluetoothMuListener.onStateBTChanged(BluetoothState.STATUS_BT_DISCONNECTED); // 断开连接
            unregisterReceivers(); // 注销广播
        }
    }

    /**
     * Handles the broadcasts added in registerListener. Bond and connection events for any address
     * other than bluetooth_mac are ignored, so connect must have stored one first.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice eventDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Keeps the first device seen while none is stored.
            if (device == null) {
                device = eventDevice;
            }
            if (BluetoothDevice.ACTION_FOUND.equals(action)) { // 发现设备
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                if (!bluetooth_mac.equals(eventDevice.getAddress()))
                    return; // 其他设备的配对状态
                switch (eventDevice.getBondState()) {
                    case BluetoothDevice.BOND_NONE:
                        // Only a pairing started by connectBluetooth counts as failure; a bond
                        // removed in any other way is not reported.
                        if (isNeedBond) {
                            writeTxtToFile("配对失败,STATUS_BT_PAIR_FAILED"); // 配对失败
                            mWLBluetoothMuListener.onStateBTChanged(BluetoothState.STATUS_BT_PAIR_FAILED);
                        }
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        // 配对成功后连接A2DP,HEADSET
                        writeTxtToFile("配对成功,BOND_BONDED");
                        isNeedBond = false;
                        // Pairing has finished, so the same profile step as for an already paired
                        // device follows.
                        mBluetoothAdapter.getProfileProxy(context, bluetListener, BluetoothProfile.A2DP);
                        mBluetoothAdapter.getProfileProxy(context, bluetListener, BluetoothProfile.HEADSET);
                        break;
                }
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {

            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) { // 手机与蓝牙设备连接断开
                writeTxtToFile("断开连接,ACTION_ACL_DISCONNECTED");
            } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // A missing extra reads as 0, the value of STATE_DISCONNECTED, so it is handled as
                // a disconnect.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);
                if (!bluetooth_mac.equals(eventDevice.getAddress()))
                    return; // 其他设备的连接状态
                switch (state) {
                    case BluetoothAdapter.STATE_DISCONNECTED:
                        // A disconnect during pairing is left to the bond broadcast. After the
                        // first report, further ones are only logged until STATE_CONNECTED or a
                        // new connectBluetooth clears the flag.
                        if (!isNeedBond && !isShowFAILED) {
                            mWLBluetoothMuListener.onStateBTChanged(BluetoothState.STATUS_BT_PAIR_FAILED);
                            isShowFAILED = true; // 防止多次回调
                            writeTxtToFile("连接失败,STATE_DISCONNECTED,回调STATUS_BT_PAIR_FAILED"); // 配对失败

                        } else {
                            writeTxtToFile("连接失败,STATE_DISCONNECTED"); // 连接失败
                        }
                        break;
                    case BluetoothAdapter.STATE_CONNECTED: // 连接成功 onStateBTChanged(2);回调
                        writeTxtToFile("连接成功,回调STATE_CONNECTED");
                        isNeedBond = false; // 连接成功后不需要匹配
                        isShowFAILED = false;
                        mWLBluetoothMuListener.onStateBTChanged(BluetoothState.STATUS_BT_PAIR_SUCCESS); // 连接成功
                        break;
                }

            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) { // 关闭、开启此蓝牙
                // The default -1 matches neither case, so such an event is ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF: // 关闭此蓝牙
                        mWLBluetoothMuListener.onStateBTChanged(BluetoothState.STATUS_BT_DISCONNECTED); // 连接断开
                        break;
                    case BluetoothAdapter.STATE_ON: // 开启此蓝牙
                        // Continues autoConnect after it switched the adapter on; any later
                        // power-on while the receiver is registered also starts a connection.
                        connectBluetooth(bluetooth_mac);
                        break;
                }
            }
        }
    };

    /**
     * Address of the last connected device seen in a proxy callback.
     */
    private String last_mac = "";

    /**
     * Also sends a callback for each connected profile and asks for a proxy of it, so calling it
     * has side effects.
     */
    private boolean isBluetoothConnect() {
        // If both profiles are connected, state ends as HEADSET, so both callbacks are sent but
        // only the HEADSET proxy is requested.
        boolean isConnect = false;
        int state = -1;
        if (mBluetoothAdapter == null)
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        int a2dp = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
        int headset = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        if (a2dp == BluetoothProfile.STATE_CONNECTED) {
            state = BluetoothProfile.A2DP;
            isConnect = true;
            mWLBluetoothMuListener.onStateBTChanged(BluetoothState.STATUS_BT_CONNECTED_A2DP);
        }
        if (headset == BluetoothProfile.STATE_CONNECTED) {
            state = BluetoothProfile.HEADSET;
            isConnect = true;
            mWLBluetoothMuListener.onStateBTChanged(BluetoothState.STATUS_BT_CONNECTED_HEADSET);
        }
        if (state != -1)
            mBluetoothAdapter.getProfileProxy(mContext, bluetListener, state); // 查看连接状态
        return isConnect;
    }

    // 给 mBluetoothAdapter 的监听
    BluetoothProfile.ServiceListener bluetListener = new BluetoothProfile.ServiceListener() {
        // Called once per getProfileProxy request, for A2DP and HEADSET alike.
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // A connected target is success and ends the loop; each other device listed before it
            // is reported as disconnected.
            List<BluetoothDevice> connectedDevices = proxy.getConnectedDevices();
            if (connectedDevices.size() > 0) {
                for (BluetoothDevice connectedDevice : connectedDevices) {
                    // device is overwritten for each entry, so after the loop it holds the target
                    // or, when the target is absent, the last other device.
                    device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(connectedDevice.getAddress());
                    last_mac = device.getAddress();
                    if (bluetooth_mac.equals(last_mac)) {
                        mWLBluetoothMuListener.onStateBTChanged(BluetoothState.STATUS_BT_PAIR_SUCCESS); // 连接成功
                        writeTxtToFile("连接成功,bluetListener,mac:" + last_mac);
                        break;
                    } else {
                        mWLBluetoothMuListener.onStateBTChanged(BluetoothState.STATUS_BT_DISCONNECTED); // 已连接其他设备
                        writeTxtToFile("连接失败,已连接其他设备,mac:" + last_mac);
                    }
                }
            } else {
                try {
                    // With no device connected, the profile's connect is called by reflection for
                    // the current device, unless it is already connected.
                    if (profile == BluetoothProfile.HEADSET) {
                        mBluetoothHeadset = (BluetoothHeadset) proxy;
                        // device must already be set, by connectBluetooth or the receiver, before
                        // this reflective call.
                        if (mBluetoothHeadset.getConnectionState(device) != BluetoothProfile.STATE_CONNECTED) {
                            mBluetoothHeadset.getClass().getMethod("connect", BluetoothDevice.class).invoke(mBluetoothHeadset, device);
                        }
                    } else if (profile == BluetoothProfile.A2DP) {
                        mBTA2DP = (BluetoothA2dp) proxy;
                        if (mBTA2DP.getConnectionState(device) != BluetoothProfile.STATE_CONNECTED) {
                            mBTA2DP.getClass().getMethod("connect", BluetoothDevice.class).invoke(mBTA2DP, device);
                        }
                    }
                } catch (Exception e) {
                    // 反射Exception
                    mWLBluetoothMuListener.onStateBTChanged(BluetoothState.STATUS_BT_PAIR_FAILED);
                    e.printStackTrace();
                }
            }
            // Closed in both branches after use, so each later check needs a new getProfileProxy
            // request.
            mBluetoothAdapter.closeProfileProxy(profile, proxy); // 用完即关闭代理
        }

        @Override
        public void onServiceDisconnected(int profile) {
            // Only the headset reference is cleared; mBTA2DP keeps its last value.
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = null;
            }
        }
    };

    public static void writeTxtToFile(String strcontent) {
    }

    /**
     * The flag is cleared first so that registerListener can register again even if unregistering
     * throws, as Android does for a receiver that is not registered.
     */
    public void unregisterReceivers() {
        isRegistered = false;
        try {
            if (mReceiver != null && mContext != null)
                mContext.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 小写字母转大写
     */
    private String lowerCase2upperCase(String string) {
        // Only ASCII a to z, bytes 97 to 122, are shifted down by 32 to A to Z; other bytes are
        // kept. Example: 0a:1b becomes 0A:1B. A null string throws here.
        byte[] b = string.getBytes();
        for (int i = 0, j = b.length; i < j; i++) { // 数组大写化的循环
            if (b[i] >= 97 && b[i] <= 122) {
                b[i] -= 32;
            }
        }
        return new String(b); // 字节数组转换为字符串
    }
}

/*
 * Finds skates with a timed BLE scan and hands them out through one shared instance from get().
 * startScan clears the list, starts the adapter scan and arms a stop after SCAN_PERIOD. Each scan
 * result whose address is not yet listed becomes a Skate and is announced through the listener.
 * stopScan, called directly or by the timer, ends the scan and reports the list gathered so far.
 */
package com.melnetix.r.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SkateScanner {
	private final static String TAG = "SkateScanner";

    private final static String DEVICE_NAME_PREFIX = "";
    private final static long SCAN_PERIOD = 5000;

    private BluetoothAdapter btAdapter;
    private boolean scanning = false;
    private Handler handler;
    private List<Skate> skateList;
    
    private SkateScanListener scanListener;
    
    private SkateScanner() {
        // Handler() binds to the looper of the thread that first calls get(), so posted listener
        // calls and the delayed stop run there.
        handler = new Handler();
        skateList = new ArrayList<Skate>();
        btAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    // Scanner routine info to be communicated to UI
    public void setScanListener(SkateScanListener listener) {
        scanListener = listener;
    }

    // To see if device has bluetooth availability of device
    public boolean hasBluetooth() {
        return btAdapter != null;
    }

    // To see if Bluetooth is enabled
    public boolean isBluetoothEnabled() {
        if (btAdapter == null) {
            return false;
        }
        return btAdapter.isEnabled();
    }

    // To see if Skate is connected
    public boolean isConnected() {
        // Only skates found by a scan are checked; one from obtainSkate is not in this list.
        for (Skate s : skateList) {
            if (s.isConnected()) return true;
        }
        return false;
    }

    // To start the BLE scanner
    public void startScan() {
        if (!hasBluetooth()) {
            if (scanListener != null) {
                scanListener.onError();
            }
            return;
        }

        if (!isBluetoothEnabled()) {
            if (scanListener != null) {
                scanListener.onError();
            }
            return;
        }
        
        // Skates from an earlier scan are dropped here, so getSkateList holds only this scan's
        // results.
        skateList.clear();
        btAdapter.startLeScan(scanCallback);
        scanning = true;
        
        if (scanListener != null) {
            scanListener.onScanStarted();
        }

        // Ends the scan after 5000 ms unless stopScan runs first and removes this callback.
        handler.postDelayed(delayedStop, SCAN_PERIOD);
    }

    private Runnable delayedStop = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };
    
    public void stopScan() {
        if (btAdapter != null) {
            btAdapter.stopLeScan(scanCallback);
        }
        // Cancels a pending timed stop so it cannot end a later scan early.
        handler.removeCallbacks(delayedStop);
        scanning = false;

        if (scanListener != null) {
            // Reported on every call, even if no scan was running, and passes the list itself
            // rather than a copy.
            scanListener.onScanEnded(skateList);
        }
    }

    public boolean isScanning() {
        return scanning;
    }

    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.d(TAG, "device found: " + device.getName() + "(" + device.getAddress() + ")");
            // The address check keeps one Skate per device even when the adapter reports it
            // repeatedly.
            if (isValidDevice(device) && isNewDevice(device)) {
                addDevice(device);
            }
        }
    };

    private boolean isValidDevice(BluetoothDevice device) {
        // Devices with no advertised name are skipped.
        return (device.getName() != null && device.getName().startsWith(DEVICE_NAME_PREFIX));
    }
    
    private boolean isNewDevice(BluetoothDevice device) {
        for (Skate s : skateList) {
            if (s.getAddress().equals(device.getAddress())) {
                return false;
            }
        }
        return true;
    }
    
    private void addDevice(BluetoothDevice device) {
        final Skate skate = new Skate(device);
        skateList.add(skate);

        if (scanListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    scanListener.onSkateDiscovered(skate);
                }
            });
        }
    }

    // Getter for the list
    public List<Skate> getSkateList() {
        return skateList;
    }

    // To obtain skate object to act outside the list
    public Skate obtainSkate(String address) {
        Skate skate = null;
        if (hasBluetooth() && isBluetoothEnabled()) {
            BluetoothDevice device = btAdapter.getRemoteDevice(address);
            // A fresh Skate on each call, not added to the list; getRemoteDevice rejects a
            // malformed address with an exception.
            skate = new Skate(device);
        }
        return skate;
    }

    // Singleton helper
    private static SkateScanner instance;
    
    public static SkateScanner get() {
        if (instance == null) instance = new SkateScanner();
        return instance;
    }
}

// Stand-in for the skateboard's two BLE boards (master and slave) under Robolectric's Bluetooth
// shadows. It is not the device: it answers with whatever data bytes it is given.
package com.melnetix.r.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

public class SkateboardStandIn {
    private final BluetoothDevice device;
    private final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
            UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    private volatile BluetoothGatt gatt;

    public SkateboardStandIn(String name, final String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        final BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            shadowOf(newGatt).addDiscoverableService(service);
            shadowOf(newGatt).allowCharacteristicNotification(characteristic);
            // a real link comes up after connectGatt returns
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(newGatt).notifyConnection(address));
        });
    }

    /** Hands the device to every LE scan callback that the adapter holds. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    /** The bytes last written to the board, or null. */
    public byte[] written() {
        return gatt == null ? null : shadowOf(gatt).getLatestWrittenBytes();
    }

    /** Waits up to 5 s for a written packet with this board id and control byte, as the heartbeat thread writes. */
    public byte[] awaitWritten(int boardId, int control) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        byte[] packet = written();
        while (packet == null || packet[2] != boardId || packet[3] != control) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no packet for board " + boardId + " with control " + control);
            }
            Thread.sleep(5);
            packet = written();
        }
        // The heartbeat thread posts the slave query after its write: wait until it sleeps again.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            while (thread.getName().equals("skate_heartbeat") && System.currentTimeMillis() < deadline
                    && (thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.BLOCKED)) {
                Thread.sleep(1);
            }
        }
        return packet;
    }

    /** Answers as the board that the last written packet addressed: SS, its id, data, SE, as a notification. */
    public void reply(byte... data) {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write('S');
        packet.write('S');
        packet.write(written()[2]);
        packet.write(data, 0, data.length);
        packet.write('S');
        packet.write('E');
        characteristic.setValue(packet.toByteArray());
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }
}

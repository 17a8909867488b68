package com.melnetix.r.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkateTest implements SkateStateListener {
    private static final String ADDRESS = "00:11:22:33:44:55";
    // 24.0 V, 2.5 A, 80 %, 25 C, 1000 RPM, faults 0x0A0B0C, GO, NORMAL, weight 3
    private static final byte[] MASTER_DATA = {(byte) 240, 25, 80, 75, (byte) 0xE8, 0x03, 0x0C, 0x0B, 0x0A, 'G', 'N', 3};
    // 23.8 V, 2.4 A, 78 %, 24 C, 2000 RPM, GO, NORMAL, weight 4
    private static final byte[] SLAVE_DATA = {(byte) 238, 24, 78, 74, (byte) 0xD0, 0x07, 'G', 'N', 4};

    private final List<String> events = new ArrayList<>();
    private SkateScanner scanner;
    private SkateboardStandIn board;
    private Skate skate;

    @Before
    public void setUp() throws Exception {
        SkateScannerTest.newScanner();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        board = new SkateboardStandIn("Skate", ADDRESS);
        scanner = SkateScanner.get();
        scanner.startScan();
        board.advertise();
        scanner.stopScan();
        skate = scanner.getSkateList().get(0);
        skate.setSkateStateListener(this);
    }

    @After
    public void tearDown() {
        skate.disconnect();
    }

    private void connect() {
        skate.connect(RuntimeEnvironment.getApplication());
        shadowOf(getMainLooper()).idle();
    }

    private void idleFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** An outbound packet: AS, board id, control, mode, weight, speed, angle low, angle high, P, AE. */
    private static byte[] packet(int id, int control, int mode, int weight, int speed, int angleLow, int angleHigh) {
        return new byte[] {'A', 'S', (byte) id, (byte) control, (byte) mode, (byte) weight, (byte) speed,
                (byte) angleLow, (byte) angleHigh, 'P', 'A', 'E'};
    }

    /** Connects, lets the master answer the first heartbeat and the slave its query. */
    private void connectAndReplyFromBothBoards() throws InterruptedException {
        connect();
        board.awaitWritten(0x31, 'Q');
        board.reply(MASTER_DATA);
        idleFor(1000);
        board.awaitWritten(0x32, 'Q');
        board.reply(SLAVE_DATA);
        shadowOf(getMainLooper()).idle();
    }

    /** The heartbeat thread posts onSkateDataSent: waits up to 5 s for that many of an event. */
    private void awaitEvents(String event, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (Collections.frequency(events, event) < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void connectReportsConnected() {
        connect();
        assertTrue(events.contains("connected"));
        assertTrue(skate.isConnected());
        assertTrue(scanner.isConnected());
    }

    @Test
    public void deviceWithoutTheSkateServiceNeverConnects() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
        BluetoothGattService otherService = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        otherService.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"), 0, 0));
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(otherService);
            shadowOf(gatt).notifyConnection("00:11:22:33:44:77");
        });
        Skate other = scanner.obtainSkate("00:11:22:33:44:77");
        other.setSkateStateListener(this);
        other.connect(RuntimeEnvironment.getApplication());
        shadowOf(getMainLooper()).idle();
        assertFalse(other.isConnected());
        assertTrue(events.isEmpty());

        other.disconnect();
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
        assertEquals(List.of("disconnected"), events);
    }

    @Test
    public void heartbeatSendsMasterAtOnceAndSlaveHalfAPeriodLater() throws InterruptedException {
        connect();
        assertArrayEquals(packet(0x31, 'Q', 'Q', 1, 0, 0, 0), board.awaitWritten(0x31, 'Q'));
        idleFor(999);
        assertEquals(0x31, board.written()[2]);
        idleFor(1);
        assertArrayEquals(packet(0x32, 'Q', 'Q', 1, 0, 0, 0), board.written());

        skate.setHeartbeatInterval(1500);
        board.awaitWritten(0x31, 'Q');
        idleFor(1500);
        assertEquals(0x32, board.written()[2]);
    }

    @Test
    public void noSlaveQueryWhileMasterReportsRemote() throws InterruptedException {
        connect();
        board.awaitWritten(0x31, 'Q');
        byte[] remote = MASTER_DATA.clone();
        remote[9] = 'R';
        board.reply(remote);
        assertEquals(SkateControl.REMOTE, skate.getControl(SkateID.MASTER));
        idleFor(1000); // the query posted before the reply still goes out
        board.awaitWritten(0x32, 'Q');

        skate.setHeartbeatInterval(1000);
        board.awaitWritten(0x31, 'Q');
        idleFor(1000);
        assertEquals(0x31, board.written()[2]);
    }

    @Test
    public void commandsGoIntoTheNextPacketAndRevertAfterAReplyButRemote() throws InterruptedException {
        skate.setMode(SkateMode.NORMAL);
        skate.setWeight(7);
        skate.setSpeed(20);
        skate.setAngle(300);
        skate.setControl(SkateControl.UNLOCK);
        skate.setControl(SkateControl.UNLOCK);
        connect();
        assertArrayEquals(packet(0x31, 'U', 'N', 7, 20, 0x2C, 0x01), board.awaitWritten(0x31, 'U'));

        board.reply(MASTER_DATA);
        skate.setControl(SkateControl.REMOTE);
        assertArrayEquals(packet(0x31, 'R', 'Q', 1, 0, 0, 0), board.awaitWritten(0x31, 'R'));
        board.reply(MASTER_DATA);
        idleFor(2000); // each non-REMOTE control sets twice the default interval, REMOTE keeps it
        assertArrayEquals(packet(0x32, 'R', 'Q', 1, 0, 0, 0), board.written());
    }

    @Test
    public void repliesFillTheTelemetry() throws InterruptedException {
        connectAndReplyFromBothBoards();
        assertEquals(24.0f, skate.getVoltage(SkateID.MASTER), 0.001);
        assertEquals(23.8f, skate.getVoltage(SkateID.SLAVE), 0.001);
        assertEquals(2.5f, skate.getDrain(SkateID.MASTER), 0.001);
        assertEquals(2.4f, skate.getDrain(SkateID.SLAVE), 0.001);
        assertEquals(80, skate.getBatteryCapacity(SkateID.MASTER));
        assertEquals(78, skate.getBatteryCapacity(SkateID.SLAVE));
        assertEquals(78, skate.getOverallBatteryCapacity());
        assertEquals(25, skate.getBatteryTemp(SkateID.MASTER));
        assertEquals(24, skate.getBatteryTemp(SkateID.SLAVE));
        assertEquals(1000, skate.getSpeed(SkateID.MASTER, SpeedUnit.RPM), 0.001);
        assertEquals(2000, skate.getSpeed(SkateID.SLAVE, SpeedUnit.RPM), 0.001);
        assertEquals(6.866, skate.getSpeed(SkateID.MASTER, SpeedUnit.MPH), 0.001);
        assertEquals(11.049, skate.getSpeed(SkateID.MASTER, SpeedUnit.KPH), 0.001);
        assertEquals(3.07, skate.getSpeed(SkateID.MASTER, SpeedUnit.MPS), 0.001);
        assertEquals(SkateControl.GO, skate.getControl(SkateID.SLAVE));
        assertEquals(SkateMode.NORMAL, skate.getMode(SkateID.MASTER));
        assertEquals(SkateMode.NORMAL, skate.getMode(SkateID.SLAVE));
        assertEquals(0x0A0B0C, skate.getFaults());
        assertEquals(3, skate.getWeight());
    }

    @Test
    public void badHeaderOrShortPacketChangesNothing() throws InterruptedException {
        connect();
        board.awaitWritten(0x31, 'Q');
        board.reply(new byte[] {80, 25, 80});
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic characteristic = gatt.getServices().get(0).getCharacteristics().get(0);
        characteristic.setValue("XS1\u0050\u0019\u0050\u004B\0\0\0\0\0GN\u0003SE");
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        assertEquals(0, skate.getBatteryCapacity(SkateID.MASTER));
        assertNull(skate.getControl(SkateID.MASTER));
        assertTrue(skate.getReport().startsWith("Sent: 1\t\t\tReceived:0"));
    }

    @Test
    public void reportHasCountsLastPacketsAndFaultCode() throws InterruptedException {
        connectAndReplyFromBothBoards();
        String report = skate.getReport();
        assertTrue(report, report.startsWith("Sent: 2\t\t\tReceived:2\n\n"));
        assertTrue(report, report.contains("Last outbound (M/S): " + new String(packet(0x31, 'Q', 'Q', 1, 0, 0, 0))
                + "\n" + new String(packet(0x32, 'Q', 'Q', 1, 0, 0, 0)) + "\n"));
        assertTrue(report, report.contains("RPM: \t\t1000 / 2000\n"));
        assertTrue(report, report.endsWith("Fault Code: \t0x0A - 0x0B - 0x0C"));
    }

    @Test
    public void listenerHearsEachPacketSentAndEachReplyOnce() throws InterruptedException {
        connectAndReplyFromBothBoards();
        awaitEvents("sent", 2);
        assertEquals(2, Collections.frequency(events, "sent"));
        assertEquals(2, Collections.frequency(events, "received"));
    }

    @Test
    public void disconnectStopsTheSkate() throws InterruptedException {
        connect();
        byte[] last = board.awaitWritten(0x31, 'Q');
        // Android's gatt reports the disconnect later, after close() has dropped the callback.
        shadowOf(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0)).setGattCallback(null);
        skate.disconnect();
        idleFor(1000);
        assertEquals(1, Collections.frequency(events, "disconnected"));
        assertFalse(skate.isConnected());
        assertFalse(scanner.isConnected());
        assertSame(last, board.written());
    }

    @Override
    public void onSkateConnected() {
        events.add("connected");
    }

    @Override
    public void onSkateDisconnected() {
        events.add("disconnected");
    }

    @Override
    public void onSkateDataSent() {
        events.add("sent");
    }

    @Override
    public void onSkateDataReceived() {
        events.add("received");
    }
}

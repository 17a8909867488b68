/*
 * Checks SkateScanner against Robolectric's Bluetooth shadows: adapter presence and state,
 * obtainSkate, and the order and count of scan events. The test class is its own listener and
 * records each callback as a string in events, so a test asserts the exact sequence. Every test
 * resets the singleton first, so each one builds a scanner from the adapter state it has just set.
 */
package com.melnetix.r.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class SkateScannerTest implements SkateScanListener {
    private final List<String> events = new ArrayList<>();

    /** SkateScanner keeps the adapter it saw first; each test starts with a new one. */
    static void newScanner() throws Exception {
        // The field is reached by reflection, so renaming the static field named instance breaks
        // every test that calls this.
        Field instance = SkateScanner.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static field makes the next get() build a new scanner.
        instance.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        newScanner();
    }

    private SkateScanner scannerWithBluetooth(boolean enabled) {
        // This must run before get(), since a new scanner reads the adapter when it is built.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled);
        SkateScanner scanner = SkateScanner.get();
        scanner.setScanListener(this);
        return scanner;
    }

    @Test
    public void bluetoothPresentAndEnabled() {
        SkateScanner scanner = scannerWithBluetooth(true);
        assertTrue(scanner.hasBluetooth());
        assertTrue(scanner.isBluetoothEnabled());
    }

    @Test
    public void noAdapterMeansNoBluetoothAndScanError() {
        // Robolectric's default adapter becomes null, so the scanner has no adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        SkateScanner scanner = SkateScanner.get();
        scanner.setScanListener(this);
        assertFalse(scanner.hasBluetooth());
        assertFalse(scanner.isBluetoothEnabled());
        assertNull(scanner.obtainSkate("00:11:22:33:44:55"));
        scanner.startScan();
        // Without an adapter, startScan only calls onError and never onScanStarted.
        assertEquals(List.of("error"), events);
    }

    @Test
    public void adapterOffMeansNoSkateAndScanError() {
        SkateScanner scanner = scannerWithBluetooth(false);
        assertTrue(scanner.hasBluetooth());
        assertFalse(scanner.isBluetoothEnabled());
        assertNull(scanner.obtainSkate("00:11:22:33:44:55"));
        scanner.startScan();
        // A disabled adapter stops startScan from starting a scan, and only onError is called.
        assertFalse(scanner.isScanning());
        assertEquals(List.of("error"), events);
    }

    @Test
    public void obtainSkateGivesSkateWithThatAddress() {
        Skate skate = scannerWithBluetooth(true).obtainSkate("00:11:22:33:44:55");
        assertEquals("00:11:22:33:44:55", skate.getAddress());
    }

    @Test
    public void scanFindsNamedSkatesOnceAndEndsAfterFiveSeconds() {
        SkateScanner scanner = scannerWithBluetooth(true);
        SkateboardStandIn board = new SkateboardStandIn("Skate", "00:11:22:33:44:55");
        // A device with no name is never reported, so the scan below ends with one skate, not two.
        SkateboardStandIn unnamed = new SkateboardStandIn(null, "00:11:22:33:44:66");
        scanner.startScan();
        assertTrue(scanner.isScanning());
        board.advertise();
        // Advertising twice still yields one discovery for the address.
        board.advertise();
        unnamed.advertise();
        // At 4999 ms the five-second timeout has not fired, so no end event has been recorded yet.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertEquals(List.of("started", "discovered 00:11:22:33:44:55"), events);
        // One more millisecond reaches 5000 ms, which ends the scan and reports the single named
        // skate.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("ended 1", events.get(2));
        assertFalse(scanner.isScanning());
        assertEquals(1, scanner.getSkateList().size());
    }

    @Test
    public void stopScanEndsOnceAndNotAgainLater() {
        SkateScanner scanner = scannerWithBluetooth(true);
        scanner.startScan();
        scanner.stopScan();
        // Six seconds passes the timeout that startScan set, and only one "ended" event is
        // recorded, so stopScan also cancels that timeout.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(List.of("started", "ended 0"), events);
        assertFalse(scanner.isScanning());
    }

    @Override
    public void onScanStarted() {
        // The strings match the assertions above, so changing their format breaks those tests.
        events.add("started");
    }

    @Override
    public void onSkateDiscovered(Skate skate) {
        events.add("discovered " + skate.getAddress());
    }

    @Override
    public void onScanEnded(List<Skate> list) {
        events.add("ended " + list.size());
    }

    @Override
    public void onError() {
        events.add("error");
    }
}

/*
 * Runs one full session against SkateboardStandIn under Robolectric: it scans, connects, sends
 * commands, answers as each board, prints telemetry and disconnects. The same object is both scan
 * listener and state listener, and onSkateDiscovered fills found, which run() needs after the
 * scan. Each step that posts work to the main looper is followed by idling it, so the callbacks
 * run in order.
 */
package com.melnetix.r.sdk;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's part: scan for a skate, connect, send commands, let the boards answer, print the
 * telemetry and the report, disconnect. The skateboard is SkateboardStandIn.
 * Run: mvn -B test -Dtest=SkateExample
 */
@RunWith(RobolectricTestRunner.class)
public class SkateExample implements SkateScanListener, SkateStateListener {
    /**
     * Set by onSkateDiscovered; it stays null, and connect fails, if no skate is discovered before
     * stopScan.
     */
    private Skate found;

    @Test
    public void run() throws InterruptedException {
        // With the adapter off, startScan only calls onError, as SkateScannerTest shows.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SkateboardStandIn board = new SkateboardStandIn("Skate", "00:11:22:33:44:55");

        SkateScanner scanner = SkateScanner.get();
        scanner.setScanListener(this);
        scanner.startScan();
        board.advertise();
        shadowOf(getMainLooper()).idle();
        scanner.stopScan();

        found.setSkateStateListener(this);
        found.connect(RuntimeEnvironment.getApplication());
        shadowOf(getMainLooper()).idle();

        found.setMode(SkateMode.NORMAL);
        found.setWeight(3);
        found.setSpeed(20);
        found.setAngle(300);
        found.setControl(SkateControl.UNLOCK);
        // Commands wait for the next outbound packet, so this blocks until the master (0x31)
        // packet carries control 'U'. reply then answers as that board, because it copies the
        // board id from the last written packet. In the data below, 240 is volts in tenths, 0xE8
        // 0x03 is 1000 RPM with the low byte first, and the fault bytes come low byte first as
        // well.
        board.awaitWritten(0x31, 'U');
        // master: 24.0 V, 2.5 A, 80 %, 25 C, 1000 RPM, faults 0x0A0B0C, GO, NORMAL, weight 3
        board.reply(new byte[] {(byte) 240, 25, 80, 75, (byte) 0xE8, 0x03, 0x0C, 0x0B, 0x0A, 'G', 'N', 3});
        // The slave query is posted after the master write and goes out later. The tests show it 1
        // s after the master packet at the default interval, and later after a non-REMOTE control,
        // so 2 s of looper time covers it here.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        board.awaitWritten(0x32, 'Q');
        // slave: 23.8 V, 2.4 A, 78 %, 24 C, 2000 RPM, GO, NORMAL, weight 3
        board.reply(new byte[] {(byte) 238, 24, 78, 74, (byte) 0xD0, 0x07, 'G', 'N', 3});
        shadowOf(getMainLooper()).idle();

        // SkateTest traces the master figure: 1000 RPM gives about 11.049 KPH.
        System.out.println("Speed (KPH): " + found.getSpeed(SkateID.MASTER, SpeedUnit.KPH)
                + " / " + found.getSpeed(SkateID.SLAVE, SpeedUnit.KPH));
        // With batteries at 80 % and 78 %, SkateTest expects 78 here.
        System.out.println("Overall battery: " + found.getOverallBatteryCapacity() + "%");
        System.out.println(found.getReport());

        found.disconnect();
        // onSkateDisconnected is delivered through the main looper, so it prints only after this
        // idle.
        shadowOf(getMainLooper()).idle();
    }

    @Override
    public void onScanStarted() {
        System.out.println("Scanning...");
    }

    @Override
    public void onSkateDiscovered(Skate skate) {
        System.out.println("Found " + skate.getName() + " (" + skate.getAddress() + ")");
        found = skate;
    }

    @Override
    public void onScanEnded(List<Skate> list) {
        System.out.println("Scan ended: " + list.size() + " skate(s)");
    }

    @Override
    public void onError() {
        System.out.println("Bluetooth is missing or off");
    }

    @Override
    public void onSkateConnected() {
        System.out.println("Connected");
    }

    @Override
    public void onSkateDisconnected() {
        System.out.println("Disconnected");
    }

    @Override
    public void onSkateDataSent() {
        System.out.println("Packet sent");
    }

    @Override
    public void onSkateDataReceived() {
        System.out.println("Packet received");
    }
}

package com.melnetix.r.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Skate represents a skateboard reached over BLE.
 * After connect() and service discovery, a heartbeat timer periodically sends control packets
 * to the master and slave boards. The notified packets are parsed into the state exposed by the getters.
 */
public class Skate {

    private static final String TAG = "Skate";

    // BLE related
    private static final UUID UUID_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_NOTIFY = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    private boolean connected;

    private SkateStateListener stateListener;
    private Handler handler;
    private Timer heartbeatTimer;


    private static final long DEFAULT_INTERVAL = 1000;
    /**
     * Heartbeat period is twice this value, and the slave query goes out this long after the
     * master one, halfway through the period. With 1000 ms, the master is sent at 0, 2000, 4000 ms
     * and the slave at 1000, 3000 ms.
     */
    private long currentInterval = DEFAULT_INTERVAL;

    /**
     * Only SkateScanner creates these. The handler on the main looper makes every listener
     * callback run on the main thread. packetReset() fills the next* fields so the first heartbeat
     * has values.
     */
    Skate(BluetoothDevice device) {
        this.device = device;
        this.connected = false;
        handler = new Handler(Looper.getMainLooper());
        heartbeatTimer = new Timer("skate_heartbeat");
        packetReset();
    }

    // The condition of the device and the communication medium is monitored through a listener pattern.
    public void setSkateStateListener(SkateStateListener listener) {
        stateListener = listener;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public String getName() {
        return device.getName();
    }

    public void connect(Context context) {
        // autoConnect is true, so Android may finish the link whenever the board comes into range,
        // not immediately.
        gatt = device.connectGatt(context, true, gattCallback);
    }

    public void disconnect() {
        // connect() assigns gatt, so a link still coming up is closed too. close() drops the
        // disconnect that Android reports later, so it is handled here unless it came already.
        BluetoothGatt gatt = this.gatt;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            if (this.gatt != null) {
                gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }


    // GATT callback routines
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Service discovery is started only on a successful connect. Other non-disconnect
            // states are ignored.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Clearing gatt makes send() a no-op for any heartbeat or posted slave query still
                // pending. The Timer itself is kept so a later connection can schedule a new task
                // on it.
                Skate.this.gatt = null;
                characteristic = null;
                connected = false;
                // disable timer
                if (heartbeatTask != null) {
                    heartbeatTask.cancel();
                }

                if (stateListener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            stateListener.onSkateDisconnected();
                        }
                    });
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }

            List<BluetoothGattService> services = gatt.getServices();
            for (BluetoothGattService s : services) {
                if (s.getUuid().compareTo(UUID_SERVICE) == 0) {
                    for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                        if (c.getUuid().compareTo(UUID_NOTIFY) == 0) {
                            // A disconnect clears gatt, so a reconnection sets it again here.
                            Skate.this.gatt = gatt;
                            Skate.this.characteristic = c;
                            // The same ffe1 characteristic carries both the outbound writes and
                            // the inbound notifications.
                            gatt.setCharacteristicNotification(c, true);

                            Skate.this.connected = true;
                            heartbeatTask = new HeartbeatTask();
                            // The first heartbeat fires immediately (delay 0).
                            heartbeatTimer.scheduleAtFixedRate(heartbeatTask, 0, currentInterval * 2);

                            if (stateListener != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        stateListener.onSkateConnected();
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // receive() posts onSkateDataReceived.
            receive(characteristic.getValue());
        }
    };

    private long lastSentTime = 0;
    private long lastResponseTime = 0;
    /**
     * Each char is cut to its low 8 bits. This undoes the (char)(byte) sign extension in
     * assemblePacket: angle byte 0xFF becomes char 0xFFFF and is sent as 0xFF.
     */
    private void send(String data) {
        // The disconnect callback may clear both fields meanwhile, so each is read once.
        BluetoothGatt gatt = this.gatt;
        BluetoothGattCharacteristic characteristic = this.characteristic;
        if (gatt != null && characteristic != null) {
            byte[] buf = new byte[data.length()];

            for (int i = 0; i < data.length(); i++) {
                buf[i] = (byte)data.charAt(i);
            }

            characteristic.setValue(buf);
            gatt.writeCharacteristic(characteristic);
            outboundCount++;

            Log.w(TAG, "*** sending: " + data + " ***");
            // This is the send time of the latest packet to either board. The round trip in
            // receive() is measured from it.
            lastSentTime = SystemClock.elapsedRealtime();

            if (stateListener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stateListener.onSkateDataSent();
                    }
                });
            }
        }
    }

    //-------------------------
    // Outbound packet
    //-------------------------
    private static final String OUTBOUND_PACKET_HEADER = "AS";
    private static final String OUTBOUND_PACKET_FOOTER = "AE";
    private static final String RESERVED_PADDING_BYTES = "P";

    // Byte pattern:
    // AS, ID, control, mode, weight, speed, angle low, angle high, P, AE
    private String assemblePacket(SkateID skateID,SkateControl skateControl, SkateMode skateMode, int finalDriveWeight, int remoteSpeed, int remoteAngle) {
        // 10 chars in total. weight and speed are cast straight to char, so only their low 8 bits
        // reach the board. Angle 300 (0x012C) goes out as 0x2C then 0x01.
        String packet = OUTBOUND_PACKET_HEADER + (char)skateID.value + (char)skateControl.value + (char)skateMode.value + (char)finalDriveWeight + (char)remoteSpeed + (char)(byte)(remoteAngle & 0xFF) + (char)(byte)((remoteAngle >> 8) & 0xFF) + RESERVED_PADDING_BYTES + OUTBOUND_PACKET_FOOTER;

        // stats
        if (skateID == SkateID.MASTER) {
            lastOutboundMasterPacket = packet;
        } else {
            lastOutboundSlavePacket = packet;
        }
        
        return packet;
    }

    private void receive(byte[] data) {
        // Update local settings
        processPacket(data);

        // Reset packet for next transmission
        packetReset();

        // To record the round trip in between
    	lastResponseTime = SystemClock.elapsedRealtime() - lastSentTime;
        Log.w(TAG, "*** received: " + new String(data, Charset.forName("US-ASCII")) + " *** (" + lastResponseTime + "ms)");

        if (stateListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    stateListener.onSkateDataReceived();
                }
            });
        }
    }
    
    //-------------------------
    // Packets - NEXT TEMP SETTINGS TO BE SENT IN THE NEXT HEARTBEAT PACKET.
    //-------------------------
    private SkateControl nextControl;
    private SkateMode nextMode;
    private int nextWeight;
    private int nextSpeed;
    private int nextAngle;

    // Commands sent to the master and slave boards
    public void setControl(SkateControl sc) {
        // Every SkateControl constant has readonly false, so no value is rejected here.
        if (sc.readonly) return;
    	nextControl = sc;

    	// REMOTE keeps the current interval, other controls use twice the default one
    	if (nextControl == SkateControl.REMOTE) {
    		setHeartbeatInterval(currentInterval);
        } else {
    		setHeartbeatInterval(2 * DEFAULT_INTERVAL);
    	}
    }

    public void setMode(SkateMode sm) {
        nextMode = sm;
    }

    public void setWeight(int weight) {
    	nextWeight = weight;
    }

    public void setSpeed(int speed) {
        nextSpeed = speed;
    }

    public void setAngle(int angle) {
        nextAngle = angle;
    }

    // Reset the packet for the next round
    private void packetReset() {
    	// REMOTE persists across rounds. Every other control, and all of mode, weight, speed and
    	// angle, reverts after each received packet, so a setter only affects heartbeats sent
    	// before the next reply.
    	if (nextControl == SkateControl.REMOTE) {
    		nextControl = SkateControl.REMOTE;
    	} else {
    		nextControl = SkateControl.QUERY;
    	}
        
        nextMode = SkateMode.QUERY;
        nextWeight = 1;
        nextSpeed = 0;
        nextAngle = 0;
    }

    // Heartbeat timer controller
    public void setHeartbeatInterval(long interval) {
        // While the skate is not connected, the interval is only kept for the next connection.
        // The restarted task fires at once, then every 2 * interval.
        currentInterval = interval;
        if (!connected) {
            return;
        }

        heartbeatTask.cancel();
        heartbeatTask = new HeartbeatTask();
        heartbeatTimer.scheduleAtFixedRate(heartbeatTask, 0, interval * 2);
    }
    
    /**
     * Runs on the Timer thread. The slave send is posted to the main handler, so it reads the
     * next* fields as they are when it runs, which a reply may have reset in between.
     */
    private class HeartbeatTask extends TimerTask {
        @Override
        public void run() {
            Log.d(TAG, "heartbeat");

            send(assemblePacket(SkateID.MASTER, nextControl, nextMode, nextWeight, nextSpeed, nextAngle));

            // masterSkateControl comes from the last master reply. It is null before any reply
            // arrives, so the slave is still queried.
            if (masterSkateControl != SkateControl.REMOTE) {
	            // query the slave board as well
		        handler.postDelayed(new Runnable() {
		            @Override
		            public void run() {
		                send(assemblePacket(SkateID.SLAVE, nextControl, nextMode, nextWeight, nextSpeed, nextAngle));
		            }
		        }, currentInterval);
			}    
        }
    }
    private HeartbeatTask heartbeatTask;
    
    //-------------------------
    // Processor (little endian, low byte first).
    //-------------------------
    private static final String INBOUND_PACKET_HEADER = "SS";
    private static final String INBOUND_PACKET_FOOTER = "SE";
    
    // Byte pattern:
    // SS, ID, then the board data, SE
    private void processPacket(byte[] packet) {
    	// packet validation
    	if (packet == null || packet.length < 3) {
    		return;
    	}
    	String sPacket = new String(packet);
    	if (!sPacket.startsWith(INBOUND_PACKET_HEADER) || !sPacket.endsWith(INBOUND_PACKET_FOOTER)) {
    		return;
    	}
    	// A master packet needs indices 3..14 and a slave packet needs 3..11. Any ID other than
    	// MASTER is parsed as slave data.
    	if (packet.length < ((packet[2] == SkateID.MASTER.value) ? 15 : 12)) {
    		return;
    	}

    	// parse the packet 
    	if (packet[2] == SkateID.MASTER.value) {
    		// Primary battery voltage, in tenths of a volt
            masterVoltage = (packet[3] & 0xFF)/ 10.0f;
    		// Primary battery drain, in tenths of an ampere
            masterDrain = (packet[4] & 0xFF)/ 10.0f;
    		// Primary battery capacity
            masterBatteryCapacity = (packet[5] & 0xFF);

    		// Primary battery temperature, offset by 50
            masterBatteryTemp = (packet[6] & 0xFF) - 50;

    		// Primary RPM, low byte first
            masterRPM = ((packet[8] & 0xFF) << 8) | (packet[7] & 0xFF);

    		// Fault code, 3 bytes, low byte first
            faults =
			   			((packet[11] & 0xFF) << 16) |
			   			((packet[10] & 0xFF) << 8) |
			   			 (packet[9]  & 0xFF);
    		// Primary control state
            masterSkateControl = SkateControl.fromInt(packet[12] & 0xFF);
    		// Primary mode
    		masterSkateMode = SkateMode.fromInt(packet[13] & 0xFF);

    		// Primary final drive weight
            masterWeight = packet[14] & 0xFF;

            // To record the last successful, valid packet
            lastInboundMasterPacket = new String(packet);
    	}
    	else {
    		// Secondary battery voltage, drain, capacity
            slaveVoltage = (packet[3] & 0xFF)/ 10.0f;
            slaveDrain = (packet[4] & 0xFF)/ 10.0f;
            slaveBatteryCapacity = (packet[5] & 0xFF);

    		// Secondary battery temperature, offset by 50
            slaveBatteryTemp = (packet[6] & 0xFF) - 50;

    		// Secondary RPM, low byte first
            slaveRPM = ((packet[8] & 0xFF) << 8) | (packet[7] & 0xFF);

            // Secondary control state
            slaveSkateControl = SkateControl.fromInt(packet[9] & 0xFF);

    		// Secondary mode
            slaveSkateMode = SkateMode.fromInt(packet[10] & 0xFF);

    		// Secondary final drive weight
            slaveWeight = packet[11] & 0xFF;

            // To record the last successful, valid packet
            lastInboundSlavePacket = new String(packet);
    	}
    	
    	// stats
    	inboundCount++;
    }

    // ---------------------------------------
    // Stats
    // ---------------------------------------
    private int outboundCount = 0;
    private int inboundCount = 0;
    private String lastInboundMasterPacket = "";
    private String lastOutboundMasterPacket = "";
    private String lastInboundSlavePacket = "";
    private String lastOutboundSlavePacket = "";

    /**
     * Counters start from construction and are never reset.
     */
    public String getReport() {
    	String out = "";

    	// send stats
    	out += "Sent: " + outboundCount + "\t\t\t" + "Received:" + inboundCount + "\n\n";

    	// last sent 
    	out += "Last outbound (M/S): " + lastOutboundMasterPacket + "\n" + lastOutboundSlavePacket + "\n";
    	// last received
    	out += "Last inbound (M/S): " + lastInboundMasterPacket + "\n" + lastInboundSlavePacket + "\n";
    	// last response time
    	out += "Last response time=" + lastResponseTime + "\n\n";

    	// processed packet data
    	out += "Voltage: \t\t" + masterVoltage + "V / " + slaveVoltage + "V\n";
    	out += "Drain: \t\t" + masterDrain + "A / " + slaveDrain + "A\n";
    	out += "Battery: \t\t" + masterBatteryCapacity + "% / " + slaveBatteryCapacity + "%\n";
    	out += "Battery Temp: \t" + masterBatteryTemp + "°C / " + slaveBatteryTemp + "°C\n";
    	out += "RPM: \t\t" + masterRPM + " / " + slaveRPM + "\n";
    	out += "Weight: \t\t" + masterWeight + " / " + slaveWeight + "\n\n";
    	// faults holds at most 24 bits, so the hex is at most 6 digits. Zero padding keeps
    	// addSpace's fixed slices valid: 0x0A0B0C prints as "0x0A - 0x0B - 0x0C".
    	out += "Fault Code: \t" + addSpace(padLeft(Integer.toHexString(faults).toUpperCase(), 6, '0'));

    	return out;
    }

    /**
     * Returns source unchanged when it is already at least length long. padLeft("ABC", 6, '0')
     * gives "000ABC".
     */
    private String padLeft(String source, int length, char pad) {
		if (source.length() >= length) {
			return source;
		}

		while (source.length() < length) {
			source = pad + source;
		}

		return source;
    }

    private String addSpace(String source) {
    	// source must have at least 4 chars or substring throws.
    	return "0x" + source.substring(0, 2) + " - 0x" + source.substring(2, 4) + " - 0x" + source.substring(4);
    }

    // ---------------------------------------
    // Speed conversion factors
    // ---------------------------------------
    private static final double RPM_TO_MPH = 0.006866;
    private static final double RPM_TO_KPH = 0.011049;
    private static final double RPM_TO_MPS = 0.00307;
    
    // ---------------------------------------
    // Skate data 
    // ---------------------------------------
    // Voltage
    private float masterVoltage;
    private float slaveVoltage;
    // Drain
    private float masterDrain;
    private float slaveDrain;

    // Battery Capacity
    private int masterBatteryCapacity;
    private int slaveBatteryCapacity;

    // Battery Temperature
    private int masterBatteryTemp;
    private int slaveBatteryTemp;

    // Engine RPM
    private int masterRPM;
    private int slaveRPM;

    // End user control
    private SkateControl masterSkateControl;
    private SkateControl slaveSkateControl;

    // Skate Mode
    private SkateMode masterSkateMode;
    private SkateMode slaveSkateMode;

    // Final Drive
    private int masterWeight;
    private int slaveWeight;
    
    // Errors
    private int faults;

    public float getVoltage(SkateID skateID) {
        return (skateID == SkateID.MASTER) ? masterVoltage : slaveVoltage;
    }

    public float getDrain(SkateID skateID) {
        return (skateID == SkateID.MASTER) ? masterDrain : slaveDrain;
    }

    public int getBatteryCapacity(SkateID skateID) {
        return (skateID == SkateID.MASTER) ? masterBatteryCapacity : slaveBatteryCapacity;
    }

    public int getOverallBatteryCapacity() {
        // The overall value is the lower of the two boards' capacities.
        return (masterBatteryCapacity > slaveBatteryCapacity) ? slaveBatteryCapacity : masterBatteryCapacity;
    }

    public int getBatteryTemp(SkateID skateID) {
        return (skateID == SkateID.MASTER) ? masterBatteryTemp : slaveBatteryTemp;
    }

    public double getSpeed(SkateID skateID, SpeedUnit speedUnit) {
        double rpm = (skateID == SkateID.MASTER) ? masterRPM : slaveRPM;

        switch (speedUnit) {
            case MPH:
                return rpm * RPM_TO_MPH;
            case KPH:
                return rpm * RPM_TO_KPH;
            case MPS:
                return rpm * RPM_TO_MPS;
            case RPM:
            default:
                // Any unit not listed falls back to raw RPM.
                return rpm;
        }
    }

    public SkateControl getControl(SkateID skateID) {
        return (skateID == SkateID.MASTER) ? masterSkateControl : slaveSkateControl;
    }

    public SkateMode getMode(SkateID skateID) {
        return (skateID == SkateID.MASTER) ? masterSkateMode : slaveSkateMode;
    }

    public int getFaults() {
        return faults;
    }

    /**
     * This is the master board's final drive weight only. The slave value appears only in
     * getReport().
     */
    public int getWeight() {
        return masterWeight;
    }

}

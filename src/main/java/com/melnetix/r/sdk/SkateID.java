package com.melnetix.r.sdk;

/**
 * Board identifiers used in the packets
 */

public enum SkateID {
    /**
     * value is written at index 2 of outbound packets and compared with index 2 of inbound ones.
     */
    MASTER(0x31),
    SLAVE(0x32);
    
    int value;
    
    SkateID(int value) {
        this.value = value;
    }
}

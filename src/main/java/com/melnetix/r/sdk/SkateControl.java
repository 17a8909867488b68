/*
 * Control commands and board states, each sent or received as one packet byte; fromInt maps a
 * received byte back to its constant.
 */
package com.melnetix.r.sdk;

public enum SkateControl {
    // Skate control
    LOCK(0x4C, false),
    UNLOCK(0x55, false),
    QUERY(0x51, false),
    REMOTE(0x52, false),
    
    // Skate states
    PUSH_TO_START(0x50, false),
    GO(0x47, false),
    BEGINNING(0x42, false),
    FAULT(0x46, false);
    
    int value;
    boolean readonly;
    
    SkateControl(int value, boolean readonly) {
        this.value = value;
        this.readonly = readonly;
    }
    
    /**
     * Linear search over all constants; an unknown byte yields null, which callers store as is.
     */
    public static SkateControl fromInt(int value) {
        for (SkateControl sc: SkateControl.values()) {
            if (sc.value == value) return sc;
        }
        return null;
    }
}

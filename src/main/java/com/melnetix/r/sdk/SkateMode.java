/*
 * Ride modes plus query and reset codes, each sent or received as one packet byte.
 */
package com.melnetix.r.sdk;

public enum SkateMode {
    // Skate Mode
    BEGINNER(0x42),
    NORMAL(0x4E),
    PERFORMANCE(0x50),
    
    // Query
    QUERY(0x51),
    RESET(0x52);
    
    int value;

    SkateMode(int value) {
        this.value = value;
    }
    
    /**
     * Returns null when no constant matches.
     */
    public static SkateMode fromInt(int value) {
        for (SkateMode sm: SkateMode.values()) {
            if (sm.value == value) return sm;
        }
        return null;
    }
}

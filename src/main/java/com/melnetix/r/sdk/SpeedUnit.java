/*
 * Selects the unit that Skate.getSpeed returns; SkateTest expects 1000 RPM to be about 11.049 KPH.
 */
package com.melnetix.r.sdk;

/**
 * Units for Skate.getSpeed(). RPM is the raw value the boards report.
 */
public enum SpeedUnit {
    MPH,
    KPH,
    MPS,
    RPM
}

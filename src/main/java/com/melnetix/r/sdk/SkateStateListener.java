package com.melnetix.r.sdk;

/**
 * Skate posts these callbacks on the main looper.
 */
public interface SkateStateListener {
    public void onSkateConnected();
    public void onSkateDisconnected();
    public void onSkateDataSent();
    public void onSkateDataReceived();
}

/*
 * Callbacks for scan start, each newly found skate, the final list and errors.
 */
package com.melnetix.r.sdk;

import java.util.List;

public interface SkateScanListener {
    public void onScanStarted();
    public void onSkateDiscovered(Skate skate);
    public void onScanEnded(List<Skate> list);
    public void onError();
}

// Stand-in for the Moat viewability SDK, which no registry here serves: it measures nothing and
// only logs what it is told.
package com.moat.analytics.mobile.afn;

import android.util.Log;
import android.view.View;

import java.util.Map;

public class ReactiveVideoTracker {
    private final String partnerCode;

    ReactiveVideoTracker(String partnerCode) {
        this.partnerCode = partnerCode;
    }

    /**
     * Always true; Moat reports false when tracking cannot start.
     */
    public boolean trackVideoAd(Map<String, String> params, Integer duration, View view) {
        Log.d("Moat", "video " + partnerCode + " track " + params + " duration " + duration);
        return true;
    }

    public void changeTargetView(View view) {
        Log.d("Moat", "video target " + view);
    }

    public void dispatchEvent(MoatAdEvent event) {
        Log.d("Moat", "video " + event);
    }

    public void setPlayerVolume(Double volume) {
        Log.d("Moat", "video volume " + volume);
    }

    public void stopTracking() {
        Log.d("Moat", "video stop");
    }
}

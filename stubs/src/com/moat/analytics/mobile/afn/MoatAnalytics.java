// Stand-in for the Moat viewability SDK, which no registry here serves: it measures nothing and
// only logs what it is told.
package com.moat.analytics.mobile.afn;

import android.util.Log;

public class MoatAnalytics {
    private static final MoatAnalytics INSTANCE = new MoatAnalytics();

    public static MoatAnalytics getInstance() {
        return INSTANCE;
    }

    public void prepareNativeDisplayTracking(String partnerCode) {
        Log.d("Moat", "prepareNativeDisplayTracking " + partnerCode);
    }
}

// Stand-in for the Moat viewability SDK, which no registry here serves: it measures nothing and
// only logs what it is told.
package com.moat.analytics.mobile.afn;

import android.util.Log;
import android.view.View;

import java.util.Map;

public class NativeDisplayTracker {
    public enum MoatUserInteractionType {
        TOUCH, CLICK
    }

    private final View view;
    private final Map<String, String> params;

    NativeDisplayTracker(View view, Map<String, String> params) {
        this.view = view;
        this.params = params;
    }

    public void startTracking() {
        Log.d("Moat", "native display start " + view + " " + params);
    }

    public void stopTracking() {
        Log.d("Moat", "native display stop");
    }

    public void reportUserInteractionEvent(MoatUserInteractionType type) {
        Log.d("Moat", "native display " + type);
    }
}

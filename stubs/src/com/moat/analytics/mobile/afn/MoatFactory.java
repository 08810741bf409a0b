// Stand-in for the Moat viewability SDK, which no registry here serves: it measures nothing and
// only logs what it is told.
package com.moat.analytics.mobile.afn;

import android.view.View;

import java.util.Map;

public class MoatFactory {

    public static MoatFactory create() {
        return new MoatFactory();
    }

    public NativeDisplayTracker createNativeDisplayTracker(View view, Map<String, String> params) {
        return new NativeDisplayTracker(view, params);
    }

    public ReactiveVideoTracker createCustomTracker(ReactiveVideoTrackerPlugin plugin) {
        return new ReactiveVideoTracker(plugin.getPartnerCode());
    }
}

/*
 * Wraps a Moat native display tracker around one ad view and reports touches and clicks on it. The
 * static prepared flag makes the SDK preparation run at most once per process, shared by all
 * instances. setParams must be called before startTracking, or no tracker is created. stopTracking
 * clears the tracker so that a later startTracking can build a new one.
 */
package com.briletix.adfalcon.android.sdk.viewability.moat;

import android.view.View;

import com.moat.analytics.mobile.afn.MoatAnalytics;
import com.moat.analytics.mobile.afn.MoatFactory;
import com.moat.analytics.mobile.afn.NativeDisplayTracker;
import com.briletix.adfalcon.android.sdk.util.AdfalconLogger;

import java.util.HashMap;

public class NativeDisplayMoatTracker extends MoatTracker {
    private static final String PARTNER_CODE = "<MOAT_NATIVE_DISPLAY_PARTNER_CODE>";
    /**
     * Static, so it is shared by every instance of this class.
     */
    private static boolean prepared = false;
    private NativeDisplayTracker tracker;

    public void prepareTracking() {
        if (!prepared) {
            MoatAnalytics.getInstance().prepareNativeDisplayTracking(PARTNER_CODE);
            prepared = true;
        }
    }

    @Override
    public void startTracking(Object view) {
        try {
            // A second call while a tracker exists does nothing, and a call with no params set is
            // ignored.
            if (tracker == null && getParams() != null) {
                stopTracking();
                // The argument must be a View; anything else throws ClassCastException, which is
                // caught and logged below.
                tracker = MoatFactory.create().createNativeDisplayTracker((View) view, getParams());
                tracker.startTracking();
            }
        } catch (Exception e) {
            AdfalconLogger.logException(e);
        }
    }

    @Override
    public void stopTracking() {
        try {
            if (tracker != null) {
                tracker.stopTracking();
            }
            // The reference is cleared even when no tracker existed, which leaves the object ready
            // for a fresh startTracking.
            tracker = null;
        } catch (Exception e) {
            AdfalconLogger.logException(e);
        }
    }

    /**
     * Touch and click reports are dropped silently until startTracking has created a tracker.
     */
    public void reportTouch() {
        try {
            if (tracker != null) {
                tracker.reportUserInteractionEvent(NativeDisplayTracker.MoatUserInteractionType.TOUCH);
            }
        } catch (Exception e) {
            AdfalconLogger.logException(e);
        }
    }

    public void reportClick() {
        try {
            if (tracker != null) {
                tracker.reportUserInteractionEvent(NativeDisplayTracker.MoatUserInteractionType.CLICK);
            }
        } catch (Exception e) {
            AdfalconLogger.logException(e);
        }
    }

    private HashMap<String, String> params;

    private HashMap<String, String> getParams() {
        return params;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }
}

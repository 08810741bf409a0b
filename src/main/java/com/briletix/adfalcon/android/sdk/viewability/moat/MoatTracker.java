package com.briletix.adfalcon.android.sdk.viewability.moat;

/**
 * Base of the viewability trackers: one tracking session per instance, started on an ad's view or
 * player and stopped when the ad goes away.
 */
public abstract class MoatTracker {

    public abstract void startTracking(Object target);

    /**
     * Ends the session that startTracking began on this instance.
     */
    public abstract void stopTracking();
}

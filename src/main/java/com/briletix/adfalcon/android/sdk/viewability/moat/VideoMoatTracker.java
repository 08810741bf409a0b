/*
 * Wraps a Moat reactive video tracker for one ad played by a MediaPlayer. The four-argument
 * startTracking records the player, stores the params and, the first time, creates the tracker and
 * registers the ad with its duration and view. Each report method then sends one event, stamped
 * with the player's current position, through dispatchEvent, and the volume methods forward mute
 * state. Calls made before the tracker exists, or after stopTracking has cleared it, do nothing.
 * Every failure is caught and logged rather than thrown.
 */
package com.briletix.adfalcon.android.sdk.viewability.moat;

import android.media.MediaPlayer;
import android.view.View;

import com.moat.analytics.mobile.afn.MoatAdEvent;
import com.moat.analytics.mobile.afn.MoatAdEventType;
import com.moat.analytics.mobile.afn.MoatFactory;
import com.moat.analytics.mobile.afn.ReactiveVideoTracker;
import com.moat.analytics.mobile.afn.ReactiveVideoTrackerPlugin;
import com.briletix.adfalcon.android.sdk.util.AdfalconLogger;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class VideoMoatTracker extends MoatTracker {
    private static final String PARTNER_CODE = "<MOAT_NATIVE_VIDEO_PARTNER_CODE>";
    /**
     * Null until the four-argument startTracking succeeds, and null again after stopTracking.
     */
    private ReactiveVideoTracker tracker;

    @Override
    public void stopTracking() {
        try {
            if (tracker != null) {
                AdfalconLogger.log("Moat-stopTracking");
                tracker.stopTracking();
                tracker = null;
            }
        } catch (Exception e) {
            AdfalconLogger.logException(e);
        }
    }

    // Video tracking is started through the overload that takes the media player.
    @Override
    public void startTracking(Object playerRef) {
    }

    /**
     * If creation throws, the exception is logged and the field keeps its previous value.
     */
    public void createTracker() {
        try {
            AdfalconLogger.log("Moat-createCustomTracker");
            tracker = MoatFactory.create().createCustomTracker(new ReactiveVideoTrackerPlugin(PARTNER_CODE));
        } catch (Exception e) {
            AdfalconLogger.logException(e);
        }
    }

    public void startTracking(HashMap<String, String> params,
                              int duration, View view, MediaPlayer player) {
        try {
            AdfalconLogger.log("Moat-new MediaPlayer");
            // Stored before the argument checks, so it is replaced on every call, even one that
            // tracks nothing.
            this.playerRef = new SoftReference<>(player);
            // All three must be valid, with a duration above zero; otherwise nothing is stored or
            // tracked.
            if (params != null && duration > 0 && view != null) {
                setParams(params);
                // Only the first successful call registers the ad; later calls only update params
                // and the player reference.
                if (tracker == null) {
                    createTracker();
                    AdfalconLogger.log("Moat-trackVideoAd");
                    // MediaPlayer reports -1 when its duration is unknown; in that case the given
                    // duration is used, so -1 and 30000 gives 30000, while a player reporting
                    // 28000 gives 28000.
                    tracker.trackVideoAd(params,
                            player.getDuration() != -1 ? player.getDuration() : duration,
                            view);
                }
            }
        } catch (Exception e) {
            AdfalconLogger.logException(e);
        }
    }

    public void setTargetView(View view) {
        try {
            if (tracker != null) {
                tracker.changeTargetView(view);
            }
        } catch (Exception e) {
            AdfalconLogger.logException(e);
        }
    }

    /**
     * Sends nothing when there is no tracker, the player has been reclaimed or its position cannot
     * be read.
     */
    private void dispatchEvent(MoatAdEventType eventType) {
        try {
            if (tracker != null) {
                if (playerRef != null && playerRef.get() != null) {
                    // -1 marks a failed read, so only a real position produces an event; a
                    // position of 15000 ms becomes a MoatAdEvent at 15000.
                    Integer currentPosition = -1;
                    try {
                        currentPosition = playerRef.get().getCurrentPosition();
                    } catch (Exception e) {
                        AdfalconLogger.log("Moat-Failed to dispatchEvent: " + eventType + " - Moat-No Media Player Found");
                    }
                    if (currentPosition != -1) {
                        AdfalconLogger.log("Moat-dispatchEvent: " + eventType);
                        MoatAdEvent event = new MoatAdEvent(eventType, currentPosition);
                        tracker.dispatchEvent(event);
                    }
                } else {
                    AdfalconLogger.log("Moat-Failed to dispatchEvent: " + eventType + " - Moat-No Media Player Found");
                }
            }
        } catch (Exception e) {
            AdfalconLogger.logException(e);
        }
    }

    /**
     * Each of the report methods below sends just its own event type through dispatchEvent.
     */
    public void reportStart() {
        dispatchEvent(MoatAdEventType.AD_EVT_START);
    }

    public void reportFirstQuartile() {
        dispatchEvent(MoatAdEventType.AD_EVT_FIRST_QUARTILE);
    }

    public void reportMidpoint() {
        dispatchEvent(MoatAdEventType.AD_EVT_MID_POINT);
    }

    public void reportThirdQuartile() {
        dispatchEvent(MoatAdEventType.AD_EVT_THIRD_QUARTILE);
    }

    public void reportComplete() {
        dispatchEvent(MoatAdEventType.AD_EVT_COMPLETE);
    }

    public void reportPaused() {
        dispatchEvent(MoatAdEventType.AD_EVT_PAUSED);
    }

    public void reportPlaying() {
        dispatchEvent(MoatAdEventType.AD_EVT_PLAYING);
    }

    public void reportStopped() {
        dispatchEvent(MoatAdEventType.AD_EVT_STOPPED);
    }

    public void reportSkipped() {
        dispatchEvent(MoatAdEventType.AD_EVT_SKIPPED);
    }

    /**
     * Volume changes go straight to the tracker and, unlike the events, carry no player position.
     */
    public void setPlayerVolume(Double volume) {
        try {
            if (tracker != null) {
                AdfalconLogger.log("Moat-setPlayerVolume: " + volume);
                tracker.setPlayerVolume(volume);
            }
        } catch (Exception e) {
            AdfalconLogger.logException(e);
        }
    }

    /**
     * Mute and unmute use the library's own volume constants instead of a raw number.
     */
    public void reportVolumeMuted() {
        try {
            setPlayerVolume(MoatAdEvent.VOLUME_MUTED);
        } catch (Exception e) {
            AdfalconLogger.logException(e);
        }
    }

    public void reportVolumeUnmuted() {
        try {
            setPlayerVolume(MoatAdEvent.VOLUME_UNMUTED);
        } catch (Exception e) {
            AdfalconLogger.logException(e);
        }
    }

    private HashMap<String, String> params;

    /**
     * A soft reference, so this tracker does not keep the player alive; a cleared reference is
     * treated as no player.
     */
    private SoftReference<MediaPlayer> playerRef;

    public HashMap<String, String> getParams() {
        return params;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }
}

// Stand-in for the Moat viewability SDK, which no registry here serves: it measures nothing and
// only logs what it is told.
package com.moat.analytics.mobile.afn;

public class MoatAdEvent {
    public static final Double VOLUME_MUTED = 0.0;
    public static final Double VOLUME_UNMUTED = 1.0;

    private final MoatAdEventType type;
    private final Integer adPlayhead;

    public MoatAdEvent(MoatAdEventType type, Integer adPlayhead) {
        this.type = type;
        this.adPlayhead = adPlayhead;
    }

    @Override
    public String toString() {
        return type + " at " + adPlayhead;
    }
}

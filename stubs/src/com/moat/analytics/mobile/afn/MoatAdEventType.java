// Stand-in for the Moat viewability SDK, which no registry here serves: it measures nothing and
// only logs what it is told.
package com.moat.analytics.mobile.afn;

public enum MoatAdEventType {
    AD_EVT_START, AD_EVT_FIRST_QUARTILE, AD_EVT_MID_POINT, AD_EVT_THIRD_QUARTILE, AD_EVT_COMPLETE,
    AD_EVT_PAUSED, AD_EVT_PLAYING, AD_EVT_STOPPED, AD_EVT_SKIPPED
}

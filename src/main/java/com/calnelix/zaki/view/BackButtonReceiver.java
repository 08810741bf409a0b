package com.calnelix.zaki.view;

/**
 * Custom back button receiver which is used for backpress on fragment.
 */

public interface BackButtonReceiver {

    /**
     * Returns whether the fragment consumed the back press.
     */
    boolean onBackPressed();

}

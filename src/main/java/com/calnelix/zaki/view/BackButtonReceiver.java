package com.calnelix.zaki.view;

/**
 * Custom back button receiver which is used for backpress on fragment.
 */

public interface BackButtonReceiver {

    /**
     * Returns whether the back press may go on; false holds it, as while edits are unsaved.
     */
    boolean onBackPressed();

}

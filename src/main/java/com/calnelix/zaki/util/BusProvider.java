/*
 * Holds one process-wide Otto Bus returned to every caller.
 */
package com.calnelix.zaki.util;

import com.squareup.otto.Bus;

public class BusProvider {
    private static final Bus bus = new Bus();

    public static Bus bus() {
        return bus;
    }

}

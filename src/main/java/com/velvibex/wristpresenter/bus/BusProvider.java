/*
 * Gives the whole process one shared Otto bus for posting and subscribing to events.
 */
package com.velvibex.wristpresenter.bus;

import com.squareup.otto.Bus;

/**
 * Holds the one event bus of the process.
 */
public class BusProvider {
    /**
     * A default Otto Bus enforces the main thread, so every register, unregister and post must
     * happen there.
     */
    private static final Bus BUS = new Bus();

    public static Bus getInstance() {
        return BUS;
    }
}

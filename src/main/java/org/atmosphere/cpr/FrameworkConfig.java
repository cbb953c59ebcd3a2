package org.atmosphere.cpr;

/**
 * Names of the request attributes shared across the framework.
 */
public final class FrameworkConfig {
    /** Set on a request that carries a WebSocket message. */
    public static final String WEBSOCKET_MESSAGE = "org.atmosphere.websocket.message";

    private FrameworkConfig() {
        // constants
    }
}

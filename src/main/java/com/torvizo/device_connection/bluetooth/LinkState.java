/*
 * Two link states, Connected and Disconnected, each carrying a display text.
 */
package com.torvizo.device_connection.bluetooth;

public enum LinkState {
    CONNECTED("Connected"),
    DISCONNECTED("Disconnected");

    public final String displayName;

    private LinkState(String displayName) {
        this.displayName = displayName;
    }
}

/*
 * Lists the two connection states, each with the display text the manager stores as its status.
 */
package com.torvizo.device_connection.bluetooth;

public enum ConnectionState {
    CONNECTED("Connected"),
    DISCONNECTED("Disconnected");

    public final String displayName;

    private ConnectionState(String displayName) {
        this.displayName = displayName;
    }
}

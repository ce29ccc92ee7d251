/*
 * Named connection states: offline, connecting, online, disconnecting, disconnected and two
 * reconnect states.
 */
package com.solnovio.ttt.im.provider;

public enum ConnectionState {
    OFFLINE,
    CONNECTING,
    ONLINE,
    DISCONNECTING,
    DISCONNECTED,
    RECONNECT_NETWORK,
    RECONNECT_DELAYED
}

// Stands in for the VPN engine (no tunnel): the connection levels it reports.
package de.blinkt.openvpn.core;

public enum s {
    LEVEL_CONNECTED,
    LEVEL_CONNECTING,
    LEVEL_NOTCONNECTED,
    UNKNOWN_LEVEL
}

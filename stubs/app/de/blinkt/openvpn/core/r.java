// Stands in for the VPN engine (no tunnel): a listener for its byte counts.
package de.blinkt.openvpn.core;

public interface r {
    void a(long in, long out, long diffIn, long diffOut);
}

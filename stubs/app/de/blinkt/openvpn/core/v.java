// Stands in for the VPN engine (no tunnel): a listener for its connection state.
package de.blinkt.openvpn.core;

public interface v {
    void a(String uuid, String msg, int resId, s level);
}

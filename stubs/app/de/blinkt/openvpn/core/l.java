// Stands in for the VPN engine (no tunnel): the binder OpenVPNService hands to bound clients.
package de.blinkt.openvpn.core;

import android.os.Binder;

public final class l extends Binder {
    private final OpenVPNService service;

    l(final OpenVPNService service) {
        this.service = service;
    }

    public final OpenVPNService a() {
        return this.service;
    }
}

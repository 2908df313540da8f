// Stands in for the VPN engine (no tunnel): the management handle of a running VPN.
package de.blinkt.openvpn.core;

public final class OpenVPNManagement {
    private final OpenVPNService service;

    OpenVPNManagement(final OpenVPNService service) {
        this.service = service;
    }

    /**
     * Stops the VPN.
     */
    public final void c() {
        this.service.stop();
    }
}

/*
 * Runs LaunchVPN's startVpn when executed, for use wherever a Runnable is required.
 */
package app.vpn;

final class StartVpnRunnable implements Runnable {
    final LaunchVPN vpn;

    StartVpnRunnable(final LaunchVPN vpn) {
        this.vpn = vpn;
    }

    @Override
    public final void run() {
        this.vpn.startVpn();
    }
}

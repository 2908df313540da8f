/*
 * Starts the VPN service off the UI thread for LaunchVPN's profile, then finishes that activity. A
 * null from the first check stops the start and passes only the error text on. Otherwise, the
 * profile builds a start intent, and a non-null intent starts the service.
 */
package app.vpn;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.core.VpnStatus;

final class VpnStartThread extends Thread {
    final LaunchVPN vpn;

    VpnStartThread(final LaunchVPN vpn) {
        super();
        this.vpn = vpn;
    }

    @Override
    public final void run() {
        final VpnProfile profile = this.vpn.profile;
        final Context applicationContext = this.vpn.getApplicationContext();
        if (de.blinkt.openvpn.core.q.a(applicationContext) == null) {
            VpnStatus.b("Error writing minivpn binary");
        } else {
            VpnStatus.a(R.string.building_configration, new Object[0]);
            final Intent buildIntent = profile.buildIntent(applicationContext);
            if (buildIntent != null) {
                applicationContext.startService(buildIntent);
            }
        }
        // Runs on every path, including the error path and a null intent, so the launching
        // activity always closes.
        this.vpn.finish();
    }
}

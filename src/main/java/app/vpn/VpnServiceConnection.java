/*
 * Keeps DisconnectVPN's service field in step with the binding. It is set from the binder on
 * connect and cleared to null on disconnect, so code reading it must handle null.
 */
package app.vpn;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class VpnServiceConnection implements ServiceConnection {
    final DisconnectVPN vpn;

    VpnServiceConnection(final DisconnectVPN vpn) {
        this.vpn = vpn;
    }

    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        // A binder of any other class fails this cast with a ClassCastException.
        this.vpn.service = ((de.blinkt.openvpn.core.l) binder).a();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        this.vpn.service = null;
    }
}

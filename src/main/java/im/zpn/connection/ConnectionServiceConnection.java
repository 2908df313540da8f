/*
 * Keeps the fragment's vpnService in step with the binding to OpenVPNService. The binder it
 * receives is cast, and the result of its a() is stored on connect and cleared on disconnect, so
 * the fragment's null checks skip the service while it is unbound.
 */
package im.zpn.connection;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class ConnectionServiceConnection implements ServiceConnection {
    private final ConnectionFragment fragment;
    
    public ConnectionServiceConnection(final ConnectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
        de.blinkt.openvpn.core.l binder = (de.blinkt.openvpn.core.l) service;
        fragment.vpnService = binder.a();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        fragment.vpnService = null;
    }
}

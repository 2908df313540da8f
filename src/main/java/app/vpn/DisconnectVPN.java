/*
 * Each resume binds to OpenVPNService and shows a fresh yes/no dialog, and each pause unbinds, so
 * bind and unbind always come in pairs. A yes answer uses the bound service only if the binding
 * has connected by the time of the click.
 */
package app.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;

import de.blinkt.openvpn.core.OpenVPNService;

/**
 * Asks whether to disconnect; yes marks the profile disconnected and stops the engine. Either
 * answer closes it.
 */
public final class DisconnectVPN extends Activity implements DialogInterface.OnClickListener {
    /**
     * Null until the binding connects; VpnServiceConnection keeps it.
     */
    OpenVPNService service;
    private final ServiceConnection connection = new VpnServiceConnection(this);

    @Override
    protected void onResume() {
        super.onResume();
        final Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        // BIND_AUTO_CREATE creates the service if it is not running, so the binding can connect
        // even when no tunnel is up.
        bindService(intent, this.connection, BIND_AUTO_CREATE);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.vpn_disconnect_title);
        builder.setMessage(R.string.vpn_disconnect_query);
        builder.setNegativeButton(android.R.string.no, this);
        builder.setPositiveButton(android.R.string.yes, this);
        builder.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the binding made in onResume.
        unbindService(this.connection);
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            de.blinkt.openvpn.core.o.b(this);
            // A click can come before the binding connects, while service is still null; then only
            // the call above runs.
            if (this.service != null && this.service.c() != null) {
                this.service.c().c();
            }
        }
        // The dialog sets no cancel listener, so a dismissal without a button never reaches this
        // finish.
        finish();
    }
}

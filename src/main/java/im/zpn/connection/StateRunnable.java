/*
 * Applies a VPN state change to the screen on the UI thread. It sets the status text and keeps the
 * switch and the CONNECTED flag in step with the reported level. It shows the server address once
 * connected and opens an error dialog for the fatal state.
 */
package im.zpn.connection;

import android.content.SharedPreferences;

import app.vpn.R;

final class StateRunnable implements Runnable {
    private final ConnectionFragment fragment;
    private final int status;
    private final de.blinkt.openvpn.core.s level;

    public StateRunnable(final ConnectionFragment fragment, final int status,
            final de.blinkt.openvpn.core.s level) {
        this.fragment = fragment;
        this.status = status;
        this.level = level;
    }

    @Override
    public final void run() {
        try {
            fragment.statusText.setText(fragment.getString(status));
            // Only the not-connected and unknown levels count as down. Every other level,
            // including one that is still connecting, marks the VPN as connected.
            if (level == de.blinkt.openvpn.core.s.LEVEL_NOTCONNECTED
                    || level == de.blinkt.openvpn.core.s.UNKNOWN_LEVEL) {
                // The guard keeps ConnectCheckedListener from treating this programmatic uncheck
                // as a request from the user.
                fragment.ignoreCheckChange = true;
                fragment.connectSwitch.setChecked(false);
                fragment.ignoreCheckChange = false;
                // CONNECTED is written, and updateUi posted, only when the value actually changes,
                // so repeated states do not keep refreshing the UI.
                if (fragment.prefs.getBoolean("CONNECTED", false)) {
                    SharedPreferences.Editor editor = fragment.prefs.edit();
                    editor.putBoolean("CONNECTED", false);
                    editor.commit();
                    fragment.updateUi();
                }
            } else if (!fragment.prefs.getBoolean("CONNECTED", false)) {
                SharedPreferences.Editor editor = fragment.prefs.edit();
                editor.putBoolean("CONNECTED", true);
                editor.commit();
                fragment.updateUi();
            }
            if (level == de.blinkt.openvpn.core.s.LEVEL_CONNECTED) {
                fragment.ipAddressText.setText(fragment.prefs.getString(
                        "SERVER", "0.0.0.0"));
            }
            // Compared as a resource id, the same value that was passed to getString above.
            if (status == R.string.state_fatal) {
                fragment.showErrorDialog("Problem creating TUN interface (Bug of Android)! Please restart your phone and try again. If that doesnt work re-install the application.");
            }
        } catch (Exception e) {
        }
    }
}

/*
 * Looks up the profile by the UUID extra and shows an error dialog when none matches; otherwise it
 * asks Android for VPN consent. Both a fresh consent and an earlier one reach onActivityResult,
 * which hands StartVpnRunnable to the UI thread. startVpn starts a new VpnStartThread with this
 * activity.
 */
package app.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

/**
 * Starts the profile named by the shortcut extra, after the user's VPN consent when Android still
 * needs it.
 */
public final class LaunchVPN extends Activity {
    /**
     * Only results with this request code are handled in onActivityResult; others go to super
     * alone.
     */
    private static final int START_VPN_PROFILE = 70;

    /**
     * Null when no profile matches the extra; onCreate then returns before any start.
     */
    VpnProfile profile;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.profile = de.blinkt.openvpn.core.o.a(this,
                getIntent().getStringExtra("de.blinkt.openvpn.shortcutProfileUUID"));
        if (this.profile == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.vpn_profile_error);
            builder.setMessage(R.string.vpn_profile_not_found);
            builder.setPositiveButton(android.R.string.ok, new QuitDialogListener(this));
            builder.show();
            // Returning here skips the consent request; QuitDialogListener handles the OK press.
            return;
        }
        // A null intent means consent was given before.
        final Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, START_VPN_PROFILE);
        } else {
            // Calling the result handler directly with RESULT_OK sends both cases down one path;
            // data is null here, and onActivityResult never reads it.
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == START_VPN_PROFILE) {
            if (resultCode == RESULT_OK) {
                runOnUiThread(new StartVpnRunnable(this));
            } else {
                // Refused consent closes the activity without starting anything.
                finish();
            }
        }
    }

    final void startVpn() {
        new VpnStartThread(this).start();
    }
}

/*
 * Ends the upgrade notice that hideUpgradeInfoLater posts ten seconds ahead. It hides the info
 * block and, for Free accounts only, shows the upgrade button in its place.
 */
package im.zpn.connection;

import android.view.View;

import app.vpn.R;

final class UpgradeInfoRunnable implements Runnable {
    private final ConnectionFragment fragment;
    
    public UpgradeInfoRunnable(final ConnectionFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final void run() {
        // INVISIBLE keeps the block's space in the layout, unlike GONE.
        fragment.rootView.findViewById(R.id.upgradeInfoLayout).setVisibility(
                View.INVISIBLE);
        if (fragment.prefs.getString("ACCOUNTTYPE", "").equals("Free")) {
            fragment.rootView.findViewById(R.id.upgradeButtonLayout)
                    .setVisibility(View.VISIBLE);
        }
    }
}

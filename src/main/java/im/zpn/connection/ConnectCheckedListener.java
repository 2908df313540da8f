/*
 * Reacts to the connect switch. Changes made by the user start a connection toggle, which may wait
 * behind an interstitial ad. Changes made by code while the fragment's guard flag is set are
 * ignored.
 */
package im.zpn.connection;

import android.widget.CompoundButton;

final class ConnectCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final ConnectionFragment fragment;
    
    public ConnectCheckedListener(final ConnectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(final CompoundButton buttonView,
            final boolean isChecked) {
        if (!fragment.ignoreCheckChange) {
            // The guard blocks re-entry while this change is handled. connectPending records that
            // a toggle is still owed, and resetConnection carries it out later.
            fragment.ignoreCheckChange = true;
            fragment.connectPending = true;
            // A true result means an ad was scheduled, so the toggle is deferred. False, including
            // after an internal failure, toggles right away.
            if (!fragment.showInterstitialIfDue(500)) {
                fragment.toggleConnection();
            }
        }
        // The guard is cleared on both paths, so the next change made by the user is handled.
        fragment.ignoreCheckChange = false;
    }

}

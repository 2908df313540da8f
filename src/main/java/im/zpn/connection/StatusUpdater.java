package im.zpn.connection;

import android.graphics.Color;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.vpn.R;

/**
 * Copies the status values that StatusTask and EasyStatusTask saved to preferences into the
 * fragment's views. It makes no network call.
 */
final class StatusUpdater implements Runnable {
    final ConnectionFragment fragment;

    StatusUpdater(ConnectionFragment statusFragment) {
        fragment = statusFragment;
    }

    @Override
    public final void run() {
        // Any exception, such as a missing view, stops the update at that point and is swallowed.
        // Views not yet reached keep their previous content.
        try {
            // Read the last saved status values
            fragment.country = fragment.prefs.getString("COUNTRY", "");

            boolean progressBarIsVisible = fragment.prefs.getBoolean("TRANSFERVISIBLE", false);
            String transferLeft = fragment.prefs.getString("TRANSFERLEFT", "");
            String daysLeft = fragment.prefs.getString("DAYSLEFT", "");
            // QUOTA and USAGE default to "0", so percentOf always receives a number string,
            // even before any status has been saved.
            String quota = fragment.prefs.getString("QUOTA", "0");
            String usage = fragment.prefs.getString("USAGE", "0");

            if (progressBarIsVisible) {
                // Set progress bar value
                ((ProgressBar) fragment.rootView.findViewById(R.id.transferProgress)).
                        setProgress(fragment.percentOf(quota, usage));
                ((ProgressBar) fragment.rootView.findViewById(R.id.transferProgress)).
                        setVisibility(View.VISIBLE);
                ((TextView) fragment.rootView.findViewById(R.id.transferLeftTv)).setText(transferLeft);
            } else {
                ((ProgressBar) fragment.rootView.findViewById(R.id.transferProgress)).
                        setVisibility(View.GONE);
                ((TextView) fragment.rootView.findViewById(R.id.transferLeftTv)).setText(transferLeft);
            }

            ((TextView) fragment.rootView.findViewById(R.id.subscriptionLeftTv)).setText(daysLeft);
            // Matches the exact DAYSLEFT text that the status tasks write for suspended accounts.
            if (daysLeft.equals("Suspended")) {
                ((TextView) fragment.rootView.findViewById(R.id.subscriptionLeftTv)).
                        setTextColor(Color.rgb(255, 90, 60));
            } else {
                // Back to the plain colour, the one the transfer text beside it keeps.
                ((TextView) fragment.rootView.findViewById(R.id.subscriptionLeftTv)).setTextColor(
                        ((TextView) fragment.rootView.findViewById(R.id.transferLeftTv)).getTextColors());
            }

            // Update button status without triggering the toggle handling
            if (fragment.prefs.getBoolean("CONNECTED", false)) {
                // Connected: check the switch
                fragment.ignoreCheckChange = true;
                fragment.connectSwitch.setChecked(true);
                fragment.ignoreCheckChange = false;
            } else {
                // Not connected: uncheck the switch
                fragment.ignoreCheckChange = true;
                fragment.connectSwitch.setChecked(false);
                fragment.ignoreCheckChange = false;
            }

            fragment.countryText.setText(fragment.country);
        } catch (Exception ignore) {}
    }
}

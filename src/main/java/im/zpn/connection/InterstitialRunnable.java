/*
 * Shows a pending interstitial once its delay has passed, then schedules
 * InterstitialDismissRunnable 250 ms later than that same delay. If the fragment has been paused
 * or anything fails, the ad is abandoned and the connection is reset without a toggle.
 */
package im.zpn.connection;

import android.os.Handler;

final class InterstitialRunnable implements Runnable {
    final ConnectionFragment fragment;
    private final int delay;

    public InterstitialRunnable(final ConnectionFragment fragment, final int delay) {
        this.fragment = fragment;
        this.delay = delay;
    }

    @Override
    public final void run() {
        try {
            // With the 500 ms used by showInterstitialIfDue, the panel is hidden 750 ms after the
            // ad is asked to show.
            int activityDelay = delay + 250;
            if (fragment.resumed) {
                fragment.adManager.showInterstitial();
                new Handler().postDelayed(new InterstitialDismissRunnable(
                        this), activityDelay);
            } else {
                // Clearing connectPending first stops resetConnection from toggling.
                fragment.connectPending = false;
                fragment.resetConnection();
            }
        } catch (Exception e) {
            fragment.connectPending = false;
            fragment.resetConnection();
        }
    }
}

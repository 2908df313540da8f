/*
 * Counts down the polls that wait for an interstitial ad to become ready; each run re-enters
 * scheduleConnectCheck with one fewer remaining.
 */
package im.zpn.connection;

final class ConnectCheckRunnable implements Runnable {
    private final ConnectionFragment fragment;
    private final int delay;

    public ConnectCheckRunnable(final ConnectionFragment fragment, final int delay) {
        this.fragment = fragment;
        this.delay = delay;
    }

    @Override
    public final void run() {
        // With delay 2, the chain is 2, then 1, then 0, 250 ms apart. At 0 the panel is hidden and
        // the polling stops.
        fragment.scheduleConnectCheck(delay - 1);
    }
}

/*
 * Hides the full loading panel after an interstitial has been shown; it is posted by
 * InterstitialRunnable.
 */
package im.zpn.connection;

final class InterstitialDismissRunnable implements Runnable {
    private final InterstitialRunnable runnable;

    public InterstitialDismissRunnable(final InterstitialRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void run() {
        // Reaches the fragment through the runnable's package-private field.
        runnable.fragment.apiClient.hideFullLoadingPanel(runnable.fragment.rootView);
    }
}

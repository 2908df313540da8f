/*
 * Runs a new EasyStatusTask when a status retry becomes due; scheduleStatusRetry posts it after
 * delaySeconds.
 */
package im.zpn.connection;

final class StatusRetryRunnable implements Runnable {
    private final ConnectionFragment fragment;

    public StatusRetryRunnable(final ConnectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        EasyStatusTask statusTask = new EasyStatusTask(
                fragment);
        statusTask.execute();
    }
}

/*
 * Each run starts a new StatusTask for the shared fragment, which fetches and shows the account
 * status.
 */
package im.zpn.connection;

final class StatusRefresher implements Runnable {
    final ConnectionFragment fragment;

    StatusRefresher(ConnectionFragment statusFragment) {
        this.fragment = statusFragment;
    }

    @Override
    public final void run() {
        // A new task is built each time because an AsyncTask instance can execute only once.
        new StatusTask(fragment).execute(new String[0]);
    }
}

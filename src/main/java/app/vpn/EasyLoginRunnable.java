/*
 * Starts a new EasyLoginTask for the activity when run; a fresh task is needed each time because
 * an AsyncTask executes only once.
 */
package app.vpn;

final class EasyLoginRunnable implements Runnable {
    final MainActivity activity;

    EasyLoginRunnable(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        new EasyLoginTask(this.activity).execute(new String[0]);
    }
}

/*
 * Starts a new LoginTask for the activity when run; a fresh task is needed each time because an
 * AsyncTask executes only once.
 */
package app.vpn;

final class LoginRunnable implements Runnable {
    final MainActivity activity;

    LoginRunnable(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        new LoginTask(this.activity).execute(new String[0]);
    }
}

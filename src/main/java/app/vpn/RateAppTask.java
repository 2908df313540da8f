/*
 * Sends a rate_app request in the background with the stored USER and PASS preferences and the
 * first argument given to execute; onPostExecute does nothing with the reply.
 */
package app.vpn;

import android.os.AsyncTask;

final class RateAppTask extends AsyncTask {
    final ConnectionStatusActivity activity;

    RateAppTask(final ConnectionStatusActivity activity) {
        super();
        this.activity = activity;
    }

    private String requestRateApp(final String... array) {
        String reply;
        try {
            // A missing preference defaults to the empty string.
            final String user = activity.preferences.getString("USER", "");
            final String pass = activity.preferences.getString("PASS", "");
            reply = activity.apiClient.sendRequest
                    (new String[]{"rate_app", user, pass, array[0]});
        }
        catch (Exception ex) {
            // Any failure, including a call with no arguments, becomes an empty reply instead of
            // an exception on the worker thread.
            reply = "";
        }
        return reply;
    }

    @Override
    protected final Object doInBackground(final Object... array) {
        return this.requestRateApp((String[]) array);
    }

    @Override
    protected final void onPostExecute(final Object o) {
    }
}

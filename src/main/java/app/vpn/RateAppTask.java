package app.vpn;

import android.os.AsyncTask;

final class RateAppTask extends AsyncTask {
    final ConnectionStatusActivity activity;

    RateAppTask(final ConnectionStatusActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Sends rate_app with the stored USER and PASS plus the first argument. Any exception yields
     * an empty string instead.
     */
    private String requestRateApp(final String... array) {
        String sendRequest;
        try {
            final String string = activity.preferences.getString("USER", "");
            final String string2 = activity.preferences.getString("PASS", "");
            sendRequest = activity.clickGuard.sendRequest
                    (new String[]{"rate_app", string, string2, array[0]});
        }
        catch (Exception ex) {
            sendRequest = "";
        }
        return sendRequest;
    }

    @Override
    protected final Object doInBackground(final Object... array) {
        return this.requestRateApp((String[]) array);
    }

    /**
     * The reply is ignored, so nothing happens on the UI thread afterwards.
     */
    @Override
    protected final void onPostExecute(final Object o) {
    }
}

package im.zpn.connection;

import android.os.AsyncTask;

/**
 * Sends the user's answer to the rate prompt with the stored username and password. The API
 * response is not used.
 */
final class RateAppTask extends AsyncTask {
    final ConnectionFragment fragment;

    RateAppTask(ConnectionFragment statusFragment) {
        this.fragment = statusFragment;
    }

    private String rateApp(String... args) {
        // Spec for RateApp:
        // Input: the user's response to the rate prompt
        // Output: the API response
        // NOTE: this method blocks and must be run on non-UI-thread
        String apiResponse = "";

        try {
            // Send the request to the API
            String username = fragment.prefs.getString("USER", "");
            String password = fragment.prefs.getString("PASS", "");
            // A missing first argument throws here, is caught, and returns "".
            String[] params = new String[]{"rate_app", username, password, args[0]};
            apiResponse = fragment.apiClient.sendRequest(params);
        } catch (Exception ignore) {
        }

        return apiResponse;
    }

    @Override
    protected final Object doInBackground(Object... args) {
        // execute must be given a String[] whose first element is the answer. Any other array type
        // fails this cast.
        return rateApp((String[]) args);
    }

    @Override
    protected final void onPostExecute(Object result) {
    }
}

/*
 * Requests a new account with easy_signup in the background, then on the UI thread accepts the
 * reply only when its status is OK and the returned username is exactly 32 characters. An accepted
 * username is kept on the activity and saved under USER, the app type is set to EASYCONNECT, and
 * MainActivity continues the flow. Every other outcome hides the loading panel and asks the user
 * to try again later.
 */
package app.vpn;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import im.zpn.network.ApiClient;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

final class EasySignupTask extends AsyncTask {
    final MainActivity activity;

    EasySignupTask(final MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected final Object doInBackground(final Object... array) {
        return this.activity.apiClient.sendRequest(new String[]{"easy_signup"});
    }

    @Override
    protected final void onPostExecute(final Object o) {
        final String response = (String) o;
        if (response.isEmpty()) {
            ApiClient.hideLoadingPanel(this.activity.getWindow().getDecorView().findViewById(android.R.id.content));
            this.activity.showError("Please try again later.");
            return;
        }

        // Parse errors and a non-OK status both fall through to the shared error at the end.
        try {
            final JSONObject reply = (JSONObject) new JSONParser().parse(response);
            if (((String) reply.get("status")).equals("OK")) {
                this.activity.username = (String) ((JSONObject) reply.get("info")).get("username");
                // The username is assigned to the activity before this check, so a rejected value,
                // such as one of 31 characters, still stays there.
                if (this.activity.username.length() == 32) {
                    final SharedPreferences.Editor edit = this.activity.prefs.edit();
                    edit.putString("USER", this.activity.username);
                    edit.commit();
                    this.activity.putSetting("APPTYPE", "EASYCONNECT");
                    MainActivity.onEasySignupComplete(this.activity);
                    return;
                }
                ApiClient.hideLoadingPanel(this.activity.getWindow().getDecorView().findViewById(android.R.id.content));
                this.activity.showError("Please try again later.");
                return;
            }
        } catch (Exception ex) {
            // reported as a failure below
        }
        ApiClient.hideLoadingPanel(this.activity.getWindow().getDecorView().findViewById(android.R.id.content));
        this.activity.showError("Please try again later.");
    }
}

package app.vpn;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;

import im.zpn.network.ApiClient;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Logs in by username only. Unlike LoginTask, info is read without decryption, and neither CONFIG
 * nor APPTYPE is stored.
 */
final class EasyLoginTask extends AsyncTask {
    final MainActivity activity;

    EasyLoginTask(final MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected final Object doInBackground(final Object... array) {
        return this.activity.apiClient.sendRequest(new String[]{"easy_login",
                this.activity.username});
    }

    @Override
    protected final void onPostExecute(final Object o) {
        final String s = (String) o;
        // An empty reply is retried, not treated as an error.
        if (!s.isEmpty()) {
            try {
                final JSONObject jsonMap = (JSONObject) new JSONParser().parse(s);
                // Any non-OK status shows "Login Failed!", while an exception shows "Connection
                // Failed!".
                if (((String) jsonMap.get("status")).equals("OK")) {
                    final JSONObject jsonMap2 = (JSONObject) jsonMap.get("info");
                    final String s2 = (String) jsonMap2.get("ip");
                    final String s4 = (String) jsonMap2.get("package");
                    final String s6 = (String) jsonMap2.get("email");
                    final String s8 = (String) jsonMap2.get("serverCert");
                    final String s10 = (String) jsonMap2.get("adi");
                    final String s12 = (String) jsonMap2.get("adb");
                    final String s14 = (String) jsonMap2.get("mi1");
                    final String s16 = (String) jsonMap2.get("mi2");
                    String s17 = (String) jsonMap2.get("timeout");
                    // trial accounts are handled as free ones
                    String s18;
                    if (s4.equals("Trial")) {
                        s18 = "Free";
                    } else {
                        s18 = s4;
                    }
                    // timeout is kept only for Free accounts, and Trial counts as Free. All other
                    // account types store "0".
                    if (!s18.equals("Free")) {
                        s17 = "0";
                    }
                    // If the ip value fails this check, nothing is saved. Every failure here hides
                    // the loading panel instead of resetting the layout.
                    if (!ApiClient.isValidUsername(s2)) {
                        ApiClient.hideLoadingPanel(this.activity.getWindow().getDecorView().findViewById(android.R.id.content));
                        this.activity.showError("Connection Failed!");
                        return;
                    }
                    final SharedPreferences.Editor edit = this.activity.prefs.edit();
                    edit.putString("SERVER", s2);
                    edit.putString("ACCOUNTTYPE", s18);
                    edit.putString("EMAIL", s6);
                    edit.putString("SERVERCERT", s8);
                    edit.putString("adInterstitial", s10);
                    edit.putString("adBanner", s12);
                    edit.putString("adI1", s14);
                    edit.putString("adI2", s16);
                    edit.putString("timeout", s17);
                    edit.commit();
                    final PackageInfo packageInfo = this.activity.getPackageManager()
                            .getPackageInfo(this.activity.getPackageName(), 0);
                    // The profile name is "zpn" plus the app version. If there is no such profile,
                    // the bundled asset is imported.
                    this.activity.profile = de.blinkt.openvpn.core.o.a
                            (this.activity.getApplicationContext()).a
                            ("zpn" + packageInfo.versionName);
                    if (this.activity.profile == null) {
                        MainActivity.importProfile(this.activity, Uri.parse("file:///android_asset/zpn.ovpn"));
                        return;
                    }
                    MainActivity.launchProfile(this.activity, this.activity.profile);
                    return;
                }
                ApiClient.hideLoadingPanel(this.activity.getWindow().getDecorView().findViewById(android.R.id.content));
                this.activity.showError("Login Failed!");
            } catch (Exception ex) {
                ApiClient.hideLoadingPanel(this.activity.getWindow().getDecorView().findViewById(android.R.id.content));
                this.activity.showError("Connection Failed!");
            }
        } else {
            // empty response: retry a few times before giving up
            ++this.activity.retryCount;
            // Counting from 0, the first four empty replies retry and the fifth shows the error.
            if (this.activity.retryCount < 5) {
                this.activity.retryEasyLogin();
            } else {
                ApiClient.hideLoadingPanel(this.activity.getWindow().getDecorView().findViewById(android.R.id.content));
                this.activity.showError("Connection Failed!");
            }
        }
    }
}

package app.vpn;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;

import im.zpn.network.ApiClient;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Logs in with username and password, stores account settings from an OK reply, and then launches
 * the stored profile or imports the bundled one.
 */
final class LoginTask extends AsyncTask {
    final MainActivity activity;

    LoginTask(final MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected final Object doInBackground(final Object... array) {
        return this.activity.apiClient.sendRequest
                (new String[]{"login", this.activity.username, this.activity.password});
    }

    @Override
    protected final void onPostExecute(final Object o) {
        final String s = (String) o;
        // An empty reply counts as no answer and is retried, not treated as an error.
        if (!s.isEmpty()) {
            try {
                final JSONObject jsonMap = (JSONObject) new JSONParser().parse(s);
                final String s2 = (String) jsonMap.get("status");
                if (s2.equals("OK")) {
                    // The details value is decrypted with the API version key, and the conf field
                    // inside it is decrypted a second time.
                    final String s3 = (String) ((JSONObject) jsonMap.get("info")).get("details");
                    final String decrypt = MainActivity.decrypt
                            (s3, ApiClient.getApiVersionKey());
                    final JSONObject jsonMap2 = (JSONObject) new JSONParser().parse(decrypt);
                    final String s4 = (String) jsonMap2.get("ip");
                    final String decrypt2 = MainActivity.decrypt
                            ((String) jsonMap2.get("conf"), ApiClient.getApiVersionKey());
                    final String s7 = (String) jsonMap2.get("package");
                    final String s9 = (String) jsonMap2.get("email");
                    final String s11 = (String) jsonMap2.get("serverCert");
                    final String s13 = (String) jsonMap2.get("adi");
                    final String s15 = (String) jsonMap2.get("adb");
                    final String s17 = (String) jsonMap2.get("mi1");
                    final String s19 = (String) jsonMap2.get("mi2");
                    String s21 = (String) jsonMap2.get("timeout");
                    // trial accounts are handled as free ones
                    String s22;
                    if (s7.equals("Trial")) {
                        s22 = "Free";
                    } else {
                        s22 = s7;
                    }
                    // timeout is kept only for Free accounts, and Trial counts as Free. All other
                    // account types store "0".
                    if (!s22.equals("Free")) {
                        s21 = "0";
                    }
                    // If the ip value fails this check, nothing is saved and the layout is reset.
                    if (!ApiClient.isValidUsername(s4)) {
                        this.activity.resetLayout();
                        this.activity.showError("Connection Failed!");
                        return;
                    }
                    // Settings are written only after validation. commit stores them before the
                    // profile lookup.
                    this.activity.putSetting("APPTYPE", "ACCOUNT");
                    final SharedPreferences.Editor edit = this.activity.prefs.edit();
                    edit.putString("CONFIG", decrypt2);
                    edit.putString("SERVER", s4);
                    edit.putString("ACCOUNTTYPE", s22);
                    edit.putString("EMAIL", s9);
                    edit.putString("SERVERCERT", s11);
                    edit.putString("adInterstitial", s13);
                    edit.putString("adBanner", s15);
                    edit.putString("adI1", s17);
                    edit.putString("adI2", s19);
                    edit.putString("timeout", s21);
                    edit.commit();
                    final PackageInfo packageInfo = this.activity.getPackageManager()
                            .getPackageInfo(this.activity.getPackageName(), 0);
                    // The profile name is "zpn" plus the app version, so version 2.1 gives
                    // "zpn2.1". If there is no such profile, the bundled asset is imported
                    // instead.
                    this.activity.profile = de.blinkt.openvpn.core.o.a
                            (this.activity.getApplicationContext()).a("zpn" + packageInfo.versionName);
                    if (this.activity.profile == null) {
                        MainActivity.importProfile
                                (this.activity, Uri.parse("file:///android_asset/zpn.ovpn"));
                        return;
                    }
                    MainActivity.launchProfile(this.activity, this.activity.profile);
                    return;
                }
                // ERROR1 and ERROR2 get their own messages. Any other status or exception falls
                // through to "Connection Failed!".
                if (s2.equals("ERROR1")) {
                    this.activity.resetLayout();
                    this.activity.showError("User Not Activated!");
                    return;
                }
                if (s2.equals("ERROR2")) {
                    this.activity.resetLayout();
                    this.activity.showError("Wrong username and/or password!");
                    return;
                }
            } catch (Exception ex) {
                // reported as a failed connection below
            }
        } else {
            // empty response: retry a few times before giving up
            ++this.activity.retryCount;
            // Counting from 0, the first four empty replies retry and the fifth shows the error.
            if (this.activity.retryCount < 5) {
                this.activity.retryLogin();
                return;
            }
        }
        this.activity.resetLayout();
        this.activity.showError("Connection Failed!");
    }
}

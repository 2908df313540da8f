/*
 * Sends a login request with the activity's username and password in the background, then handles
 * the JSON reply on the UI thread. On status OK, the info details are decrypted and parsed, and
 * the config inside is decrypted too. With a valid IP, the config, server, account and ad settings
 * are saved before a profile is launched or the bundled one is imported. ERROR1 and ERROR2 get
 * their own messages; anything else, including parse failures, ends in Connection Failed. An empty
 * reply increments the shared retryCount and retries until five attempts are reached.
 */
package app.vpn;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;

import im.zpn.network.ApiClient;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

final class LoginTask extends AsyncTask {
    final MainActivity activity;

    LoginTask(final MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected final Object doInBackground(final Object... array) {
        // The array order is command, username, password.
        return this.activity.apiClient.sendRequest
                (new String[]{"login", this.activity.username, this.activity.password});
    }

    @Override
    protected final void onPostExecute(final Object o) {
        final String response = (String) o;
        if (!response.isEmpty()) {
            try {
                final JSONObject reply = (JSONObject) new JSONParser().parse(response);
                final String status = (String) reply.get("status");
                if (status.equals("OK")) {
                    // The details string is itself encrypted JSON, so a second parse follows
                    // decryption with the key from ApiClient.
                    final String details = (String) ((JSONObject) reply.get("info")).get("details");
                    final String detailsJson = MainActivity.decrypt
                            (details, ApiClient.getApiVersionKey());
                    final JSONObject info = (JSONObject) new JSONParser().parse(detailsJson);
                    final String ip = (String) info.get("ip");
                    // conf is decrypted separately with the same key and stored under CONFIG as
                    // plain text.
                    final String config = MainActivity.decrypt
                            ((String) info.get("conf"), ApiClient.getApiVersionKey());
                    final String accountPackage = (String) info.get("package");
                    final String email = (String) info.get("email");
                    final String serverCert = (String) info.get("serverCert");
                    final String adInterstitial = (String) info.get("adi");
                    final String adBanner = (String) info.get("adb");
                    final String adI1 = (String) info.get("mi1");
                    final String adI2 = (String) info.get("mi2");
                    String timeout = (String) info.get("timeout");
                    // trial accounts are handled as free ones
                    String accountType;
                    if (accountPackage.equals("Trial")) {
                        accountType = "Free";
                    } else {
                        accountType = accountPackage;
                    }
                    // As in the easy login flow, every non-free account stores timeout 0, while
                    // Trial maps to Free and keeps the server value.
                    if (!accountType.equals("Free")) {
                        timeout = "0";
                    }
                    // Checked before any setting is written, so a bad IP leaves the stored
                    // settings untouched; this path resets the layout rather than hiding a loading
                    // panel.
                    if (!ApiClient.isValidIpAddress(ip)) {
                        this.activity.resetLayout();
                        this.activity.showError("Connection Failed!");
                        return;
                    }
                    this.activity.putSetting("APPTYPE", "ACCOUNT");
                    final SharedPreferences.Editor edit = this.activity.prefs.edit();
                    edit.putString("CONFIG", config);
                    edit.putString("SERVER", ip);
                    edit.putString("ACCOUNTTYPE", accountType);
                    edit.putString("EMAIL", email);
                    edit.putString("SERVERCERT", serverCert);
                    edit.putString("adInterstitial", adInterstitial);
                    edit.putString("adBanner", adBanner);
                    edit.putString("adI1", adI1);
                    edit.putString("adI2", adI2);
                    edit.putString("timeout", timeout);
                    // commit writes synchronously, so every value is stored before the profile
                    // step.
                    edit.commit();
                    final PackageInfo packageInfo = this.activity.getPackageManager()
                            .getPackageInfo(this.activity.getPackageName(), 0);
                    // The key is zpn plus versionName, the same key the easy login flow uses.
                    this.activity.profile = de.blinkt.openvpn.core.o.a
                            (this.activity.getApplicationContext()).a("zpn" + packageInfo.versionName);
                    // Without a profile, the bundled asset is imported and no launch happens here.
                    if (this.activity.profile == null) {
                        MainActivity.importProfile
                                (this.activity, Uri.parse("file:///android_asset/zpn.ovpn"));
                        return;
                    }
                    MainActivity.launchProfile(this.activity, this.activity.profile);
                    return;
                }
                // Known error statuses return early; any other status skips both checks and
                // reaches Connection Failed at the end.
                if (status.equals("ERROR1")) {
                    this.activity.resetLayout();
                    this.activity.showError("User Not Activated!");
                    return;
                }
                if (status.equals("ERROR2")) {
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
            // Counting from 0, empty replies 1 to 4 retry and return, and the fifth falls through
            // to the final error.
            if (this.activity.retryCount < 5) {
                this.activity.retryLogin();
                return;
            }
        }
        // Reached by unknown statuses, caught exceptions and the last empty reply.
        this.activity.resetLayout();
        this.activity.showError("Connection Failed!");
    }
}

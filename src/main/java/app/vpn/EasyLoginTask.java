/*
 * Sends the easy_login request for the activity's username on a background thread, then parses the
 * JSON reply on the UI thread. A status of OK with a valid IP saves the server, account and ad
 * settings to shared preferences, then either launches the found profile or imports the bundled
 * one. Any other outcome hides the loading panel and shows an error. An empty reply counts as one
 * failed attempt in the activity's shared retryCount, which drives retries until five attempts are
 * reached.
 */
package app.vpn;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;

import im.zpn.network.ApiClient;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

final class EasyLoginTask extends AsyncTask {
    final MainActivity activity;

    EasyLoginTask(final MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected final Object doInBackground(final Object... array) {
        // Runs off the UI thread and hands the reply string to onPostExecute; the request array is
        // the command name followed by the username.
        return this.activity.apiClient.sendRequest(new String[]{"easy_login",
                this.activity.username});
    }

    @Override
    protected final void onPostExecute(final Object o) {
        final String response = (String) o;
        // An empty reply skips parsing and goes to the retry branch at the bottom.
        if (!response.isEmpty()) {
            try {
                final JSONObject reply = (JSONObject) new JSONParser().parse(response);
                // A parse failure, missing field or wrong type throws into the catch, which
                // reports Connection Failed; a well-formed reply with any other status reports
                // Login Failed.
                if (((String) reply.get("status")).equals("OK")) {
                    final JSONObject info = (JSONObject) reply.get("info");
                    final String ip = (String) info.get("ip");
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
                    // Only free accounts keep the server's timeout; every other type stores 0. For
                    // example, Premium stores timeout 0, while Trial becomes Free and keeps the
                    // server value.
                    if (!accountType.equals("Free")) {
                        timeout = "0";
                    }
                    // The IP is checked before anything is written, so a bad address leaves the
                    // saved settings unchanged.
                    if (!ApiClient.isValidIpAddress(ip)) {
                        ApiClient.hideLoadingPanel(this.activity.getWindow().getDecorView().findViewById(android.R.id.content));
                        this.activity.showError("Connection Failed!");
                        return;
                    }
                    final SharedPreferences.Editor edit = this.activity.prefs.edit();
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
                    // step below.
                    edit.commit();
                    final PackageInfo packageInfo = this.activity.getPackageManager()
                            .getPackageInfo(this.activity.getPackageName(), 0);
                    // The key is zpn followed by the app's versionName, e.g. zpn2.1 for version
                    // 2.1.
                    this.activity.profile = de.blinkt.openvpn.core.o.a
                            (this.activity.getApplicationContext()).a
                            ("zpn" + packageInfo.versionName);
                    // With no profile, the bundled asset is imported instead and the method
                    // returns without launching; the loading panel stays shown on both this path
                    // and the launch path.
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
            // retryCount is incremented before this check. Counting from 0, empty replies 1 to 4
            // trigger a retry and the fifth one fails, so at most five requests go out.
            if (this.activity.retryCount < 5) {
                this.activity.retryEasyLogin();
            } else {
                ApiClient.hideLoadingPanel(this.activity.getWindow().getDecorView().findViewById(android.R.id.content));
                this.activity.showError("Connection Failed!");
            }
        }
    }
}

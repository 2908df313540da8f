package app.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import im.zpn.network.ApiClient;
import org.apache.commons.codec.binary.Base64;

/**
 * The launcher: the login form, the connection options, and the routing of a relaunch to a new
 * login or to the status screen.
 */
public class MainActivity extends Activity {
    SharedPreferences prefs;
    ApiClient apiClient;
    String username;
    String password;
    VpnProfile profile;
    int retryCount;
    private KeyboardVisibilityListener keyboardListener;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.prefs = this.getApplicationContext().getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE);
        this.apiClient = new ApiClient(this);
        try {
            // ApiClient sends VERSION with every request.
            this.putSetting("VERSION", this.getPackageManager()
                    .getPackageInfo(this.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException ex) {
            // VERSION stays as stored
        }
        this.setContentView(R.layout.activity_main);
        // The content view outlives setContentView, so the listener keeps watching the same view.
        this.keyboardListener = new KeyboardVisibilityListener
                (this, this.findViewById(android.R.id.content));
        this.resetLayout();
        // A stored login with CONNECT set (the status screen's switch or a location change) logs
        // in again and connects. Without CONNECT the status screen opens.
        if (this.isLoggedIn()) {
            if (this.prefs.getBoolean("CONNECT", false)) {
                this.loginStored();
            } else {
                this.startActivity(new Intent(this, ConnectionStatusActivity.class));
                this.finish();
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 231 is the profile import. Its result names the new profile by UUID.
        if (requestCode == 231 && resultCode == Activity.RESULT_OK) {
            this.profile = de.blinkt.openvpn.core.o.a
                    (this, data.getStringExtra("de.blinkt.openvpn.profileUUID"));
            launchProfile(this, this.profile);
        }
    }

    /**
     * Sets up the login form now on screen: hides the loading panel, fills in the stored account
     * username and sets the listeners.
     */
    final void resetLayout() {
        final View content = this.findViewById(android.R.id.content);
        ApiClient.hideLoadingPanel(content);
        // An easy user's name is not an account username, so it is not put in the form.
        if (!this.prefs.getString("APPTYPE", "").equals("EASYCONNECT")) {
            ((EditText) this.findViewById(R.id.username)).setText(this.prefs.getString("USER", ""));
        }
        this.findViewById(R.id.connect).setOnClickListener(new ConnectClickListener(this));
        this.findViewById(R.id.signup).setOnClickListener(new SignupClickListener(this));
        this.findViewById(R.id.options).setOnClickListener(new ActionClickListener(this));
        // Removed first so the listener is registered once however often the form is reset.
        content.getViewTreeObserver().removeOnGlobalLayoutListener(this.keyboardListener);
        content.getViewTreeObserver().addOnGlobalLayoutListener(this.keyboardListener);
    }

    final void showError(final String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DismissDialogListener(this));
        builder.show();
    }

    final void putSetting(final String key, final String value) {
        final SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString(key, value);
        edit.commit();
    }

    final void retryLogin() {
        new Handler().postDelayed(new LoginRunnable(this), 1000L);
    }

    final void retryEasyLogin() {
        new Handler().postDelayed(new EasyLoginRunnable(this), 1000L);
    }

    /**
     * An account login (APPTYPE ACCOUNT with PASS) or an easy one (APPTYPE EASYCONNECT with USER)
     * is stored.
     */
    private boolean isLoggedIn() {
        final String appType = this.prefs.getString("APPTYPE", "");
        return (appType.equals("ACCOUNT") && !this.prefs.getString("PASS", "").isEmpty())
                || (appType.equals("EASYCONNECT") && !this.prefs.getString("USER", "").isEmpty());
    }

    /**
     * Logs in again with the stored login, behind the loading panel.
     */
    private void loginStored() {
        this.username = this.prefs.getString("USER", "");
        this.password = this.prefs.getString("PASS", "");
        this.retryCount = 0;
        ApiClient.showLoadingPanel(this.findViewById(android.R.id.content));
        if (this.prefs.getString("APPTYPE", "").equals("EASYCONNECT")) {
            new EasyLoginTask(this).execute(new String[0]);
        } else {
            new LoginTask(this).execute(new String[0]);
        }
    }

    /**
     * Logs in with the typed username and password. With no username typed it connects without
     * an account: a stored easy user logs in again, otherwise a new one is signed up first.
     */
    static void startConnection(final MainActivity activity) {
        activity.retryCount = 0;
        activity.username = ((EditText) activity.findViewById(R.id.username)).getText().toString();
        activity.password = ((EditText) activity.findViewById(R.id.password)).getText().toString();
        if (!activity.username.isEmpty()) {
            activity.putSetting("USER", activity.username);
            activity.putSetting("PASS", activity.password);
            new LoginTask(activity).execute(new String[0]);
            return;
        }
        final String user = activity.prefs.getString("USER", "");
        if (activity.prefs.getString("APPTYPE", "").equals("EASYCONNECT") && !user.isEmpty()) {
            activity.username = user;
            new EasyLoginTask(activity).execute(new String[0]);
            return;
        }
        new EasySignupTask(activity).execute(new String[0]);
    }

    static void onEasySignupComplete(final MainActivity activity) {
        // EasySignupTask has stored the new user in USER and in activity.username.
        new EasyLoginTask(activity).execute(new String[0]);
    }

    /**
     * Shows the options screen. The keyboard listener is dropped while the form is away.
     */
    static void prepareActionClick(final MainActivity activity) {
        activity.findViewById(android.R.id.content).getViewTreeObserver()
                .removeOnGlobalLayoutListener(activity.keyboardListener);
        activity.setContentView(R.layout.activity_options);
    }

    /**
     * Sets the options screen's listeners and marks the stored choices.
     */
    static void handleActionClick(final MainActivity activity) {
        activity.findViewById(R.id.googleGateway)
                .setOnClickListener(new GoogleGatewayClickListener(activity));
        activity.findViewById(R.id.apiGateway)
                .setOnClickListener(new ApiGatewayClickListener(activity));
        activity.findViewById(R.id.openVpnType)
                .setOnClickListener(new OpenVpnTypeClickListener(activity));
        activity.findViewById(R.id.antiDpiType)
                .setOnClickListener(new AntiDpiTypeClickListener(activity));
        activity.findViewById(R.id.retry).setOnClickListener(new RetryClickListener(activity));
        activity.findViewById(R.id.back).setOnClickListener(new BackToMainClickListener(activity));
        onGatewayTypeSelected(activity);
        onConnectionTypeSelected(activity);
    }

    static void onGatewayTypeSelected(final MainActivity activity) {
        // The defaults are ApiClient's and SettingsFragment's.
        final boolean api = activity.prefs.getString("gwtype", "google").equals("api");
        ((RadioButton) activity.findViewById(R.id.googleGateway)).setChecked(!api);
        ((RadioButton) activity.findViewById(R.id.apiGateway)).setChecked(api);
    }

    static void onConnectionTypeSelected(final MainActivity activity) {
        final boolean antiDpi = activity.prefs.getString("connectiontype", "OpenVPN")
                .equals("AntiDPI");
        ((RadioButton) activity.findViewById(R.id.openVpnType)).setChecked(!antiDpi);
        ((RadioButton) activity.findViewById(R.id.antiDpiType)).setChecked(antiDpi);
    }

    /**
     * Back to the login form, and a stored login connects again with the options now chosen.
     */
    static void handleRetryClick(final MainActivity activity) {
        activity.setContentView(R.layout.activity_main);
        activity.resetLayout();
        if (activity.isLoggedIn()) {
            activity.loginStored();
        }
    }

    static void importProfile(final MainActivity activity, final Uri uri) {
        // ImportProfileTask reads its parameters as a Uri[].
        new ImportProfileTask(activity).execute(new Uri[]{uri});
    }

    /**
     * Opens the status screen, starts the profile as a shortcut would, and closes the login.
     */
    static void launchProfile(final MainActivity activity, final VpnProfile profile) {
        activity.startActivity(new Intent(activity, ConnectionStatusActivity.class));
        final Intent intent = new Intent(activity, LaunchVPN.class);
        intent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", profile.getUuid().toString());
        intent.setAction(Intent.ACTION_MAIN);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * The protocol's encoding undone: Base64, then each char XORed with the key char at its index
     * modulo the key length.
     */
    static String decrypt(final String input, final String key) {
        final char[] chars = new String(Base64.decodeBase64(input)).toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            chars[i] = (char) (chars[i] ^ key.charAt(i % key.length()));
        }
        return new String(chars);
    }
}

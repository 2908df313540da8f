/*
 * Drives MainActivity under Robolectric against the AccountServer that TestHost provides, clicking
 * its views and reading TestHost's preferences. The login tests share one path: connect fills the
 * form and clicks, importBundledProfile waits for request 231, runs ConfigConverter on its intent
 * and feeds the result back, and assertLaunched checks the two starts and the profile's name.
 * Other tests cover the options screen, start-up routing by stored login, the keyboard listener,
 * server refusals, the retry count when no answer comes, certificate refusal and decrypt.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import java.net.ServerSocket;

import im.zpn.network.ApiClient;
import org.apache.commons.codec.binary.Base64;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.AccountServer;

/**
 * The login screen against the account-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public final class LoginScreenTest {
    /**
     * Used to look up the account that an easy signup created on the server.
     */
    private AccountServer server;

    @Before
    public void setUp() {
        // Runs before each test; untrustedServerCertificateIsRefused calls it again in its finally
        // block.
        server = TestHost.server();
    }

    private static MainActivity start() {
        // setup() runs create, start and resume, so onCreate's routing, and any login it starts,
        // begins before the activity is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void connect(MainActivity activity, String user, String pass) {
        ((EditText) activity.findViewById(R.id.username)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(pass);
        // The outcome of the click arrives later, so callers wait with TestHost.until before
        // asserting.
        activity.findViewById(R.id.connect).performClick();
    }

    private static String waitForError() {
        // This waits for any alert dialog, so a test that may have shown one earlier resets
        // ShadowAlertDialog first.
        TestHost.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Runs ConfigConverter on the import request (231) and hands its result back, as Android would. */
    private static void importBundledProfile(MainActivity activity) {
        // Robolectric records every start, latest last.
        TestHost.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null
                && shadowOf(activity).peekNextStartedActivityForResult().requestCode == 231);
        // Taking the request off the queue keeps a later call from matching it again.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ConfigConverter.class.getName(), request.intent.getComponent().getClassName());
        // Only create() is needed, because ConfigConverter sets its result and finishes inside
        // onCreate.
        ConfigConverter converter = Robolectric.buildActivity(ConfigConverter.class, request.intent).create().get();
        // Goes into MainActivity.onActivityResult with request 231, whose launchProfile makes the
        // two starts that assertLaunched checks.
        shadowOf(activity).receiveResult(request.intent, shadowOf(converter).getResultCode(),
                shadowOf(converter).getResultIntent());
    }

    /** The status screen opens, then LaunchVPN starts the imported profile; the login screen closes. */
    private static void assertLaunched(MainActivity activity) {
        // LaunchVPN is taken before the status screen, the reverse of the order in which
        // launchProfile starts them.
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(LaunchVPN.class.getName(), launch.getComponent().getClassName());
        Intent status = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectionStatusActivity.class.getName(), status.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        VpnProfile profile = de.blinkt.openvpn.core.o.a(activity,
                launch.getStringExtra("de.blinkt.openvpn.shortcutProfileUUID"));
        // ConfigConverter names the profile "zpn" plus the versionName, which is 2.1 here as the
        // first test checks.
        assertEquals("zpn2.1", profile.getName());
        // launchProfile finishes the login screen after both starts.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void accountLoginImportsTheProfileAndConnects() {
        MainActivity activity = start();
        // onCreate stored the package versionName before any request.
        assertEquals("2.1", TestHost.prefs().getString("VERSION", ""));
        connect(activity, "free", "free-pass");
        importBundledProfile(activity);
        assertLaunched(activity);
        assertEquals("ACCOUNT", TestHost.prefs().getString("APPTYPE", ""));
        assertEquals("Free", TestHost.prefs().getString("ACCOUNTTYPE", ""));
        assertEquals("free@example.com", TestHost.prefs().getString("EMAIL", ""));
        // CONFIG is the extra config that VpnProfile.buildIntent appends to the profile text.
        assertTrue(TestHost.prefs().getString("CONFIG", "").contains("client"));
    }

    @Test
    public void connectWithoutAccountSignsUpAnEasyUser() {
        MainActivity activity = start();
        connect(activity, "", "");
        importBundledProfile(activity);
        assertLaunched(activity);
        String user = TestHost.prefs().getString("USER", "");
        // The new easy user's name is 32 chars long, and the server must hold an account under
        // that name.
        assertEquals(32, user.length());
        assertEquals("EASYCONNECT", TestHost.prefs().getString("APPTYPE", ""));
        assertNotNull(server.account(user));
    }

    @Test
    public void signUpOpensTheSignupPage() {
        MainActivity activity = start();
        activity.findViewById(R.id.signup).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https", intent.getData().getScheme());
    }

    @Test
    public void optionsStoreAndMarkGatewayAndType() {
        MainActivity activity = start();
        activity.findViewById(R.id.options).performClick();
        // With nothing stored, the defaults "google" and "OpenVPN" mark these two buttons.
        assertTrue(((RadioButton) activity.findViewById(R.id.googleGateway)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.openVpnType)).isChecked());
        activity.findViewById(R.id.apiGateway).performClick();
        activity.findViewById(R.id.antiDpiType).performClick();
        assertEquals("api", TestHost.prefs().getString("gwtype", ""));
        assertEquals("AntiDPI", TestHost.prefs().getString("connectiontype", ""));
        activity.findViewById(R.id.back).performClick();
        // registerLoginPanel is only in the login layout, so finding it shows that back restored
        // the form.
        assertNotNull(activity.findViewById(R.id.registerLoginPanel));
        activity.findViewById(R.id.options).performClick();
        assertTrue(((RadioButton) activity.findViewById(R.id.apiGateway)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.antiDpiType)).isChecked());
        activity.findViewById(R.id.googleGateway).performClick();
        assertEquals("google", TestHost.prefs().getString("gwtype", ""));
        assertTrue(((RadioButton) activity.findViewById(R.id.googleGateway)).isChecked());
    }

    @Test
    public void startRoutesByStoredLoginAndConnectFlag() {
        // A stored account without CONNECT must open the status screen and finish the login
        // screen.
        TestHost.prefs().edit().putString("APPTYPE", "ACCOUNT").putString("USER", "free")
                .putString("PASS", "free-pass").commit();
        MainActivity statusRoute = start();
        assertEquals(ConnectionStatusActivity.class.getName(),
                shadowOf(statusRoute).getNextStartedActivity().getComponent().getClassName());
        assertTrue(statusRoute.isFinishing());

        TestHost.prefs().edit().putBoolean("CONNECT", true).commit();
        MainActivity connectRoute = start();
        // With CONNECT set, loginStored shows the loading panel during onCreate, so it is visible
        // as soon as setup() returns.
        assertTrue(ApiClient.isLoadingPanelVisible(connectRoute.findViewById(android.R.id.content)));
        importBundledProfile(connectRoute);
        assertLaunched(connectRoute);
    }

    @Test
    public void panelHidesWhileKeyboardIsUp() {
        MainActivity activity = start();
        View content = activity.findViewById(android.R.id.content);
        // The options screen has no panel to hide; back on the form the listener works again.
        activity.findViewById(R.id.options).performClick();
        // This reaches the keyboard listener only if prepareActionClick had left it registered.
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        activity.findViewById(R.id.back).performClick();
        View panel = activity.findViewById(R.id.registerLoginPanel);
        int height = content.getHeight();
        // Shrinking the content by 300 pixels stands for the keyboard taking that height; the
        // listener must then hide the panel.
        content.layout(0, 0, content.getWidth(), height - 300);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.GONE, panel.getVisibility());
        // Restoring the full height must bring the panel back.
        content.layout(0, 0, content.getWidth(), height);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void loginRefusalsShowTheirMessages() {
        String[][] cases = {
                {"free", "wrong-pass", "Wrong username and/or password!"},
                {"inactive", "inactive-pass", "User Not Activated!"},
                {"nobody", "nobody-pass", "Connection Failed!"}};
        for (String[] c : cases) {
            MainActivity activity = start();
            // Reset after start() so each case waits for its own dialog and not for the one from
            // the case before.
            ShadowAlertDialog.reset();
            connect(activity, c[0], c[1]);
            assertEquals(c[2], waitForError());
            // After a refusal the panel is hidden, the typed name stays, and no APPTYPE is stored,
            // so a restart would not route as logged in.
            assertTrue(!ApiClient.isLoadingPanelVisible(activity.findViewById(android.R.id.content)));
            assertEquals(c[0], ((EditText) activity.findViewById(R.id.username)).getText().toString());
            assertNull(TestHost.prefs().getString("APPTYPE", null));
        }
    }

    /**
     * Without an answer a login retries four times, then fails; an easy signup fails at once. Retry on
     * the options screen then logs the stored account in again.
     */
    @Test
    public void noAnswerRetriesLoginButNotSignup() throws Exception {
        String proxyPort = System.getProperty("https.proxyPort");
        // Binding port 0 and closing at once gives a free port that nothing listens on; pointing
        // https.proxyPort at it leaves requests without an answer.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        MainActivity activity;
        try {
            MainActivity easy = start();
            connect(easy, "", "");
            assertEquals("Please try again later.", waitForError());
            // The signup is not retried, so retryCount stays 0.
            assertEquals(0, easy.retryCount);

            TestHost.prefs().edit().putString("APPTYPE", "ACCOUNT").putString("USER", "free")
                    .putString("PASS", "free-pass").putBoolean("CONNECT", true).commit();
            ShadowAlertDialog.reset();
            activity = start();
            assertEquals("Connection Failed!", waitForError());
            // loginStored set retryCount to 0 first, so this 5 comes from this run alone.
            assertEquals(5, activity.retryCount);
        } finally {
            // Restored before the retry below, so that login reaches the server.
            System.setProperty("https.proxyPort", proxyPort);
        }
        activity.findViewById(R.id.options).performClick();
        activity.findViewById(R.id.apiGateway).performClick();
        // handleRetryClick restores the form and runs loginStored again, because the stored login
        // still has CONNECT set.
        activity.findViewById(R.id.retry).performClick();
        importBundledProfile(activity);
        assertLaunched(activity);
    }

    /** With only the JVM's own trusted roots, the stand-in's self-signed certificate is refused: no answer. */
    @Test
    public void untrustedServerCertificateIsRefused() {
        // With these cleared, only the JVM's default trust store is consulted.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
        try {
            // The expected "" is what sendRequest returns when no answer comes.
            assertEquals("", new ApiClient(start()).sendRequest(new String[] {"login", "free", "free-pass"}));
        } finally {
            TestHost.server();
        }
    }

    @Test
    public void decryptUndoesXorAndBase64() {
        // The input is built the way decrypt undoes it: char i is XORed with key char i % key
        // length, then Base64. For a key of length k, chars 0 and k share the same key char.
        String key = ApiClient.getApiVersionKey();
        String plain = "{\"package\":\"Free\",\"timeout\":\"3600\"}";
        char[] chars = plain.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= key.charAt(i % key.length());
        }
        String encoded = Base64.encodeBase64String(new String(chars).getBytes());
        assertEquals(plain, MainActivity.decrypt(encoded, key));
    }
}

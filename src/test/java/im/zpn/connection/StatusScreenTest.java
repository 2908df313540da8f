/*
 * Drives the connection status screen end to end under Robolectric. Each test seeds shared
 * preferences and the account server, binds the VPN service and starts ConnectionStatusActivity.
 * It waits until the screen's loading panel is gone, then acts through clicks, key events, drawer
 * items and the main looper. It checks texts, visibilities, dialogs, started intents and stored
 * preferences. login, bindEngine and start must run in that order, because the screen started last
 * needs the preferences and the service binding already in place. The static server and engine
 * fields carry the current account server and service from those helpers into the test bodies and
 * into UpgradeTest.
 */
package im.zpn.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import app.vpn.ConnectionStatusActivity;
import app.vpn.MainActivity;
import app.vpn.R;
import app.vpn.TestHost;
import app.vpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import im.zpn.network.ApiClient;

import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.AccountServer;

/**
 * The status screen, opened as a logged-in user opens it, against the account-server and engine
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public final class StatusScreenTest {
    /**
     * Set by open from TestHost; login and start leave it as it is, so a test that edits records
     * on it before opening the screen calls login rather than open.
     */
    static AccountServer server;
    /**
     * The service from the latest bindEngine call; tests start it again or inspect it after the
     * screen is up.
     */
    static OpenVPNService engine;

    /** Logs `user` in (password user-pass) and opens the status screen once its status has loaded. */
    static ConnectionStatusActivity open(String user, String accountType) {
        server = TestHost.server();
        // login does not replace server, which is why statusFormattingFollowsTheAccountRecord
        // edits the plus record first and then calls login.
        return login(user, accountType);
    }

    static ConnectionStatusActivity login(String user, String accountType) {
        // commit writes synchronously, so the values are stored before the screen is created; for
        // user free the stored password is free-pass.
        TestHost.prefs().edit().putString("APPTYPE", "ACCOUNT").putString("USER", user)
                .putString("PASS", user + "-pass").putString("ACCOUNTTYPE", accountType).commit();
        bindEngine();
        return start();
    }

    /** The engine's service, bound as a device binds the declared service, and not connected. */
    static void bindEngine() {
        // create runs the service's onCreate, and this one instance is kept so onBind below and
        // later test steps all use the same object.
        engine = Robolectric.buildService(OpenVPNService.class).create().get();
        // Maps the OpenVPNService component to this binder, so a bindService call for that
        // component is answered with it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), OpenVPNService.class), engine.onBind(null));
        engine.onStartCommand(new VpnProfile("zpn2.1", "client").buildIntent(engine), 0, 1);
        engine.c().c();
    }

    static ConnectionStatusActivity start() {
        // setup drives the activity through create, start, post-create, resume and visible, so its
        // views exist and are attached to a window.
        ConnectionStatusActivity activity = Robolectric.buildActivity(ConnectionStatusActivity.class).setup().get();
        View content = activity.findViewById(android.R.id.content);
        // Tests read status texts right after start returns, so this poll must finish before
        // returning.
        TestHost.until(() -> !ApiClient.isLoadingPanelVisible(content));
        return activity;
    }

    /** Clicks the view showing `text` under `root`. */
    static void click(View root, String text) {
        // performClick returns false when no click listener handled the view; the label is the
        // assertion message, so a failure names it, and a null from find throws here instead.
        assertTrue(text, find(root, text).performClick());
        // Runs work the click posted to the main looper before the caller checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search in child order, root included, returning the first TextView whose text
     * equals the label exactly; null when nothing matches.
     */
    static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        // The cast means the id must name a TextView or a subclass such as Switch; an id not on
        // screen gives null and throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown yet in this test, so callers can poll until a
        // message appears.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    static Intent nextStarted(Activity activity) {
        // Each call takes one started intent off the queue, so consecutive calls return intents in
        // launch order and null once none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The drawer slides in as the screen is drawn, frame by frame. */
    static void assertDrawerOpens(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        // Needs a laid-out decor view, since a zero width or height makes createBitmap throw; the
        // one bitmap is reused for every frame.
        Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        TestHost.until(() -> {
            // Drawing the decor view on each poll lets the drawer's slide animation advance until
            // it reports open.
            screen.draw(new Canvas(frame));
            return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(
                    activity.findViewById(R.id.list_slidermenu));
        });
    }

    @Test
    public void drawerOpensScreensAndBackReturnsHomeThenLauncher() {
        ConnectionStatusActivity activity = open("free", "Free");
        ListView drawer = activity.findViewById(R.id.list_slidermenu);
        // Position 0 is the header row, showing the logged-in user name.
        View header = drawer.getAdapter().getView(0, null, drawer);
        assertEquals("free", ((TextView) header.findViewById(R.id.menu_username)).getText().toString());
        // The header view is passed back as the recycled view for position 1, so the adapter must
        // reset visibilities: the user block hidden and the menu block shown.
        View recycled = drawer.getAdapter().getView(1, header, drawer);
        assertEquals(View.GONE, recycled.findViewById(R.id.user_layout).getVisibility());
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.menu_layout).getVisibility());

        // The Menu label in the home fragment opens the drawer.
        click(activity.homeFragment.rootView, "Menu");
        assertDrawerOpens(activity);
        // Position 2 shows the fragment tagged 2 and hides home; the idle lets the fragment
        // transaction run before the checks.
        drawer.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentByTag("2").isVisible());
        assertFalse(activity.homeFragment.isVisible());

        drawer.performItemClick(null, 3, 3);
        // Position 3 starts a chooser whose wrapped intent is the support mail, with the account
        // name in parentheses in its subject.
        Intent mail = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Examplenet Android Support (free)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Position 4 starts an intent whose data is the terms of service URL.
        drawer.performItemClick(null, 4, 4);
        assertEquals("https://examplenet.example/terms-of-service", nextStarted(activity).getDataString());

        // Back from a drawer screen returns to the home fragment instead of leaving the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.homeFragment.isVisible());
        assertFalse(activity.getFragmentManager().findFragmentByTag("2").isVisible());
        // Waits for the home fragment's loading panel to be hidden before the next key event.
        TestHost.until(() -> !ApiClient.isLoadingPanelVisible(activity.homeFragment.rootView));
        // The menu key opens the drawer as the Menu label does.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertDrawerOpens(activity);
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawers();
        // With home showing and the drawer closed, back starts an intent in the home category,
        // which sends the user to the launcher.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(nextStarted(activity).hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void logoutClearsPasswordAndConnectionFlags() {
        ConnectionStatusActivity activity = open("free", "Free");
        // Both flags start as true so the assertion below shows that logout reset them.
        TestHost.prefs().edit().putBoolean("CONNECT", true).putBoolean("CONNECTED", true).commit();
        ((ListView) activity.findViewById(R.id.list_slidermenu)).performItemClick(null, 5, 5);
        // Drawer position 5 logs out; the password is removed rather than blanked, so getString
        // falls back to null.
        assertNull(TestHost.prefs().getString("PASS", null));
        // Defaults of true make a missing flag fail as well, so each flag must be stored as false.
        assertFalse(TestHost.prefs().getBoolean("CONNECT", true) || TestHost.prefs().getBoolean("CONNECTED", true));
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void freeAccountStatusShowsDataLeftCountryAndUpgrade() {
        ConnectionStatusActivity activity = open("free", "Free");
        assertEquals("Free", text(activity, R.id.subscriptionLeftTv));
        // 768 MB left at progress 25 fits a 1024 MB allowance with 256 MB used, as percentOf over
        // those gives 25.
        assertEquals("768.0 MB Left", text(activity, R.id.transferLeftTv));
        assertEquals(25, ((ProgressBar) activity.findViewById(R.id.transferProgress)).getProgress());
        assertEquals("Germany", text(activity, R.id.connectionCountryTv));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.upgradeButtonLayout).getVisibility());
        // The Upgrade label shows the upgrade fragment, tagged 1, which drawer position 1 also
        // opens in UpgradeTest.
        click(activity.findViewById(R.id.upgradeButtonLayout), "Upgrade");
        assertTrue(activity.getFragmentManager().findFragmentByTag("1").isVisible());
    }

    @Test
    public void easyAccountStatusAndVersionFooter() throws Exception {
        server = TestHost.server();
        Activity any = Robolectric.buildActivity(Activity.class).get();
        // Signs up an easy-connect account through the API client, with a bare Activity only as
        // context; the new user name is read from info.username in the JSON reply.
        JSONObject signup = (JSONObject) new JSONParser().parse(new ApiClient(any).sendRequest(new String[] {"easy_signup"}));
        TestHost.prefs().edit().putString("APPTYPE", "EASYCONNECT").putString("ACCOUNTTYPE", "Free")
                .putString("USER", (String) ((Map<?, ?>) signup.get("info")).get("username")).commit();
        // No password is stored for this app type; bindEngine and start then open the screen as
        // login would.
        bindEngine();
        ConnectionStatusActivity activity = start();
        // A new easy account shows the full 1.0 GB, and its IP address row stays hidden.
        assertEquals("1.0 GB Left", text(activity, R.id.transferLeftTv));
        assertEquals(View.GONE, activity.findViewById(R.id.ipAddressLayout).getVisibility());
        ListView drawer = activity.findViewById(R.id.list_slidermenu);
        assertEquals("v2.1", text(activity, R.id.footer_version));
        // Six drawer entries, and no dialog was raised while loading.
        assertEquals(6, drawer.getAdapter().getCount());
        assertNull(latestMessage());

        // A tap on the version footer opens nothing and logs nobody out.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // The drawer must be fully open so the footer is on screen and its window location is
        // real.
        assertDrawerOpens(activity);
        int[] at = new int[2];
        activity.findViewById(R.id.footer_version).getLocationInWindow(at);
        // Down then up at one timestamp, 5 pixels inside the footer's top-left corner, makes a tap
        // delivered through the decor view.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + 5, at[1] + 5, 0));
        // One idle second lets delayed work from the tap run before the checks that nothing
        // started and the screen did not finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(nextStarted(activity));
        assertFalse(activity.isFinishing());

        // A retry on the laid-out screen sends its request: the upgrade split, which hides one of the two, changes no
        // view off the UI thread.
        activity.findViewById(R.id.upgradeInfoLayout).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.upgradeButtonLayout).setVisibility(View.VISIBLE);
        // 536870912 bytes is 512 MB, so after the retry the 1.0 GB allowance shows 512.0 MB left.
        server.account(TestHost.prefs().getString("USER", "")).put("usage", "536870912");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.homeFragment.scheduleStatusRetry();
        TestHost.until(() -> text(activity, R.id.transferLeftTv).equals("512.0 MB Left"));
        // The retry is expected to leave no recorded failure.
        assertEquals(0, activity.homeFragment.failCount);
    }

    @Test
    public void refusedStatusShowsConnectionFailed() {
        // The first open stores the preferences and binds the service; only the password is then
        // changed before a second screen starts.
        open("free", "Free");
        TestHost.prefs().edit().putString("PASS", "wrong").commit();
        start();
        // The refused status request surfaces as this dialog message.
        assertEquals("Connection Failed!", latestMessage());
    }

    /** Days left, data left, Suspended, Premium's Unlimited and "Extend Now", from the server's records. */
    @Test
    public void statusFormattingFollowsTheAccountRecord() {
        server = TestHost.server();
        // spring and autumn are the daylight-saving start and end days used below: tomorrow and
        // 180 days on.
        LocalDate today = LocalDate.now(), spring = today.plusDays(1), autumn = today.plusDays(180);
        server.account("plus").put("endof", today.plusDays(3).toString());
        // 10737418240 bytes is 10 GB, a usage that leads to the no quota text checked below.
        server.account("plus").put("usage", "10737418240");
        // Clocks go forward tomorrow, so the three days to the end date are an hour short.
        TimeZone zone = TimeZone.getDefault();
        // Months are zero-based, hence the minus one; a day-of-week of 0 selects the exact day of
        // the month; 7200000 ms puts both switches at 02:00, with the default one-hour saving.
        TimeZone.setDefault(new SimpleTimeZone(zone.getRawOffset(), "Spring", spring.getMonthValue() - 1,
                spring.getDayOfMonth(), 0, 7200000, autumn.getMonthValue() - 1, autumn.getDayOfMonth(), 0, 7200000));
        ConnectionStatusActivity activity;
        // The screen computes its status inside login, while this zone is in effect; finally
        // restores the old zone even when login throws, so it cannot leak into later tests.
        try {
            activity = login("plus", "Plus");
        } finally {
            TimeZone.setDefault(zone);
        }
        // The count is still 3 days despite the short hour, and a plus account sees Extend Now in
        // place of the upgrade layout.
        assertEquals("3 Days Left", text(activity, R.id.subscriptionLeftTv));
        assertEquals("no quota Left", text(activity, R.id.transferLeftTv));
        assertEquals("Extend Now", text(activity, R.id.upgradeAccountButton));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.upgradeAccountButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.upgradeButtonLayout).getVisibility());

        // server now holds what open took from TestHost, and the plus edit below goes to it.
        activity = open("suspended", "Premium");
        assertEquals("Suspended", text(activity, R.id.subscriptionLeftTv));
        // Suspended is drawn in rgb 255, 90, 60.
        assertEquals(Color.rgb(255, 90, 60), ((TextView) activity.findViewById(R.id.subscriptionLeftTv)).getCurrentTextColor());
        // Premium shows Unlimited data, with no progress bar and no upgrade button.
        assertEquals("Unlimited", text(activity, R.id.transferLeftTv));
        assertEquals(View.GONE, activity.findViewById(R.id.transferProgress).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.upgradeAccountButton).getVisibility());

        // An end date that is not a date fails the status load with the same dialog as a refused
        // request.
        server.account("plus").put("endof", "soon");
        login("plus", "Plus");
        assertEquals("Connection Failed!", latestMessage());
    }

    @Test
    public void percentOfAndByteCounts() {
        // With arguments total then used: 50 of 200 is 25, 250 of 100 is capped at 100, and a
        // total of 0 gives 0 rather than failing.
        assertEquals(25, ConnectionFragment.percentOf("200", "50"));
        assertEquals(100, ConnectionFragment.percentOf("100", "250"));
        assertEquals(0, ConnectionFragment.percentOf("0", "5"));
        ConnectionStatusActivity activity = open("premium", "Premium");
        // 1536 and 5000000 show as 1 KB and 4 MB: 1536 / 1024 is 1.5 and 5000000 / 1048576 is
        // about 4.77, both rounded down.
        activity.homeFragment.a(1536L, 5000000L, 0L, 0L);
        // Runs any update posted to the main thread before the texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 KB", text(activity, R.id.inByteCountTv));
        assertEquals("4 MB", text(activity, R.id.outByteCountTv));
    }

    @Test
    public void connectSwitchSetsConnectThenStopsTheEngine() {
        ConnectionStatusActivity activity = open("premium", "Premium");
        ((Switch) activity.findViewById(R.id.connectVpnButton)).performClick();
        // Turning the switch on stores CONNECT, hands over to MainActivity and finishes this
        // screen.
        assertTrue(TestHost.prefs().getBoolean("CONNECT", false));
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Starting the service again before a new screen opens makes that screen show the switch
        // on.
        engine.onStartCommand(new VpnProfile("zpn2.1", "client").buildIntent(engine), 0, 1);
        activity = start();
        assertTrue(((Switch) activity.findViewById(R.id.connectVpnButton)).isChecked());
        ((Switch) activity.findViewById(R.id.connectVpnButton)).performClick();
        // Switching off clears CONNECT and also sets userDisconnected in the default shared
        // preferences.
        assertFalse(TestHost.prefs().getBoolean("CONNECT", true));
        assertNull(engine.c());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("userDisconnected", false));
    }

    /** The engine went away before the screen paused: its binding is released all the same. */
    @Test
    public void pauseReleasesTheEngineBindingAfterADisconnect() {
        open("premium", "Premium");
        // A second screen is built after open, so its binding is the last entry in the bound
        // connections list.
        ActivityController<ConnectionStatusActivity> screen = Robolectric.buildActivity(ConnectionStatusActivity.class).setup();
        List<ServiceConnection> bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections();
        ServiceConnection binding = bound.get(bound.size() - 1);
        // The service drops before pause, and pause must still unbind that connection.
        binding.onServiceDisconnected(new ComponentName(RuntimeEnvironment.getApplication(), OpenVPNService.class));
        screen.pause();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(binding));
    }

    @Test
    public void engineStateShowsOnTheScreen() {
        // Stored before open so the screen shows this address in its IP row.
        TestHost.prefs().edit().putString("SERVER", "192.0.2.1").commit();
        ConnectionStatusActivity activity = open("premium", "Premium");
        engine.onStartCommand(new VpnProfile("zpn2.1", "client").buildIntent(engine), 0, 1);
        TestHost.until(() -> text(activity, R.id.connectionStatusTv).equals("Connected"));
        // Two idle seconds advance the connected timer to 00:00:02, in hours, minutes and seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("00:00:02", text(activity, R.id.connectedTimeTv));
        assertEquals("192.0.2.1", text(activity, R.id.ipAddressTv));
        assertEquals("0 B", text(activity, R.id.inByteCountTv));
        assertTrue(((Switch) activity.findViewById(R.id.connectVpnButton)).isChecked());
        assertTrue(TestHost.prefs().getBoolean("CONNECTED", false));

        engine.c().c();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the service leaves the connected state, the status text and the switch follow.
        assertEquals("Not connected", text(activity, R.id.connectionStatusTv));
        assertFalse(((Switch) activity.findViewById(R.id.connectVpnButton)).isChecked());

        Intent broken = new VpnProfile("zpn2.1", "client").buildIntent(engine);
        // A config path that does not exist makes the service raise a dialog starting with Problem
        // creating TUN interface.
        engine.onStartCommand(broken.putExtra("de.blinkt.openvpn.CONFIG_FILE", "/nonexistent/android.conf"), 0, 1);
        TestHost.until(() -> latestMessage() != null && latestMessage().startsWith("Problem creating TUN interface"));
    }

    @Test
    public void rateStarsAndShare() {
        ConnectionStatusActivity activity = open("free", "Free");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rateLayout).getVisibility());
        // One star records rateAnswer 0 on the server and hides the rating row.
        activity.findViewById(R.id.rateOneStar).performClick();
        TestHost.until(() -> "0".equals(server.account("free").get("rateAnswer")));
        assertEquals(View.GONE, activity.findViewById(R.id.rateLayout).getVisibility());
        // The negative button of the dialog that follows starts a feedback mail chooser with the
        // user in its subject.
        TestHost.press(AlertDialog.BUTTON_NEGATIVE);
        Intent mail = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ZPN Feedback (free)", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        activity.findViewById(R.id.rateFiveStar).performClick();
        assertEquals("Would you rate it in the store?", latestMessage());
        // Here the negative button records rateAnswer 1 and starts the store page intent.
        TestHost.press(AlertDialog.BUTTON_NEGATIVE);
        TestHost.until(() -> "1".equals(server.account("free").get("rateAnswer")));
        assertEquals("market://details?id=im.zpn", nextStarted(activity).getDataString());

        // Share starts a chooser wrapping a send intent.
        click(activity.findViewById(android.R.id.content), "Share");
        assertEquals(Intent.ACTION_SEND, ((Intent) nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        activity = open("plus", "Plus");
        // A plus account is asked to share as the screen opens; answering records shareAnswer 1
        // and starts a send chooser.
        assertEquals("Would you tell your friends about it?", latestMessage());
        TestHost.press(AlertDialog.BUTTON_NEGATIVE);
        TestHost.until(() -> "1".equals(server.account("plus").get("shareAnswer")));
        assertEquals(Intent.ACTION_SEND, ((Intent) nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void freeAccountSeesBannerAndConnectWaitsForInterstitial() {
        // An adI2 of 0 makes the interstitial due at once.
        TestHost.prefs().edit().putString("adBanner", "free-banner").putString("adInterstitial", "free-interstitial")
                .putString("adI2", "0").commit();
        ConnectionStatusActivity activity = open("free", "Free");
        // One idle second lets the banner's posted load set its text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Ad", ((TextView) ((LinearLayout) activity.findViewById(R.id.adView)).getChildAt(0)).getText());

        ((Switch) activity.findViewById(R.id.connectVpnButton)).performClick();
        // CONNECT stays false behind the full loading panel while the interstitial runs, and is
        // set once the ad has been shown.
        assertFalse(TestHost.prefs().getBoolean("CONNECT", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingFullPanel).getVisibility());
        TestHost.until(() -> TestHost.prefs().getBoolean("CONNECT", false));
        // The show time is stored, and later checks measure the adI2 gap from it.
        assertTrue(TestHost.prefs().getLong("interstitialLastShow", 0) > 0);
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    /** An interstitial is due only when more than adI2 seconds have passed since the last one, and only for Free. */
    @Test
    public void interstitialTiming() {
        TestHost.prefs().edit().putString("adInterstitial", "free-interstitial").putString("adI2", "60").commit();
        ConnectionStatusActivity activity = open("free", "Free");
        ConnectionFragment home = activity.homeFragment;
        // Runs main-thread work posted while the screen opened before the timing checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        Time time = new Time();
        time.setToNow();
        // Current time in milliseconds, ignoring daylight saving; the stored last show is placed
        // 30 and then 90 seconds before it.
        long now = time.toMillis(true);
        TestHost.prefs().edit().putLong("interstitialLastShow", now - 30000).commit();
        // 30 seconds is not more than 60, so not due; 90 seconds is, so due; a Premium account
        // gets none even with the 90-second gap.
        assertFalse(home.showInterstitialIfDue(500));
        TestHost.prefs().edit().putLong("interstitialLastShow", now - 90000).commit();
        assertTrue(home.showInterstitialIfDue(500));
        TestHost.prefs().edit().putString("ACCOUNTTYPE", "Premium").commit();
        assertFalse(home.showInterstitialIfDue(500));
    }
}

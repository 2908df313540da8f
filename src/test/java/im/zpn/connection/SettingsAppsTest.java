/*
 * Drives the location list, the settings screen and the app-selection list from the status screen,
 * and checks both the server's stored location and the MyPrefs values each action leaves. Each
 * screen is reached by clicking a row or menu item, idling the main looper, then finding the
 * fragment by tag: "6" for locations, "2" for settings, "7" for apps. Request failures come either
 * from a wrong PASS or from pointing https.proxyPort at a closed port. The proxy port is restored
 * in a finally block so later requests reach the server again.
 */
package im.zpn.connection;

import static im.zpn.connection.StatusScreenTest.click;
import static im.zpn.connection.StatusScreenTest.latestMessage;
import static im.zpn.connection.StatusScreenTest.nextStarted;
import static im.zpn.connection.StatusScreenTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import app.vpn.ConnectionStatusActivity;
import app.vpn.MainActivity;
import app.vpn.R;
import app.vpn.TestHost;
import im.zpn.network.ApiClient;

import java.net.ServerSocket;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Locations, settings and the apps list, reached from the status screen.
 */
@RunWith(RobolectricTestRunner.class)
public final class SettingsAppsTest {
    /** Opens the location list from the country row and waits for its rows. */
    private static ListView locations(ConnectionStatusActivity activity) {
        ((View) activity.findViewById(R.id.connectionCountryTv).getParent()).performClick();
        // Idling runs the fragment transaction the click queued, so the lookup by tag "6" finds
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
        LocationFragment screen = (LocationFragment) activity.getFragmentManager().findFragmentByTag("6");
        // The wait ends once loading clears, whether the fetch succeeded or failed, as the
        // wrong-password case relies on.
        TestHost.until(() -> !screen.loading);
        return screen.locationList;
    }

    private static String row(ListView list, int position, int id) {
        // A fresh row view is built from the adapter rather than read from on-screen children, so
        // any position can be checked.
        View row = list.getAdapter().getView(position, null, list);
        TextView text = row.findViewById(id);
        // A hidden label counts as empty. For example, row 1 has no premium title shown and yields
        // "".
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    private static View settings(ConnectionStatusActivity activity) {
        ((ListView) activity.findViewById(R.id.list_slidermenu)).performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentByTag("2").getView();
    }

    @Test
    public void freeAccountChangesToAFreeLocationAndReconnects() throws Exception {
        ConnectionStatusActivity activity = open("free", "Free");
        // CONNECTED is set so the test can check that a location change clears it and asks for a
        // reconnect.
        TestHost.prefs().edit().putBoolean("CONNECTED", true).commit();
        ListView list = locations(activity);
        // Four rows for this account: Auto at 0, a plain location at 1, Premium at 2 and P2P at 3.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Auto", row(list, 0, R.id.location_title));
        assertEquals("Premium", row(list, 2, R.id.premium_title));
        assertEquals("P2P", row(list, 3, R.id.p2p_title));
        assertEquals("", row(list, 1, R.id.premium_title));

        // Without an answer the failure shows and the list comes back for another try.
        String proxyPort = System.getProperty("https.proxyPort");
        // The socket is closed as soon as its free port is read, so nothing listens there and
        // HTTPS requests through that proxy fail.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            list.performItemClick(null, 1, 1);
            TestHost.until(() -> "Connection Failed!".equals(latestMessage()));
        } finally {
            // The port is restored even if the wait times out, so the following steps and tests
            // reach the server again.
            System.setProperty("https.proxyPort", proxyPort);
        }
        // After the failure the list stays visible, so another location can be chosen.
        assertEquals(View.VISIBLE, list.getVisibility());

        // Row 0 is Auto, which the server stores as location "0".
        list.performItemClick(null, 0, 0);
        TestHost.until(() -> activity.isFinishing());
        assertEquals("0", StatusScreenTest.server.account("free").get("location"));
        assertTrue(TestHost.prefs().getBoolean("CONNECT", false));
        assertFalse(TestHost.prefs().getBoolean("CONNECTED", true));
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    /** Premium locations: refused to Free by the app, open to Premium; server refusals are shown. */
    @Test
    public void premiumLocationsOnlyForPaidAccounts() {
        ConnectionStatusActivity free = open("free", "Free");
        // A wrong PASS makes the location fetch fail, shown as "Connection Failed!".
        TestHost.prefs().edit().putString("PASS", "wrong").commit();
        locations(free);
        assertEquals("Connection Failed!", latestMessage());
        TestHost.prefs().edit().putString("PASS", "free-pass").commit();
        // The test goes back from the failed list and waits for the home screen's loading panel to
        // hide before reopening it with the right password.
        click(free.getFragmentManager().findFragmentByTag("6").getView(), "Back");
        TestHost.until(() -> !ApiClient.isLoadingPanelVisible(free.homeFragment.rootView));
        ListView list = locations(free);
        list.performItemClick(null, 2, 2);
        // The Free account is refused by the app itself with this message.
        assertEquals("Premium locations are not available to free accounts!", latestMessage());
        // With ACCOUNTTYPE set to Plus the app lets the P2P choice through. The server still
        // refuses it, so the stored location stays "1".
        TestHost.prefs().edit().putString("ACCOUNTTYPE", "Plus").commit();
        list.performItemClick(null, 3, 3);
        TestHost.until(() -> "Location Change Error!".equals(latestMessage()));
        assertEquals("1", StatusScreenTest.server.account("free").get("location"));

        ConnectionStatusActivity premium = open("premium", "Premium");
        // A Premium account is allowed the P2P row, so the server stores "3" and the activity
        // finishes.
        locations(premium).performItemClick(null, 3, 3);
        TestHost.until(() -> premium.isFinishing());
        assertEquals("3", StatusScreenTest.server.account("premium").get("location"));
    }

    @Test
    public void settingsAreSavedOnChange() {
        View screen = settings(open("premium", "Premium"));
        ((Spinner) screen.findViewById(R.id.connection_type_spinner)).setSelection(1);
        // Selection callbacks are posted, so the preference is read only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("AntiDPI", TestHost.prefs().getString("connectiontype", ""));
        ((Spinner) screen.findViewById(R.id.connection_gw_spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("api", TestHost.prefs().getString("gwtype", ""));
        // Checkbox clicks save at once: battery_save stores screenoff as true, and always_on
        // stores netchangereconnect as false.
        screen.findViewById(R.id.battery_save).performClick();
        assertTrue(TestHost.prefs().getBoolean("screenoff", false));
        screen.findViewById(R.id.always_on).performClick();
        assertFalse(TestHost.prefs().getBoolean("netchangereconnect", true));
    }

    @Test
    public void settingsAreRestoredFromWhatWasStored() {
        // The stored type is the lower-case "antidpi", yet the spinner below still shows the
        // "AntiDPI" entry.
        TestHost.prefs().edit().putString("connectiontype", "antidpi").putString("gwtype", "api")
                .putBoolean("netchangereconnect", false).putBoolean("screenoff", true)
                .putBoolean("notificationshow", false).putBoolean("loadconfig", true).commit();
        View screen = settings(open("premium", "Premium"));
        assertEquals("AntiDPI", ((Spinner) screen.findViewById(R.id.connection_type_spinner)).getSelectedItem());
        assertEquals("api", ((Spinner) screen.findViewById(R.id.connection_gw_spinner)).getSelectedItem());
        assertFalse(((CheckBox) screen.findViewById(R.id.always_on)).isChecked());
        assertTrue(((CheckBox) screen.findViewById(R.id.battery_save)).isChecked());
        assertFalse(((CheckBox) screen.findViewById(R.id.notification_show)).isChecked());
        assertTrue(((CheckBox) screen.findViewById(R.id.load_config)).isChecked());

        // An unrecognised gwtype falls back to the "google" entry when the screen is built on a
        // freshly started status screen.
        TestHost.prefs().edit().putString("gwtype", "unknown").commit();
        screen = settings(StatusScreenTest.start());
        assertEquals("google", ((Spinner) screen.findViewById(R.id.connection_gw_spinner)).getSelectedItem());
    }

    @Test
    public void appsAreChosenAndModeSwitched() {
        ConnectionStatusActivity activity = open("premium", "Premium");
        click(settings(activity), "Select apps");
        Fragment apps = activity.getFragmentManager().findFragmentByTag("7");
        ListView list = apps.getView().findViewById(android.R.id.list);
        // The app list fills after opening, so the test waits until at least one row exists.
        TestHost.until(() -> list.getAdapter().getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);
        // The row's holder tag leads to the checkbox, whose tag holds the value that must now
        // appear in mAllowedAppsVpn.
        String chosen = (String) ((AppViewHolder) row.getTag()).checkBox.getTag();
        Set<String> stored = TestHost.prefs().getStringSet("mAllowedAppsVpn", null);
        assertTrue(stored.contains(chosen));

        TextView label = apps.getView().findViewById(R.id.default_allow_text);
        assertEquals("Use VPN only for selected applications", label.getText().toString());
        ((Switch) apps.getView().findViewById(R.id.default_allow)).performClick();
        assertEquals("Exclude selected applications from VPN", label.getText().toString());
        assertTrue(TestHost.prefs().getBoolean("mAllowedAppsVpnAreDisallowed", false));

        // Back from the apps screen returns to the home fragment.
        click(apps.getView(), "Back");
        assertTrue(activity.homeFragment.isVisible());
    }
}

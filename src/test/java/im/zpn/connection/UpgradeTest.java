/*
 * Checks buying from the upgrade screen for the free user, who is logged in through
 * StatusScreenTest. Each test taps a package's Buy button and watches dialogs, the account record
 * on the server and started activities. Payment is decided by BillingService's static paid flag,
 * which PurchaseActivity reads when created. buy must therefore run that activity with the intent
 * the app started and pass its result back. The flag is reset after each test so a paid run does
 * not carry into the next.
 */
package im.zpn.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static im.zpn.connection.StatusScreenTest.latestMessage;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.vpn.ConnectionStatusActivity;
import app.vpn.R;
import app.vpn.TestHost;
import com.android.vending.billing.BillingService;
import com.android.vending.billing.PurchaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stub.server.AccountServer;

/**
 * Upgrade from the drawer, for a logged-in Free account.
 */
@RunWith(RobolectricTestRunner.class)
public final class UpgradeTest {
    /**
     * The server StatusScreenTest.open used, read after open so it is the one holding the free
     * record.
     */
    private AccountServer server;
    private ConnectionStatusActivity activity;
    private LinearLayout packages;

    @Before
    public void openUpgrade() {
        activity = StatusScreenTest.open("free", "Free");
        server = StatusScreenTest.server;
        ((ListView) activity.findViewById(R.id.list_slidermenu)).performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The idle above lets the fragment transaction finish, so the fragment tagged 1 has a
        // view.
        packages = (LinearLayout) activity.getFragmentManager().findFragmentByTag("1").getView()
                .findViewById(R.id.upgrade_packages);
    }

    @After
    public void unpaid() {
        BillingService.setPaid(false);
    }

    @Test
    public void unpaidPurchaseLeavesAccountFree() {
        // Two package rows, each with its own price and description.
        assertEquals(2, packages.getChildCount());
        assertEquals("$4.99", text(0, R.id.upgrade_price));
        assertEquals("Premium account for 30 days", text(0, R.id.upgrade_description));
        assertEquals("$39.99", text(1, R.id.upgrade_price));

        buy(0);
        TestHost.until(() -> "The purchase was not paid.".equals(latestMessage()));
        // The unpaid purchase leaves the package on the server at Free.
        assertEquals("Free", server.account("free").get("package"));
    }

    @Test
    public void paidPurchaseUpgradesAccountAndReturnsHome() {
        BillingService.setPaid(true);
        buy(1);
        TestHost.until(() -> "Your account has been upgraded!".equals(latestMessage()));
        assertEquals("Premium", server.account("free").get("package"));
        // After the upgrade, the upgrade fragment is hidden again.
        assertTrue(activity.getFragmentManager().findFragmentByTag("1").isHidden());
    }

    @Test
    public void refusedInvoiceStartsNoPurchase() {
        // With a wrong password the invoice request fails, before any purchase screen is started.
        TestHost.prefs().edit().putString("PASS", "wrong").commit();
        packages.getChildAt(0).findViewById(R.id.upgrade_buy).performClick();
        TestHost.until(() -> "Invoice Error!".equals(latestMessage()));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    private String text(int row, int id) {
        return ((TextView) packages.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Taps Buy, runs the purchase screen the app started and hands its result back. */
    private void buy(int row) {
        packages.getChildAt(row).findViewById(R.id.upgrade_buy).performClick();
        // A one-element array, because the lambda below cannot assign a local variable; it keeps
        // the intent the poll found.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        TestHost.until(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        // setup runs onCreate, where the purchase result is set and the activity finishes.
        Activity purchase = Robolectric.buildActivity(PurchaseActivity.class, started[0].intent).setup().get();
        // Delivers the purchase result to the app's onActivityResult, as the platform would.
        shadowOf(activity).receiveResult(started[0].intent, shadowOf(purchase).getResultCode(),
                shadowOf(purchase).getResultIntent());
    }
}

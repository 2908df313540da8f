/*
 * Lists one buy row per product id in the upgrade_products array, with its price and description
 * taken from BillingService's SKU details. A buy click runs NewInvoiceTask, which calls
 * startPurchase with the server's invoice. The purchase screen is started from the host activity.
 * Its result comes to handleActivityResult, which onCreateView registered with
 * ConnectionStatusActivity, and that method runs VerifyPurchaseTask with the stored invoice and
 * the purchase data. The invoice field is the state carried from the start of a purchase to its
 * result.
 */
package im.zpn.connection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.vpn.ConnectionStatusActivity;
import app.vpn.R;
import com.android.vending.billing.BillingService;
import im.zpn.network.ActivityResultHandler;
import im.zpn.network.ApiClient;
import im.zpn.network.SkuDetails;

/**
 * Upgrade menu fragment
 */
public final class UpgradeFragment extends Fragment implements ActivityResultHandler, View.OnClickListener
{
    /**
     * Passed to startActivityForResult and checked in handleActivityResult; results with any other
     * code are ignored here.
     */
    static final int PURCHASE_REQUEST = 1001;

    View rootView;
    SharedPreferences prefs;
    ApiClient apiClient;
    /**
     * Set by startPurchase and read when the result arrives; a second purchase started before the
     * first result replaces it.
     */
    String invoice;

    /**
     * Any exception from building or showing the dialog is ignored.
     */
    void showDialog(String message)
    {
        try
        {
            // rootView is null before onCreateView, so a call then throws here, is swallowed and
            // shows nothing.
            AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
            builder.setTitle("Example VPN");
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        } catch (Exception exception)
        {
        }
    }

    /**
     * Called by NewInvoiceTask with the server's invoice. The result comes back through
     * ConnectionStatusActivity.onActivityResult to handleActivityResult.
     */
    final void startPurchase(String productId, String invoiceId)
    {
        try
        {
            // Stored before the buy intent is built, so it is kept even when getBuyIntent throws.
            invoice = invoiceId;
            Intent intent = BillingService.getBuyIntent(getActivity(), productId, invoiceId);
            getActivity().startActivityForResult(intent, PURCHASE_REQUEST);
        } catch (Exception exception)
        {
            showDialog("Billing Error!");
        }
    }

    @Override
    public final void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != PURCHASE_REQUEST)
            return;
        // The invoice goes in as params[0] and the purchase JSON as params[1], the order
        // VerifyPurchaseTask reads.
        if (resultCode == Activity.RESULT_OK)
            (new VerifyPurchaseTask(this)).execute(new String[]{invoice, data.getStringExtra("INAPP_PURCHASE_DATA")});
        else
            showDialog("The purchase was not paid.");
    }

    /**
     * Buy button of a package row; the row's tag is its product id.
     */
    @Override
    public final void onClick(View view)
    {
        (new NewInvoiceTask(this)).execute(new String[]{(String) view.getTag()});
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
    {
        // apiClient and prefs are read by the invoice and verify tasks, so they must be set before
        // any buy click can run one.
        apiClient = new ApiClient(getActivity());
        rootView = inflater.inflate(R.layout.fragment_upgrade, container, false);
        prefs = rootView.getContext().getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        ((ConnectionStatusActivity) getActivity()).fragmentResultHandler = this;
        // Rows are inflated against this parent with attachToRoot false, so each row is added only
        // by the addView below.
        LinearLayout packages = (LinearLayout) rootView.findViewById(R.id.upgrade_packages);
        try
        {
            // One failing product ends the loop: rows already added stay, the rest are skipped and
            // a single error dialog shows.
            for (String productId : getResources().getStringArray(R.array.upgrade_products))
            {
                SkuDetails details = new SkuDetails("inapp", BillingService.getSkuDetails(productId));
                View row = inflater.inflate(R.layout.upgrade_item, packages, false);
                ((TextView) row.findViewById(R.id.upgrade_price)).setText(details.price);
                ((TextView) row.findViewById(R.id.upgrade_description)).setText(details.description);
                View buy = row.findViewById(R.id.upgrade_buy);
                buy.setTag(productId);
                buy.setOnClickListener(this);
                packages.addView(row);
            }
        } catch (Exception exception)
        {
            // rootView is already set, so this dialog can show.
            showDialog("Billing Error!");
        }
        return rootView;
    }
}

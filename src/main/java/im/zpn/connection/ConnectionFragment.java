/*
 * Hosts the connection screen. onCreateView loads the "MyPrefs" preferences, binds the views and
 * starts a status task chosen by APPTYPE. onResume registers the VPN status callbacks and
 * preference listeners and binds OpenVPNService, and onPause undoes each of these. Callbacks that
 * may arrive off the UI thread are handed to small Runnable classes through runOnUiThread, and
 * those classes read and write this fragment's package-private fields directly. Flipping the
 * switch stores the CONNECT flag and relaunches MainActivity. For Free accounts an interstitial
 * may come first, and connectPending carries the deferred toggle.
 */
package im.zpn.connection;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import app.vpn.MainActivity;
import app.vpn.R;

import im.zpn.network.AdManager;
import im.zpn.network.ApiClient;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Shows the VPN connection state, traffic counters and ads, and drives
 * connecting and disconnecting.
 */
public final class ConnectionFragment extends Fragment implements DialogInterface.OnClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener, de.blinkt.openvpn.core.r, de.blinkt.openvpn.core.v {
    /**
     * Set and cleared by ConnectionServiceConnection; it stays null until the bind completes, so
     * every use checks for null.
     */
    protected OpenVPNService vpnService;
    /**
     * The same instance has to reach both bindService in onResume and unbindService in onPause, so
     * it is created once per fragment.
     */
    private ServiceConnection serviceConnection = new ConnectionServiceConnection(
            this);

    /**
     * Created only for Free accounts, otherwise null; every caller checks it.
     */
    public AdManager adManager;
    /**
     * True from a switch change until toggleConnection runs. resetConnection toggles only while it
     * is set.
     */
    boolean connectPending = false;
    /**
     * The three dialog flags tell onClick which dialog is answering. While any flag is set,
     * showInterstitialIfDue will not schedule an ad; onClick clears all three.
     */
    private boolean rateDialog = false;
    boolean shareDialog = false;
    private boolean feedbackDialog = false;
    /**
     * True between onResume and onPause. InterstitialRunnable abandons the ad when it is false.
     */
    boolean resumed;
    Time time;
    SharedPreferences prefs;
    /**
     * Delay in seconds before the next status refresh or retry; 0 posts them with no delay.
     */
    int delaySeconds = 0;
    ApiClient apiClient;
    String infoText;

    Switch connectSwitch;
    /**
     * Set while code changes the switch, so ConnectCheckedListener skips those changes.
     */
    boolean ignoreCheckChange = false;
    TextView statusText;
    TextView connectedTimeText;
    TextView ipAddressText;
    TextView inByteCountText;
    TextView outByteCountText;
    TextView countryText;
    View rootView;
    /**
     * Status requests that got no answer; the status tasks give up after five.
     */
    int failCount = 0;
    String country;

    /**
     * Returns the second value as a percentage of the first, capped at 100;
     * 0 if the values cannot be parsed or divided.
     */
    static int percentOf(String whole, String part) {
        // The result is part * 100 / whole with integer division. percentOf("200", "50") is 25
        // and percentOf("3", "1") is 33. A zero or unparsable whole throws here and the result
        // becomes 0.
        BigInteger percent;
        try {
            percent = new BigInteger(part);
            percent = percent.multiply(new BigInteger("100"));
            percent = percent.divide(new BigInteger(whole));
        } catch (Exception e) {
            percent = BigInteger.ZERO;
        }
        if (percent.compareTo(new BigInteger("100")) >= 0) {
            percent = new BigInteger("100");
        }
        return Integer.parseInt(percent.toString());
    }

    /**
     * Returns false only when no activity can handle the intent; other exceptions from
     * startActivity propagate.
     */
    private boolean launchIntent(Intent i) {
        boolean launched = false;
        try {
            startActivity(i);
            launched = true;
        } catch (ActivityNotFoundException e) {
        }
        return launched;
    }

    /**
     * Mirrors the timing check in showInterstitialIfDue without the ad-ready, resumed or dialog
     * conditions. Only Free accounts qualify.
     */
    private boolean isInterstitialDue() {
        boolean showAd = false;
        if (prefs.getString("ACCOUNTTYPE", "").equals("Free")) {
            try {
                Time currentTime = new Time();
                currentTime.setToNow();
                // The interval comes from "adI2" in seconds. It is 180 when the value is missing
                // or not a number.
                int showSeconds = 180;
                try {
                    showSeconds = Integer.parseInt(prefs.getString("adI2",
                            "180"));
                } catch (Exception e) {
                    // ignore
                }
                // The stored value is in milliseconds. With a last show 200 s ago and a 180 s
                // interval, 200 > 180 makes it due; exactly 180 s is not due. With nothing stored,
                // 0 is used, so the elapsed time is the whole clock value and the ad is due.
                if (TimeUnit.MILLISECONDS.toSeconds(currentTime
                        .toMillis(true)
                        - prefs.getLong("interstitialLastShow", 0)) > showSeconds) {
                    showAd = true;
                }
            } catch (Exception e) {
                showAd = false;
            }
        }
        return showAd;
    }

    final void toggleConnection() {
        // CONNECT is stored as the opposite of the current CONNECTED state. commit writes
        // synchronously, so the flag is in place before MainActivity is relaunched below.
        if (prefs.getBoolean("CONNECTED", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("CONNECT", false);
            editor.commit();
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("CONNECT", true);
            editor.commit();
        }
        // Each block has its own catch, so the relaunch still runs if this one throws.
        try {
            de.blinkt.openvpn.core.o.b(this.getActivity());
            if (vpnService != null && vpnService.c() != null) {
                vpnService.c().c();
            }
        } catch (Exception e) {

        }
        // Starts a new MainActivity and finishes the current one.
        try {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            startActivity(intent);
            getActivity().finish();
        } catch (Exception e) {

        }
        // Cleared last, so a later resetConnection does not toggle a second time.
        connectPending = false;
    }

    /**
     * The flag is set before the dialog shows so onClick takes the share branch. Its negative
     * button, labelled "Yes", opens the share chooser.
     */
    final void showShareDialog(final String title, final String message) {
        shareDialog = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton("Yes", this);
        builder.setPositiveButton("No, thanks", this);
        builder.show();
    }

    /**
     * Same steps as toggleConnection, but CONNECT and connectPending are left unchanged.
     */
    final void restartVpn() {
        try {
            de.blinkt.openvpn.core.o.b(this.getActivity());
            if (vpnService != null && vpnService.c() != null) {
                vpnService.c().c();
            }
        } catch (Exception e) {

        }
        try {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            startActivity(intent);
            getActivity().finish();
        } catch (Exception e) {

        }
    }

    final void hideUpgradeInfoLater() {
        // Ten seconds later, UpgradeInfoRunnable hides the upgrade notice.
        new Handler().postDelayed(new UpgradeInfoRunnable(this), 10000L);
    }

    /**
     * Repeats the loading and status steps of onCreateView for an existing view. Free accounts
     * also get another interstitial check.
     */
    public final void refresh() {
        updateUi();
        apiClient.showLoadingPanel(rootView);
        @SuppressWarnings("deprecation")
        final ScrollView connectionFragmentScroll = (ScrollView) rootView
                .findViewById(R.id.connectionFragmentScroll);
        connectionFragmentScroll.setVerticalScrollBarEnabled(false);
        // Only "ACCOUNT" uses StatusTask; any other APPTYPE, including an empty one, uses
        // EasyStatusTask.
        if (prefs.getString("APPTYPE", "").equals("ACCOUNT")) {
            StatusTask statusTask = new StatusTask(this);
            statusTask.execute();
        } else {
            EasyStatusTask statusTask = new EasyStatusTask(this);
            statusTask.execute();
        }
        if (prefs.getString("ACCOUNTTYPE", "").equals("Free")) {
            try {
                prepareInterstitial();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * delay is the number of 250 ms polls left before giving up. Once an ad is ready,
     * showInterstitialIfDue decides whether to show it and its result is ignored here. At 0 the
     * full panel is hidden without an ad.
     */
    public final void scheduleConnectCheck(final int delay) {
        if (adManager != null && adManager.isAdReady()) {
            showInterstitialIfDue(500);
        } else {
            if (delay > 0) {
                new Handler().postDelayed(new ConnectCheckRunnable(this, delay),
                        250);
            } else {
                apiClient.hideFullLoadingPanel(rootView);
            }
        }
    }

    /**
     * Only the running totals are shown; the per-update differences are ignored. After the
     * fragment is detached, getActivity fails and the update is dropped.
     */
    @Override
    public final void a(final long inBytes, final long outBytes,
                              final long diffIn, final long diffOut) {
        try {
            getActivity().runOnUiThread(new ByteCountRunnable(this, inBytes, outBytes));
        } catch (Exception e) {

        }
    }

    /**
     * Built from rootView's context. Its OK button does nothing beyond closing the dialog.
     */
    final void showErrorDialog(final String text) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    rootView.getContext());
            builder.setTitle("ZPN Connect");
            builder.setMessage(text);
            builder.setPositiveButton(android.R.string.ok,
                    new EmptyClickListener());
            builder.show();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * status is a string resource id, because StateRunnable passes it to getString; resUUID and
     * msg are not used.
     */
    @Override
    public final void a(String resUUID, String msg, final int status,
                              final de.blinkt.openvpn.core.s level) {
        try {
            getActivity().runOnUiThread(
                    new StateRunnable(this, status,
                            level));
        } catch (Exception e) {
        }
    }

    /**
     * Switches the ad network, hides the full panel, and carries out a toggle only if one is still
     * pending. Callers that clear connectPending first use it to abandon an ad without toggling.
     */
    public final void resetConnection() {
        try {
            if (adManager != null) {
                adManager.switchAdNetwork();
            }
            apiClient.hideFullLoadingPanel(rootView);
            if (connectPending) {
                toggleConnection();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns true only when an interstitial has been scheduled delay ms from now, with the full
     * panel shown meanwhile. Every false path hides the panel. For example, with "adI2" set to
     * "300" and the last ad 240 s ago, 240 > 300 fails and the result is false. The caller then
     * toggles right away.
     */
    public final boolean showInterstitialIfDue(final int delay) {
        boolean premium = true;
        if (prefs.getString("ACCOUNTTYPE", "").equals("Free")) {
            premium = false;
        }
        // Anything other than exactly "Free", including a missing value, counts as premium and
        // never sees an ad.
        if (premium) {
            apiClient.hideFullLoadingPanel(rootView);
        } else {
            try {
                Time currentTime = new Time();
                currentTime.setToNow();

                int showSeconds = 180;
                try {
                    showSeconds = Integer.parseInt(prefs.getString("adI2",
                            "180"));
                } catch (Exception e) {
                    // ignore
                }
                // Ads are held back while any of the three dialogs is open, while the fragment is
                // paused, or until an ad is loaded.
                if (adManager != null && adManager.isAdReady() && resumed
                        && !rateDialog && !shareDialog && !feedbackDialog) {
                    if (TimeUnit.MILLISECONDS.toSeconds(currentTime
                            .toMillis(true)
                            - prefs.getLong("interstitialLastShow", 0)) > showSeconds) {
                        apiClient.showFullLoadingPanel(rootView);
                        new Handler().postDelayed(
                                new InterstitialRunnable(this,
                                        delay), delay);
                        return true;
                    }
                    apiClient.hideFullLoadingPanel(rootView);
                    return false;
                } else {
                    apiClient.hideFullLoadingPanel(rootView);
                }
            } catch (Exception e) {
                // A failure abandons the ad and clears the pending toggle first, so
                // resetConnection does not toggle. The method still returns false, and
                // ConnectCheckedListener then toggles directly.
                connectPending = false;
                resetConnection();
            }
        }
        return false;
    }

    final void showConnectionFailed() {
        showErrorDialog("Connection Failed!");
    }

    /**
     * The loading panel is the fragment's only refresh indicator.
     */
    final void hideRefreshing() {
        apiClient.hideLoadingPanel(rootView);
    }

    /**
     * Runs StatusUpdater on the UI thread, so background callers may call it.
     */
    public final void updateUi() {
        getActivity().runOnUiThread(new StatusUpdater(this));
    }

    final void scheduleStatusRefresh() {
        // delaySeconds is converted to milliseconds; the handler belongs to the thread calling
        // this method.
        new Handler().postDelayed(new StatusRefresher(this), delaySeconds * 1000);
    }

    final void scheduleStatusRetry() {
        // The retry always uses EasyStatusTask, whatever the APPTYPE.
        new Handler().postDelayed(new StatusRetryRunnable(this), delaySeconds * 1000);
    }

    /**
     * Routes each click by the dialog flags. The rate dialog is checked first, then share, and any
     * other dialog using this listener gets the feedback branch. The three RateAppTask codes match
     * those in rateClick.
     */
    @Override
    public final void onClick(final DialogInterface dialog, int which) {
        if (rateDialog) {
            SharedPreferences.Editor editor = prefs.edit();
            // Positive is the "No, thanks" button: it records code "0" and turns off future rate
            // reminders.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                RateAppTask rateApp = new RateAppTask(this);
                rateApp.execute(new String[] { "0" });
                editor.putBoolean("RATEREMIND", false);
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                RateAppTask rateApp = new RateAppTask(this);
                rateApp.execute(new String[] { "1" });
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri
                        .parse("market://details?id=im.zpn"));
                if (!launchIntent(intent)) {
                    Uri address = Uri
                            .parse("https://play.google.com/store/apps/details?id=im.zpn");
                    intent = new Intent(Intent.ACTION_VIEW, address);
                    startActivity(intent);
                }
                editor.putBoolean("RATEREMIND", false);
            } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                RateAppTask rateApp = new RateAppTask(this);
                rateApp.execute(new String[] { "2" });
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                Date date = new Date();
                editor.putBoolean("RATEREMIND", true);
                editor.putString("RATEREMINDDATE", formatter.format(date));
            }
            // One commit covers whichever branch ran.
            editor.commit();
        } else if (shareDialog) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                ShareAppTask shareApp = new ShareAppTask(this);
                shareApp.execute(new String[] { "0" });
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                ShareAppTask shareApp = new ShareAppTask(this);
                shareApp.execute(new String[] { "1" });
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                        "ZPN, best free vpn for android.");
                sendIntent
                        .putExtra(
                                Intent.EXTRA_TEXT,
                                "Unblock websites, secure your internet, protect your privacy.\n"
                                        + "Reliable, fast and free vpn for everyone at \n\n"
                                        + "https://play.google.com/store/apps/details?id=im.zpn");
                startActivity(Intent.createChooser(sendIntent, "Share via"));
            }
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            String user = prefs.getString("USER", "");
            if (prefs.getString("APPTYPE", "").equals("EASYCONNECT")) {
                // EasyConnect user names are cut to their first 12 characters for the subject
                // line.
                user = user.substring(0, 12);
            }
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL,
                    new String[] { "support@vpn-app.example" });
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "ZPN Feedback ("
                    + user + ")");
            // If no email app exists, the feedback is dropped silently.
            try {
                startActivity(Intent.createChooser(emailIntent,
                        "Send feedback to us."));
            } catch (ActivityNotFoundException ex) {
                // no email
            }
        }
        // All flags are reset after any click, which lets interstitials through again and keeps
        // the next dialog from being misrouted.
        rateDialog = false;
        shareDialog = false;
        feedbackDialog = false;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        time = new Time();
        time.set(0);
        // A private "MyPrefs" file holds account and connection state. It is separate from the
        // default preferences used for the connected time.
        prefs = getActivity().getApplicationContext().getSharedPreferences(
                "MyPrefs", Context.MODE_PRIVATE);
        apiClient = new ApiClient(getActivity());
        rootView = inflater.inflate(R.layout.fragment_connection, container,
                false);

        // All views are looked up once here, and the helper Runnables use them directly
        // afterwards.
        connectSwitch = (Switch) rootView.findViewById(R.id.connectVpnButton);
        statusText = (TextView) rootView
                .findViewById(R.id.connectionStatusTv);
        connectedTimeText = (TextView) rootView
                .findViewById(R.id.connectedTimeTv);
        ipAddressText = (TextView) rootView
                .findViewById(R.id.ipAddressTv);
        inByteCountText = (TextView) rootView
                .findViewById(R.id.inByteCountTv);
        outByteCountText = (TextView) rootView
                .findViewById(R.id.outByteCountTv);
        countryText = (TextView) rootView
                .findViewById(R.id.connectionCountryTv);

        // EasyConnect accounts do not show the IP address row.
        if (prefs.getString("APPTYPE", "").equals("EASYCONNECT")) {
            rootView.findViewById(R.id.ipAddressLayout).setVisibility(
                    View.GONE);
        }

        // The listener is attached before updateUi, so a switch change made by StatusUpdater
        // reaches ConnectCheckedListener unless the guard flag is set.
        connectSwitch
                .setOnCheckedChangeListener(new ConnectCheckedListener(this));
        
        updateUi();

        apiClient.showLoadingPanel(rootView);
        @SuppressWarnings("deprecation")
        final ScrollView connectionFragmentScroll = (ScrollView) rootView
                .findViewById(R.id.connectionFragmentScroll);
        connectionFragmentScroll.setVerticalScrollBarEnabled(false);

        if (prefs.getString("ACCOUNTTYPE", "").equals("Free")) {
            try {
                if (!prefs.getString("adBanner", "").isEmpty()) {
                    try {
                        // The post runs on the main looper after this method returns, once
                        // rootView is complete.
                        new Handler().postDelayed(new AdBannerRunnable(this), 50);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }

            // Only Free accounts get an AdManager; all others hide the ad container and keep
            // adManager null.
            adManager = new AdManager(getActivity());
        } else {
            rootView.findViewById(R.id.adView).setVisibility(View.GONE);
        }

        if (prefs.getString("APPTYPE", "").equals("ACCOUNT")) {
            StatusTask statusTask = new StatusTask(this);
            statusTask.execute();
        } else {
            EasyStatusTask statusTask = new EasyStatusTask(this);
            statusTask.execute();
        }

        return rootView;
    }

    @Override
    public final void onPause() {
        // Each unregister step below has its own catch, so one failure does not skip the rest.
        super.onPause();
        resumed = false;
        try {
            VpnStatus.b((de.blinkt.openvpn.core.v) this);
            // Reverses the two registrations made in onResume.
            VpnStatus.b((de.blinkt.openvpn.core.r) this);
        } catch (Exception e) {
        }
        try {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        } catch (Exception e) {
        }
        try {
            // Unbinds what onResume bound, whether or not the service has connected or is still
            // connected.
            getActivity().unbindService(serviceConnection);
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(getActivity()
                            .getApplicationContext());
            sp.unregisterOnSharedPreferenceChangeListener(this);
        } catch (Exception e) {
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Set before anything else, so ads scheduled from here on see the fragment as resumed.
        resumed = true;
        try {
            VpnStatus.a((de.blinkt.openvpn.core.v) this);
            VpnStatus.a((de.blinkt.openvpn.core.r) this);
        } catch (Exception e) {
        }
        try {
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(getActivity()
                            .getApplicationContext());
            // Listening on the default preferences is what delivers connected-time changes to
            // ConnectedTimeRunnable.
            sp.registerOnSharedPreferenceChangeListener(this);
        } catch (Exception e) {
        }
        try {
            final Intent vpnServiceIntent = new Intent(getActivity(),
                    OpenVPNService.class);
            vpnServiceIntent
                    .setAction("de.blinkt.openvpn.START_SERVICE");
            try {
                prefs.registerOnSharedPreferenceChangeListener(this);
            } catch (Exception e) {
            }
            // BIND_AUTO_CREATE starts the service if needed; ConnectionServiceConnection receives
            // the binder later, asynchronously.
            getActivity()
                    .bindService(vpnServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            updateUi();
            if (prefs.getString("ACCOUNTTYPE", "").equals("Free")) {
                prepareInterstitial();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Updates the connected time on the UI thread when its preference changes.
     */
    @Override
    public final void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
            final String key) {
        try {
            // Fires for any key in either registered file; ConnectedTimeRunnable keeps only the
            // connected-time key.
            getActivity().runOnUiThread(new ConnectedTimeRunnable(this, key));
        } catch (Exception e) {

        }
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    /**
     * Handles the rating buttons. One or two stars records code "0", stops reminders and offers
     * the feedback dialog; three to five stars opens the rate dialog. Any other button postpones
     * the reminder. The rating row is hidden in all cases.
     */
    public final void rateClick(final View button) {
        try {
            if (button.getId() == R.id.rateOneStar
                    || button.getId() == R.id.rateTwoStar) {
                RateAppTask rateApp = new RateAppTask(
                        this);
                rateApp.execute(new String[] { "0" });
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("RATEREMIND", false);
                editor.commit();
                // The flag makes onClick treat this dialog's "Yes" as a feedback request.
                feedbackDialog = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity());
                builder.setTitle("Give us feedback");
                builder.setMessage("Would you like to give us a feedback about your issue?");
                builder.setNegativeButton("Yes", this);
                builder.setPositiveButton("No, thanks", this);
                builder.show();
            } else if (button.getId() == R.id.rateThreeStar
                    || button.getId() == R.id.rateFourStar
                    || button.getId() == R.id.rateFiveStar) {
                rateDialog = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity());
                builder.setTitle(rateTitle);
                builder.setMessage(rateMessage);
                builder.setNeutralButton("Ask me later", this);
                builder.setNegativeButton("Yes", this);
                builder.setPositiveButton("No, thanks", this);
                builder.show();
            } else {
                RateAppTask rateApp = new RateAppTask(this);
                rateApp.execute(new String[] { "2" });
                SharedPreferences.Editor editor = prefs.edit();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                Date date = new Date();
                editor.putBoolean("RATEREMIND", true);
                editor.putString("RATEREMINDDATE", formatter.format(date));
                editor.commit();
            }
            getActivity().findViewById(R.id.rateLayout).setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }

    /**
     * Title and message for the rate dialog that rateClick builds.
     */
    String rateTitle;
    String rateMessage;

    /**
     * Shows the full panel, then polls twice at 250 ms for a ready ad through
     * scheduleConnectCheck. If none is ready, the panel is hidden about half a second later.
     */
    final void prepareInterstitial() {
        if (isInterstitialDue()) {
            apiClient.showFullLoadingPanel(rootView);
            int delay = 2;
            scheduleConnectCheck(delay);
        }
    }

}

/*
 * Shows the selectable VPN locations and carries out the user's choice. onCreateView sets up the
 * API client, preferences and list, then starts a list task chosen by the stored APPTYPE:
 * "ACCOUNT" uses the username-and-password tasks, and any other value uses the username-only ones.
 * The tasks write locationIds, freeFlags and the adapter back into this fragment and call
 * setLoading and showDialog on it. A row click goes through changeLocation, which starts the
 * matching change task.
 */
package im.zpn.connection;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.vpn.R;
import im.zpn.network.ApiClient;

import java.util.ArrayList;

/**
 * Locations choose menu fragment
 */
public final class LocationFragment extends Fragment {
    protected static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * Holds the list task started last; refresh cancels it if it is still running before starting
     * another.
     */
    AsyncTask locationTask;
    SharedPreferences prefs;
    View rootView;
    private RelativeLayout loadingPanel;
    ApiClient apiClient;
    ListView locationList;
    /**
     * locationIds and freeFlags are filled by the list tasks in list order, so both are indexed by
     * list position.
     */
    ArrayList locationIds;
    ArrayList freeFlags;
    /**
     * This flag is true while a request is outstanding; LocationItemClickListener ignores taps
     * while it is set.
     */
    boolean loading;

    public final void changeLocation(int position) {
        String locationId = (String) locationIds.get(position);
        Boolean hasPremium = false;
        // Any non-empty account type other than "Free" counts as premium; an empty or missing
        // value does not. For example, type "Free" with a row whose free flag is false leads to
        // the message below.
        String type = prefs.getString("ACCOUNTTYPE", "");

        if (!type.isEmpty() && !type.equals("Free"))
            hasPremium = true;
        if ((Boolean) freeFlags.get(position) || hasPremium) {
            setLoading(true);
            // The same APPTYPE rule as in onCreateView picks the change task, so a list and its
            // change request use the same login mode.
            if (prefs.getString("APPTYPE", "").equals("ACCOUNT"))
                (new ChangeLocationTask(this)).execute(new String[]{locationId});
            else
                (new EasyChangeLocationTask(this)).execute(new String[]{locationId});
            return;
        } else {
            showDialog("Premium locations are not available to free accounts!");
            return;
        }
    }

    void showDialog(String message) {
        // Any failure while building or showing the dialog is swallowed.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
            builder.setTitle("Example VPN");
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, new OkClickListener(this));
            builder.show();
        } catch (Exception exception) {
        }
    }

    public final void refresh() {
        setLoading(true);
        // cancel(true) may interrupt the running request; a new task is started either way.
        if (locationTask.getStatus() == AsyncTask.Status.RUNNING)
            locationTask.cancel(true);
        if (prefs.getString("APPTYPE", "").equals("ACCOUNT")) {
            locationTask = new ListLocationsTask(this);
            locationTask.execute(new String[0]);
        } else {
            locationTask = new EasyListLocationsTask(this);
            locationTask.execute(new String[0]);
        }
    }

    /**
     * Shows or hides the loading panel inside rootView and hides the list while loading, so
     * rootView and locationList must be set before the first call.
     */
    final void setLoading(boolean loading) {
        this.loading = loading;
        if (loading)
            ApiClient.showLoadingPanel(rootView);
        else
            ApiClient.hideLoadingPanel(rootView);
        locationList.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        apiClient = new ApiClient(getActivity());
        rootView = inflater.inflate(R.layout.fragment_location, container, false);
        prefs = rootView.getContext().getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        loadingPanel = (RelativeLayout) rootView.findViewById(R.id.loadingPanel);
        locationList = (ListView) rootView.findViewById(R.id.listLocation);
        // Loading is switched on before the list task starts; that task's onPostExecute switches
        // it off.
        setLoading(true);
        if (prefs.getString("APPTYPE", "").equals("ACCOUNT")) {
            locationTask = new ListLocationsTask(this);
            locationTask.execute(new String[0]);
        } else {
            locationTask = new EasyListLocationsTask(this);
            locationTask.execute(new String[0]);
        }
        return rootView;
    }
}

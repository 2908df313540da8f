/*
 * Lets the user pick applications that are either the only ones routed through the VPN or the ones
 * excluded from it, and keeps that choice in the shared "MyPrefs" file. onCreate loads the mode
 * flag and the stored set of app strings before any view exists. onCreateView then builds the mode
 * switch and the app list, and starts AppListLoader on a separate thread to fill the
 * AppListAdapter. Checkbox changes add or remove entries in allowedApps, and savePrefs writes the
 * mode and the whole set back each time.
 */
package im.zpn.connection;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import app.vpn.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Apps whitelist/blacklist menu fragment
 */
public final class AppsFragment extends Fragment implements
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener
{
    private TextView defaultAllowText;
    private ListView appList;

    AppListAdapter adapter;

    SharedPreferences prefs;

    /**
     * Holds strings taken from checkbox tags. It is filled from preferences in onCreate and
     * written back in full by savePrefs.
     */
    public HashSet allowedApps = new HashSet();
    // true: the selected applications are excluded from the VPN
    public boolean excludeMode = false;

    /**
     * Switches the caption next to the mode switch between its two texts; onResume calls it with
     * the current excludeMode.
     */
    final void updateLabel(boolean isExcluded)
    {
        if (isExcluded)
            defaultAllowText.setText("Exclude selected applications from VPN");
        else
            defaultAllowText.setText("Use VPN only for selected applications");
    }

    public final void savePrefs()
    {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("mAllowedAppsVpnAreDisallowed", excludeMode);
        edit.putStringSet("mAllowedAppsVpn", allowedApps);
        // commit writes synchronously, so the mode and the set are stored together before the
        // handler returns.
        edit.commit();
    }

    @Override
    public final void onCheckedChanged(CompoundButton checkBox, boolean isSelected)
    {
        // The checkbox tag carries the string that identifies the app. The contains checks below
        // skip the write when the set would not change.
        String selected = (String) checkBox.getTag();
        if (isSelected)
        {
            Log.d("openvpn", "adding to allowed apps" + selected);
            if (!allowedApps.contains(selected))
            {
                allowedApps.add(selected);
                savePrefs();
            }
        }
        else
        {
            Log.d("openvpn", "removing from allowed apps" + selected);
            if (allowedApps.contains(selected))
            {
                allowedApps.remove(selected);
                savePrefs();
            }
        }
    }

    @Override
    public final void onClick(View view)
    {
    }

    @Override
    public final void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Uses the same "MyPrefs" file as the other fragments.
        prefs = getActivity().getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        excludeMode = prefs.getBoolean("mAllowedAppsVpnAreDisallowed", false);
        // This is null when nothing has been stored yet, and allowedApps then stays empty. The
        // stored values are copied into the fragment's own set rather than kept by reference.
        Set<String> prefsInputSet = prefs.getStringSet("mAllowedAppsVpn", null);
        if (prefsInputSet != null)
            allowedApps.addAll(prefsInputSet);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle bundle)
    {
        View rootView = layoutInflater.inflate(R.layout.fragment_apps, container, false);
        defaultAllowText = (TextView) rootView.findViewById(R.id.default_allow_text);
        Switch switchAllowDefault = (Switch)rootView.findViewById(R.id.default_allow);
        // The listener is attached before setChecked, so restoring the stored mode can itself
        // reach AllowedSwitchListener when it changes the switch state.
        switchAllowDefault.setOnCheckedChangeListener(new AllowedSwitchListener(this));
        switchAllowDefault.setChecked(excludeMode);
        appList = (ListView) rootView.findViewById(android.R.id.list);
        adapter = new AppListAdapter(this, getActivity());
        appList.setAdapter(adapter);
        appList.setOnItemClickListener(this);
        // The loading container is shown for as long as the adapter reports no items.
        appList.setEmptyView(rootView.findViewById(R.id.loading_container));
        // The app list is loaded off the UI thread; AppListLoader receives this fragment.
        Thread thread = new Thread(new AppListLoader(this));
        thread.start();
        return rootView;
    }

    @Override
    public final void onItemClick(AdapterView adapterview, View view, int position, long id)
    {
        // Each row keeps its AppViewHolder as the view tag, so a tap anywhere on the row toggles
        // that row's checkbox.
        AppViewHolder appViewHolder = (AppViewHolder) view.getTag();
        appViewHolder.checkBox.toggle();
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        updateLabel(excludeMode);
    }
}

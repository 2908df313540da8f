/*
 * Shows the connection settings, four checkboxes and two spinners, and keeps them in the shared
 * "MyPrefs" file. onCreateView restores each control from its stored value and attaches the
 * listener classes. Each listener calls saveSettings, which reads every control and writes all six
 * values at once. Restoring the controls does not trigger a save, because the checkbox listeners
 * react only to clicks and the spinner listeners skip their first selection callback.
 */
package im.zpn.connection;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import app.vpn.R;

/**
 * Settings menu fragment
 */
public final class SettingsFragment extends Fragment
{
    private View rootView;
    SharedPreferences prefs;

    /**
     * Looks up a spinner entry by text, ignoring case, and returns the first matching position. It
     * returns 0 when nothing matches, so an unknown stored value selects the first entry; for
     * example, a stored "openvpn" selects an "OpenVPN" entry.
     */
    private static int findPosition(Spinner spinner, String text)
    {
        int result = 0;
        for (int i = 0; i < spinner.getCount(); i++)
        {
            String comparison = spinner.getItemAtPosition(i).toString();
            if(comparison.equalsIgnoreCase(text))
            {
                result = i;
                break;
            }
        }
        return result;
    }

    public final void saveSettings()
    {
        SharedPreferences.Editor edit;


        // Every call rewrites all six keys from the current controls, whichever control changed.
        edit = prefs.edit();
        CheckBox always_on_checkbox = ((CheckBox) rootView.findViewById(R.id.always_on));
        edit.putBoolean("netchangereconnect", always_on_checkbox.isChecked());
        CheckBox battery_save_checkbox = ((CheckBox) rootView.findViewById(R.id.battery_save));
        edit.putBoolean("screenoff", battery_save_checkbox.isChecked());
        CheckBox notification_show_checkbox = ((CheckBox) rootView.findViewById(R.id.notification_show));
        edit.putBoolean("notificationshow", notification_show_checkbox.isChecked());
        CheckBox load_config_checkbox = ((CheckBox) rootView.findViewById(R.id.load_config));
        edit.putBoolean("loadconfig", load_config_checkbox.isChecked());
        Spinner type_spinner = (Spinner) rootView.findViewById(R.id.connection_type_spinner);
        // Spinner values are stored as the item text, which findPosition matches again the next
        // time the view is created.
        edit.putString("connectiontype", type_spinner.getSelectedItem().toString());
        Spinner spinner2 = (Spinner) rootView.findViewById(R.id.connection_gw_spinner);
        edit.putString("gwtype", spinner2.getSelectedItem().toString());
        // commit writes synchronously, so the stored settings are current once a listener returns.
        edit.commit();
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle bundle)
    {
        rootView = layoutInflater.inflate(R.layout.fragment_settings, container, false);
        prefs = getActivity().getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

        Spinner gwSpinner = (Spinner) rootView.findViewById(R.id.connection_gw_spinner);
        // Listeners are attached before the stored selections are applied; the spinner listeners'
        // first-call check keeps those restorations from saving.
        gwSpinner.setOnItemSelectedListener(new GatewaySpinnerListener(this));

        Spinner typeSpinner = (Spinner) rootView.findViewById(R.id.connection_type_spinner);
        typeSpinner.setOnItemSelectedListener(new TypeSpinnerListener(this));

        // setChecked calls further down are not clicks, so restoring the checkboxes writes
        // nothing. Missing keys default to type "OpenVPN", gateway "google", reconnect on network
        // change and notification on, and config loading and screen-off saving off.
        CheckBox alwaysOn = ((CheckBox) rootView.findViewById(R.id.always_on));
        alwaysOn.setOnClickListener(new AlwaysOnClickListener(this));

        ((CheckBox) rootView.findViewById(R.id.battery_save)).setOnClickListener(new BatterySaveClickListener(this));
        ((CheckBox) rootView.findViewById(R.id.notification_show)).setOnClickListener(new NotificationClickListener(this));
        ((CheckBox) rootView.findViewById(R.id.load_config)).setOnClickListener(new LoadConfigClickListener(this));

        ((Spinner) rootView.findViewById(R.id.connection_type_spinner)).setSelection(findPosition((Spinner) rootView.findViewById(R.id.connection_type_spinner),
                prefs.getString("connectiontype", "OpenVPN")));
        ((Spinner) rootView.findViewById(R.id.connection_gw_spinner)).setSelection(findPosition((Spinner) rootView.findViewById(R.id.connection_gw_spinner),
                prefs.getString("gwtype", "google")));
        ((CheckBox) rootView.findViewById(R.id.always_on)).setChecked(prefs.getBoolean("netchangereconnect",
                true));
        ((CheckBox) rootView.findViewById(R.id.notification_show)).setChecked(prefs.getBoolean("notificationshow",
                true));
        ((CheckBox) rootView.findViewById(R.id.load_config)).setChecked(prefs.getBoolean("loadconfig",
                false));
        ((CheckBox) rootView.findViewById(R.id.battery_save)).setChecked(prefs.getBoolean("screenoff",
                false));
        return rootView;
    }
}

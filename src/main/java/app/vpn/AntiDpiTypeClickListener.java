/*
 * Saves AntiDPI as the connection type in the activity's shared preferences, then tells
 * MainActivity that a connection type was chosen.
 */
package app.vpn;

import android.content.SharedPreferences;
import android.view.View;

final class AntiDpiTypeClickListener implements View.OnClickListener {
    final MainActivity activity;

    AntiDpiTypeClickListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        final SharedPreferences.Editor edit = this.activity.prefs.edit();
        edit.putString("connectiontype", "AntiDPI");
        // commit writes synchronously, so the value is stored before the callback below runs.
        edit.commit();
        MainActivity.onConnectionTypeSelected(this.activity);
    }
}

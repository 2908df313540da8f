/*
 * Saves api as the gateway type in shared preferences with a synchronous commit, then tells
 * MainActivity that a gateway type was chosen.
 */
package app.vpn;

import android.content.SharedPreferences;
import android.view.View;

final class ApiGatewayClickListener implements View.OnClickListener {
    final MainActivity activity;

    ApiGatewayClickListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        final SharedPreferences.Editor edit = this.activity.prefs.edit();
        edit.putString("gwtype", "api");
        edit.commit();
        MainActivity.onGatewayTypeSelected(this.activity);
    }
}

/*
 * Opens ConfigConverter with the IMPORT_PROFILE action for the first Uri passed to execute.
 * Request code 231 lets the activity recognise the result when it comes back.
 */
package app.vpn;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

final class ImportProfileTask extends AsyncTask {
    final MainActivity activity;

    ImportProfileTask(final MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected final Object doInBackground(final Object... array) {
        final Uri uri = ((Uri[]) array)[0];
        final Intent intent = new Intent(this.activity, ConfigConverter.class);
        intent.setAction("de.blinkt.openvpn.IMPORT_PROFILE");
        intent.setData(uri);
        this.activity.startActivityForResult(intent, 231);
        return null;
    }
}

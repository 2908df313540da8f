/*
 * Refreshes the connected-time label when the matching preference changes. It runs on the UI
 * thread, posted from the fragment's preference listener.
 */
package im.zpn.connection;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class ConnectedTimeRunnable implements Runnable {
    private final ConnectionFragment fragment;
    private final String key;

    public ConnectedTimeRunnable(final ConnectionFragment fragment, final String key) {
        this.fragment = fragment;
        this.key = key;
    }

    @Override
    public final void run() {
        try {
            // The listener fires for every changed key in both preference files it watches, so
            // other keys are dropped here.
            if (key.equals("connectedTime")) {
                // Reads from the default preferences, not the fragment's "MyPrefs" file. It shows
                // 00:00:00 until a value has been stored.
                SharedPreferences sp = PreferenceManager
                        .getDefaultSharedPreferences(fragment.getActivity()
                                .getApplicationContext());
                
                fragment.connectedTimeText.setText(sp.getString("connectedTime", "00:00:00"));
            }
        } catch (Exception e) {
        }
    }
}

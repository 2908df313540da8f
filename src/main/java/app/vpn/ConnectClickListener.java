/*
 * Starts a connection from a tap. If ApiClient reports no loading panel for the tapped view, the
 * panel is shown over the activity content and MainActivity starts the connection.
 */
package app.vpn;

import android.view.View;

import im.zpn.network.ApiClient;

final class ConnectClickListener implements View.OnClickListener {
    final MainActivity activity;

    ConnectClickListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        if (!ApiClient.isLoadingPanelVisible(view)) {
            ApiClient.showLoadingPanel
                    (this.activity.getWindow().getDecorView().findViewById(android.R.id.content));
            MainActivity.startConnection(this.activity);
        }
    }
}

/*
 * Passes the list position of a tapped item to the status activity's showFragment, so the item's
 * index, not its row id, picks what is shown.
 */
package app.vpn;

import android.view.View;
import android.widget.AdapterView;

final class ServerItemClickListener implements AdapterView.OnItemClickListener {
    final ConnectionStatusActivity statusActivity;

    ServerItemClickListener(final ConnectionStatusActivity statusActivity) {
        this.statusActivity = statusActivity;
    }

    @Override
    public final void onItemClick(final AdapterView adapterView, final View view, final int n,
                                  final long n2) {
        this.statusActivity.showFragment(n);
    }
}

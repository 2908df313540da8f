/*
 * Forwards a tapped location row's position to LocationFragment.changeLocation, but only while no
 * list or change request is in progress, so repeated taps cannot start overlapping changes.
 */
package im.zpn.connection;

import android.view.View;
import android.widget.AdapterView;

final class LocationItemClickListener
        implements AdapterView.OnItemClickListener
{
    final LocationFragment fragment;

    LocationItemClickListener(LocationFragment fragment)
    {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id)
    {
        if (!fragment.loading)
            fragment.changeLocation(position);
    }
}

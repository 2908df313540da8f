package im.zpn.connection;

import android.view.View;
import android.widget.AdapterView;

final class LocationItemClickListener
        implements android.widget.AdapterView.OnItemClickListener
{
    final LocationFragment fragment;

    LocationItemClickListener(LocationFragment fragmenttabsettings)
    {
        super();
        this.fragment = fragmenttabsettings;
    }

    @Override
    public final void onItemClick(AdapterView adapterview, View view, int i, long l)
    {
        // Taps are ignored while a list or change request is in progress, so a second change
        // cannot start on top of one.
        if (!fragment.loading)
            fragment.changeLocation(i);
    }
}

/*
 * Adapts a list of LocationItem objects to rows of the location list. Each row shows a flag icon,
 * the location name, a premium label and a p2p label. The list given to the constructor is held as
 * passed, and items are addressed by position.
 */
package im.zpn.connection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.vpn.R;

import java.util.ArrayList;

final class LocationAdapter extends BaseAdapter
{
    private ArrayList items;
    private Context context;

    public LocationAdapter(Context context, ArrayList items)
    {
        this.context = context;
        this.items = items;
    }

    @Override
    public final int getCount()
    {
        return items.size();
    }

    @Override
    public final Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position)
    {
        // Item ids are just positions; location choices are resolved through LocationFragment's
        // position-indexed lists.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        // A recycled row is reused as is. A new row is inflated only when none is offered, with no
        // parent attached.
        if (view == null)
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(R.layout.location_list_item, null);
        }

        ImageView icon = (ImageView) view.findViewById(R.id.country_icon);
        TextView title = (TextView) view.findViewById(R.id.location_title);
        TextView ptitle = (TextView) view.findViewById(R.id.premium_title);
        TextView p2ptitle = (TextView) view.findViewById(R.id.p2p_title);
        icon.setImageResource(((LocationItem) items.get(position)).iconRes);
        title.setText(((LocationItem) items.get(position)).name);
        // The premium label shows for non-free locations and the p2p label only for p2p ones. Both
        // are set on every call because a recycled row may still carry the previous item's state.
        ptitle.setVisibility(((LocationItem) items.get(position)).free ? View.GONE : View.VISIBLE);
        p2ptitle.setVisibility(((LocationItem) items.get(position)).p2p ? View.VISIBLE : View.GONE);
        return view;
    }
}

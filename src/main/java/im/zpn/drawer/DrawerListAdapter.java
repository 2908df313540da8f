/*
 * Builds navigation drawer rows from a list of MenuItem objects, inflating one row layout that
 * holds both a menu entry block and a user account block. getView picks the block from the item's
 * loggedIn flag and resets the other block, the background and the minimum height, because
 * ListView hands back recycled rows that may have shown either kind.
 */
package im.zpn.drawer;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.vpn.R;
import im.zpn.model.MenuItem;

import java.util.ArrayList;

public final class DrawerListAdapter extends BaseAdapter
{
    /**
     * Raw list; every element is cast to MenuItem in getView, so an element of any other type
     * throws ClassCastException there.
     */
    private ArrayList items;
    private Context context;

    public DrawerListAdapter(Context c, ArrayList items)
    {
        super();
        this.context = c;
        this.items = items;
    }

    public final int getCount()
    {
        return items.size();
    }

    public final Object getItem(int position)
    {
        return items.get(position);
    }

    public final long getItemId(int position)
    {
        // The position doubles as the id, so ids follow list order rather than the items
        // themselves.
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            // Inflated without a parent, so layout parameters from the row's root element are not
            // resolved against the ListView.
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.drawer_list_item, null);
        }

        View menuLayout = convertView.findViewById(R.id.menu_layout);
        View userLayout = convertView.findViewById(R.id.user_layout);
        // Each MenuItem carries fields for both layouts; only those for the chosen layout are
        // read.
        boolean logged = ((MenuItem) items.get(position)).loggedIn;
        if (logged)
        {
            userLayout.setVisibility(View.VISIBLE);
            menuLayout.setVisibility(View.GONE);

            final DisplayMetrics dm = parent.getResources().getDisplayMetrics();
            final float scale = dm.density;

            TextView tv = (TextView) convertView.findViewById(R.id.menu_username);
            TextView email = (TextView) convertView.findViewById(R.id.menu_email);
            TextView version = (TextView) convertView.findViewById(R.id.menu_version);
            TextView accountType = (TextView) convertView.findViewById(R.id.menu_accounttype);
            tv.setText(((MenuItem) items.get(position)).username);
            email.setText(((MenuItem) items.get(position)).email);
            accountType.setText(((MenuItem) items.get(position)).accountType);
            version.setText(((MenuItem) items.get(position)).version);

            convertView.setBackgroundColor(Color.rgb(26,42,51));
            // Converts 105 dp to pixels, rounding to nearest: at density 2.0 this gives 210.5,
            // cast to 210.
            convertView.setMinimumHeight((int) (105 * scale + 0.5f));
        }
        else
        {
            ImageView img = (ImageView) convertView.findViewById(R.id.menu_icon);
            TextView tv = (TextView) convertView.findViewById(R.id.menu_title);
            img.setImageResource(((MenuItem) items.get(position)).iconResId);
            tv.setText(((MenuItem) items.get(position)).title);
            menuLayout.setVisibility(View.VISIBLE);
            // A recycled view may have shown the user row: its layout, colour and height go.
            userLayout.setVisibility(View.GONE);
            convertView.setBackgroundColor(Color.TRANSPARENT);
            convertView.setMinimumHeight(0);
        }

        return convertView;
    }
}

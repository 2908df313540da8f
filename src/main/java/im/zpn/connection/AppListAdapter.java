package im.zpn.connection;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.vpn.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the installed applications. Each check box carries its app's package name as tag and is
 * checked when that name is in the fragment's allowedApps.
 */
final class AppListAdapter extends BaseAdapter
{
    final AppsFragment fragment;
    private final Context context;
    private final PackageManager packageManager;
    private List apps = new ArrayList();

    AppListAdapter(AppsFragment appsFragment, Context context)
    {
        super();
        this.fragment = appsFragment;
        this.context = context;
        this.packageManager = context.getPackageManager();
    }

    /**
     * Called on the UI thread by AppListLoader with the ApplicationInfo list it read.
     */
    final void setApps(List apps)
    {
        this.apps = apps;
        notifyDataSetChanged();
    }

    @Override
    public final int getCount()
    {
        return apps.size();
    }

    @Override
    public final Object getItem(int position)
    {
        return apps.get(position);
    }

    @Override
    public final long getItemId(int position)
    {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        AppViewHolder holder;
        if (view == null)
        {
            view = LayoutInflater.from(context).inflate(R.layout.app_list_item, parent, false);
            holder = new AppViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.app_icon);
            holder.name = (TextView) view.findViewById(R.id.app_name);
            holder.checkBox = (CheckBox) view.findViewById(R.id.app_selected);
            holder.checkBox.setOnCheckedChangeListener(fragment);
            view.setTag(holder);
        }
        else
            holder = (AppViewHolder) view.getTag();

        ApplicationInfo app = (ApplicationInfo) apps.get(position);
        holder.icon.setImageDrawable(app.loadIcon(packageManager));
        holder.name.setText(app.loadLabel(packageManager));
        // The tag is set before the state, so the change a recycled row reports names this row's
        // app and matches allowedApps already: the fragment then saves nothing.
        holder.checkBox.setTag(app.packageName);
        holder.checkBox.setChecked(fragment.allowedApps.contains(app.packageName));
        return view;
    }
}

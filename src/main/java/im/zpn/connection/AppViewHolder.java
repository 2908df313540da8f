package im.zpn.connection;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one AppListAdapter row, kept as the row's tag.
 */
final class AppViewHolder
{
    ImageView icon;
    TextView name;
    CheckBox checkBox;
}

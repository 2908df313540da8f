/*
 * Saves SettingsFragment's settings when the connection-type spinner's selection changes, ignoring
 * the first selection callback for each adapter.
 */
package im.zpn.connection;

import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

final class TypeSpinnerListener
        implements AdapterView.OnItemSelectedListener
{
    final SettingsFragment fragment;
    protected Adapter adapter;

    TypeSpinnerListener(SettingsFragment fragment)
    {
        super();
        this.fragment = fragment;
        adapter = null;
    }

    @Override
    public final void onItemSelected(AdapterView adapterview, View view, int position, long id)
    {
        // The first callback for a given adapter, such as the one for the selection restored in
        // onCreateView, only records the adapter. Each later selection saves all settings.
        if (adapter != adapterview.getAdapter())
        {
            adapter = adapterview.getAdapter();
        } else
        {
            fragment.saveSettings();
        }
    }

    @Override
    public final void onNothingSelected(AdapterView adapterview)
    {
    }
}

/*
 * Click handler for the load-config checkbox that makes the held SettingsFragment read and store
 * all its settings again.
 */
package im.zpn.connection;

import android.view.View;

final class LoadConfigClickListener
        implements View.OnClickListener
{
    final SettingsFragment fragment;

    LoadConfigClickListener(SettingsFragment fragment)
    {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view)
    {
        fragment.saveSettings();
    }
}

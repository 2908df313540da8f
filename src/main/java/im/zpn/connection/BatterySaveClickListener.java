/*
 * Click handler for the battery-save checkbox that makes the held SettingsFragment read and store
 * all its settings again.
 */
package im.zpn.connection;

import android.view.View;

final class BatterySaveClickListener
        implements View.OnClickListener
{
    final SettingsFragment fragment;

    BatterySaveClickListener(SettingsFragment fragment)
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

package im.zpn.connection;

import android.widget.CompoundButton;

/**
 * The mode switch: checked excludes the selected applications from the VPN, unchecked routes only
 * them through it. Each change updates the caption and saves.
 */
final class AllowedSwitchListener
        implements CompoundButton.OnCheckedChangeListener
{
    final AppsFragment fragment;

    AllowedSwitchListener(AppsFragment appsFragment)
    {
        super();
        this.fragment = appsFragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        fragment.excludeMode = isChecked;
        fragment.updateLabel(isChecked);
        fragment.savePrefs();
    }
}

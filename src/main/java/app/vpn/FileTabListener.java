/*
 * Adds the tab's fragment to the content area on its first selection. After that, it attaches and
 * detaches that same fragment as the tab is selected and unselected, so the fragment instance is
 * kept rather than rebuilt.
 */
package app.vpn;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;

public final class FileTabListener implements ActionBar.TabListener {
    private Fragment fragment;
    /**
     * Stays false until the first selection; add is used only once, because adding an
     * already-added fragment again throws.
     */
    private boolean attached;
    final FilePickerActivity activity;

    public FileTabListener(final FilePickerActivity activity, final Fragment fragment) {
        this.activity = activity;
        this.attached = false;
        this.fragment = fragment;
    }

    @Override
    public final void onTabReselected(final ActionBar.Tab tab,
                                      final FragmentTransaction fragmentTransaction) {
    }

    @Override
    public final void onTabSelected(final ActionBar.Tab tab,
                                    final FragmentTransaction fragmentTransaction) {
        if (!this.attached) {
            fragmentTransaction.add(android.R.id.content, this.fragment);
            this.attached = true;
            return;
        }
        fragmentTransaction.attach(this.fragment);
    }

    @Override
    public final void onTabUnselected(final ActionBar.Tab tab,
                                      final FragmentTransaction fragmentTransaction) {
        fragmentTransaction.detach(this.fragment);
    }
}

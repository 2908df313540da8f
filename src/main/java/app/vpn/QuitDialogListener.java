/*
 * Dialog button listener that finishes the LaunchVPN activity on click, whichever button index is
 * passed.
 */
package app.vpn;

import android.content.DialogInterface;

final class QuitDialogListener implements DialogInterface.OnClickListener {
    final LaunchVPN vpn;

    QuitDialogListener(final LaunchVPN vpn) {
        this.vpn = vpn;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        this.vpn.finish();
    }
}

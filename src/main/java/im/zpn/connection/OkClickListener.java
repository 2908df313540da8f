/*
 * OK handler for LocationFragment's message dialogs. It does nothing, so pressing OK only
 * dismisses the dialog as usual.
 */
package im.zpn.connection;

import android.content.DialogInterface;

final class OkClickListener implements DialogInterface.OnClickListener {
    final LocationFragment fragment;

    OkClickListener(LocationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}

package im.zpn.connection;

import android.content.DialogInterface;

/**
 * The dialog dismisses itself after the button, so nothing needs to happen here.
 */
final class EmptyClickListener implements DialogInterface.OnClickListener {
    public EmptyClickListener() {
    }
    
    public final void onClick(final DialogInterface dialog, final int which) {
        //Empty click listener for empty OK button in errors
    }
}

/*
 * Forwards a tap on the action view to MainActivity, running the prepare step before the handle
 * step on the same activity.
 */
package app.vpn;

import android.view.View;

final class ActionClickListener implements View.OnClickListener {
    final MainActivity activity;

    ActionClickListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        MainActivity.prepareActionClick(this.activity);
        MainActivity.handleActionClick(this.activity);
    }
}

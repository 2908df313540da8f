/*
 * Forwards a tap on the retry control to MainActivity's retry handler for the same activity.
 */
package app.vpn;

import android.view.View;

final class RetryClickListener implements View.OnClickListener {
    final MainActivity activity;

    RetryClickListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        MainActivity.handleRetryClick(this.activity);
    }
}

/*
 * Returns to the main screen by setting the main layout again and then running the activity's
 * resetLayout on it.
 */
package app.vpn;

import android.view.View;

final class BackToMainClickListener implements View.OnClickListener {
    final MainActivity activity;

    BackToMainClickListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        this.activity.setContentView(R.layout.activity_main);
        this.activity.resetLayout();
    }
}

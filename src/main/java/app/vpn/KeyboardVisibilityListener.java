/*
 * Hides the register/login panel while the watched view is more than 100 pixels shorter than its
 * root view and shows it otherwise. This is rechecked on every global layout pass. For example, a
 * root of 1920 and a view of 1200 differ by 720, so the panel is hidden.
 */
package app.vpn;

import android.view.View;
import android.view.ViewTreeObserver;

final class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final MainActivity activity;
    private final View view;

    KeyboardVisibilityListener(final MainActivity activity, final View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void onGlobalLayout() {
        if (this.view.getRootView().getHeight() - this.view.getHeight() > 100) {
            this.activity.findViewById(R.id.registerLoginPanel).setVisibility(View.GONE);
        } else {
            this.activity.findViewById(R.id.registerLoginPanel).setVisibility(View.VISIBLE);
        }
    }
}

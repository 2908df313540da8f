/*
 * Opens the account signup web page with an ACTION_VIEW intent, which Android resolves to an app
 * able to display it, such as a browser.
 */
package app.vpn;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class SignupClickListener implements View.OnClickListener {
    final MainActivity activity;

    SignupClickListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        final Uri signupPage = Uri.parse("https://service.example/account-signup");
        final Intent intent = new Intent(Intent.ACTION_VIEW, signupPage);
        this.activity.startActivity(intent);
    }
}

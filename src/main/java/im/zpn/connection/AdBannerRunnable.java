/*
 * Builds a banner ad at runtime. It makes the adView container visible and creates an AdView with
 * banner size, using the ad unit id stored under "adBanner". It then puts the AdView in the
 * container and requests an ad. onCreateView posts it only for Free accounts whose "adBanner"
 * value is non-empty.
 */
package im.zpn.connection;

import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.vpn.R;

final class AdBannerRunnable implements Runnable {
    private final ConnectionFragment fragment;
    
    public AdBannerRunnable(final ConnectionFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final void run() {
        fragment.rootView.findViewById(R.id.adView).setVisibility(View.VISIBLE);
        LinearLayout layout = (LinearLayout) fragment.rootView
                .findViewById(R.id.adView);
        AdView adView = new AdView(fragment.rootView.getContext());
        adView.setAdUnitId(fragment
                .prefs.getString("adBanner", ""));
        adView.setAdSize(AdSize.BANNER);
        // Index 0 places the banner ahead of any views the container already holds from the
        // layout.
        layout.addView(adView, 0);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
}

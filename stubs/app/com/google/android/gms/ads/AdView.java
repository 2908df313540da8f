// Stand-in for the ad network SDK's banner AdView (com.google.android.gms.ads): no ad network is
// reachable here, so a loaded banner is a plain placeholder text "Ad" of the banner's size, shown
// later on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public final class AdView extends TextView
{
    private String adUnitId;

    public AdView(Context context)
    {
        super(context);
    }

    public final void setAdUnitId(String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    public final void setAdSize(AdSize adSize)
    {
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (adSize.width * density));
        setMinimumHeight((int) (adSize.height * density));
        setGravity(Gravity.CENTER);
    }

    public final void loadAd(AdRequest request)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                setText("Ad");
            }
        });
    }
}

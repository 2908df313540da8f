// Stand-in for the ad network SDK's InterstitialAd (com.google.android.gms.ads): no ad network is
// reachable here, so a requested ad is reported loaded later on the main thread, and showing it
// closes it at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd
{
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;
    private boolean loading;
    private boolean loaded;

    public InterstitialAd(Context context)
    {
    }

    public final void setAdUnitId(String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    public final void setAdListener(AdListener listener)
    {
        this.listener = listener;
    }

    public final void loadAd(AdRequest request)
    {
        loading = true;
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                loading = false;
                loaded = true;
                if (listener != null)
                    listener.onAdLoaded();
            }
        });
    }

    public final boolean isLoaded()
    {
        return loaded;
    }

    public final boolean isLoading()
    {
        return loading;
    }

    /**
     * An ad is shown once; it is closed at once, and a new one must be loaded.
     */
    public final void show()
    {
        if (!loaded)
            return;
        loaded = false;
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (listener != null)
                    listener.onAdClosed();
            }
        });
    }
}

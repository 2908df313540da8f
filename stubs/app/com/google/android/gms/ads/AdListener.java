// Stand-in for the ad network SDK's AdListener (com.google.android.gms.ads): the two events the
// app overrides.
package com.google.android.gms.ads;

public abstract class AdListener
{
    public void onAdClosed()
    {
    }

    public void onAdLoaded()
    {
    }
}

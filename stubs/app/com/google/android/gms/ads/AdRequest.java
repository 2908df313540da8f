// Stand-in for the ad network SDK's AdRequest (com.google.android.gms.ads): no ad network is
// reachable here, so a request carries nothing.
package com.google.android.gms.ads;

public final class AdRequest
{
    private AdRequest()
    {
    }

    public static final class Builder
    {
        public final AdRequest build()
        {
            return new AdRequest();
        }
    }
}

/*
 * Forwards ad events to the home fragment of the activity that owns the AdManager, but only while
 * source 0 is active.
 */
package im.zpn.network;

import com.google.android.gms.ads.AdListener;

import app.vpn.ConnectionStatusActivity;

final class AdManagerListener extends AdListener
{
    final AdManager manager;

    AdManagerListener(AdManager adManager)
    {
        super();
        this.manager = adManager;
    }

    /**
     * Does nothing if the activity is not a ConnectionStatusActivity or its homeFragment is null,
     * because the resulting exception is swallowed.
     */
    public final void onAdClosed()
    {
        try
        {
            if (manager.currentNetwork == 0)
            {
                ((ConnectionStatusActivity) manager.activity).homeFragment.resetConnection();
            }
        }
        catch (Exception ex)
        {
        }
    }

    public final void onAdLoaded()
    {
        try
        {
            if (manager.currentNetwork == 0)
            {
                ((ConnectionStatusActivity) manager.activity).homeFragment.showInterstitialIfDue(1000);
            }
        }
        catch (Exception ex)
        {
        }
    }
}

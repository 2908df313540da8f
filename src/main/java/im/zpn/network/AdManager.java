/*
 * Chooses an interstitial ad source, loads and shows its ad, and keeps its state in the "MyPrefs"
 * shared preferences. The constructor restores the last source used, reads the per-source weights
 * and starts a load. Polling isAdReady tells whether an ad can be shown and moves to another
 * source when nothing is loaded or a load has stalled. showInterstitial displays the ad and
 * records the time. Only source 0 has loading code, and with adNetworkCount at 1 every switch
 * lands on it again.
 */
package im.zpn.network;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Random;

public final class AdManager
{
    public static int adNetworkCount;
    public static int[] adWeights;
    public final String PREFS_NAME = "MyPrefs";
    public InterstitialAd interstitialAd;
    public int currentNetwork;
    Activity activity;
    /**
     * Static but assigned by each constructor, so loadAdWeights reads the preferences of the most
     * recently built AdManager.
     */
    private static SharedPreferences prefs;

    static
    {
        adNetworkCount = 1;
        adWeights = new int[adNetworkCount];
    }

    public AdManager(Activity activity)
    {
        super();
        this.currentNetwork = 0;
        this.activity = activity;
        this.prefs = activity.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.currentNetwork = this.prefs.getInt("lastAdNetwork", -1);
        if (this.currentNetwork == -1)
        {
            this.currentNetwork = this.prefs.getInt("firstAdNetwork", 0);
        }
        // A stored index at or past adNetworkCount is reset to 0; for example, a saved 2 becomes 0
        // when only one source exists.
        if (this.currentNetwork >= adNetworkCount)
        {
            this.currentNetwork = 0;
        }
        loadAdWeights();
        requestInterstitial();
    }

    /**
     * Must run after a constructor has set prefs; before that, each read throws and every weight
     * stays 0.
     */
    public static void loadAdWeights()
    {
        try
        {
            for (int i = 0; i < adNetworkCount; i++)
            {
                try
                {
                    adWeights[i] = prefs.getInt("adWeight" + String.valueOf(i), 0);
                }
                catch (Exception ex)
                {
                    adWeights[i] = 0;
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

    private void requestInterstitial()
    {
        // Seconds since the epoch; isAdReady compares this stored value with the current time to
        // detect a stalled load.
        long ts = (System.currentTimeMillis() / 1000);
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt("lastAdNetwork", currentNetwork);
        editor.putLong("lastAdInit", ts);
        editor.commit();

        if (this.currentNetwork == 0)
        {
            try
            {
                // One ad object is reused across loads; switchAdNetwork clears it so the next call
                // builds a fresh one with the current ad unit id.
                if (this.interstitialAd == null)
                {
                    this.interstitialAd = new InterstitialAd(this.activity);
                    this.interstitialAd.setAdUnitId(this.prefs.getString("adInterstitial", ""));
                    this.interstitialAd.setAdListener(new AdManagerListener(this));
                }
                AdRequest request = new AdRequest.Builder().build();
                this.interstitialAd.loadAd(request);
            }
            catch (Exception ex)
            {
            }
        }
    }

    private boolean isAdLoaded()
    {
        boolean isLoaded = false;
        try
        {
            if (interstitialAd != null && this.interstitialAd.isLoaded())
            {
                isLoaded = true;
            }
        }
        catch (Exception ex)
        {
        }
        return isLoaded;
    }

    private boolean isAdLoading()
    {
        boolean isLoading = false;
        try
        {
            if (interstitialAd != null && this.interstitialAd.isLoading())
            {
                isLoading = true;
            }
        }
        catch (Exception ex)
        {
        }
        return isLoading;
    }

    private boolean showLoadedAd()
    {
        boolean showed = false;
        try
        {
            // A null ad throws here and is reported as false.
            interstitialAd.show();
            showed = true;
        }
        catch (Exception ex)
        {
        }
        return showed;
    }

    public final void switchAdNetwork()
    {
        Random rand = new Random();
        int retries = 100;
        if (this.currentNetwork == 0)
        {
            this.interstitialAd = null;
        }
        while (retries > 0)
        {
            retries--;
            this.currentNetwork = ((this.currentNetwork + 1) % adNetworkCount);
            // nextInt(100) + 1 runs from 1 to 100, so a weight of 30 accepts the step 30 times in
            // 100 and a weight of 0 never accepts it. After 100 rejections the loop keeps
            // whichever source it reached last.
            if (rand.nextInt(100) + 1 <= adWeights[this.currentNetwork])
            {
                break;
            }
        }
        requestInterstitial();
    }

    public final boolean isAdReady()
    {
        boolean isReady = false;
        if (this.currentNetwork == 0 && isAdLoaded())
        {
            isReady = true;
        }
        if (!isReady)
        {
            boolean isLoading = false;

            if (this.currentNetwork == 0 && isAdLoading())
            {
                isLoading = true;
            }
            long ts = (System.currentTimeMillis() / 1000);
            // Switches when nothing is loading, or when the last load began more than 120 seconds
            // ago (121 seconds is enough). A switch restarts the load, but this call still returns
            // false.
            if (!isLoading || ts - this.prefs.getLong("lastAdInit", 0) > 120)
            {
                switchAdNetwork();
            }
        }
        return isReady;
    }

    public final boolean showInterstitial()
    {
        boolean showed = false;
        if (this.currentNetwork == 0)
        {
            showed = showLoadedAd();
        }
        if (showed)
        {
            try
            {
                Time time = new Time();
                time.setToNow();
                SharedPreferences.Editor editor = this.prefs.edit();
                // Stored in milliseconds, unlike lastAdInit, which holds seconds.
                editor.putLong("interstitialLastShow", time.toMillis(true));
                editor.commit();
            }
            catch (Exception ex)
            {
            }
        }
        return showed;
    }
}

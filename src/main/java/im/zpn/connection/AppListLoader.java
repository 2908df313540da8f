package im.zpn.connection;

import android.app.Activity;

import java.util.List;

/**
 * Reads the installed applications on the thread that runs it, then runs again on the UI thread
 * to hand them to the fragment's adapter.
 */
final class AppListLoader implements Runnable
{
    final AppsFragment fragment;
    private final Activity activity;
    private List apps;

    AppListLoader(AppsFragment appsFragment)
    {
        super();
        this.fragment = appsFragment;
        this.activity = appsFragment.getActivity();
    }

    @Override
    public final void run()
    {
        if (apps == null)
        {
            apps = activity.getPackageManager().getInstalledApplications(0);
            activity.runOnUiThread(this);
        }
        else
            fragment.adapter.setApps(apps);
    }
}

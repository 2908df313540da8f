package app.vpn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Imports the profile file named by the intent's data as profile "zpn" plus the app version and
 * returns its UUID; an unreadable file returns RESULT_CANCELED.
 */
public final class ConfigConverter extends Activity {

    /**
     * Bundled assets are named by file:///android_asset/ Uris, which the content resolver can't
     * open; every other Uri goes through it.
     */
    private InputStream open(final Uri uri) throws IOException {
        if ("file".equals(uri.getScheme()) && uri.getPath().startsWith("/android_asset/")) {
            return getAssets().open(uri.getPath().substring("/android_asset/".length()));
        }
        return getContentResolver().openInputStream(uri);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            final InputStream in = open(getIntent().getData());
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            final String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            final VpnProfile profile = new VpnProfile("zpn" + version, out.toString("UTF-8"));
            de.blinkt.openvpn.core.o.a(this).addProfile(profile);
            final Intent result = new Intent();
            result.putExtra("de.blinkt.openvpn.profileUUID", profile.getUuid().toString());
            setResult(RESULT_OK, result);
        } catch (IOException | PackageManager.NameNotFoundException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}

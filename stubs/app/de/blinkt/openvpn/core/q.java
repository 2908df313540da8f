// Stands in for the VPN engine (no tunnel): readies the directory a profile's config is written to.
package de.blinkt.openvpn.core;

import android.content.Context;

import java.io.File;

public final class q {
    private q() {
    }

    /**
     * Returns the engine's working directory, or null when it can't be made.
     */
    public static String a(final Context context) {
        final File dir = context.getCacheDir();
        return (dir.isDirectory() || dir.mkdirs()) ? dir.getPath() : null;
    }
}

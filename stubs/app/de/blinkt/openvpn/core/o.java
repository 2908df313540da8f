// Stands in for the VPN engine (no tunnel): its profile keeper, which keeps each profile in a file
// of the app's private storage, and the user's disconnect mark in the default preferences.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import app.vpn.VpnProfile;

public final class o {
    private final Context context;

    private o(final Context context) {
        this.context = context;
    }

    public static o a(final Context context) {
        return new o(context);
    }

    /**
     * The profile with this UUID, or null when none is kept.
     */
    public static VpnProfile a(final Context context, final String uuid) {
        return read(context, uuid + ".vp");
    }

    /**
     * The profile with this name, or null when none is kept.
     */
    public final VpnProfile a(final String name) {
        for (final String file : this.context.fileList()) {
            if (file.endsWith(".vp")) {
                final VpnProfile profile = read(this.context, file);
                if (profile != null && profile.getName().equals(name)) {
                    return profile;
                }
            }
        }
        return null;
    }

    public final void addProfile(final VpnProfile profile) throws IOException {
        final ObjectOutputStream out = new ObjectOutputStream(this.context.openFileOutput(
                profile.getUuid() + ".vp", Context.MODE_PRIVATE));
        out.writeObject(profile);
        out.close();
    }

    /**
     * Marks that the user disconnected; a start of the engine clears the mark.
     */
    public static void b(final Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("userDisconnected", true).commit();
    }

    private static VpnProfile read(final Context context, final String file) {
        try {
            final ObjectInputStream in = new ObjectInputStream(context.openFileInput(file));
            final VpnProfile profile = (VpnProfile) in.readObject();
            in.close();
            return profile;
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }
}

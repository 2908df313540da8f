// Stands in for the VPN engine (no tunnel): its log and the listeners for state and byte counts.
package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.vpn.R;

public final class VpnStatus {
    private static final List<v> stateListeners = new ArrayList<v>();
    private static final List<r> byteListeners = new ArrayList<r>();
    private static String uuid;
    private static String msg = "";
    private static int resId = R.string.state_noprocess;
    private static s level = s.LEVEL_NOTCONNECTED;
    private static long in;
    private static long out;

    private VpnStatus() {
    }

    /**
     * Adds a state listener and reports the current state to it at once.
     */
    public static void a(final v listener) {
        stateListeners.add(listener);
        listener.a(uuid, msg, resId, level);
    }

    public static void b(final v listener) {
        stateListeners.remove(listener);
    }

    /**
     * Adds a byte-count listener and reports the current counts to it at once.
     */
    public static void a(final r listener) {
        byteListeners.add(listener);
        listener.a(in, out, 0, 0);
    }

    public static void b(final r listener) {
        byteListeners.remove(listener);
    }

    public static void a(final int resId, final Object[] args) {
        Log.i("VpnStatus", resId + " " + Arrays.toString(args));
    }

    public static void b(final String message) {
        Log.e("VpnStatus", message);
    }

    static void updateState(final String uuid, final String msg, final int resId, final s level) {
        VpnStatus.uuid = uuid;
        VpnStatus.msg = msg;
        VpnStatus.resId = resId;
        VpnStatus.level = level;
        for (final v listener : new ArrayList<v>(stateListeners)) {
            listener.a(uuid, msg, resId, level);
        }
    }

    static void updateByteCount(final long in, final long out) {
        final long diffIn = in - VpnStatus.in;
        final long diffOut = out - VpnStatus.out;
        VpnStatus.in = in;
        VpnStatus.out = out;
        for (final r listener : new ArrayList<r>(byteListeners)) {
            listener.a(in, out, diffIn, diffOut);
        }
    }
}

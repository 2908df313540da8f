// Stands in for the VPN engine's service (no tunnel): started with a profile's intent it reads the
// profile's config and reports connecting, then connected, on the main thread; stopping reports
// not connected.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import app.vpn.R;

/**
 * Unlike the engine's service, a VpnService that runs the engine and builds a tunnel, this plain
 * Service only checks that the config file opens; it reports connected at once and starts a
 * per-second timer, or gives the fatal state and stops.
 */
public final class OpenVPNService extends Service {
    private final l binder = new l(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null while no VPN runs.
     */
    private OpenVPNManagement management;
    private String uuid;
    private String configFile;
    private long connectedAt;

    private final Runnable connect = new Runnable() {
        @Override
        public final void run() {
            try {
                new FileInputStream(configFile).close();
            } catch (IOException e) {
                management = null;
                VpnStatus.updateState(uuid, e.getMessage(), R.string.state_fatal,
                        s.LEVEL_NOTCONNECTED);
                stopSelf();
                return;
            }
            VpnStatus.updateState(uuid, "", R.string.state_connected, s.LEVEL_CONNECTED);
            // Byte counts stay at zero, and no traffic is ever counted.
            VpnStatus.updateByteCount(0, 0);
            connectedAt = SystemClock.elapsedRealtime();
            tick.run();
        }
    };

    /**
     * Writes the time connected, as HH:MM:SS, every second while connected.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public final void run() {
            final long seconds = (SystemClock.elapsedRealtime() - connectedAt) / 1000;
            PreferenceManager.getDefaultSharedPreferences(OpenVPNService.this).edit()
                    .putString("connectedTime", String.format(Locale.US, "%02d:%02d:%02d",
                            seconds / 3600, seconds / 60 % 60, seconds % 60)).commit();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public final IBinder onBind(final Intent intent) {
        return this.binder;
    }

    @Override
    public final int onStartCommand(final Intent intent, final int flags, final int startId) {
        this.uuid = intent.getStringExtra("de.blinkt.openvpn.profileUUID");
        this.configFile = intent.getStringExtra("de.blinkt.openvpn.CONFIG_FILE");
        this.management = new OpenVPNManagement(this);
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("userDisconnected", false).commit();
        VpnStatus.updateState(this.uuid, "", R.string.state_connecting, s.LEVEL_CONNECTING);
        this.handler.post(this.connect);
        return START_NOT_STICKY;
    }

    /**
     * The running VPN's management handle, or null when none runs.
     */
    public final OpenVPNManagement c() {
        return this.management;
    }

    final void stop() {
        this.handler.removeCallbacks(this.connect);
        this.handler.removeCallbacks(this.tick);
        this.management = null;
        VpnStatus.updateState(this.uuid, "", R.string.state_noprocess, s.LEVEL_NOTCONNECTED);
        stopSelf();
    }
}

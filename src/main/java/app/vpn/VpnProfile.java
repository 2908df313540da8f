package app.vpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.UUID;

import de.blinkt.openvpn.core.OpenVPNService;

/**
 * A named client profile: the imported config text, kept by the engine's profile keeper under its
 * UUID.
 */
public final class VpnProfile implements Serializable {
    private final UUID uuid;
    private final String name;
    private final String config;

    public VpnProfile(final String name, final String config) {
        this.uuid = UUID.randomUUID();
        this.name = name;
        this.config = config;
    }

    public final UUID getUuid() {
        return this.uuid;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * Writes the config the engine starts from: the profile's text with the server and CA of the
     * last login, plus its extra config when one was stored. Returns null when it can't be written.
     */
    public final Intent buildIntent(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        final StringBuilder conf = new StringBuilder(this.config);
        conf.append("\nremote ").append(prefs.getString("SERVER", "")).append('\n');
        conf.append("<ca>\n").append(prefs.getString("SERVERCERT", "")).append("\n</ca>\n");
        conf.append(prefs.getString("CONFIG", "")).append('\n');
        final File file = new File(context.getCacheDir(), "android.conf");
        try {
            final FileWriter writer = new FileWriter(file);
            writer.write(conf.toString());
            writer.close();
        } catch (IOException e) {
            return null;
        }
        final Intent intent = new Intent(context, OpenVPNService.class);
        intent.putExtra("de.blinkt.openvpn.profileUUID", this.uuid.toString());
        intent.putExtra("de.blinkt.openvpn.CONFIG_FILE", file.getPath());
        return intent;
    }

    /**
     * Starts this profile; nothing starts when its config can't be written.
     */
    public final void connect(final Context context) {
        final Intent intent = buildIntent(context);
        if (intent != null) {
            context.startService(intent);
        }
    }
}

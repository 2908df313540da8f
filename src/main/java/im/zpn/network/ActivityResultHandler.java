package im.zpn.network;

import android.content.Intent;

/**
 * Receives the activity results that ConnectionStatusActivity hands on while the upgrade screen is
 * current.
 */
public interface ActivityResultHandler
{
    void handleActivityResult(int requestCode, int resultCode, Intent data);
}

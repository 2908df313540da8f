/*
 * Defers a connect call: when run, it connects the given VpnProfile using the Context captured at
 * construction.
 */
package app.vpn;

import android.content.Context;

final class ContextRunnable implements Runnable {
    final VpnProfile owner;
    private final Context context;

    ContextRunnable(final VpnProfile owner, final Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final void run() {
        owner.connect(context);
    }
}

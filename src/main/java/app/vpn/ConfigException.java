/*
 * Checked exception that carries a message and the VpnProfile it concerns.
 */
package app.vpn;

final class ConfigException extends Exception {
    final VpnProfile owner;

    public ConfigException(final VpnProfile owner, final String s) {
        super(s);
        this.owner = owner;
    }
}

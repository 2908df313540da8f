/*
 * Holds one location row's display data: name, flag drawable resource, whether it is free and
 * whether it offers p2p.
 */
package im.zpn.connection;

final class LocationItem
{
    String name;
    int iconRes;
    boolean free;
    boolean p2p;

    private Integer id;

    public LocationItem()
    {
    }

    /**
     * Used for username-only listings: always free, no p2p, and icon 0. Integer.valueOf throws for
     * a non-numeric id.
     */
    public LocationItem(String id, String name)
    {
        this.name = name;
        this.id = Integer.valueOf(id);
        this.free = true;
        this.p2p = false;
    }

    public LocationItem(String id, String free, String p2p, String name, int icon)
    {
        this.name = name;
        this.iconRes = icon;
        this.id = Integer.valueOf(id);
        // Only the exact string "1" sets either flag.
        this.free = free.equals("1");
        this.p2p = p2p.equals("1");
    }
}

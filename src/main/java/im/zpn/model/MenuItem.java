/*
 * Holds the data for one drawer row: either a plain menu entry with a title and icon, or a
 * logged-in user entry built by the five-argument constructor.
 */
package im.zpn.model;

public final class MenuItem
{
    public int iconResId;
    public String title;
    public String username = "";
    public String accountType = "";
    public String email = "";
    public String version = "";
    public boolean loggedIn = false;

    private boolean initialized = false;

    public MenuItem() {
    }

    public MenuItem(String title, int icon) {
        this.title = title;
        this.iconResId = icon;
    }

    /**
     * The first argument is stored in username, not title, and loggedIn is set to true.
     */
    public MenuItem(String title, int icon, String accountType, String email, String version) {
        this.loggedIn = true;
        this.username = title;
        this.iconResId = icon;
        this.accountType = accountType;
        this.email = email;
        this.version = version;
    }
}

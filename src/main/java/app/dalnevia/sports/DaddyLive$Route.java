package app.dalnevia.sports;

/**
 * Cached route. address is a stream name or CdnLive link, or null when none was found. at is
 * wall-clock millis and serial the config serial at lookup.
 */
public final class DaddyLive$Route {
    public final String address;
    public final long at;
    public final boolean failed;
    public final long serial;

    public DaddyLive$Route(long at, long serial, String address, boolean failed) {
        this.at = at;
        this.serial = serial;
        this.address = address;
        this.failed = failed;
    }
}

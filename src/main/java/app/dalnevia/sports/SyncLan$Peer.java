package app.dalnevia.sports;

/** One device found nearby: what its hello said, and where it was reached. */
public final class SyncLan$Peer {
    public boolean linked;
    public int port;
    public String address;
    public String form;
    /**
     * Null when hello failed. Nearby is keyed by this id, and byService by the service name.
     */
    public String id;
    public String name;
    public String service;
    public String tag;
}

package app.dalnevia.sports;

import java.util.HashMap;

/** Progress of one CDN index within a reader session. */
public final class PublicEmbedPlaylist$State {
    /**
     * Stream id and epoch joined as "stream:epoch"; null until the first accepted index.
     */
    public String epoch;
    /**
     * Last accepted index sequence and last segment number; both start at -1.
     */
    public long sequence, newest;
    /**
     * Segment number to its id, cc, pts and duration, plus the reverse id-to-number map.
     */
    public HashMap<Long,String> identities;
    public HashMap<String,Long> owners;
}

package app.dalnevia.sports;

import java.util.LinkedHashMap;

/**
 * Sessions by key. Every access must synchronize on the map, since LinkedHashMap is not
 * thread-safe.
 */
public abstract class DaddySession {
    public static final LinkedHashMap<String, DaddySession> sessions = new LinkedHashMap();

    public static DaddySession find(String key) {
        synchronized (sessions) {
            return sessions.get(key);
        }
    }

    public abstract Http$Page read(int i);

}

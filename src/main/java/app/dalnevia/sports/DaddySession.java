/*
 * Keeps a process-wide registry of sessions by key; find reads it under the map's own lock and
 * returns null for unknown keys.
 */
package app.dalnevia.sports;

import java.util.LinkedHashMap;
import java.io.IOException;

public abstract class DaddySession {
    public static final LinkedHashMap<String, DaddySession> sessions = new LinkedHashMap();

    public static DaddySession find(String key) {
        synchronized (sessions) {
            return sessions.get(key);
        }
    }

    public abstract HttpPage read(int i);

    public static abstract class Closed extends IOException {
    }
}

package app.dalnevia.sports;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * Sync state of one named channel: the items seen, the recent delete records and the position
 * reached so far.
 */
public final class SyncState$Channel
{
    public final String name;
    public String household = "", epoch = "", mark = "";
    public long cursor, badSeq;
    public int badTries;
    public boolean fresh = true;
    public final HashMap seen = new HashMap();
    public final LinkedHashMap tombs = new LinkedHashMap();
    public final LinkedHashSet gone = new LinkedHashSet();

    public final HashMap heard = new HashMap();

    /** What seen held before the last restart. */
    public final HashMap before = new HashMap();

    public final HashMap carry = new HashMap();

    public SyncState$Channel(String name)
    {
        this.name = name;
    }

    /** Starts over from the beginning, keeping the items seen so far in before. */
    public final void restart()
    {
        // Copy seen into before ahead of seen.clear() below, or before would receive nothing.
        before.putAll(seen);
        mark = "";
        cursor = 0;
        epoch = "";
        badSeq = 0;
        badTries = 0;
        fresh = true;
        seen.clear();
        tombs.clear();
        heard.clear();
    }

    /** Records a deleted item, keeping only the newest 2000 records. */
    public final void tomb(long seq, String sId)
    {
        // Removing first moves a re-deleted id to the newest end, because put on an existing key
        // keeps its old place in a LinkedHashMap.
        tombs.remove(sId);
        tombs.put(sId, seq);
        // Drops the oldest records, in insertion order, until at most 2000 remain.
        for (Iterator it = tombs.keySet().iterator(); tombs.size() > 2000 && it.hasNext();)
        {
            it.next();
            it.remove();
        }
    }
}

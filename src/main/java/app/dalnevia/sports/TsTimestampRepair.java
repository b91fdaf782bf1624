package app.dalnevia.sports;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps MPEG-TS clocks continuous across the segments of one playback. Qr.scan finds where the
 * clocks and timestamps of a segment sit, Qr.delta compares 33-bit stamps, Qr.apply shifts them.
 */
public final class TsTimestampRepair {

    /** 90 kHz ticks: a jump of more than 30 minutes from the previous segment counts as a restart. */
    public static final long JUMP = 30L * 60 * 90000;

    /** Where one segment's clocks (PCR/OPCR) and timestamps (PTS/DTS) are, as found by Qr.scan. */
    public static final class Scan {
        public final ArrayList<Stamp> stamps = new ArrayList<>();
        public byte[] mapping;
        public HashMap<Integer, Integer> streamTypes = new HashMap<>();
        public int videoPid = -1, audioPid = -1, pmtPid = -1;
        public int program, transportId, videoCount, audioCount;
        public long videoStart, audioStart;
    }

    /** Offset of a 6-byte clock (clock true) or a 5-byte PES timestamp in the segment. */
    public static final class Stamp {
        public final int at;
        public final boolean clock;

        public Stamp(int at, boolean clock) {
            this.at = at;
            this.clock = clock;
        }
    }

    /**
     * Repair state of one playback, shared by its data sources. When a segment's first video
     * stamp jumps far from the previous segment's (an encoder restart behind the same playlist),
     * an offset is chosen so that it follows the previous one by the usual step; later segments
     * keep that offset. A segment seen again keeps the offset it got the first time.
     */
    public static final class Session {
        public long offset;
        public long lastStart = -1;
        public long step = 6 * 90000;
        public final BreakWatch$1 seen = new BreakWatch$1(16, 0.75f, false, 2);

        public synchronized byte[] repair(String uri, byte[] data) {
            Scan scan = Qr.scan(data);
            if (scan == null) return data;
            Long known = (Long) seen.get(uri);
            if (known != null) {
                Qr.apply(data, scan, known);
                return data;
            }
            if (lastStart >= 0) {
                long gap = Qr.delta((scan.videoStart - offset) & 0x1ffffffffL, lastStart);
                if (Math.abs(gap) > JUMP) {
                    // The restarted stream continues one step after the previous segment.
                    offset = Qr.delta(scan.videoStart, (lastStart + step) & 0x1ffffffffL) & 0x1ffffffffL;
                } else if (gap > 0 && gap < 60L * 90000) {
                    step = gap;
                }
            }
            lastStart = (scan.videoStart - offset) & 0x1ffffffffL;
            seen.put(uri, offset);
            Qr.apply(data, scan, offset);
            return data;
        }
    }
}

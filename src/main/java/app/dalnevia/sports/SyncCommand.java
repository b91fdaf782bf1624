/*
 * Carries out the page's sync requests that carry a body, on the sync thread through
 * Sync.onThread, chosen by kind: start a nearby pairing (0), join by code or link (1), remove a
 * device (2), set key sharing (3), rename this device (4) or make an invite code (any other kind).
 * Most kinds end by rereading the store with readKept and, when linked, running a pass, so the
 * returned status matches the server. The invite kind also draws its link as a QR code, placing
 * the modules itself and returning them as an SVG path.
 */
package app.dalnevia.sports;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/** Sync requests from the page that carry a body, picked by kind. */
public final class SyncCommand implements Callable {

    public final int kind;

    public final Sync sync;

    public final JSONObject body;

    public SyncCommand(Sync sync, JSONObject body, int kind) {
        this.kind = kind;
        this.sync = sync;
        this.body = body;
    }

    @Override
    public final Object call() throws Exception {
        switch (kind) {
            case 0: {
    // asks a nearby device to link; the asking runs on its own thread
    SyncLan found = sync.lan;
    String chosen = body.optString("id");
    // A missing shareKeys field gives null rather than false, so no choice can be told apart from
    // an explicit off.
    Boolean share = body.has("shareKeys") ? Boolean.valueOf(body.optBoolean("shareKeys")) : null;
    boolean move = body.optBoolean("move");
    // asking is checked and set under the SyncLan lock, so a second start while one is under way
    // throws instead of starting another.
    synchronized (found) {
        if (found.asking || found.busy()) {
            throw new IllegalStateException(
                    "Another link is under way. Finish that one first.");
        }
        found.asking = true;
    }
    SyncLan.Peer pick = (SyncLan.Peer) found.nearby.get(chosen);
    String personName = pick == null ? "" : pick.name;
    // The session is "a" plus nanoTime; syncPairAnswer and syncPairCancel match it against
    // askingSession to reach this asking.
    String got = "a" + System.nanoTime();
    found.askingSession = got;
    // Both flags are cleared before the thread starts, so an answer from an earlier asking can't
    // carry over.
    found.sure = false;
    found.cancelled = false;
    Thread askers = new Thread(new SyncLan$$ExternalSyntheticLambda4(found, got, pick, personName, share, move), "dalnevia-sync-pair");
    // A daemon thread doesn't keep the process alive, and the page gets the session at once
    // without waiting for the answer.
    askers.setDaemon(true);
    askers.start();
    return SyncApi.fields("session", got);
            }
            case 1: {
    // When both are present, link wins over code, and the telemetry below counts which one was
    // used.
    String code = body.has("link") ? body.optString("link") : body.optString("code");
    // Without move, a device already in a household is refused before any server call.
    if (sync.linked && !body.optBoolean("move")) {
        throw new IllegalStateException(
                "This device is already in a household.");
    }
    try {
        sync.core.join(code, sync.name);
    } catch (IllegalArgumentException bad) {
        throw new Exception("That code isn't right. Codes have 8 letters and numbers.");
    } catch (SyncApi.Refused refused) {
        String why = refused.why;
        if (why.equals("no invite")) {
            throw new Exception("That code isn't right, or it has run out. Make a new one on the other device.");
        }
        if (why.equals("too many devices")) {
            throw new Exception("This household is full.");
        }
        throw new Exception("The server said no. Try again in a moment.");
    }
    Telemetry.count(body.has("link") ? "sync.link.qr" : "sync.link.code");
    // linkedNow hands the new household to the sister apps and clears the removed mark, run syncs
    // at once, and kick puts the next pass at least 20 seconds out.
    sync.linkedNow();
    sync.run();
    sync.kick(20_000L);
    return SyncApi.fields("devices", sync.devices, "moved", body.optBoolean("move"));
            }
            case 2: {
    String dropped = body.getString("id");
    SyncCore core = sync.core;
    SyncStore to = core.state;
    SyncState.Household house = to.household();
    if (house != null) {
        // Removing this device's own id means leaving the household.
        if (dropped.equals(house.device)) {
            core.unlink();
        } else {
            // the removed device gets a fresh rejoin secret and the household a new generation
            String rejoin = Qr.randomHex(32);
            String auth = house.auth();
            JSONObject answer = core.api.call("remove", auth,
                    SyncApi.fields("did", dropped, "rejoin_hash", Qr.textHash(rejoin)));
            house.rejoin = rejoin;
            // Without a gen in the answer the generation steps by one, for example 4 becomes 5.
            house.gen = answer.optInt("gen", house.gen + 1);
            to.save(house);
            JSONObject note = SyncApi.fields("s", rejoin, "g", house.gen);
            SyncCore.House shared = core.house;
            shared.put("r", note);
            // The removed device's entry is keyed "d|" plus its id; it is dropped from the kept
            // house data and noted as gone, and the revision bump makes the change count as new.
            String key = "d|".concat(dropped);
            JSONObject kept = core.state.house();
            kept.remove(key);
            core.state.house(kept);
            core.houseEngine.noteGone(new ArrayList<>(Arrays.asList(key)));
            shared.revision += 1L;
        }
    }
    sync.readKept();
    sync.run();
    // The device list comes fresh from the server, after the pass has sent the removal.
    return SyncApi.fields("devices", sync.core.listDevices());
            }
            case 3: {
    sync.core.setShareKeys(body.optBoolean("on"));
    sync.readKept();
    // The pass runs only when linked; the status is returned either way.
    if (sync.linked) sync.run();
    return sync.status();
            }
            case 4: {
    String tidy = body.optString("name").trim();
    // The check is on the trimmed name, so "   " is refused, and spaces around a name don't count
    // toward the 30.
    if (tidy.isEmpty() || tidy.length() > 30) {
        throw new IllegalArgumentException("Give this device a name (up to 30 letters).");
    }
    SyncStore to = sync.core.state;
    SyncState.Household house = to.household();
    if (house != null) { house.name = tidy; to.save(house); }
    // The name goes to both places because readKept takes the household's name when there is one
    // and the kept "name" otherwise.
    synchronized (sync.state()) { sync.state().keep(sync.state().keep().put("name", tidy)); }
    sync.readKept();
    if (sync.linked) sync.run();
    return sync.status();
            }
            default: {
    String[] made = sync.core.invite(sync.name,
            body.has("shareKeys") ? Boolean.valueOf(body.optBoolean("shareKeys")) : null, true);
    sync.readKept();
    // linked stays false for a household marked alone, so an invite made by a device alone does
    // not go to the sister apps yet.
    if (sync.linked) { sync.linkedNow(); sync.post(new SyncTask(sync, 1)); }
    String code = made[0];
    String link = made[1];
    // Shows the code as two halves, for example "ABCD1234" becomes "ABCD-1234"; the code needs at
    // least 4 characters.
    String typed = code.substring(0, 4) + "-" + code.substring(4);
    // the smallest QR version (1 to 10, byte mode) the link fits in
    byte[] data = link.getBytes(StandardCharsets.UTF_8);
    int ver = 1;
    for (; ver <= 10; ver++) {
        int possible = Qr.DATA[ver - 1] * 8;
        // need counts 4 mode bits, an 8-bit length (16 at version 10) and 8 bits per byte: a
        // 40-byte link needs 4 + 8 + 320 = 332 bits, and the loop stops at the first version whose
        // capacity holds that.
        int need = 4 + (ver < 10 ? 8 : 16) + data.length * 8;
        if (need <= possible) break;
    }
    // The loop leaves ver at 11 when no version fits.
    if (ver > 10) {
        throw new IllegalArgumentException(
                "too long for a QR code here: " + data.length + " bytes");
    }
    // fixed patterns
    int size = ver * 4 + 17;
    // size is ver * 4 + 17, so version 1 is 21 modules across and version 10 is 57.
    boolean[][] modules = new boolean[size][size];
    boolean[][] reserved = new boolean[size][size];
    for (int i = 0; i < size; i++) {
        // Row 6 and column 6 alternate dark and light; the finder squares written next cover their
        // ends.
        Qr.set(modules, reserved, 6, i, i % 2 == 0);
        Qr.set(modules, reserved, i, 6, i % 2 == 0);
    }
    int[][] tops = new int[][] { { 3, 3 }, { size - 4, 3 }, { 3, size - 4 } };
    for (int[] top : tops) {
        for (int dy = -4; dy <= 4; dy++) {
            for (int dx = -4; dx <= 4; dx++) {
                int d = Math.max(Math.abs(dx), Math.abs(dy));
                // Around each of the three corner centres, distances 0, 1 and 3 are dark and 2 and
                // 4 are light.
                Qr.set(modules, reserved, top[0] + dx, top[1] + dy,
                        d != 2 && d != 4);
            }
        }
    }
    // 0 alignment places at version 1, 2 for versions 2 to 6 and 3 for versions 7 to 10.
    int count = ver == 1 ? 0 : ver / 7 + 2;
    // Example at version 7: size 45, count 3, step (28 + 6 + 1) / 4 * 2 = 16, so places are 6, 22
    // and 38.
    int step = count < 2 ? 0
            : (ver * 4 + count * 2 + 1) / (count * 2 - 2) * 2;
    int[] places = new int[count];
    for (int i = 0; i < count; i++) {
        places[i] = i == 0 ? 6 : (size - 7 - (count - 1 - i) * step);
    }
    for (int row = 0; row < count; row++) {
        for (int cell = 0; cell < count; cell++) {
            // The three corners of the grid of places, where a spot would land on a finder, are
            // skipped.
            if (row == 0 && cell == 0 || row == 0 && cell == count - 1
                    || row == count - 1 && cell == 0) {
                continue;
            }
            for (int dy = -2; dy <= 2; dy++) {
                for (int dx = -2; dx <= 2; dx++) {
                    int d = Math.max(Math.abs(dx), Math.abs(dy));
                    // Each spot is 5 by 5: a dark centre, a light ring at distance 1 and a dark
                    // edge.
                    Qr.set(modules, reserved, places[row] + dx,
                            places[cell] + dy, d != 1);
                }
            }
        }
    }
    // Every format spot, two per index, is marked reserved so data placement steps around it; each
    // mask candidate below writes its own number there again.
    Qr.format(modules, 0);
    for (int index = 0; index < 15; index++) {
        int[][] holders = Qr.formatPlaces(size, index);
        for (int j = 0; j < 2; j++) {
            int[] spot = holders[j];
            reserved[spot[1]][spot[0]] = true;
        }
    }
    // The module at column 8, row size - 8 is always dark.
    Qr.set(modules, reserved, 8, size - 8, true);
    if (ver >= 7) {
        int bits = ver;
        // From version 7, 12 bits are computed from the version and placed after it, and the 18
        // bits go into a 3 by 6 block written a second time with row and column swapped.
        for (int i = 0; i < 12; i++) bits = (bits << 1) ^ ((bits >>> 11) * 7973);
        int pattern = (ver << 12) | bits;
        for (int i = 0; i < 18; i++) {
            boolean set = ((pattern >>> i) & 1) != 0;
            int col = size - 11 + i % 3;
            int row = i / 3;
            Qr.set(modules, reserved, col, row, set);
            Qr.set(modules, reserved, row, col, set);
        }
    }
    // data and error correction for it
    int total = Qr.DATA[ver - 1];
    int check = Qr.CHECK[ver - 1];
    int blocks = Qr.BLOCKS[ver - 1];
    byte[] stream = new byte[total];
    // Mode 4 sits above the length field and the byte count fills it: below version 10 that is 12
    // bits, so 40 bytes gives 0100 followed by 00101000.
    long head = (4L << (ver < 10 ? 8 : 16)) | data.length;
    int at = 0;
    for (int bit = (ver < 10 ? 8 : 16) + 3; bit >= 0; bit--, at++) {
        // Bits are packed high bit first: bit number at goes to byte at >> 3 at shift 7 - (at &
        // 7).
        stream[at >> 3] |= ((head >> bit) & 1) << (7 - (at & 7));
    }
    for (byte symbol : data) {
        for (int b = 7; b >= 0; b--, at++) {
            stream[at >> 3] |= ((symbol >> b) & 1) << (7 - (at & 7));
        }
    }
    // Filling starts at the next whole byte and alternates 0xEC and 0x11 up to the data capacity.
    for (int i = (at + 7) >> 3, pad = 0; i < total; i++, pad++) {
        stream[i] = (byte) (pad % 2 == 0 ? 0xEC : 0x11);
    }
    byte[] gen = new byte[check];
    gen[check - 1] = 1;
    // gen is built one root at a time, from a single 1 in its last slot, into the check
    // coefficients each block's remainder is taken against.
    for (int i = 0, root = 1; i < check; i++, root = Qr.times(root, 2)) {
        for (int j = 0; j < check; j++) {
            gen[j] = (byte) Qr.times(gen[j] & 255, root);
            if (j + 1 < check) gen[j] ^= gen[j + 1];
        }
    }
    byte[][] mine = new byte[blocks][];
    byte[][] theirs = new byte[blocks][];
    // offset moves by the previous block's length, read after i has already been incremented.
    for (int i = 0, offset = 0; i < blocks; i++, offset += mine[i - 1].length) {
        // Later blocks take one extra byte when total doesn't split evenly: total 100 in 3 blocks
        // gives 33, 33 and 34.
        int len = total / blocks + (i >= blocks - total % blocks ? 1 : 0);
        mine[i] = Arrays.copyOfRange(stream, offset, offset + len);
        byte[] corrected = new byte[check];
        // Long division byte by byte: the lead byte is shifted out and gen, scaled by it, is
        // folded into the rest, so corrected ends as the block's check bytes.
        for (byte value : mine[i]) {
            int lead = (value ^ corrected[0]) & 255;
            System.arraycopy(corrected, 1, corrected, 0, check - 1);
            corrected[check - 1] = 0;
            for (int j = 0; j < check; j++) {
                corrected[j] ^= Qr.times(gen[j] & 255, lead);
            }
        }
        theirs[i] = corrected;
    }
    byte[] all = new byte[total + blocks * check];
    int k = 0;
    // Bytes are interleaved by position across blocks, and a shorter block is skipped past its
    // end; the check bytes follow, interleaved the same way.
    for (int row = 0; row <= total / blocks; row++) {
        for (int i = 0; i < blocks; i++) {
            if (row < mine[i].length) all[k++] = mine[i][row];
        }
    }
    for (int row = 0; row < check; row++) {
        for (int i = 0; i < blocks; i++) all[k++] = theirs[i][row];
    }
    // zigzag placement
    int n = modules.length;
    int idx = 0;
    // Column pairs run right to left, and column 6 is skipped by moving to 5; since size is odd,
    // the first pair runs bottom-up and each later pair reverses direction.
    for (int right = n - 1; right >= 1; right -= 2) {
        if (right == 6) right = 5;
        for (int vert = 0; vert < n; vert++) {
            for (int c = 0; c < 2; c++) {
                int x = right - c;
                int y = (right + 1 & 2) == 0 ? (n - 1 - vert) : vert;
                // Reserved cells are stepped over, and once every bit is placed the remaining free
                // cells stay light.
                if (!reserved[y][x] && idx < all.length * 8) {
                    modules[y][x] = ((all[idx >>> 3] >>> (7 - (idx & 7))) & 1) != 0;
                    idx++;
                }
            }
        }
    }
    // try all eight masks and keep the best-scoring
    boolean[][] best = null;
    int bestScore = Integer.MAX_VALUE;
    // Each candidate flips only free modules where its mask rule holds; reserved ones keep their
    // value.
    for (int pattern = 0; pattern < 8; pattern++) {
        boolean[][] grid = new boolean[size][];
        for (int y = 0; y < size; y++) {
            grid[y] = modules[y].clone();
            for (int x = 0; x < size; x++) {
                if (reserved[y][x]) continue;
                boolean flip;
                switch (pattern) {
                    case 0: flip = (x + y) % 2 == 0; break;
                    case 1: flip = y % 2 == 0; break;
                    case 2: flip = x % 3 == 0; break;
                    case 3: flip = (x + y) % 3 == 0; break;
                    case 4: flip = (y / 2 + x / 3) % 2 == 0; break;
                    case 5: flip = x * y % 2 + x * y % 3 == 0; break;
                    case 6: flip = (x * y % 2 + x * y % 3) % 2 == 0; break;
                    default: flip = ((x + y) % 2 + x * y % 3) % 2 == 0; break;
                }
                if (flip) grid[y][x] = !grid[y][x];
            }
        }
        Qr.format(grid, pattern);
        // Scoring adds 3 per same-coloured 2 by 2 square, run - 2 per run of five or more, 40 per
        // finder-like pattern with light space beside it, and a balance term for dark against
        // light.
        int score = 0, dark = 0;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                if (grid[y][x]) dark++;
                if (y + 1 < size && x + 1 < size && grid[y][x] == grid[y][x + 1]
                        && grid[y][x] == grid[y + 1][x] && grid[y][x] == grid[y + 1][x + 1]) {
                    score += 3;
                }
            }
            for (int dir = 0; dir < 2; dir++) {
                int run = 1;
                for (int e = 1; e <= size; e++) {
                    if (e < size && Qr.at(grid, dir, y, e)
                            == Qr.at(grid, dir, y, e - 1)) {
                        run++;
                    } else {
                        // A run of 5 adds 3 and a run of 7 adds 5; e reaching size closes the last
                        // run of the line.
                        if (run >= 5) score += run - 2;
                        run = 1;
                    }
                }
                for (int x = 0; x + 6 < size; x++) {
                    if (Qr.at(grid, dir, y, x)
                            && !Qr.at(grid, dir, y, x + 1)
                            && Qr.at(grid, dir, y, x + 2)
                            && Qr.at(grid, dir, y, x + 3)
                            && Qr.at(grid, dir, y, x + 4)
                            && !Qr.at(grid, dir, y, x + 5)
                            && Qr.at(grid, dir, y, x + 6)) {
                        // a finder-like run with four light modules on either side
                        boolean lightBefore = x - 4 >= 0;
                        for (int i = x - 4; lightBefore && i < x; i++) {
                            lightBefore = !Qr.at(grid, dir, y, i);
                        }
                        boolean lightAfter = x + 11 <= size;
                        for (int i = x + 7; lightAfter && i < x + 11; i++) {
                            lightAfter = !Qr.at(grid, dir, y, i);
                        }
                        if (lightBefore || lightAfter) score += 40;
                    }
                }
            }
        }
        // Integer steps: at size 21 (441 modules), 200 dark gives 41 * 10 / 441 = 0, while 250
        // dark gives 590 / 441 = 1, so 10 points.
        score += Math.abs(dark * 2 - size * size) * 10 / (size * size) * 10;
        // A strict less-than keeps the lowest-numbered mask on a tie.
        if (score < bestScore) { bestScore = score; best = grid; }
    }
    // picture
    StringBuilder shape = new StringBuilder();
    for (int y = 0; y < best.length; y++) {
        for (int x = 0; x < best.length; ) {
            if (!best[y][x]) { x++; continue; }
            int right = x;
            while (right < best.length && best[y][right]) right++;
            // Each run of dark modules in a row becomes one 1-high rectangle: dark from x 3 to 6
            // in row 2 gives "M3 2h4v1h-4z".
            shape.append('M').append(x).append(' ').append(y)
                    .append('h').append(right - x).append("v1h-").append(right - x).append('z');
            x = right;
        }
    }
    String art = "<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 " + best.length + " "
            + best.length + "' shape-rendering='crispEdges'><path fill='#0b0904' d='" + shape
            + "'/></svg>";
    // expiresMs of 600000 is ten minutes.
    return SyncApi.fields("code", typed, "qr", art, "expiresMs", 600_000);
            }
        }
    }
}

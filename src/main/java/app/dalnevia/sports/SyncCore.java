package app.dalnevia.sports;

import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.dash.DashSegmentIndex;
import androidx.media3.exoplayer.dash.manifest.RangedUri;
import androidx.media3.extractor.ChunkIndex;

import java.io.IOException;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A household's sync life on this device: creating it and writing invites, joining from a
 *  code or a link, pulling and sending every engine's channel, and leaving. The {@code Sync}
 *  facade reads this core's public fields. */
public final class SyncCore {
  public final SyncStore state, events;
  public final SyncApi api;
  public final House house = new House(this);
  public final SyncEngine houseEngine, appEngine;
  public final List<SyncEngine> engines;
  /** How many devices the household had as of the last pull or device listing. */
  public int devices;
  /** True when the last pass met data it couldn't read or apply. */
  public boolean unreadable;
  /** This device's form, published with its name in the house data. */
  public volatile String form = "";

  public SyncCore(SyncStore state, SyncApi api, SyncPrefs prefs, SyncStore events) {
    this.state = state;
    this.api = api;
    this.events = events;
    houseEngine = new SyncEngine(house, api, state, "sports");
    appEngine = new SyncEngine(prefs, api, state, "sports");
    engines = Arrays.asList(houseEngine, appEngine);
  }

  public static SyncState.Household newDevice(String id, String key, String rejoin, String name) {
    SyncState.Household h = new SyncState.Household();
    h.id = id;
    h.key = key;
    h.rejoin = rejoin;
    h.shareKeys = false;
    h.device = Qr.randomHex(16);
    h.token = Qr.randomHex(32);
    h.name = name;
    return h;
  }

  /** One part of an invite: the payload boxed under a key derived from the secret, with the
   *  hash of the proof the joiner must present for the slot. */
  public static JSONObject part(String slot, JSONObject payload, byte[] secret) throws IOException,
      InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
    // The server keeps only the proof's hash and the box. The joiner presents the proof itself,
    // derived from the same secret.
    return SyncApi.fields("slot", slot, "proof_hash",
        Qr.textHash(Qr.hex(Qr.derive("proof", secret))), "blob",
        Qr.box("dalnevia-invite", payload, Qr.derive("box", secret)));
  }

  /** Drops the stored household and every engine's channel handle and agreement. */
  public final void forget() {
    state.forget();
    for (SyncEngine e : engines) {
      e.log = null;
      e.lookedAt = Long.MIN_VALUE;
      e.agreed.clear();
    }
  }

  /** Creates the household if needed, then writes an invite: always the link's part, and with
   *  solo also a short code's part, stretched under a salt the server deals. Returns the code
   *  and the link. A non-null sendKeys is applied first so the invite carries it. */
  public final String[] invite(String name, Boolean sendKeys, boolean solo) throws IOException,
      InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
      ShortBufferException, JSONException {
    SyncState.Household h = state.household();
    boolean created = h == null;
    if (h == null) {
      h = newDevice(Qr.randomHex(16), Qr.randomHex(32), Qr.randomHex(32), name);
      // Only hashes of the token and the rejoin secret go to the server; the raw values stay in
      // the saved household.
      api.call("create", null, SyncApi.fields("hh", h.id, "did", h.device,
          "token_hash", Qr.textHash(h.token), "rejoin_hash", Qr.textHash(h.rejoin)));
      state.save(h);
    }
    // If alone and the invite isn't solo, the household turns shared. If just created and the
    // invite is solo, it turns alone. Every other case leaves alone as it is.
    if (h.alone ? !solo : created && solo) { // a new household invited solo starts alone; a non-solo invite ends it
      h.alone = !h.alone;
      state.save(h);
    }
    // This applies only when sendKeys differs from either flag. h is read again because
    // setShareKeys saves its own copy.
    if (sendKeys != null && (sendKeys != h.shareKeys || sendKeys != h.sendKeys)) {
      setShareKeys(sendKeys);
      h = state.household();
    }
    // every invite restates the household's current generation
    JSONObject invite = SyncApi.fields("hh", h.id, "key", h.key, "rejoin", h.rejoin,
        "gen", h.gen, "keys", h.shareKeys);
    for (int attempt = 0; ; attempt++) {
      StringBuilder builder = new StringBuilder(8);
      for (int i = 0; i < 8; i++) {
        // The 31-character alphabet leaves out I, L, O, 0 and 1. join filters against the same
        // string, so the two must stay identical. Eight picks give 31^8, about 8.5×10^11 codes.
        builder.append("ABCDEFGHJKMNPQRSTUVWXYZ23456789".charAt(SyncCrypto.Holder.RANDOM.nextInt(31)));
      }
      String code = builder.toString();
      String slot = Qr.randomHex(16);
      byte[] secret = new byte[32];
      SyncCrypto.Holder.RANDOM.nextBytes(secret);
      JSONObject body = SyncApi.fields("qr", part(slot, invite, secret));
      if (solo) { // the code's part, keyed by the code stretched under a dealt salt
        JSONObject deal = api.call("salts", null, new JSONObject());
        // A full deal reuses the first dealt salt. join tries only the first four salts the server
        // deals, so a code is found only while its salt is among them.
        String salt = deal.optBoolean("full")
            ? deal.getJSONArray("salts").getString(0) : Qr.randomHex(16);
        byte[] ck = Qr.stretch(code, salt);
        // The code's slot is the first 32 hex characters of the "slot" derivation of the stretched
        // code. join recomputes it the same way, so both sides must change together.
        body.put("code", part(Qr.hex(Qr.derive("slot", ck)).substring(0, 32), invite, ck)
            .put("salt", salt));
      }
      try {
        api.call("invite", h.auth(), body);
      } catch (SyncApi.Refused e) {
        // Only "taken" is retried, with a fresh code, slot and secret each time. Attempts 0 to 3
        // make four tries, and the fourth refusal is rethrown.
        if (!e.why.equals("taken") || attempt >= 3) throw e;
        continue;
      }
      return new String[]{code, "https://app.example/sync/j#" + slot + "." + Qr.hex(secret)};
    }
  }

  /** Joins from a short code or a link: finds the invite's slot, opens its part and adopts
   *  the household it names. */
  public final void join(String form, String name) throws IOException, GeneralSecurityException, JSONException {
    byte[] secret;
    String slot;
    if (form.startsWith("dalnevia-link://j/") || form.startsWith("https://app.example/sync/j#")) {
      // The offsets are the prefixes' lengths, 18 and 27 characters. Changing either prefix means
      // changing its offset here and the link invite writes.
      String rest = form.substring(form.startsWith("dalnevia-link://j/") ? 18 : 27);
      // The link is 32 hex characters of slot, a dot, then 64 hex characters holding the 32-byte
      // secret. Uppercase hex is rejected.
      if (!rest.matches("[a-f0-9]{32}\\.[a-f0-9]{64}")) throw new IllegalArgumentException("not a link");
      slot = rest.substring(0, 32);
      secret = Qr.unhex(rest.substring(33));
    } else {
      // Codes may arrive lowercase or with dashes and spaces; any other letter or digit rejects it.
      StringBuilder cut = new StringBuilder(8);
      boolean foreign = false;
      // Locale.ROOT keeps upper-casing independent of the device locale. Spaces and dashes are
      // skipped, so "abcd-2345" reads as ABCD2345. A letter or digit outside the alphabet, such as
      // O or 1, rejects the whole input.
      for (char c : form.toUpperCase(Locale.ROOT).toCharArray()) {
        if ("ABCDEFGHJKMNPQRSTUVWXYZ23456789".indexOf(c) >= 0) cut.append(c);
        else if (Character.isLetterOrDigit(c)) { foreign = true; break; }
      }
      String code = !foreign && cut.length() == 8 ? cut.toString() : null;
      if (code == null) throw new IllegalArgumentException("not a code");
      // The code's salt is one of those the server dealt: try up to four of them.
      JSONObject asked = new JSONObject();
      JSONArray salts = api.call("salts", null, asked).getJSONArray("salts");
      // At most four salts are tried. Any refusal other than "no invite" ends the join at once,
      // and an empty salt list goes straight to the 404.
      for (int i = 0; i < Math.min(salts.length(), 4); i++) {
        byte[] k = Qr.stretch(code, salts.getString(i));
        try {
          joined(k, Qr.hex(Qr.derive("slot", k)).substring(0, 32), name);
          return;
        } catch (SyncApi.Refused e) {
          // only a missing invite under this salt moves on to the next one
          if (!e.why.equals("no invite")) throw e;
        }
      }
      throw new SyncApi.Refused(404, "no invite");
    }
    joined(secret, slot, name);
  }

  /** Opens an invite's box under a known secret and adopts the household it names — the tail
   *  every joining path shares. */
  public final void joined(byte[] secret, String slot, String name)
      throws IOException, GeneralSecurityException, JSONException {
    SyncState.Household mine = state.household();
    SyncState.Household h = newDevice("", "", "", name);
    JSONObject resp = api.call("join", null, SyncApi.fields("slot", slot, "proof",
        Qr.hex(Qr.derive("proof", secret)), "did", h.device, "token_hash", Qr.textHash(h.token)));
    // This runs after the server answered the join call. The "dalnevia-invite" label must match the
    // one part() boxes under.
    JSONObject invite = Qr.unbox(Qr.derive("box", secret), resp.getString("blob"), "dalnevia-invite");
    h.id = invite.getString("hh");
    h.key = invite.getString("key");
    h.rejoin = invite.getString("rejoin");
    // A missing "gen" reads as 0 and a missing "keys" as false.
    h.gen = invite.optInt("gen");
    h.shareKeys = invite.optBoolean("keys");
    if (mine != null && mine.id.equals(h.id)) { // same household: drop the fresh device, keep ours
      try {
        api.call("remove", h.auth(), SyncApi.fields("did", h.device));
      } catch (IOException ignored) {}
      return;
    }
    if (mine != null) {
      try {
        api.call("remove", mine.auth(), SyncApi.fields("did", mine.device));
      } catch (IOException ignored) {}
    }
    // forget must run before save, since it drops the stored household. Clearing the engines'
    // channel handles makes the next pass load the new household's channels.
    forget();
    state.save(h);
  }

  /** Drops every trace of the household, keeps the removal on record and tells the facade. */
  public final void leave(String why) {
    forget();
    // leave relies on the events store's delegate being the Sync facade. A failed keep write is
    // ignored, and the facade is still told.
    Sync s = (Sync) events.delegate;
    try { synchronized (s.state()) { s.state().keep(s.state().keep().put("removed", true)); } }
    catch (Exception ignored) {}
    s.readKept();
    s.event("syncRemoved", new JSONObject());
    Telemetry.add(1L, "sync.left.".concat(why));
  }

  /** Each device's name and form from the house data, and its days since last seen. */
  public final JSONArray listDevices() throws IOException, JSONException {
    SyncState.Household h = state.household();
    JSONArray out = new JSONArray();
    if (h == null) return out;
    JSONObject resp = api.call("devices", h.auth(), new JSONObject());
    JSONObject house = state.house();
    JSONArray arr = resp.getJSONArray("devices");
    long today = resp.getLong("today");
    for (int i = 0; i < arr.length(); i++) {
      JSONObject d = arr.getJSONObject(i);
      String did = d.getString("id");
      JSONObject g = house.optJSONObject("d|" + did);
      out.put(SyncApi.fields("id", did,
          "name", g == null ? "" : g.optString("name"),
          "form", g == null ? "" : g.optString("form"),
          "me", did.equals(h.device), "seenDays", today - d.getLong("seen")));
    }
    devices = arr.length();
    return out;
  }

  /** One complete pass across all engines: pull, send, and one more round when a peer beat
   *  us mid-pass. */
  public final void pass() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
      NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
      NoSuchPaddingException, ShortBufferException, JSONException {
    SyncState.Household h = state.household();
    if (h == null) return;
    for (SyncEngine e : engines) {
      e.household = h;
      if (e.log == null) e.log = e.state.channel(e.data.channel());
      if (!h.id.equals(e.log.household)) { // switched households since the last pass
        e.log.restart();
        e.log.household = h.id;
        e.log.gone.clear();
        e.log.before.clear();
        e.log.carry.clear();
        e.lookedAt = Long.MIN_VALUE;
        e.agreed.clear();
      }
      // sheds carried items that don't belong to this household
      if (!e.log.carry.isEmpty()) {
        // Keys whose about() doesn't start with the current household id are dropped, so carried
        // items from another household don't survive into this pass.
        e.log.carry.keySet().removeIf(k -> !e.about(k).startsWith(e.household.id));
      }
      e.beaten = false;
      e.unreadable = false;
      e.sent = e.took = 0;
    }
    // An alone household keeps its name unpublished; pull publishes it once a second device
    // appears.
    if (!h.alone) house.named(h);
    // a pull that couldn't happen ends the pass
    if (!pull(h)) return;
    for (SyncEngine e : engines) e.send();
    // The extra round runs at most once, even if it is beaten again.
    if (houseEngine.beaten || appEngine.beaten) { // peer traffic landed mid-pass: one more round
      if (!pull(h)) return;
      for (SyncEngine e : engines) e.send();
    }
    // This is reached only when every pull of the pass happened. An early return leaves unreadable
    // and the counters untouched.
    unreadable = houseEngine.unreadable || appEngine.unreadable;
    Telemetry.add(1L, "sync.pass");
    Telemetry.add(houseEngine.took + appEngine.took, "sync.items.in");
    Telemetry.add(houseEngine.sent + appEngine.sent, "sync.items.out");
  }

  /** Pulls batches until every channel has caught up (at most 12 rounds) and applies them.
   *  A refused pull may recreate or rejoin the household once; false means no pull happened. */
  public final boolean pull(SyncState.Household h) throws IOException, JSONException {
    boolean more = true;
    int round = 0;
    boolean recreated = false;
    // round++ < 12 allows twelve requests in all, and a pull repeated after recovery counts among
    // them.
    while (more && round++ < 12) {
      JSONObject after = new JSONObject();
      JSONObject marks = new JSONObject();
      for (SyncEngine e : engines) {
        after.put(e.log.name, e.log.cursor);
        marks.put(e.log.name, e.log.mark);
      }
      JSONObject body;
      try {
        body = api.call("pull", h.auth(), SyncApi.fields("after", after, "marks", marks,
            "epoch", houseEngine.log.epoch));
      } catch (SyncApi.Refused e) {
        // Recovery runs at most once per pull call. recreated is set only after a create or rejoin
        // succeeded, and the continue repeats the pull with the same cursors.
        if (!recreated) {
          try {
            String ww = e.why;
            // "deleted" leaves. "no household" recreates under the same id, generation and known
            // devices. "exists" from that create, or "unknown device", rejoins, and a rejoin
            // refused as "wrong" leaves as removed. Any other refusal during recovery is swallowed
            // below.
            boolean rejoin = ww.equals("unknown device");
            if (ww.equals("deleted")) {
              // the cloud saw the removal: never re-pair under the dying id
              leave("deleted");
            } else if (ww.equals("no household")) {
              try {
                api.call("create", null, SyncApi.fields(
                    "hh", h.id, "did", h.device, "token_hash", Qr.textHash(h.token),
                    "rejoin_hash", Qr.textHash(h.rejoin), "gen", h.gen,
                    "again", true, "stay", stayers()));
                recreated = true;
                continue;
              } catch (SyncApi.Refused c) {
                if (c.why.equals("deleted")) leave("deleted");
                else if (!c.why.equals("exists")) throw c;
                else rejoin = true;
              }
            }
            // a household the server still knows is rejoined with the rejoin secret
            if (rejoin) {
              try {
                api.call("rejoin", null, SyncApi.fields(
                    "hh", h.id, "did", h.device, "token_hash", Qr.textHash(h.token),
                    "rejoin", h.rejoin, "gen", h.gen, "stay", stayers()));
                recreated = true;
                continue;
              } catch (SyncApi.Refused e2) {
                if (!e2.why.equals("wrong")) throw e2;
                leave("removed");
              }
            }
          } catch (SyncApi.Refused failed) {
            // a refused recovery leaves the original refusal to answer below
          }
        }
        // Only a household still stored makes the refusal an error.
        if (state.household() != null) throw e;
        return false;
      }
      devices = body.getInt("devices");
      if (h.alone) { // an alone household turns shared once a second device shows up
        // Returning here comes before any batch is read, and with false the pass sends nothing.
        if (devices < 2) return false;
        h.alone = false;
        state.save(h);
        house.named(h);
      }
      // The epoch rides on the pull: a changed epoch restarts the channel, and this
      // response's batches are not applied.
      boolean settled = true;
      for (SyncEngine e : engines) {
        String pe = body.getString("epoch");
        if (pe.equals(e.log.epoch)) continue;
        if (!e.log.epoch.isEmpty()) { // adopting the first epoch is no restart
          settled = false;
          e.log.restart();
          e.lookedAt = Long.MIN_VALUE;
          e.agreed.clear();
        }
        e.log.epoch = pe;
      }
      // A round that restarted a channel leaves more as it was, true on entry, so the next round
      // pulls again from the restarted cursors.
      if (settled) {
      JSONObject tubes = body.getJSONObject("ch");
      long now = body.getLong("now");
      long wallNow = System.currentTimeMillis();
      more = false;
      for (SyncEngine e : engines) {
        JSONObject ch = tubes.getJSONObject(e.log.name);
        e.head = ch.getLong("head");
        e.bytes = ch.optLong("bytes");
        List<SyncData.Change> changes = new ArrayList<>();
        long cursor = e.log.cursor;
        String mark = e.log.mark;
        boolean cut = false; // an unreadable item stopped this channel short
        // Both engines decrypt under the same key derived from the household key.
        byte[] key = Qr.derive("dalnevia-sync-data", Qr.unhex(e.household.key));
        JSONObject snap = ch.optJSONObject("snapshot");
        if (snap != null) {
          long seq = snap.getLong("seq");
          try {
            e.read(Qr.unbox(key, snap.getString("blob"), e.about("snapshot")), 0L, changes);
            cursor = seq;
          } catch (Exception ex) {
            e.unreadable = true;
            // When strike returns true, the item is stepped past by advancing the cursor. When
            // false, the channel stops with the cursor unmoved, so the next pull asks for it
            // again.
            if (!e.strike(seq)) cut = true; else cursor = seq;
          }
          // The mark is the first 16 hex characters of the blob's hash, taken only when the cursor
          // landed on this item.
          if (cursor == seq) mark = Qr.textHash(snap.getString("blob")).substring(0, 16);
        }
        JSONArray batches = ch.getJSONArray("batches");
        for (int j = 0; j < batches.length() && !cut; j++) {
          JSONObject b = batches.getJSONObject(j);
          long seq = b.getLong("seq");
          try {
            // the server's time of the batch on our clock, never later than now
            long wall = Math.min(wallNow, wallNow - (now - b.optLong("at")));
            e.read(Qr.unbox(key, b.getString("blob"), e.about("batch")), wall, changes);
            cursor = seq;
          } catch (Exception ex) {
            e.unreadable = true;
            if (!e.strike(seq)) { cut = true; } else { cursor = seq; }
          }
          if (cursor == seq) mark = Qr.textHash(b.getString("blob")).substring(0, 16);
        }
        SyncData d = e.data;
        // For example, 320 changes apply as 150, 150 and 20.
        for (int a = 0, n = changes.size(), r; a < n; a += r) { // applied in stretches of 150
          r = Math.min(n - a, 150);
          List<SyncData.Change> stretch = changes.subList(a, a + r);
          try {
            d.apply(stretch);
          } catch (Exception ee) {
            e.unreadable = true;
            // With strike true, the failed stretch is applied again one change at a time, and each
            // that still fails is marked unsettled. strike is keyed by the stored cursor, not this
            // round's.
            if (e.strike(e.log.cursor)) for (SyncData.Change v : stretch) try {
              d.apply(Collections.singletonList(v));
            } catch (Exception bad) { v.settled = false; } // step past it; the rest still apply
            else {
              // Reload the channel unwritten, keeping only its strike history, then give up.
              long badSeq = e.log.badSeq;
              int badTries = e.log.badTries;
              // The reload drops this round's cursor, mark, tomb and carry changes. Stretches
              // already applied to the data stay applied.
              e.log = e.state.channel(d.channel());
              e.log.household = e.household.id;
              e.log.badSeq = badSeq;
              e.log.badTries = badTries;
              e.state.save(e.log);
              throw ee;
            }
          }
          // Only settled changes leave tombs, clear carried items and count as taken.
          int unsettled = 0;
          for (SyncData.Change v : stretch) {
            if (!v.settled) { unsettled++; continue; }
            String ck = v.key;
            JSONObject inc = v.incoming;
            // A null incoming is a deletion: it leaves a tomb at this round's cursor and drops any
            // carried copy. Anything else clears the key's tomb.
            if (inc == null) e.log.tomb(cursor, ck); else e.log.tombs.remove(ck);
            if (inc == null) e.log.carry.remove(ck);
          }
          e.took += r - unsettled;
        }
        e.log.cursor = cursor;
        e.log.mark = mark;
        if (e.unheard) {
          e.unheard = false;
          e.log.seen.clear();
          e.lookedAt = Long.MIN_VALUE;
        }
        e.state.save(e.log);
        // A cut channel never asks for more, so its failing item waits for the next pull.
        if (!cut && ch.optBoolean("more")) more = true;
      }
      }
    }
    return true;
  }

  /** Turns key sharing on or off for the household and publishes it in the house data.
   *  Turning it on clears the app engine's seen table so its items go out again. */
  public final void setShareKeys(boolean on) throws IOException, JSONException {
    SyncState.Household h = state.household();
    if (h == null) return;
    h.sendKeys = on;
    // Both flags move together here. An incoming "o|keys" verdict, by contrast, can only turn
    // sending off.
    h.shareKeys = on;
    state.save(h);
    JSONObject body = SyncApi.fields("on", on);
    house.put("o|keys", body);
    if (on) {
      SyncEngine data = appEngine;
      if (data.log == null) data.log = data.state.channel(data.data.channel());
      // Only entries prefixed "live|" are kept, so every other item is sent again.
      data.log.seen.keySet().removeIf(k -> !k.startsWith("live|"));
      data.lookedAt = Long.MIN_VALUE;
      data.state.save(data.log);
    }
  }

  /** The ids of every device the house data names. */
  public final JSONArray stayers() {
    JSONArray a = new JSONArray();
    Iterator<String> it = state.house().keys();
    // Keys are "d|" followed by the device id; the two-character prefix is cut off.
    while (it.hasNext()) { String k = it.next(); if (k.startsWith("d|")) a.put(k.substring(2)); }
    return a;
  }

  /** Signs out for good: tell the server (best effort), then drop every trace. */
  public final void unlink() {
    SyncState.Household h = state.household();
    if (h != null) {
      try {
        api.call("remove", h.auth(), SyncApi.fields("did", h.device));
      } catch (IOException ignored) {}
    }
    forget();
  }

  /** The house channel's data set over the store's house object: device names and forms,
   *  key sharing and the rejoin secret. By {@code kind} the same class also serves as a DASH
   *  segment index over a {@link ChunkIndex} shifted by {@code revision}, as a chained 64-bit
   *  bit set, and as a short-lived map of audit verdicts that last {@code revision} ms. */
  public static final class House implements DashSegmentIndex, SyncData {
    /**
     * kind is 0 for the house data, 1 for the segment index, 2 for a bit-set node and 5 for the
     * audit map. revision and target change meaning with it.
     */
    public final int kind;
    public long revision;
    /** The owning core, the chunk index, the next 64 bits or the audit map, by kind. */
    public Object target;

    public House(long revision, Serializable target, int kind) {
      this.kind = kind;
      this.revision = revision;
      this.target = target;
    }

    @Override public void apply(List<Change> settled) throws IOException, JSONException {
      SyncCore owner = (SyncCore) target;
      JSONObject h = owner.state.house();
      SyncState.Household cur = owner.state.household();
      for (Change c : settled) {
        // settle sees the local value, and a null result deletes the key rather than storing null.
        JSONObject val = c.settle(h.optJSONObject(c.key));
        if (val == null) h.remove(c.key);
        else {
          h.put(c.key, val);
          if (cur == null) continue; // no household left to patch
          // A missing "g" keeps the current generation. For "o|keys", sendKeys is ANDed with
          // shareKeys: off turns sending off, on leaves it as it was.
          if (c.key.equals("r")) {
            // the rejoin secret moved on: patch the local copy and its generation
            cur.rejoin = val.getString("s"); cur.gen = val.optInt("g", cur.gen);
          } else if (c.key.equals("o|keys")) {
            // the household's sharing verdict; sending stays on only if it was asked for
            cur.shareKeys = val.optBoolean("on"); cur.sendKeys &= cur.shareKeys;
          }
        }
      }
      owner.state.house(h);
      if (cur != null) owner.state.save(cur);
    }

    @Override public String channel() { return "h"; }

    public void clear(int bit) {
      // Bits at 64 and up belong to the next node at bit minus 64, so bit 130 is bit 2 of the
      // third node. Clearing past the last node does nothing.
      if (bit >= 64) {
        if (target != null)
          ((House) target).clear(bit - 64);
      } else {
        revision &= ~(1L << bit);
      }
    }

    /**
     * The mask (1L << bit) − 1 keeps the bits below bit; for bit 3 it is 0b111. Without a next
     * node, any bit of 64 or more counts all 64.
     */
    public int countOnesBefore(int bit) {
      if (target == null)
        return bit >= 64 ? Long
          .bitCount(revision) : Long.bitCount(revision & ((1L << bit) - 1L));
      if (bit < 64)
        return Long.bitCount(revision & ((1L << bit) - 1L));
      return Long.bitCount(revision) + ((House) target).countOnesBefore(bit - 64);
    }

    public void ensureNext() {
      if (target == null)
        target = new House();
    }

    /**
     * Reading a bit of 64 or more creates the missing next node.
     */
    public boolean get(int bit) {
      if (bit >= 64) {
        ensureNext();
        return ((House) target).get(bit - 64);
      } else {
        return (revision & (1L << bit)) != 0;
      }
    }

    @Override public long getAvailableSegmentCount(long periodDurationUs, long nowUnixTimeUs) {
      return ((ChunkIndex) target).length;
    }

    @Override public long getDurationUs(long segmentNum, long periodDurationUs) {
      return ((ChunkIndex) target).durationsUs[(int) segmentNum];
    }

    @Override public long getFirstAvailableSegmentNum(long periodDurationUs, long nowUnixTimeUs) {
      return 0L;
    }

    @Override public long getFirstSegmentNum() {
      return 0L;
    }

    @Override public long getNextSegmentAvailableTimeUs(long periodDurationUs, long nowUnixTimeUs) {
      // This is Long.MIN_VALUE + 1, media3's C.TIME_UNSET.
      return -9223372036854775807L;
    }

    @Override public long getSegmentCount(long periodDurationUs) {
      return ((ChunkIndex) target).length;
    }

    @Override public long getSegmentNum(long timeUs, long periodDurationUs) {
      // revision shifts times into the index's timeline and getTimeUs shifts back. With revision
      // 2,000,000 µs, time 0 searches for index time 2,000,000.
      return Util.binarySearchFloor(((ChunkIndex) target).timesUs, timeUs + revision, true, true);
    }

    @Override public RangedUri getSegmentUrl(long segmentNum) {
      int i = (int) segmentNum;
      ChunkIndex index = (ChunkIndex) target;
      return new RangedUri(null, index.offsets[i], index.sizes[i]);
    }

    @Override public long getTimeUs(long segmentNum) {
      return ((ChunkIndex) target).timesUs[(int) segmentNum] - revision;
    }

    public void insert(int bit, boolean value) {
      if (bit >= 64) {
        ensureNext();
        ((House) target).insert(bit - 64, value);
      } else {
        boolean lastBit = (revision & (1L << 63)) != 0;
        // Bits at and above bit move up one, and bit 63 carries into the next node. For example,
        // 0b1011 with insert(1, false) becomes 0b10101.
        long mask = (1L << bit) - 1L;
        revision = (revision & mask) | ((revision & ~mask) << 1);
        if (value) set(bit);
        else clear(bit);
        // A next node must shift even when no set bit carries, so its bits stay in line.
        if (lastBit || target != null) {
          ensureNext();
          ((House) target).insert(0, lastBit);
        }
      }
    }

    @Override public boolean isExplicit() {
      return true;
    }

    /** Every entry of the house data, in order. */
    @Override public LinkedHashMap<String, JSONObject> items() throws JSONException {
      LinkedHashMap<String, JSONObject> out = new LinkedHashMap<>();
      JSONObject body = ((SyncCore) target).state.house();
      for (Iterator<String> it = body.keys(); it.hasNext();) {
        String k = it.next();
        out.put(k, body.getJSONObject(k));
      }
      return out;
    }

    @Override public JSONObject merge(String key, JSONObject local, JSONObject remote,
        boolean frontendWins) {
      return frontendWins ? local : remote;
    }

    /** Publishes this device's name and form in the house data when either changed. */
    public void named(SyncState.Household h) throws IOException, JSONException {
      SyncCore owner = (SyncCore) target;
      String key = "d|" + h.device;
      JSONObject d = owner.state.house().optJSONObject(key);
      if (d == null || !h.name.equals(d.optString("name"))
          || !owner.form.equals(d.optString("form"))) {
        put(key, SyncApi.fields("name", h.name, "form", owner.form));
      }
    }

    // Audit verdicts: per point, when it was watched and the feed it passed, if any.

    /** Records a verdict watched at `at` from `feed`, sweeping expired entries first. */
    @SuppressWarnings("unchecked")
    public synchronized void note(String point, Candidate.Feed feed, long at) {
      // The sweep keeps entries at least ten minutes, or revision ms if longer. It also drops
      // entries stamped later than at.
      long ttl = Math.max(600000L, revision);
      ((HashMap<String, Official.Audits.Audit>) target).values()
          .removeIf(e -> at - e.at >= ttl || at < e.at);
      ((HashMap<String, Official.Audits.Audit>) target).put(point, new Official.Audits.Audit(at, feed));
    }

    /** The feed `point` passed within the last ten minutes, or null. */
    public synchronized Candidate.Feed passed(long now, String point) {
      Official.Audits.Audit e = (Official.Audits.Audit) ((HashMap<?, ?>) target).get(point);
      // This answers only within ten minutes whatever revision is, and a time before the stamp
      // finds nothing.
      if (e == null || e.feed == null || now < e.at || now - e.at >= 600000L) return null;
      return e.feed;
    }

    @Override public long print(String key, JSONObject v) {
      // Absent fields print as empty or false, so device entries and the "r" and "o|keys" entries
      // share one fingerprint form.
      return Chip.print(v.optString("name") + "|" + v.optString("form") + "|" + v.optString("s")
          + "|" + v.optBoolean("on"));
    }

    public void put(String key, JSONObject val) throws IOException, JSONException {
      SyncCore owner = (SyncCore) target;
      JSONObject h = owner.state.house();
      h.put(key, val);
      owner.state.house(h);
      revision++;
    }

    /** Whether `point` was watched without passing anything, within the verdicts' lifetime. */
    public synchronized boolean refused(long now, String point) {
      Official.Audits.Audit e = (Official.Audits.Audit) ((HashMap<?, ?>) target).get(point);
      // Here revision alone is the lifetime, so a revision of 0 or less refuses nothing.
      return e != null && e.feed == null && now >= e.at
          && now - e.at < revision;
    }

    public boolean remove(int bit) {
      if (bit >= 64) {
        ensureNext();
        return ((House) target).remove(bit - 64);
      } else {
        // Bits above bit move down one, and the next node's bit 0 fills bit 63. For example,
        // 0b10110 with remove(1) returns true and leaves 0b1010.
        long mask = (1L << bit);
        boolean value = (revision & mask) != 0;
        revision &= ~mask;
        mask = mask - 1L;
        // After the clear, the rotation brings a zero into bit 63, which the next node then fills.
        // For bit 0 that zero is the cleared bit itself.
        revision = revision & mask | Long.rotateRight(revision & ~mask, 1);
        if (target != null) {
          // get(0) and remove(0) carry the shift through every later node.
          if (((House) target).get(0)) {
            set(63);
          }
          ((House) target).remove(0);
        }
        return value;
      }
    }

    public void reset() {
      revision = 0;
      if (target != null)
        ((House) target).reset();
    }

    @Override public long revision() { return revision; }

    public void set(int bit) {
      if (bit >= 64) {
        ensureNext();
        ((House) target).set(bit - 64);
      } else {
        revision |= (1L << bit);
      }
    }

    @Override public String toString() {
      switch (kind) {
        case 2:
          // Later nodes print first, joined by "xx", so the highest bits stand leftmost.
          // toBinaryString drops leading zeros, so node boundaries don't fall at fixed widths.
          return target == null ? Long.toBinaryString(revision)
              : target.toString() + "xx" + Long.toBinaryString(revision);
        default:
          return super.toString();
      }
    }

    public House(ChunkIndex index, long revision) {
      kind = 1;
      target = index;
      this.revision = revision;
    }

    public House(long revision) {
      kind = 5;
      target = new HashMap<>();
      this.revision = revision;
    }

    public House(SyncCore core) {
      kind = 0;
      target = core;
    }

    public House() {
      kind = 2;
      revision = 0;
    }
  }
}

/*
 * Serves two separate jobs, picked by the constructor, that share its fields under different
 * types. Built with a boolean, it runs a commit-and-reveal key exchange: the constructor makes a
 * P-256 key pair, a 16-byte nonce and a commitment; the caller stores the peer's commitment in
 * theirCommit; revealed() checks the peer's reveal and derives transcript and box; number() turns
 * the transcript into a six-digit code. Built with an HLS multivariant playlist, it groups
 * variants, then renditions, that share a GroupKey into cached HlsRedundantGroup lists, checking
 * pathway IDs when Content Steering is present. Calling one mode's methods on the other mode's
 * object fails on a cast.
 */
package app.dalnevia.sports;

import android.net.Uri;
import android.util.Base64;

import androidx.core.os.BuildCompat;
import androidx.media3.common.Format;
import androidx.media3.common.ParserException;
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsRedundantGroup;
import androidx.media3.exoplayer.hls.playlist.HlsRedundantGroup.GroupKey;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.crypto.KeyAgreement;

public final class SyncPair {
    /**
     * In exchange mode, the KeyPair whose private half feeds the ECDH agreement; in playlist mode,
     * the HlsMultivariantPlaylist being grouped.
     */
    public final Object keys;
    /**
     * In playlist mode, true exactly when the playlist carries Content Steering info, which turns
     * on pathway mapping and the consistency checks. In exchange mode, it picks whose parts come
     * first in the transcript, so the two sides must be built with opposite values.
     */
    public final boolean asker;
    /**
     * Exchange mode: this side's X.509-encoded public key, the value later revealed to the peer.
     * Playlist mode: the video group ID to pathway ID map filled while variants are grouped.
     */
    public final Object mine;
    /**
     * Exchange mode: the 16 random bytes fed into the commitment together with the public key.
     * Playlist mode: the audio group ID to pathway ID map.
     */
    public final Object nonce;
    /**
     * Exchange mode: Qr.sha256 over the public key and nonce, sent before the key is revealed.
     * Playlist mode: the subtitle group ID to pathway ID map.
     */
    public final Object commit;
    /**
     * Exchange mode: the peer's revealed key bytes, set by revealed(). Playlist mode: cached video
     * rendition groups (type 1).
     */
    public Serializable theirs;
    /**
     * Exchange mode: the combined value over both sides' commitments, keys and nonces, read by
     * number() and by the box label. Playlist mode: cached audio rendition groups (type 2).
     */
    public Serializable transcript;
    /**
     * Exchange mode: the peer's commitment, which the caller must set before revealed() runs.
     * Playlist mode: cached variant groups, whose first entry supplies the expected pathway ID set
     * for every consistency check.
     */
    public Serializable theirCommit;
    /**
     * Exchange mode: the key derived from the ECDH secret under a label holding the hex of the
     * transcript. Playlist mode: cached subtitle rendition groups (type 3).
     */
    public Serializable box;

    /**
     * Fails only if the platform lacks the EC algorithm or the secp256r1 curve.
     */
    public SyncPair(final boolean asker)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        this.asker=asker;
        KeyPairGenerator generator=KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        keys=generator.generateKeyPair();
        // getEncoded gives the X.509 SubjectPublicKeyInfo form, which is what revealed() on the
        // other side parses with X509EncodedKeySpec.
        mine=((KeyPair)keys).getPublic().getEncoded();
        byte[] fresh=new byte[16];
        SyncCrypto.Holder.RANDOM.nextBytes(fresh);
        nonce=fresh;
        // Commits to the public key and nonce before either is revealed.
        commit=Qr.sha256((byte[])mine, (byte[])nonce);
    }

    /**
     * Sets up playlist mode. The three maps start empty and are filled by
     * ensureVariantRedundantGroupListCreated. The four cached lists stay null until first
     * requested.
     */
    public SyncPair(
            final HlsMultivariantPlaylist playlist) {
        keys=playlist;
        asker=playlist.contentSteeringInfo!=null;
        mine=new HashMap<>();
        nonce=new HashMap<>();
        commit=new HashMap<>();
    }

    /**
     * Records which pathway a media group belongs to and rejects a group that variants tie to two
     * different pathways. Repeating the same pair is accepted and leaves the map as it was: video
     * group "v1" seen with pathway "A" and then "B" throws, while "A" twice does not.
     */
    public static void updateGroupIdToPathwayIdMapping(

            final HashMap<String, String> groupIdToPathwayId,
            final String groupId,
            final String pathwayId)
            throws ParserException {
        if (groupIdToPathwayId.containsKey(groupId)
                && !pathwayId.equals(groupIdToPathwayId.get(groupId))) {
            throw ParserException.createForMalformedManifest(
                    "The group ID "
                            + groupId
                            + " is associated with more than one pathway from variants",
                    /* cause= */ null);
        }
        groupIdToPathwayId.put(groupId, pathwayId);
    }

    /**
     * Builds the redundant groups for one rendition list, taking each rendition's pathway from the
     * group map built during the variant pass. Without Content Steering every rendition gets a
     * null pathway, so propagateRedundantGroupList hands out ".", ".." and so on. With it,
     * renditions whose group ID no variant referenced are left out. Needs theirCommit already set,
     * which createRenditionRedundantGroupList ensures.
     */
    public ImmutableList<HlsRedundantGroup> createAndValidateRenditionRedundantGroupList(

            final List<HlsMultivariantPlaylist.Rendition> renditionList,

            final HashMap<String, String> renditionGroupIdToPathwayId)
            throws ParserException {
        ArrayList<HlsRedundantGroup> redundantGroups = new ArrayList<>();
        HashMap<GroupKey, Integer> redundantGroupIndexMap = new HashMap<>();
        // Use to assign a unique pathway ID (since this won't be used) to delineate a different
        // playlist URL when it has no pathway ID from Content Steering.
        HashMap<GroupKey, Integer> redundantGroupCountMap = new HashMap<>();

        for (int i = 0; i < renditionList.size(); i++) {
            HlsMultivariantPlaylist.Rendition rendition = renditionList.get(i);
            Uri playlistUrl = rendition.url;
            String name = rendition.name;
            Format format = rendition.format;
            String stableRenditionId = rendition.stableRenditionId;
            // Renditions match on format, stable rendition ID and name, so renditions differing
            // only by URL join the same group.
            GroupKey groupKey = new GroupKey(format, stableRenditionId, name);
            String pathwayIdOrNull =
                    asker ? renditionGroupIdToPathwayId.get(rendition.groupId) : null;
            if (!asker || pathwayIdOrNull != null) {
                propagateRedundantGroupList(
                        rendition.url,
                        pathwayIdOrNull,
                        i,
                        redundantGroups,
                        groupKey,
                        redundantGroupIndexMap,
                        redundantGroupCountMap);
            }
        }

        // With Content Steering, every rendition group must offer exactly the pathway set of the
        // first variant group. If that set is {A, B}, a rendition group with only {A} rejects the
        // whole manifest.
        if (asker) {
            HlsRedundantGroup sampleVariantRdg = ((ImmutableList<HlsRedundantGroup>)
                    theirCommit).get(0);
            BuildCompat.checkNotNull(sampleVariantRdg);
            ImmutableSet<String> expectedPathwayIds = sampleVariantRdg.getAllPathwayIds();
            for (int i = 0; i < redundantGroups.size(); i++) {
                if (!redundantGroups.get(i).getAllPathwayIds().equals(expectedPathwayIds)) {
                    throw ParserException.createForMalformedManifest(
                            "The set of available pathway IDs of a rendition redundant group is "
                                    + "inconsistent with variant redundant groups",
                            /* cause= */ null);
                }
            }
        }
        return ImmutableList.copyOf(redundantGroups);
    }

    /**
     * Returns the cached rendition groups for type 1 (video), 2 (audio) or 3 (subtitles), building
     * them on first request. The variant pass runs first because it fills the group-to-pathway map
     * each type reads and supplies the expected pathway set. A build that throws leaves the cache
     * null, so the next call tries again.
     */
    public ImmutableList<HlsRedundantGroup> createRenditionRedundantGroupList(
            final int type)
            throws ParserException {
        ensureVariantRedundantGroupListCreated();
        HlsMultivariantPlaylist p=(HlsMultivariantPlaylist)keys;
        switch (type) {
            case 1:
                if ((ImmutableList<HlsRedundantGroup>)theirs==null) {
                    theirs=createAndValidateRenditionRedundantGroupList(
                            p.videos,(HashMap<String, String>)mine);
                }
                return (ImmutableList<HlsRedundantGroup>)theirs;
            case 2:
                if ((ImmutableList<HlsRedundantGroup>)transcript==null) {
                    transcript=createAndValidateRenditionRedundantGroupList(
                            p.audios,(HashMap<String, String>)nonce);
                }
                return (ImmutableList<HlsRedundantGroup>)transcript;
            case 3:
                if ((ImmutableList<HlsRedundantGroup>)box==null) {
                    box=createAndValidateRenditionRedundantGroupList(
                            p.subtitles,(HashMap<String, String>)commit);
                }
                return (ImmutableList<HlsRedundantGroup>)box;
            // An unsupported type is rejected only after the variant pass above has already run.
            default:
                throw new IllegalArgumentException(
                        "Invalid type for creating rendition redundant group list");
        }
    }

    public String number() {
        // Needs revealed() to have run, since transcript is read as bytes. The first four bytes of
        // Qr.derive's output are read as a big-endian int and masked to an unsigned long so the
        // remainder is never negative. An unsigned value of 4,294,967,295 gives 967,295 after mod
        // 1,000,000.
        int z=(int)((ByteBuffer.wrap(Qr.derive("dalnevia-link-number",
                (byte[])transcript)).getInt()&0xFFFF_FFFFL)%1_000_000);
        // Leading zeros are kept in both halves, so 42,917 prints as "042 917" and 967,295 as "967
        // 295".
        return String.format(Locale.US, "%03d %03d", z/1000, z%1000);
    }

    /**
     * Groups variants into theirCommit once; later calls return at once while the cache is set.
     * With Content Steering it also fills the video, audio and subtitle group maps with the
     * pathway each variant was filed under, which the rendition pass reads.
     */
    public void ensureVariantRedundantGroupListCreated()
            throws ParserException {
        if ((ImmutableList<HlsRedundantGroup>)theirCommit==null) {
            ArrayList<HlsRedundantGroup> redundantGroups = new ArrayList<>();
            HashMap<GroupKey, Integer> redundantGroupIndexMap = new HashMap<>();
            // Use to assign a unique pathway ID (since this won't be used) to delineate a different
            // playlist URL when it has no pathway ID from Content Steering.
            HashMap<GroupKey, Integer> redundantGroupCountMap = new HashMap<>();
            HlsMultivariantPlaylist p=(HlsMultivariantPlaylist)keys;
            // Validate the playlists and create the redundant group list.
            for (int i = 0; i < p.variants.size(); i++) {
                HlsMultivariantPlaylist.Variant variant = p.variants.get(i);
                // The third GroupKey part is null for variants, so only format and stable variant
                // ID decide membership.
                GroupKey groupKey = new GroupKey(variant.format, variant.stableVariantId, /* groupId= */ null);
                String pathwayIdOrNull =
                        propagateRedundantGroupList(
                                variant.url,
                                variant.pathwayId,
                                i,
                                redundantGroups,
                                groupKey,
                                redundantGroupIndexMap,
                                redundantGroupCountMap);
                // The pathway returned by propagateRedundantGroupList is recorded, not
                // variant.pathwayId. A variant with no pathway therefore maps its groups to the
                // generated dot name.
                if (asker) {
                    if (variant.videoGroupId!=null) {
                        updateGroupIdToPathwayIdMapping(
                                (HashMap<String, String>)mine,
                                variant.videoGroupId,
                                pathwayIdOrNull);
                    }
                    if (variant.audioGroupId!=null) {
                        updateGroupIdToPathwayIdMapping(
                                (HashMap<String, String>)nonce,
                                variant.audioGroupId,
                                pathwayIdOrNull);
                    }
                    if (variant.subtitleGroupId!=null) {
                        updateGroupIdToPathwayIdMapping(
                                (HashMap<String, String>)commit,
                                variant.subtitleGroupId,
                                pathwayIdOrNull);
                    }
                }
            }
            // Cached here; a failed consistency check below clears it so later calls repeat the
            // whole pass.
            theirCommit=ImmutableList.copyOf(redundantGroups);
            if (!asker) {
                return;
            }

            HlsRedundantGroup sampleVariantRdg = ((ImmutableList<HlsRedundantGroup>)
                    theirCommit).get(0);
            BuildCompat.checkNotNull(sampleVariantRdg);
            ImmutableSet<String> expectedPathwayIds = sampleVariantRdg.getAllPathwayIds();
            // Starts at 1 because entry 0 is the reference set.
            for (int i = 1; i < ((ImmutableList<HlsRedundantGroup>)theirCommit).size(); i++) {
                if (!((ImmutableList<HlsRedundantGroup>)theirCommit).get(i).getAllPathwayIds()
                        .equals(expectedPathwayIds)) {
                    theirCommit=null;
                    throw ParserException.createForMalformedManifest(
                            "The set of available pathway IDs is inconsistent among variant redundant"
                                    + " groups",
                            /* cause= */ null);
                }
            }
        }
    }

    /**
     * Files one playlist URL under its GroupKey and returns the pathway ID it was filed under. A
     * key seen for the first time opens a new group at the end of groups, and groupIndexMap
     * records its position. A missing pathway gets a name of dots whose length counts the missing
     * pathways for that key. Without Content Steering, three pathway-less URLs for one key become
     * ".", ".." and "..."; with it, a second one is rejected.
     */
    public String propagateRedundantGroupList(
            final Uri playlistUrl,
            final String pathwayIdOrNull,
            final int index,
            final ArrayList<HlsRedundantGroup> groups,
            final GroupKey groupKey,
            final HashMap<GroupKey, Integer> groupIndexMap,
            final HashMap<GroupKey, Integer> countMap)
            throws ParserException {
        String pathwayId;
        if (groupIndexMap.get(groupKey)==null) {
            // The count starts at 1 when the first URL already took "." and at 0 when it had a
            // pathway, so the next missing pathway gets "." in that case.
            if (pathwayIdOrNull==null) {
                pathwayId=".";
                countMap.put(groupKey, 1);
            } else {
                pathwayId=pathwayIdOrNull;
                countMap.put(groupKey, 0);
            }
            HlsRedundantGroup redundantGroup = new HlsRedundantGroup(groupKey, pathwayId, playlistUrl, index);
            groupIndexMap.put(groupKey, groups.size());
            groups.add(redundantGroup);
        } else {
            if (pathwayIdOrNull==null) {
                int count = countMap.get(groupKey);
                if (asker && count>=1) {
                    throw ParserException.createForMalformedManifest(
                            "At most one playlist URL within an HlsRedundantGroup can have an"
                                    + " undefined pathway when Content Steering is enabled",
                            /* cause= */ null);
                }
                String str = ".";
                // Builds count+1 NUL characters and turns each into a dot, so count 2 yields
                // "...".
                pathwayId=new String(new char[count+1]).replace("\0",str);
                countMap.put(groupKey, count+1);
            } else {
                pathwayId=pathwayIdOrNull;
            }
            HlsRedundantGroup redundantGroup = groups.get(groupIndexMap.get(groupKey));
            // Validate that no different playlist URLs will be used for the same pathway ID.
            Uri playlistUrlFound = redundantGroup.pathwayIdToPlaylistUrl.get(pathwayId);
            // The same pathway may repeat with the same URL; only a different URL for it is an
            // error.
            if (playlistUrlFound!=null && !playlistUrl.equals(playlistUrlFound)) {
                throw ParserException.createForMalformedManifest(
                        "Different playlist URLs are found for pathway ID "
                                + pathwayId
                                + " within the HlsRedundantGroup",
                        /* cause= */ null);
            }
            redundantGroup.pathwayIdToPlaylistUrl.put(pathwayId, playlistUrl);
            // An index of -1 adds the URL without recording a position in the playlist.
            if (index!=-1) {
                redundantGroup.indicesInMultivariantPlaylist.add(index);
            }
        }
        return pathwayId;
    }

    /**
     * Checks the peer's reveal against the commitment it sent earlier, then fixes the shared
     * transcript and key. The reveal arrives as Base64 without line breaks and the nonce as hex. A
     * failed check changes nothing. If the revealed bytes are not a valid EC public key,
     * generatePublic throws after theirs and transcript are already set.
     */
    public void revealed(final String theirEncodedReveal, final String theirHexNonce)
            throws GeneralSecurityException {
        byte[] theirReveal = Base64.decode(theirEncodedReveal, Base64.NO_WRAP),
                theirNonce = Qr.unhex(theirHexNonce);
        // MessageDigest.isEqual returns false for arrays of different lengths and compares without
        // stopping at the first differing byte.
        if (!MessageDigest.isEqual(Qr.sha256(theirReveal, theirNonce), (byte[])theirCommit)) {
            throw new GeneralSecurityException("not what it committed to");
        }
        theirs=theirReveal;
        byte[][] order0={(byte[])commit, (byte[])mine, (byte[])nonce},
                order1={(byte[])theirCommit, theirReveal, theirNonce};
        // The asker's parts come first, interleaved with the other side's.
        byte[][] first=asker?order0:order1, second=asker?order1:order0;
        // With the asker's parts as A and the other side's as B, the order is A commit, B commit,
        // A key, B key, A nonce, B nonce. Both sides, built with opposite asker values, therefore
        // feed the same arrays in the same order.
        transcript=Qr.sha256(first[0], second[0], first[1], second[1], first[2], second[2]);

        byte[] theirReveal2steps=(byte[])theirs;
        KeyAgreement keyAgreement=KeyAgreement.getInstance("ECDH");
        keyAgreement.init(((KeyPair)keys).getPrivate());
        // Passing true marks this as the last phase, which two-party ECDH needs before
        // generateSecret.
        keyAgreement.doPhase(KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(theirReveal2steps)), true);
        // The label embeds the transcript in hex, so the derived box depends on both the ECDH
        // secret and this exact exchange.
        box=Qr.derive("dalnevia-link-box|"+Qr.hex((byte[])transcript), keyAgreement.generateSecret());
    }

}

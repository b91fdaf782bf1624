/*
 * Adapts one stored object to two callback interfaces: as a DrmSessionManagerProvider it holds a
 * DefaultDrmSessionManager, and as an entry transformer it holds a transformed list multimap. Each
 * method casts f$0 to its own expected type, so calling the method that does not match the stored
 * object throws ClassCastException.
 */
package app.dalnevia.sports;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;

import com.google.common.collect.Maps;
import com.google.common.collect.Maps$EntryTransformer;
import com.google.common.collect.Multimaps$TransformedEntriesListMultimap;

import java.util.Collection;
import java.util.List;

public final class DashStreams$$ExternalSyntheticLambda0 implements DrmSessionManagerProvider, Maps$EntryTransformer {
    public final /* synthetic */ Object f$0;

    public /* synthetic */ DashStreams$$ExternalSyntheticLambda0(Object target) {
        this.f$0 = target;
    }

    @Override // androidx.media3.exoplayer.drm.DrmSessionManagerProvider
    public DrmSessionManager get(MediaItem mediaItem) {
        // Ignores the media item and returns the same manager for every item.
        return (DefaultDrmSessionManager) this.f$0;
    }

    @Override // com.google.common.collect.Maps.EntryTransformer
    public Object transformEntry(Object key, Object values) {
        // Treats the entry's values as a list and passes it, together with the key and the
        // multimap's transformer, to Maps.transform.
        Collection collection = (Collection) values;
        Multimaps$TransformedEntriesListMultimap multimap = (Multimaps$TransformedEntriesListMultimap) this.f$0;
        List list = (List) collection;
        SyncStore transformer = multimap.transformer;
        return Maps.transform(list, new ClipActivity$4(transformer, key, 29));
    }
}

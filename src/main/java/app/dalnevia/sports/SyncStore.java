/*
 * Wraps a single delegate object whose type depends on how the instance is used, and each method
 * casts the delegate to the type it needs. Built around a directory it stores sync data: whole
 * files go through write() and read(), and channel state through the binary pair
 * save(SyncState.Channel) and channel(), which must agree on field order. Built around a WebView
 * provider factory, a start-up config or a start-up callback, it forwards calls between the app
 * and the WebView provider during asynchronous start-up. It also adapts Guava joiner, splitter and
 * map-transform calls, the player's tap handling and package manager lookup, so calling a method
 * on a store built around the wrong object throws ClassCastException.
 */
package app.dalnevia.sports;

import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import androidx.media3.exoplayer.ExoPlayerImplInternal$$ExternalSyntheticLambda4;
import androidx.media3.ui.HtmlUtils;
import androidx.webkit.WebViewStartUpConfig;
import androidx.webkit.internal.IncompatibleApkWebViewProviderFactory;
import androidx.webkit.internal.WebViewFeatureInternal;
import androidx.webkit.internal.WebViewProviderFactory;
import androidx.webkit.internal.WebViewProviderFactoryAdapter$$ExternalSyntheticLambda1;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Splitter$1$1;
import com.google.common.base.Splitter$Strategy;
import com.google.common.collect.Maps$12;
import com.google.common.collect.Maps$EntryTransformer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;

import org.chromium.support_lib_boundary.ProfileStoreBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewStartUpCallbackBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewStartUpConfigBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewStartUpResultBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil$InvocationHandlerWithDelegateGetter;
import org.json.JSONException;
import org.json.JSONObject;

public final class SyncStore implements
    Function, Maps$EntryTransformer, Splitter$Strategy,
    WebViewProviderFactory, WebViewStartUpCallbackBoundaryInterface, WebViewStartUpConfigBoundaryInterface,
    TouchPlayer.Host {
    /**
     * Never reassigned; it decides which of this class's methods can be called without a
     * ClassCastException.
     */
    public final Object delegate;

    public SyncStore(Object obj) {
        this.delegate = obj;
    }

    public static SyncStore sInstance;

    /**
     * Returns the bytes only when the whole file was read; a missing file, an I/O error or a short
     * read all give null.
     */
    public static byte[] read(File f) {
        if (!f.exists()) return null;
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] b = new byte[(int) f.length()];
            int o = 0;
            // A single read may return fewer bytes than asked, so it loops until the buffer is
            // full or the stream stops.
            while (o < b.length) { int r = in.read(b, o, b.length - o); if (r <= 0) break; o += r; }
            // For example, if the file reports 10 bytes but the stream ends after 6, o stays 6 and
            // the result is null rather than a padded array.
            return o == b.length ? b : null;
        } catch (IOException e) { return null; }
    }

    /**
     * Writes the entries as key=value pairs with the delegate joiner's separator between pairs;
     * entries a→1 and b→2 with separator "&" give "a=1&b=2", and an empty iterator appends
     * nothing.
     */
    public void appendTo(StringBuilder builder, Iterator it) throws IOException {
        if (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Joiner joiner = (Joiner) this.delegate;
            Object key = entry.getKey();
            builder.append(Joiner.toString(key));
            builder.append((CharSequence) "=");
            Object value = entry.getValue();
            builder.append(Joiner.toString(value));
            // The separator goes before each later pair, never after the last one.
            while (it.hasNext()) {
                builder.append((CharSequence) joiner.separator);
                Map.Entry entry2 = (Map.Entry) it.next();
                Object key2 = entry2.getKey();
                builder.append(Joiner.toString(key2));
                builder.append((CharSequence) "=");
                Object value2 = entry2.getValue();
                builder.append(Joiner.toString(value2));
            }
        }
    }

    @Override
    public Object apply(Object obj) {
        Map.Entry entry = (Map.Entry) obj;
        Maps$EntryTransformer transformer = (Maps$EntryTransformer) this.delegate;
        // Calling getClass makes a null transformer or entry fail at once with
        // NullPointerException rather than later inside the view.
        transformer.getClass();
        entry.getClass();
        return new Maps$12(entry, transformer);
    }

    /** Loads a channel's saved state, or a blank one if there is nothing usable. */
    public SyncState.Channel channel(String name) {
        // This blank channel is the fallback for a missing file, an unknown version or any read
        // error.
        SyncState.Channel c = new SyncState.Channel(name);
        File f = new File((File) this.delegate, "channel-" + name + ".bin");
        if (!f.exists()) return c;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
            // Only format version 1, the one save(SyncState.Channel) writes, is read.
            if (in.readInt() != 1) return c;
            // Fields go into a separate object, so a file cut short mid-record throws EOFException
            // and the blank channel is returned, never a half-filled one.
            SyncState.Channel loaded = new SyncState.Channel(name);
            loaded.household = in.readUTF(); loaded.epoch = in.readUTF(); loaded.mark = in.readUTF();
            loaded.cursor = in.readLong(); loaded.badSeq = in.readLong();
            loaded.badTries = in.readInt(); loaded.fresh = in.readBoolean();
            // Each collection is a count followed by that many entries, in the same order that
            // save(SyncState.Channel) writes them.
            for (int i = in.readInt(); i > 0; i--) loaded.seen.put(in.readUTF(), in.readLong());
            for (int i = in.readInt(); i > 0; i--) loaded.tombs.put(in.readUTF(), in.readLong());
            for (int i = in.readInt(); i > 0; i--) loaded.gone.add(in.readUTF());
            for (int i = in.readInt(); i > 0; i--) loaded.heard.put(in.readUTF(), in.readLong());
            for (int i = in.readInt(); i > 0; i--) loaded.before.put(in.readUTF(), in.readLong());
            for (int i = in.readInt(); i > 0; i--) loaded.carry.put(in.readUTF(), in.readUTF());
            return loaded;
        } catch (IOException e) { return c; }
    }

    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView webView) {
        // The provider's raw object is turned into the support-library boundary type before it is
        // returned.
        return (WebViewProviderBoundaryInterface) HtmlUtils.castToSuppLibClass(WebViewProviderBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) this.delegate).createWebView(webView));
    }

    @Override
    public boolean doubleTap(float f2, float f3) {
        // Double taps are not handled for this player host, so both double-tap queries report
        // false.
        return false;
    }

    @Override
    public boolean doubleTaps() {
        return false;
    }

    /** Deletes every stored file except the keep- ones. */
    public void forget() {
        // listFiles gives null when the delegate is not a readable directory, and then nothing is
        // deleted.
        File[] files = ((File) this.delegate).listFiles();
        if (files == null) return;
        for (final File f : files) {
            if (!f.getName().startsWith("keep-")) f.delete();
        }
    }

    @Override
    public Executor getBackgroundExecutor() {
        // The executor is the one given to the config's builder, so background start-up work runs
        // there.
        return ((WebViewStartUpConfig) this.delegate).mExecutor;
    }

    @Override
    public Set getProfileNamesToLoad() {
        ((WebViewStartUpConfig) this.delegate).getClass();
        // Null here means no list of profile names is given to load.
        return null;
    }

    @Override
    public ProfileStoreBoundaryInterface getProfileStore() {
        return (ProfileStoreBoundaryInterface) HtmlUtils.castToSuppLibClass(ProfileStoreBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) this.delegate).getProfileStore());
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        return (StaticsBoundaryInterface) HtmlUtils.castToSuppLibClass(StaticsBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) this.delegate).getStatics());
    }

    @Override
    public String[] getWebViewFeatures() {
        // The feature names come straight from the provider's supported feature list.
        return ((WebViewProviderFactoryBoundaryInterface) this.delegate).getSupportedFeatures();
    }

    /** Reads house.json, or an empty object when it is missing or unreadable. */
    public JSONObject house() {
        // Missing or unreadable bytes and text that is not valid JSON all yield an empty object,
        // so callers never see null.
        byte[] b = read(new File((File) this.delegate, "house.json"));
        try {
            return b == null ? new JSONObject() : new JSONObject(new String(b, StandardCharsets.UTF_8));
        } catch (JSONException e) { return new JSONObject(); }
    }

    /** The saved household, or null when there is none. */
    public SyncState.Household household() {
        // Unlike house(), this gives null for a missing, unreadable or malformed file, so callers
        // must check for it.
        byte[] b = read(new File((File) this.delegate, "household.json"));
        if (b == null) return null;
        try { return SyncState.Household.of(new JSONObject(new String(b, StandardCharsets.UTF_8))); }
        catch (JSONException e) { return null; }
    }

    @Override
    public Iterator iterator(Splitter splitter, CharSequence charSequence) {
        // The returned iterator gets this strategy, the splitter and the input text.
        return new Splitter$1$1(this, splitter, charSequence, 0);
    }

    /** Reads keep-device.json, or an empty object when it is missing or unreadable. */
    public JSONObject keep() {
        byte[] b = read(new File((File) this.delegate, "keep-device.json"));
        try {
            return b == null ? new JSONObject()
                    : new JSONObject(new String(b, StandardCharsets.UTF_8));
        } catch (JSONException e) { return new JSONObject(); }
    }

    /**
     * Converts the start-up result to its boundary type, builds one
     * IncompatibleApkWebViewProviderFactory per reported blocking location, and one per async
     * location when the WebView reports that feature, then hands a new store built around the
     * result to the waiting callback.
     */
    @Override
    public void onSuccess(InvocationHandler invocationHandler) {
        WebViewStartUpResultBoundaryInterface result = (WebViewStartUpResultBoundaryInterface) HtmlUtils.castToSuppLibClass(WebViewStartUpResultBoundaryInterface.class, invocationHandler);
        Objects.requireNonNull(result);
        List<Throwable> blockingStartUpLocations = result.getBlockingStartUpLocations();
        ArrayList blocking = new ArrayList();
        for (Throwable location : blockingStartUpLocations) {
            blocking.add(new IncompatibleApkWebViewProviderFactory());
        }
        // Stays null when the WebView lacks the async-locations feature, so the async locations
        // are never asked for.
        ArrayList async = null;
        if (WebViewFeatureInternal.ASYNC_WEBVIEW_STARTUP_ASYNC_STARTUP_LOCATIONS.isSupportedByWebView()) {
            List<Throwable> asyncStartUpLocations = result.getAsyncStartUpLocations();
            async = new ArrayList();
            for (Throwable location : asyncStartUpLocations) {
                async.add(new IncompatibleApkWebViewProviderFactory());
            }
        }
        ((ExoPlayerImplInternal$$ExternalSyntheticLambda4) this.delegate).onSuccess(new SyncStore(blocking, async, result));
    }

    /** Saves the household as household.json. */
    public void save(SyncState.Household h) throws IOException {
        // A JSONException is rethrown as IOException, so callers handle a single failure type for
        // saving.
        try {
            write(new File((File) this.delegate, "household.json"),
                h.json().toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) { throw new IOException(e); }
    }

    @Override
    public boolean shouldRunUiThreadStartUpTasks() {
        ((WebViewStartUpConfig) this.delegate).getClass();
        // Tells the provider to run its UI-thread start-up tasks.
        return true;
    }

    @Override
    public void startUpWebView(WebViewStartUpConfig config, ExoPlayerImplInternal$$ExternalSyntheticLambda4 lambda) {
        // The config and the callback are each wrapped in a store and then in an invocation
        // handler, so the provider receives objects it can call through reflection.
        SyncStore configAdapter = new SyncStore(config);
        BoundaryInterfaceReflectionUtil$InvocationHandlerWithDelegateGetter configHandler = new BoundaryInterfaceReflectionUtil$InvocationHandlerWithDelegateGetter(configAdapter);
        SyncStore callbackAdapter = new SyncStore(new ExoPlayerImplInternal$$ExternalSyntheticLambda4(28, lambda));
        BoundaryInterfaceReflectionUtil$InvocationHandlerWithDelegateGetter callbackHandler = new BoundaryInterfaceReflectionUtil$InvocationHandlerWithDelegateGetter(callbackAdapter);
        ((WebViewProviderFactoryBoundaryInterface) this.delegate).startUpWebView(configHandler, callbackHandler);
    }

    @Override
    public void tap(float f2, float f3) {
        // Taps before a game is set are ignored.
        PlayerActivity playerActivity = (PlayerActivity) this.delegate;
        if (playerActivity.game == null) return;
        // Visibility 0 is View.VISIBLE: an open panel closes first, otherwise a shown OSD hides,
        // and only when both are hidden does a tap show the OSD.
        if (playerActivity.panel.getVisibility() == 0) { playerActivity.closePanel(); }
        else if (playerActivity.osd.getVisibility() == 0) { playerActivity.hideOsd(); }
        else { playerActivity.showOsd(); }
    }

    @Override
    public Object transformEntry(Object obj, Object obj2) {
        // The key is ignored; the delegate function maps only the value.
        return ((Function) this.delegate).apply(obj2);
    }

    /** Writes a whole file through a synced temporary file that then replaces it. */
    public void write(File f, byte[] bytes) throws IOException {
        // The temporary file is made in the delegate directory from f's name, so f must lie in
        // that directory for the rename to replace it; keep-device.json is written as
        // keep-device.json.new first.
        File dir = (File) this.delegate;
        // The second isDirectory check lets the call go on when mkdirs fails because the directory
        // already appeared in the meantime.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) throw new IOException("no folder");
        File tmp = new File(dir, f.getName() + ".new");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(bytes);
            // Syncing before the rename puts the new bytes on disk before they replace the old
            // file, so an interrupted save leaves the old file whole.
            out.getFD().sync();
        }
        // If the first rename fails, the old file is deleted and the rename tried once more;
        // failing again throws "not saved".
        if (!tmp.renameTo(f) && (!f.delete() || !tmp.renameTo(f))) throw new IOException("not saved");
    }

    /** The package manager of the Context this store was built around (Qr.inspect). */
    public PackageManager pm() {
        return ((Context) this.delegate).getPackageManager();
    }

    public SyncStore(ArrayList blocking, ArrayList async, WebViewStartUpResultBoundaryInterface result) {
        // Keeps only the start-up result as the delegate.
        this.delegate = result;
    }

    /**
     * Saves house.json through write(), which replaces the old file whole.
     */
    public void house(JSONObject h) throws IOException {
        write(new File((File) this.delegate, "house.json"),
            h.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Saves keep-device.json. */
    public void keep(JSONObject entries) throws IOException {
        // The keep- prefix makes forget() leave this file in place.
        write(new File((File) this.delegate, "keep-device.json"),
            entries.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Saves a channel's state through a synced temporary file that then replaces the old one. */
    public void save(SyncState.Channel c) throws IOException {
        // Same temporary-file, sync and rename steps as write(), but with the binary channel
        // layout.
        File dir = (File) this.delegate;
        File f = new File(dir, "channel-" + c.name + ".bin");
        File tmp = new File(dir, f.getName() + ".new");
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory())
            throw new IOException("no folder");
        try (FileOutputStream out = new FileOutputStream(tmp);
                DataOutputStream d = new DataOutputStream(new BufferedOutputStream(out))) {
            // Version marker checked first by channel(); fields then follow in exactly the order
            // channel() reads them.
            d.writeInt(1);
            d.writeUTF(c.household); d.writeUTF(c.epoch); d.writeUTF(c.mark);
            d.writeLong(c.cursor); d.writeLong(c.badSeq);
            d.writeInt(c.badTries); d.writeBoolean(c.fresh);
            // Each collection is written as its size followed by its entries, values cast to Long
            // or String as the layout needs.
            d.writeInt(c.seen.size());
            for (Object o : c.seen.entrySet()) { Map.Entry e = (Map.Entry) o; d.writeUTF((String) e.getKey()); d.writeLong((Long) e.getValue()); }
            d.writeInt(c.tombs.size());
            for (Object o : c.tombs.entrySet()) { Map.Entry e = (Map.Entry) o; d.writeUTF((String) e.getKey()); d.writeLong((Long) e.getValue()); }
            d.writeInt(c.gone.size());
            for (Object k : c.gone) d.writeUTF((String) k);
            d.writeInt(c.heard.size());
            for (Object o : c.heard.entrySet()) { Map.Entry e = (Map.Entry) o; d.writeUTF((String) e.getKey()); d.writeLong((Long) e.getValue()); }
            d.writeInt(c.before.size());
            for (Object o : c.before.entrySet()) { Map.Entry e = (Map.Entry) o; d.writeUTF((String) e.getKey()); d.writeLong((Long) e.getValue()); }
            d.writeInt(c.carry.size());
            for (Object o : c.carry.entrySet()) { Map.Entry e = (Map.Entry) o; d.writeUTF((String) e.getKey()); d.writeUTF((String) e.getValue()); }
            // The buffered stream must be flushed before the sync, otherwise bytes still in its
            // buffer would miss the file descriptor sync.
            d.flush();
            out.getFD().sync();
        }
        // Same rename fallback as write(): delete the old file and rename once more, or throw "not
        // saved".
        if (!tmp.renameTo(f) && (!f.delete() || !tmp.renameTo(f))) throw new IOException("not saved");
    }

    @Override
    public void startUpWebView(WebViewStartUpConfig config, SyncStore syncStore) {
        // The config is wrapped in a call object and this store gets two calls, built with 0 and
        // 1, which are handed to the provider together with the config as its success and failure
        // callbacks.
        Bridge$$ExternalSyntheticLambda5 configCall = new Bridge$$ExternalSyntheticLambda5(1, config);
        WebViewProviderFactoryAdapter$$ExternalSyntheticLambda1 successCall = new WebViewProviderFactoryAdapter$$ExternalSyntheticLambda1(syncStore, 0);
        WebViewProviderFactoryAdapter$$ExternalSyntheticLambda1 failureCall = new WebViewProviderFactoryAdapter$$ExternalSyntheticLambda1(syncStore, 1);
        ((WebViewProviderFactoryBoundaryInterface) this.delegate).startUpWebView(configCall, successCall, failureCall);
    }
}

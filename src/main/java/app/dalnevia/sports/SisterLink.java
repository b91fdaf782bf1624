package app.dalnevia.sports;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;

/**
 * Sync bridge between the sibling Dalnevia apps.
 *
 * Each app exposes this provider under "{package}.sync". Calls are made only
 * to, and answered only from, the packages listed in {@link #APPS} whose
 * signing key matches the pinned SHA-256 fingerprint. The provider shares
 * the household held in the local sync store and exposes no other data.
 */
public final class SisterLink extends ContentProvider {

    /** {package, hex sha-256 of its signing key}. */
    public static final String[][] APPS = {
            {"app.dalnevia.tv", "18b92149729de95f6982ef9c99c6bdc109473d9b8da8faac7db02ea8c706d89d"},
            {"app.dalnevia.sports", "e8e1c582310de5cba1f9c086a4d8853fa9505f0966edb1c76564b95ed37e2da3"},
            {"app.dalnevia.tube", "d85c029251daba368c0077c1d85f4424fe8ea3f48b905ed813f9b59c1e48f327"}
    };

    /**
     * Calls a method on a sibling app's sync provider. Null when the provider
     * does not belong to that package, the package is not pinned, or the call
     * fails.
     */
    public static Bundle ask(Context context, String pkg, String method, String extra, Bundle args) {
        String authority = pkg + ".sync";
        try {
            PackageManager pm = context.getPackageManager();
            ProviderInfo info = pm.resolveContentProvider(authority, 0);
            // The provider must resolve to the named package itself, so another app declaring the
            // same "{pkg}.sync" authority is never called.
            if (info == null
                    || !pkg.equals(info.packageName)
                    || !pinned(context, pkg)) return null;
            return context.getContentResolver()
                    .call(Uri.parse("content://" + authority), method, extra, args);
        } catch (RuntimeException e) {
            // a missing or failing sibling must not break the caller
            return null;
        }
    }

    /** True when the package is listed and every signer matches its pinned fingerprint. */
    public static boolean pinned(Context context, String pkg) {
        for (String[] app : APPS) {
            if (!app[0].equals(pkg)) continue;
            try {
                android.content.pm.PackageManager pm = context.getPackageManager();
                android.content.pm.Signature[] sigs;
                // SigningInfo and GET_SIGNING_CERTIFICATES exist only from API 28, so earlier
                // releases read the older signatures field.
                if (android.os.Build.VERSION.SDK_INT >= 28) {
                    android.content.pm.PackageInfo pi = pm.getPackageInfo(pkg,
                            android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES);
                    android.content.pm.SigningInfo si = pi.signingInfo;
                    sigs = si == null ? null : si.getApkContentsSigners();
                } else {
                    @SuppressWarnings("deprecation")
                    android.content.pm.PackageInfo pi = pm.getPackageInfo(pkg,
                            android.content.pm.PackageManager.GET_SIGNATURES);
                    sigs = pi.signatures;
                }
                // A package that reports no signers is refused rather than passing the loop with
                // nothing to check.
                if (sigs == null || sigs.length == 0) return false;
                for (android.content.pm.Signature s : sigs) {
                    String fp = Qr.hex(java.security.MessageDigest.getInstance("SHA-256")
                            .digest(s.toByteArray()));
                    // Every signer must match the single pinned fingerprint, so a package signed
                    // by two different keys is never pinned.
                    if (!app[1].equals(fp)) return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        // A package not listed in APPS is never pinned.
        return false;
    }

    /**
     * Answers a pinned sibling app: "household" returns the held household,
     * "adopt" replaces it with the one sent, "unlink" forgets it when the id
     * matches.
     */
    @Override public Bundle call(String method, String extra, Bundle args) {
        Context context = getContext();
        if (context == null) return null;
        // only callers whose package is pinned are answered
        int uid = android.os.Binder.getCallingUid();
        // Several packages can share one uid, and the caller is answered if any of them is pinned.
        String[] pkgs = context.getPackageManager().getPackagesForUid(uid);
        if (pkgs == null) return null;
        boolean trusted = false;
        for (String pkg : pkgs) if (pinned(context, pkg)) { trusted = true; break; }
        if (!trusted) return null;
        // access the sync store under this app's own identity
        long me = android.os.Binder.clearCallingIdentity();
        try {
        SyncStore store = new SyncStore(new java.io.File(context.getFilesDir(), "sync"));
        SyncState.Household mine = store.household();
        Bundle out = new Bundle();
        switch (method) {
            case "household":
                // A household marked alone is not shared. The empty bundle still differs from
                // null, which means refused or failed.
                if (mine != null && !mine.alone) out.putString("json", mine.json().toString());
                return out;
            case "adopt":
                SyncState.Household theirs = SyncState.Household.of(
                        new org.json.JSONObject(args.getString("json", "")));
                // Adopting the household already held leaves the store untouched.
                if (mine != null && mine.id.equals(theirs.id)) return out;
                // a different household replaces the one held
                store.forget();
                store.save(theirs);
                return out;
            case "unlink":
                // only the household held here may be unlinked
                if (mine != null && mine.id.equals(extra)) store.forget();
                return out;
        }
        // An unknown method answers null, the same as a refusal.
        return null;
        } catch (Exception e) {
            // any failure answers null
            return null;
        } finally {
            // Runs on every return path and on exceptions, so the binder thread never keeps this
            // app's identity.
            android.os.Binder.restoreCallingIdentity(me);
        }
    }

    @Override public boolean onCreate() { return true; }
    /**
     * Only call() carries data. The table operations answer nothing.
     */
    @Override public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(android.net.Uri uri) { return null; }
    @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
    @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
    @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
}

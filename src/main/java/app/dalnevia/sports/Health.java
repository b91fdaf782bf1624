package app.dalnevia.sports;

import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.concurrent.ConcurrentHashMap;

/** Per-provider health scores and recently failed candidates. */
public abstract class Health {
	/**
	 * Must be assigned before any method here runs.
	 */
	public static SharedPreferences sp;
	public static final ConcurrentHashMap<String,Long> failed = new ConcurrentHashMap<>();
	public static final ConcurrentHashMap<String,Long> startedAt = new ConcurrentHashMap<>();

	// How long a resolved session of the provider stays usable; preferences and
	// the provider's remote config can override the default.
	public static long sessionLife(String provider) {
		// Defaults are 5 min, 12 min, 3 h, or 0 for other providers. A "<provider>.session"
		// preference wins over the remote "life" value.
		long fallback = "live24".equals(provider) || "wide".equals(provider) ? 5 * 60_000L
			: "futbolx".equals(provider) ? 12 * 60_000L
			: "streamcenter".equals(provider) ? 3 * 60L * 60_000L : 0L;
		return sp.getLong(provider.concat(".session"), Control.source(provider).optLong("life", fallback));
	}

	/**
	 * Moving average starting at 0.6. One failure at weight .2 gives 0.6 × 0.8 = 0.48.
	 */
	public static void blend(String provider, float outcome, float weight) {
		sp.edit().putFloat(provider + ".score",
			sp.getFloat(provider + ".score", 0.6f) * (1 - weight) + outcome * weight).apply();
	}

	// Lowers the provider's score and remembers the failure for ten minutes.
	public static void failed(Candidate candidate) {
		blend(candidate.provider, 0, .2f);
		var now = SystemClock.elapsedRealtime();
		var expired = new java.util.function.Predicate<Long>() {
			@Override public boolean test(Long time) { return now - time > 10 * 60 * 1_000; }
		};
		// Old entries are pruned only when a new failure arrives, so recentlyFailed checks age on
		// its own.
		failed.values().removeIf(expired);
		failed.put(candidate.id(), now);
	}

	public static boolean recentlyFailed(Candidate candidate) {
		var when = failed.get(candidate.id());
		return when != null && SystemClock.elapsedRealtime() - when < 10 * 60 * 1_000;
	}
}

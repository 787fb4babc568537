package mx.raldaro.protection;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import mx.raldaro.runway.security.LoginAttemptGate;

/**
 * In-memory {@link LoginAttemptGate}: per-IP sliding-window failure tracking with a hard lockout
 * once {@code maxAttempts} failures accumulate within {@code windowSeconds}, releasing after
 * {@code lockoutSeconds}. Failures older than the window are dropped, so sporadic mistakes never
 * accumulate into a lockout.
 *
 * <p>State is keyed by client IP and is best-effort (single-process).
 *
 * <p>Per-IP state is bounded ({@code maxIps}) so distributed/spoofed sources cannot grow the map
 * without limit; dead entries (no active window failures and not locked) are purged first, falling
 * back to a full reset when a flood of distinct keys exceeds the bound.
 */
public final class SlidingWindowLoginGate implements LoginAttemptGate {

    /** Default cap on the number of tracked client IPs. */
    private static final int DEFAULT_MAX_IPS = 100_000;

    /** Live protection settings consulted on every recorded failure, so operator edits apply without restart. */
    private final Supplier<ProtectionSettings> settings;

    private final int maxIps;

    private final LongSupplier nowMillis;

    private final ConcurrentHashMap<String, Attempts> byIp = new ConcurrentHashMap<>();

    /**
     * Creates a gate with the default IP cap.
     *
     * @param settings  supplier of the current {@link ProtectionSettings}
     * @param nowMillis supplier of the current time in milliseconds
     */
    public SlidingWindowLoginGate(Supplier<ProtectionSettings> settings, LongSupplier nowMillis) {
        this(settings, DEFAULT_MAX_IPS, nowMillis);
    }

    /**
     * Creates a gate reading protection live from {@code settings} with an explicit IP cap.
     *
     * @param settings  supplier of the current {@link ProtectionSettings}
     * @param maxIps    cap on the number of tracked client IPs
     * @param nowMillis supplier of the current time in milliseconds
     */
    public SlidingWindowLoginGate(Supplier<ProtectionSettings> settings, int maxIps,
            LongSupplier nowMillis) {
        this.settings = settings;
        // Clamped to at least one, so the bound check in recordFailure can always admit a new IP.
        this.maxIps = Math.max(1, maxIps);
        this.nowMillis = nowMillis;
    }

    @Override
    public boolean isLocked(String clientIp) {
        Attempts attempts = this.byIp.get(clientIp);
        // Strictly greater: at exactly lockedUntil the IP is no longer locked. An IP with no entry
        // is never locked.
        return attempts != null && attempts.lockedUntil() > this.nowMillis.getAsLong();
    }

    @Override
    public void recordFailure(String clientIp) {
        // Settings are read on every failure, so changed limits apply from the next recorded
        // failure.
        ProtectionSettings current = current();
        int maxAttempts = current.maxAttempts();
        // Converted in long to avoid int overflow, e.g. a 300 s window becomes 300000 ms.
        long windowMillis = (long) current.windowSeconds() * 1000L;
        long lockoutMillis = (long) current.lockoutSeconds() * 1000L;
        long now = this.nowMillis.getAsLong();
        // Bound the per-IP map. Dead entries are only swept once the bound is reached (an O(n)
        // scan); the common known-IP case never pays it. A flood of distinct keys is bounded by a
        // full reset.
        if (this.byIp.size() >= this.maxIps && !this.byIp.containsKey(clientIp)) {
            // Only a new IP at the bound triggers eviction; a known IP keeps recording even when
            // the map is full.
            this.byIp.entrySet().removeIf(entry -> entry.getValue().isDead(now, windowMillis));
            if (this.byIp.size() >= this.maxIps) {
                // A full reset forgets every tracked failure and lockout, including IPs that were
                // locked.
                this.byIp.clear();
            }
        }
        // The deque and lockout are mutated under the entry's own monitor, not under a lock on the
        // map.
        this.byIp.computeIfAbsent(clientIp, k -> new Attempts())
                .onFailure(now, windowMillis, maxAttempts, lockoutMillis);
    }

    @Override
    public void recordSuccess(String clientIp) {
        // Success drops the whole entry, clearing both recent failures and any active lockout.
        this.byIp.remove(clientIp);
    }

    /**
     * Returns the live protection settings, never {@code null}.
     *
     * @return the in-effect protection settings
     */
    private ProtectionSettings current() {
        // A missing, null-returning or throwing supplier yields the defaults, so the settings
        // lookup never makes recordFailure throw.
        if (this.settings == null) {
            return ProtectionSettings.defaults();
        }
        try {
            ProtectionSettings resolved = this.settings.get();
            return resolved != null ? resolved : ProtectionSettings.defaults();
        } catch (RuntimeException e) {
            return ProtectionSettings.defaults();
        }
    }

    /**
     * Mutable per-IP sliding-window state guarded by its own monitor.
     */
    private static final class Attempts {

        private final Deque<Long> failures = new ArrayDeque<>();

        private long lockedUntil;

        /**
         * Records a failure, trimming failures that aged out of the window.
         *
         * @param now           current time in millis
         * @param windowMillis  sliding window length in millis
         * @param maxAttempts   failures that trigger lockout
         * @param lockoutMillis lockout duration in millis
         */
        synchronized void onFailure(long now, long windowMillis, int maxAttempts, long lockoutMillis) {
            // Failures strictly older than now - window are dropped; one exactly at the cutoff
            // still counts.
            while (!this.failures.isEmpty() && this.failures.peekFirst() < now - windowMillis) {
                this.failures.pollFirst();
            }
            this.failures.addLast(now);
            // Lockout starts at the maxAttempts-th failure within the window, e.g. 5 failures
            // within 300 s lock the IP for 900 s. Failures while locked still land in the window,
            // so each one extends lockedUntil to now + lockout.
            if (this.failures.size() >= maxAttempts) {
                this.lockedUntil = now + lockoutMillis;
            }
        }

        /**
         * Returns the instant until which this IP is locked out.
         *
         * @return lockout expiry in millis, or 0 when never locked
         */
        synchronized long lockedUntil() {
            return this.lockedUntil;
        }

        /**
         * {@code true} when no failure survives the window and no lockout is active.
         *
         * @param now          current time in millis
         * @param windowMillis sliding window length in millis
         * @return whether the entry is safe to evict
         */
        synchronized boolean isDead(long now, long windowMillis) {
            // Trims exactly as onFailure does, so eviction agrees with what the window still
            // counts.
            while (!this.failures.isEmpty() && this.failures.peekFirst() < now - windowMillis) {
                this.failures.pollFirst();
            }
            return this.failures.isEmpty() && this.lockedUntil <= now;
        }
    }
}

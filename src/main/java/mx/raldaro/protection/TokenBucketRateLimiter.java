package mx.raldaro.protection;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * Per-IP token-bucket rate limiter: each distinct client IP gets its own bucket of
 * {@code capacity} tokens refilled at {@code refillPerSecond}; a request consumes one token and is
 * rejected (to be answered 429) when the bucket is empty, so bursts up to {@code capacity} are
 * tolerated while the sustained rate converges to {@code refillPerSecond}.
 *
 * <p>State is best-effort and local to this instance. The per-IP map is bounded by
 * {@code maxKeys} (clearing it when exceeded) so a large enumeration of source IPs cannot grow
 * memory without limit; a legitimate key then simply resets to full capacity, which only errs
 * toward allowing.
 *
 * <p>The {@code nanoTime} supplier is injected so tests can drive a deterministic clock.
 */
public final class TokenBucketRateLimiter {

    private final int capacity;

    private final double refillPerSecond;

    private final int maxKeys;

    private final LongSupplier nanoTime;

    /** Whether a rate-limit breach can auto-block the offending IP. */
    private final boolean autoBlockEnabled;

    /** Breaches of one IP within {@link #breachWindowMillis} that trigger an auto-block. */
    private final int breachThreshold;

    private final long breachWindowMillis;

    /** How long (seconds) an auto-block bans the IP. */
    private final long blockSeconds;

    /** Blocklist the auto-block writes a ban into (may be null when auto-blocking is off). */
    private final IpBlocklist blocklist;

    /** Wall-clock (millis) supplier, separate from the nanosecond bucket clock. */
    private final LongSupplier milliTime;

    private final ConcurrentHashMap<String, Bucket> buckets = new ConcurrentHashMap<>();

    /**
     * Creates a limiter with auto-blocking disabled.
     *
     * @param capacity        burst capacity (maximum tokens) per key; clamped to at least 1
     * @param refillPerSecond sustained refill rate in tokens per second
     * @param maxKeys         cap on tracked keys before the map is cleared to bound memory
     * @param nanoTime        monotonic nanosecond clock
     */
    public TokenBucketRateLimiter(int capacity, double refillPerSecond, int maxKeys,
            LongSupplier nanoTime) {
        // Auto-blocking is off: there is no blocklist, the AutoBlock is disabled and the wall
        // clock is fixed at 0, so lastSeenMillis reported for offenders stays 0.
        this(capacity, refillPerSecond, maxKeys, nanoTime, null, new AutoBlock(false, 0, 0, 0), () -> 0L);
    }

    /**
     * Creates a limiter that, when {@code autoBlock} is enabled, converts repeated breaches into a
     * temporary blocklist ban.
     *
     * @param capacity        burst capacity (maximum tokens) per key; clamped to at least 1
     * @param refillPerSecond sustained refill rate in tokens per second
     * @param maxKeys         cap on tracked keys before the map is cleared to bound memory
     * @param nanoTime        monotonic nanosecond clock
     * @param blocklist       blocklist to ban into (ignored when auto-blocking is off)
     * @param autoBlock       auto-block thresholds, window and ban duration
     * @param milliTime       wall-clock millis supplier for the breach window
     */
    public TokenBucketRateLimiter(int capacity, double refillPerSecond, int maxKeys,
            LongSupplier nanoTime, IpBlocklist blocklist, AutoBlock autoBlock, LongSupplier milliTime) {
        // Clamps keep at least one token of capacity and one tracked key. A negative refill
        // becomes 0, so an emptied bucket never refills.
        this.capacity = Math.max(1, capacity);
        this.refillPerSecond = Math.max(0, refillPerSecond);
        this.maxKeys = Math.max(1, maxKeys);
        this.nanoTime = nanoTime;
        this.blocklist = blocklist;
        // Auto-blocking needs both the flag and a blocklist; without a blocklist it stays off
        // whatever autoBlock says.
        this.autoBlockEnabled = autoBlock != null && autoBlock.enabled() && blocklist != null;
        // With a null autoBlock the values are 1 breach, a 1000 ms window and a 1 s ban. Otherwise
        // each is clamped to at least 1, e.g. windowSeconds 60 gives 60000 ms.
        this.breachThreshold = autoBlock != null ? Math.max(1, autoBlock.breachThreshold()) : 1;
        this.breachWindowMillis = autoBlock != null
                ? Math.max(1, autoBlock.windowSeconds()) * 1000L : 1000L;
        this.blockSeconds = autoBlock != null
                ? Math.max(1, autoBlock.blockSeconds()) : 1L;
        this.milliTime = milliTime;
    }

    /**
     * Auto-block parameters: whether enabled, the breaches that trip a ban, the window breaches
     * must fall within, and the resulting ban duration in seconds.
     *
     * @param enabled        whether repeated breaches auto-block an IP
     * @param breachThreshold breaches within the window that trigger a ban
     * @param windowSeconds  the breach window length in seconds
     * @param blockSeconds   how long the auto-ban lasts, in seconds
     */
    public record AutoBlock(boolean enabled, int breachThreshold, long windowSeconds,
            long blockSeconds) {
    }

    /**
     * A rate-limit violation summary for one client IP.
     *
     * @param ip           the offending client IP
     * @param requests     total requests observed from this IP
     * @param throttled    requests rejected with 429
     * @param lastSeenMillis wall-clock time of the most recent request
     */
    public record Offender(String ip, long requests, long throttled, long lastSeenMillis) {
    }

    /**
     * Attempts to admit a request from {@code key}, consuming one token when available.
     *
     * @param key the client identifier (an IP) being rate-limited
     * @return {@code true} when admitted, {@code false} when the bucket is empty (answer 429)
     */
    public boolean tryAcquire(String key) {
        // Cleared before inserting, so the map can hold maxKeys + 1 entries. A clear resets every
        // IP to full capacity and drops its breach history and offender counters.
        if (this.buckets.size() > this.maxKeys) {
            this.buckets.clear();
        }
        // Both clocks are read once per call, before the bucket lock, so every update in this call
        // uses the same instants.
        long now = this.nanoTime.getAsLong();
        long nowMillis = this.milliTime.getAsLong();
        // A new key starts with a full bucket.
        Bucket bucket = this.buckets.computeIfAbsent(key, k -> new Bucket(this.capacity, now));
        boolean allowed;
        boolean autoBlock;
        // mutate under the bucket monitor only
        synchronized (bucket) {
            allowed = bucket.tryAcquire(this.refillPerSecond, this.capacity, now, nowMillis);
            // A breach is recorded only on rejection and only when auto-blocking is on.
            autoBlock = !allowed && this.autoBlockEnabled
                    && bucket.recordBreach(nowMillis, this.breachWindowMillis, this.breachThreshold);
        }
        // The ban is written after the bucket monitor is released, so the blocklist call never
        // runs while this bucket is locked.
        if (autoBlock) {
            this.blocklist.block(key, this.blockSeconds, "auto: rate-limit", false);
        }
        return allowed;
    }

    /**
     * Returns the clients that have been rate-limited, most throttled first, capped to
     * {@code limit}.
     *
     * @param limit max rows to return
     * @return the top offending IPs by throttled-request count
     */
    public List<Offender> topOffenders(int limit) {
        List<Offender> out = new ArrayList<>();
        // Each bucket is read under its monitor, so requests, throttled and lastSeenMillis come
        // from one consistent state.
        this.buckets.forEach((ip, bucket) -> {
            synchronized (bucket) {
                if (bucket.throttled > 0) {
                    out.add(new Offender(ip, bucket.requests, bucket.throttled, bucket.lastSeenMillis));
                }
            }
        });
        out.sort(Comparator.comparingLong(Offender::throttled).reversed());
        // A negative limit yields an empty list. Otherwise at most limit rows are returned, copied
        // out of the sorted list.
        return out.size() > limit ? new ArrayList<>(out.subList(0, Math.max(0, limit))) : out;
    }

    /** Per-key bucket state. */
    private static final class Bucket {

        private double tokens;

        private long lastNanos;

        private long requests;

        private long throttled;

        private long lastSeenMillis;

        /** Wall-clock instants (millis) of recent breaches, trimmed to the breach window. */
        private final Deque<Long> breaches = new ArrayDeque<>();

        Bucket(int capacity, long now) {
            this.tokens = capacity;
            this.lastNanos = now;
        }

        boolean tryAcquire(double refillPerSecond, int capacity, long now, long nowMillis) {
            // Negative elapsed time counts as zero, and tokens are capped at capacity. E.g. with
            // capacity 10 and 2 tokens/s, an empty bucket idle for 3 s holds 6 tokens, so this
            // request passes and leaves 5.
            double elapsedSeconds = Math.max(0, (now - this.lastNanos) / 1_000_000_000.0);
            this.tokens = Math.min(capacity, this.tokens + (elapsedSeconds * refillPerSecond));
            this.lastNanos = now;
            this.requests++;
            this.lastSeenMillis = nowMillis;
            // A request needs a whole token; fractional refills accumulate across calls.
            if (this.tokens >= 1) {
                this.tokens -= 1;
                return true;
            }
            this.throttled++;
            return false;
        }

        /**
         * Records a rate-limit breach and reports whether the recent breaches within the window now
         * reach the auto-block {@code threshold} (counters then reset so the ban is not repeated).
         */
        boolean recordBreach(long nowMillis, long windowMillis, int threshold) {
            // Breaches strictly older than the window are dropped before counting. E.g. with
            // threshold 3 and a 60 s window, the third rejection within 60 s bans the IP; the
            // deque is then emptied, so the next ban needs three fresh breaches.
            long cutoff = nowMillis - windowMillis;
            while (!this.breaches.isEmpty() && this.breaches.peekFirst() < cutoff) {
                this.breaches.pollFirst();
            }
            this.breaches.addLast(nowMillis);
            if (this.breaches.size() >= threshold) {
                this.breaches.clear();
                return true;
            }
            return false;
        }
    }
}

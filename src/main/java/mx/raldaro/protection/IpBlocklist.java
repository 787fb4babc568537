package mx.raldaro.protection;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.YamlStore;
import mx.raldaro.runway.web.CidrSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manual or automatic IP blocklist. Entries are keyed by an exact IP or a
 * CIDR range and may be permanent ({@code untilEpochSeconds == 0}) or
 * expire after a given number of seconds.
 *
 * <h3>Admin / localhost allowlist</h3>
 * Two classes of address are <b>exempt by construction</b>, checked
 * <em>before</em> any block lookup:
 * <ul>
 * <li>the configured {@link CidrSet allowlist}, via {@link #isAllowlisted};</li>
 * <li><b>loopback</b> ({@code 127.0.0.0/8}, {@code ::1}) — always, with no
 * configuration required.</li>
 * </ul>
 * Neither can be blocked, so the admin is never locked out from localhost.
 *
 * <h3>Persistence</h3>
 * Manual blocks survive a restart via {@link YamlStore}, in the file the
 * {@link StorageLayout} names for the blocklist. Auto-blocks are kept in
 * memory only.
 */
public final class IpBlocklist {

    private static final Logger log = LoggerFactory.getLogger(IpBlocklist.class);

    /** A single persisted/active block. {@code untilEpochSeconds == 0} is permanent. */
    public record Entry(String ip, String reason, long untilEpochSeconds, boolean manual) {
        /**
         * The expiry second itself already counts as expired: with until 1000, the entry is still
         * active at 999 and expired at 1000. A value of 0 is never expired.
         */
        public boolean isExpired(long nowEpochSeconds) {
            return untilEpochSeconds != 0 && untilEpochSeconds <= nowEpochSeconds;
        }

        public boolean indefinite() {
            return untilEpochSeconds == 0;
        }
    }

    private final Path file;
    private final YamlStore yaml;
    private final CidrSet allowlist;
    /** Exact IP and/or CIDR key → entry. Manual + auto share one map. */
    private final ConcurrentHashMap<String, Entry> blocks = new ConcurrentHashMap<>();
    /** CIDR-only keys, rebuilt whenever a CIDR key is added or removed. */
    private volatile CidrSet cidrBlocks = CidrSet.of(List.of());
    private final LongSupplier nowSeconds;

    /** Production constructor: file from the storage layout, real clock. */
    public IpBlocklist(StorageLayout layout, YamlStore yaml, CidrSet allowlist) {
        // Milliseconds are cut down to whole epoch seconds, the unit every expiry uses.
        this(layout.blocklistFile(), yaml, allowlist,
                () -> System.currentTimeMillis() / 1000L);
    }

    /** Test constructor: injectable file and clock. */
    IpBlocklist(Path file, YamlStore yaml, CidrSet allowlist, LongSupplier nowSeconds) {
        this.file = file;
        this.yaml = yaml;
        // A null allowlist becomes an empty set, so later contains calls need no null check.
        this.allowlist = allowlist != null ? allowlist : CidrSet.of(List.of());
        this.nowSeconds = nowSeconds;
        // Load before indexing: the CIDR index is built from the map's keys, so persisted CIDR
        // blocks only take effect once they are in the map.
        loadManual();
        rebuildCidrIndex();
    }

    /**
     * {@code true} when this client is exempt from the blocklist: the
     * configured allowlist or loopback (see class javadoc).
     */
    public boolean isAllowlisted(String ip) {
        if (ip == null || ip.isBlank()) {
            return false;
        }
        // Loopback is exempt even with an empty allowlist.
        if (isLoopback(ip)) {
            return true;
        }
        return allowlist.contains(ip);
    }

    /**
     * {@code true} if {@code ip} is currently blocked (and not allowlisted).
     * Exact-IP entries match first; CIDR entries follow. Expired entries
     * are treated as absent (and lazily swept). Fails open — a blocklist
     * fault never refuses traffic here.
     */
    public boolean isBlocked(String ip) {
        return blockKind(ip) != null;
    }

    /**
     * The kind of active block for {@code ip}, or {@code null} when
     * unblocked: {@code "blocklist-manual"}, {@code "blocklist-auto"},
     * or {@code "blocklist-cidr"}. Allowlisted / loopback clients and
     * expired entries return {@code null}. Convenience over
     * {@link #match}.
     */
    public String blockKind(String ip) {
        Match m = match(ip);
        return m == null ? null : m.kind();
    }

    /**
     * What blocked a request and how long the block runs. {@code kind} is
     * one of {@code blocklist-manual}, {@code blocklist-auto},
     * {@code blocklist-cidr}; {@code remainingSeconds} is the exact-IP
     * entry's time left ({@code 0} = permanent), and {@code 0} for a CIDR
     * block, which has no single expiry.
     */
    public record Match(String kind, long remainingSeconds) {

        /** {@code true} for an automatically raised block. */
        public boolean autoEscalated() {
            return "blocklist-auto".equals(kind);
        }
    }

    /**
     * The active block for {@code ip}, or {@code null} when unblocked.
     * An exact-IP entry wins over CIDR membership. Allowlisted / loopback
     * clients return {@code null}; expired entries are swept. Fails open —
     * returns {@code null} on any internal fault, never refusing traffic here.
     */
    public Match match(String ip) {
        if (ip == null || ip.isBlank()) {
            return null;
        }
        try {
            // Exemption wins over any stored entry, including one added before the address was
            // allowlisted.
            if (isAllowlisted(ip)) {
                return null;
            }
            long now = nowSeconds.getAsLong();
            Entry exact = blocks.get(ip);
            if (exact != null) {
                if (!exact.isExpired(now)) {
                    // 0 is kept for permanent blocks. A timed entry reports at least 1, for
                    // example until 1600 at now 1000 gives 600.
                    long remaining = exact.indefinite() ? 0
                            : Math.max(1, exact.untilEpochSeconds() - now);
                    return new Match(exact.manual() ? "blocklist-manual" : "blocklist-auto",
                            remaining);
                }
                // An expired exact entry is dropped and the lookup goes on, so a CIDR block can
                // still match the same address.
                remove(ip);
            }
            // The index holds no expiry, so lapsed ranges are swept first, as list() does.
            if (cidrBlocks.contains(ip)) {
                blocks.values().stream().filter(e -> isCidr(e.ip()) && e.isExpired(now))
                        .map(Entry::ip).toList().forEach(this::remove);
            }
            // A range has no single expiry, so CIDR membership always reports 0 remaining.
            return cidrBlocks.contains(ip)
                    ? new Match("blocklist-cidr", 0) : null;
        } catch (RuntimeException failOpen) {
            log.warn("blocklist check failed for {} — failing open (rate-limit floor still applies): {}", ip, failOpen.toString());
            return null;
        }
    }

    /**
     * Block {@code ipOrCidr} for {@code seconds} (0 or less = permanent).
     * The entry is persisted when {@code manual}. Returns {@code false}
     * (and blocks nothing) for an allowlisted/loopback target.
     */
    public boolean block(String ipOrCidr, long seconds, String reason, boolean manual) {
        if (ipOrCidr == null || ipOrCidr.isBlank()) {
            return false;
        }
        String key = ipOrCidr.trim();
        if (isAllowlisted(key)) {
            return false;                // never lock out admin/localhost
        }
        // Any seconds of 0 or less means permanent. At now 1000 with seconds 600, the block runs
        // until 1600.
        long until = seconds <= 0 ? 0 : nowSeconds.getAsLong() + seconds;
        // Any existing entry for the key is replaced, together with its reason, expiry and manual
        // flag.
        blocks.put(key, new Entry(key, reason == null ? "" : reason, until, manual));
        // Only CIDR keys need the index. Exact IPs are looked up directly in the map.
        if (isCidr(key)) {
            rebuildCidrIndex();
        }
        // Only manual blocks reach the file. Auto-blocks are lost on restart.
        if (manual) {
            persistManual();
        }
        return true;
    }

    /** Remove a block (manual or auto). */
    public void unblock(String ipOrCidr) {
        if (ipOrCidr == null) {
            return;
        }
        remove(ipOrCidr.trim());
    }

    /** Active (non-expired) entries, longest-running first. */
    public List<Entry> list() {
        long now = nowSeconds.getAsLong();
        // Sweep expired entries lazily as we list.
        List<String> expired = new ArrayList<>();
        for (Entry e : blocks.values()) {
            if (e.isExpired(now)) {
                expired.add(e.ip());
            }
        }
        expired.forEach(this::remove);
        List<Entry> active = new ArrayList<>(blocks.values());
        // Permanent entries sort as Long.MAX_VALUE, so after the reversal they come first,
        // followed by the latest expiry. For example: permanent, then 1600, then 1200.
        active.sort(Comparator.comparingLong(
                (Entry e) -> e.indefinite() ? Long.MAX_VALUE : e.untilEpochSeconds()).reversed());
        return active;
    }

    private void remove(String key) {
        // Expiry and unblocking both pass through here, so both appear in recentlyEnded.
        Entry prev = blocks.remove(key);
        if (prev != null) {
            recordLapsed(prev);
        }
        if (isCidr(key)) {
            rebuildCidrIndex();
        }
        // The file is rewritten only when the removed entry was a manual one.
        if (prev != null && prev.manual()) {
            persistManual();
        }
    }

    /**
     * Recompute the CIDR-only index from the live map. Rebuilds run one at a time, so the last one
     * written has read the newest keys.
     */
    private synchronized void rebuildCidrIndex() {
        cidrBlocks = CidrSet.of(blocks.keySet().stream()
                .filter(IpBlocklist::isCidr).toList());
    }

    private void loadManual() {
        StoredBlocklist stored;
        try {
            // A missing file yields an empty Optional and loads nothing.
            stored = yaml.read(file, StoredBlocklist.class).orElse(null);
        } catch (IOException | RuntimeException e) {
            log.warn("could not read {} — starting with no persisted blocks: {}",
                    file, e.toString());
            return;                     // degrade, never throw
        }
        if (stored == null || stored.getEntries() == null) {
            return;
        }
        long now = nowSeconds.getAsLong();
        for (StoredBlocklist.StoredEntry s : stored.getEntries()) {
            if (s == null || s.getIp() == null || s.getIp().isBlank()) {
                continue;
            }
            // Everything in the file is a manual block. When the same IP appears twice, the later
            // line wins.
            Entry e = new Entry(s.getIp().trim(),
                    s.getReason() == null ? "" : s.getReason(),
                    s.getUntilEpochSeconds(), true);
            // Entries that expired while the app was down are skipped. The file keeps them until
            // the next persist.
            if (!e.isExpired(now)) {
                blocks.put(e.ip(), e);
            }
        }
    }

    private synchronized void persistManual() {
        List<StoredBlocklist.StoredEntry> manual = new ArrayList<>();
        // The whole manual set is written each time, so the file mirrors the map as it is at this
        // moment. Writes run one at a time, so an older set is never written last.
        for (Entry e : blocks.values()) {
            if (e.manual()) {
                manual.add(new StoredBlocklist.StoredEntry(e.ip(), e.reason(),
                        e.untilEpochSeconds()));
            }
        }
        try {
            yaml.write(file, new StoredBlocklist(manual));
        } catch (IOException | RuntimeException e) {
            // On a failed write the in-memory blocks stay active, and the file lags until the next
            // successful persist.
            log.warn("could not persist manual blocks to {}: {}", file, e.toString());
        }
    }

    private static boolean isCidr(String key) {
        // Any key containing '/' is treated as a CIDR range.
        return key != null && key.indexOf('/') >= 0;
    }

    // -------------------------------------------------------- recently lapsed

    /**
     * A block that just ended, either by expiry or by being unblocked.
     */
    public record Lapsed(String ip, String reason, boolean manual, long endedAt) {}

    private static final int HISTORY_LIMIT = 100;

    /** Bounded, newest-first history of ended blocks — in memory only. */
    private final Deque<Lapsed> history = new ArrayDeque<>();

    /** Append a freshly ended block to the bounded history (newest first). */
    private void recordLapsed(Entry ended) {
        // ArrayDeque is not thread-safe, and removals can run from concurrent request threads.
        synchronized (history) {
            history.addFirst(new Lapsed(ended.ip(), ended.reason(), ended.manual(),
                    nowSeconds.getAsLong()));
            // The newest entry is at the front, so trimming from the back drops the oldest once
            // there are more than 100.
            while (history.size() > HISTORY_LIMIT) {
                history.removeLast();
            }
        }
    }

    /**
     * Blocks that recently ended, newest first — bounded to the most
     * recent {@value #HISTORY_LIMIT}. In-memory only (resets on restart).
     */
    public List<Lapsed> recentlyEnded() {
        synchronized (history) {
            // The copy is taken under the lock, so callers get a snapshot they can iterate freely.
            return List.copyOf(history);
        }
    }

    /** {@code true} for a loopback address literal. */
    private static boolean isLoopback(String ip) {
        // A zone suffix is removed first, so "::1%lo0" is checked as "::1".
        String text = stripZone(ip);
        if (text.isEmpty()) {
            return false;
        }
        try {
            // ofLiteral parses the text only and never does a name lookup. Hostnames and CIDR
            // strings throw and count as not loopback.
            return InetAddress.ofLiteral(text).isLoopbackAddress();
        } catch (RuntimeException notALiteral) {
            return false;
        }
    }

    private static String stripZone(String ip) {
        String text = ip.trim();
        int pct = text.indexOf('%');
        return pct < 0 ? text : text.substring(0, pct);
    }
}

package mx.raldaro.protection;

import java.util.Set;

import mx.raldaro.runway.protect.EdgeGuard;
import mx.raldaro.runway.protect.EdgeRequest;
import mx.raldaro.runway.protect.EdgeVerdict;
import mx.raldaro.runway.protect.RejectionOutcome;
import mx.raldaro.runway.web.CidrSet;

/**
 * A protection-module {@link EdgeGuard} that maps the rate limiter and the dynamic IP blocklist
 * onto {@link EdgeVerdict}s at the transport edge.
 *
 * <p>Decision order:
 *
 * <ol>
 *   <li>{@link CidrSet allowlist} exemption — exempt IPs are never limited or rejected;</li>
 *   <li>{@link IpBlocklist} — a block answers 403 (or 429 while an auto-block escalation lasts);</li>
 *   <li>the {@link TokenBucketRateLimiter} — an empty per-IP bucket answers 429, engaging the
 *       limiter's auto-block escalation when configured.</li>
 * </ol>
 */
public final class RateLimitEdgeGuard implements EdgeGuard {

    private final CidrSet allowlist;
    private final IpBlocklist blocklist;
    private final TokenBucketRateLimiter limiter;

    /**
     * @param allowlist exempt IPs/CIDRs, never limited or rejected
     * @param blocklist the dynamic IP blocklist (403, or 429 while an auto-block escalation holds)
     * @param limiter the per-IP token-bucket rate limiter (429)
     */
    public RateLimitEdgeGuard(CidrSet allowlist, IpBlocklist blocklist, TokenBucketRateLimiter limiter) {
        this.allowlist = allowlist;
        this.blocklist = blocklist;
        this.limiter = limiter;
    }

    @Override
    public EdgeVerdict check(EdgeRequest request) {
        String ip = request.clientIp();
        // Checked first, so an allowlisted IP passes even when it is also on the blocklist.
        if (this.allowlist.contains(ip)) {
            // Trusted IPs are exempt from both the blocklist and the limiter.
            return EdgeVerdict.pass();
        }
        // The blocklist comes before the limiter, so blocked IPs never consume tokens or add
        // breaches.
        IpBlocklist.Match block = this.blocklist.match(ip);
        if (block != null) {
            // An auto-escalated block with time left answers 429, with its remaining seconds
            // clamped to int as the retry hint. Any other block, or one with no time left, answers
            // a plain 403.
            if (block.autoEscalated() && block.remainingSeconds() > 0) {
                return EdgeVerdict.reject(429,
                        (int) Math.min(Integer.MAX_VALUE, block.remainingSeconds()), block.kind());
            }
            return EdgeVerdict.reject(403, block.kind());
        }
        if (!this.limiter.tryAcquire(ip)) {
            return EdgeVerdict.reject(429, 1, "rate-limit"); // 1s retry hint
        }
        return EdgeVerdict.pass();
    }

    @Override
    public Set<RejectionOutcome> declaredOutcomes() {
        // The status and kind pairs this guard declares; keep them in step with the verdicts check
        // returns.
        return Set.of(
                new RejectionOutcome(429, "rate-limit"),
                new RejectionOutcome(429, "blocklist-auto"),
                new RejectionOutcome(403, "blocklist-auto"),
                new RejectionOutcome(403, "blocklist-manual"),
                new RejectionOutcome(403, "blocklist-cidr"));
    }

}

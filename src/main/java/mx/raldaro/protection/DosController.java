/*
 * Backs the anti-DoS operator page. The GET gathers the limiter's worst offenders and the
 * blocklist's active and recently ended entries into the model. The two POSTs change the blocklist
 * and redirect back to that page with a flash. Every handler requires CONFIGURE_APP, and the
 * limiter and blocklist are the state these handlers share with the rest of the module.
 */
package mx.raldaro.protection;

import java.util.List;

import mx.raldaro.runway.spi.service.ConsoleScreen;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * The anti-DoS console: the top rate-limit offenders, the active and recently ended blocks, and a
 * manual block (IP or CIDR, with a duration and a reason) and unblock. Gated by {@code CONFIGURE_APP}.
 */
@Controller
@ConsoleScreen
public class DosController {

    /** Offender rows shown on the console. */
    static final int TOP_OFFENDERS = 20;

    /**
     * Read only here, for the offender ranking.
     */
    private final TokenBucketRateLimiter rateLimiter;

    /**
     * Read for the two block tables and written by block and unblock.
     */
    private final IpBlocklist blocklist;

    private final MessageSource messages;

    public DosController(TokenBucketRateLimiter rateLimiter, IpBlocklist blocklist,
            @Qualifier("operatorAwareMessageSource") MessageSource messages) {
        this.rateLimiter = rateLimiter;
        this.blocklist = blocklist;
        this.messages = messages;
    }

    @GetMapping("/app/admin/dos")
    @PreAuthorize("@authz.may('CONFIGURE_APP')")
    public String console(Model model) {
        // TOP_OFFENDERS is passed as the row count, so the page stays bounded however many
        // addresses the limiter tracks.
        List<TokenBucketRateLimiter.Offender> offenders = this.rateLimiter.topOffenders(TOP_OFFENDERS);
        model.addAttribute("offenders", offenders);
        model.addAttribute("blocks", this.blocklist.list());
        model.addAttribute("recentlyEnded", this.blocklist.recentlyEnded());
        model.addAttribute("contentTemplate", "__plugin__/protection/dos");
        model.addAttribute("pageTitleKey", "protection.dos.title");
        return "operator/op-layout";
    }

    /** A manual block; {@code seconds} of 0 or less is permanent. */
    @PostMapping("/app/admin/dos/block")
    @PreAuthorize("@authz.may('CONFIGURE_APP')")
    public String block(@RequestParam String ip,
            @RequestParam(defaultValue = "0") long seconds,
            @RequestParam(defaultValue = "") String reason,
            RedirectAttributes redirect) {
        if (this.blocklist.block(ip, seconds, reason, true)) {
            redirect.addFlashAttribute("flash", message("protection.dos.blocked", "Blocked {0}.", ip));
        } else {
            redirect.addFlashAttribute("error", message("protection.dos.refused",
                    "{0} cannot be blocked: it is empty, allowlisted or loopback.", ip));
        }
        return "redirect:/app/admin/dos";
    }

    @PostMapping("/app/admin/dos/unblock")
    @PreAuthorize("@authz.may('CONFIGURE_APP')")
    public String unblock(@RequestParam String ip, RedirectAttributes redirect) {
        this.blocklist.unblock(ip);
        // No result of unblock is used, so this confirmation follows every unblock call that
        // returns normally.
        redirect.addFlashAttribute("flash", message("protection.dos.unblocked", "Unblocked {0}.", ip));
        return "redirect:/app/admin/dos";
    }

    private String message(String code, String fallback, String ip) {
        return this.messages.getMessage(code, new Object[] {ip}, fallback, LocaleContextHolder.getLocale());
    }
}

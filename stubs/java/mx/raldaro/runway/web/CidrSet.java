// Stand-in for the host platform's CidrSet: a set of IPv4/IPv6 addresses and CIDR ranges.
package mx.raldaro.runway.web;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CidrSet {

    private record Range(byte[] network, int prefix) {
        boolean contains(byte[] address) {
            if (address.length != network.length) {
                return false;
            }
            int full = prefix / 8;
            for (int i = 0; i < full; i++) {
                if (address[i] != network[i]) {
                    return false;
                }
            }
            int rest = prefix % 8;
            if (rest == 0) {
                return true;
            }
            int mask = 0xFF << (8 - rest);
            return (address[full] & mask) == (network[full] & mask);
        }
    }

    private final List<Range> ranges;

    private CidrSet(List<Range> ranges) {
        this.ranges = ranges;
    }

    /** Builds the set from "address" or "address/prefix" entries; entries that do not parse are left out. */
    public static CidrSet of(Collection<String> entries) {
        List<Range> ranges = new ArrayList<>();
        if (entries != null) {
            for (String entry : entries) {
                Range range = parse(entry);
                if (range != null) {
                    ranges.add(range);
                }
            }
        }
        return new CidrSet(ranges);
    }

    /** {@code true} when {@code ip} is an address literal inside one of the ranges. */
    public boolean contains(String ip) {
        byte[] address = literal(ip);
        return address != null && ranges.stream().anyMatch(r -> r.contains(address));
    }

    private static Range parse(String entry) {
        if (entry == null) {
            return null;
        }
        String text = entry.trim();
        int slash = text.indexOf('/');
        byte[] network = literal(slash < 0 ? text : text.substring(0, slash));
        if (network == null) {
            return null;
        }
        int prefix = network.length * 8;
        if (slash >= 0) {
            try {
                prefix = Integer.parseInt(text.substring(slash + 1));
            } catch (NumberFormatException e) {
                return null;
            }
            if (prefix < 0 || prefix > network.length * 8) {
                return null;
            }
        }
        return new Range(network, prefix);
    }

    private static byte[] literal(String ip) {
        if (ip == null || ip.isBlank()) {
            return null;
        }
        try {
            return InetAddress.ofLiteral(ip.trim()).getAddress();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

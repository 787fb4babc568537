/*
 * Mutable persisted shape of the IP blocklist: a list of entries, each pairing an IP with a reason
 * text and an expiry in epoch seconds. No-arg constructors and getter/setter pairs let it be
 * filled field by field.
 */
package mx.raldaro.protection;

import java.util.ArrayList;
import java.util.List;

/** Persisted model of the dynamic IP blocklist. */
public class StoredBlocklist {

    /** Currently blocked IPs. */
    private List<StoredEntry> entries = new ArrayList<>();

    public StoredBlocklist() {
    }

    /**
     * A null list becomes a fresh empty list, so getEntries starts out non-null after this
     * constructor.
     */
    public StoredBlocklist(List<StoredEntry> entries) {
        this.entries = entries != null ? entries : new ArrayList<>();
    }

    public List<StoredEntry> getEntries() {
        // Returns the held list itself, so changes made by callers alter this model.
        return this.entries;
    }

    /**
     * Stores the argument as given, without the constructor's null replacement.
     */
    public void setEntries(List<StoredEntry> entries) {
        this.entries = entries;
    }

    public static class StoredEntry {

        private String ip = "";

        private String reason = "";

        /** Expiry as epoch seconds. */
        private long untilEpochSeconds;

        public StoredEntry() {
        }

        public StoredEntry(String ip, String reason, long untilEpochSeconds) {
            this.ip = ip;
            this.reason = reason;
            this.untilEpochSeconds = untilEpochSeconds;
        }

        public String getIp() { return this.ip; }
        public void setIp(String ip) { this.ip = ip; }
        public String getReason() { return this.reason; }
        public void setReason(String reason) { this.reason = reason; }
        public long getUntilEpochSeconds() { return this.untilEpochSeconds; }
        public void setUntilEpochSeconds(long untilEpochSeconds) { this.untilEpochSeconds = untilEpochSeconds; }
    }
}

/*
 * Tracks which player has claimed each link code, holding one entry per code in a concurrent map
 * keyed by the code. `link` claims a code atomically, so the first player to submit it keeps it
 * and later claimants are only told who holds it. Lookups, per-player queries and removals all
 * scan or copy that same map. `entries` and `removeAll` hand callers separate copies rather than
 * the live map.
 */
package ai.resourcepack.presence.link;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class LinkManager {

    /**
     * Pairs a player's id with the name they had when claiming; the constructor is
     * package-private, so only this package creates entries.
     */
    public static final class LinkEntry {
        public final UUID playerId;
        public final String playerName;

        LinkEntry(UUID playerId, String playerName) {
            this.playerId = playerId;
            this.playerName = playerName;
        }
    }

    public enum LinkResult {
        LINKED,
        ALREADY_LINKED_TO_YOU,
        CLAIMED_BY_ANOTHER_PLAYER
    }

    /**
     * A ConcurrentHashMap lets concurrent claims and scans run without a lock, and it rejects null
     * codes, so `link(null, ...)` throws NullPointerException.
     */
    private final Map<String, LinkEntry> entriesByKey = new ConcurrentHashMap<>();

    public LinkResult link(String code, UUID playerId, String playerName) {
        // putIfAbsent is atomic: when two players submit the same code at once, exactly one gets
        // null back and LINKED. A repeat by the same player returns the stored entry, so it keeps
        // the originally recorded name.
        LinkEntry existing = entriesByKey.putIfAbsent(code, new LinkEntry(playerId, playerName));
        if (existing == null) {
            return LinkResult.LINKED;
        }
        return existing.playerId.equals(playerId) ? LinkResult.ALREADY_LINKED_TO_YOU : LinkResult.CLAIMED_BY_ANOTHER_PLAYER;
    }

    public LinkEntry get(String key) {
        return entriesByKey.get(key);
    }

    void remove(String key) {
        entriesByKey.remove(key);
    }

    public boolean isEmpty() {
        return entriesByKey.isEmpty();
    }

    public Map<String, LinkEntry> removeAllForPlayer(UUID playerId) {
        Map<String, LinkEntry> removed = new ConcurrentHashMap<>();
        // Removing entries from a ConcurrentHashMap while forEach walks it is allowed; iteration
        // is weakly consistent and throws no ConcurrentModificationException.
        entriesByKey.forEach((key, entry) -> {
            if (entry.playerId.equals(playerId)) {
                entriesByKey.remove(key);
                removed.put(key, entry);
            }
        });
        return removed;
    }

    public List<String> codesForPlayer(UUID playerId) {
        List<String> codes = new ArrayList<>();
        entriesByKey.forEach((key, entry) -> {
            if (entry.playerId.equals(playerId)) {
                codes.add(key);
            }
        });
        return codes;
    }

    public Map<String, LinkEntry> entries() {
        // Returns a snapshot, so callers can iterate it while codes are linked or removed.
        return new ConcurrentHashMap<>(entriesByKey);
    }

    public Map<String, LinkEntry> removeAll() {
        Map<String, LinkEntry> removed = new ConcurrentHashMap<>(entriesByKey);
        // The copy is taken before clearing, so the caller still receives every entry that was
        // removed.
        entriesByKey.clear();
        return removed;
    }
}

/*
 * Manages parties through three maps: owner to members, member to owner, and invitee to the owner
 * who invited them. `invite` records a pending invite, `accept` turns it into membership, and
 * `deny` or `withdraw` drop it. `leave`, `kick`, `disband` and `handleQuit` undo membership. The
 * methods that touch more than one map are synchronized on the manager, so the two membership maps
 * stay mirrored. An owner has an entry in `membersByOwner` only while at least one member remains.
 */
package ai.resourcepack.presence.link;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PartyManager {

    public enum InviteResult {
        INVITED,
        ALREADY_IN_PARTY,
        IN_ANOTHER_PARTY,
        SELF
    }

    /**
     * Members are kept in join order. These LinkedHashSets are not thread-safe themselves and are
     * read or changed only inside synchronized methods.
     */
    private final Map<UUID, LinkedHashSet<UUID>> membersByOwner = new ConcurrentHashMap<>();
    /**
     * Reverse index of `membersByOwner`; `accept`, `leave`, `kick` and `disband` update both maps
     * together.
     */
    private final Map<UUID, UUID> ownerByMember = new ConcurrentHashMap<>();
    /**
     * Holds at most one pending inviter per invitee.
     */
    private final Map<UUID, UUID> pendingByInvitee = new ConcurrentHashMap<>();

    public synchronized InviteResult invite(UUID ownerId, UUID inviteeId) {
        if (ownerId.equals(inviteeId)) {
            return InviteResult.SELF;
        }
        Set<UUID> members = membersByOwner.get(ownerId);
        if (members != null && members.contains(inviteeId)) {
            return InviteResult.ALREADY_IN_PARTY;
        }
        // Someone counts as taken if they are a member of a party or own one themselves.
        if (ownerByMember.containsKey(inviteeId) || membersByOwner.containsKey(inviteeId)) {
            return InviteResult.IN_ANOTHER_PARTY;
        }
        // A newer invite overwrites an older one. For example, if A invites C and then B invites
        // C, `accept(C)` puts C in B's party.
        pendingByInvitee.put(inviteeId, ownerId);
        return InviteResult.INVITED;
    }

    UUID pendingInviteFrom(UUID inviteeId) {
        return pendingByInvitee.get(inviteeId);
    }

    public synchronized UUID accept(UUID inviteeId) {
        // The invite is consumed even when acceptance then fails, so a refused accept leaves
        // nothing pending.
        UUID ownerId = pendingByInvitee.remove(inviteeId);
        // Rechecked because the invitee may have become a member or an owner since the invite was
        // sent.
        if (ownerId == null || ownerByMember.containsKey(inviteeId) || membersByOwner.containsKey(inviteeId)) {
            return null;
        }
        // The party is created here on the first acceptance; before that the owner has no entry.
        membersByOwner.computeIfAbsent(ownerId, ignored -> new LinkedHashSet<>()).add(inviteeId);
        ownerByMember.put(inviteeId, ownerId);
        return ownerId;
    }

    public UUID deny(UUID inviteeId) {
        return pendingByInvitee.remove(inviteeId);
    }

    public boolean withdraw(UUID inviteeId, UUID ownerId) {
        // Two-argument remove clears the invite only if it is still from this owner, so a newer
        // invite from someone else survives.
        return pendingByInvitee.remove(inviteeId, ownerId);
    }

    public synchronized UUID leave(UUID memberId) {
        UUID ownerId = ownerByMember.remove(memberId);
        if (ownerId == null) {
            return null;
        }
        Set<UUID> members = membersByOwner.get(ownerId);
        if (members != null) {
            members.remove(memberId);
            // Dropping the empty set makes `hasParty` and the checks in `invite` and `accept`
            // treat the owner as party-less again.
            if (members.isEmpty()) {
                membersByOwner.remove(ownerId);
            }
        }
        return ownerId;
    }

    public synchronized boolean kick(UUID ownerId, UUID memberId) {
        Set<UUID> members = membersByOwner.get(ownerId);
        // remove returns false when the player was not a member, and in that case nothing is
        // changed.
        if (members == null || !members.remove(memberId)) {
            return false;
        }
        ownerByMember.remove(memberId);
        if (members.isEmpty()) {
            membersByOwner.remove(ownerId);
        }
        return true;
    }

    public synchronized List<UUID> disband(UUID ownerId) {
        Set<UUID> members = membersByOwner.remove(ownerId);
        if (members == null) {
            return Collections.emptyList();
        }
        for (UUID member : members) {
            ownerByMember.remove(member);
        }
        // Also cancels any invites the owner still has outstanding.
        pendingByInvitee.values().removeIf(ownerId::equals);
        return new ArrayList<>(members);
    }

    public synchronized List<UUID> handleQuit(UUID playerId) {
        List<UUID> changed = new ArrayList<>();
        pendingByInvitee.remove(playerId);
        // Drops both the invite addressed to the quitting player and every invite they sent.
        pendingByInvitee.values().removeIf(playerId::equals);
        // Ownership is handled first, then the player's membership in another party; the returned
        // list holds the ids of owners whose party changed.
        if (membersByOwner.containsKey(playerId)) {
            disband(playerId);
            changed.add(playerId);
        }
        UUID formerOwner = leave(playerId);
        if (formerOwner != null) {
            changed.add(formerOwner);
        }
        return changed;
    }

    public synchronized List<UUID> membersOf(UUID ownerId) {
        Set<UUID> members = membersByOwner.get(ownerId);
        // Returns a copy, so callers can use it outside the lock.
        return members == null ? Collections.emptyList() : new ArrayList<>(members);
    }

    public UUID ownerOf(UUID memberId) {
        return ownerByMember.get(memberId);
    }

    boolean hasParty(UUID ownerId) {
        return membersByOwner.containsKey(ownerId);
    }
}

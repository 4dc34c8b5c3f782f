/*
 * Unit tests of PartyManager's party rules, each starting from a fresh manager with three random
 * ids; join invites and then accepts, ignoring both results.
 */
package ai.resourcepack.presence.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ai.resourcepack.presence.link.PartyManager.InviteResult;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PartyManagerTest {

    private final PartyManager parties = new PartyManager();
    private final UUID owner = UUID.randomUUID();
    private final UUID member = UUID.randomUUID();
    private final UUID other = UUID.randomUUID();

    private void join(UUID partyOwner, UUID invitee) {
        parties.invite(partyOwner, invitee);
        parties.accept(invitee);
    }

    @Test
    void refusesInvitingYourselfYourMembersAndAnotherPartysMembersOrOwner() {
        join(owner, member);
        assertEquals(InviteResult.SELF, parties.invite(owner, owner));
        assertEquals(InviteResult.ALREADY_IN_PARTY, parties.invite(owner, member));
        assertEquals(InviteResult.IN_ANOTHER_PARTY, parties.invite(other, member));
        assertEquals(InviteResult.IN_ANOTHER_PARTY, parties.invite(other, owner));
    }

    @Test
    void consumesAnInviteWhoseAcceptFailsAndDropsADisbandedOwnersInvites() {
        // other is invited to owner's party but then owns one, so its accept fails; the test
        // expects that invite to be used up, so after disbanding a second accept still finds
        // nothing.
        parties.invite(owner, other);
        join(other, member);
        assertNull(parties.accept(other));
        parties.disband(other);
        assertNull(parties.accept(other));

        join(owner, member);
        parties.invite(owner, other);
        // Disbanding drops invites the owner sent, so other's accept gives null.
        parties.disband(owner);
        assertNull(parties.accept(other));
    }

    @Test
    void anOwnerWhoQuitsDisbandsAndAMemberWhoQuitsLeaves() {
        join(owner, member);
        join(owner, other);
        // A member's quit leaves the party and returns the owner to notify; the owner's quit
        // disbands it, so other has no owner.
        assertEquals(List.of(owner), parties.handleQuit(member));
        assertEquals(List.of(other), parties.membersOf(owner));
        assertEquals(List.of(owner), parties.handleQuit(owner));
        assertNull(parties.ownerOf(other));
    }
}

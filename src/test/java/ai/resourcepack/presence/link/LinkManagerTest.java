/*
 * Checks that, of 1000 parallel LinkManager.link calls for one code, each with a fresh random
 * player id, exactly one returns LINKED.
 */
package ai.resourcepack.presence.link;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class LinkManagerTest {

    @Test
    void concurrentClaimsOfOneCodeGiveOneLink() {
        LinkManager links = new LinkManager();
        long linked = IntStream.range(0, 1000).parallel()
                .mapToObj(i -> links.link("abc", UUID.randomUUID(), "player" + i))
                .filter(LinkManager.LinkResult.LINKED::equals)
                .count();
        assertEquals(1, linked);
    }
}

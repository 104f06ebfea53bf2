package gg.ixleza.cosmetic.command;

import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

class GrantDeadlineParserTest {
    /**
     * A fixed now keeps every expected expiry exact.
     */
    private static final long NOW = 1_700_000_000_000L;

    private static long expiry(String raw, long now) {
        Optional<GrantDeadlineParser.Deadline> deadline = GrantDeadlineParser.parse(raw, now);
        assertTrue(deadline.isPresent(), () -> "expected a deadline for " + raw);
        return deadline.get().expiresAtEpochMillis();
    }

    private static void assertRefused(String raw, long now) {
        assertEquals(Optional.empty(), GrantDeadlineParser.parse(raw, now), () -> "expected refusal of " + raw);
    }

    @Test
    void durationSegmentsAddUpFromNow() {
        // 1d12h is 86_400_000 + 43_200_000 = 129_600_000 ms.
        assertEquals(NOW + 129_600_000L, expiry("1d12h", NOW));
        // 30 × 60_000 = 1_800_000 ms.
        assertEquals(NOW + 1_800_000L, expiry("30m", NOW));
        // Every unit once: 1w + 2d + 3h + 4m + 5s.
        assertEquals(NOW + 604_800_000L + 172_800_000L + 10_800_000L + 240_000L + 5_000L,
                expiry("1w2d3h4m5s", NOW));
        // Units are case-insensitive and surrounding blanks are trimmed.
        assertEquals(NOW + 7_200_000L, expiry("  2H ", NOW));
    }

    @Test
    void isoInstantMustLieStrictlyInTheFuture() {
        String iso = "2030-01-01T00:00:00Z";
        long at = Instant.parse(iso).toEpochMilli();
        // One millisecond before the instant is accepted and the instant itself is refused, so the
        // deadline must lie strictly in the future.
        assertEquals(at, expiry(iso, at - 1));
        assertRefused(iso, at);
        assertRefused("2020-01-01T00:00:00Z", NOW);
    }

    @Test
    void permanentWordsIgnoreCase() {
        for (String word : new String[]{"permanent", " FOREVER ", "永久"}) {
            var deadline = GrantDeadlineParser.parse(word, NOW).orElseThrow();
            assertTrue(deadline.permanentGrant(), word);
            // Permanent grants use 0 as their expiry. The permanentGrant flag is what marks them,
            // not the epoch.
            assertEquals(0L, deadline.expiresAtEpochMillis(), word);
        }
    }

    @Test
    void zeroDurationRefused() {
        // A total of zero gives no deadline at all.
        assertRefused("0s", NOW);
        assertRefused("0d0h", NOW);
    }

    @Test
    void overflowRefused() {
        // Amount too long for a long.
        assertRefused("99999999999999999999s", NOW);
        // Amount fits, amount * unit does not.
        assertRefused("9223372036854775807s", NOW);
        // Duration fits, now + duration does not.
        assertRefused("1s", Long.MAX_VALUE - 10);
        // ISO instant whose epoch millis do not fit in a long.
        assertRefused("+1000000000-01-01T00:00:00Z", NOW);
    }

    @Test
    void garbageRefused() {
        // Blank, no duration segments, text between segments.
        for (String raw : new String[]{"   ", "abc", "1d x2h"}) {
            assertRefused(raw, NOW);
        }
    }
}

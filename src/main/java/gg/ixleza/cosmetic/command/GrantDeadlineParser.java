/*
 * Turns the optional duration argument of a grant into an expiry time. parse tries, in order, a
 * permanent keyword, an absolute ISO-8601 instant that must lie after the given now, and finally a
 * run of number-unit segments whose sum is added to now; any other input gives an empty result.
 * Deadline keeps the resulting epoch milliseconds together with the text as typed, using zero to
 * mean permanent.
 */
package gg.ixleza.cosmetic.command;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GrantDeadlineParser {
    /**
     * One segment is a decimal count followed by a single unit letter, matched against the
     * lowercased text.
     */
    private static final Pattern DURATION_SEGMENT = Pattern.compile("(\\d+)([smhdw])");

    private GrantDeadlineParser() {
    }

    public static Optional<Deadline> parse(String raw, long nowEpochMillis) {
        if (raw == null || raw.isBlank()) return Optional.empty();
        String trimmed = raw.trim();
        String normalized = trimmed.toLowerCase(Locale.ROOT);
        // Keywords are matched case-insensitively, so "PERMANENT" also works.
        if (normalized.equals("permanent") || normalized.equals("forever") || normalized.equals("永久")) {
            return Optional.of(Deadline.permanent());
        }
        try {
            // Parsed from the trimmed text without lowercasing, since ISO instants use uppercase
            // letters such as T and Z.
            long epochMillis = Instant.parse(trimmed).toEpochMilli();
            // An instant at or before now is rejected instead of producing an already expired
            // grant.
            return epochMillis > nowEpochMillis
                    ? Optional.of(new Deadline(epochMillis, trimmed))
                    : Optional.empty();
        } catch (DateTimeParseException | ArithmeticException ignored) {
            // not an ISO instant; fall through to duration parsing
        }

        Matcher matcher = DURATION_SEGMENT.matcher(normalized);
        int cursor = 0;
        long durationMillis = 0L;
        try {
            while (matcher.find()) {
                // Segments must be contiguous: in "1dx2h" the second match starts at 3 while the
                // cursor is at 2, so the input is rejected.
                if (matcher.start() != cursor) return Optional.empty();
                long amount = Long.parseLong(matcher.group(1));
                long unitMillis = switch (matcher.group(2)) {
                    case "s" -> 1_000L;
                    case "m" -> 60_000L;
                    case "h" -> 3_600_000L;
                    case "d" -> 86_400_000L;
                    case "w" -> 604_800_000L;
                    default -> throw new IllegalStateException("未知时长单位");
                };
                // Exact arithmetic turns overflow into an empty result; "1d12h" gives 86,400,000 +
                // 43,200,000 = 129,600,000 ms.
                durationMillis = Math.addExact(durationMillis, Math.multiplyExact(amount, unitMillis));
                cursor = matcher.end();
            }
            // Rejects trailing text, inputs with no segments such as "abc", and zero totals such
            // as "0d".
            if (cursor != normalized.length() || durationMillis <= 0L) return Optional.empty();
            return Optional.of(new Deadline(Math.addExact(nowEpochMillis, durationMillis), trimmed));
        } catch (ArithmeticException | NumberFormatException exception) {
            return Optional.empty();
        }
    }

    public record Deadline(long expiresAtEpochMillis, String input) {
        public Deadline {
            // Negative values are rejected because zero and up are the only meaningful encodings.
            if (expiresAtEpochMillis < 0L)
                throw new IllegalArgumentException("expiresAtEpochMillis 不能小于 0");
        }

        public static Deadline permanent() {
            return new Deadline(0L, "permanent");
        }

        public boolean permanentGrant() {
            // Zero is the permanent sentinel.
            return expiresAtEpochMillis == 0L;
        }

        public Instant expiresAt() {
            // Callers must check permanentGrant() first, since a permanent deadline has no
            // instant.
            if (permanentGrant()) throw new IllegalStateException("永久所有权没有到期时间");
            return Instant.ofEpochMilli(expiresAtEpochMillis);
        }
    }
}

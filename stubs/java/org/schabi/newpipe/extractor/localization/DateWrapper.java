// Stand-in for NewPipeExtractor's localization.DateWrapper: an upload date the site gives.
package org.schabi.newpipe.extractor.localization;

import java.io.Serializable;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

public class DateWrapper implements Serializable {
    private final Instant instant;

    public DateWrapper(Instant instant) { this.instant = instant; }

    public Instant getInstant() { return instant; }

    public OffsetDateTime offsetDateTime() { return instant.atOffset(ZoneOffset.UTC); }

    /** An ISO-8601 date from the site ("2026-03-01T12:00:00Z"), or null when it gives none. */
    public static DateWrapper parse(String iso) {
        if (iso == null || iso.isEmpty()) return null;
        try {
            return new DateWrapper(OffsetDateTime.parse(iso).toInstant());
        } catch (RuntimeException e) {
            return null;
        }
    }
}

/*
 * Computes how much storage a map installation needs and whether internal and SD free space can
 * hold it, with every sum overflow-checked through add. required takes the largest of a minimum,
 * twice the archive, and archive plus unpacked size. check splits that requirement between
 * internal storage and SD, counts credit as internal space, and returns a Check snapshot. gb
 * formats byte counts for display.
 */
package com.dratavio.plus.maps;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

/** Storage space rules for map installation, in binary GiB. */
public final class MapSpacePolicy {
    public static final long GIB = 1024L * 1024L * 1024L;
    /**
     * Used as the minimum when metadata gives none; DOWNLOAD_MARGIN is 512 MiB.
     */
    public static final long FALLBACK = 19L * GIB;
    public static final long DOWNLOAD_MARGIN = 512L * 1024L * 1024L;

    private MapSpacePolicy() {}

    public static long add(long left, long right) throws IOException {
        // Negative operands are rejected along with overflowing sums.
        if (left < 0 || right < 0 || left > Long.MAX_VALUE - right) {
            throw new IOException("Storage size overflow");
        }
        return left + right;
    }

    /** Largest of the minimum (or the fallback), twice the archive, and archive plus unpacked size. */
    public static long required(Long fallOnlyMinimum, long newestArchive, long newestUnpacked) throws IOException {
        if (newestArchive <= 0 || newestUnpacked < 0 || fallOnlyMinimum != null && fallOnlyMinimum < 0) {
            throw new IOException("Invalid storage metadata");
        }
        long minimum = fallOnlyMinimum == null ? FALLBACK : fallOnlyMinimum;
        // With a 6 GiB archive, 10 GiB unpacked and no minimum, this gives max(19, 12, 16) = 19
        // GiB.
        return Math.max(minimum, Math.max(add(newestArchive, newestArchive), add(newestArchive, newestUnpacked)));
    }

    /**
     * Decide whether free space suffices. With SD selected, internal storage must hold the archive plus
     * a margin (at least half the requirement), SD must hold the unpacked data, and both together the
     * whole requirement. The credit counts as free internal space.
     */
    public static Check check(Long fallOnlyMinimum, long newestArchive, long newestUnpacked, boolean sdSelected,
                              long internalFree, long sdFree, long credit) throws IOException {
        long required = required(fallOnlyMinimum, newestArchive, newestUnpacked);
        // Credit cannot exceed the archive size.
        if (internalFree < 0 || sdFree < 0 || credit < 0 || credit > newestArchive) {
            throw new IOException("Invalid available storage");
        }
        long internalRequired = sdSelected
                ? Math.max(required / 2 + required % 2, add(newestArchive, DOWNLOAD_MARGIN))
                : required;
        long sdRequired = sdSelected ? newestUnpacked : 0;
        // Saturates at Long.MAX_VALUE instead of overflowing.
        long internal = internalFree > Long.MAX_VALUE - credit ? Long.MAX_VALUE : internalFree + credit;
        long installSpace = sdFree;
        if (sdSelected && installSpace > Long.MAX_VALUE - internal) installSpace = Long.MAX_VALUE;
        else if (sdSelected) installSpace += internal;
        // Continuing the example with 10 GiB internal and 12 GiB SD free: 10 ≥ 9.5, 12 ≥ 10 and 22
        // ≥ 19, so the check is sufficient.
        boolean sufficient = internal >= internalRequired
                && (!sdSelected || sdFree >= sdRequired && installSpace >= required);
        // The reported internal requirement is reduced by the credit and floored at zero, the
        // credit is reported as retained, and SD free space is reported as zero when SD is not
        // selected.
        return new Check(required, newestArchive, Math.max(0L, internalRequired - credit), sdRequired,
                internalFree, sdSelected ? sdFree : 0L, credit, sdSelected, sufficient);
    }

    /** Format a byte count as GiB with one decimal; a comma separator unless the language is English. */
    public static String gb(long bytes, boolean up, String language) {
        // Negative counts are clamped to zero, and up chooses between ceiling and floor: 1.5 GiB
        // plus one byte gives "1.6" when rounding up and "1.5" when rounding down, written "1,5"
        // for any language other than "en", including null.
        String value = BigDecimal.valueOf(Math.max(0, bytes))
                .divide(BigDecimal.valueOf(GIB), 1, up ? RoundingMode.CEILING : RoundingMode.FLOOR)
                .toPlainString();
        return !"en".equals(language) ? value.replace('.', ',') : value;
    }

    /**
     * Immutable result of check: the requirements as check computed them and the free space it was
     * given.
     */
    public static final class Check {
        public final long required;
        public final long archive;
        public final long internalRequired;
        public final long sdRequired;
        public final long internalFree;
        public final long sdFree;
        public final long retained;
        public final boolean sd;
        public final boolean sufficient;

        Check(long required, long archive, long internalRequired, long sdRequired,
              long internalFree, long sdFree, long retained, boolean sd, boolean sufficient) {
            this.required = required;
            this.archive = archive;
            this.internalRequired = internalRequired;
            this.sdRequired = sdRequired;
            this.internalFree = internalFree;
            this.sdFree = sdFree;
            this.retained = retained;
            this.sd = sd;
            this.sufficient = sufficient;
        }
    }
}

/*
 * Turns raw iGO settings bytes into a checked allowed-points map command and a digest of the
 * profile path plus the command fields. parse rejects unfinished or foreign commands. readStable
 * re-reads the settings through KmlFileStore until two consecutive reads give the same digest, so
 * a command that is still being written is not accepted from a single read. requireCurrent repeats
 * that check against a digest taken earlier. Changed signals that another command took over, and
 * it stops retries at once.
 */
package com.dratavio.plus.kml;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

/**
 * Allowed-points map command read from the iGO settings, together with a
 * digest that identifies the profile and the command fields.
 */
public final class MapExportRequest {
    /**
     * There are up to seven reads with pauses between them, so readStable sleeps at most 6 × 50 =
     * 300 ms before giving up.
     */
    private static final int    READS    = 7;
    private static final int    DELAY_MS = 50;


    /** Thrown when the command was replaced or changed between reads. */
    public static final class Changed extends IOException {
        public Changed(String message) { super(message); }
    }

    public final MapConverter.Request request;
    /** Digest of the profile path and the command fields. */
    public final String identity;

    /** Copy of the settings bytes the command was parsed from. */
    public final byte[] snapshot;

    private MapExportRequest(byte[] bytes, MapConverter.Request accepted,
                             String commandIdentity) {
        // The array is cloned so that later writes to the caller's buffer do not alter the stored
        // snapshot.
        snapshot = bytes.clone();
        request = accepted;
        identity = commandIdentity;
    }

    /**
     * Checks run in a fixed order: profile, kind, protocol marker, token, catalog keys, then show
     * points. The first check that fails decides which exception is thrown. A kind that cannot be
     * read is reported as partial_command rather than Changed, so readStable keeps retrying.
     */
    public static MapExportRequest parse(byte[] bytes, Path profile)
            throws IOException, MapConverter.ConversionException {
        if (profile == null) {
            throw new IOException("Не определён профиль разрешённых точек.");
        }
        String kind;
        try {
            kind = PointEditRequest.commandKind(bytes);
        } catch (PointEditRequest.InvalidRequest invalid) {
            throw new MapConverter.ConversionException("partial_command",
                    "Команда разрешённых точек ещё сохраняется.", invalid);
        }
        // An empty kind is let through. Only a different non-empty kind counts as a replacement,
        // and it throws Changed so that readStable stops retrying.
        if (!kind.isEmpty() && !"map".equals(kind)) {
            throw new Changed("Команда разрешённых точек заменена другой командой iGO.");
        }
        MapConverter.Request request = MapConverter.parse(bytes);
        if (!"dratavio-plus-kml-v1".equals(request.values.get("dlxmapprotocol"))) {
            throw new MapConverter.ConversionException(
                    "no_protocol", "Нет полной команды обновления разрешённых точек.");
        }
        // The pattern admits only digits with no leading zero. A value like 3000000000 still
        // overflows int, so parseInt throws and the token is reported as bad_request.
        if (!request.token.matches("[1-9][0-9]*")) {
            throw new MapConverter.ConversionException(
                    "bad_request", "Не сохранён номер команды разрешённых точек.");
        }
        try {
            if (Integer.parseInt(request.token) <= 0) throw new NumberFormatException();
        } catch (NumberFormatException invalid) {
            throw new MapConverter.ConversionException(
                    "bad_request", "Некорректный номер команды разрешённых точек.", invalid);
        }
        // For a map command both catalog keys must exist before the request counts as complete.
        // Their values are not checked here.
        if ("map".equals(kind) && (!request.values.containsKey("dlxallowv2")
                || !request.values.containsKey("dlxallowpointsv1"))) {
            throw new MapConverter.ConversionException(
                    "partial_catalog", "Список разрешённых точек ещё сохраняется.");
        }
        // A show command must carry points that can be parsed.
        if ("show".equals(request.mode)) MapConverter.parsePoints(request);

        // Each field is written as name:present:length:value, so values holding ':' or newlines
        // cannot make two different inputs produce the same text. A missing key and an empty value
        // differ only in the present flag.
        StringBuilder identity = new StringBuilder();
        field(identity, "profile", true, profile.toFile().getCanonicalPath());
        Map<String, String> values = request.values;
        String[] names = {"dlxcommandkind", "dlxmapprotocol", "dlxmapmode",
                "dlxmaprequest", "dlxallowv2", "dlxallowpointsv1"};
        for (String name : names) {
            String value = values.get(name);
            // Mode and token come from the parsed request, while the present flag still reflects
            // whether the raw key exists in values.
            if ("dlxmapmode".equals(name)) value = request.mode;
            else if ("dlxmaprequest".equals(name)) value = request.token;
            field(identity, name, values.containsKey(name), value == null ? "" : value);
        }
        return new MapExportRequest(bytes, request, PointEditRequest.digest(identity.toString()));
    }

    /**
     * For name dlxmapmode, present, with value show, it appends dlxmapmode:1:4:show followed by a
     * newline.
     */
    private static void field(StringBuilder identity, String name,
                              boolean present, String value) {
        identity.append(name).append(':').append(present ? '1' : '0')
                .append(':').append(value.length()).append(':')
                .append(value).append('\n');
    }

    /** Read the newest complete identical pair of settings snapshots. */
    public static MapExportRequest readStable(KmlFileStore store, Path profile,
                                              String expectedIdentity, byte[] firstSnapshot)
            throws IOException, MapConverter.ConversionException {
        if (store == null || profile == null) {
            throw new IOException("Не определён профиль разрешённых точек.");
        }
        String previous = null;
        IOException ioFailure = null;
        MapConverter.ConversionException conversionFailure = null;
        // The loop returns only when two consecutive attempts both parse and give the same
        // identity. Any failed attempt clears previous, so a matching pair can never straddle a
        // failure.
        for (int attempt = 0; attempt < READS; attempt++) {
            if (attempt > 0) {
                try { Thread.sleep(DELAY_MS); }
                catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Проверка команды разрешённых точек прервана.",
                            interrupted);
                }
            }
            // Failures are reset on every attempt, so after the loop only the last attempt's
            // failure is reported.
            ioFailure = null;
            conversionFailure = null;
            MapExportRequest current;
            byte[] bytes = null;
            try {
                // The first read may use the snapshot the caller already has.
                bytes = attempt == 0 && firstSnapshot != null
                        ? firstSnapshot : store.readSettingsSnapshot(profile);
                current = parse(bytes, profile);
            } catch (Changed changed) {
                throw changed;
            } catch (MapConverter.ConversionException invalid) {
                conversionFailure = invalid;
                previous = null;
                continue;
            } catch (IOException missing) {
                previous = null;
                ioFailure = missing;
                continue;
            }
            // With an expected identity, any successful read that differs aborts at once instead
            // of waiting for stability.
            if (expectedIdentity != null && !expectedIdentity.equals(current.identity)) {
                throw new Changed("Команда разрешённых точек в iGO изменилась; "
                        + "выполняется проверка новой команды.");
            }
            if (current.identity.equals(previous)) return current;
            previous = current.identity;
            ioFailure = null; conversionFailure = null;
        }
        // Only the final attempt can leave a failure set here. If that attempt parsed but did not
        // match the one before it, both are null and the still-changing error is thrown.
        if (conversionFailure != null) throw conversionFailure;
        if (ioFailure != null) throw ioFailure;
        throw new IOException("Команда разрешённых точек ещё меняется. "
                + "Повторите действие в iGO.");
    }

    /** Re-read the current settings and reject any command mutation. */
    public void requireCurrent(KmlFileStore store, Path profile)
            throws IOException, MapConverter.ConversionException {
        // Passing this object's identity makes any different command throw Changed. The null first
        // snapshot forces fresh reads, and the returned object is discarded.
        readStable(store, profile, identity, null);
    }
}

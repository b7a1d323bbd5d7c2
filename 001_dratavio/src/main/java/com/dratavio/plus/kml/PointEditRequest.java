/*
 * Turns a profile settings snapshot into a validated editor command. The bytes are decoded as
 * UTF-8, or as UTF-16 when a byte-order mark is present, and the key=value lines of the [lua]
 * section are collected. The dlxpe* keys are then checked and stored in an immutable request.
 * readStable rereads the snapshot through KmlFileStore until two consecutive reads give the same
 * key, so a command that is still being written is not acted on. InvalidRequest.absent separates
 * "no editor command present" from "command present but malformed".
 */
package com.dratavio.plus.kml;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class PointEditRequest {
    public static final String PROTOCOL = "dratavio-poi-editor-v1";
    private static final int STABILITY_READS = 7;
    private static final int STABILITY_DELAY_MS = 50;
    /**
     * Coordinates are integers scaled by 2^23 = 8388608 per degree, so latitude is limited to
     * ±754974720 and longitude to ±1509949440.
     */
    private static final long UNITS = 1L << 23;
    public final String token, action, category, name, group, provider, poiId;
    public final long latRaw, lonRaw;

    private PointEditRequest(Map<String, String> values) throws InvalidRequest {
        token = value(values, "dlxperequest");
        // The pattern allows one to ten digits with no leading zero, so "0" and "007" are
        // rejected, and the parsed value is then capped at 2000000001.
        if (!token.matches("[1-9][0-9]{0,9}")) {
            throw invalid("Некорректный номер команды редактора.");
        }
        try {
            if (Long.parseLong(token) > 2000000001L) {
                throw invalid("Слишком большой номер команды редактора.");
            }
        } catch (NumberFormatException e) {
            throw invalid("Некорректный номер команды редактора.");
        }
        action = value(values, "dlxpeaction");
        category = value(values, "dlxpecategory");
        // Category is validated only for add, so a delete request keeps whatever category string
        // it carried, including an empty one.
        if (!"add".equals(action) && !"delete".equals(action)) {
            throw invalid("Неизвестная операция редактора.");
        }
        if ("add".equals(action) && !validCategory(category)) {
            throw invalid("Неизвестная категория новой точки.");
        }
        latRaw = coordinate(value(values, "dlxpelat"), 90 * UNITS);
        lonRaw = coordinate(value(values, "dlxpelon"), 180 * UNITS);
        name = text(value(values, "dlxpename"), 2048);
        group = text(value(values, "dlxpegroup"), 2048);
        // Provider gets no length or character check; it is only compared against "kmlpoi" for
        // delete, and any provider is accepted for add.
        provider = value(values, "dlxpeprovider");
        poiId = text(value(values, "dlxpepoiid"), 160);
        if ("delete".equals(action) && !"kmlpoi".equals(provider)) {
            throw invalid("Удаление доступно только для выбранной KML-точки.");
        }
    }

    /**
     * Returns an empty string when the key is missing, which readStable reads as "no command yet"
     * rather than "replaced".
     */
    public static String commandKind(byte[] bytes) throws InvalidRequest {
        return value(luaValues(bytes), "dlxcommandkind");
    }

    public static PointEditRequest parse(byte[] bytes) throws InvalidRequest {
        Map<String, String> values = luaValues(bytes);
        // Both failures set absent=true, because the snapshot simply does not hold an editor
        // command of this protocol.
        if (!"poi".equals(value(values, "dlxcommandkind"))
                || !PROTOCOL.equals(value(values, "dlxpeprotocol"))) {
            throw new InvalidRequest(true, "Нет команды редактора KML.");
        }
        return new PointEditRequest(values);
    }

    public static PointEditRequest readStable(KmlFileStore store, Path settings) throws IOException,
            InvalidRequest {
        return readStable(store, settings, null, null);
    }

    public static PointEditRequest readStable(KmlFileStore store, Path settings,
            String expectedRequestKey) throws IOException, InvalidRequest {
        return readStable(store, settings, expectedRequestKey, null);
    }

    static PointEditRequest readStable(KmlFileStore store, Path settings,
            String expectedRequestKey, byte[] initialBytes) throws IOException, InvalidRequest {
        if (store == null || settings == null) {
            throw new IOException("Не определён профиль редактора.");
        }
        InvalidRequest invalid = null;
        IOException ioError = null;
        String previousRequestKey = null;
        // Up to seven reads, 50 ms apart, with no sleep before the first. A request is returned as
        // soon as two adjacent successful reads give equal keys. For example, keys A, A return at
        // i=1, and A, B, B return at i=2. Any failure clears previousRequestKey, so the matching
        // pair must be consecutive.
        for (int i = 0; i < STABILITY_READS; i++) {
            if (i > 0) {
                try {
                    Thread.sleep(STABILITY_DELAY_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Проверка команды редактора прервана.", e);
                }
            }
            byte[] bytes = null;
            boolean replaced = false;
            invalid = null;
            ioError = null;
            try {
                // The caller's bytes, if given, stand in for the first read only; later reads
                // always come from the store.
                bytes = i == 0 && initialBytes != null ? initialBytes : store.readSettingsSnapshot(settings);
                String kind = commandKind(bytes);
                // An empty kind does not count as replaced; it falls through to parse, which
                // throws absent=true, and the loop keeps retrying.
                replaced = !kind.isEmpty() && !"poi".equals(kind);
                if (replaced) {
                    throw new InvalidRequest(true,
                            "Команда редактора заменена другой командой iGO.");
                }
            } catch (InvalidRequest e) {
                invalid = e;
            } catch (IOException e) {
                ioError = e;
            }
            // A different command kind ends the wait at once instead of retrying.
            if (replaced) throw invalid;
            if (invalid != null || ioError != null) {
                previousRequestKey = null;
                continue;
            }
            PointEditRequest request;
            try {
                request = parse(bytes);
            } catch (InvalidRequest e) {
                invalid = e;
                previousRequestKey = null;
                continue;
            }
            String requestKey = request.key(settings);
            // A mismatch with the caller's expected key aborts immediately, even on the first
            // read, without waiting for stability.
            if (expectedRequestKey != null && !expectedRequestKey.equals(requestKey)) {
                throw new InvalidRequest(false, "Команда редактора в iGO изменилась. Повторите "
                        + "нужное действие в навигации.");
            }
            if (requestKey.equals(previousRequestKey)) return request;
            previousRequestKey = requestKey;
        }
        // The error variables are reset on every pass, so only the final read's failure is
        // reported, and a validation error wins over an I/O error. If the final read parsed but
        // did not match the previous key, the generic "still changing" error is thrown instead.
        if (invalid != null) throw invalid;
        if (ioError != null) throw ioError;
        throw new IOException("Команда редактора ещё меняется. Подождите и повторите действие в iGO.");
    }

    /** Digest includes the canonical profile path, so identical commands in two profiles get different keys. */
    public String key(Path settings) throws IOException {
        if (settings == null) throw new IOException("Не определён профиль редактора.");
        // Fields are joined with newlines, so any change to any field, or a different canonical
        // profile path, yields a different digest.
        return digest(settings.toFile().getCanonicalPath() + "\n" + PROTOCOL + "\n" + token + "\n"
                + action + "\n" + category + "\n" + latRaw + "\n" + lonRaw + "\n" + name
                + "\n" + group + "\n" + provider + "\n" + poiId);
    }

    public static String digest(String text) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(64);
            // Each byte becomes two lowercase hex digits, giving a 64-character string for
            // SHA-256.
            for (byte b : bytes) result.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * This check ignores the request's fields. It is true whenever igoCaller is set; otherwise
     * both timestamps must be positive. For example, modified=900000 and now=1000000 differ by
     * 100000 ≤ 120000, so the result is true.
     */
    public boolean eligible(long modifiedMs, long nowMs, boolean igoCaller) {
        if (igoCaller) return true;
        // Both times must be set and lie at most two minutes apart.
        return modifiedMs > 0L && nowMs > 0L
                && (modifiedMs > nowMs ? modifiedMs - nowMs
                        : nowMs - modifiedMs) <= DispatchPolicy.UNKNOWN_CALLER_MAX_AGE_MS;
    }

    public static boolean validCategory(String value) {
        return "parking".equals(value) || "autohof".equals(value)
                || "industrial".equals(value) || "tir_market".equals(value);
    }

    public static final class InvalidRequest extends Exception {
        /** True when the settings no longer hold an editor command. */
        public final boolean absent;

        InvalidRequest(boolean absent, String message) {
            super(message);
            this.absent = absent;
        }
    }

    private static long coordinate(String text, long maximum) throws InvalidRequest {
        // An optional minus sign and at most 11 digits, so the parse cannot overflow a long before
        // the range check.
        if (!text.matches("-?[0-9]{1,11}")) {
            throw invalid("Некорректные координаты выбранной точки.");
        }
        try {
            long value = Long.parseLong(text);
            if (value < -maximum || value > maximum) {
                throw invalid("Координаты вне допустимых пределов.");
            }
            return value;
        } catch (NumberFormatException e) {
            throw invalid("Некорректные координаты выбранной точки.");
        }
    }

    private static String text(String value, int maxCharacters) throws InvalidRequest {
        // The limit counts UTF-16 chars, so a supplementary character uses two of them.
        if (value.length() > maxCharacters) {
            throw invalid("Слишком длинное название или описание точки.");
        }
        for (int i = 0; i < value.length();) {
            int c = value.codePointAt(i);
            // The allowed set is the XML 1.0 Char range. A lone surrogate comes back from
            // codePointAt as a value in 0xD800–0xDFFF and is rejected.
            if (c == '\t' || c == '\n' || c == '\r' || c >= 0x20 && c <= 0xD7FF
                    || c >= 0xE000 && c <= 0xFFFD || c >= 0x10000 && c <= 0x10FFFF) {
                i += Character.charCount(c);
            } else {
                throw invalid("Недопустимый символ в названии точки.");
            }
        }
        return value;
    }

    private static InvalidRequest invalid(String message) {
        return new InvalidRequest(false, message);
    }

    private static String value(Map<String, String> values, String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    private static Map<String, String> luaValues(byte[] bytes) throws InvalidRequest {
        // Snapshots over 4 MiB are refused before decoding.
        if (bytes == null || bytes.length > 4 * 1024 * 1024) {
            throw invalid("Файл настроек iGO отсутствует или слишком большой.");
        }
        Charset charset = StandardCharsets.UTF_8;
        // Either byte-order mark selects UTF_16, which reads the mark itself to pick the byte
        // order. Without a mark the text is decoded as UTF-8.
        if (bytes.length >= 2 && (bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xFE
                || bytes[0] == (byte) 0xFE && bytes[1] == (byte) 0xFF)) {
            charset = StandardCharsets.UTF_16;
        }
        String text;
        try {
            // With REPLACE, malformed bytes become U+FFFD instead of failing, so this decode
            // rarely throws.
            text = charset.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE)
                    .decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            throw invalid("Не удалось прочитать файл настроек iGO.");
        }
        Map<String, String> result = new LinkedHashMap<>();
        String section = "";
        // Accepts CRLF, LF or CR line ends; the -1 limit keeps trailing empty lines, which are
        // skipped below.
        for (String raw : text.split("\\r\\n|\\n|\\r", -1)) {
            String line = raw.trim();
            // A byte-order mark survives trim() because it is above the space character, so it is
            // stripped here explicitly.
            if (line.startsWith("\uFEFF")) line = line.substring(1);
            if (line.length() == 0 || line.startsWith(";") || line.startsWith("#")) continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                // Section names are matched without regard to case or surrounding spaces, so "[
                // LUA ]" opens the lua section.
                section = line.substring(1, line.length() - 1).trim().toLowerCase(Locale.ROOT);
                continue;
            }
            int equals = line.indexOf('=');
            if (!"lua".equals(section) || equals < 0) continue;
            // Keys are lowercased and a later duplicate overwrites an earlier one, while
            // LinkedHashMap keeps first-insertion order.
            result.put(line.substring(0, equals).trim().toLowerCase(Locale.ROOT),
                    unquote(line.substring(equals + 1)));
        }
        return result;
    }

    private static String unquote(String value) {
        value = value.trim();
        // Values not wrapped in double quotes on both ends are returned trimmed but otherwise
        // unchanged.
        if (value.length() < 2 || value.charAt(0) != '"'
                || value.charAt(value.length() - 1) != '"') return value;
        String inner = value.substring(1, value.length() - 1);
        StringBuilder result = new StringBuilder(inner.length());
        for (int i = 0; i < inner.length(); i++) {
            char c = inner.charAt(i);
            // Only \\ and \" are unescaped; any other backslash, including a trailing one, is
            // kept, so "a\nb" stays as a backslash followed by n.
            if (c == '\\' && i + 1 < inner.length()) {
                char next = inner.charAt(i + 1);
                if (next == '\\' || next == '"') {
                    c = next;
                    i++;
                }
            }
            result.append(c);
        }
        return result.toString();
    }
}

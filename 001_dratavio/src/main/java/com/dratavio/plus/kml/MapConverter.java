/*
 * Turns an INI-style settings file into KML placemarks. parse decodes the bytes, collects
 * key=value lines from the [lua] section under lowercased keys, and checks the mode and request
 * token. parsePoints reads a pipe-separated list of raw integer coordinates in one of two formats.
 * renderKml writes the placemarks, with icon metadata, as UTF-8. convert chains these steps and
 * skips the points for hide, which yields an empty folder.
 */
package com.dratavio.plus.kml;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MapConverter {
    public static final int MAX_POINTS = 10000;
    public static final int MAX_SETTINGS_BYTES = 4 * 1024 * 1024;
    public static final String KML_NAME = "DLX_allow.kml";
    public static final String MAP_ICON = "DLX_allow_map.bmp";
    public static final String NORMAL_ICON = "DLX_allow_normal.bmp";
    /**
     * Coordinates are fixed-point integers with 0x800000 units per degree, so 8388608 is 1 degree
     * and 754974720 is 90 degrees.
     */
    public static final long RAW_UNITS_PER_DEGREE = 0x800000L;

    private static final Pattern SECTION = Pattern.compile("^\\[([^\\]]+)\\]$");
    /**
     * V2 items are lat~lon with an optional ~label. The label group takes the rest of the item, so
     * any further tildes stay in the label.
     */
    private static final Pattern V2 = Pattern.compile(
            "^(-?\\d+)~(-?\\d+)(?:~(.*))?$");
    /**
     * V1 items are lat:lon and carry no label.
     */
    private static final Pattern V1 = Pattern.compile("^(-?\\d+):(-?\\d+)$");

    public static final class ConversionException extends Exception {
        public final String code;
        public ConversionException(String code, String message) {
            super(message); this.code = code;
        }
        public ConversionException(String code, String message, Throwable cause) {
            super(message, cause); this.code = code;
        }
    }

    /**
     * values holds the whole lua section as a read-only copy, so DispatchPolicy can read keys such
     * as dlxmapprotocol.
     */
    public static final class Request {
        public final String mode;
        public final String token;
        public final Map<String, String> values;
        private Request(String mode, String token, Map<String, String> values) {
            this.mode = mode; this.token = token;
            this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        }
    }

    public static final class Point {
        public final long latRaw;
        public final long lonRaw;
        public final String label;
        private Point(long latRaw, long lonRaw, String label) {
            this.latRaw = latRaw; this.lonRaw = lonRaw; this.label = label;
        }
        /**
         * Dividing by the unit count gives degrees; for example, latRaw 4194304 yields 0.5.
         */
        public double latitude() { return latRaw / (double) RAW_UNITS_PER_DEGREE; }
        public double longitude() { return lonRaw / (double) RAW_UNITS_PER_DEGREE; }
    }

    public static final class Result {
        public final Request request;
        public final List<Point> points;
        public final byte[] kmlBytes;
        private Result(Request request, List<Point> points, byte[] kmlBytes) {
            this.request = request;
            this.points = Collections.unmodifiableList(new ArrayList<>(points));
            // Cloned, so later changes to the caller's array do not reach the result.
            this.kmlBytes = kmlBytes.clone();
        }
        public int pointCount() { return points.size(); }
    }

    private MapConverter() {}

    public static Request parse(byte[] input) throws ConversionException {
        return parse(input, null);
    }

    public static Request parse(byte[] input, Charset charset)
            throws ConversionException {
        if (input == null || input.length > MAX_SETTINGS_BYTES) {
            throw new ConversionException("settings_size",
                    "system.ini is missing or exceeds 4 MiB");
        }
        if (charset == null) {
            // Without an explicit charset, a byte-order mark FF FE or FE FF selects UTF-16, which
            // reads the mark to choose the byte order. Anything else is read as UTF-8.
            charset = input.length >= 2
                    && ((input[0] == (byte) 0xff && input[1] == (byte) 0xfe)
                    || (input[0] == (byte) 0xfe && input[1] == (byte) 0xff))
                    ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8;
        }
        String text;
        try {
            // Malformed or unmappable bytes become replacement characters instead of failing the
            // parse.
            text = charset.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE)
                    .decode(ByteBuffer.wrap(input)).toString();
            // A UTF-8 byte-order mark decodes to U+FEFF and would otherwise stick to the first key
            // or section header.
            if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
                text = text.substring(1);
            }
        } catch (CharacterCodingException e) {
            throw new ConversionException("settings_encoding",
                    "Cannot decode system.ini", e);
        }

        Map<String, String> lua = new LinkedHashMap<>();
        String section = "";
        // Limit -1 keeps trailing empty strings. They are skipped like blank lines and lines
        // starting with ; or #.
        for (String line : text.split("\\r\\n|\\n|\\r", -1)) {
            String value = line.trim();
            if (value.length() == 0 || value.startsWith(";")
                    || value.startsWith("#")) {
                continue;
            }
            Matcher matchedSection = SECTION.matcher(value);
            if (matchedSection.matches()) {
                // Names are trimmed and lowercased, so [ LUA ] and [Lua] both open the lua
                // section. Lines before any header sit in the empty section and are ignored.
                section = matchedSection.group(1).trim()
                        .toLowerCase(Locale.ROOT);
                continue;
            }
            int equal = value.indexOf('=');
            // The first = splits key from value, so a=b=c gives key a and value b=c. A repeated
            // key keeps its last value.
            if ("lua".equals(section) && equal >= 0) {
                lua.put(value.substring(0, equal).trim()
                                .toLowerCase(Locale.ROOT),
                        unquote(value.substring(equal + 1)));
            }
        }
        // get turns a missing key into an empty string, which ends in the no_request error.
        String mode = get(lua, "dlxmapmode").trim().toLowerCase(Locale.ROOT);
        if (mode.length() == 0) {
            throw new ConversionException("no_request",
                    "No map request found in the selected profile");
        }
        if (!"show".equals(mode) && !"hide".equals(mode)) {
            throw new ConversionException("bad_mode", "Unsupported DLXMapMode");
        }
        // Tokens of up to 160 characters pass, including an empty one. Any character below 0x20 is
        // refused, which keeps newlines out of the DispatchPolicy key input.
        String token = get(lua, "dlxmaprequest").trim();
        if (token.length() > 160) {
            throw new ConversionException("bad_request", "Invalid request token");
        }
        for (int index = 0; index < token.length(); index++) {
            if (token.charAt(index) < 0x20) {
                throw new ConversionException("bad_request", "Invalid request token");
            }
        }
        return new Request(mode, token, lua);
    }

    public static List<Point> parsePoints(Request request)
            throws ConversionException {
        Map<String, String> lua = request.values;
        // A non-blank dlxallowv2 takes priority over dlxallowpointsv1. A key that is present but
        // blank yields no points; if neither key is present, it is an error.
        boolean v2 = get(lua, "dlxallowv2").trim().length() > 0;
        String packed = v2 ? get(lua, "dlxallowv2") : get(lua, "dlxallowpointsv1");
        if (packed.trim().length() == 0) {
            if (lua.containsKey("dlxallowv2")
                    || lua.containsKey("dlxallowpointsv1")) {
                return Collections.emptyList();
            }
            throw new ConversionException("no_catalog",
                    "Allowed-point list is absent; check the active profile");
        }
        // Limit -1 keeps empty items, so a trailing pipe leaves an empty item that fails the
        // pattern as bad_point.
        String[] items = packed.split("\\|", -1);
        // The count is checked before any matching, so 10001 items fail without parsing a single
        // one.
        if (items.length > MAX_POINTS) {
            throw new ConversionException("too_many_points", "Too many allowed points");
        }
        List<Point> points = new ArrayList<>();
        for (int index = 0; index < items.length; index++) {
            Matcher matcher = (v2 ? V2 : V1).matcher(items[index]);
            if (!matcher.matches()) {
                throw new ConversionException("bad_point",
                        "Malformed allowed point #" + (index + 1));
            }
            long latitude;
            long longitude;
            try {
                // The regex admits digit runs too long for a long. parseLong rejects those, and
                // they are reported as bad_point.
                latitude = Long.parseLong(matcher.group(1));
                longitude = Long.parseLong(matcher.group(2));
            } catch (NumberFormatException e) {
                throw new ConversionException("bad_point",
                        "Invalid coordinate at point #" + (index + 1), e);
            }
            // The bounds are inclusive in raw units: latitude 754974720 (90 degrees) passes and
            // 754974721 fails.
            if (latitude < -90L * RAW_UNITS_PER_DEGREE
                    || latitude > 90L * RAW_UNITS_PER_DEGREE
                    || longitude < -180L * RAW_UNITS_PER_DEGREE
                    || longitude > 180L * RAW_UNITS_PER_DEGREE) {
                throw new ConversionException("point_range",
                        "Coordinate outside the map at point #" + (index + 1));
            }
            String label = v2 ? matcher.group(3) : null;
            // Blank labels and all V1 items get a default label numbered by the item's 1-based
            // position.
            if (label == null || label.length() == 0) {
                label = "Разрешённый участок " + (index + 1);
            }
            // Fails the parse early with xml_label; renderKml repeats the same check on each
            // label.
            validateXmlText(label);
            points.add(new Point(latitude, longitude, label));
        }
        return Collections.unmodifiableList(points);
    }

    public static Result convert(byte[] input) throws ConversionException {
        return convert(input, null);
    }

    public static Result convert(byte[] input, Charset charset)
            throws ConversionException {
        Request request = parse(input, charset);
        // Hide requests skip point parsing, so a hide profile needs no point list and renders an
        // empty folder.
        List<Point> points = "hide".equals(request.mode)
                ? Collections.emptyList() : parsePoints(request);
        return new Result(request, points, renderKml(points));
    }

    public static byte[] renderKml(List<Point> points)
            throws ConversionException {
        // A null list is also reported under the too_many_points code.
        if (points == null || points.size() > MAX_POINTS) {
            throw new ConversionException("too_many_points", "Invalid point list");
        }
        // The capacity allows about 160 characters per placemark plus the header and footer, to
        // limit buffer growth.
        StringBuilder xml = new StringBuilder(points.size() * 160 + 512);
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
                .append("<kml xmlns=\"http://earth.google.com/kml/2.0\">\n")
                .append("<Document>\n")
                .append("  <name>DLX razreshennie</name>\n")
                .append("  <metadata><igoicon><filename>")
                .append(NORMAL_ICON)
                .append("</filename></igoicon></metadata>\n")
                .append("  <Folder><name>DLX_allow</name>\n")
                .append("    <metadata><igoicon><filename>")
                .append(MAP_ICON)
                .append("</filename></igoicon></metadata>\n");
        for (Point point : points) {
            validateXmlText(point.label);
            xml.append("    <Placemark><name>")
                    .append(escapeXml(point.label))
                    .append("</name><Point><coordinates>")
                    .append(String.format(Locale.US, "%.8f,%.8f,0",
                            point.longitude(), point.latitude()))
                    .append("</coordinates></Point></Placemark>\n");
        }
        xml.append("  </Folder>\n</Document>\n</kml>\n");
        return xml.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String get(Map<String, String> values, String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    /**
     * Only a value wrapped in double quotes is unescaped, and only backslash-backslash and
     * backslash-quote are escapes. Any other backslash, or a final one, is kept as is, so "a\"b"
     * becomes a"b.
     */
    private static String unquote(String raw) {
        String value = raw.trim();
        if (value.length() < 2 || value.charAt(0) != '"'
                || value.charAt(value.length() - 1) != '"') {
            return value;
        }
        String body = value.substring(1, value.length() - 1);
        StringBuilder result = new StringBuilder(body.length());
        for (int index = 0; index < body.length(); index++) {
            char character = body.charAt(index);
            if (character == '\\' && index + 1 < body.length()) {
                char escaped = body.charAt(index + 1);
                if (escaped == '\\' || escaped == '"') {
                    result.append(escaped);
                    index++;
                    continue;
                }
            }
            result.append(character);
        }
        return result.toString();
    }

    private static void validateXmlText(String value)
            throws ConversionException {
        for (int index = 0; index < value.length();) {
            int codePoint = value.codePointAt(index);
            index += Character.charCount(codePoint);
            // Allows tab, LF, CR and the XML 1.0 character ranges. Other C0 controls, lone
            // surrogates, U+FFFE and U+FFFF fail.
            if (codePoint != '\t' && codePoint != '\n' && codePoint != '\r'
                    && (codePoint < 0x20 || codePoint > 0xD7FF)
                    && (codePoint < 0xE000 || codePoint > 0xFFFD)
                    && (codePoint < 0x10000 || codePoint > 0x10FFFF)) {
                throw new ConversionException("xml_label",
                        "A point label contains an invalid XML character");
            }
        }
    }

    private static String escapeXml(String value) {
        // The & must be replaced first; otherwise the & in the entities added by the later
        // replacements would be escaped a second time.
        return value.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}

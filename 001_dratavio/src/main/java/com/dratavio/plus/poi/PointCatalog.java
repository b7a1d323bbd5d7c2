/*
 * Scans raw KML bytes without a full XML parser, recording the byte offsets of folders and point
 * placemarks so the original bytes can later be edited in place. read checks the size, Scanner
 * picks an ASCII-compatible charset and walks the tags with a stack of frames, filling mutable
 * FolderBuilder and PointBuilder records, and the constructor turns them into immutable Folder and
 * Point lists. A placemark is supported only if its tags are balanced and it has exactly one
 * Point, one valid coordinate, at most one name and no other geometry. Of those, only placemarks
 * within two units of the requested position end up in points. A DTD, a UTF-16 byte order mark or
 * a charset that is not byte-compatible with ASCII makes the read fail with IOException.
 */
package com.dratavio.plus.poi;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Локальная KML-модель для точного редактирования.
 * Индексированы только валидные явные Placemark-точки.
 */
public final class PointCatalog {
    /**
     * Scale from degrees to the integer units used for coordinates, e.g. 12.5 degrees becomes
     * Math.round(12.5 * 8388608) = 104857600.
     */
    public static final long UNITS = 8388608L;
    /**
     * Upper bound on input size checked by read: 64 * 1024 * 1024 = 67108864 bytes.
     */
    public static final int MAX_BYTES = 64 * 1024 * 1024;

    /**
     * Lowercase hex SHA-256 of the entire input array, always 64 characters.
     */
    public final String sha256;
    public final Charset charset;
    /**
     * Counts every supported placemark, matching or not, while points holds only the matching
     * ones.
     */
    public final int validPointCount;
    /**
     * Every Folder and Document in the order their opening tags appear, including unclosed or
     * damaged ones.
     */
    public final List<Folder> folders;
    /**
     * Supported placemarks near the requested position, added when their closing tag is reached.
     */
    public final List<Point> points;
    public final List<String> warnings;

    /**
     * Must only see a Scanner whose run has completed; builders are converted in the order they
     * were collected.
     */
    private PointCatalog(Scanner scanner) throws IOException {
        charset = scanner.charset;
        sha256 = sha256(scanner.bytes, 0, scanner.bytes.length);
        validPointCount = scanner.validPoints;
        ArrayList<Folder> folderList = new ArrayList<>();
        for (FolderBuilder builder : scanner.folders) {
            folderList.add(new Folder(builder));
        }
        folders = Collections.unmodifiableList(folderList);
        ArrayList<Point> pointList = new ArrayList<>();
        for (PointBuilder builder : scanner.matches) {
            // Point decodes the name and hashes the placemark bytes, so an oversized name field
            // can still abort construction here.
            pointList.add(new Point(builder, scanner.bytes, charset));
        }
        points = Collections.unmodifiableList(pointList);
        warnings = Collections.unmodifiableList(new ArrayList<>(scanner.warnings));
    }

    /**
     * nativeLat and nativeLon must already be in UNITS scale, because they are compared directly
     * with each placemark's rounded coordinates. The Scanner constructor can also throw for an
     * unsupported charset or a UTF-16 byte order mark.
     */
    public static PointCatalog read(byte[] bytes, long nativeLat, long nativeLon) throws IOException {
        if (bytes == null || bytes.length > MAX_BYTES) {
            throw new IOException("KML отсутствует или превышает 64 МиБ");
        }
        Scanner scanner = new Scanner(bytes, nativeLat, nativeLon);
        scanner.run();
        return new PointCatalog(scanner);
    }

    /**
     * Applies NFKC, lowercases with the ROOT locale, drops leading and trailing whitespace and
     * collapses internal runs to one ASCII space, e.g. "  Café\tBar " gives "café bar"; null gives
     * "".
     */
    public static String normalizeName(String input) {
        if (input == null) return "";
        String normalized = Normalizer.normalize(input, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder();
        boolean pendingSpace = false;
        for (int i = 0; i < normalized.length();) {
            int code = normalized.codePointAt(i);
            i += Character.charCount(code);
            if (Character.isWhitespace(code) || Character.isSpaceChar(code)) {
                // A space is only pending once output is non-empty, and it is written only before
                // the next visible code point, so whitespace at either end never appears.
                pendingSpace = out.length() > 0;
                continue;
            }
            if (pendingSpace) {
                out.append(' ');
                pendingSpace = false;
            }
            out.appendCodePoint(code);
        }
        return out.toString();
    }

    /**
     * end is exclusive, so this hashes bytes[start, end); it serves both the whole-file hash and
     * the per-placemark fingerprint.
     */
    public static String sha256(byte[] bytes, int start, int end) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(bytes, start, end - start);
            return hex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // Wrapped so callers only have to handle IOException.
            throw new IOException("SHA-256 недоступен", e);
        }
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first, e.g. 0x3f gives "3f"; masking
     * with 0xff stops negative bytes from sign-extending.
     */
    private static String hex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        char[] digits = "0123456789abcdef".toCharArray();
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xff;
            out[i * 2] = digits[value >>> 4];
            out[i * 2 + 1] = digits[value & 0x0f];
        }
        return new String(out);
    }

    /**
     * Scanning compares single bytes against ASCII, so a UTF-16 byte order mark in either order is
     * refused outright.
     */
    private static Charset charset(byte[] bytes) throws IOException {
        if (bytes.length >= 2) {
            if ((bytes[0] == (byte)0xff && bytes[1] == (byte)0xfe)
                    || (bytes[0] == (byte)0xfe && bytes[1] == (byte)0xff)) {
                throw new IOException(
                        "UTF-16 KML требует предварительного преобразования в UTF-8");
            }
        }
        // ISO-8859-1 maps every byte to exactly one char, so the first 1024 bytes can be searched
        // for the declaration without decoding errors.
        String prefix = new String(bytes, 0, Math.min(bytes.length, 1024), StandardCharsets.ISO_8859_1);
        Matcher matcher = ENCODING.matcher(prefix);
        Charset c = StandardCharsets.UTF_8;
        // The first encoding attribute anywhere in the prefix wins; with none, UTF-8 is assumed.
        if (matcher.find()) {
            try { c = Charset.forName(matcher.group(1)); }
            catch (Exception e) {
                throw new IOException("Неизвестная кодировка KML: " + matcher.group(1));
            }
        }
        // The charset must encode "<Folder>" to the same bytes as ASCII, otherwise markup could
        // not be found byte by byte.
        byte[] open = "<Folder>".getBytes(c);
        byte[] ascii = "<Folder>".getBytes(StandardCharsets.US_ASCII);
        if (!Arrays.equals(open, ascii)) {
            throw new IOException("Кодировка KML не поддерживает безопасное побайтовое редактирование");
        }
        return c;
    }

    /**
     * Captures the value of an encoding attribute in either quote style, case-insensitively.
     */
    private static final Pattern ENCODING = Pattern.compile(
            "encoding\\s*=\\s*['\"]([^'\"]+)['\"]", Pattern.CASE_INSENSITIVE);
    /**
     * Decimal number with optional sign, fraction and exponent: accepts "1.", ".5" and "-3e2" but
     * not "nan" or hex.
     */
    private static final String NUMBER =
            "[+-]?(?:(?:[0-9]+(?:\\.[0-9]*)?)|(?:\\.[0-9]+))(?:[Ee][+-]?[0-9]+)?";
    /**
     * The whole text must be lon,lat with an optional third value; several tuples fail the match,
     * so a Point listing more than one coordinate is rejected.
     */
    private static final Pattern COORDINATE = Pattern.compile(
            "^\\s*(" + NUMBER + ")\\s*,\\s*(" + NUMBER + ")(?:\\s*,\\s*(" + NUMBER + "))?\\s*$");

    /**
     * Single pass over the raw bytes: position is the cursor and stack holds the open elements
     * with the innermost at the head.
     */
    private static final class Scanner {
        final byte[] bytes;
        final long lat;
        final long lon;
        final Charset charset;
        /**
         * push and peek work at the head, so iterating in close runs from the innermost frame
         * outward.
         */
        final Deque<Frame> stack = new ArrayDeque<>();
        final List<FolderBuilder> folders = new ArrayList<>();
        final List<PointBuilder> matches = new ArrayList<>();
        final List<String> warnings = new ArrayList<>();
        int validPoints;
        int position;

        Scanner(byte[] bytes, long lat, long lon) throws IOException {
            this.bytes = bytes;
            this.lat = lat;
            this.lon = lon;
            charset = charset(bytes);
        }

        /**
         * Warnings beyond the twelfth are dropped silently.
         */
        void warning(String value) {
            if (warnings.size() < 12) warnings.add(value);
        }

        /**
         * Text bytes are skipped one at a time. At each '<' the checks run as comment, CDATA,
         * processing instruction, DTD, other declaration, then element tag; "<!--" and "<![CDATA["
         * must be tested before the general "<!" case. An unterminated construct stops the scan.
         */
        void run() throws IOException {
            while (position < bytes.length) {
                if (bytes[position] != '<') {
                    position++;
                    continue;
                }
                if (starts(position, "<!--")) {
                    int end = find(position + 4, "-->");
                    if (end < 0) {
                        warning("Незакрытый комментарий в конце KML, byte " + position);
                        break;
                    }
                    position = end + 3;
                    continue;
                }
                // CDATA is skipped as a unit so a '<' inside it never starts a tag; its text is
                // recovered later by plainText.
                if (starts(position, "<![CDATA[")) {
                    int end = find(position + 9, "]]>");
                    if (end < 0) {
                        // An unterminated CDATA invalidates whatever placemark is currently open.
                        damagePoint();
                        warning("Незакрытый CDATA, byte " + position);
                        break;
                    }
                    position = end + 3;
                    continue;
                }
                if (starts(position, "<?")) {
                    int end = find(position + 2, "?>");
                    if (end < 0) {
                        warning("Незакрытая инструкция XML, byte " + position);
                        break;
                    }
                    position = end + 2;
                    continue;
                }
                // Matched case-insensitively, and it fails the whole read instead of producing a
                // warning.
                if (startsIgnoreCase(position, "<!DOCTYPE")) {
                    throw new IOException("KML с DTD не редактируется автоматически");
                }
                if (starts(position, "<!")) {
                    int end = tagEnd(position + 2);
                    if (end < 0) {
                        warning("Незакрытая декларация XML");
                        break;
                    }
                    warning("Неизвестная декларация XML, byte " + position);
                    position = end;
                    continue;
                }
                Token token = token(position);
                // A '<' that is not a valid tag invalidates the open placemark; scanning resumes
                // at the next byte, so the rest of that bad tag is read as text.
                if (token == null) {
                    damagePoint();
                    warning("Некорректный XML-тег, byte " + position);
                    position++;
                    continue;
                }
                position = token.end;
                if (token.closing) close(token);
                else open(token);
            }
            // Frames still open here are never finished: their folders keep closeStart and end at
            // -1 with balanced false, and their placemarks are never counted.
            if (!stack.isEmpty()) {
                warning("В KML есть незакрытые теги; доступны только локально сбалансированные элементы");
            }
        }

        /**
         * Frames inherit point from their parent, so peeking at the innermost frame reaches any
         * enclosing placemark.
         */
        void damagePoint() {
            if (!stack.isEmpty() && stack.peek().point != null) {
                stack.peek().point.valid = false;
            }
        }

        /**
         * Each frame starts with its parent's enclosing folder and placemark and replaces them
         * only if it is one itself.
         */
        void open(Token token) throws IOException {
            Frame parent = stack.peek();
            Frame frame = new Frame();
            frame.qName = token.qName;
            frame.local = token.local;
            frame.start = token.start;
            frame.openEnd = token.end;
            frame.parent = parent;
            if (parent != null) {
                frame.folder = parent.folder;
                frame.point = parent.point;
            }
            // Matching uses the local name, so a namespace prefix is ignored; Document is handled
            // like Folder but flagged.
            if (token.local.equals("Folder") || token.local.equals("Document")) {
                FolderBuilder folder = new FolderBuilder();
                folder.qName = token.qName;
                folder.start = token.start;
                folder.openEnd = token.end;
                folder.document = token.local.equals("Document");
                folder.selfClosing = token.selfClosing;
                folder.parent = frame.folder;
                frame.folder = folder;
                frame.ownFolder = folder;
                folders.add(folder);
            }
            // A placemark nested in another invalidates both the outer one and the new one.
            if (token.local.equals("Placemark")) {
                if (frame.point != null) frame.point.valid = false;
                PointBuilder point = new PointBuilder();
                if (frame.point != null) point.valid = false;
                point.start = token.start;
                point.folder = frame.folder;
                point.owner = frame;
                frame.point = point;
                frame.ownPoint = point;
            } else {
                if (frame.point != null) {
                    // Counted only inside a placemark, so for example two Point elements give
                    // pointCount 2 and the placemark is rejected.
                    if (token.local.equals("Point")) frame.point.pointCount++;
                    if (token.local.equals("LineString") || token.local.equals("Polygon")
                            || token.local.equals("Model") || token.local.equals("Track")
                            || token.local.equals("MultiTrack")) {
                        frame.point.otherGeometry = true;
                    }
                }
            }
            stack.push(frame);
            // A self-closing element is pushed and popped at once, so finish sees it as balanced
            // with empty content (closeStart equals closeEnd equals token.end).
            if (token.selfClosing) {
                stack.pop();
                finish(frame, token.end, token.end, true);
            }
        }

        /**
         * Finds the nearest open element, innermost first, whose qualified name matches exactly,
         * prefix included.
         */
        void close(Token token) throws IOException {
            Frame match = null;
            for (Frame item : stack) {
                if (item.qName.equals(token.qName)) {
                    match = item;
                    break;
                }
            }
            // A stray closing tag is otherwise ignored, apart from invalidating the innermost
            // placemark.
            if (match == null) {
                damagePoint();
                warning("Лишний закрывающий тег " + token.qName + ", byte " + token.start);
                return;
            }
            // If the match is not on top, the frames above it were never closed; they and the
            // match are all finished as unbalanced.
            boolean normal = stack.peek() == match;
            if (!normal) {
                warning("Несогласованные XML-теги перед " + token.qName +
                        ", byte " + token.start);
            }
            while (!stack.isEmpty()) {
                Frame item = stack.pop();
                boolean clean = normal && item.valid;
                // Every popped frame gets the offsets of this one closing tag.
                finish(item, token.start, token.end, clean);
                if (item == match) break;
            }
        }

        /**
         * Runs once per element when it closes; closeStart is the closing tag's '<' and closeEnd
         * is just past its '>', so content is bytes [openEnd, closeStart).
         */
        void finish(Frame frame, int closeStart, int closeEnd, boolean balanced) throws IOException {
            if (!balanced && frame.point != null) frame.point.valid = false;
            // Only a name that is a direct child of a Folder, Document or Placemark counts,
            // because ownFolder and ownPoint are set only on that element's own frame.
            if (frame.local.equals("name") && frame.parent != null) {
                if (frame.parent.ownFolder != null) {
                    FolderBuilder folder = frame.parent.ownFolder;
                    folder.nameCount++;
                    // A later name overwrites the earlier one; a nameCount above 1 later makes the
                    // Folder unbalanced.
                    folder.name = text(bytes, frame.openEnd,
                            Math.max(frame.openEnd, closeStart), charset);
                    // Forcing the count to 2 makes the folder fail the nameCount <= 1 test in
                    // Folder.
                    if (!balanced) folder.nameCount = 2;
                }
                if (frame.parent.ownPoint != null) {
                    PointBuilder point = frame.parent.ownPoint;
                    point.nameCount++;
                    // Offsets are kept instead of text so Point can decode the name in more than
                    // one charset.
                    point.nameStart = frame.openEnd;
                    point.nameEnd = Math.max(frame.openEnd, closeStart);
                    if (!balanced) point.valid = false;
                }
            }
            // The icon is a filename inside igoicon inside metadata placed directly in a folder,
            // matched by local names.
            if (frame.local.equals("filename")
                    && frame.parent != null && frame.parent.local.equals("igoicon")
                    && frame.parent.parent != null
                    && frame.parent.parent.local.equals("metadata")
                    && frame.parent.parent.parent != null
                    && frame.parent.parent.parent.ownFolder != null) {
                FolderBuilder folder = frame.parent.parent.parent.ownFolder;
                folder.iconCount++;
                folder.icon = text(bytes, frame.openEnd,
                        Math.max(frame.openEnd, closeStart), charset);
                if (!balanced) folder.iconCount = 2;
            }
            // Only coordinates directly under a Point inside a placemark are counted.
            if (frame.local.equals("coordinates")
                    && frame.parent != null && frame.parent.local.equals("Point")
                    && frame.point != null) {
                PointBuilder point = frame.point;
                point.coordinateCount++;
                // Decoded as ASCII because only numbers are expected; non-ASCII bytes become
                // replacement characters and then fail the pattern.
                String value = text(bytes, frame.openEnd,
                        Math.max(frame.openEnd, closeStart), StandardCharsets.US_ASCII);
                Matcher matcher = COORDINATE.matcher(value);
                // Example: "  30.5,60.25,0 " gives lon 30.5 and lat 60.25, stored as 255852544 and
                // 505413632; values out of range leave coordinateValid false.
                if (balanced && matcher.matches()) {
                    try {
                        double lon = Double.parseDouble(matcher.group(1));
                        double lat = Double.parseDouble(matcher.group(2));
                        boolean tailOk = matcher.group(3) == null
                                || Double.isFinite(Double.parseDouble(matcher.group(3)));
                        // NUMBER also matches a huge exponent such as 1e999, which parses to
                        // Infinity, hence the finiteness checks.
                        if (Double.isFinite(lon) && Double.isFinite(lat)
                                && Math.abs(lon) <= 180.0 && Math.abs(lat) <= 90.0
                                && tailOk) {
                            point.lon = Math.round(lon * UNITS);
                            point.lat = Math.round(lat * UNITS);
                            point.coordinateValid = true;
                        }
                    } catch (NumberFormatException ignored) { }
                }
            }
            // After a forced close, these offsets are those of the closing tag that forced it.
            if (frame.ownFolder != null) {
                frame.ownFolder.closeStart = closeStart;
                frame.ownFolder.end = closeEnd;
                frame.ownFolder.balanced = balanced;
            }
            if (frame.ownPoint != null) {
                PointBuilder point = frame.ownPoint;
                point.end = closeEnd;
                // A placemark with no name is allowed; nameStart and nameEnd then stay 0 and the
                // name decodes as "".
                boolean supported = balanced && point.valid && point.nameCount <= 1
                        && point.pointCount == 1 && point.coordinateCount == 1
                        && point.coordinateValid && !point.otherGeometry;
                if (supported) {
                    validPoints++;
                    // Each axis may differ by at most 2 units, e.g. a requested lat of 505413632
                    // accepts 505413630 through 505413634.
                    if (Math.abs(point.lat - lat) <= 2L
                            && Math.abs(point.lon - lon) <= 2L) {
                        // The 4097th match aborts the whole read instead of truncating the list.
                        if (matches.size() >= 4096) {
                            throw new IOException("Слишком много совпадающих точек в одном KML");
                        }
                        matches.add(point);
                    }
                }
            }
        }

        /**
         * Parses an element tag starting at '<'. Returns null when the name is empty, does not
         * start with a letter or underscore, is not followed by whitespace, '/' or '>', or the tag
         * runs into another '<' or the end of input; a closing tag may hold only whitespace after
         * its name.
         */
        Token token(int start) {
            int index = start + 1;
            boolean closing = index < bytes.length && bytes[index] == '/';
            if (closing) index++;
            int nameStart = index;
            while (index < bytes.length && nameByte(bytes[index])) index++;
            if (index == nameStart) return null;
            if (index >= bytes.length || (!space(bytes[index])
                    && bytes[index] != '/' && bytes[index] != '>')) {
                return null;
            }
            String qName = new String(bytes, nameStart, index - nameStart, StandardCharsets.US_ASCII);
            // The name bytes are ASCII, so isLetter here accepts only A-Z and a-z.
            if (!Character.isLetter(qName.charAt(0)) && qName.charAt(0) != '_') return null;
            int end = tagEnd(index);
            if (end < 0) return null;
            if (closing) {
                for (int i = index; i < end - 1; i++) {
                    if (!space(bytes[i])) return null;
                }
            }
            // Steps back from just before '>' over whitespace; if the last visible byte is '/', as
            // in "<br />", the tag is self-closing.
            int content = end - 2;
            while (content >= index && space(bytes[content])) content--;
            Token token = new Token();
            token.start = start;
            token.end = end;
            token.qName = qName;
            int colon = qName.lastIndexOf(':');
            // The local name is the part after the last colon, e.g. "kml:Folder" gives "Folder".
            token.local = colon >= 0 ? qName.substring(colon + 1) : qName;
            token.closing = closing;
            token.selfClosing = !closing && content >= index && bytes[content] == '/';
            return token;
        }

        /**
         * Returns the index just past the first '>' outside quotes, so quoted attribute values may
         * contain '>'; an unquoted '<' or the end of input gives -1.
         */
        int tagEnd(int index) {
            byte quote = 0;
            while (index < bytes.length) {
                byte b = bytes[index];
                if (quote != 0) {
                    if (b == quote) quote = 0;
                } else if (b == '\'' || b == '"') {
                    quote = b;
                } else if (b == '<') {
                    return -1;
                } else if (b == '>') {
                    return index + 1;
                }
                index++;
            }
            return -1;
        }

        /**
         * Exact byte-for-char comparison, false if the text would run past the end.
         */
        boolean starts(int index, String value) {
            if (index + value.length() > bytes.length) return false;
            for (int i = 0; i < value.length(); i++) {
                if (bytes[index + i] != (byte)value.charAt(i)) return false;
            }
            return true;
        }

        /**
         * A negative byte cast to char becomes a value above 0xFF00 and never matches an ASCII
         * letter.
         */
        boolean startsIgnoreCase(int index, String value) {
            if (index + value.length() > bytes.length) return false;
            for (int i = 0; i < value.length(); i++) {
                if (Character.toUpperCase((char)bytes[index + i]) !=
                        Character.toUpperCase(value.charAt(i))) return false;
            }
            return true;
        }

        /**
         * Plain forward search that returns the first occurrence at or after index, or -1.
         */
        int find(int index, String value) {
            for (int i = index; i <= bytes.length - value.length(); i++) {
                if (starts(i, value)) return i;
            }
            return -1;
        }
    }

    /**
     * Tag names may contain only ASCII letters, digits, '_', ':', '.' and '-'; any other byte ends
     * the name.
     */
    private static boolean nameByte(byte value) {
        return (value >= 'a' && value <= 'z') || (value >= 'A' && value <= 'Z')
                || (value >= '0' && value <= '9') || value == '_' || value == ':'
                || value == '.' || value == '-';
    }

    /**
     * The four XML whitespace bytes.
     */
    private static boolean space(byte value) {
        return value == ' ' || value == '\t' || value == '\r' || value == '\n';
    }

    /**
     * Bounds and the 65536-byte cap are checked before decoding; failing them throws IOException,
     * which aborts the whole read.
     */
    private static String text(byte[] bytes, int start, int end, Charset charset) throws IOException {
        if (start < 0 || end < start || end > bytes.length || end - start > 65536) {
            throw new IOException("Слишком длинное или повреждённое поле KML");
        }
        return plainText(new String(bytes, start, end - start, charset));
    }

    /**
     * Flattens element content: CDATA is kept verbatim, comments and nested tags are dropped, and
     * other text is entity-decoded, then the result is trimmed. Example: "A &amp; <b>B</b><!--x-->
     * <![CDATA[&lt;]]>" gives "A & B &lt;".
     */
    private static String plainText(String value) {
        StringBuilder out = new StringBuilder();
        int index = 0;
        while (index < value.length()) {
            if (value.startsWith("<![CDATA[", index)) {
                index += 9;
                int end = value.indexOf("]]>", index);
                if (end >= 0) {
                    out.append(value, index, end);
                    index = end + 3;
                } else {
                    // An unterminated CDATA keeps the rest of the text verbatim.
                    out.append(value.substring(index));
                    break;
                }
            } else if (value.startsWith("<!--", index)) {
                // An unterminated comment drops everything after it.
                index += 4;
                int end = value.indexOf("-->", index);
                if (end >= 0) index = end + 3;
                else break;
            } else if (value.charAt(index) == '<') {
                int end = value.indexOf('>', index + 1);
                if (end >= 0) index = end + 1;
                else {
                    out.append(value.substring(index));
                    break;
                }
            } else {
                int next = value.indexOf('<', index);
                if (next < 0) next = value.length();
                out.append(entities(value.substring(index, next)));
                index = next;
            }
        }
        return out.toString().trim();
    }

    /**
     * Decodes the five predefined entities and numeric references, e.g. "&#x41;" gives "A".
     * Unknown names such as "&nbsp;", a '&' with no ';', or a reference longer than 16 characters
     * are kept literally.
     */
    private static String entities(String value) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length();) {
            char c = value.charAt(i);
            if (c != '&') {
                out.append(c);
                i++;
                continue;
            }
            int end = value.indexOf(';', i + 1);
            if (end < 0 || end - i > 16) {
                out.append('&');
                i++;
                continue;
            }
            String name = value.substring(i + 1, end);
            String replacement = null;
            if (name.equals("amp")) replacement = "&";
            else if (name.equals("lt")) replacement = "<";
            else if (name.equals("gt")) replacement = ">";
            else if (name.equals("quot")) replacement = "\"";
            else if (name.equals("apos")) replacement = "'";
            else if (name.startsWith("#")) {
                try {
                    int code = name.startsWith("#x") || name.startsWith("#X")
                            ? Integer.parseInt(name.substring(2), 16)
                            : Integer.parseInt(name.substring(1));
                    // Code points outside the allowed range, and references that fail to parse,
                    // are kept as written.
                    if (validXmlCode(code)) replacement = new String(Character.toChars(code));
                } catch (Exception ignored) { }
            }
            if (replacement == null) out.append(value, i, end + 1);
            else out.append(replacement);
            i = end + 1;
        }
        return out.toString();
    }

    /**
     * Allows tab, LF, CR and the ranges that leave out control characters, surrogates and
     * 0xFFFE-0xFFFF.
     */
    static boolean validXmlCode(int code) {
        return code == 9 || code == 10 || code == 13
                || (code >= 32 && code <= 0xd7ff)
                || (code >= 0xe000 && code <= 0xfffd)
                || (code >= 0x10000 && code <= 0x10ffff);
    }

    /**
     * One parsed tag: start is its '<' and end is just past its '>'.
     */
    private static final class Token {
        String qName;
        String local;
        int start;
        int end;
        boolean closing;
        boolean selfClosing;
    }

    /**
     * folder and point are the enclosing ones; ownFolder and ownPoint are set only when this
     * element is one itself.
     */
    private static final class Frame {
        String qName;
        String local;
        int start;
        int openEnd;
        Frame parent;
        FolderBuilder folder;
        PointBuilder point;
        FolderBuilder ownFolder;
        PointBuilder ownPoint;
        boolean valid = true;
    }

    /**
     * closeStart and end stay -1 if the element is never closed.
     */
    private static final class FolderBuilder {
        String qName;
        String name = "";
        String icon = "";
        int start;
        int openEnd;
        int closeStart = -1;
        int end = -1;
        int nameCount;
        int iconCount;
        boolean document;
        boolean selfClosing;
        boolean balanced;
        FolderBuilder parent;
    }

    /**
     * nameStart and nameEnd bound the raw bytes of the name content; end stays -1 until the
     * placemark closes.
     */
    private static final class PointBuilder {
        int start;
        int end = -1;
        int nameStart;
        int nameEnd;
        int nameCount;
        int pointCount;
        int coordinateCount;
        long lon;
        long lat;
        boolean coordinateValid;
        boolean otherGeometry;
        boolean valid = true;
        FolderBuilder folder;
        Frame owner;
    }

    /**
     * balanced here also requires at most one name and one icon.
     */
    public static final class Folder {
        public final String name;
        public final String icon;
        public final String qualifiedName;
        public final int start;
        public final int openEnd;
        public final int closeStart;
        public final int end;
        public final boolean balanced;
        public final boolean document;
        public final boolean selfClosing;
        public final List<String> breadcrumbs;
        public final String path;

        private Folder(FolderBuilder builder) {
            name = builder.name;
            icon = builder.icon;
            qualifiedName = builder.qName;
            start = builder.start;
            openEnd = builder.openEnd;
            closeStart = builder.closeStart;
            end = builder.end;
            balanced = builder.balanced && builder.nameCount <= 1 && builder.iconCount <= 1;
            document = builder.document;
            selfClosing = builder.selfClosing;
            // Ordered from the outermost folder to this one, including its own name and skipping
            // unnamed folders.
            breadcrumbs = Collections.unmodifiableList(folderNames(builder));
            path = join(breadcrumbs);
        }
    }

    public static final class Point {
        public final String name;
        public final List<String> nameAlternatives;
        public final String folder;
        public final List<String> breadcrumbs;
        public final long lonRaw;
        public final long latRaw;
        public final int start;
        public final int end;
        /**
         * Hash of the placemark bytes from its '<' to just past its closing '>'.
         */
        public final String fingerprint;

        private Point(PointBuilder builder, byte[] bytes, Charset charset) throws IOException {
            start = builder.start;
            end = builder.end;
            latRaw = builder.lat;
            lonRaw = builder.lon;
            ArrayList<String> names = new ArrayList<>();
            // The primary name is decoded with the detected charset.
            String primary = text(bytes, builder.nameStart, builder.nameEnd, charset);
            names.add(primary);
            // When the charset is not UTF-8, a strict UTF-8 decoding is also tried; it is added
            // only if it succeeds and differs from the primary name.
            if (!StandardCharsets.UTF_8.equals(charset)) {
                try {
                    String utf8 = plainText(StandardCharsets.UTF_8
                            .newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(bytes, builder.nameStart,
                                    Math.max(0, builder.nameEnd - builder.nameStart)))
                            .toString());
                    if (!names.contains(utf8)) names.add(utf8);
                } catch (CharacterCodingException ignored) { }
            }
            name = primary;
            nameAlternatives = Collections.unmodifiableList(names);
            // Path of the enclosing folders, e.g. a Document "Trip" holding Folder "Day 1" gives
            // "Trip / Day 1".
            breadcrumbs = Collections.unmodifiableList(folderNames(builder.folder));
            folder = join(breadcrumbs);
            fingerprint = sha256(bytes, start, end);
        }
    }

    /**
     * Follows parent links from the innermost folder outward, then reverses the list so the
     * outermost name comes first.
     */
    private static List<String> folderNames(FolderBuilder builder) {
        ArrayList<String> out = new ArrayList<>();
        while (builder != null) {
            if (!builder.name.isEmpty()) out.add(builder.name);
            builder = builder.parent;
        }
        Collections.reverse(out);
        return out;
    }

    /**
     * Joins the values with " / "; an empty list gives "".
     */
    static String join(List<String> values) {
        StringBuilder out = new StringBuilder();
        for (String value : values) {
            if (out.length() > 0) out.append(" / ");
            out.append(value);
        }
        return out.toString();
    }
}

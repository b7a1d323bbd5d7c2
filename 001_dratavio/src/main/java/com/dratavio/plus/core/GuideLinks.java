/*
 * Reads the link annotations of a PDF guide so taps on the rendered pages can follow them. It
 * collects every "N G obj" object of the file, later definitions replacing earlier ones, plus the
 * objects packed in Flate-compressed object streams, walks the page tree in order and turns each
 * /Link annotation into a Link: a URI action gives url, a GoTo action or /Dest, explicit or named,
 * gives the target page. Links of any other kind, or whose target is not found, are left out.
 * Every named destination is added as well, as an anchor covering its page. Coordinates stay in
 * PDF points with the origin at the bottom left of the page.
 */
package com.dratavio.plus.core;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class GuideLinks {
    private static final Pattern OBJECT = Pattern.compile("(?<![0-9])([0-9]+)\\s+[0-9]+\\s+obj");
    private GuideLinks() {}

    /**
     * x0 <= x1 and y0 <= y1. A link has either url or target, the page index of an internal jump;
     * an anchor has its name in anchor, target -1 and no url.
     */
    public static final class Link {
        public int page, target = -1;
        public String url, anchor;
        public float x0, y0, x1, y1;
    }

    public static List<Link> parse(byte[] pdf) {
        Document document = new Document(pdf);
        List<Link> links = new ArrayList<>();
        if (document.catalog == null) return links;
        List<Map<String, Object>> pages = new ArrayList<>();
        List<Object> boxes = new ArrayList<>();
        Map<Integer, Integer> pageIndex = new HashMap<>();
        document.pages(document.catalog.get("Pages"), null, pages, boxes, pageIndex, 0);
        Map<String, Object> names = document.destinations();
        for (int page = 0; page < pages.size(); page++) {
            List<Object> annotations = document.list(pages.get(page).get("Annots"));
            if (annotations == null) continue;
            for (Object value : annotations) {
                Map<String, Object> annotation = document.dict(value);
                if (annotation == null || !is(annotation.get("Subtype"), "Link")) continue;
                Link link = rectangle(document, page, annotation.get("Rect"));
                if (link == null) continue;
                Object destination = annotation.get("Dest");
                Map<String, Object> action = document.dict(annotation.get("A"));
                if (action != null && is(action.get("S"), "URI")) {
                    link.url = text(document.resolve(action.get("URI")));
                    if (link.url != null) links.add(link);
                    continue;
                }
                if (action != null) {
                    if (!is(action.get("S"), "GoTo")) continue;
                    destination = action.get("D");
                }
                destination = document.resolve(destination);
                if (text(destination) != null) destination = names.get(text(destination));
                link.target = document.page(destination, pageIndex);
                if (link.target >= 0) links.add(link);
            }
        }
        // Named destinations come last, each covering the media box of its page.
        for (Map.Entry<String, Object> name : names.entrySet()) {
            int page = document.page(name.getValue(), pageIndex);
            Link anchor = page < 0 ? null : rectangle(document, page, boxes.get(page));
            if (anchor == null) continue;
            anchor.anchor = name.getKey();
            links.add(anchor);
        }
        return links;
    }

    /**
     * A Link on page spanning the four numbers of rect in either corner order, or null.
     */
    private static Link rectangle(Document document, int page, Object rect) {
        List<Object> corners = document.list(rect);
        if (corners == null || corners.size() != 4) return null;
        float ax = number(document.resolve(corners.get(0))), ay = number(document.resolve(corners.get(1)));
        float bx = number(document.resolve(corners.get(2))), by = number(document.resolve(corners.get(3)));
        Link link = new Link();
        link.page = page;
        link.x0 = Math.min(ax, bx); link.x1 = Math.max(ax, bx); link.y0 = Math.min(ay, by); link.y1 = Math.max(ay, by);
        return link;
    }

    /**
     * The page of a named anchor, or -1.
     */
    public static int pageOfAnchor(List<Link> links, String anchor) {
        if (links != null) for (Link link : links)
            if (link.anchor != null && link.anchor.equals(anchor)) return link.page;
        return -1;
    }

    /**
     * The first link on page whose rectangle, widened by slop on every side, holds (x, y).
     * Anchors are places, not links, and never hit.
     */
    public static Link find(List<Link> links, int page, float x, float y, float slop) {
        if (links != null) for (Link link : links)
            if (link.page == page && link.anchor == null && x >= link.x0 - slop && x <= link.x1 + slop && y >= link.y0 - slop && y <= link.y1 + slop) return link;
        return null;
    }

    private static boolean is(Object value, String name) { return value instanceof Name && ((Name) value).value.equals(name); }
    private static String text(Object value) { return value instanceof String ? (String) value : value instanceof Name ? ((Name) value).value : null; }
    private static float number(Object value) { return value instanceof Double ? ((Double) value).floatValue() : Float.NaN; }

    private static final class Name { final String value; Name(String v) { value = v; } }
    private static final class Ref { final int number; Ref(int n) { number = n; } }
    private static final class Stream { final Map<String, Object> dict; final int start, end; Stream(Map<String, Object> d, int s, int e) { dict = d; start = s; end = e; } }

    /**
     * All objects of one file by number. catalog is the last /Type /Catalog met in file order.
     */
    private static final class Document {
        final byte[] pdf;
        final Map<Integer, Object> objects = new HashMap<>();
        Map<String, Object> catalog;

        Document(byte[] pdf) {
            this.pdf = pdf;
            String text = new String(pdf, StandardCharsets.ISO_8859_1);
            Matcher matcher = OBJECT.matcher(text);
            List<Stream> packed = new ArrayList<>();
            int from = 0;
            while (from < pdf.length && matcher.find(from)) {
                from = matcher.end();
                try {
                    Reader reader = new Reader(pdf, matcher.end());
                    Object value = reader.value();
                    reader.space();
                    if (value instanceof Map && text.startsWith("stream", reader.position)) {
                        // The data starts after the end of line that follows "stream"; a direct
                        // /Length ends it, otherwise the next "endstream" does.
                        int start = reader.position + 6;
                        if (start < pdf.length && pdf[start] == '\r') start++;
                        if (start < pdf.length && pdf[start] == '\n') start++;
                        @SuppressWarnings("unchecked") Map<String, Object> dict = (Map<String, Object>) value;
                        Object length = dict.get("Length");
                        int end = length instanceof Double && start + ((Double) length).intValue() <= pdf.length
                                ? start + ((Double) length).intValue() : text.indexOf("endstream", start);
                        if (end < start) end = pdf.length;
                        value = new Stream(dict, start, end);
                        if (is(dict.get("Type"), "ObjStm")) packed.add((Stream) value);
                        from = end;
                    } else from = reader.position;
                    store(Integer.parseInt(matcher.group(1)), value, true);
                } catch (RuntimeException skipped) {
                    // A false match inside binary data or a damaged object; the scan goes on.
                }
            }
            // Later object streams first, so their definitions win over earlier ones; a damaged one is skipped.
            for (int i = packed.size() - 1; i >= 0; i--) {
                try {
                    unpack(packed.get(i));
                } catch (RuntimeException skipped) {
                    // Objects read before the damage are kept; the other streams go on.
                }
            }
        }

        @SuppressWarnings("unchecked")
        private void store(int number, Object value, boolean replace) {
            if (!replace && objects.containsKey(number)) return;
            objects.put(number, value);
            if (value instanceof Map && is(((Map<String, Object>) value).get("Type"), "Catalog")) catalog = (Map<String, Object>) value;
        }

        /**
         * /N pairs of object number and offset, the offsets counted from /First. An object also
         * defined outside a stream keeps that definition.
         */
        private void unpack(Stream stream) {
            Object filter = stream.dict.get("Filter");
            if (filter instanceof List && ((List<?>) filter).size() == 1) filter = ((List<?>) filter).get(0);
            byte[] data;
            if (filter == null) data = Arrays.copyOfRange(pdf, stream.start, stream.end);
            else if (is(filter, "FlateDecode")) data = inflate(stream);
            else return;
            Reader reader = new Reader(data, 0);
            int count = (int) number(stream.dict.get("N")), first = (int) number(stream.dict.get("First"));
            int[] numbers = new int[count], offsets = new int[count];
            for (int i = 0; i < count; i++) { numbers[i] = (int) number(reader.value()); offsets[i] = (int) number(reader.value()); }
            for (int i = 0; i < count; i++) {
                reader.position = first + offsets[i];
                store(numbers[i], reader.value(), false);
            }
        }

        private byte[] inflate(Stream stream) {
            Inflater inflater = new Inflater();
            try {
                inflater.setInput(pdf, stream.start, stream.end - stream.start);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[65536];
                while (!inflater.finished()) {
                    int n = inflater.inflate(buffer);
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } catch (DataFormatException e) {
                throw new IllegalArgumentException("Bad object stream", e);
            } finally {
                inflater.end();
            }
        }

        /**
         * Follows references, at most 32 in a row so a loop of them ends.
         */
        Object resolve(Object value) {
            for (int i = 0; i < 32 && value instanceof Ref; i++) value = objects.get(((Ref) value).number);
            return value instanceof Stream ? ((Stream) value).dict : value;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> dict(Object value) { value = resolve(value); return value instanceof Map ? (Map<String, Object>) value : null; }

        @SuppressWarnings("unchecked")
        List<Object> list(Object value) { value = resolve(value); return value instanceof List ? (List<Object>) value : null; }

        /**
         * Leaves of the page tree in order, with the media box each has or inherits; pageIndex
         * maps a page's object number to its index. Depth is bounded so a looping tree ends.
         */
        void pages(Object node, Object box, List<Map<String, Object>> pages, List<Object> boxes, Map<Integer, Integer> pageIndex, int depth) {
            Map<String, Object> dict = dict(node);
            if (dict == null || depth > 64) return;
            if (dict.containsKey("MediaBox")) box = dict.get("MediaBox");
            List<Object> kids = list(dict.get("Kids"));
            if (kids == null) {
                if (node instanceof Ref) pageIndex.putIfAbsent(((Ref) node).number, pages.size());
                pages.add(dict);
                boxes.add(box);
                return;
            }
            for (Object kid : kids) pages(kid, box, pages, boxes, pageIndex, depth + 1);
        }

        /**
         * Page index of an explicit destination ([page /XYZ ...] or a dictionary holding it in
         * /D), or -1.
         */
        int page(Object destination, Map<Integer, Integer> pageIndex) {
            Map<String, Object> wrapped = dict(destination);
            List<Object> explicit = list(wrapped != null ? wrapped.get("D") : destination);
            if (explicit == null || explicit.isEmpty() || !(explicit.get(0) instanceof Ref)) return -1;
            return pageIndex.getOrDefault(((Ref) explicit.get(0)).number, -1);
        }

        /**
         * Every named destination: the catalog's /Dests dictionary, then the leaves of the
         * /Names /Dests tree; the first definition of a name wins.
         */
        Map<String, Object> destinations() {
            Map<String, Object> found = new LinkedHashMap<>();
            Map<String, Object> dests = dict(catalog.get("Dests"));
            if (dests != null) for (Map.Entry<String, Object> entry : dests.entrySet()) found.putIfAbsent(entry.getKey(), resolve(entry.getValue()));
            Map<String, Object> names = dict(catalog.get("Names"));
            if (names != null) tree(dict(names.get("Dests")), found, 0);
            return found;
        }

        private void tree(Map<String, Object> node, Map<String, Object> found, int depth) {
            if (node == null || depth > 32) return;
            List<Object> pairs = list(node.get("Names"));
            if (pairs != null) for (int i = 0; i + 1 < pairs.size(); i += 2) {
                String name = text(resolve(pairs.get(i)));
                if (name != null) found.putIfAbsent(name, resolve(pairs.get(i + 1)));
            }
            List<Object> kids = list(node.get("Kids"));
            if (kids != null) for (Object kid : kids) tree(dict(kid), found, depth + 1);
        }
    }

    /**
     * Reads one PDF value at position: dictionary (Map by key without the slash), array (List),
     * Name, string (String, UTF-16 with a byte order mark, otherwise UTF-8), number (Double),
     * reference (Ref), boolean or null. Any other keyword reads as null.
     */
    private static final class Reader {
        final byte[] data;
        int position;
        Reader(byte[] data, int position) { this.data = data; this.position = position; }

        void space() {
            while (position < data.length) {
                int c = data[position];
                if (c == '%') { while (position < data.length && data[position] != '\n' && data[position] != '\r') position++; }
                else if (c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0) position++;
                else return;
            }
        }

        private boolean regular(byte b) { int c = b & 0xff; return c > ' ' && "()<>[]{}/%".indexOf(c) < 0; }

        Object value() {
            space();
            if (position >= data.length) throw new IllegalArgumentException("Unexpected end");
            int c = data[position];
            if (c == '<' && position + 1 < data.length && data[position + 1] == '<') {
                position += 2;
                Map<String, Object> dict = new LinkedHashMap<>();
                while (true) {
                    space();
                    if (position + 1 < data.length && data[position] == '>' && data[position + 1] == '>') { position += 2; return dict; }
                    Object key = value();
                    if (!(key instanceof Name)) throw new IllegalArgumentException("Bad dictionary key");
                    dict.put(((Name) key).value, value());
                }
            }
            if (c == '[') {
                position++;
                List<Object> list = new ArrayList<>();
                while (true) {
                    space();
                    if (position < data.length && data[position] == ']') { position++; return list; }
                    list.add(value());
                }
            }
            if (c == '(') return literal();
            if (c == '<') return hex();
            if (c == '/') {
                position++;
                ByteArrayOutputStream name = new ByteArrayOutputStream();
                while (position < data.length && regular(data[position])) {
                    if (data[position] == '#' && position + 2 < data.length) {
                        name.write(Integer.parseInt(new String(data, position + 1, 2, StandardCharsets.ISO_8859_1), 16));
                        position += 3;
                    } else name.write(data[position++]);
                }
                return new Name(new String(name.toByteArray(), StandardCharsets.UTF_8));
            }
            int start = position;
            while (position < data.length && regular(data[position])) position++;
            if (position == start) { position++; return null; }
            String word = new String(data, start, position - start, StandardCharsets.ISO_8859_1);
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            if (!word.matches("[+-]?([0-9]+\\.?[0-9]*|\\.[0-9]+)")) return null;
            if (word.matches("[0-9]+")) {
                // "12 0 R" is a reference; anything else leaves the reader after the number.
                int after = position;
                space();
                int generation = position;
                while (position < data.length && data[position] >= '0' && data[position] <= '9') position++;
                if (position > generation) {
                    space();
                    if (position < data.length && data[position] == 'R' && (position + 1 == data.length || !regular(data[position + 1]))) {
                        position++;
                        return new Ref(Integer.parseInt(word));
                    }
                }
                position = after;
            }
            return Double.valueOf(word);
        }

        private String literal() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int depth = 0;
            position++;
            while (position < data.length) {
                int c = data[position++] & 0xff;
                if (c == '(') depth++;
                else if (c == ')' && depth-- == 0) return decode(out.toByteArray());
                else if (c == '\\' && position < data.length) {
                    c = data[position++] & 0xff;
                    int escaped = "nrtbf".indexOf(c);
                    if (escaped >= 0) c = "\n\r\t\b\f".charAt(escaped);
                    else if (c >= '0' && c <= '7') {
                        int code = c - '0';
                        for (int i = 0; i < 2 && position < data.length && data[position] >= '0' && data[position] <= '7'; i++) code = code * 8 + data[position++] - '0';
                        c = code & 0xff;
                    } else if (c == '\r' || c == '\n') {
                        // A backslash before the end of a line joins the lines.
                        if (c == '\r' && position < data.length && data[position] == '\n') position++;
                        continue;
                    }
                }
                out.write(c);
            }
            throw new IllegalArgumentException("Unterminated string");
        }

        private String hex() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int high = -1;
            position++;
            while (position < data.length && data[position] != '>') {
                int digit = Character.digit(data[position++], 16);
                if (digit < 0) continue;
                if (high < 0) high = digit;
                else { out.write(high * 16 + digit); high = -1; }
            }
            position++;
            if (high >= 0) out.write(high * 16);
            return decode(out.toByteArray());
        }

        private static String decode(byte[] bytes) {
            if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff)
                return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }
}

/*
 * Builds small PDFs by hand and checks GuideLinks.parse, find and pageOfAnchor on them. pdf writes
 * six plain objects, then link object 7 packed inside an object stream, then any appended updates
 * and a trailer with no cross-reference table, so parse has to locate objects without one.
 * objectStream produces each packed stream, either properly deflated or with its raw bytes
 * mislabelled as Flate data to make a damaged stream.
 */
package com.dratavio.plus.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import org.junit.Test;

public class GuideLinksTest {
    /**
     * Body of object 7, a GoTo link over [10 20 110 60] to the named destination "second"; page
     * 0's /Annots refers to it.
     */
    private static final String LINK = "7 0 << /Type /Annot /Subtype /Link /Rect [10 20 110 60] /A << /S /GoTo /D (second) >> >>";

    /**
     * Two pages. Page 0 holds a URI link and a link to the named destination "second" on page 1;
     * that link sits in a Flate-compressed object stream. updates are appended after it, as an
     * incremental save does.
     */
    private static byte[] pdf(byte[]... updates) throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // ISO-8859-1 maps each char to one byte, so the text and the binary stream bytes stay
        // byte-exact.
        pdf.write(("%PDF-1.5\n"
                + "1 0 obj << /Type /Catalog /Pages 2 0 R /Names << /Dests 6 0 R >> >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] /Annots [5 0 R 7 0 R] >> endobj\n"
                + "4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] >> endobj\n"
                + "5 0 obj << /Type /Annot /Subtype /Link /Rect [150 300 250 340] /A << /S /URI /URI (https://example.com/help) >> >> endobj\n"
                + "6 0 obj << /Names [(second) [4 0 R /XYZ 0 400 0]] >> endobj\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        // Object 8 carries object 7, which never appears as a plain object.
        pdf.write(objectStream(8, LINK.getBytes(StandardCharsets.ISO_8859_1), true));
        // Updates come after the original stream, so the objects they carry are the later copies.
        for (byte[] update : updates) pdf.write(update);
        pdf.write("trailer << /Root 1 0 R >>\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1));
        return pdf.toByteArray();
    }

    /** Object number's /ObjStm holding one packed object; deflate false stores data as it is under the Flate filter. */
    private static byte[] objectStream(int number, byte[] data, boolean deflate) throws Exception {
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        if (deflate) {
            try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) { out.write(data); }
        } else deflated.write(data);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // /First 4 is the length of the header "7 0 " (four chars), so the object body starts at
        // offset 4 of the decoded data; /Length is the size after deflating.
        stream.write((number + " 0 obj << /Type /ObjStm /N 1 /First 4 /Filter /FlateDecode /Length " + deflated.size() + " >>\nstream\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        deflated.writeTo(stream);
        stream.write("\nendstream\nendobj\n".getBytes(StandardCharsets.ISO_8859_1));
        return stream.toByteArray();
    }

    @Test public void readsLinksAndAnchors() throws Exception {
        List<GuideLinks.Link> links = GuideLinks.parse(pdf());
        // Two annotations give three entries; pageOfAnchor below resolves "second" from this same
        // list.
        assertEquals(3, links.size());
        GuideLinks.Link web = links.get(0), jump = links.get(1);
        assertEquals("https://example.com/help", web.url);
        assertEquals(0, web.page);
        assertEquals(150f, web.x0, 0f); assertEquals(300f, web.y0, 0f); assertEquals(250f, web.x1, 0f); assertEquals(340f, web.y1, 0f);
        assertNull(jump.url);
        assertNull(jump.anchor);
        assertEquals(0, jump.page);
        // The target comes from "second" in object 6, which points to 4 0 R, the second kid of the
        // page tree, so page index 1.
        assertEquals(1, jump.target);
        assertEquals(10f, jump.x0, 0f); assertEquals(20f, jump.y0, 0f); assertEquals(110f, jump.x1, 0f); assertEquals(60f, jump.y1, 0f);

        // 109,21 lies inside x 10..110 and y 20..60 of the jump link on page 0.
        assertSame(jump, GuideLinks.find(links, 0, 109, 21, 0));
        // 115 is 5 past x1 = 110, which still misses with a fourth argument of 2.
        assertNull(GuideLinks.find(links, 0, 115, 21, 2));
        // Page 1 has no links, so nothing is found there.
        assertNull(GuideLinks.find(links, 1, 50, 40, 2));
        assertEquals(1, GuideLinks.pageOfAnchor(links, "second"));
        assertEquals(-1, GuideLinks.pageOfAnchor(links, "missing"));
    }

    @Test public void aLaterObjectStreamReplacesTheLinkAndADamagedOneIsSkipped() throws Exception {
        byte[] widened = LINK.replace("110 60", "210 60").getBytes(StandardCharsets.ISO_8859_1);
        // Object 9 repacks object 7 with x1 widened from 110 to 210; object 10 holds bytes that do
        // not inflate.
        List<GuideLinks.Link> links = GuideLinks.parse(pdf(objectStream(9, widened, true),
                objectStream(10, "not deflated".getBytes(StandardCharsets.ISO_8859_1), false)));
        // The replacement adds no new entry and the damaged stream adds none either.
        assertEquals(3, links.size());
        assertEquals(1, links.get(1).target);
        // 210 proves the later object stream's copy won over the first.
        assertEquals(210f, links.get(1).x1, 0f);
    }
}

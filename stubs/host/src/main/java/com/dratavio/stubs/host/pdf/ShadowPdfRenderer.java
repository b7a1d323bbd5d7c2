/*
 * Stands in for the host's PDF renderer (android.graphics.pdf.PdfRenderer, native pdfium), which
 * Robolectric cannot run. It reads the document behind the descriptor, counts its page objects and
 * takes each page's MediaBox (or the first one in the file, for inherited boxes) as the page size.
 * Pages render blank: nothing is drawn into the bitmap. Like the host, it keeps one page open at a
 * time and refuses indexes outside the document.
 */
package com.dratavio.stubs.host.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private static final Pattern OBJECT = Pattern.compile("(?s)\\d+\\s+\\d+\\s+obj\\b(.*?)endobj");
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

    @RealObject private PdfRenderer real;
    private ParcelFileDescriptor input;
    private final List<int[]> sizes = new ArrayList<>();
    private PdfRenderer.Page open;
    private boolean closed;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        String text = new String(read(input), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) throw new IOException("file not in PDF format or corrupted");
        Matcher first = BOX.matcher(text);
        int[] inherited = first.find() ? size(first) : new int[] {612, 792};
        for (Matcher object = OBJECT.matcher(text); object.find();) {
            if (!PAGE.matcher(object.group(1)).find()) continue;
            Matcher box = BOX.matcher(object.group(1));
            sizes.add(box.find() ? size(box) : inherited);
        }
        if (sizes.isEmpty()) throw new IOException("file not in PDF format or corrupted");
    }

    @Implementation
    protected int getPageCount() {
        check();
        return sizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        check();
        if (open != null) throw new IllegalStateException("Current page not closed");
        if (index < 0 || index >= sizes.size()) throw new IllegalArgumentException("Invalid page index");
        open = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        return open;
    }

    @Implementation
    protected void close() {
        check();
        closed = true;
        try {
            input.close();
        } catch (IOException ignored) {
        }
    }

    private void check() {
        if (closed) throw new IllegalStateException("Already closed");
    }

    /** Rounds the box's width and height to whole points, as the host reports them. */
    private static int[] size(Matcher box) {
        float[] v = new float[4];
        for (int i = 0; i < 4; i++) v[i] = Float.parseFloat(box.group(i + 1));
        return new int[] {Math.round(Math.abs(v[2] - v[0])), Math.round(Math.abs(v[3] - v[1]))};
    }

    /** Reads from the start of the file without moving or closing the caller's descriptor. */
    private static byte[] read(ParcelFileDescriptor input) throws IOException {
        FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer buffer = ByteBuffer.allocate(65536);
        for (long position = 0; channel.read(buffer, position) > 0; buffer.clear()) {
            out.write(buffer.array(), 0, buffer.position());
            position += buffer.position();
        }
        return out.toByteArray();
    }

    /** One page of the stand-in renderer: its index and size; rendering leaves the bitmap as is. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer document;
        private int index;
        private boolean closed;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.document = Shadow.extract(renderer);
            this.index = index;
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return document.sizes.get(index)[0];
        }

        @Implementation
        protected int getHeight() {
            return document.sizes.get(index)[1];
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            if (closed) throw new IllegalStateException("Already closed");
        }

        @Implementation
        protected void close() {
            if (closed) throw new IllegalStateException("Already closed");
            closed = true;
            document.open = null;
        }
    }
}

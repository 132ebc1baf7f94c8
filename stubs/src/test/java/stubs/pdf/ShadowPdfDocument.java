/*
 * Stand-in for the native PDF writer behind Android's android.graphics.pdf.PdfDocument (Skia's
 * PDF back end, which Robolectric's host does not have: there the document is closed from the
 * start). A Robolectric shadow, registered in src/test/resources/robolectric.properties. Own code.
 */
package stubs.pdf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A page's canvas records the text and lines drawn on it (Helvetica at the paint's text size),
 * and writeTo writes the finished pages as a PDF 1.4 file, one page each, in page size.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    @RealObject
    private PdfDocument mRealDocument;
    private final List<PdfDocument.PageInfo> mPages = new ArrayList<>();
    private final List<StringBuilder> mContents = new ArrayList<>();
    private PdfDocument.Page mCurrentPage;
    private StringBuilder mCurrentContent;
    private boolean mClosed;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        check(!mClosed, "document is closed!");
        check(mCurrentPage == null, "current page not finished!");
        // A null pageInfo fails here with a NullPointerException in this stub, unlike Android,
        // which throws IllegalArgumentException.
        final int height = pageInfo.getPageHeight();
        final StringBuilder content = new StringBuilder();
        // Only drawText and drawLine are recorded, so any other drawing on this canvas leaves no
        // trace in the output, unlike Android's PDF canvas.
        Canvas canvas = new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                content.append(String.format(Locale.US, "BT /F1 %.1f Tf %.1f %.1f Td (%s) Tj ET\n",
                        paint.getTextSize(), x, height - y, escape(text)));
            }

            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                content.append(String.format(Locale.US, "%.1f %.1f m %.1f %.1f l S\n",
                        startX, height - startY, stopX, height - stopY));
            }
        };
        mCurrentPage = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
        mCurrentContent = content;
        return mCurrentPage;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        check(!mClosed, "document is closed!");
        // A null page gives IllegalStateException in this stub, unlike Android, which throws
        // IllegalArgumentException.
        check(page != null && page == mCurrentPage, "invalid page");
        mPages.add(page.getInfo());
        mContents.add(mCurrentContent);
        // The page itself is not marked finished here, so its canvas stays usable, unlike Android,
        // where finishing a page releases its canvas.
        mCurrentPage = null;
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return Collections.unmodifiableList(mPages);
    }

    @Implementation
    protected void close() {
        // An unfinished page is silently dropped here, unlike Android, which throws
        // IllegalStateException when closing with a page still open.
        mClosed = true;
        mCurrentPage = null;
        // The document's own guard, which would report a document never closed.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(mRealDocument, "mCloseGuard"), "close");
    }

    /**
     * Objects: 1 catalog, 2 page tree, 3 font, then each page and its content stream.
     */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        check(!mClosed, "document is closed!");
        check(mCurrentPage == null, "current page not finished!");
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(pdf, "%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < mPages.size(); i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + mPages.size() + " >>");
        object(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < mPages.size(); i++) {
            PdfDocument.PageInfo info = mPages.get(i);
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + info.getPageWidth() + " "
                    + info.getPageHeight() + "] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            byte[] stream = mContents.get(i).toString().getBytes(StandardCharsets.ISO_8859_1);
            object(pdf, offsets, "<< /Length " + stream.length + " >>\nstream\n"
                    + new String(stream, StandardCharsets.ISO_8859_1) + "endstream");
        }
        int xref = pdf.size();
        write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            write(pdf, String.format(Locale.US, "%010d 00000 n \n", offset));
        }
        write(pdf, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String body) throws IOException {
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void write(ByteArrayOutputStream pdf, String text) throws IOException {
        pdf.write(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** A PDF literal string; characters outside Latin-1 become '?'. */
    private static String escape(String text) {
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') {
                escaped.append('\\');
            }
            escaped.append(c < 256 ? c : '?');
        }
        return escaped.toString();
    }

    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}

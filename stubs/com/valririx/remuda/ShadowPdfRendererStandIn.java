/*
 * Imitates the platform PDF renderer: the page count and one size for every page come from the
 * file's first /Count and first /MediaBox, and pages paint plain white.
 */
package com.valririx.remuda;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in shadow for the platform PDF renderer, whose native part does not run under
 * Robolectric: it reads the page count (/Count) and the page size (/MediaBox, in points) from the
 * PDF file itself, and paints a page plainly white.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRendererStandIn {
    static final String TAG = "pdfstandin";

    @RealObject
    private PdfRenderer mRealRenderer;
    private int mPageCount;
    private int mWidth;
    private int mHeight;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The descriptor stays open: its owner closes it.
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0)
            data.write(buffer, 0, n);
        String pdf = new String(data.toByteArray(), "ISO-8859-1");
        Matcher count = Pattern.compile("/Count\\s+(\\d+)").matcher(pdf);
        Matcher box = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]").matcher(pdf);
        if (!count.find() || !box.find())
            throw new IOException("not a PDF file");
        mPageCount = Integer.parseInt(count.group(1));
        mWidth = Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)));
        mHeight = Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)));
    }

    @Implementation
    protected int getPageCount() {
        return mPageCount;
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, mRealRenderer), ClassParameter.from(int.class, index));
        ShadowPage shadow = Shadow.extract(page);
        shadow.mIndex = index;
        shadow.mWidth = mWidth;
        shadow.mHeight = mHeight;
        return page;
    }

    @Implementation
    protected void close() {
    }

    /** A page of the document: its index and size, painted white. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private int mIndex;
        private int mWidth;
        private int mHeight;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getIndex() {
            return mIndex;
        }

        @Implementation
        protected int getWidth() {
            return mWidth;
        }

        @Implementation
        protected int getHeight() {
            return mHeight;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            destination.eraseColor(Color.WHITE);
        }

        @Implementation
        protected void close() {
        }
    }
}

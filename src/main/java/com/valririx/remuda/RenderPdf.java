package com.valririx.remuda;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

/**
 * Draws the first page of a PDF file into the given ImageView.
 */
public class RenderPdf {
    final String TAG = "PDF";
    Activity mActivity;
    private ImageView mPdfView;

    RenderPdf(Activity act, ImageView view) {
        mActivity = act;
        mPdfView = view;
    }

    /**
     * Each call opens the file, draws page 0 and closes everything again; the bitmap handed to the
     * view stays valid after closing. I/O errors are only logged.
     */
    void render(String fileName) {
        try {
            openRenderer(mActivity.getApplicationContext(), fileName);
            showPage(0);
            closeRenderer();
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    int mPageIndex;
    // Current displayed page
    private PdfRenderer.Page mCurrentPage;
    // PdfRenderer to render PDF pages
    private PdfRenderer mPdfRenderer;

    private ParcelFileDescriptor mParcelFileDescriptor;
    // Page count of the last document opened, kept after the renderer is closed
    private int mPageCount;

    private void openRenderer(Context context, String fileName) throws IOException {
        File file = new File(fileName);
        Log.d(TAG, file.getAbsolutePath());
        // A missing or unreadable file throws here, and render() catches it.
        mParcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // This is the PdfRenderer we use to render the PDF.
        if(mParcelFileDescriptor != null) {
            try {
                mPdfRenderer = new PdfRenderer(mParcelFileDescriptor);
            } catch (IOException e) {
                // A file that is not a PDF closes its descriptor before render() catches this.
                mParcelFileDescriptor.close();
                throw e;
            }
            mPageCount = mPdfRenderer.getPageCount();
        }
    }

    private void showPage(int index) {
        // An index past the last page returns without drawing, so a zero-page document leaves the
        // view unchanged.
        if (mPdfRenderer.getPageCount() <= index) {
            return;
        }
        // Close the current page before opening another one.
        if (null != mCurrentPage) {
            mCurrentPage.close();
        }

        mCurrentPage = mPdfRenderer.openPage(index);
        DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
        mPdfView.getParent();
        // Page width in device pixels (PDF units are 1/72 inch) relative to the screen width
        Float pageWidth = mCurrentPage.getWidth() / 72.0f * metrics.xdpi;
        Float screenWidth = (float) metrics.widthPixels;
        // Example: a 612-point-wide page at xdpi 320 gives 2720 px; on a 1080 px screen zoomW is
        // about 2.52.
        Float zoomW = pageWidth / screenWidth;
        Log.d(TAG, pageWidth + ":" + screenWidth + ":" + zoomW);
        // The bitmap is sized in PDF points, one pixel per point, with no display-density scaling.
        Bitmap bitmap = Bitmap.createBitmap(
                mCurrentPage.getWidth(),
                mCurrentPage.getHeight(),
                Bitmap.Config.ARGB_8888);
        mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        mPdfView.setImageBitmap(bitmap);
        updateUi();
    }

    private void updateUi() {
        int index = mCurrentPage.getIndex();
        int pageCount = mPdfRenderer.getPageCount();
    }

    /**
     * Return the number of pages in the document last rendered, 0 before the first render
     * @return Number of pages
     */
    public int getPageCount() {
        return mPageCount;
    }

    /**
     * Closes the PdfRenderer and returns resources to the system.
     *
     * @throws IOException If fails to close
     */
    private void closeRenderer() throws IOException {
        if (null != mCurrentPage) {
            mCurrentPage.close();
            mCurrentPage = null;
        }
        // The page must be closed before the renderer, and the renderer before the descriptor it
        // reads from.
        mPdfRenderer.close();
        mParcelFileDescriptor.close();
    }
}

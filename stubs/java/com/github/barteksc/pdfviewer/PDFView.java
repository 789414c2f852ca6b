// Stand-in for android-pdf-viewer's PDFView (com.github.barteksc: not served): shows the asset's page via PdfRenderer, or a sheet naming the loaded file where that can't render.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Renders one page of the asset as one bitmap through Android's PdfRenderer, after copying the
 * asset into the cache dir, where the library's view lays out every page for swiping and zooming.
 */
public class PDFView extends ImageView {
    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    public void recycle() {
        setImageDrawable(null);
    }

    public class Configurator {
        private final String assetName;
        private int defaultPage;

        Configurator(String assetName) {
            this.assetName = assetName;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        /**
         * The flag is ignored here.
         */
        public Configurator enableSwipe(boolean enable) {
            return this;
        }

        public void load() {
            File copy = new File(getContext().getCacheDir(), assetName);
            try (InputStream in = getContext().getAssets().open(assetName); OutputStream out = new FileOutputStream(copy)) {
                in.transferTo(out);
            } catch (IOException e) {
                Log.e("PDFView", "load " + assetName, e);
                return;
            }
            setImageBitmap(render(copy, defaultPage));
        }
    }

    private static Bitmap render(File pdf, int pageIndex) {
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd);
             PdfRenderer.Page page = renderer.openPage(pageIndex)) {
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        } catch (Exception | LinkageError e) {
            Bitmap sheet = Bitmap.createBitmap(595, 842, Bitmap.Config.ARGB_8888);
            sheet.eraseColor(Color.WHITE);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(24);
            new Canvas(sheet).drawText(pdf.getName() + " (" + pdf.length() + " bytes)", 24, 48, paint);
            return sheet;
        }
    }
}

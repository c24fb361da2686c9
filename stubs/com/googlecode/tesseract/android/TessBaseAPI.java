// Stand-in for Tesseract4Android's com.googlecode.tesseract.android.TessBaseAPI, which no registry
// here serves: only the members the app calls, handing the work to Tesseract 5 through
// org.bytedeco:tesseract (natives for linux-x86_64 or linux-arm64, picked by the pom's profiles).
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.tesseract.global.tesseract;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class TessBaseAPI {
    /** Tesseract's OcrEngineMode value for the LSTM engine alone. */
    public static final int OEM_LSTM_ONLY = 1;

    /** Tesseract's PageSegMode values. */
    public static final class PageSegMode {
        public static final int PSM_SINGLE_BLOCK = 6;
        public static final int PSM_SINGLE_LINE = 7;
        public static final int PSM_SPARSE_TEXT = 11;
    }

    private org.bytedeco.tesseract.TessBaseAPI api = new org.bytedeco.tesseract.TessBaseAPI();

    /** datapath is the directory that holds tessdata/. */
    public boolean init(String datapath, String language, int ocrEngineMode) {
        return api.Init(new File(datapath, "tessdata").getPath() + "/", language, ocrEngineMode) == 0;
    }

    public void setPageSegMode(int mode) { api.SetPageSegMode(mode); }

    public boolean setVariable(String name, String value) { return api.SetVariable(name, value); }

    /** Hands the bitmap over as packed RGB bytes; alpha is dropped. */
    public void setImage(Bitmap image) {
        int width = image.getWidth(), height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgb = new byte[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            rgb[i * 3] = (byte) (pixels[i] >> 16);
            rgb[i * 3 + 1] = (byte) (pixels[i] >> 8);
            rgb[i * 3 + 2] = (byte) pixels[i];
        }
        api.SetImage(rgb, width, height, 3, width * 3);
    }

    public String getUTF8Text() { return text(api.GetUTF8Text()); }

    /** hOCR markup of the recognised page: ocr_line and ocrx_word spans with bbox titles. */
    public String getHOCRText(int page) { return text(api.GetHOCRText(page)); }

    public int meanConfidence() { return api.MeanTextConf(); }

    public void recycle() {
        if (api == null) return;
        api.End();
        api.close();
        api = null;
    }

    private static String text(BytePointer result) {
        if (result == null || result.isNull()) return null;
        try { return result.getString(StandardCharsets.UTF_8); } finally { tesseract.TessDeleteText(result); }
    }
}

package com.peltalor.planting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The service's line OCR for whole frames and crops: Tesseract with the traditional-Chinese model
 * beside eng. Each recognised line is added through VisionAdapter.addOcrLine with its words as the
 * source; boxes are in the image's own pixels.
 */
final class ScreenOcr implements AutoCloseable {
    /** One hOCR line or word span: its class, bbox and, for a word, its escaped text. */
    private static final Pattern SPAN = Pattern.compile("<span class='(ocr_line|ocr_caption|ocr_header|ocr_textfloat"
            + "|ocrx_word)'[^>]*? title=[\"']bbox (\\d+) (\\d+) (\\d+) (\\d+)[^>]*>([^<]*)");

    final Context context;
    /** Created on the first read, so a failed set-up is retried by the next one. */
    TessBaseAPI tess;
    boolean closed;

    ScreenOcr(Context context) { this.context = context.getApplicationContext(); }

    /**
     * Blocks for the whole recognition (a large part of a second per frame), so it must not run on the
     * main thread. Throws when the models cannot be copied or loaded; after close it returns no lines.
     */
    synchronized List<CoinVision.Line> read(Bitmap image) {
        List<CoinVision.Line> lines = new ArrayList<>();
        if (closed) return lines;
        if (tess == null) tess = open();
        tess.setImage(image);
        Matcher span = SPAN.matcher(tess.getHOCRText(0));
        Rect line = null;
        List<CoinVision.Line> words = new ArrayList<>();
        while (true) {
            boolean found = span.find();
            if (!found || !span.group(1).equals("ocrx_word")) {
                add(lines, line, words);
                if (!found) return lines;
                line = box(span);
                words = new ArrayList<>();
                continue;
            }
            String text = span.group(6).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                    .replace("&#39;", "'").replace("&amp;", "&").trim();
            if (text.isEmpty()) continue;
            Rect box = box(span);
            CoinVision.Line last = words.isEmpty() ? null : words.get(words.size() - 1);
            // Tesseract cuts Chinese into arbitrary words; Han words closer than the line height
            // are one word, so that labels read side by side split at their gaps.
            if (last != null && box.left - last.box.right < line.height()
                    && last.text.matches(".*\\p{IsHan}") && text.matches("\\p{IsHan}.*")) {
                box.union(last.box);
                words.set(words.size() - 1, new CoinVision.Line(last.text + text, box));
            } else {
                words.add(new CoinVision.Line(text, box));
            }
        }
    }

    private static void add(List<CoinVision.Line> lines, Rect line, List<CoinVision.Line> words) {
        if (line == null || words.isEmpty()) return;
        StringBuilder text = new StringBuilder();
        for (CoinVision.Line word : words) text.append(word.text);
        VisionAdapter.addOcrLine(lines, new CoinVision.Line(text.toString(), line), words);
    }

    private static Rect box(Matcher span) {
        return new Rect(Integer.parseInt(span.group(2)), Integer.parseInt(span.group(3)),
                Integer.parseInt(span.group(4)), Integer.parseInt(span.group(5)));
    }

    /** Copies both models from the assets into filesDir the way PetalNumberOcr copies eng. */
    private TessBaseAPI open() {
        File root = new File(context.getFilesDir(), "screen-ocr-v1");
        File data = new File(root, "tessdata");
        try {
            if (!data.isDirectory() && !data.mkdirs()) throw new IOException("screen model directory");
            copy("screen-ocr/chi_tra.traineddata", new File(data, "chi_tra.traineddata"), 2366642L);
            copy("petal-ocr/eng.traineddata", new File(data, "eng.traineddata"), 4113088L);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        TessBaseAPI api = new TessBaseAPI();
        if (!api.init(root.getAbsolutePath(), "chi_tra+eng", TessBaseAPI.OEM_LSTM_ONLY)) {
            api.recycle();
            throw new IllegalStateException("screen model init");
        }
        api.setPageSegMode(TessBaseAPI.PageSegMode.PSM_AUTO);
        return api;
    }

    private void copy(String asset, File model, long length) throws IOException {
        if (model.length() == length) return;
        File partial = new File(model.getPath() + ".tmp");
        try (InputStream in = context.getAssets().open(asset); OutputStream out = new FileOutputStream(partial)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
        }
        if (partial.length() != length || !partial.renameTo(model)) throw new IOException("screen model copy");
    }

    /** Waits for a read in progress. */
    @Override public synchronized void close() {
        closed = true;
        if (tess != null) { tess.recycle(); tess = null; }
    }
}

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
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The service's line OCR for whole frames and crops: Tesseract with the traditional-Chinese model.
 * Each recognised line is added through VisionAdapter.addOcrLine with its words as the source;
 * boxes are in the image's own pixels.
 *
 * Game frames are controls and short words on panels of their own colour, so a page is read as
 * sparse text (short words on their own count), thresholded by its local contrast (Sauvola: a white
 * banner over a light map keeps its dark words) and laid out as CJK text (glyphs of separate strokes
 * such as 定 stay one). Where that falls short a region is read a second time, as one block: an
 * image with no sparse text, the pieces of one word together, and a line far taller than the
 * models' lines scaled down to them. eng is left out: with two models Tesseract first tries the one
 * that read the word before, so after a drawn control read as a Latin symbol the caption beside it
 * came out as Latin garbage.
 */
final class ScreenOcr implements AutoCloseable {
    /** One hOCR line or word span: its class, bbox and, for a word, its escaped text. */
    private static final Pattern SPAN = Pattern.compile("<span class='(ocr_line|ocr_caption|ocr_header|ocr_textfloat"
            + "|ocrx_word)'[^>]*? title=[\"']bbox (\\d+) (\\d+) (\\d+) (\\d+)[^>]*>([^<]*)");

    /** Height (px) above which a line is read again, scaled to FIT. */
    static final int TALL = 60, FIT = 40;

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
        List<Read> page = recognise(image, TessBaseAPI.PageSegMode.PSM_SPARSE_TEXT);
        // Sparse text drops a lone glyph (a one-digit count on its own), so an image with no sparse
        // text is read again as one block.
        if (page.isEmpty()) page = recognise(image, TessBaseAPI.PageSegMode.PSM_SINGLE_BLOCK);
        // A word in a drawn outline can come out in pieces, one line each (確 beside 定's roof and
        // its lower half): the region of pieces that make one line is read again.
        for (List<Read> pieces : pieces(page)) {
            Rect region = new Rect(pieces.get(0).box);
            for (Read piece : pieces) region.union(piece.box);
            replace(page, pieces, again(image, region, 1f));
        }
        // The models misread glyphs far taller than their lines (a lone 5 as S, 100 as 100Q), so
        // such a line (in a reader's enlarged crop) is read again scaled down to them.
        for (Read line : new ArrayList<>(page)) {
            if (line.box.height() > TALL) {
                replace(page, List.of(line), again(image, line.box, (float) FIT / line.box.height()));
            }
        }
        for (Read read : page) add(lines, read.box, read.words);
        return lines;
    }

    private List<Read> recognise(Bitmap image, int mode) {
        tess.setImage(image);
        tess.setPageSegMode(mode);
        return parse(tess.getHOCRText(0));
    }

    /** The region of image, grown by a quarter of its height, read as one block at scale; boxes in image's pixels. */
    private List<Read> again(Bitmap image, Rect region, float scale) {
        Rect area = new Rect(region);
        area.inset(-region.height() / 4, -region.height() / 4);
        if (!area.intersect(0, 0, image.getWidth(), image.getHeight())) return List.of();
        Bitmap cut = Bitmap.createBitmap(image, area.left, area.top, area.width(), area.height());
        Bitmap scaled = scale == 1f ? cut : Bitmap.createScaledBitmap(cut, Math.max(1, Math.round(area.width() * scale)),
                Math.max(1, Math.round(area.height() * scale)), true);
        if (cut != image && cut != scaled) cut.recycle();
        try {
            List<Read> lines = recognise(scaled, TessBaseAPI.PageSegMode.PSM_SINGLE_BLOCK);
            for (Read line : lines) line.place(1 / scale, area.left, area.top);
            return lines;
        } finally {
            if (scaled != image) scaled.recycle();
        }
    }

    /** Puts the lines read again in the place of the first of those they replace; none read keeps them. */
    private static void replace(List<Read> page, List<Read> before, List<Read> again) {
        if (again.isEmpty()) return;
        int at = page.indexOf(before.get(0));
        page.removeAll(before);
        page.addAll(Math.min(at, page.size()), again);
    }

    /** One hOCR line: its box and its words. */
    private static final class Read {
        final Rect box;
        final List<CoinVision.Line> words = new ArrayList<>();

        Read(Rect box) { this.box = box; }

        /** Boxes read in an image scaled by 1 / factor and cut at (left, top) into this one's pixels. */
        void place(float factor, int left, int top) {
            place(box, factor, left, top);
            for (int i = 0; i < words.size(); i++) {
                Rect word = new Rect(words.get(i).box);
                place(word, factor, left, top);
                words.set(i, new CoinVision.Line(words.get(i).text, word));
            }
        }

        static void place(Rect box, float factor, int left, int top) {
            box.set(left + Math.round(box.left * factor), top + Math.round(box.top * factor),
                    left + Math.round(box.right * factor), top + Math.round(box.bottom * factor));
        }
    }

    private static List<Read> parse(String hocr) {
        List<Read> page = new ArrayList<>();
        Matcher span = SPAN.matcher(hocr == null ? "" : hocr);
        Read line = null;
        while (span.find()) {
            if (!span.group(1).equals("ocrx_word")) {
                if (line != null && !line.words.isEmpty()) page.add(line);
                line = new Read(box(span));
                continue;
            }
            String text = span.group(6).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                    .replace("&#39;", "'").replace("&amp;", "&").trim();
            if (text.isEmpty() || line == null) continue;
            Rect box = box(span);
            List<CoinVision.Line> words = line.words;
            CoinVision.Line last = words.isEmpty() ? null : words.get(words.size() - 1);
            // Tesseract cuts Chinese into arbitrary words; Han words closer than the line height
            // are one word, so that labels read side by side split at their gaps.
            if (last != null && box.left - last.box.right < line.box.height()
                    && last.text.matches(".*\\p{IsHan}") && text.matches("\\p{IsHan}.*")) {
                box.union(last.box);
                words.set(words.size() - 1, new CoinVision.Line(last.text + text, box));
            } else {
                words.add(new CoinVision.Line(text, box));
            }
        }
        if (line != null && !line.words.isEmpty()) page.add(line);
        return page;
    }

    /**
     * Groups of lines that are pieces of one: each meets another of its group within half the
     * lower one's height, and together they are at most one and a half of the tallest high.
     */
    private static List<List<Read>> pieces(List<Read> page) {
        List<List<Read>> groups = new ArrayList<>();
        for (Read read : page) {
            List<Read> group = new ArrayList<>(List.of(read));
            for (Iterator<List<Read>> other = groups.iterator(); other.hasNext(); ) {
                List<Read> before = other.next();
                boolean meets = false;
                for (Read piece : before) meets |= oneLine(piece.box, read.box);
                if (meets) { group.addAll(0, before); other.remove(); }
            }
            groups.add(group);
        }
        groups.removeIf(group -> group.size() < 2);
        return groups;
    }

    private static boolean oneLine(Rect a, Rect b) {
        int near = Math.min(a.height(), b.height()) / 2;
        Rect both = new Rect(a);
        both.union(b);
        return Math.max(a.left, b.left) - Math.min(a.right, b.right) <= near
                && Math.max(a.top, b.top) - Math.min(a.bottom, b.bottom) <= near
                && both.height() * 2 <= Math.max(a.height(), b.height()) * 3;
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

    /** Copies the model from the assets into filesDir the way PetalNumberOcr copies eng. */
    private TessBaseAPI open() {
        File root = new File(context.getFilesDir(), "screen-ocr-v1");
        File data = new File(root, "tessdata");
        try {
            if (!data.isDirectory() && !data.mkdirs()) throw new IOException("screen model directory");
            copy("screen-ocr/chi_tra.traineddata", new File(data, "chi_tra.traineddata"), 2366642L);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        TessBaseAPI api = new TessBaseAPI();
        if (!api.init(root.getAbsolutePath(), "chi_tra", TessBaseAPI.OEM_LSTM_ONLY)) {
            api.recycle();
            throw new IllegalStateException("screen model init");
        }
        api.setVariable("thresholding_method", "2");
        api.setVariable("textord_use_cjk_fp_model", "1");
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

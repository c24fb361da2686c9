package com.peltalor.planting;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Runs digit OCR on one owned worker thread. LinkageError is caught so that a missing native
// library leaves the digits unresolved instead of crashing.
final class PetalNumberOcr implements AutoCloseable {
    /**
     * confidence refers to the most recent read, so the two calls must stay paired on the worker
     * thread.
     */
    interface Engine extends AutoCloseable {
        String read(Bitmap source);
        int confidence();
        @Override void close();
    }

    interface Factory { Engine create() throws Exception; }

    static final class Reading {
        final PetalDigitCrop crop;
        final String text;
        final int confidence;
        final Integer value;
        Reading(PetalDigitCrop crop, String text, int confidence) {
            this.crop = crop; this.text = text; this.confidence = confidence;
            this.value = crop.accept(text, confidence);
        }
    }

    final Factory factory;
    /**
     * One thread serialises every engine call. The daemon flag keeps it from holding the process
     * open.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "petal-digits"); thread.setDaemon(true); return thread;
    });
    /**
     * engine and failure are only written on the worker thread.
     */
    Engine engine;
    /**
     * Volatile because close sets it on the caller's thread while the worker polls it.
     */
    volatile boolean closed;
    String failure;

    PetalNumberOcr(Factory factory) { this.factory = factory; }

    PetalNumberOcr(Context context) { this(() -> new NativeEngine(context.getApplicationContext())); }

    /**
     * deadline is on the SystemClock.elapsedRealtime clock. Every crop is closed exactly once,
     * whether the call is closed, late or failing. The result may be partial.
     */
    Task<List<Reading>> read(List<PetalDigitCrop> crops, long deadline) {
        if (closed) { for (PetalDigitCrop crop : crops) crop.close(); return Tasks.forResult(List.of()); }
        return Tasks.call(worker, () -> {
            List<Reading> results = new ArrayList<>();
            try {
                if (closed || SystemClock.elapsedRealtime() > deadline) return results;
                // Created lazily on the worker. A failed creation leaves engine null, so the next
                // call retries.
                if (engine == null) engine = factory.create();
                for (PetalDigitCrop crop : crops) {
                    if (closed || SystemClock.elapsedRealtime() > deadline) break;
                    String text = engine.read(crop.image);
                    int confidence = engine.confidence();
                    // A reading that finishes after the deadline or after close is discarded.
                    if (!closed && SystemClock.elapsedRealtime() <= deadline) {
                        results.add(new Reading(crop, text, confidence));
                    }
                }
            } catch (Exception | LinkageError error) {
                // Keep only the exception class in diagnostics.
                failure = error.getClass().getSimpleName();
            } finally {
                for (PetalDigitCrop crop : crops) crop.close();
            }
            return results;
        });
    }

    /**
     * Engine disposal is queued behind pending reads, so an in-flight read finishes first;
     * shutdown still runs already queued tasks.
     */
    @Override public void close() {
        if (closed) return;
        closed = true;
        worker.execute(() -> {
            if (engine != null) { engine.close(); engine = null; }
        });
        worker.shutdown();
    }

    static final class NativeEngine implements Engine {
        final TessBaseAPI tess;

        NativeEngine(Context context) throws IOException {
            File root = new File(context.getFilesDir(), "petal-ocr-v1");
            File data = new File(root, "tessdata");
            File model = new File(data, "eng.traineddata");
            if (!data.isDirectory() && !data.mkdirs()) throw new IOException("digit model directory");
            // Any other length, including a missing file, triggers a fresh copy from assets.
            if (model.length() != 4113088L) {
                // Copies to a temporary name so a partial copy never sits under the model's name.
                File partial = new File(data, "eng.traineddata.tmp");
                try (InputStream in = context.getAssets().open("petal-ocr/eng.traineddata");
                     OutputStream out = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
                }
                if (partial.length() != 4113088L || !partial.renameTo(model)) throw new IOException("digit model copy");
            }
            tess = new TessBaseAPI();
            try {
                // init takes the directory that contains tessdata, not tessdata itself.
                if (!tess.init(root.getAbsolutePath(), "eng", TessBaseAPI.OEM_LSTM_ONLY)) {
                    throw new IOException("digit model init");
                }
                tess.setPageSegMode(TessBaseAPI.PageSegMode.PSM_SINGLE_LINE);
                if (!tess.setVariable("tessedit_char_whitelist", "0123456789,")) throw new IOException("digit whitelist");
            } catch (Throwable error) { tess.recycle(); throw error; }
        }

        @Override public String read(Bitmap source) {
            tess.setImage(source);
            return tess.getUTF8Text();
        }

        @Override public int confidence() { return tess.meanConfidence(); }
        @Override public void close() { tess.recycle(); }
    }
}

package com.peltalor.planting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Keeps at most LIMIT zip records of coin-row evidence under the app files folder. LOCK serialises
 * every folder change and read between save and export.
 */
final class CoinEvidenceStore {
    static final int LIMIT = 12;
    static final int MAX_RECORD = 512 * 1024;
    private static final Object LOCK = new Object();
    /**
     * One daemon worker with a queue of two: at most one task runs and two wait. A further submit
     * throws RejectedExecutionException, which capture handles.
     */
    private static final ThreadPoolExecutor WRITER = new ThreadPoolExecutor(
            1, 1, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<>(2), runnable -> {
        Thread thread = new Thread(runnable, "coin-evidence");
        thread.setDaemon(true);
        return thread;
    }, new ThreadPoolExecutor.AbortPolicy());

    static File folder(Context context) {
        return new File(context.getFilesDir(), "coin-evidence");
    }

    /**
     * Joins every header line into one box and maps it from OCR coordinates into crop.image
     * pixels. Returns null when there is no header, when a header does not overlap the box built
     * so far, when scale is not positive, or when the box is under 4 tall.
     */
    static Rect row(CoinHudReader.Crop crop, float scale, List<CoinVision.Line> lines) {
        Rect box = null;
        for (CoinVision.Line line : lines) {
            if (CoinDigitReader.header(line.text)) {
                if (box != null && !Rect.intersects(box, line.box)) {
                    return null;
                }
                if (box == null) {
                    box = new Rect(line.box);
                } else {
                    box.union(line.box);
                }
            }
        }
        if (box == null || scale <= 0 || box.height() < 4) {
            return null;
        }
        float sourceScaleX = crop.image.getWidth() / (float) crop.source.width();
        float sourceScaleY = crop.image.getHeight() / (float) crop.source.height();
        // Pads vertically by half the box height, at least 2. For example, a box 20 tall gets 10
        // above and 10 below.
        int margin = Math.max(2, box.height() / 2);
        // Dividing by scale gives source coordinates. Subtracting the crop origin and applying the
        // image/source ratio gives image pixels. The row always runs to the image's right edge.
        Rect source = new Rect(Math.max(0, Math.round((box.left / scale - crop.source.left) * sourceScaleX)),
                Math.max(0, Math.round(((box.top - margin) / scale - crop.source.top) * sourceScaleY)),
                crop.image.getWidth(),
                Math.min(crop.image.getHeight(), Math.round(((box.bottom + margin) / scale - crop.source.top) * sourceScaleY)));
        // Rejects an empty row or one a third of the image tall or more.
        return source.width() > 0 && source.height() > 0 && source.height() < crop.image.getHeight() / 3
                ? source
                : null;
    }

    static void capture(Context context, CoinHudReader.Crop crop, float scale, List<CoinVision.Line> lines,
            String diagnosis) {
        // Skip the capture entirely when the writer queue is already full.
        if (WRITER.getQueue().remainingCapacity() == 0) {
            return;
        }
        Rect row = row(crop, scale, lines);
        Bitmap image = null;
        if (row != null) {
            // Shrinks to fit within 1024x180 and never enlarges. For example, 2048x90 gives zoom
            // 0.5 and 1024x45.
            float zoom = Math.min(1f, Math.min(1024f / row.width(), 180f / row.height()));
            image = Bitmap.createBitmap(Math.max(1, Math.round(row.width() * zoom)),
                    Math.max(1, Math.round(row.height() * zoom)), Bitmap.Config.ARGB_8888);
            new Canvas(image).drawBitmap(crop.image, row, new Rect(0, 0, image.getWidth(), image.getHeight()),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        File folder = folder(context);
        StringBuilder details = new StringBuilder("v2.7.2")
                .append("\n時間=").append(System.currentTimeMillis())
                .append("\n原始裁圖=").append(crop.source)
                .append("\n縮放=").append(scale)
                .append("\n保存列=").append(row)
                .append('\n').append(diagnosis)
                .append("\n當張OCR=");
        // Records at most 16 OCR lines whose centre is right of the crop's left edge and above its
        // bottom, in OCR coordinates, each cut to 100 chars.
        int count = 0;
        for (CoinVision.Line line : lines) {
            if (count < 16 && line.box.centerX() > crop.source.left * scale
                    && line.box.centerY() < crop.source.bottom * scale) {
                details.append(line.text.substring(0, Math.min(100, line.text.length())))
                        .append('@').append(line.box).append('|');
                count++;
            }
        }
        try {
            // The queue check above can race with other callers, so execute may still reject. Once
            // a task is accepted it owns the bitmap and recycles it. On rejection it is recycled
            // here instead.
            Bitmap rowImage = image;
            WRITER.execute(() -> {
                try {
                    save(folder, rowImage, details.toString());
                } catch (Exception error) {
                    AssistantService.log(context, "金幣裁圖保存失敗：" + error.getClass().getSimpleName());
                } finally {
                    if (rowImage != null) {
                        rowImage.recycle();
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
            if (image != null) {
                image.recycle();
            }
        }
    }

    /**
     * Builds the whole zip in memory so an oversized record (over 512 KiB) throws before the
     * folder is touched. Details are cut to 16000 chars before UTF-8 encoding.
     */
    static void save(File folder, Bitmap row, String details) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(buffer)) {
            zip.putNextEntry(new ZipEntry("details.txt"));
            zip.write(details.substring(0, Math.min(16000, details.length())).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            if (row != null) {
                zip.putNextEntry(new ZipEntry("counter-row.png"));
                if (!row.compress(Bitmap.CompressFormat.PNG, 100, zip)) {
                    throw new IOException("PNG failed");
                }
                zip.closeEntry();
            }
        }
        if (buffer.size() > MAX_RECORD) {
            throw new IOException("Record size limit");
        }
        synchronized (LOCK) {
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Cannot create evidence folder");
            }
            // Drop the oldest records until there is room for one more.
            File[] records = records(folder);
            // records() is oldest first, so index 0 is deleted, and the folder is listed again
            // after each delete.
            while (records.length >= LIMIT) {
                if (!records[0].delete()) {
                    throw new IOException("Cannot rotate evidence");
                }
                records = records(folder);
            }
            // Writes to .tmp and renames to .zip, so records() only ever lists fully written
            // files.
            File temporary = File.createTempFile("coin-", ".tmp", folder);
            try {
                try (java.io.OutputStream output = new FileOutputStream(temporary)) {
                    buffer.writeTo(output);
                }
                if (!temporary.renameTo(new File(folder, temporary.getName().replace(".tmp", ".zip")))) {
                    throw new IOException("Cannot commit evidence");
                }
            } finally {
                // After a successful rename the temp file no longer exists. On any failure it is
                // removed.
                if (temporary.exists()) {
                    temporary.delete();
                }
            }
        }
    }

    /**
     * Lists only committed coin-*.zip files, oldest first, with ties broken by name. A missing or
     * unlistable folder gives an empty array.
     */
    static File[] records(File folder) {
        File[] files = folder.listFiles((directory, name) -> name.startsWith("coin-") && name.endsWith(".zip"));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        return files;
    }

    /**
     * Reads the newest LIMIT records into memory under LOCK, then writes the export outside the
     * lock so a slow stream does not block save. Entries are numbered 01 upward, oldest first.
     * Closing the zip also closes the caller's stream.
     */
    static void export(File folder, java.io.OutputStream output) throws IOException {
        List<byte[]> records = new ArrayList<>();
        synchronized (LOCK) {
            File[] files = records(folder);
            for (int i = Math.max(0, files.length - LIMIT); i < files.length; i++) {
                // Oversized files are skipped, and copy's limit still catches a file that grows
                // while it is read.
                if (files[i].length() > MAX_RECORD) {
                    continue;
                }
                try (java.io.InputStream input = new FileInputStream(files[i])) {
                    ByteArrayOutputStream copy = new ByteArrayOutputStream();
                    copy(input, copy, MAX_RECORD);
                    records.add(copy.toByteArray());
                }
            }
        }
        try (ZipOutputStream zip = new ZipOutputStream(output)) {
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write(("AC 種花助手 2.7.2\n最近 " + records.size()
                    + " 張異常金幣列，最多12張。僅本機保存，需手動提供此檔案。\n沒有圖片代表當張無法定位計數標題。\n")
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            for (int i = 0; i < records.size(); i++) {
                try (ZipInputStream input = new ZipInputStream(new java.io.ByteArrayInputStream(records.get(i)))) {
                    ZipEntry entry;
                    while ((entry = input.getNextEntry()) != null) {
                        // Only the two entry names save writes are carried over; anything else is
                        // dropped.
                        if (entry.getName().equals("details.txt") || entry.getName().equals("counter-row.png")) {
                            zip.putNextEntry(new ZipEntry(String.format(Locale.ROOT, "%02d/", i + 1) + entry.getName()));
                            copy(input, zip, 2 * 1024 * 1024);
                            zip.closeEntry();
                        }
                    }
                }
            }
        }
    }

    /**
     * Throws once the running total exceeds limit. The chunk that crosses the limit is not
     * written, but earlier chunks already are.
     */
    static void copy(java.io.InputStream input, java.io.OutputStream output, int limit) throws IOException {
        byte[] buffer = new byte[8 * 1024];
        int total = 0;
        int length;
        while ((length = input.read(buffer)) != -1) {
            total += length;
            if (total > limit) {
                throw new IOException("Evidence size limit");
            }
            output.write(buffer, 0, length);
        }
    }
}

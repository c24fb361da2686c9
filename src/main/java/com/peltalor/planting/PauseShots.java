package com.peltalor.planting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 暫停畫面的保留：最多 [MAX] 份歷史，每份為同名的 .jpg 與 .txt，
 * 需要時以 Base64 段落附到上報文字後面。
 */
final class PauseShots {
    static final String BEGIN = "===== 暫停畫面 ";
    static final String END = "===== 暫停畫面結束 =====";
    static final int LONG_SIDE = 1600;
    static final int QUALITY = 75;
    static final int MAX = 3;

    static final int HEADROOM = 64 * 1024;

    static File dir(Context context) {
        return new File(context.getFilesDir(), "pause-shots");
    }

    /** 依 [rect] 裁切（與位圖不相交時改用整張），再把長邊降到 [LONG_SIDE] 以內。 */
    static Bitmap crop(Bitmap bitmap, Rect rect) {
        Rect clipped = new Rect(rect);
        // intersect clips the copy to the bitmap in place and returns false when there is no
        // overlap, in which case the whole bitmap is kept.
        if (!clipped.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            clipped.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        // Scale is capped at 1, so small crops are never enlarged; a 3200×1000 crop gives 0.5 and
        // becomes 1600×500.
        float scale = Math.min(1f, LONG_SIDE
                / (float) Math.max(clipped.width(), clipped.height()));
        // Both sides are at least 1 pixel, because a very thin crop could otherwise round to a
        // zero-sized bitmap.
        int width = Math.max(1, Math.round(clipped.width() * scale));
        int height = Math.max(1, Math.round(clipped.height() * scale));
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(bitmap, clipped,
                new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /**
     * 寫成同名的 .jpg ＋ .txt（millis ＋ 單行訊號），
     * 之後只保留目錄中最新的 [MAX] 份。
     */
    static synchronized void save(Context context, Bitmap bitmap, long millis,
                                  String signals) throws IOException {
        File directory = dir(context);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("無法建立資料夾");
        }
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyyMMdd-HHmmss-SSS", Locale.ROOT);
        // A fixed-width UTC stem makes sorting names by text the same as sorting by time. Two
        // saves in the same millisecond share a stem, so the second overwrites the first.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String stem = format.format(new Date(millis));
        try (OutputStream out = new FileOutputStream(new File(directory, stem + ".jpg"))) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)) {
                throw new IOException("無法存畫面");
            }
        }
        // Signals are flattened to one line because section() splits on the first newline only:
        // line one is millis and the rest is signals.
        String meta = millis + "\n" + signals.replace('\r', ' ').replace('\n', ' ');
        try (OutputStream out = new FileOutputStream(new File(directory, stem + ".txt"))) {
            out.write(meta.getBytes(StandardCharsets.UTF_8));
        }
        String[] names = names(context);
        // Names are sorted oldest first, so deleting the first length−MAX entries keeps the newest
        // MAX, including the shot just written. Failed deletes are ignored.
        for (int index = 0; index < names.length - MAX; index++) {
            new File(directory, names[index] + ".jpg").delete();
            new File(directory, names[index] + ".txt").delete();
        }
    }

    /** 現存歷史 token（舊→新）；檔名由 UTC 時間組成，字典序即時間。 */
    static synchronized String[] names(Context context) {
        // Only a .jpg defines a token, so a stray .txt is never listed. list() gives null when the
        // folder is missing or unreadable.
        String[] names = dir(context).list((ignored, name) -> name.endsWith(".jpg"));
        if (names == null) {
            return new String[0];
        }
        for (int index = 0; index < names.length; index++) {
            names[index] = names[index].substring(0, names[index].length() - 4);
        }
        Arrays.sort(names);
        return names;
    }

    /**
     * [text] 含 "[2.7.2]" 時，把歷史畫面依舊→新附到後面。放不下的最舊
     * 幾張捨棄並留註記。
     */
    static synchronized String attach(Context context, String text) {
        if (text == null || !text.contains("[2.7.2]")) {
            return text;
        }
        String[] names = names(context);
        if (names.length == 0) {
            return text;
        }
        // The budget is what is left after the report text itself. It can be negative, and then
        // every frame is dropped.
        int remaining = 2031616 - text.getBytes(StandardCharsets.UTF_8).length;
        List<String> sections = new ArrayList<>();
        int dropped = 0;
        // Walking newest first lets the newest frames claim the budget; add(0) puts them back in
        // oldest-to-newest order.
        for (int index = names.length - 1; index >= 0; index--) {
            String section = section(context, names[index]);
            // An unreadable frame is skipped and is not counted as dropped.
            if (section == null) {
                continue;
            }
            int bytes = section.getBytes(StandardCharsets.UTF_8).length;
            // 已放不下時，再小的舊幀也不能越過較新的幀偷塞進來。
            if (dropped > 0 || bytes > remaining) {
                dropped++;
                continue;
            }
            sections.add(0, section);
            remaining -= bytes;
        }
        StringBuilder out = new StringBuilder(text);
        if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') {
            out.append('\n');
        }
        for (String section : sections) {
            out.append(section);
        }
        if (dropped > 0) {
            out.append("（另有 ").append(dropped)
                    .append(" 張較舊的暫停畫面放不下，沒附上）\n");
        }
        return out.toString();
    }

    private static String section(Context context, String name) {
        try {
            byte[] image = Files.readAllBytes(new File(dir(context), name + ".jpg").toPath());
            // Without a .txt, millis stays "0" and the stamp falls back to the token. A
            // non-numeric first line throws and the frame is skipped.
            String millis = "0";
            String signals = "";
            File meta = new File(dir(context), name + ".txt");
            if (meta.isFile()) {
                String[] lines = new String(Files.readAllBytes(meta.toPath()),
                        StandardCharsets.UTF_8).split("\n", 2);
                millis = lines[0].trim();
                signals = lines.length > 1 ? lines[1] : "";
            }
            long time = Long.parseLong(millis);
            // Unlike the UTC file names, this stamp uses the default time zone.
            String stamp = time > 0L
                    ? new SimpleDateFormat("MM-dd HH:mm:ss", Locale.TAIWAN).format(new Date(time))
                    : name;
            StringBuilder section = new StringBuilder();
            section.append(BEGIN).append(stamp).append("（JPEG ")
                    .append(image.length).append(" bytes）=====\n");
            section.append(signals).append('\n');
            section.append(Base64.getMimeEncoder(76, "\n".getBytes(StandardCharsets.US_ASCII))
                    .encodeToString(image)).append('\n');
            section.append(END).append('\n');
            return section.toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    /** 從一段訊息文字抽出所有圖片位元組（順序依文字）。 */
    static List<byte[]> extract(String text) {
        List<byte[]> result = new ArrayList<>();
        int index = 0;
        while (true) {
            int begin = text.indexOf(BEGIN, index);
            if (begin < 0) {
                return result;
            }
            // The body starts after the second newline, which skips the header line and the
            // one-line signals.
            int bodyStart = text.indexOf('\n', begin);
            bodyStart = bodyStart < 0 ? -1 : text.indexOf('\n', bodyStart + 1);
            int end = bodyStart < 0 ? -1 : text.indexOf(END, bodyStart);
            // An unterminated section ends the scan, and images found before it are still
            // returned.
            if (end < 0) {
                return result;
            }
            result.add(Base64.getMimeDecoder()
                    .decode(text.substring(bodyStart + 1, end).trim()));
            index = end + END.length();
        }
    }

    /** 一段上報文字裡有幾張圖。 */
    static int count(String text) {
        // The count decodes every image, so it costs as much as extract.
        return text == null ? 0 : extract(text).size();
    }
}

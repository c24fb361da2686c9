package com.peltalor.planting;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

// 結算截圖存檔：兩時區各自一個資料夾，每張截圖 = jpg + 同名 json（OCR 讀出的數字，讀不到為 -1）
final class SettlementShots {
    // 每個時區最多存幾張，舊的自動汰掉
    static final int MAX_PER_ZONE = 300;

    static final String DURATION =
            "[0-9]+(?:小時|時|分|秒)(?:[0-9]+(?:分|秒))*";

    static String label(RoutePolicy.Zone zone) {
        return zone == RoutePolicy.Zone.NEW ? "新時區" : "舊時區";
    }

    static File dir(Context context, RoutePolicy.Zone zone) {
        return new File(context.getFilesDir(),
                "settlements/" + (zone == RoutePolicy.Zone.NEW ? "new" : "old"));
    }

    static File image(Context context, RoutePolicy.Zone zone, Entry entry) {
        return new File(dir(context, zone), entry.name + ".jpg");
    }

    static final class Entry {
        String name = "";
        long time;
        int flowers = -1;
        int coins = -1;
        int total = -1;
        int cap = -1;
        String duration = "";
        double speed = -1; // OCR 解析不會填這欄
    }

    // 從結算 OCR 的行裡把數字挖出來，讀不到的欄位維持 -1
    static Entry read(List<CoinVision.Line> lines) {
        Entry entry = new Entry();
        CoinVision.Line anchorFlowers = null;
        CoinVision.Line anchorDuration = null;
        CoinVision.Line anchorCoins = null;
        CoinVision.Line anchorTotal = null;
        CoinVision.Line anchorConfirm = null;
        for (CoinVision.Line line : lines) {
            String t = CoinVision.normalize(line.text);
            // The branches are tested in order, so each line anchors at most one field. A later
            // line with the same label replaces the earlier anchor.
            if (t.contains("花朵總數") || t.contains("花朵总数") || t.contains("已種過")) {
                anchorFlowers = line;
            } else if (t.contains("花時") || t.contains("花时")) {
                anchorDuration = line;
            } else if (t.matches(".{0,3}金[幣币]") || t.contains("獎勵金幣") || t.contains("奖励金币")) {
                anchorCoins = line;
            } else if (t.contains("合計") || t.contains("合计")
                    || t.matches(".?[計计][0-9]{1,3}/[0-9]{1,3}.*")) {
                anchorTotal = line;
            } else if (t.equals("確定") || t.equals("确定")) {
                anchorConfirm = line;
            }
        }
        String value = value(anchorFlowers, lines, "[0-9][0-9.·]*");
        // Dots and middle dots are dropped as separators, so "1.234" gives 1234. Values above
        // 9,999,999 give -1.
        if (!value.isEmpty()) entry.flowers = parse(value.replaceAll("[^0-9]", ""), 9_999_999);
        value = value(anchorDuration, lines, DURATION);
        if (value.isEmpty()) {
            // 標籤沒讀到時，改在所有行裡找完整時長；至少要兩個時間單位，避免誤抓其他數字
            Pattern duration = Pattern.compile("[0-9]+(?:小時|時)[0-9]+分(?:[0-9]+秒)?"
                    + "|[0-9]+分[0-9]+秒");
            for (CoinVision.Line line : lines) {
                Matcher matcher = duration.matcher(CoinVision.normalize(line.text));
                if (matcher.find()) {
                    value = matcher.group();
                    break;
                }
            }
        }
        if (!value.isEmpty()) {
            // 存顯示用格式：數字和單位間留空格（38 分 32 秒）
            entry.duration = value.replaceAll("([0-9]+)", "$1 ")
                    .replaceAll("(小時|時|分|秒)(?=[0-9])", "$1 ").trim();
        }
        value = value(anchorCoins, lines, "[0-9]{1,3}");
        if (!value.isEmpty()) entry.coins = parse(value, 999);
        Matcher fraction = null;
        CoinVision.Line anchor = anchorFlowers != null ? anchorFlowers : anchorDuration;
        List<CoinVision.Line> searchRow = new ArrayList<>();
        if (anchorTotal != null) {
            searchRow = sameRow(anchorTotal, lines);
        } else if (anchor != null && anchorConfirm != null) {
            // 沒有「合計」標籤時，改收集花朵（或花時間）標籤到「確定」按鈕之間的各行，排除「路徑」那行
            for (CoinVision.Line line : lines) {
                // The bounds are inclusive. The lines run from the flowers label (or the duration
                // label if there is none) down to the bottom of the 確定 button.
                if (line.box.top >= anchor.box.top && line.box.bottom <= anchorConfirm.box.bottom
                        && !CoinVision.normalize(line.text).contains("路徑")) {
                    searchRow.add(line);
                }
            }
        }
        // The first fraction in list order wins. sameRow puts the 合計 line itself first.
        for (CoinVision.Line line : searchRow) {
            Matcher m = Pattern.compile("([0-9]{1,3})/([0-9]{1,3})")
                    .matcher(CoinVision.normalize(line.text));
            if (m.find()) {
                fraction = m;
                break;
            }
        }
        if (fraction != null) {
            entry.total = parse(fraction.group(1), 999);
            entry.cap = parse(fraction.group(2), 999);
        }
        return entry;
    }

    private static int parse(String digits, int max) {
        try {
            int v = Integer.parseInt(digits);
            // Values above max, empty strings, and numbers too big for an int all give -1.
            return v <= max ? v : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // 標籤後面「同一橫列」第一個符合格式的值（左欄標籤、右欄數字的結構）
    private static String value(CoinVision.Line anchor, List<CoinVision.Line> lines, String format) {
        if (anchor == null) return "";
        Pattern p = Pattern.compile(format);
        // 標籤和數字可能在同一行：先去掉標籤名稱（連同前面的字），再從開頭讀值
        String normalizedLabel = CoinVision.normalize(anchor.text)
                .replaceFirst("^.*?(總數|总数|花時.|花时.|金[幣币])", "");
        Matcher currentLabel = p.matcher(normalizedLabel);
        if (currentLabel.lookingAt() && currentLabel.group().matches(".*[0-9].*")) {
            return currentLabel.group();
        }
        CoinVision.Line best = null;
        for (CoinVision.Line line : sameRow(anchor, lines)) {
            // Only lines starting right of the label's center count. Among full matches, the
            // leftmost, nearest the label, wins.
            if (line == anchor || line.box.left < anchor.box.centerX()) {
                continue; // 數字一定在標籤的右側
            }
            if (p.matcher(CoinVision.normalize(line.text)).matches()
                    && (best == null || line.box.left < best.box.left)) {
                best = line;
            }
        }
        return best == null ? "" : CoinVision.normalize(best.text);
    }

    private static List<CoinVision.Line> sameRow(CoinVision.Line anchor, List<CoinVision.Line> lines) {
        List<CoinVision.Line> row = new ArrayList<>();
        // The anchor is always first in the returned list.
        row.add(anchor);
        for (CoinVision.Line line : lines) {
            if (line != anchor && Math.abs(line.box.centerY() - anchor.box.centerY())
                    <= Math.max(anchor.box.height(), line.box.height()) * 0.8f) {
                row.add(line);
            }
        }
        return row;
    }

    static synchronized void save(Context context, RoutePolicy.Zone zone,
                                  Bitmap bitmap, Entry entry) throws IOException {
        File folder = dir(context, zone);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("無法建立資料夾");
        }
        // The name is written back into the caller's Entry. Two saves with the same time in
        // milliseconds share a name, and the later one overwrites the earlier files.
        if (entry.name.isEmpty()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            entry.name = format.format(new Date(entry.time)); // 檔名用 UTC 時間戳
        }
        File image = new File(folder, entry.name + ".jpg");
        File meta = new File(folder, entry.name + ".json");
        // The jpg is written before the json. If the json write fails, the image stays and list
        // shows it with its file time.
        try (OutputStream out = new FileOutputStream(image)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)) {
                throw new IOException("無法存截圖");
            }
        }
        JSONObject json = new JSONObject();
        try {
            json.put("time", entry.time).put("flowers", entry.flowers)
                    .put("duration", entry.duration).put("coins", entry.coins)
                    .put("total", entry.total).put("cap", entry.cap)
                    .put("speed", entry.speed);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = new FileOutputStream(meta)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        // 超過上限就汰舊（檔名是時間戳，照名稱排序 = 照時間排序）
        String[] names = folder.list((d, fileName) -> fileName.endsWith(".jpg"));
        if (names != null && names.length > MAX_PER_ZONE) {
            Arrays.sort(names);
            for (int i = 0; i < names.length - MAX_PER_ZONE; i++) {
                String old = names[i];
                remove(folder, old.substring(0, old.length() - ".jpg".length()));
            }
        }
    }

    static synchronized List<Entry> list(Context context, RoutePolicy.Zone zone) {
        List<Entry> entries = new ArrayList<>();
        File[] images = dir(context, zone).listFiles((d, name) -> name.endsWith(".jpg"));
        if (images == null) return entries;
        for (File image : images) {
            Entry entry = new Entry();
            entry.name = image.getName().substring(0, image.getName().length() - ".jpg".length());
            // The file time is a fallback. A readable json "time" replaces it.
            entry.time = image.lastModified();
            File meta = new File(image.getParentFile(), entry.name + ".json");
            if (meta.isFile()) {
                try {
                    JSONObject json = new JSONObject(new String(
                            Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8));
                    entry.time = json.optLong("time", entry.time);
                    entry.flowers = json.optInt("flowers", -1);
                    entry.duration = json.optString("duration", "");
                    entry.coins = json.optInt("coins", -1);
                    entry.total = json.optInt("total", -1);
                    entry.cap = json.optInt("cap", -1);
                    // 沒有 speed 欄位時給 -1
                    entry.speed = json.optDouble("speed", -1.0);
                } catch (Exception ignored) {
                    // 壞掉的 json 就只顯示截圖與時間，不影響列表
                }
            }
            entries.add(entry);
        }
        // Newest first; entries with equal time sort by name in descending order.
        entries.sort((a, b) -> a.time != b.time ? Long.compare(b.time, a.time)
                : b.name.compareTo(a.name)); // 新的在前；時間相同時依名稱倒序
        return entries;
    }

    static synchronized int delete(Context context, RoutePolicy.Zone zone, Collection<String> names) {
        int deleted = 0;
        for (String name : names) {
            if (remove(dir(context, zone), name)) deleted++;
        }
        return deleted;
    }

    static synchronized int deleteAll(Context context, RoutePolicy.Zone zone) {
        int deleted = 0;
        // list enumerates .jpg files, so only names that have an image are removed here.
        for (Entry entry : list(context, zone)) {
            if (remove(dir(context, zone), entry.name)) deleted++;
        }
        return deleted;
    }

    /**
     * The result reflects only the jpg delete; the json delete result is ignored.
     */
    private static boolean remove(File folder, String name) {
        boolean removed = new File(folder, name + ".jpg").delete();
        new File(folder, name + ".json").delete();
        return removed;
    }

    // 顯示用的時間（MM/dd HH:mm）
    static String time(Entry entry) {
        // This uses the device default time zone, while file names use UTC.
        return new SimpleDateFormat("MM/dd HH:mm", Locale.ROOT).format(new Date(entry.time));
    }

    // 平均速度：沒有值就空字串
    static String speed(Entry entry) {
        return entry.speed > 0
                ? String.format(Locale.ROOT, "平均 %.1f km/h", entry.speed)
                : "";
    }

    // 單行數字摘要
    static String summary(Entry entry) {
        List<String> parts = new ArrayList<>();
        if (entry.flowers >= 0) parts.add(String.format(Locale.ROOT, "%,d 朵", entry.flowers));
        if (!entry.duration.isEmpty()) parts.add(entry.duration);
        if (entry.coins >= 0) parts.add("獎勵 " + entry.coins + " 枚");
        // cap must be above 0, so a fraction is shown only when both numbers were read.
        if (entry.total >= 0 && entry.cap > 0) parts.add("合計 " + entry.total + "/" + entry.cap);
        if (entry.speed > 0) parts.add(speed(entry));
        return parts.isEmpty() ? "數字沒讀到（看截圖）" : String.join(" · ", parts);
    }

    // 多行顯示用：每行一類數字
    static String row(Entry entry) {
        StringBuilder builder = new StringBuilder(time(entry));
        List<String> primary = new ArrayList<>();
        List<String> reward = new ArrayList<>();
        if (entry.flowers >= 0) {
            primary.add(String.format(Locale.ROOT, "%,d 朵", entry.flowers));
        }
        if (!entry.duration.isEmpty()) {
            primary.add(entry.duration);
        }
        if (entry.coins >= 0) {
            reward.add("獎勵 " + entry.coins);
        }
        if (entry.total >= 0 && entry.cap > 0) {
            reward.add("合計 " + entry.total + "/" + entry.cap);
        }
        if (!primary.isEmpty()) {
            builder.append('\n').append(String.join(" · ", primary));
        }
        if (!reward.isEmpty()) {
            builder.append('\n').append(String.join(" · ", reward));
        }
        if (entry.speed > 0) {
            builder.append('\n').append(speed(entry));
        }
        // The fallback note appears only when no number group and no speed were shown.
        if (primary.isEmpty() && reward.isEmpty() && entry.speed <= 0) {
            builder.append("\n數字沒讀到（看截圖）");
        }
        return builder.toString();
    }
}

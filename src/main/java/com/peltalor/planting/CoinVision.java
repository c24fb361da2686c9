package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import java.text.Normalizer;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** OCR and pixel rules for reading the coin-planting panel. */
final class CoinVision {
    static final class Line {
        final String text; final Rect box;
        /**
         * The Rect is copied so the caller's later changes do not move the box.
         */
        Line(String text, Rect box) { this.text = normalize(text); this.box = new Rect(box); }
    }

    static final class Read {
        final PlantingPolicy.Frame frame = new PlantingPolicy.Frame();
        Rect viewport, caption, controlsHeader, recoveryAnchor;
        Point collect, confirm, control, expandFrom; boolean controlEstimated, redPanel, plantingUnderneath; String note = "找不到可確認的種花面板";
        /**
         * A caption takes precedence over the header, which takes precedence over the recovery
         * anchor.
         */
        Rect positionAnchor() { return caption != null ? caption : (controlsHeader != null ? controlsHeader : recoveryAnchor); }
    }

    static String normalize(String value) {
        // NFKC folds full-width forms. Whitespace and both kinds of comma are removed, and the two
        // simplified characters are mapped to their traditional forms.
        String text = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFKC)
                .replaceAll("[\\s，,]", "").replace('约', '約').replace('达', '達');
        // Only a thousands separator is dropped. For example, "1.234" becomes "1234" and "12·345+"
        // becomes "12345+", while "0.500" is unchanged.
        return text.matches("[1-9][0-9]?[.·][0-9]{3}\\+?") ? text.replaceAll("[.·]", "") : text;
    }

    static boolean capped(String text) {
        String t = normalize(text);
        // Negations are checked first, so text containing 未達 together with 上限 is never read as
        // capped.
        return !t.contains("未達") && !t.contains("尚未") && !t.contains("未到")
                && t.contains("上限") && (t.contains("已達") || t.contains("獲得上限") || t.contains("已到"));
    }

    static int flowers(String text) {
        Matcher m = Pattern.compile("約([0-9]{1,6})(?:朵)?花(?:的)?步行\\p{IsHan}?離")
                .matcher(normalize(text));
        // This returns -1 when the caption has no count. At most six digits keeps parseInt within
        // int range.
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    static Read analyze(Bitmap image, Rect view, List<Line> lines, long stamp) {
        Read r = new Read(); r.viewport = new Rect(view); r.frame.stamp = stamp;
        // An out-of-image or too-small view returns a Read holding only the stamp and the default
        // note.
        if (!new Rect(0, 0, image.getWidth(), image.getHeight()).contains(view)
                || view.width() < 200 || view.height() < 250) return r;
        Line confirm = null, shortConfirm1 = null, shortConfirm2 = null, caption = null,
                coinHeader = null, collectButton = null, tapCollectButton = null, crossLabel = null;
        boolean summary = false, flowerRewardPage = false; int collects = 0, tapCollects = 0, crosses = 0;
        for (Line l : lines) {
            if (!view.contains(l.box)) continue;
            // Two caption candidates abort the read with no anchor or control set.
            if (captionText(l.text, l.box, view)) { if (caption != null) { r.note = "步行距離文字有多個候選，等待畫面穩定"; return r; } caption = l; }
            if (l.text.contains("目前的獲得數量") && l.box.centerY() < view.top + view.height() * .45f) coinHeader = l;
            if (l.box.centerY() < view.top + view.height() * .45f && capped(l.text)) r.frame.cap = true;
            if (summaryText(l.text)) summary = true;
            if (confirmText(l.text)) confirm = l;
            String compact = normalize(l.text);
            if (compact.matches("[|丨]?[確确][|丨]?")) shortConfirm1 = l;
            if (compact.matches("[|丨]?定[|丨]?")) shortConfirm2 = l;
            if (l.text.replace("！", "").replace("!", "").replace('奬', '獎').equals("這是種花的獎勵")
                    && l.box.centerY() < view.top + view.height() * .30f) flowerRewardPage = true;
            if (collectText(l.text) && l.box.centerY() > view.top + view.height() * .65f
                    && Math.abs(l.box.centerX() - view.centerX()) < view.width() * .20f) { collects++; collectButton = l; }
            if (tapCollectText(l.text) && l.box.centerY() > view.top + view.height() * .65f
                    && Math.abs(l.box.centerX() - view.centerX()) < view.width() * .20f) { tapCollects++; tapCollectButton = l; }
            if (l.text.matches("[xX×✕]\\d{1,4}") && Math.abs(l.box.centerX() - view.centerX()) < view.width() * .15f
                    && l.box.centerY() > view.top + view.height() * .40f && l.box.centerY() < view.top + view.height() * .85f) { crosses++; crossLabel = l; }
        }
        // crosses == 1 and collects == 1 guarantee that crossLabel and collectButton are set. A
        // single cross label sitting above a single collect button, with no coin header, marks the
        // reward page even when its heading was not read.
        if (!flowerRewardPage && crosses == 1 && collects == 1 && coinHeader == null && crossLabel.box.bottom < collectButton.box.top) flowerRewardPage = true;
        if (flowerRewardPage && collects == 1 && caption == null) {
            r.collect = new Point(collectButton.box.centerX(), collectButton.box.centerY());
            r.note = "收集種花獎勵"; return r;
        }
        // crossLabel and tapCollectButton are non-null whenever crosses == 1 and tapCollects == 1,
        // so the box comparison is reached only with both set.
        if ((flowerRewardPage || (crosses == 1 && coinHeader == null && tapCollects == 1
                && crossLabel.box.bottom < tapCollectButton.box.top)) && collects == 0 && tapCollects == 1 && caption == null) {
            // A single tap-to-claim button with no walking-distance caption
            // belongs to the reward scene; tap it to claim.
            r.collect = new Point(tapCollectButton.box.centerX(), tapCollectButton.box.centerY());
            r.note = "點擊領取種花獎勵"; return r;
        }
        // The confirm word may be read as two separate glyphs. They are joined only when
        // left-to-right, vertically within 60% of the taller box, and less than three heights
        // apart.
        if (confirm == null && shortConfirm1 != null && shortConfirm2 != null) {
            int h = Math.max(shortConfirm1.box.height(), shortConfirm2.box.height());
            if (shortConfirm1.box.centerX() < shortConfirm2.box.centerX()
                    && Math.abs(shortConfirm1.box.centerY() - shortConfirm2.box.centerY()) < h * .6f
                    && shortConfirm2.box.left - shortConfirm1.box.right < h * 3) {
                Rect united = new Rect(shortConfirm1.box); united.union(shortConfirm2.box);
                confirm = new Line("確定", united);
            }
        }
        if (summary && confirm != null && caption == null) {
            r.confirm = new Point(confirm.box.centerX(), confirm.box.centerY()); r.note = "確認種花結算";
            return r;
        }
        if (caption != null) { r.caption = new Rect(caption.box); r.frame.flowers = flowers(caption.text); }
        else r.controlsHeader = controlsHeader(view, lines);
        Rect anchor = r.positionAnchor();
        if (anchor == null) { r.note = "尚未確認種花面板的控制區，正在重新辨識"; return r; }
        if (coinHeader != null) {
            int value = -1, count = 0;
            // A coin count is kept only when exactly one 1–3 digit number of at most 300 sits
            // right of 75% of the width on the header row. Otherwise coins stays unset.
            for (Line l : lines) if (l.text.matches("[0-9]{1,3}")
                    && l.box.centerX() > view.left + view.width() * .75f
                    && Math.abs(l.box.centerY() - coinHeader.box.centerY()) < coinHeader.box.height() * .8)
                { int n = Integer.parseInt(l.text); if (n <= 300) { value = n; count++; } }
            if (count == 1) r.frame.coins = value;
        }
        // The scan reaches 23% of the view height above a caption, or 16% above a header, and is
        // clamped to the view top. With a caption the scan stops at its top; with a header it
        // includes the header rows.
        int top = Math.max(view.top, anchor.top - (int) (view.height() * (caption != null ? .23 : .16)));
        int bottom = caption != null ? anchor.top : anchor.bottom, seenTop = bottom, redRows = 0;
        for (int y = top; y < bottom; y += 4) {
            // Columns are sampled every 8 px, skipping a 1/12 margin on each side. A row counts as
            // red when more than 67% of its samples are red.
            int red = 0, total = 0; for (int x = view.left + view.width() / 12; x < view.right - view.width() / 12; x += 8) {
                int c = image.getPixel(x, y); if (Color.red(c) > 190 && Color.red(c) > Color.green(c) * 1.22
                        && Color.red(c) > Color.blue(c) * 1.16) red++; total++; }
            if (total > 0 && red > total * .67) { redRows++; seenTop = Math.min(seenTop, y); }
        }
        // Rows are sampled every 4 px, so redRows * 4 approximates the red height in pixels. For
        // example, a 2000 px tall view needs more than 50 px, which is at least 13 red rows.
        r.redPanel = redRows * 4 > view.height() * .025;
        // The search band spans 28%–49% of the width. On a red panel it starts at the first red
        // row found.
        r.control = control(image, new Rect(view.left + (int) (view.width() * .28), r.redPanel ? seenTop : top,
                view.left + (int) (view.width() * .49), bottom), view.width(), r.redPanel);
        // A caption reading 0 flowers with no detected control and no red panel means the start
        // button is greyed. Its position is estimated at 40.2% of the width, 5.3% of the height
        // above the caption.
        if (r.control == null && r.caption != null && r.frame.flowers == 0 && !r.redPanel) {
            r.control = new Point(view.left + Math.round(view.width() * .402f), r.caption.top - Math.round(view.height() * .053f));
            r.controlEstimated = true;
        }
        r.frame.panel = r.control != null; r.frame.planting = r.frame.panel && r.redPanel;
        r.frame.stopped = r.frame.panel && !r.redPanel && r.control != null;
        // Without a caption, a 1 px strip 3.5% of the view height below the header serves as the
        // reference row.
        if (r.frame.panel) { Rect reference = r.caption != null ? r.caption : new Rect(anchor.left, anchor.bottom + Math.round(view.height() * .035f),
                anchor.right, anchor.bottom + Math.round(view.height() * .035f) + 1);
            r.expandFrom = headerBlank(image, view, reference, r.control, r.redPanel); }
        else if (r.caption != null && !r.redPanel) r.expandFrom = headerBlank(image, view, r.caption, null, false);
        r.note = r.controlEstimated ? "目前瓶子 0 片（開始鈕反灰），確認停止種花"
                : (r.frame.panel
                ? ((r.frame.planting ? "已確認正在種花" : "已確認停止種花"))
                : "已找到種花控制區，尚未確認開始／停止按鈕");
        return r;
    }

    static boolean confirmText(String text) {
        String compact = normalize(text).replaceAll(
                "^[|丨Il\\[\\](){}【】「」<>〈〉]+|" +
                "[|丨Il\\[\\](){}【】「」<>〈〉!！。.]+$", "");
        return compact.matches("[確确]定");
    }

    /** Matches the bottom collect button text. */
    static boolean collectText(String text) {
        String compact = normalize(text).replaceAll(
                "^[|丨Il\\[\\](){}【】「」<>〈〉]+|" +
                "[|丨Il\\[\\](){}【】「」<>〈〉!！。.]+$", "");
        return compact.matches("[收蒐]集");
    }

    /** Matches a short tap-to-claim button text, tolerating OCR variants. */
    static boolean tapCollectText(String text) {
        String compact = normalize(text).replaceAll(
                "^[|丨Il\\[\\](){}【】「」<>〈〉]+|" +
                "[|丨Il\\[\\](){}【】「」<>〈〉!！。.]+$", "");
        // This allows at most seven characters, one of them 領/领, plus a tap or claim character.
        return compact.matches(".{0,4}[领領].{0,2}")
                && compact.matches(".*[點点擊撃击取].*");
    }

    /** Matches text from the planting result summary. */
    static boolean summaryText(String text) {
        String s = normalize(text);
        return s.contains("已種過") || s.contains("種過的花朵總數")
                || s.contains("種花時間") || s.contains("种花时间");
    }

    /** Walking-distance caption; near the top a count of at least two digits is required. */
    static boolean captionText(String text, Rect box, Rect view) {
        // The top 12% of the view never holds the caption.
        if (box.centerY() <= view.top + view.height() * .12f) return false;
        if (text.contains("步行距離")) return true;
        // In the upper 43%, at least two digits and the exact 步行離 form are required.
        if (box.centerY() < view.top + view.height() * .43f)
            return text.matches("約[0-9]{2,6}朵?花的步行離.*");
        return text.matches("約[0-9]{1,6}朵?花的步行\\p{IsHan}?離.*");
    }

    /**
     * On a white panel with no control found, looks for the start glyph above
     * the anchor; a hit marks the panel as stopped.
     */
    static void refineStart(Bitmap image, Read r) {
        // This runs only for a white panel that has an anchor but no control.
        if (r.redPanel || r.positionAnchor() == null || r.control != null) return;
        Rect view = r.viewport, anchor = r.positionAnchor();
        Point start = StartGlyphReader.read(image, new Rect(view.left + Math.round(view.width() * .28f),
                Math.max(view.top, anchor.top - Math.round(view.height() * .18f)),
                view.left + Math.round(view.width() * .49f), anchor.top), view.width());
        if (start != null) {
            // A point found by the glyph reader is taken as the control of a stopped panel.
            r.control = start; r.frame.stopped = true; r.frame.panel = true; r.frame.planting = false;
            r.note = "依當張白色面板與綠色播放鈕確認開始";
            return;
        }
        r.note = r.frame.inventory
                ? "瓶位清單已確認；開始鈕圓框／播放符號尚未確認"
                : "已找到種花字幕；開始鈕圓框／播放符號尚未確認";
    }

    /**
     * Header row holding the speed label on the left and the group label on the
     * right; each must appear exactly once and both on the same row.
     */
    static Rect controlsHeader(Rect view, List<Line> lines) {
        Line speed = null, together = null;
        for (Line l : lines) {
            if (!view.contains(l.box)) continue;
            if (l.text.equals("加速")) {
                if (speed != null) return null; speed = l;
            }
            if (l.text.matches("[|丨I!！]{0,2}大家一起")) {
                if (together != null) return null; together = l;
            }
        }
        // Speed must be in the left 27% and together right of 63%. The two must be within 2.5% of
        // the height of each other and lie between 10% and 80% of the height.
        if (speed == null || together == null || speed.box.centerX() > view.left + view.width() * .27
                || together.box.centerX() < view.left + view.width() * .63
                || Math.abs(speed.box.centerY() - together.box.centerY()) > view.height() * .025
                || speed.box.centerY() < view.top + view.height() * .10
                || speed.box.bottom > view.top + view.height() * .80) return null;
        Rect header = new Rect(speed.box); header.union(together.box);
        return header;
    }

    /** Same as the five-argument form, accepting white only. */
    static Point headerBlank(Bitmap image, Rect view, Rect header, Point center) {
        return headerBlank(image, view, header, center, false);
    }

    /** Finds a blank spot above the header: pure white, or also panel red when redPanel is set. */
    static Point headerBlank(Bitmap image, Rect view, Rect header, Point center, boolean redPanel) {
        float[] upScales = center != null ? new float[]{.010f, .007f, .016f} : new float[]{.007f, .010f};
        float[] rightScales = center != null ? new float[]{.52f, .58f, .46f, .64f} : new float[]{.58f, .64f, .52f};
        for (float up : upScales) for (float right : rightScales) {
            int x = view.left + Math.round(view.width() * right), y = header.top - Math.round(view.height() * up);
            // Candidates are accepted only when they lie more than 6.5% of the view width below
            // the control's center.
            if (center != null && y <= center.y + view.width() * .065f) continue;
            int dx = Math.max(2, Math.round(view.width() * .015f)), dy = Math.max(1, Math.round(view.height() * .002f));
            boolean clear = true;
            for (int oy : new int[]{-dy, 0, dy}) for (int ox : new int[]{-dx, 0, dx}) {
                int px = x + ox, py = y + oy;
                // A probe outside the view rejects the candidate.
                if (!view.contains(px, py)) { clear = false; continue; }
                int c = image.getPixel(px, py);
                boolean white = Color.red(c) >= 245 && Color.green(c) >= 245 && Color.blue(c) >= 245;
                boolean redSafe = redPanel && Color.red(c) > 190 && Color.red(c) > Color.green(c) * 1.22
                        && Color.red(c) > Color.blue(c) * 1.16;
                if (!white && !redSafe) clear = false;
            }
            if (clear) return new Point(x, y);
        }
        return null;
    }

    /**
     * Finds the single start/stop button in the control area: a green blob on a
     * white panel, or a white blob on a red panel, checked by size, shape and a
     * ring of samples around it. Returns null when none or several match.
     */
    static Point control(Bitmap image, Rect panel, int width, boolean redPanel) {
        // The grid step scales with the view width, with a minimum of 2. For example, a width of
        // 1080 gives a step of 3.
        int step = Math.max(2, width / 360), columns = Math.max(0, panel.width() / step), rows = Math.max(0, panel.height() / step);
        if (columns == 0 || rows == 0) return null;
        // On a red panel, "green" marks near-white cells instead.
        boolean[] green = new boolean[columns * rows], seen = new boolean[columns * rows];
        for (int row = 0; row < rows; row++) for (int column = 0; column < columns; column++) {
            int color = image.getPixel(panel.left + column * step, panel.top + row * step);
            int red = Color.red(color), blue = Color.blue(color);
            int greenValue = Color.green(color);
            boolean match = redPanel ? red > 242 && greenValue > 242 && blue > 235
                    : greenValue > 100 && greenValue > red * 1.35 && greenValue > blue * 1.10;
            green[row * columns + column] = match;
        }
        Point result = null;
        int[] queue = new int[columns * rows];
        for (int start = 0; start < green.length; start++) {
            if (!green[start] || seen[start]) continue;
            // This is a 4-connected flood fill. The queue is sized to the grid because each cell
            // is enqueued at most once.
            int head = 0, tail = 0, left = columns, right = 0, top = rows, bottom = 0;
            queue[tail++] = start; seen[start] = true;
            while (head < tail) {
                int value = queue[head++], column = value % columns, row = value / columns;
                left = Math.min(left, column); right = Math.max(right, column);
                top = Math.min(top, row); bottom = Math.max(bottom, row);
                int[] next = {column > 0 ? value - 1 : -1, column + 1 < columns ? value + 1 : -1,
                        row > 0 ? value - columns : -1, row + 1 < rows ? value + columns : -1};
                for (int neighbor : next) if (neighbor >= 0 && green[neighbor] && !seen[neighbor]) {
                    seen[neighbor] = true; queue[tail++] = neighbor;
                }
            }
            int blobWidth = (right - left + 1) * step, blobHeight = (bottom - top + 1) * step;
            double min = width * .018;
            double maxWidth = width * (redPanel ? .075 : .16);
            double maxHeight = width * (redPanel ? .080 : .16);
            if (blobWidth < min || blobHeight < min || blobWidth > maxWidth
                    || blobHeight > maxHeight) continue;
            double aspect = blobWidth / (double) blobHeight;
            // The aspect ratio must be between 0.55 and 1.8. The fill is the cell count times
            // step², compared with the bounding box area, and must be at least 65% on a red panel
            // or 30% on a white one.
            if (aspect < 55.0 / 100 || aspect > 18.0 / 10 || tail * step * step < blobWidth * blobHeight * (redPanel ? .65 : .30)) continue;
            int cx = panel.left + (left + right) * step / 2, cy = panel.top + (top + bottom) * step / 2;
            // The radius is the full larger side, not half of it, so the ring of samples lands
            // outside the blob on the surrounding panel.
            int radius = Math.max(blobWidth, blobHeight);
            // Large green blobs on a white panel must be nearly round, well
            // filled and have bright pixels around their center.
            boolean needsStartArc = !redPanel && (blobWidth > width * .075
                    || blobHeight > width * .080);
            if (needsStartArc) {
                if (aspect < .75 || aspect > 1.33 || tail * step * step < blobWidth * .45 * blobHeight) continue;
                int brightNeighbors = 0;
                for (int sy : new int[]{-2, 0, 2}) for (int sx : new int[]{-2, 0, 2}) {
                    int ncx = cx + sx * step, ncy = cy + sy * step;
                    if (ncx < 0 || ncy < 0 || ncx >= image.getWidth() || ncy >= image.getHeight()) continue;
                    int c = image.getPixel(ncx, ncy);
                    if (Color.red(c) > 235 && Color.green(c) > 235 && Color.blue(c) > 230) brightNeighbors++;
                }
                if (brightNeighbors < 2) continue;
            }
            int samples = 0, greenSamples = 0, leftGreenSamples = 0;
            // The 12 samples are taken every 30°. With y pointing down, i = 3..9 runs from
            // straight down through the left side to straight up.
            for (int i = 0; i < 12; i++) {
                double angle = Math.PI * i / 6.0;
                int sx = cx + (int) (Math.cos(angle) * radius), sy = cy + (int) (Math.sin(angle) * radius);
                if (sx < 0 || sy < 0 || sx >= image.getWidth() || sy >= image.getHeight()) continue;
                int c = image.getPixel(sx, sy);
                int red = Color.red(c), greenValue = Color.green(c), blue = Color.blue(c);
                if (redPanel ? red > 220 && greenValue > 100 && greenValue < 235 && blue < 160
                        : whitePatch(image, sx, sy, width)) { greenSamples++; if (i >= 3 && i <= 9) leftGreenSamples++; }
                samples++;
            }
            // This needs at least 10 samples inside the image and 60% of them matching. A large
            // start arc may instead pass with all 12 inside, at least 7 matching and at least 6 on
            // the left half.
            if (samples < 10 || (greenSamples < samples * .60 && !(needsStartArc
                    && samples == 12 && greenSamples >= 7 && leftGreenSamples >= 6))) continue;
            // A second blob that passes every check makes the result ambiguous, so nothing is
            // returned.
            if (result != null) return null; result = new Point(cx, cy);
        }
        return result;
    }

    private static boolean whitePatch(Bitmap image, int x, int y, int width) {
        int patch = Math.max(2, Math.round(width * .012f));
        int clear = 0, total = 0;
        for (int dy : new int[]{-patch, 0, patch}) for (int dx : new int[]{-patch, 0, patch}) {
            int px = x + dx, py = y + dy;
            if (px < 0 || py < 0 || px >= image.getWidth() || py >= image.getHeight()) continue;
            int c = image.getPixel(px, py); total++;
            if (Color.red(c) > 220 && Color.green(c) > 220 && Color.blue(c) > 210) clear++;
        }
        // All nine probes must be inside the image, and at least five of them must be bright.
        return total == 9 && clear >= 5;
    }
}

package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class RewardSelectionReader {
    static Read read(Bitmap full, Rect dialog, List<CoinVision.Line> lines) {
        Read read = new Read();
        if (!DailyRewardVision.darkBackdrop(full, dialog)) return read;
        Point[] centers = null;
        Rect title = null;
        for (CoinVision.Line line : lines) {
            if (!dialog.contains(line.box)) continue;
            String text = PopupVision.clean(line.text);
            if (text.matches(".*(購買|花費|兌換|刪除|消耗).*")) return read;
            if (text.matches("選擇獎勵[!！]?")
                    && line.box.centerY() < dialog.top + dialog.height() * .45f
                    && Math.abs(line.box.centerX() - dialog.centerX()) < dialog.width() * .2f
                    && DailyRewardVision.brightText(full, line.box)) {
                if (title != null && !Rect.intersects(title, line.box)) return read;
                title = new Rect(line.box);
            }
        }
        if (title == null) return read;
        read.present = true;
        int cardTop = Math.max(title.bottom + dialog.height() / 30, dialog.top + dialog.height() / 4);
        List<Rect> cards = cards(full, dialog, cardTop);
        cards.sort(Comparator.comparingInt(r -> r.left));
        // Look for exactly one row of three evenly spaced, equally sized cards centred in the dialog
        for (int i = 0; i < cards.size(); i++)
            for (int j = i + 1; j < cards.size(); j++)
                for (int k = j + 1; k < cards.size(); k++) {
                    Rect a = cards.get(i), b = cards.get(j), c = cards.get(k);
                    float width = (a.width() + b.width() + c.width()) / 3f;
                    if (Math.abs(a.width() - width) > width * .12
                            || Math.abs(b.width() - width) > width * .12
                            || Math.abs(c.width() - width) > width * .12) continue;
                    if (Math.abs(a.centerY() - b.centerY()) > width * .10
                            || Math.abs(c.centerY() - b.centerY()) > width * .10) continue;
                    int dab = b.centerX() - a.centerX(), dbc = c.centerX() - b.centerX();
                    if (dab < width * 1.25 || dab > width * 1.80
                            || Math.abs(dab - dbc) > width * .12
                            || Math.abs(b.centerX() - dialog.centerX()) > dialog.width() * .1) continue;
                    if (centers != null) return read;
                    centers = new Point[]{
                            new Point(a.centerX(), a.centerY()),
                            new Point(b.centerX(), b.centerY()),
                            new Point(c.centerX(), c.centerY())
                    };
                }
        read.choices = centers;
        return read;
    }

    static List<Rect> cards(Bitmap full, Rect dialog, int top) {
        return cards(full, dialog, top, 60);
    }

    static List<Rect> cards(Bitmap full, Rect dialog, int top, int luminance) {
        int grid = Math.max(1, dialog.width() / 400);
        int cells = dialog.width() / grid;
        int rows = Math.max(0, (dialog.top + dialog.height() * 85 / 100 - top) / grid);
        boolean[] filled = new boolean[cells * rows];
        boolean[] visited = new boolean[filled.length];

        // A cell is filled when any of its pixels is bright and nearly grey
        for (int row = 0; row < rows; row++)
            for (int column = 0; column < cells; column++) {
                boolean art = false;
                for (int y = 0; y < grid && !art; y++)
                    for (int x = 0; x < grid; x++) {
                        int color = full.getPixel(dialog.left + column * grid + x, top + row * grid + y);
                        int high = Math.max(Color.red(color), Math.max(Color.green(color), Color.blue(color)));
                        int low = Math.min(Color.red(color), Math.min(Color.green(color), Color.blue(color)));
                        if (high >= luminance && high - low < 35) { art = true; break; }
                    }
                filled[row * cells + column] = art;
            }

        List<Rect> result = new ArrayList<>();
        int[] queue = new int[filled.length];
        for (int start = 0; start < filled.length; start++) {
            if (!filled[start] || visited[start]) continue;
            int front = 0, left = cells, topRow = rows, right = 0, bottom = 0;
            queue[front++] = start;
            visited[start] = true;
            // Flood fill the connected filled cells and track their bounds
            for (int at = 0; at < front; at++) {
                int id = queue[at];
                int column = id % cells, row = id / cells;
                left = Math.min(left, column); right = Math.max(right, column);
                topRow = Math.min(topRow, row); bottom = Math.max(bottom, row);
                int[] near = {column > 0 ? id - 1 : -1, column + 1 < cells ? id + 1 : -1,
                        row > 0 ? id - cells : -1, row + 1 < rows ? id + cells : -1};
                for (int next : near)
                    if (next >= 0 && filled[next] && !visited[next]) {
                        visited[next] = true;
                        queue[front++] = next;
                    }
            }
            int width = (right - left + 1) * grid, height = (bottom - topRow + 1) * grid;
            if (width < dialog.width() * .12 || width > dialog.width() * .23
                    || height < width * .85 || height > width * 1.15
                    || front * grid * grid < width * height * .04
                    || front * grid * grid > width * height * .6) continue;
            result.add(new Rect(dialog.left + left * grid, top + topRow * grid,
                    dialog.left + (right + 1) * grid, top + (bottom + 1) * grid));
            if (result.size() > 20) return new ArrayList<>();
        }
        return result;
    }

    static final class Read { boolean present; Point[] choices; }
}

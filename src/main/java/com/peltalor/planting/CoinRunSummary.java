package com.peltalor.planting;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rounds for one session, built from its segments in id order. elapsed and allocated are sums over
 * all segments, while total is the ledger figure.
 */
final class CoinRunSummary {
    static final int PAGE_ROUNDS = 20;
    long session, started, total;
    long elapsed, allocated;
    final List<Round> rounds = new ArrayList<>();

    static final class Round {
        final List<Segment> segments = new ArrayList<>();
        long gain() { long sum = 0; for (Segment segment : segments) sum += segment.gain; return sum; }
        long elapsed() { long sum = 0; for (Segment segment : segments) sum += segment.elapsed; return sum; }
        /**
         * segments is never empty here because read adds a segment right after creating a round. A
         * round still open reports its last segment's state.
         */
        String state() {
            Segment last = segments.get(segments.size() - 1);
            if (!last.finished) return last.state();
            return segments.size() == 2 ? "已結算" : "僅一區";
        }
    }
    static final class Segment {
        String zone, reason; long gain, elapsed; boolean finished;
        String label() { return "NEW".equals(zone) ? "新時區" : "舊時區"; }
        String state() {
            if (reason.contains("中斷")) return "中斷";
            if (finished) return "已結算";
            return reason.contains("暫停") ? "已暫停" : "進行中";
        }
    }

    static CoinRunSummary read(CoinLedgerStore store, long id) {
        CoinRunSummary summary = new CoinRunSummary();
        summary.session = id;
        // Non-positive ids give an empty summary, which page reports as no run recorded.
        if (id <= 0) return summary;
        try (Cursor cursor = store.getReadableDatabase().rawQuery(
                "SELECT started FROM sessions WHERE id=?", new String[]{Long.toString(id)})) {
            // started stays 0 when the session row is missing.
            if (cursor.moveToFirst()) summary.started = cursor.getLong(0);
        }
        summary.total = store.total(id);
        Round round = null;
        try (Cursor cursor = store.getReadableDatabase().rawQuery(
                "SELECT zone,elapsed,gain,reason,finished FROM segments WHERE session=? ORDER BY id",
                new String[]{Long.toString(id)})) {
            while (cursor.moveToNext()) {
                Segment segment = new Segment();
                segment.zone = cursor.getString(0); segment.elapsed = cursor.getLong(1);
                segment.gain = cursor.getLong(2); segment.reason = cursor.getString(3);
                segment.finished = cursor.getInt(4) != 0;
                // A round holds at most two segments of different zones. A third segment, or one
                // repeating the round's first zone, opens a new round.
                if (round == null || round.segments.size() == 2 || round.segments.get(0).zone.equals(segment.zone)) {
                    round = new Round(); summary.rounds.add(round);
                }
                round.segments.add(segment); summary.elapsed += segment.elapsed; summary.allocated += segment.gain;
            }
        }
        return summary;
    }
    String current(boolean current) {
        String title = current ? "目前這一輪" : "最近一輪";
        if (rounds.isEmpty()) return title + "：尚無分段紀錄";
        Round last = rounds.get(rounds.size() - 1);
        return title + "（第 " + rounds.size() + " 輪）：＋" + last.gain() + " 枚\n本輪耗時：" + CoinLedgerStore.durationText(last.elapsed());
    }
    String totals() { return "執行合計：＋" + total + " 枚｜" + CoinLedgerStore.durationText(elapsed); }
    /**
     * allocated below total means coins not yet attributed to a segment. Above total means the two
     * sources disagree.
     */
    String reconciliation() {
        if (allocated == total) return "";
        if (allocated < total) return "\n未分段／待更新：＋" + (total - allocated) + " 枚（已包含於執行合計）";
        return "\n分段小計與逐筆明細不一致，請查看明細核對。";
    }
    CoinLedgerStore.Page page(long totalCount) {
        if (session <= 0) return new CoinLedgerStore.Page("尚無執行紀錄；開始助手後自動記錄。", 0);
        // totalCount limits how many rounds count as visible, and zero or less shows all. The
        // window keeps the last PAGE_ROUNDS: with 45 rounds and totalCount 30, rounds 11–30 are
        // shown and visibleStart is 10.
        int visibleEnd = totalCount > 0 ? (int) Math.min(totalCount, rounds.size()) : rounds.size();
        int visibleStart = Math.max(0, visibleEnd - PAGE_ROUNDS);
        StringBuilder builder = new StringBuilder("第 " + session + " 次執行\n開始：" +
                new SimpleDateFormat("MM-dd HH:mm:ss", Locale.TAIWAN).format(new Date(started)) + "\n");
        if (rounds.isEmpty()) builder.append("\n沒有分段資料；舊金幣明細仍保留。\n");
        // The range line appears only when some rounds are hidden.
        if (visibleStart > 0 || visibleEnd < rounds.size()) {
            builder.append("顯示第 ").append(visibleStart + 1).append("–").append(visibleEnd)
                    .append(" 輪／共 ").append(rounds.size()).append(" 輪\n");
        }
        for (int index = visibleStart; index < visibleEnd; index++) {
            Round round = rounds.get(index);
            builder.append("\n第 ").append(index + 1).append(" 輪｜").append(round.state()).append('\n');
            for (int part = 0; part < round.segments.size(); part++) {
                Segment segment = round.segments.get(part);
                builder.append(part + 1).append(". ").append(segment.label()).append("｜")
                        .append(CoinLedgerStore.durationText(segment.elapsed)).append("｜＋")
                        .append(segment.gain).append(" 枚");
                if (!segment.finished) builder.append("（").append(segment.state()).append("）");
                builder.append('\n');
            }
            builder.append("本輪合計：＋").append(round.gain()).append(" 枚｜")
                    .append(CoinLedgerStore.durationText(round.elapsed())).append('\n');
        }
        builder.append('\n').append(totals()).append(reconciliation());
        return new CoinLedgerStore.Page(builder.toString(), visibleStart);
    }
}

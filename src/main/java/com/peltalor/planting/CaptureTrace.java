package com.peltalor.planting;

import android.os.SystemClock;

/**
 * stamp must come from SystemClock.elapsedRealtime, because mark measures from it. With stamp 1000
 * and a first mark at 1040, the opening stage records 40ms.
 */
final class CaptureTrace {
    final int ticket;
    final int run;
    final long stamp;
    final String before;
    long last;
    String stage = "擷取準備";
    String outcome = "未完成";
    String scene = "";
    final StringBuilder timing = new StringBuilder();

    CaptureTrace(int ticket, int run, long stamp, String before) {
        this.ticket = ticket;
        this.run = run;
        this.stamp = stamp;
        this.before = before;
        this.last = stamp;
    }

    void mark(String next) {
        long moment = SystemClock.elapsedRealtime();
        if (timing.length() > 0) timing.append('/');
        timing.append(stage).append('=').append(moment - last).append("ms");
        stage = next;
        last = moment;
    }

    String finish(String after, String state) {
        // Closing the last stage moves last to the finish time, so the total spans every recorded
        // stage. A second call appends another segment.
        mark("完成");
        return "逐張流程：擷取=" + ticket + "/" + run
                + "，畫面=" + stamp
                + "，總耗時=" + (last - stamp) + "ms"
                + "，階段=" + timing
                + "，流程=" + before + "→" + after
                + "，結果=" + outcome
                + "，" + scene
                + "，狀態=" + state;
    }
}

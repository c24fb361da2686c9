package com.peltalor.planting;

final class CoinZoneSession {
    final CoinLedgerStore store; final long session;
    long id, lastMono, baseline, elapsed; RoutePolicy.Zone zone = RoutePolicy.Zone.UNKNOWN; boolean paused;
    CoinZoneSession(CoinLedgerStore store, long session) { this.store = store; this.session = session; }
    void start(RoutePolicy.Zone next, long wall, long mono) {
        // UNKNOWN zones are ignored, and an open segment (id != 0) must be finished or cleared
        // first.
        if (next == RoutePolicy.Zone.UNKNOWN || id != 0) return;
        // baseline makes the segment's gain equal to the ledger growth since it started.
        zone = next; elapsed = 0; lastMono = mono; baseline = store.total(session); paused = false;
        id = store.startSegment(session, next, wall);
    }
    void save(long wall, long mono, String reason, boolean finished) {
        // Elapsed grows only while unpaused, and negative monotonic steps add nothing.
        if (id == 0) return; if (!paused) elapsed += Math.max(0, mono - lastMono); lastMono = mono;
        store.saveSegment(id, wall, elapsed, store.total(session) - baseline, reason, finished);
        if (finished) { id = 0; zone = RoutePolicy.Zone.UNKNOWN; }
    }
    void pause(long wall, long mono) { save(wall, mono, "已暫停", false); paused = true; }
    /**
     * lastMono is reset before saving so the paused interval is not counted.
     */
    void resume(long wall, long mono) { lastMono = mono; paused = false; save(wall, mono, "進行中", false); }
    /**
     * Drops the open segment without saving it, starts a fresh one in the same zone, and restores
     * the pause.
     */
    void afterClear(long wall, long mono) { RoutePolicy.Zone next = zone; boolean wasPaused = paused; id = 0;
        zone = RoutePolicy.Zone.UNKNOWN; start(next, wall, mono); if (wasPaused) pause(wall, mono); }
}

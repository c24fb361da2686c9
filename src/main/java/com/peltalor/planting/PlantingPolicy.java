package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.List;

/** The policy of one planting run; the run flows extend it. */
class PlantingPolicy {
    /** The planting facts read from one frame. Counts stay -1 while they are not read. */
    static final class Frame {
        long stamp;
        boolean cap, panel, planting, stopped, inventory, coinHud, coinGlyphVerified, coinConflict;
        int coins = -1, flowers = -1, total = -1;
        String coinEvidence = "";
        RoutePolicy.Zone zone = RoutePolicy.Zone.UNKNOWN;
    }

    /** The flow of a run: route mode, or the bottle choice of continuous mode. */
    static PlantingPolicy of(RunConfig config) {
        return new PlantingPolicy();
    }

    /**
     * Acts on one fresh analysed frame (game is its game rect, stamp its elapsedRealtime), on the
     * capture thread, while the run is not paused.
     */
    void step(AssistantService service, Bitmap frame, Rect game, List<CoinVision.Line> lines,
              VisionAdapter.Result result, long stamp) {
    }

    /** Starts the automatic recovery (restart the game, choose again); false when the flow has none. */
    boolean recover(AssistantService service, String reason) {
        return false;
    }
}

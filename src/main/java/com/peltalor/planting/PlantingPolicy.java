package com.peltalor.planting;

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
}

package com.peltalor.planting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Chooses the first bottle in order whose petal count meets the user's minimum, or decides to
// rescan, pause or move to the next page.
public final class PetalPolicy {
    public static final int DEFAULT_MINIMUM = 100;
    private final int minimum;

    public PetalPolicy(int minimum) {
        // 0 is allowed; eligible still requires a positive count.
        if (minimum < 0 || minimum > 99_999) {
            throw new IllegalArgumentException("花瓣門檻須為 0～99999");
        }
        this.minimum = minimum;
    }

    public int minimum() { return minimum; }
    /**
     * null, zero, negative and counts above 99999 are never eligible, whatever the minimum.
     */
    public boolean eligible(Integer petals) {
        return petals != null && petals > 0 && petals <= 99_999 && petals >= minimum;
    }

    /**
     * Bottles are judged in list order. failed ids, and the current bottle when skipCurrent is
     * set, are passed over. Fewer than two successfulStops gives RESCAN; otherwise the same case
     * gives PAUSE.
     */
    public Result choose(List<Bottle> bottles, Set<String> failed, boolean skipCurrent,
                         boolean inventoryReadable, boolean lastPage, int successfulStops) {
        // A bottle id seen twice is only tolerated when every sighting is below the minimum;
        // otherwise the identification is not trusted.
        final Map<String, Boolean> seen = new HashMap<>();
        // An unreadable inventory ends in RESCAN or PAUSE even if no bottle is listed.
        boolean unreadableSlot = !inventoryReadable;
        for (Bottle bottle : bottles) {
            // A null count is never below the minimum, so a repeated id with a null count always
            // triggers RESCAN.
            final boolean belowMinimum = bottle.petals != null && bottle.petals >= 0 && bottle.petals < minimum;
            final Boolean previous = seen.putIfAbsent(bottle.id, belowMinimum);
            // The duplicate check covers every bottle, including failed and skipped ones.
            if (previous != null && (!previous || !belowMinimum)) {
                return new Result(Outcome.RESCAN, null, "花瓶辨識重複，重新確認");
            }
            if (!failed.contains(bottle.id) && (!skipCurrent || !bottle.current)
                    && (bottle.petals == null || bottle.petals < 0 || bottle.petals > 99_999)) {
                unreadableSlot = true;
            }
        }
        for (Bottle bottle : bottles) {
            if (failed.contains(bottle.id)) continue;
            if (skipCurrent && bottle.current) continue;
            if (bottle.petals == null || bottle.petals < 0 || bottle.petals > 99_999) {
                // An unknown count ahead of any eligible bottle blocks choosing past it.
                if (successfulStops < 2) return new Result(Outcome.RESCAN, null, "前方花瓣片數未確認，先補讀再往下選");
                return new Result(Outcome.PAUSE, null, "前方花瓣片數仍不明，請檢查後繼續");
            }
            // Bottles with a readable count below the minimum are passed over without blocking.
            if (eligible(bottle.petals)) {
                if (!bottle.identityKnown) {
                    // The first eligible bottle must have a known name before it is selected.
                    if (successfulStops < 2) return new Result(Outcome.RESCAN, null,
                            "前方達標花瓶的花名未確認，先補讀");
                    return new Result(Outcome.PAUSE, null, "達標花瓶的花名仍不明，請檢查後繼續");
                }
                return new Result(Outcome.SELECT, bottle.id, "花瓣數量符合門檻");
            }
        }
        if (unreadableSlot) {
            if (successfulStops < 2) return new Result(Outcome.RESCAN, null, "花瓣數量不明，重新辨識");
            return new Result(Outcome.PAUSE, null, "無法確認花瓣數量，請檢查畫面後繼續");
        }
        // Reached only when every slot was readable and none met the minimum.
        if (lastPage) return new Result(Outcome.PAUSE, null, "沒有符合門檻的花瓣");
        return new Result(Outcome.NEXT_PAGE, null, "本頁無符合花瓣，繼續尋找");
    }

    public static final class Bottle {
        public final String id;
        public final Integer petals;
        public final boolean current;
        public final boolean identityKnown;

        public Bottle(String id, Integer petals, boolean current) {
            this(id, petals, current, true);
        }

        public Bottle(String id, Integer petals, boolean current, boolean identityKnown) {
            // The id is a map key and is matched against failed, so it must be present.
            if (id == null || id.isBlank()) throw new IllegalArgumentException("Missing bottle identity");
            this.id = id; this.petals = petals; this.current = current; this.identityKnown = identityKnown;
        }
    }

    public enum Outcome { SELECT, RESCAN, NEXT_PAGE, PAUSE }

    /**
     * bottle is set only for SELECT.
     */
    public static final class Result {
        public final Outcome outcome;
        public final String bottle;
        public final String reason;
        Result(Outcome outcome, String bottle, String reason) {
            this.outcome = outcome; this.bottle = bottle; this.reason = reason;
        }
    }
}

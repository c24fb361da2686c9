package com.peltalor.planting;

/** Validated, immutable user settings. */
public final class RunConfig {
    /**
     * Inclusive upper bound for both flower targets.
     */
    public static final int MAX_FLOWERS = 999_999;
    public static final int DEFAULT_OLD_FLOWERS = 5_000;
    public static final int DEFAULT_NEW_FLOWERS = 100;

    public final String oldRoute;
    public final String newRoute;
    public final int minPetals;
    public final int oldCoins;
    public final int newCoins;
    public final int restartCount;
    public final RoutePolicy.Zone startingZone;
    public final int rewardChoice;
    public final boolean flowerGoal;
    public final boolean continuous;
    public final int oldFlowers;
    public final int newFlowers;

    /**
     * Shorter constructors default to starting zone OLD, reward 1, coin goal and the default
     * flower targets. They never set continuous.
     */
    public RunConfig(String oldRoute, String newRoute, int minPetals, int oldCoins,
            int newCoins, int restartCount) {
        this(oldRoute, newRoute, minPetals, oldCoins, newCoins, restartCount,
                RoutePolicy.Zone.OLD);
    }

    public RunConfig(String oldRoute, String newRoute, int minPetals, int oldCoins,
            int newCoins, int restartCount, RoutePolicy.Zone startingZone) {
        this(oldRoute, newRoute, minPetals, oldCoins, newCoins, restartCount, startingZone, 1);
    }

    public RunConfig(String oldRoute, String newRoute, int minPetals, int oldCoins,
            int newCoins, int restartCount, RoutePolicy.Zone startingZone, int rewardChoice) {
        this(oldRoute, newRoute, minPetals, oldCoins, newCoins, restartCount, startingZone,
                rewardChoice, false, DEFAULT_OLD_FLOWERS, DEFAULT_NEW_FLOWERS);
    }

    public RunConfig(String oldRoute, String newRoute, int minPetals, int oldCoins,
            int newCoins, int restartCount, RoutePolicy.Zone startingZone, int rewardChoice,
            boolean flowerGoal, int oldFlowers, int newFlowers) {
        this(oldRoute, newRoute, minPetals, oldCoins, newCoins, restartCount, startingZone,
                rewardChoice, false, flowerGoal, oldFlowers, newFlowers);
    }

    /**
     * Checks run in order: reward, zone, routes, petals, coins, restarts, flowers. The first
     * failure's message is the one thrown.
     */
    private RunConfig(String oldRoute, String newRoute, int minPetals, int oldCoins,
            int newCoins, int restartCount, RoutePolicy.Zone startingZone,
            int rewardChoice, boolean continuous, boolean flowerGoal, int oldFlowers,
            int newFlowers) {
        if (rewardChoice < 0 || rewardChoice > 2) {
            throw new IllegalArgumentException("請選獎勵的左、中或右");
        }
        this.rewardChoice = rewardChoice;
        // A null zone also fails this check.
        if (startingZone != RoutePolicy.Zone.OLD && startingZone != RoutePolicy.Zone.NEW) {
            throw new IllegalArgumentException("請選擇目前所在的新／舊時區");
        }
        this.startingZone = startingZone;
        this.oldRoute = RoutePolicy.normalized(oldRoute);
        this.newRoute = RoutePolicy.normalized(newRoute);
        // Length counts UTF-16 chars after normalization. Equality is also tested on the
        // normalized names.
        if (this.oldRoute.isEmpty() || this.newRoute.isEmpty() || this.oldRoute.length() > 80
                || this.newRoute.length() > 80 || this.oldRoute.equals(this.newRoute)) {
            throw new IllegalArgumentException("新／舊路線名稱需不同，且為 1～80 字");
        }
        if (minPetals < 0 || minPetals > 99_999) {
            throw new IllegalArgumentException("花瓣門檻需為 0～99999 片；0 仍跳過空瓶");
        }
        if (oldCoins < 1 || oldCoins > 300 || newCoins < 1 || newCoins > 300) {
            throw new IllegalArgumentException("金幣目標需為 1～300 枚");
        }
        if (restartCount < 0 || restartCount > 100) {
            throw new IllegalArgumentException("重開次數需為 0～100 次");
        }
        if (oldFlowers < 1 || oldFlowers > MAX_FLOWERS
                || newFlowers < 1 || newFlowers > MAX_FLOWERS) {
            throw new IllegalArgumentException("花朵目標需為 1～999999 朵");
        }
        this.minPetals = minPetals;
        this.oldCoins = oldCoins;
        this.newCoins = newCoins;
        this.restartCount = restartCount;
        this.continuous = continuous;
        this.flowerGoal = flowerGoal;
        this.oldFlowers = oldFlowers;
        this.newFlowers = newFlowers;
    }

    public static RunConfig defaults() {
        // Defaults: petal threshold 100, 60 coins to leave the old zone, 1 coin to return, 5
        // restarts, start in OLD.
        return new RunConfig("舊時區", "新時區", 100, 60, 1, 5);
    }

    /** Settings for continuous planting without switching zones. */
    public static RunConfig continuous(int replacementPetals) {
        // Unlike minPetals, 0 is rejected here.
        if (replacementPetals < 1 || replacementPetals > 99_999) {
            throw new IllegalArgumentException("換瓶門檻需為 1～99999 片");
        }
        // The two route names must differ to pass the equality check. Both coin targets use the
        // 300 maximum. This is the only path that sets continuous to true.
        return new RunConfig("持續種花", "持續種花（不換區）", replacementPetals,
                300, 300, 1, RoutePolicy.Zone.OLD, 1, true, false,
                DEFAULT_OLD_FLOWERS, DEFAULT_NEW_FLOWERS);
    }

    /** Returns the route name for the given zone; anything but NEW yields the old route. */
    public String route(RoutePolicy.Zone zone) {
        // Null also yields the old route.
        return zone == RoutePolicy.Zone.NEW ? newRoute : oldRoute;
    }
}

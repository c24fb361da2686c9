package com.peltalor.planting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAccessibilityService;

/** The bottle choice through VisionAdapter.analyze on drawn frames of the game's panel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BottleChoiceTest {
    static final int W = 540, H = 1200;
    static final Rect GAME = new Rect(0, 0, W, H);
    AssistantService service;

    /**
     * A stopped planting panel: caption, green start button, colour row and, when field is not
     * null, a search field holding it; bottles are added by the test.
     */
    static final class Screen {
        final Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final List<CoinVision.Line> lines = new ArrayList<>();

        /** colour: 0 all lit, 2-4 one lit (黃紅藍). */
        Screen(int colour, String field) {
            bitmap.eraseColor(Color.WHITE);
            canvas.drawCircle(205, 120, 15, paint(Color.rgb(60, 180, 80)));
            lines.add(new CoinVision.Line("約20朵花的步行距離", new Rect(120, 200, 420, 225)));
            int[][] lit = {{250, 210, 40}, {230, 60, 60}, {50, 120, 230}};
            int[][] faint = {{250, 235, 200}, {240, 190, 190}, {170, 200, 240}};
            for (int i = 0; i < 3; i++) {
                int[] c = colour == 0 || colour == i + 2 ? lit[i] : faint[i];
                canvas.drawCircle(Math.round(W * new float[]{.15f, .235f, .32f}[i]), 380, 12,
                        paint(Color.rgb(c[0], c[1], c[2])));
            }
            if (field != null) {
                // The field's border.
                canvas.drawRect(19, 296, 518, 298, paint(Color.rgb(200, 200, 200)));
                if (!field.isEmpty()) lines.add(new CoinVision.Line(field, new Rect(80, 306, 200, 336)));
            }
            // The result list lies on a light grey ground below the colour row.
            canvas.drawRect(0, 420, W, H, paint(Color.rgb(232, 232, 232)));
        }

        /** The search icon at the end of the colour row, shown while the field is closed. */
        Screen icon() {
            canvas.drawRect(486, 375, 496, 385, paint(Color.rgb(60, 60, 60)));
            return this;
        }

        /** A bottle in column 0-2 and row 0-1; a selected one sits on a white card. */
        Screen bottle(int column, int row, String name, int count, boolean selected) {
            int cx = 90 + 180 * column, top = 600 + 240 * row;
            if (selected) canvas.drawRect(cx - 75, top - 90, cx + 75, top + 50, paint(Color.WHITE));
            canvas.drawRect(cx - 40, top - 110, cx + 40, top - 81, paint(Color.rgb(220, 80, 80)));
            canvas.drawRect(cx - 20, top - 80, cx + 45, top - 44, paint(Color.WHITE));
            String digits = String.valueOf(count);
            for (int i = 0; i < digits.length(); i++)
                canvas.drawRect(cx + 1 + 10 * i, top - 69, cx + 5 + 10 * i, top - 55,
                        paint(Color.rgb(70, 70, 70)));
            lines.add(new CoinVision.Line(digits, new Rect(cx - 2, top - 71,
                    cx + 8 + 10 * digits.length(), top - 53)));
            lines.add(new CoinVision.Line(name, new Rect(cx - 50, top, cx + 50, top + 25)));
            return this;
        }

        VisionAdapter.Result read(long stamp) {
            return VisionAdapter.analyze(bitmap, GAME, lines, stamp);
        }
    }

    static Paint paint(int colour) {
        Paint paint = new Paint();
        paint.setColor(colour);
        return paint;
    }

    @Before
    public void start() {
        service = Robolectric.buildService(AssistantService.class).create().get();
        service.onServiceConnected();
    }

    @After
    public void stop() {
        service.end("測試結束");
        if (service.ocr != null) service.ocr.close();
        shadowOf(Looper.getMainLooper()).idle();
        AssistantService.instance = null;
        AssistantService.status = "";
    }

    /**
     * Behind the gate: the run begins without its capture loop; the test hands the frames, with
     * the service's line OCR as the loop would have made it.
     */
    BottleChoice run(RunConfig config, String slot, FlowerPreferences preferences) {
        preferences.save(service, slot);
        AssistantServiceTest.beginByHand(service, config);
        service.game = new Rect(GAME);
        service.ocr = new ScreenOcr(service);
        return new BottleChoice(service, slot);
    }

    /** Half a second later, the frame is read and handed to the choice. */
    boolean show(BottleChoice choice, Screen screen) {
        SystemClock.sleep(Math.max(500, service.petalScrollSettledAt - SystemClock.elapsedRealtime()));
        long stamp = SystemClock.elapsedRealtime();
        return choice.step(screen.bitmap, GAME, screen.lines, screen.read(stamp), stamp);
    }

    int gestures() { return shadowOf(service).getGesturesDispatched().size(); }

    Point touched() { return touched(service); }

    /** Where the last gesture started. */
    static Point touched(AssistantService service) {
        List<ShadowAccessibilityService.GestureDispatch> all = shadowOf(service).getGesturesDispatched();
        RectF bounds = new RectF();
        all.get(all.size() - 1).description().getStroke(0).getPath().computeBounds(bounds, true);
        return new Point(Math.round(bounds.left), Math.round(bounds.top));
    }

    @Test
    public void routeRunSetsTheColourTypesTheQueryAndVerifiesTheTappedBottle() {
        BottleChoice choice = run(new RunConfig("舊時區", "新時區", 500, 60, 1, 5), FlowerPreferences.SECRET,
                new FlowerPreferences(List.of(new FlowerPreferences.Rule("鬱金香", List.of(3)))));
        Screen closed = new Screen(0, null).icon();
        assertFalse(show(choice, closed));
        assertEquals(0, gestures());
        assertFalse(show(choice, closed));
        assertEquals(new Point(127, 376), touched());
        Screen red = new Screen(3, null).icon();
        show(choice, red);
        show(choice, red);
        assertEquals(new Point(491, 376), touched());
        SystemClock.sleep(1800);
        show(choice, new Screen(3, ""));
        assertEquals(new Point(185, 321), touched());
        assertEquals(3, gestures());
        Screen results = new Screen(3, "鬱金香").bottle(0, 0, "紅色鬱金香", 120, false)
                .bottle(1, 0, "紅色重瓣鬱金香", 800, false).bottle(2, 0, "白色玫瑰", 900, false);
        assertFalse(show(choice, results));
        // The 120 bottle is under the threshold and the rose is another flower.
        assertEquals(new Point(270, 490), touched());
        assertEquals(Integer.valueOf(800), service.flowerSearch.pendingCount);
        Screen selected = new Screen(3, "鬱金香").bottle(0, 0, "紅色鬱金香", 120, false)
                .bottle(1, 0, "紅色重瓣鬱金香", 800, true).bottle(2, 0, "白色玫瑰", 900, false);
        assertTrue(show(choice, selected));
        assertEquals("花瓶選取已確認，接續種花", AssistantService.status);
    }

    static Screen row(int colour, boolean selected, String... names) {
        Screen screen = new Screen(colour, null);
        for (int i = 0; i < 3; i++) {
            String[] bottle = names[i].split(":");
            screen.bottle(i, 0, bottle[0], Integer.parseInt(bottle[1]), selected && i == 1);
        }
        return screen;
    }

    @Test
    public void continuousRunScansItsColourAndThenChoosesFromThePlainList() {
        BottleChoice choice = run(RunConfig.continuous(500), FlowerPreferences.CONTINUOUS,
                new FlowerPreferences(List.of(new FlowerPreferences.Rule("", List.of())), true,
                        List.of(3)));
        String[] red = {"紅色玫瑰:300", "紅色鬱金香:700", "紅色百合:900"};
        assertFalse(show(choice, row(3, false, red)));
        assertEquals(new Point(288, 499), touched());
        // The game did not select it: after six checks the run pauses and gives the tap up.
        for (int frame = 0; frame < BottleChoice.VERIFY; frame++) show(choice, row(3, false, red));
        assertEquals("看不清花瓶，確認後按繼續", PlainStatus.of(AssistantService.status.split("\n")[0]));
        service.resumeRun();
        assertFalse(show(choice, row(3, false, red)));
        assertEquals(2, gestures());
        assertTrue(show(choice, row(3, true, red)));

        // Colour-only without colours has nothing to search: the plain list, in list order.
        new FlowerPreferences(List.of(new FlowerPreferences.Rule("", List.of())), true, List.of())
                .save(service, FlowerPreferences.CONTINUOUS);
        choice.reset();
        String[] mixed = {"紅色玫瑰:300", "白色百合:650", "藍色鬱金香:900"};
        assertFalse(show(choice, row(0, false, mixed)));
        assertEquals("白色百合", service.pendingBottle);
        assertEquals(new Point(288, 499), touched());
        assertTrue(show(choice, row(0, true, mixed)));
    }

    @Test
    public void aListWithoutAnEligibleBottleEndsWithTheAppsMessage() {
        BottleChoice choice = run(RunConfig.continuous(500), FlowerPreferences.CONTINUOUS,
                new FlowerPreferences(List.of(new FlowerPreferences.Rule("", List.of())), true,
                        List.of(3)));
        Screen shortRed = row(3, false, "紅色玫瑰:300", "紅色鬱金香:200", "紅色百合:100");
        // The scan swipes down to the still end, then up to the other one, then gives up.
        for (int frame = 0; frame < 12 && !service.paused; frame++) show(choice, shortRed);
        assertTrue(service.paused);
        assertTrue(AssistantService.status, AssistantService.status.startsWith(
                "持續種花已停止：所有設定的花種／顏色都不足 500 片（"));
        assertEquals("花瓣都不夠了", PlainStatus.of(AssistantService.status.split("\n")[0]));
        // The next choice skips the remembered red list, so the service rechecks it once.
        service.resumeRun();
        choice.reset();
        show(choice, shortRed);
        assertFalse(service.paused);
        assertNull(service.flowerSearch);
        show(choice, shortRed);
        assertEquals("只按顏色：紅色 · 第 1/1 色", service.flowerSearch.label());

        service.end("測試結束");
        choice = run(new RunConfig("舊時區", "新時區", 500, 60, 1, 5), FlowerPreferences.SECRET,
                new FlowerPreferences(List.of(new FlowerPreferences.Rule("", List.of())), true,
                        List.of()));
        Screen shortList = row(0, false, "紅色玫瑰:300", "白色百合:200", "藍色鬱金香:100");
        for (int frame = 0; frame < 8 && !service.paused; frame++) show(choice, shortList);
        assertTrue(service.paused);
        assertTrue(AssistantService.status, AssistantService.status.startsWith("沒有符合門檻的花瓣"));
    }

    /**
     * A stopped inventory page of badge rows (top y, three counts each; null is unread) as the
     * capsule reader leaves it.
     */
    static VisionAdapter.Result page(long stamp, int top, Integer[]... rows) {
        VisionAdapter.Result result = new VisionAdapter.Result();
        result.panel = new CoinVision.Read();
        result.panel.viewport = new Rect(GAME);
        result.panel.frame.stamp = stamp;
        result.panel.frame.stopped = true;
        result.inventoryVisible = true;
        for (int row = 0; row < rows.length; row++)
            for (int column = 0; column < 3; column++) {
                int x = 90 + 180 * column, y = top + 200 * row;
                VisionAdapter.Bottle bottle = new VisionAdapter.Bottle("花" + row + column,
                        rows[row][column], new Point(x, y - 60), new Rect(x - 50, y + 40, x + 50, y + 70));
                bottle.badge = new Point(x, y);
                result.bottles.add(bottle);
            }
        return result;
    }

    @Test
    public void aScrolledPageKeepsTheFullyReadRowsAboveTheFirstIncompleteOne() {
        Integer[][] earlier = {{101, 102, 103}, {104, 105, 106}, {107, 108, 109}, {110, 111, 112}};
        PetalScrollEvidence evidence = new PetalScrollEvidence(page(1000, 100, earlier), 500);
        // Scrolled up one row: the rows seen before, then a new row with one unread count.
        VisionAdapter.Result next = page(2000, 100, earlier[1], earlier[2], earlier[3],
                new Integer[]{600, null, 700});
        next.petalRevealTop = true;
        assertTrue(evidence.continuePage(next, 500));
        assertEquals(9, next.bottles.size());
        assertFalse(next.signature.contains("null"));

        // A bottle without a label has no row and stays out of the kept rows.
        next = page(2000, 100, earlier[1], earlier[2], earlier[3]);
        next.petalRevealTop = true;
        next.bottles.get(0).label = null;
        assertTrue(evidence.continuePage(next, 500));
        assertEquals(6, next.bottles.size());
    }
}

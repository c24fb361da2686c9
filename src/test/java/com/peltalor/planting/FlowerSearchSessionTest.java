package com.peltalor.planting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlowerSearchSessionTest {
    static final Rect VIEW = new Rect(0, 0, 1080, 1920);

    static FlowerSearchSession begin(FlowerPreferences preferences) {
        return new FlowerSearchMemory().begin(null, preferences, 500);
    }

    /** A search-result bottle as SearchInventoryReader builds it, badge under the label. */
    static VisionAdapter.Bottle bottle(String name, Integer count, int x, int y, int glyphs) {
        VisionAdapter.Bottle bottle = new VisionAdapter.Bottle(name, count,
                new Point(x, y - 77), new Rect(x - 100, y - 20, x + 100, y + 20));
        bottle.numberRegion = new Rect(x - 60, y + 40, x + 60, y + 100);
        bottle.badge = new Point(x, y + 70);
        bottle.numberGlyphs = glyphs;
        return bottle;
    }

    static FlowerSearchVision.Read search(int colour, String query) {
        FlowerSearchVision.Read search = new FlowerSearchVision.Read();
        search.colourKnown = true;
        search.selectedColour = colour;
        search.field = new Rect(38, 500, 1037, 590);
        search.query = query;
        search.empty = query.isEmpty();
        search.queryKnown = true;
        search.contentTop = 700;
        return search;
    }

    @Test
    public void walksRulesThenFallbackColoursThenWholeList() {
        FlowerSearchSession session = begin(new FlowerPreferences(List.of(
                new FlowerPreferences.Rule("鬱金香", List.of(3, 1)),
                new FlowerPreferences.Rule("", List.of()),
                new FlowerPreferences.Rule("玫瑰", List.of())),
                false, List.of(2, 3, 4), List.of(4)));
        assertEquals("搜尋第 1 組：鬱金香／紅色 · 第 1/2 色", session.label());
        assertEquals("選顏色：紅色", PlainStatus.of(session.label() + " · 設定遊戲顏色篩選"));
        assertEquals("搜尋「鬱金香」", PlainStatus.of(session.label() + " · 輸入搜尋條件"));
        session.pendingCount = 800;
        session.next();
        // The same query in another colour keeps the typed field.
        assertEquals(1, session.desiredColour());
        assertFalse(session.clearForNext);
        assertNull(session.pendingCount);
        session.next();
        assertEquals("搜尋第 3 組：玫瑰／不限色 · 第 1/1 色", session.label());
        assertTrue(session.clearForNext);
        session.next();
        assertEquals("備援顏色：藍色 · 第 1/1 色", session.label());
        assertTrue(session.isColourScan() && session.physicalScan() && session.clearForNext);
        // Fallback colours end the walk: ColourScan pauses instead of scanning the whole list.
        assertTrue(session.coloursExhausted());
        session.next();
        assertNull(session.rule());

        // Without fallback colours the whole list follows the last rule.
        session = begin(new FlowerPreferences(List.of(
                new FlowerPreferences.Rule("玫瑰", List.of(3)))));
        assertFalse(session.coloursExhausted());
        session.next();
        assertEquals("全部花種", session.label());
        assertTrue(session.rule() == null && session.physicalScan() && session.coloursExhausted());
        assertEquals(0, session.desiredColour());

        // Colour-only with no colour has nothing to search.
        assertNull(begin(new FlowerPreferences(List.of(new FlowerPreferences.Rule("", List.of())),
                true, List.of())));
    }

    @Test
    public void candidateSkipsShortBottlesAndStopsAtAnUnreadCount() {
        FlowerSearchSession session = begin(new FlowerPreferences(List.of(
                new FlowerPreferences.Rule("鬱金香", List.of()))));
        VisionAdapter.Result result = new VisionAdapter.Result();
        VisionAdapter.Bottle under = bottle("紅色鬱金香", 120, 200, 800, 3);
        VisionAdapter.Bottle shortBadge = bottle("白色鬱金香", null, 540, 800, 2);
        VisionAdapter.Bottle other = bottle("藍色玫瑰", 900, 880, 800, 3);
        VisionAdapter.Bottle wanted = bottle("黃色鬱金香", 800, 200, 1100, 3);
        result.bottles.addAll(List.of(under, shortBadge, other, wanted));
        result.visibleBottles.addAll(result.bottles);
        assertSame(wanted, session.candidate(result, 500));
        // Three unread glyphs may hold 500 or more, so nothing after them is chosen.
        shortBadge.numberGlyphs = 3;
        assertNull(session.candidate(result, 500));
        result.panel = new CoinVision.Read();
        result.panel.viewport = VIEW;
        assertTrue(session.earlierUnreadInRow(result, other, 500));
    }

    @Test
    public void queryMatchesTheColourFilterAndTheTypedQuery() {
        FlowerSearchSession named = begin(new FlowerPreferences(List.of(
                new FlowerPreferences.Rule("鬱金香", List.of(3)))));
        assertTrue(named.queryMatches(search(3, "鬱金香")));
        assertFalse(named.queryMatches(search(0, "鬱金香")));
        assertFalse(named.queryMatches(search(3, "玫瑰")));
        assertFalse(named.queryMatches(search(3, "")));
        assertFalse(named.queryMatches(null));
        FlowerSearchSession colour = begin(new FlowerPreferences(List.of(
                new FlowerPreferences.Rule("", List.of())), true, List.of(2)));
        FlowerSearchVision.Read closed = search(2, "");
        closed.field = null;
        assertTrue(colour.queryMatches(closed));
        assertFalse(colour.queryMatches(search(2, "鬱金香")));
    }

    /** A stopped planting panel showing the red 鬱金香 results. */
    static VisionAdapter.Result searching() {
        VisionAdapter.Result result = new VisionAdapter.Result();
        result.panel = new CoinVision.Read();
        result.panel.viewport = new Rect(VIEW);
        result.panel.control = new Point(420, 300);
        result.panel.frame.panel = true;
        result.panel.frame.stopped = true;
        result.search = search(3, "鬱金香");
        result.searchMode = true;
        return result;
    }

    @Test
    public void selectionEvidenceAcceptsThePendingBottleOnly() {
        FlowerSearchSession session = begin(new FlowerPreferences(List.of(
                new FlowerPreferences.Rule("鬱金香", List.of(3)))));
        VisionAdapter.Result result = searching();
        VisionAdapter.Bottle tapped = bottle("紅色鬱金香", 800, 200, 1000, 3);
        VisionAdapter.Bottle neighbour = bottle("紅色鬱金香", 800, 540, 1000, 3);
        result.visibleBottles = new ArrayList<>(List.of(tapped, neighbour));
        // What the service records at the tap.
        session.pendingName = tapped.name;
        session.pendingCount = tapped.count;
        session.pendingBadge = new Point(tapped.badge);
        session.pendingRegion = new Rect(tapped.numberRegion);
        session.pendingLabel = new Rect(tapped.label);
        session.pendingField = new Rect(result.search.field);
        session.pendingViewport = new Rect(VIEW);

        tapped.selected = tapped.selectedEdge = true;
        assertNull(SelectedBottleEvidence.problem(session, result));
        assertSame(tapped, session.pendingIn(result));

        tapped.selected = tapped.selectedEdge = false;
        neighbour.selected = neighbour.selectedEdge = true;
        assertEquals("當張搜尋字形與實體結果尚未一致", SelectedBottleEvidence.problem(session, result));
        session.filteredResults.wordMatches.add(neighbour);
        assertEquals("當張瓶位與選前不同", SelectedBottleEvidence.problem(session, result));
    }

    @Test
    public void revealDragsOnABlankSpotPastABottleWithoutALabel() {
        FlowerSearchSession session = begin(new FlowerPreferences(List.of(
                new FlowerPreferences.Rule("鬱金香", List.of(3)))));
        VisionAdapter.Result result = searching();
        VisionAdapter.Bottle cut = bottle("紅色鬱", null, 200, 1800, 0);
        cut.nameKnown = false;
        VisionAdapter.Bottle unlabelled = bottle("紅色鬱金香", 800, 540, 1000, 3);
        unlabelled.label = null;
        result.visibleBottles = new ArrayList<>(List.of(unlabelled, cut));
        Bitmap shot = Bitmap.createBitmap(VIEW.width(), VIEW.height(), Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.rgb(232, 232, 232));
        SearchResultReveal reveal = SearchResultReveal.find(shot, result, session, 500);
        assertEquals("底部花瓶花名未讀完整", reveal.reason);
        assertEquals(new Point(864, 1690), reveal.from);
    }
}

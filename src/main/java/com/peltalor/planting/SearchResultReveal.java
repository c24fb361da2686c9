package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

/**
 * Decides whether the search results need a scroll to bring a bottle up from the bottom edge, and
 * picks a blank spot to drag on. Returns null when any screen condition fails, no reason is found,
 * or no blank spot exists.
 */
final class SearchResultReveal {
    /**
     * Two reveal attempts are allowed when no name is pending; with a pending name only one is
     * allowed.
     */
    static final int MAX_ATTEMPTS = 2;

    final VisionAdapter.Result frame;
    final Point from;
    final Point to;
    final String reason;

    private SearchResultReveal(VisionAdapter.Result frame, Point from, Point to, String reason) {
        this.frame = frame;
        this.from = from;
        this.to = to;
        this.reason = reason;
    }

    static int limit(FlowerSearchSession session) {
        return session.pendingName.isEmpty() ? MAX_ATTEMPTS : 1;
    }

    static SearchResultReveal find(Bitmap shot, VisionAdapter.Result frame, FlowerSearchSession session, int minimum) {
        Rect view = frame.panel.viewport;
        if (session.revealAttempts >= limit(session) || session.rule() == null
                || session.clearForNext || !session.queryMatches(frame.search)
                || !frame.searchMode || !frame.panel.frame.stopped || frame.panel.frame.planting
                || frame.panel.control == null || frame.popup.card != null
                || frame.rewardConfirmation.present || frame.rewardCollection
                || frame.rewardSelection || frame.speedWarning.present) {
            return null;
        }
        VisionAdapter.Bottle pending = session.pendingIn(frame);
        // With no pending bottle, a ready session that already has a candidate needs no reveal.
        if (pending == null && session.ready && session.candidate(frame, minimum) != null) return null;
        // "Near the bottom" means the label's bottom lies in the lowest 10% of the viewport. For
        // example, a viewport 1000 px tall ending at y=1000 gives a cutoff of y=900.
        String reason = pending != null && pending.label != null && pending.label.bottom
                > view.bottom - view.height() * 0.10f ? "待確認瓶的花名靠近底部／返回鈕" : null;
        if (reason == null) for (VisionAdapter.Bottle bottle : frame.evidenceBottles()) {
            if (bottle.label == null || bottle.label.bottom
                    <= view.bottom - view.height() * 0.10f) continue;
            if (!bottle.nameKnown) {
                reason = "底部花瓶花名未讀完整";
                break;
            }
            if (!session.accepts(bottle, frame)) continue;
            if (bottle.count == null) {
                reason = "符合花種的底部花瓶片數未讀：" + bottle.name;
                break;
            }
            if (new PetalPolicy(minimum).eligible(bottle.count)) {
                reason = "符合門檻的花名靠近底部／返回鈕：" + bottle.name;
                break;
            }
        }
        // As a last resort, a petal badge that sits in no bottle's number region suggests a name
        // was missed.
        if (reason == null && frame.searchUnread && unmappedLowCapsule(shot, frame)) {
            reason = "底部有花瓣數字徽章，但花名漏讀";
        }
        if (reason == null) return null;
        // Spots are tried in this order, lower height first; the first blank one wins. The drag
        // spans 10% of the viewport height.
        float[] rights = {0.80f, 0.50f, 0.65f, 0.35f, 0.93f};
        for (float right : rights) {
            for (float down : new float[]{0.88f, 0.83f}) {
                Point from = new Point(view.left + Math.round(view.width() * right),
                        view.top + Math.round(view.height() * down));
                Point to = new Point(from.x, from.y - Math.round(view.height() * 0.10f));
                if (blank(shot, frame, from, to)) {
                    return new SearchResultReveal(frame, from, to, reason);
                }
            }
        }
        return null;
    }

    static boolean blank(Bitmap shot, VisionAdapter.Result frame, Point from, Point to) {
        Rect view = frame.panel.viewport;
        // The radius is at least 3 px. For example, a width of 1080 gives round(15.12) = 15.
        int radius = Math.max(3, Math.round(view.width() * 0.014f));
        Rect probe = new Rect(from.x - radius, to.y - radius, from.x + radius + 1, from.y + radius + 1);
        // Rejects a probe that leaves the viewport, comes within 2.5% of the height below the
        // search content top, or enters the rightmost 4%.
        if (!view.contains(probe) || probe.top < frame.search.contentTop + view.height() * 0.025f
                || probe.right > view.right - view.width() * 0.04f) return false;
        for (Rect announcement : frame.blockedAnnouncements) {
            if (Rect.intersects(probe, announcement)) return false;
        }
        for (VisionAdapter.Bottle bottle : frame.evidenceBottles()) {
            if (bottle.label == null) continue;
            // Each bottle reserves 14.5% of the width on either side of its label centre, from 18%
            // of the height above the label to 4% below it.
            Rect exclusion = new Rect(bottle.label.centerX() - Math.round(view.width() * 0.145f),
                    bottle.label.top - Math.round(view.height() * 0.18f),
                    bottle.label.centerX() + Math.round(view.width() * 0.145f),
                    bottle.label.bottom + Math.round(view.height() * 0.04f));
            if (Rect.intersects(exclusion, probe)) return false;
        }
        // Samples are taken every width/220 px, at least 1. Every sample must be a light grey,
        // with all channels at 215 or more and a spread of no more than 40.
        for (int y = probe.top; y < probe.bottom; y += Math.max(1, view.width() / 220)) {
            for (int x = probe.left; x < probe.right; x += Math.max(1, view.width() / 220)) {
                int color = shot.getPixel(x, y);
                int top = Math.max(Color.red(color), Math.max(Color.green(color), Color.blue(color)));
                int bottom = Math.min(Color.red(color), Math.min(Color.green(color), Color.blue(color)));
                if (bottom < 215 || top - bottom > 40) return false;
            }
        }
        return true;
    }

    private static boolean unmappedLowCapsule(Bitmap shot, VisionAdapter.Result frame) {
        Rect view = frame.panel.viewport;
        for (Rect capsule : PetalCapsuleReader.ink(shot, view,
                Math.max(frame.search.contentTop, view.bottom - Math.round(view.height() * 0.17f)))) {
            // Only capsules centred in the lowest 16% are kept, and only if they stay clear of the
            // last max(2, 0.4% of height) pixels.
            if (capsule.centerY() < view.bottom - view.height() * 0.16f
                    || capsule.bottom > view.bottom - Math.max(2, Math.round(view.height() * 0.004f))) continue;
            boolean mapped = false;
            for (VisionAdapter.Bottle bottle : frame.evidenceBottles()) {
                if (bottle.numberRegion != null && bottle.numberRegion.contains(capsule)) {
                    mapped = true;
                    break;
                }
            }
            if (mapped) continue;
            // Anchor the inspected icon to the grid column the capsule sits in.
            int slot = (capsule.centerX() - view.left) * 3 / view.width();
            int icon = view.left + Math.round(view.width() * (0.193f + 0.305f * slot));
            int matches = 0;
            for (float dx : new float[]{-0.06f, -0.03f, 0f, 0.03f, 0.06f}) {
                for (float dy : new float[]{-0.02f, -0.04f, -0.06f, -0.08f}) {
                    int x = icon + Math.round(view.width() * dx);
                    // The vertical offsets scale with the width and sample only above the capsule.
                    int y = capsule.centerY() + Math.round(view.width() * dy);
                    if (!view.contains(x, y)) continue;
                    int color = shot.getPixel(x, y);
                    if (Color.red(color) > 100 && Color.red(color) - Color.blue(color) > 35
                            && Color.green(color) > 55) {
                        matches++;
                    }
                }
            }
            // At least 4 of the 20 samples must be warm-toned, and the capsule must sit on a white
            // badge.
            if (matches >= 4 && PetalSlotReader.onWhiteBadge(shot, view, capsule)) return true;
        }
        return false;
    }
}

package com.peltalor.planting;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

/**
 * Per-field state for entering the query. It steps through tap, paste, set-text, long-press menu,
 * game menu, system menu, input connection, then the helper keyboard. Each flag lets its method
 * run once until reset.
 */
final class SearchTextInput {
    Rect focusedField;
    boolean imeSubmitted;
    boolean imeRequested;
    boolean accessibilityTried;
    boolean menuClicked;
    boolean longPressed;
    boolean setText;
    boolean pasted;
    long observedStamp;
    long submittedAt;
    long imeAt;
    int emptyAfterSubmit;

    /**
     * Clears every flag so the whole sequence starts over.
     */
    void reset() {
        focusedField = null;
        imeSubmitted = imeRequested = accessibilityTried = menuClicked
                = longPressed = setText = pasted = false;
        observedStamp = submittedAt = imeAt = 0L;
        emptyAfterSubmit = 0;
    }

    void log(AssistantService service, String message) {
        AssistantService.log(service, "搜尋輸入／" + message);
    }

    /**
     * True only means the clip was set; the paste itself is not assumed.
     */
    boolean copy(AssistantService service, String query) {
        try {
            ClipboardManager manager = service.getSystemService(ClipboardManager.class);
            if (manager == null) return false;
            manager.setPrimaryClip(ClipData.newPlainText("種花搜尋", query));
            log(service, "已複製設定關鍵字=" + query + "；尚未認定貼入");
            return true;
        } catch (RuntimeException error) {
            log(service, "複製失敗=" + error.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * This also stamps lastAction, so attempt waits at least 1800 ms before its next step.
     */
    void submitted(AssistantService service, String action) {
        service.lastAction = submittedAt = SystemClock.elapsedRealtime();
        emptyAfterSubmit = 0;
        observedStamp = 0L;
        log(service, action + "已送出；等待搜尋框實際文字，不以鍵盤顯示或動作接受當作成功");
    }

    String describe(AcUi.Node node) {
        if (node == null) return "無可用文字欄";
        return "文字欄=" + node.source.getClassName()
                + "，焦點=" + node.source.isFocused()
                + "，可見=" + node.source.isVisibleToUser()
                + "，位置=" + node.bounds
                + "，動作=" + node.source.getActions();
    }

    /**
     * The field matches when every edge is within max(3, width/100) px. For example, a width of
     * 1080 gives a tolerance of 10 px.
     */
    boolean ownsField(Rect field, Rect view) {
        if (focusedField == null) return false;
        int tolerance = Math.max(3, view.width() / 100);
        return Math.abs(focusedField.left - field.left) <= tolerance
                && Math.abs(focusedField.top - field.top) <= tolerance
                && Math.abs(focusedField.right - field.right) <= tolerance
                && Math.abs(focusedField.bottom - field.bottom) <= tolerance;
    }

    void attempt(AssistantService service, AcUi ui, String query, Rect field,
            Rect viewport, long stamp) {
        if (!SearchControlGuard.fresh(service, stamp, viewport)) return;
        long now = SystemClock.elapsedRealtime();
        if (now - service.lastAction < 1800L) return;

        // After a submission, move on to the next input method only once two newer frames
        // stay empty and enough time has passed.
        if (submittedAt > 0L) {
            // Only frames newer than the last one counted advance the count, so a repeated frame
            // is not counted twice.
            if (stamp <= observedStamp) return;
            observedStamp = stamp;
            emptyAfterSubmit++;
            if (emptyAfterSubmit >= 2 && now - submittedAt >= 3500L) {
                log(service, "送出後兩張新畫面仍空白，改用下一種輸入方式");
                submittedAt = 0L;
            } else {
                service.setStatus("搜尋文字已送出，等待新畫面確認");
                return;
            }
        }

        // The tap lands a third of the way in from the left edge, at the vertical centre.
        Point tapPoint = new Point(field.left + field.width() / 3, field.centerY());
        // Only the vertical centre is compared here, with the same tolerance as ownsField.
        boolean sameField = focusedField != null && Math.abs(focusedField.centerY() - field.centerY())
                <= Math.max(3, viewport.width() / 100);
        // The first call on a field only taps it. focusedField is recorded only if the tap was
        // sent, so a failed tap is retried.
        if (!sameField) {
            if (service.tapFresh(tapPoint, viewport, stamp)) {
                focusedField = new Rect(field);
                boolean systemIme = false;
                for (AccessibilityWindowInfo window : service.getWindows()) {
                    systemIme |= window.getType() == AccessibilityWindowInfo.TYPE_INPUT_METHOD;
                }
                log(service, "已送出搜尋框點擊，等待取得焦點，位置=" + tapPoint
                        + "，畫面=" + stamp + "，辨識耗時="
                        + (now - stamp) + "ms，螢幕鍵盤視窗=" + systemIme
                        + "，實體鍵盤配置=" + service.getResources().getConfiguration().keyboard
                        + "；不要求螢幕鍵盤顯示");
            }
            return;
        }

        AcUi.Node exact = ui.focusedSearchInput(field);
        log(service, describe(exact));
        if (!SearchControlGuard.fresh(service, stamp, viewport)) return;
        // The flag is set before trying, so paste is attempted once. It is used only when the
        // field is empty.
        if (!pasted && exact != null) {
            pasted = true;
            if (exact != null && (exact.source.getText() == null
                    || exact.source.getText().length() == 0) && copy(service, query)) {
                try {
                    // A stale frame abandons the paste for good because the flag is already set.
                    if (!service.freshGesture(stamp)) return;
                    boolean ok = exact.source.performAction(AccessibilityNodeInfo.ACTION_PASTE);
                    log(service, "文字欄貼上接受=" + ok);
                    if (ok) {
                        submitted(service, "設定文字貼上");
                        return;
                    }
                } catch (RuntimeException error) {
                    log(service, "文字欄貼上失敗=" + error.getClass().getSimpleName());
                }
            }
        }
        // Freshness is rechecked between steps so no action uses a frame that has gone stale.
        if (!SearchControlGuard.fresh(service, stamp, viewport)) return;
        if (!setText && exact != null) {
            setText = true;
            if (exact != null) try {
                Bundle arguments = new Bundle();
                arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, query);
                boolean ok = exact.source.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
                log(service, "文字欄直接填入接受=" + ok);
                if (ok) {
                    submitted(service, "文字欄直接填入");
                    return;
                }
            } catch (RuntimeException error) {
                log(service, "文字欄填入失敗=" + error.getClass().getSimpleName());
            }
        }
        if (!SearchControlGuard.fresh(service, stamp, viewport)) return;

        // longPressed is set only when the gesture was sent; either way this call ends here.
        if (!longPressed) {
            // Long-press the field to bring up its paste menu; the paste itself is not assumed.
            if (service.pasteSearchQuery(query, tapPoint, viewport, stamp)) {
                longPressed = true;
                log(service, "已複製，搜尋框長按手勢已送出，等待貼上選單；未認定貼入");
            }
            return;
        }
        // The game's own menu labels are tried before the system menu. menuClicked then blocks
        // both.
        if (!menuClicked && (ui.click("貼上") || ui.click("粘贴")
                || ui.click("貼上文字") || ui.click("Paste"))) {
            menuClicked = true;
            submitted(service, "遊戲貼上選單");
            return;
        }
        // Look for a paste command near the field in the "android" package.
        try (AcUi systemUi = new AcUi(service, "android")) {
            for (String label : new String[]{"貼上", "粘贴", "Paste"}) {
                AcUi.Node command = systemUi.command(label);
                if (command == null) continue;
                Rect nearby = new Rect(field);
                // The negative inset grows the area by four field heights above and below.
                nearby.inset(0, -field.height() * 4);
                if (Rect.intersects(nearby, command.bounds) && viewport.contains(command.bounds)) {
                    if (!SearchControlGuard.fresh(service, stamp, viewport)) return;
                    if (!menuClicked && command.click()) {
                        menuClicked = true;
                        submitted(service, "系統搜尋框貼上選單");
                        return;
                    }
                }
            }
        }
        if (!SearchControlGuard.fresh(service, stamp, viewport)) return;
        if (!accessibilityTried) {
            accessibilityTried = true;
            try {
                if (SearchInputConnection.accessibility(service, query)) {
                    submitted(service, "系統輸入連線");
                    return;
                }
            } catch (RuntimeException error) {
                log(service, "系統輸入連線失敗=" + error.getClass().getSimpleName());
            }
        }
        // Without the helper keyboard enabled, the run pauses for the user.
        if (!SearchInputMethod.enabled(service)) {
            log(service, "貼上／直接填入皆未確認；Android=" + Build.VERSION.SDK_INT + "，搜尋輸入助手未啟用");
            service.pause("搜尋框仍空白。請在選花設定 → 搜尋輸入相容，啟用「種花搜尋輸入助手」後繼續；也可手動貼入「" + query + "」後繼續");
            return;
        }
        if (!imeRequested) {
            try {
                if (SearchInputMethod.acquire(service)) {
                    imeRequested = true;
                    imeAt = now;
                    log(service, "暫用搜尋輸入助手，等待遊戲輸入連線；完成後切回原鍵盤");
                }
            } catch (RuntimeException error) {
                log(service, "切換搜尋输入助手失敗=" + error.getClass().getSimpleName());
            }
            // If acquiring the helper failed, the run pauses instead of retrying.
            if (!imeRequested) {
                service.pause("無法啟用搜尋輸入連線，請在搜尋輸入相容檢查鍵盤設定後繼續");
            }
            return;
        }
        if (!imeSubmitted) {
            try {
                if (SearchInputMethod.submit(service, query)) {
                    imeSubmitted = true;
                    submitted(service, "搜尋輸入助手");
                    return;
                }
            } catch (RuntimeException error) {
                log(service, "搜尋輸入助手送出失敗=" + error.getClass().getSimpleName());
            }
        }
        // The run pauses once the helper has submitted and the empty-frame wait has run out, or 8
        // s after switching if nothing was submitted.
        if (imeSubmitted || now - imeAt > 8_000L) {
            service.pause("搜尋文字仍未在畫面確認：" + query + "；輸入方式已記入日誌，可手動貼入後繼續");
        }
    }
}

package com.peltalor.planting;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Snapshot of one package's accessibility tree. Every AccessibilityNodeInfo held in nodes, inputs
 * and roots is owned here and released by close(), so use it in try-with-resources and keep no
 * Node after closing.
 */
final class AcUi implements AutoCloseable {
    /**
     * These are matched as whole command labels; forceStopDialog uses its own substring checks
     * instead.
     */
    static final String[] STOP_LABELS = {"強制停止", "強制停止應用程式", "Force stop", "結束執行", "结束运行", "強行停止", "强行停止"};
    final List<Node> nodes = new ArrayList<>();
    final List<Node> inputs = new ArrayList<>();
    final List<AccessibilityNodeInfo> roots = new ArrayList<>();

    AcUi(AccessibilityService service, String packageName) {
        // For this single package only application windows are read, so other window types of the
        // same package are skipped.
        boolean strictPikmin = "com.nianticlabs.pikmin".equals(packageName);
        for (AccessibilityWindowInfo window : service.getWindows()) {
            if (strictPikmin && window.getType() != AccessibilityWindowInfo.TYPE_APPLICATION) continue;
            AccessibilityNodeInfo root = window.getRoot();
            if (root == null) continue;
            // String.valueOf turns a null package name into "null", which never matches, so such a
            // root is recycled.
            if (packageName.contentEquals(String.valueOf(root.getPackageName()))) {
                roots.add(root);
                collect(root);
            } else {
                root.recycle();
            }
        }
        // Fall back to the active window root when no window of the package was found.
        if (roots.isEmpty()) {
            AccessibilityNodeInfo root = service.getRootInActiveWindow();
            if (root != null) {
                if (packageName.contentEquals(String.valueOf(root.getPackageName()))) {
                    roots.add(root);
                    collect(root);
                } else {
                    root.recycle();
                }
            }
        }
    }

    /**
     * A node can be listed twice: once under its text and once under a differing description. Each
     * entry holds its own obtained copy.
     */
    private void collect(AccessibilityNodeInfo node) {
        // Editors are kept even when they are not visible to the user.
        if (node.isEditable()) {
            inputs.add(new Node(AccessibilityNodeInfo.obtain(node), ""));
        }
        if (node.isVisibleToUser()) {
            String text = RoutePolicy.normalized(node.getText() == null ? "" : node.getText().toString());
            String description = RoutePolicy.normalized(
                node.getContentDescription() == null ? "" : node.getContentDescription().toString());
            if (!text.isEmpty()) {
                nodes.add(new Node(AccessibilityNodeInfo.obtain(node), text));
            }
            if (!description.isEmpty() && !description.equals(text)) {
                nodes.add(new Node(AccessibilityNodeInfo.obtain(node), description));
            }
            // An unlabeled visible editor is still listed.
            if (node.isEditable() && text.isEmpty() && description.isEmpty()) {
                nodes.add(new Node(AccessibilityNodeInfo.obtain(node), ""));
            }
        }
        // getChild returns a fresh instance and collect stores only copies, so the child is
        // recycled right after recursion.
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null) {
                collect(child);
                child.recycle();
            }
        }
    }

    /**
     * Returns null both when nothing matches and when matches sit at different screen bounds.
     * Entries with equal bounds, such as the text and description of one view, count as one.
     */
    Node unique(String text) {
        Node found = null;
        for (Node node : nodes) {
            if (node.text.equals(text)) {
                if (found != null && !found.bounds.equals(node.bounds)) return null;
                found = node;
            }
        }
        return found;
    }

    boolean has(String text) {
        return unique(text) != null;
    }

    /**
     * Counts distinct screen places, so a view listed under both text and description counts once.
     */
    int count(String text) {
        HashSet<Rect> places = new HashSet<>();
        for (Node node : nodes) if (node.text.equals(text)) places.add(node.bounds);
        return places.size();
    }

    boolean contains(String text) {
        for (Node node : nodes) if (node.text.contains(text)) return true;
        return false;
    }

    /**
     * Returns the "later" button only while an update notice and an update-now button are both
     * shown.
     */
    Node updateLater() {
        if (contains("有新版本") && hasCommand("立即更新")) return command("稍後");
        return null;
    }

    private boolean commandMatches(Node node, String text) {
        if (node.text.equals(text)) return true;
        // Buttons may prefix their label with an object replacement character.
        return "android.widget.Button".contentEquals(String.valueOf(node.source.getClassName()))
            && node.text.startsWith("\uFFFC")
            && RoutePolicy.normalized(node.text.substring(1)).equals(text);
    }

    /**
     * Like unique, but matches that resolve to the same clickable ancestor are not treated as
     * ambiguous.
     */
    Node command(String text) {
        Node found = null;
        for (Node node : nodes) if (commandMatches(node, text)) {
            if (found != null && !found.bounds.equals(node.bounds) && !found.sameClickTarget(node)) return null;
            found = node;
        }
        return found;
    }

    boolean hasCommand(String text) {
        for (Node node : nodes) if (commandMatches(node, text)) return true;
        return false;
    }

    boolean click(String text) {
        Node node = command(text);
        return node != null && node.click();
    }

    /**
     * A label counts only if it has an enabled clickable ancestor. Two distinct matching nodes
     * with different click targets give null.
     */
    Node forceStopButton() {
        Node found = null;
        for (Node node : nodes) {
            boolean command = false;
            for (String label : STOP_LABELS) command |= commandMatches(node, label);
            if (!command) continue;
            AccessibilityNodeInfo clickable = node.clickTarget();
            if (clickable == null) continue;
            // Only the existence of a target matters here; click() resolves it again.
            clickable.recycle();
            if (found != null && !found.source.equals(node.source)
                && !found.sameClickTarget(node)) return null;
            found = node;
        }
        return found;
    }

    boolean clickForceStop() {
        Node button = forceStopButton();
        return button != null && button.click();
    }

    boolean present() {
        return !roots.isEmpty();
    }

    /**
     * Labels are joined with a full-width bar. The check runs after appending, so the result can
     * exceed 200 characters by one label. An empty screen gives a placeholder.
     */
    String summary() {
        StringBuilder result = new StringBuilder();
        for (Node node : nodes) {
            if (node.text.isEmpty()) continue;
            if (result.length() > 0) result.append('｜');
            result.append(node.text);
            if (result.length() > 200) break;
        }
        return result.length() == 0 ? "（讀不到字）" : result.toString();
    }

    boolean confirmForceStop() {
        // Short-circuit order prefers a confirm button. The stop button is clicked only when no
        // confirm label is found.
        return click("確定") || click("確認") || click("OK") || clickForceStop();
    }

    boolean forceStopDialog() {
        boolean warning = contains("強制停止") || contains("Force stop") || contains("force stop")
            || contains("結束執行") || contains("结束运行") || contains("強行停止") || contains("强行停止");
        // A stop dialog needs warning text, a cancel button and a confirm or stop button, all at
        // once.
        return warning && (command("取消") != null || command("Cancel") != null)
            && (command("確定") != null || command("確認") != null || command("OK") != null
                || forceStopButton() != null);
    }

    boolean appInfoPage() {
        return has("應用程式資訊") || has("應用程式信息") || has("应用信息") || has("应用详情") || has("App info")
            // Otherwise require storage, uninstall and clear-data labels together with a stop button.
            || (has("儲存佔用") && has("解除安裝") && has("清除資料") && forceStopButton() != null);
    }

    boolean openRouteTab() {
        if (!contains("FreeWay 資料夾")) return false;
        // The route tab label may carry a leading glyph and a count badge.
        Node found = null;
        // Matches, for example, "路線", "⌁ 路線" and "路線 (12)".
        for (Node node : nodes) if (node.text.matches("(?:⌁\\s*)?路線(?:\\s*\\([0-9]+\\))?")) {
            if (found != null && !found.bounds.equals(node.bounds)) return false;
            found = node;
        }
        return found != null && found.click();
    }

    Node routeStart(String routeName) {
        Node label = unique(routeName);
        if (label == null) return null;
        // Reject adjacent start-like glyphs instead of guessing which row owns this route.
        Node start = null;
        for (Node node : nodes) {
            if (!(node.text.equals("開始") || node.text.equals("▶"))) continue;
            // A start button must lie right of the label, with its center from the label's top
            // down to max(100, 4 × label height) px. A 40 px label gives a 160 px band.
            if (node.bounds.left < label.bounds.right || node.bounds.centerY() < label.bounds.top
                || node.bounds.centerY() > label.bounds.top + Math.max(100, label.bounds.height() * 4)) continue;
            if (start != null && !start.bounds.equals(node.bounds)) return null;
            start = node;
        }
        return start;
    }

    /**
     * Only one distinct enabled editor may intersect the region; two or more give null.
     */
    Node searchEditor(Rect searchRegion) {
        Node editor = null;
        for (Node node : nodes) {
            if (!(node.source.isEditable() && node.source.isEnabled())) continue;
            if (!Rect.intersects(searchRegion, node.bounds)) continue;
            if (editor != null && !editor.source.equals(node.source)) return null;
            editor = node;
        }
        return editor;
    }

    boolean fillSearch(String text, Rect searchRegion) {
        Node editor = searchEditor(searchRegion);
        if (editor == null) return false;
        Bundle args = new Bundle();
        args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
        return editor.source.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
    }

    Node focusedSearchInput(Rect searchRegion) {
        Node editor = searchEditor(searchRegion);
        // A password field in the region yields null rather than a fallback.
        if (editor != null) return editor.source.isPassword() ? null : editor;
        // Reaching this point with an editor in the region means several editors matched, so the
        // result is ambiguous.
        boolean ambiguous = false;
        for (Node node : nodes) if (node.source.isEditable() && node.source.isEnabled()
            && Rect.intersects(searchRegion, node.bounds)) ambiguous = true;
        if (ambiguous) return null;
        Node focused = null;
        // Falls back to a focused editor that is not visible or has empty bounds; inputs holds
        // editors regardless of visibility.
        for (Node node : inputs) {
            if (!node.source.isEnabled() || !node.source.isFocused() || node.source.isPassword()) continue;
            if (node.source.isVisibleToUser() && !node.bounds.isEmpty()) continue;
            if (focused != null && !focused.source.equals(node.source)) return null;
            focused = node;
        }
        return focused;
    }

    /**
     * Sets text only when exactly one editor position exists on screen; editors at different
     * bounds make it refuse.
     */
    boolean fill(String text) {
        Node found = null;
        for (Node node : nodes) if (node.source.isEditable()) {
            if (found != null && !found.bounds.equals(node.bounds)) return false;
            found = node;
        }
        if (found == null) return false;
        Bundle args = new Bundle();
        args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
        return found.source.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
    }

    boolean scroll(boolean down) {
        for (AccessibilityNodeInfo root : roots) if (scroll(root, down)) return true;
        return false;
    }

    /**
     * Depth-first. The first scrollable node that accepts the action wins, so at most one
     * container scrolls per call.
     */
    private boolean scroll(AccessibilityNodeInfo node, boolean down) {
        if (node.isScrollable() && node.performAction(down
            ? AccessibilityNodeInfo.ACTION_SCROLL_FORWARD : AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)) {
            return true;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null) {
                boolean handled = scroll(child, down);
                child.recycle();
                if (handled) return true;
            }
        }
        return false;
    }

    @Override
    public void close() {
        for (Node node : nodes) node.source.recycle();
        for (Node node : inputs) node.source.recycle();
        for (AccessibilityNodeInfo root : roots) root.recycle();
    }

    static final class Node {
        final AccessibilityNodeInfo source;
        final String text;
        final Rect bounds = new Rect();

        Node(AccessibilityNodeInfo source, String text) {
            this.source = source;
            this.text = text;
            source.getBoundsInScreen(bounds);
        }

        /**
         * Checks the node itself and up to five ancestors for the first clickable one. A disabled
         * node on the way aborts with null. The caller must recycle the returned node.
         */
        AccessibilityNodeInfo clickTarget() {
            // Works on a copy so that source stays valid after the walk recycles each level.
            AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain(source);
            for (int i = 0; i < 6 && node != null; i++) {
                if (!node.isEnabled()) {
                    node.recycle();
                    return null;
                }
                if (node.isClickable()) return node;
                AccessibilityNodeInfo parent = node.getParent();
                node.recycle();
                node = parent;
            }
            if (node != null) node.recycle();
            return null;
        }

        boolean sameClickTarget(Node other) {
            AccessibilityNodeInfo mine = clickTarget();
            AccessibilityNodeInfo theirs = other.clickTarget();
            boolean same = false;
            try {
                same = mine != null && theirs != null && mine.equals(theirs);
            } finally {
                if (mine != null) mine.recycle();
                if (theirs != null) theirs.recycle();
            }
            return same;
        }

        boolean click() {
            AccessibilityNodeInfo clickable = clickTarget();
            if (clickable == null) return false;
            try {
                return clickable.performAction(AccessibilityNodeInfo.ACTION_CLICK);
            } finally {
                clickable.recycle();
            }
        }
    }
}

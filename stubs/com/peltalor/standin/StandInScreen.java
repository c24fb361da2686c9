/*
 * Part of the stand-ins (not part of the app): the screen of another app under Robolectric, shown as
 * accessibility windows of the connected service, built from text nodes and buttons whose click runs
 * an action and shows the screen again. AcStandIn and AppInfoStandIn are such screens.
 */
package com.peltalor.standin;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

abstract class StandInScreen {
	final AccessibilityService service;
	private final String packageName;

	StandInScreen(AccessibilityService service, String packageName) {
		this.service = service;
		this.packageName = packageName;
	}

	/** Publishes the screen as it is now as the service's windows. */
	abstract void show();

	AccessibilityNodeInfo node(String text, Rect bounds, boolean clickable) {
		AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
		node.setPackageName(packageName);
		if (!text.isEmpty()) node.setText(text);
		node.setBoundsInScreen(bounds);
		node.setVisibleToUser(true);
		node.setEnabled(true);
		node.setClickable(clickable);
		return node;
	}

	AccessibilityNodeInfo button(String text, Rect bounds, Runnable action) {
		AccessibilityNodeInfo node = node(text, bounds, true);
		node.setClassName("android.widget.Button");
		shadowOf(node).setOnPerformActionListener((id, args) -> {
			if (id != AccessibilityNodeInfo.ACTION_CLICK) return false;
			action.run();
			show();
			return true;
		});
		return node;
	}

	static void add(AccessibilityNodeInfo parent, AccessibilityNodeInfo child) {
		shadowOf(parent).addChild(child);
	}

	static AccessibilityWindowInfo window(AccessibilityNodeInfo root) {
		AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
		shadowOf(window).setRoot(root);
		shadowOf(window).setType(AccessibilityWindowInfo.TYPE_APPLICATION);
		Rect bounds = new Rect();
		root.getBoundsInScreen(bounds);
		shadowOf(window).setBoundsInScreen(bounds);
		return window;
	}
}

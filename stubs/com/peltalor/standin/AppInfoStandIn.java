/*
 * Stand-in for the system's app-info page of the game (Settings, com.android.settings) under
 * Robolectric; not part of the app. It installs the game (com.nianticlabs.pikmin) with a launcher
 * activity and watches the activities the service starts: the game's application-details intent
 * shows the page as an accessibility window of the service ("應用程式資訊", the game's name and a
 * "強制停止" button); the button opens the system's confirm dialog (its warning, "取消" and "確定"),
 * and "確定" stops the game. The game's launch intent runs it again and brings it to the front,
 * which closes the page (the tests show the game's screen as no window).
 */
package com.peltalor.standin;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.ArrayList;
import java.util.List;

public final class AppInfoStandIn extends StandInScreen {
	public static final String PACKAGE = "com.android.settings", GAME = "com.nianticlabs.pikmin";

	final Handler handler = new Handler(Looper.getMainLooper());
	/** Whether the game runs. */
	public boolean running = true;
	boolean dialog;

	public AppInfoStandIn(AccessibilityService service) throws PackageManager.NameNotFoundException {
		super(service, PACKAGE);
		ComponentName launcher = new ComponentName(GAME, GAME + ".MainActivity");
		shadowOf(service.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(service.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		handler.post(new Runnable() {
			@Override
			public void run() {
				watch();
				handler.postDelayed(this, 200);
			}
		});
	}

	/** Answers the activities the service started since the last look. */
	void watch() {
		for (Intent intent; (intent = shadowOf(service).getNextStartedActivity()) != null; ) {
			if (Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(intent.getAction())
					&& ("package:" + GAME).equals(String.valueOf(intent.getData()))) {
				dialog = false;
				show();
			} else if (intent.getComponent() != null && GAME.equals(intent.getComponent().getPackageName())) {
				running = true;
				shadowOf(service).setWindows(new ArrayList<>());
			}
		}
	}

	/** Shows the page, and the confirm dialog over it while that is open. */
	void show() {
		List<AccessibilityWindowInfo> windows = new ArrayList<>();
		AccessibilityNodeInfo page = node("", new Rect(0, 0, 1080, 2400), false);
		add(page, node("應用程式資訊", new Rect(40, 100, 700, 180), false));
		add(page, node("皮克敏", new Rect(40, 300, 700, 380), false));
		AccessibilityNodeInfo stop = button("強制停止", new Rect(560, 450, 1040, 550), () -> dialog = true);
		// A stopped app's button is greyed out.
		stop.setEnabled(running);
		add(page, stop);
		windows.add(window(page));
		if (dialog) {
			AccessibilityNodeInfo box = node("", new Rect(80, 900, 1000, 1400), false);
			add(box, node("要強制停止嗎？", new Rect(120, 940, 960, 1010), false));
			add(box, node("如果您強制停止應用程式，應用程式可能無法正常運作。", new Rect(120, 1030, 960, 1200), false));
			add(box, button("取消", new Rect(420, 1280, 680, 1360), () -> dialog = false));
			add(box, button("確定", new Rect(720, 1280, 960, 1360), () -> {
				dialog = false;
				running = false;
			}));
			windows.add(0, window(box));
		}
		shadowOf(service).setWindows(windows);
	}
}

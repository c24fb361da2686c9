/*
 * Stand-in for the route app "AC" (com.peltalor.mushroomscout) under Robolectric; not part of the
 * app. It shows AC's route screen as an accessibility window of the connected service: the
 * "FreeWay 資料夾" folder, the "路線" tab, one row per route with its "開始" button, and an import
 * form (one editor for a route file's JSON and "確定"). Starting a route sends mock location fixes
 * along that route's waypoints, once a second at about 36 km/h, through Robolectric's location
 * manager, the way AC moves the phone's location.
 */
package com.peltalor.standin;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AcStandIn extends StandInScreen {
	public static final String PACKAGE = "com.peltalor.mushroomscout";
	static final double METRES_PER_FIX = 10;

	final Handler handler = new Handler(Looper.getMainLooper());
	/** Route name to its waypoints {lat, lng}, in list order. */
	public final Map<String, List<double[]>> routes = new LinkedHashMap<>();
	public String running;
	boolean importing;
	String importText = "";
	private Runnable walk;

	public AcStandIn(AccessibilityService service) {
		super(service, PACKAGE);
	}

	/** Shows AC's current screen as the service's only window. */
	public void show() {
		AccessibilityNodeInfo root = node("", new Rect(0, 0, 1080, 2400), false);
		root.setPackageName(PACKAGE);
		if (importing) {
			AccessibilityNodeInfo editor = node(importText, new Rect(40, 300, 1040, 900), false);
			editor.setEditable(true);
			shadowOf(editor).setOnPerformActionListener((action, args) -> {
				if (action != AccessibilityNodeInfo.ACTION_SET_TEXT) return false;
				importText = String.valueOf(args.getCharSequence(
						AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
				show();
				return true;
			});
			add(root, editor);
			add(root, button("確定", new Rect(700, 950, 1040, 1050), this::importRoute));
			add(root, button("取消", new Rect(40, 950, 380, 1050), () -> importing = false));
		} else {
			add(root, node("FreeWay 資料夾", new Rect(40, 100, 700, 180), false));
			add(root, button("路線 (" + routes.size() + ")", new Rect(40, 200, 400, 280), () -> { }));
			add(root, button("匯入", new Rect(700, 200, 1040, 280), () -> {
				importing = true;
				importText = "";
			}));
			AccessibilityNodeInfo list = node("", new Rect(0, 300, 1080, 2400), false);
			list.setScrollable(true);
			// Rows as AcUi reads AC's list: a 40 px label with its 開始 beside it, rows 200 px apart,
			// so each 開始 is the only one in its label's band.
			int top = 320;
			for (String name : routes.keySet()) {
				add(list, node(name, new Rect(40, top, 700, top + 40), false));
				add(list, button(name.equals(running) ? "■" : "開始", new Rect(800, top - 20, 1040, top + 60),
						() -> start(name)));
				top += 200;
			}
			add(root, list);
		}
		List<AccessibilityWindowInfo> windows = new ArrayList<>();
		windows.add(window(root));
		shadowOf(service).setWindows(windows);
	}

	/** Adds the routes of a route file, named as its bookmarks are named. */
	void importRoute() {
		try {
			JSONArray bookmarks = new JSONObject(importText).getJSONArray("bookmarks");
			for (int b = 0; b < bookmarks.length(); b++) {
				JSONObject bookmark = bookmarks.getJSONObject(b);
				JSONArray waypoints = bookmark.getJSONArray("waypoints");
				List<double[]> points = new ArrayList<>();
				for (int i = 0; i < waypoints.length(); i++) {
					points.add(new double[]{waypoints.getJSONObject(i).getDouble("lat"),
							waypoints.getJSONObject(i).getDouble("lng")});
				}
				routes.put(bookmark.getString("name"), points);
			}
			importing = false;
		} catch (Exception badFile) {
			importText = "";
		}
	}

	/** Walks the route's waypoints in a loop, one mock fix a second. */
	void start(String name) {
		if (walk != null) handler.removeCallbacks(walk);
		running = name;
		List<double[]> points = routes.get(name);
		LocationManager locations = service.getSystemService(LocationManager.class);
		walk = new Runnable() {
			int leg;
			double along;

			@Override
			public void run() {
				double[] from = points.get(leg % points.size()), to = points.get((leg + 1) % points.size());
				float[] length = new float[1];
				Location.distanceBetween(from[0], from[1], to[0], to[1], length);
				double share = length[0] == 0 ? 1 : along / length[0];
				Location fix = new Location(LocationManager.GPS_PROVIDER);
				fix.setLatitude(from[0] + (to[0] - from[0]) * share);
				fix.setLongitude(from[1] + (to[1] - from[1]) * share);
				fix.setAccuracy(5);
				fix.setTime(System.currentTimeMillis());
				fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
				fix.setMock(true);
				shadowOf(locations).simulateLocation(fix);
				along += METRES_PER_FIX;
				if (along >= length[0]) {
					along -= length[0];
					leg++;
				}
				handler.postDelayed(this, 1000);
			}
		};
		handler.post(walk);
	}

	/** Stops sending fixes. */
	public void stop() {
		if (walk != null) handler.removeCallbacks(walk);
		running = null;
	}
}

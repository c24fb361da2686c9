package com.peltalor.planting;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.peltalor.standin.CloudStandIn;

/**
 * The start command (README): launches MainActivity under Robolectric, the Android host here, with
 * AssistantService connected the way Android connects it and the cloud stand-in running, then saves
 * a PNG of the main screen for each tab in target/start/ and prints the screen's texts. Not a test:
 * surefire runs it only when named with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class AppStart {
	@Test
	public void start() throws Exception {
		CloudStandIn.start(new File("target/cloud-standin"));
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		// Android connects an enabled accessibility service: the setting, then create and connect.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				app.getPackageName() + "/" + AssistantService.class.getName());
		AssistantService service = Robolectric.buildService(AssistantService.class).create().get();
		service.onServiceConnected();
		// The game's screen: the PNG frames in -Dgame.frames=DIR, in name order.
		File[] frames = new File(System.getProperty("game.frames", "-")).listFiles((dir, name) -> name.endsWith(".png"));
		if (frames != null && frames.length > 0) {
			java.util.Arrays.sort(frames);
			GameScreen.show(frames);
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The status check on resume runs on CloudAccess's own thread and answers on the main looper.
		for (int i = 0; i < 30 && activity.accessText.getText().toString().startsWith("尚未連線"); i++) {
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
		}
		File folder = new File("target/start");
		folder.mkdirs();
		for (String tab : new String[]{"continuous", "secret"}) {
			(tab.equals("secret") ? activity.tabSecret : activity.tabContinuous).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			View page = activity.getWindow().getDecorView();
			page.measure(View.MeasureSpec.makeMeasureSpec(page.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			page.layout(0, 0, page.getMeasuredWidth(), page.getMeasuredHeight());
			Bitmap shot = Bitmap.createBitmap(page.getMeasuredWidth(), page.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			page.draw(new Canvas(shot));
			File png = new File(folder, tab + ".png");
			try (OutputStream out = new FileOutputStream(png)) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== " + tab + " tab → " + png.getPath());
			texts(page);
		}
	}

	private static void texts(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i));
		}
	}
}

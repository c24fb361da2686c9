/*
 * Stand-in for the game's screen (not part of the app): the screenshot frame source of
 * AssistantService, fed from PNG files instead of the display. Each capture returns the next file's
 * frame; the last one repeats. Install with {@code GameScreen.show(files)}.
 */
package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

final class GameScreen implements AssistantService.Frames {
    final File[] files;
    int next;

    GameScreen(File... files) { this.files = files; }

    /** Makes the service capture these PNG files from now on. */
    static GameScreen show(File... files) {
        GameScreen screen = new GameScreen(files);
        AssistantService.frames = screen;
        return screen;
    }

    @Override
    public synchronized Bitmap capture(AssistantService service) throws IOException {
        File file = files[Math.min(next, files.length - 1)];
        if (next < files.length) next++;
        Bitmap decoded;
        try (FileInputStream in = new FileInputStream(file)) { decoded = BitmapFactory.decodeStream(in); }
        if (decoded == null) throw new IOException("無法讀取畫面檔 " + file);
        // The screenshot path hands the same kind of bitmap: software ARGB_8888.
        Bitmap frame = decoded.copy(Bitmap.Config.ARGB_8888, false);
        decoded.recycle();
        return frame;
    }
}

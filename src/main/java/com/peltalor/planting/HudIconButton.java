package com.peltalor.planting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.Button;

/**
 * Floating-bar action button whose play/pause/stop/settings icon is drawn from geometry in the
 * current text colour.
 */
final class HudIconButton extends Button {
    /**
     * Any other kind value is drawn as the gear.
     */
    static final int PLAY = 0, PAUSE = 1, STOP = 2, SETTINGS = 3;
    final int kind;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    HudIconButton(Context context, int kind, String description) {
        super(context);
        this.kind = kind;
        // With no text, super.onDraw adds nothing over the background, and the icon is drawn on
        // top.
        setText("");
        setAllCaps(false);
        setContentDescription(description);
        // Clear Button's default minimum size and padding.
        setMinWidth(0); setMinimumWidth(0);
        setMinHeight(0); setMinimumHeight(0);
        setPadding(0, 0, 0, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The icon fills 44% of the shorter side. A 100 × 60 button gives s = 26.4 and r = 13.2.
        float s = Math.min(getWidth(), getHeight()) * 0.44f;
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = s / 2f;
        // The current text colour follows the button state, so pressed and disabled looks carry
        // over to the icon.
        paint.setColor(getCurrentTextColor());
        paint.setStyle(Paint.Style.FILL);
        if (kind == PLAY) {
            path.reset();
            path.moveTo(cx - r * .72f, cy - r);
            path.lineTo(cx + r * .95f, cy);
            path.lineTo(cx - r * .72f, cy + r);
            path.close();
            canvas.drawPath(path, paint);
        } else if (kind == PAUSE) {
            // Each bar is 30% of s wide, and the outer edges sit at ± 0.85 r.
            float bw = s * .30f, gap = r * .85f, rad = bw * .30f;
            canvas.drawRoundRect(cx - gap, cy - r, cx - gap + bw, cy + r, rad, rad, paint);
            canvas.drawRoundRect(cx + gap - bw, cy - r, cx + gap, cy + r, rad, rad, paint);
        } else if (kind == STOP) {
            float half = r * .85f, rad = s * .14f;
            canvas.drawRoundRect(cx - half, cy - half, cx + half, cy + half, rad, rad, paint);
        } else {
            gear(canvas, cx, cy, r);
        }
    }

    void gear(Canvas canvas, float cx, float cy, float r) {
        for (int i = 0; i < 8; i++) {
            // The rotation is undone after each of the 8 teeth, placed 45 degrees apart.
            canvas.save();
            canvas.rotate(i * 45f, cx, cy);
            float tw = r * .20f, rad = r * .08f;
            canvas.drawRoundRect(cx - tw, cy - r * 1.05f, cx + tw, cy - r * .55f, rad, rad, paint);
            canvas.restore();
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r * .34f);
        canvas.drawCircle(cx, cy, r * .58f, paint);
        // The paint is shared, so FILL is restored after the stroked ring.
        paint.setStyle(Paint.Style.FILL);
    }
}

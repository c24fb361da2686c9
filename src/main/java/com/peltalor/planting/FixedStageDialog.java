package com.peltalor.planting;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.function.BooleanSupplier;

/** Full-screen dialog that centers its content at a fixed size and dismisses on a tap outside it. */
final class FixedStageDialog extends Dialog implements SharedPreferences.OnSharedPreferenceChangeListener {
    final BooleanSupplier dark;
    final View content;
    final FrameLayout stage;
    boolean listening;
    int animationPlays;

    FixedStageDialog(Context context, View content, int width, int height, BooleanSupplier dark) {
        this(context, content, width, height, dark, 0);
    }

    FixedStageDialog(Context context, View content, int width, int height, BooleanSupplier dark, int windowType) {
        // The theme is fixed when the dialog is built; a later theme change only repaints the
        // content and system bars.
        super(context, dark.getAsBoolean() ? R.style.DarkAppTheme : R.style.AppTheme);
        this.content = content;
        this.dark = dark;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        stage = new FrameLayout(context);
        stage.setBackgroundColor(Color.TRANSPARENT);
        stage.setForceDarkAllowed(false);
        // The stage can take focus in touch mode ahead of its children, so finishEditing can move
        // focus off a text field and the keyboard stays down.
        stage.setFocusableInTouchMode(true);
        stage.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        stage.addView(content, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        // Taps on the content must not reach the stage, which dismisses the dialog.
        content.setClickable(true);
        stage.setOnClickListener(view -> dismiss());
        setContentView(stage);
        stage.requestFocus();

        Window window = getWindow();
        // A window type of 0 keeps the dialog's default window type.
        if (windowType != 0) window.setType(windowType);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setDimAmount(0.45f);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // System window animations are off, so playDropdown is the only entrance animation.
        window.setWindowAnimations(0);
        // The window fills the screen, so every tap outside the content lands on the stage and
        // dismisses the dialog.
        window.setGravity(Gravity.FILL);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        // The window draws behind the system bars, and repaint makes the bars transparent.
        window.setDecorFitsSystemWindows(false);
        repaint();
        // This is the starting state for playDropdown: invisible and 24 dp below the final
        // position.
        content.setAlpha(0f);
        content.setTranslationY(Appearance.dp(context, 24f));
    }

    void repaint() {
        new Appearance(dark.getAsBoolean()).paint(content);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.getDecorView().setForceDarkAllowed(false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // There may be no insets controller; in that case the bar icon appearance is left as it
        // is.
        if (window.getInsetsController() != null) {
            int mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
            // Dark mode clears both light-bar bits and light mode sets them; the mask limits the
            // change to those two bits.
            window.getInsetsController().setSystemBarsAppearance(
                    dark.getAsBoolean() ? 0 : mask, mask);
        }
    }

    @Override protected void onStart() {
        super.onStart();
        repaint();
        // The listener is registered here and removed in onStop; the listening flag keeps removal
        // paired with registration.
        getContext().getSharedPreferences("assistant", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(this);
        listening = true;
        playDropdown();
    }

    /** Slides and fades the content in, only the first time the dialog starts. */
    void playDropdown() {
        // After a stop and restart the animation does not play again, and the content keeps its
        // final position.
        if (animationPlays != 0) return;
        animationPlays++;
        content.animate().translationY(0f).alpha(1f)
                .setDuration(240L).setInterpolator(new DecelerateInterpolator()).start();
    }

    void finishEditing() {
        View focused = getCurrentFocus();
        if (focused != null) {
            InputMethodManager input = getContext().getSystemService(InputMethodManager.class);
            if (input != null) input.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            focused.clearFocus();
        }
        stage.requestFocus();
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        View focused = getCurrentFocus();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && focused instanceof EditText) {
            Rect bounds = new Rect();
            focused.getGlobalVisibleRect(bounds);
            // Touching anywhere outside the focused text field ends editing, and the touch is
            // still dispatched, so an outside tap both hides the keyboard and dismisses.
            if (!bounds.contains((int) event.getRawX(), (int) event.getRawY())) finishEditing();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override public void dismiss() {
        // The keyboard is hidden and the running animation cancelled before the window goes away.
        finishEditing();
        content.animate().cancel();
        super.dismiss();
    }

    @Override protected void onStop() {
        if (listening) getContext().getSharedPreferences("assistant", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(this);
        listening = false;
        super.onStop();
    }

    @Override public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Only the "theme" key repaints, and repaint reads the dark supplier again, so the
        // supplier must already reflect the new value.
        if ("theme".equals(key)) repaint();
    }
}

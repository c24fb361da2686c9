package com.peltalor.planting;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

final class Appearance {
    /**
     * ARGB colors chosen once by the dark flag.
     */
    final int page, card, ink, muted, field, accent, onAccent, border;

    Appearance(boolean dark) {
        page = dark ? 0xff181b1e : 0xfffaf7f0;
        card = dark ? 0xff23282c : 0xffffffff;
        ink = dark ? 0xfff5ecd9 : 0xff302b22;
        muted = dark ? 0xffbeb6a7 : 0xff706a5f;
        field = dark ? 0xff30363b : 0xfff5f1e7;
        accent = dark ? 0xffe8b85b : 0xffa56b13;
        onAccent = dark ? 0xff30230e : 0xffffffff;
        border = dark ? 0xff505451 : 0xffe4dcca;
    }

    /**
     * Rounds to whole pixels; at density 2.75, 16 dp gives 44 px.
     */
    static int dp(Context c, float value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable round(Context c, int fill, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(c, 16));
        // A stroke of 0 means no border, so a fully transparent stroke color cannot be requested.
        if (stroke != 0) shape.setStroke(dp(c, 1), stroke);
        return shape;
    }

    void paint(View view) {
        Context c = view.getContext();
        // An untagged view yields "null", which matches no role.
        String role = String.valueOf(view.getTag());
        if (role.equals("page")) view.setBackgroundColor(page);
        if (role.equals("card")) view.setBackground(round(c, card, border));
        if (view instanceof EditText) {
            EditText input = (EditText) view;
            input.setTextColor(ink);
            input.setHintTextColor(muted);
            input.setBackground(round(c, field, border));
            input.setTextCursorDrawable(new ColorDrawable(accent));
        } else if (view instanceof Button && !(view instanceof CheckBox)) {
            Button button = (Button) view;
            boolean primary = role.equals("primary");
            button.setTextColor(primary ? onAccent : ink);
            // The tint list is cleared so a theme tint does not recolor the custom background.
            button.setBackgroundTintList(null);
            button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x337c6639),
                round(c, primary ? accent : field, primary ? 0 : border), null));
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(role.equals("muted") ? muted : ink);
        }
        if (view instanceof CompoundButton) {
            ((CompoundButton) view).setButtonTintList(ColorStateList.valueOf(accent));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recurses so a whole layout is painted in one call.
            for (int i = 0; i < group.getChildCount(); i++) paint(group.getChildAt(i));
        }
    }
}

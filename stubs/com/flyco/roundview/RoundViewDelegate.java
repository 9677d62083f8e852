package com.flyco.roundview;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * Stand-in for FlycoRoundView, which is not served: paints its view's rounded background in one colour.
 */
public class RoundViewDelegate {
    private final View view;
    /**
     * Starts at 0 here; FlycoRoundView reads it from rv_backgroundColor.
     */
    private int backgroundColor;

    public RoundViewDelegate(View view) {
        this.view = view;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(8 * view.getResources().getDisplayMetrics().density);
        view.setBackground(background);
    }
}

package com.flyco.roundview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Stand-in (FlycoRoundView): a RelativeLayout whose delegate paints its rounded background.
 */
public class RoundRelativeLayout extends RelativeLayout {
    /**
     * Unlike FlycoRoundView, the delegate here never reads attrs.
     */
    private final RoundViewDelegate delegate = new RoundViewDelegate(this);

    public RoundRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundViewDelegate getDelegate() {
        return delegate;
    }
}

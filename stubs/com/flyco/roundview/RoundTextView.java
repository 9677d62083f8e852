package com.flyco.roundview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Stand-in (FlycoRoundView): a TextView whose delegate paints its rounded background.
 */
public class RoundTextView extends TextView {
    /**
     * Unlike FlycoRoundView, the delegate here never reads attrs.
     */
    private final RoundViewDelegate delegate = new RoundViewDelegate(this);

    public RoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundViewDelegate getDelegate() {
        return delegate;
    }
}

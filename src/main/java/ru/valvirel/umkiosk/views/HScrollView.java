/*
 * A HorizontalScrollView subclass that adds no behaviour. Its three constructors pass their
 * arguments straight to the superclass, so it can be created from code or from layout XML.
 */
package ru.valvirel.umkiosk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

// The reader's thumbnail navigator.
public class HScrollView extends HorizontalScrollView {
    public HScrollView(Context context) {
        super(context);
    }

    public HScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

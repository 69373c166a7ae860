package ru.valvirel.umkiosk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

// The kiosk's banner WebView. Vertical drags on it are collected in pendingScroll; the kiosk's
// frame loop scrolls its scroll view by that amount and adds it to scrolledTotal.
public class IssueWebView extends WebView {
    // screen y of the last touch of the drag in progress
    public float scrollOffset;
    public float scrolledTotal;
    public float pendingScroll;

    public IssueWebView(Context context) {
        super(context);
    }

    public IssueWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // raw (screen) y: the view itself moves while the kiosk scrolls
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scrollOffset = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                pendingScroll += scrollOffset - event.getRawY();
                scrollOffset = event.getRawY();
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
}

package ru.valvirel.umkiosk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

// A reader page; portrait tells the orientation its zoom settings were made for.
public class ReaderWebView extends WebView {
    public boolean portrait;

    public ReaderWebView(Context context) {
        super(context);
    }

    public ReaderWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

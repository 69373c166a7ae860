package ru.valvirel.umkiosk.activities.links;

import android.support.v4.view.PagerAdapter;
import android.view.View;

// A pager without pages, shown while an issue's preview is not there.
public class EmptyPagerAdapter extends PagerAdapter {
    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}

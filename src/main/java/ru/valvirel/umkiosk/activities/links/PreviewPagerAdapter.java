/*
 * Lists the image files of a preview folder once, when the adapter is built, and shows each one as
 * a fitted ImageView page. The list does not change afterwards, so images added later appear only
 * in a new adapter, and a missing folder gives zero pages.
 */
package ru.valvirel.umkiosk.activities.links;

import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

// One page per preview image of an issue, in the order of the file names.
public class PreviewPagerAdapter extends PagerAdapter {
    private final List<File> images = new ArrayList<>();

    public PreviewPagerAdapter(String previewDir) {
        // listFiles returns null when the folder does not exist or cannot be read, which leaves
        // the list empty.
        File[] files = new File(previewDir).listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName().toLowerCase(Locale.ROOT);
                // Extensions are matched without regard to case, so "P1.JPG" counts.
                if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))) {
                    images.add(file);
                }
            }
        }
        // File sorts by path text, so "p10.jpg" comes before "p2.jpg".
        Collections.sort(images);
    }

    public int pageCount() {
        return images.size();
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(container.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The bitmap is decoded each time the page is built and is not cached; decodeFile returns
        // null for an undecodable file, leaving the page blank.
        imageView.setImageBitmap(BitmapFactory.decodeFile(images.get(position).getPath()));
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}

/*
 * Supplies a ViewPager with one ImageView per image path, each filling the page with its picture
 * fitted and centered. Pictures are drawn by the shared ImageLoader from a file URI built from the
 * path. The ViewPager adds and removes pages through instantiateItem and destroyItem, and
 * isViewFromObject matches a page to its key because the key is the view.
 */
package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * One full-screen page for each image path, drawn by Universal Image Loader (the single-image
 * screens init it before they build this adapter). The list is the screen's own, so pages follow
 * its removals on notifyDataSetChanged.
 */
public class ImagePagerAdapter extends PagerAdapter {

    private final Context context;
    private final ArrayList<String> imagePaths;

    public ImagePagerAdapter(Context context, ArrayList<String> imagePaths) {
        this.context = context;
        this.imagePaths = imagePaths;
    }

    @Override
    public int getCount() {
        return imagePaths.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ImageLoader.getInstance().displayImage("file://" + imagePaths.get(position), imageView);
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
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

    // A removed image leaves no stale page behind: every page is rebuilt after a change.
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}

/*
 * Feeds a ViewPager with one ImageView per AlertItem, loading that item's image file through
 * Picasso, scaled to fit inside the page, with a loading drawable until it arrives. The ViewPager
 * calls instantiateItem and destroyItem as pages enter and leave its window. isViewFromObject
 * matches a page to its key because the key is the view itself.
 */
package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.dev.mediavault.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import app.model.AlertItem;

/**
 * One full-screen page for each alert's photo. It keeps the caller's list, so removals made there
 * show after notifyDataSetChanged.
 */
public class AlertPagerAdapter extends PagerAdapter {
    private final Context context;
    /**
     * The list is shared with the caller, not copied, and getCount reads its size live. The caller
     * must call notifyDataSetChanged right after each change, or the ViewPager throws on the count
     * mismatch.
     */
    private final ArrayList<AlertItem> alerts;

    public AlertPagerAdapter(Context context, ArrayList<AlertItem> alerts) {
        this.context = context;
        this.alerts = alerts;
    }

    @Override
    public int getCount() {
        return alerts.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        Picasso.get().load(new File(alerts.get(position).getImagePath())).fit().centerInside()
                .placeholder(R.drawable.ic_loading).into(imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    /** Pages are rebuilt after a change, so a deleted alert's photo does not stay on screen. */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}

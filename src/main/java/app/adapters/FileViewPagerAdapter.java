/*
 * Builds one inflated page per video path, with a Glide-loaded frame as its picture and a tap that
 * hands the file to another app's player through a FileProvider content URI. Two lists are kept:
 * source is the caller's own, and paths is the snapshot that getCount and instantiateItem read.
 * notifyDataSetChanged refreshes the snapshot from source before telling the ViewPager, so the
 * caller edits source first and then calls it.
 */
package app.adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.dev.mediavault.R;

import java.io.File;
import java.util.ArrayList;

/**
 * One page per video path: the page shows a frame of the video, and a tap plays it in a video
 * player. The pages follow the caller's list as it was at the last notifyDataSetChanged, since the
 * ViewPager requires the count to change only with that call.
 */
public class FileViewPagerAdapter extends PagerAdapter {

    private final Activity activity;
    private final ArrayList<String> source;
    /**
     * This snapshot of source keeps the count the ViewPager last saw. For example, if the caller
     * removes one of three paths, getCount still answers 3 until notifyDataSetChanged copies
     * source again.
     */
    private final ArrayList<String> paths = new ArrayList<>();

    public FileViewPagerAdapter(Activity activity, ArrayList<String> paths) {
        this.activity = activity;
        this.source = paths;
        this.paths.addAll(paths);
    }

    @Override
    public void notifyDataSetChanged() {
        paths.clear();
        paths.addAll(source);
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    // Every page is rebuilt on notifyDataSetChanged, so a removed video does not stay on screen.
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = LayoutInflater.from(activity).inflate(R.layout.vault_video_pager_item, container, false);
        final File file = new File(paths.get(position));
        ImageView imageView = page.findViewById(R.id.imageViewVideo);
        // The grey placeholder shows while loading, and the video placeholder replaces it when no
        // frame can be decoded from the file.
        Glide.with(activity).load(file).placeholder(R.drawable.ic_placeholder_grey).error(R.drawable.ic_video_placeholder).into(imageView);
        // Each page's listener captures its own File, so a tap opens that page's video.
        // getUriForFile throws IllegalArgumentException unless a FileProvider registered under the
        // package name plus ".provider" covers the file's folder.
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden videos have no extension, so the type is given, not guessed.
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "video/*");
                // The grant lets the receiving player open this content URI; without it the
                // provider refuses the read.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(intent);
            }
        });
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}

/*
 * Pages through the break-in alert photos one at a time and lets the user delete or share the
 * current one. The list is built from VaultDatabase with the same query, time formatting and
 * file-exists filter as the list screen, so the POSITION extra picks the same alert. The field
 * position tracks the current page: it starts from the extra, and the page listener updates it and
 * refreshes the caption. Delete, share and the caption all read it, and theme and top-bar color
 * come from preferences read before setContentView.
 */
package com.dev.mediavault.activities;

import app.prefs.AppConstants;
import app.prefs.VaultDatabase;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.dev.mediavault.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.adapters.AlertPagerAdapter;
import app.model.AlertItem;

public class Activity_Alerts_Single extends BaseActivity {
    ViewPager pager;
    LinearLayout shareButton, deleteButton, backButton;
    int themeIndex;
    TextView infoText;

    VaultDatabase database;
    /**
     * Index of the page on screen; stays 0 when no extras arrive.
     */
    int position = 0;
    ArrayList<AlertItem> alerts = new ArrayList<>();
    AlertPagerAdapter adapter;
    /**
     * Stored app color, falling back to the colorPrimary resource when none has been saved; used
     * for the top bar.
     */
    int primaryColor;

    /**
     * Parses the stored timestamp, where a time part of 143012 means 14:30:12; returns null when
     * the text doesn't match the pattern.
     */
    private Date parseDate(String date) {

        SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy_HHmmss", Locale.ENGLISH);
        Date parsed = null;

        try {
            parsed = inputFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parsed;
    }

    /**
     * The index is captured when the dialog opens. After removal the pager is refreshed, which
     * selects a page that still exists; an empty list closes the screen, otherwise the caption shows
     * the alert now at the current page.
     */
    private void confirmDelete(final int index) {
        new AlertDialog.Builder(this)

                .setMessage(
                        "Are you sure to delete the Break-in Alert?")
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialogInterface, int i) {

                        // The row is deleted by the ID of the entry at the captured index, so this
                        // has to happen before that entry is removed from the list.
                        database.deleteAlert(alerts.get(index).getId());
                        // remove(int) removes by position, shifting every later alert down one
                        // page.
                        alerts.remove(index);
                        adapter.notifyDataSetChanged();

                        if (alerts.size() > 0) {
                            showCaption();
                        } else {
                            finish();
                        }

                    }

                }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();

    }

    /**
     * Preferences are read first because applyTheme depends on themeIndex and must run before
     * setContentView.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences(AppConstants.prefsName, MODE_PRIVATE);
        primaryColor = prefs.getInt(
                AppConstants.prefSelectedAppColor,
                ContextCompat.getColor(this, R.color.colorPrimary));
        themeIndex = prefs.getInt(AppConstants.prefSelectedAppNumber, 0);


        applyTheme();
        setContentView(R.layout.activity_alerts_single);

        if (getSupportActionBar() != null) {
            // The default action bar is hidden; this screen uses its own back, share and delete
            // buttons instead.
            getSupportActionBar().hide();
        }
        database = new VaultDatabase(this);

        pager = (ViewPager) findViewById(R.id.viewpager);
        infoText = (TextView) findViewById(R.id.textViewText);
        deleteButton = (LinearLayout) findViewById(R.id.layDeleteImage);
        shareButton = (LinearLayout) findViewById(R.id.layShareImage);
        backButton = (LinearLayout) findViewById(R.id.layBack);
        LinearLayout topLayout = (LinearLayout) findViewById(R.id.layTop);
        topLayout.setBackgroundColor(primaryColor);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();

            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Deletes whichever alert is on screen at the moment of the tap.
                confirmDelete(position);

            }
        });

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            position = extras.getInt("POSITION");
        }

        // Loading happens before the page listener is attached, so the initial setCurrentItem
        // doesn't go through the listener; loadAlerts sets the caption itself.
        loadAlerts();
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // The parameter shadows the field, hence the qualified this.
                Activity_Alerts_Single.this.position = position;
                showCaption();

            }
        });

        final ImageView shareButtonImage = (ImageView) findViewById(R.id.imageViewShare);
        // Tints the share icon white.
        shareButtonImage.setColorFilter(Color.parseColor("#FFFFFF"));


        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The photo is decoded to a full-color bitmap and inserted into the MediaStore
                // images collection. The content URI that comes back is what the target app chosen
                // in the share chooser receives.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                Bitmap bitmap = BitmapFactory.decodeFile(alerts.get(position).getImagePath(),
                        options);
                Uri imageUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "title", null));

                final Intent shareWindow = new Intent(Intent.ACTION_SEND);
                shareWindow.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareWindow.putExtra(Intent.EXTRA_STREAM, imageUri);
                shareWindow.setType("image/*");

                startActivity(Intent.createChooser(shareWindow, "Share using?"));
            }
        });


    }

    /**
     * Rebuilds alerts from the database in cursor order, keeping only rows whose photo still
     * exists, then installs a new pager adapter.
     */
    private void loadAlerts() {

        alerts = new ArrayList<>();

        Cursor cursor = database.getAlerts();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String alertID = cursor.getString(cursor
                        .getColumnIndexOrThrow("AlertColumnID"));
                String alertAppName = cursor.getString(cursor
                        .getColumnIndexOrThrow("AlertAppName"));
                Date alertDateTime = parseDate(cursor.getString(cursor
                        .getColumnIndexOrThrow("AlertDateTime")));
                SimpleDateFormat displayFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a", Locale.ENGLISH);


                String alertImage = cursor.getString(cursor
                        .getColumnIndexOrThrow("AlertImage"));
                File imgFile = new File(alertImage);
                if (imgFile.exists()) {
                    String outputString = displayFormat.format(alertDateTime);
                    alerts.add(new AlertItem(alertID, alertAppName, outputString, alertImage));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        adapter = new AlertPagerAdapter(this, alerts);

        // The adapter must be set before setCurrentItem, which selects the starting page from the
        // POSITION extra; showCaption then reads that same index.
        pager.setAdapter(adapter);
        pager.setCurrentItem(position);
        showCaption();

    }

    /** The caption under the photo: the app and the time of the alert at the current page. */
    private void showCaption() {
        infoText.setText("This person snooped on your " + alerts.get(position).getAppName() + " " + alerts.get(position).getDateTime());
    }

    /**
     * Maps stored theme indexes 0 to 24 to styles; any other value makes no setTheme call.
     */
    private void applyTheme() {
        if (themeIndex == 0) {
            setTheme(R.style.AppThemeForAll);

        }
        if (themeIndex == 1) {
            setTheme(R.style.AppThemeForAll1);

        }
        if (themeIndex == 2) {
            setTheme(R.style.AppThemeForAll2);

        }
        if (themeIndex == 3) {
            setTheme(R.style.AppThemeForAll3);

        }
        if (themeIndex == 4) {
            setTheme(R.style.AppThemeForAll4);

        }
        if (themeIndex == 5) {
            setTheme(R.style.AppThemeForAll5);

        }
        if (themeIndex == 6) {
            setTheme(R.style.AppThemeForAll6);

        }
        if (themeIndex == 7) {
            setTheme(R.style.AppThemeForAll7);

        }
        if (themeIndex == 8) {
            setTheme(R.style.AppThemeForAll8);

        }
        if (themeIndex == 9) {
            setTheme(R.style.AppThemeForAll9);

        }

        if (themeIndex == 10) {
            setTheme(R.style.AppThemeForAll10);

        }
        if (themeIndex == 11) {
            setTheme(R.style.AppThemeForAll11);

        }
        if (themeIndex == 12) {
            setTheme(R.style.AppThemeForAll12);

        }
        if (themeIndex == 13) {
            setTheme(R.style.AppThemeForAll13);

        }
        if (themeIndex == 14) {
            setTheme(R.style.AppThemeForAll14);

        }
        if (themeIndex == 15) {
            setTheme(R.style.AppThemeForAll15);

        }
        if (themeIndex == 16) {
            setTheme(R.style.AppThemeForAll16);

        }
        if (themeIndex == 17) {
            setTheme(R.style.AppThemeForAll17);

        }
        if (themeIndex == 18) {
            setTheme(R.style.AppThemeForAll18);

        }
        if (themeIndex == 19) {
            setTheme(R.style.AppThemeForAll19);

        }
        if (themeIndex == 20) {
            setTheme(R.style.AppThemeForAll20);

        }
        if (themeIndex == 21) {
            setTheme(R.style.AppThemeForAll21);

        }
        if (themeIndex == 22) {
            setTheme(R.style.AppThemeForAll22);

        }
        if (themeIndex == 23) {
            setTheme(R.style.AppThemeForAll23);

        }
        if (themeIndex == 24) {
            setTheme(R.style.AppThemeForAll24);

        }
    }
}

/*
 * Lists the break-in alerts stored in VaultDatabase, keeping only rows whose photo file still
 * exists, and shows each with a thumbnail and its formatted time. Tapping a row opens
 * Activity_Alerts_Single with the row's position; that screen rebuilds the list with the same
 * query and file filter, so the index points at the same alert. Clearing all alerts deletes the
 * files in the alerts folder and the table rows on a background task, then reloads. The list is
 * rebuilt in onResume, so deletions made on the detail screen show on return.
 */
package com.dev.mediavault.activities;

import app.prefs.AppConstants;
import app.prefs.VaultDatabase;
import app.prefs.VaultUtils;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import com.dev.mediavault.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import app.model.AlertItem;

public class Activity_Alerts extends BaseActivity {
    /**
     * Stored theme number; applyTheme maps 0 to 24 to a style and makes no setTheme call for any
     * other value.
     */
    int themeIndex;
    VaultDatabase database;
    ListView listView;
    AdView adView;
    RelativeLayout noPhotoLayout;
    private InterstitialAd interstitialAd;

    /**
     * Replaced wholesale by loadAlerts; the adapter reads this field on every call, so it sees the
     * latest list.
     */
    ArrayList<AlertItem> alerts = new ArrayList<>();

    /**
     * Shows a progress dialog on the UI thread, deletes the photos and table rows in the
     * background, then reloads the list and dismisses the dialog. It is only started from the menu
     * after a check that the alerts folder exists and holds files, since listFiles returns null
     * for a missing folder.
     */
    private class DeleteAlersTask extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... params) {
            File storageDir = new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.vaultDirName + "/" + AppConstants.alertsDirName);
            File[] files = storageDir.listFiles();
            for (File file : files) {
                file.delete();
            }

            // Rows go as well as files; loadAlerts would already hide rows whose file is gone, but
            // clearing them leaves the table empty.
            database.clearAlerts();
            return "Done";
        }

        @Override
        protected void onPostExecute(String result) {
            loadAlerts();
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(Activity_Alerts.this);
            progressDialog.setMessage("Please wait");
            progressDialog.show();
        }
    }

    /**
     * Reads the stored timestamp, which uses a 24-hour time without separators after the
     * underscore, so a time part of 143012 means 14:30:12. Returns null when the text doesn't
     * match the pattern.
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

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences(AppConstants.prefsName, MODE_PRIVATE);
        themeIndex = prefs.getInt(AppConstants.prefSelectedAppNumber, 0);


        // The theme has to be set before setContentView so the inflated views pick it up.
        applyTheme();

        setContentView(R.layout.activity_alerts);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle("Break-in Alerts");

        database = new VaultDatabase(this);

        listView = (ListView) findViewById(R.id.listView1);
        noPhotoLayout = (RelativeLayout) findViewById(R.id.layNoPhoto);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Only the list position is passed; the detail screen rebuilds the same filtered
                // list and indexes into it.
                Intent intent = new Intent(Activity_Alerts.this, Activity_Alerts_Single.class);
                intent.putExtra("POSITION", position);
                startActivity(intent);

            }
        });

        // Ads are set up only with a network connection and while the pro-upgrade preference still
        // holds its empty default.
        if (VaultUtils.isNetworkConnected(this)) {
            String proApp = VaultUtils.getStringPref(this, AppConstants.prefProAppUpgrade, "");
            if (proApp.equals("")) {
                setupAds();
            }
        }

    }


    private void showDeleteConfirmation() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage("Are you sure you want to clear all Break-in alerts?");
        alertDialog.setPositiveButton("yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {


                // Only the yes button starts the delete task; No just closes the dialog.
                new DeleteAlersTask().execute();

            }
        });
        alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        alertDialog.create().show();
    }

    /**
     * getItem and getItemId return placeholder values; the click handler works from the position
     * alone.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return alerts.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on each call instead of reusing convertView, which is why
            // the ViewHolder lint warning is suppressed.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_alerts_list_items, null);
            TextView textInfo = (TextView) convertView.findViewById(R.id.textView7);
            ImageView thumbView = (ImageView) convertView.findViewById(R.id.imageView4);

// Load the alert photo asynchronously into the thumbnail view.
            File imgFile = new File(alerts.get(position).getImagePath());

            // The photo is scaled to 200 by 500 pixels and center-cropped to fill that box, with
            // the loading drawable shown until Picasso finishes.
            int photoW = 200;
            int photoH = 500;
            Picasso.get().load(imgFile).resize(photoW, photoH).centerCrop().placeholder(R.drawable.ic_loading).into(thumbView);


            textInfo.setText(alerts.get(position).getDateTime());
            return convertView;
        }
    };

    /**
     * Rebuilds the list from the database. The adapter is detached, rows are read in cursor order
     * and each stored time is reformatted for display. The adapter is then attached again before
     * the empty-state view is toggled.
     */
    private void loadAlerts() {
        alerts = new ArrayList<>();
        listView.setAdapter(null);

        Cursor cursor = database.getAlerts();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String alertID = cursor.getString(cursor
                        .getColumnIndexOrThrow("AlertColumnID"));
                String alertAppName = cursor.getString(cursor
                        .getColumnIndexOrThrow("AlertAppName"));
                Date alertDateTime = parseDate(cursor.getString(cursor
                        .getColumnIndexOrThrow("AlertDateTime")));
                // hh is the 12-hour clock, so the pattern carries the AM/PM marker: a stored 143012
                // is displayed as 02:30:12 PM.
                SimpleDateFormat displayFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a", Locale.ENGLISH);
                String alertImage = cursor.getString(cursor
                        .getColumnIndexOrThrow("AlertImage"));


                File imgFile = new File(alertImage);
                // Rows whose photo file is missing are skipped, so positions count only alerts
                // that can be shown.
                if (imgFile.exists()) {
                    String outputString = displayFormat.format(alertDateTime);
                    alerts.add(new AlertItem(alertID, alertAppName, outputString, alertImage));
                }


            } while (cursor.moveToNext());
        }
        cursor.close();
        listView.setAdapter(adapter);
        // With no alerts the placeholder layout is shown; otherwise it is hidden.
        if (alerts.size() == 0) {
            noPhotoLayout.setVisibility(View.VISIBLE);
        } else {
            noPhotoLayout.setVisibility(View.GONE);
        }

    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // The confirmation appears only when the alerts folder exists and has at least one
            // file; otherwise a toast says there is nothing to clear.
            case R.id.deleteAll:
                File storageDir = new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.vaultDirName + "/" + AppConstants.alertsDirName);
                if (storageDir.exists() && storageDir.listFiles().length > 0) {
                    showDeleteConfirmation();
                } else {
                    Toast.makeText(this, "No alerts found", Toast.LENGTH_SHORT).show();
                }


                return true;

            // The up arrow, enabled in onCreate, closes this screen.
            case android.R.id.home:
                finish();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_alert, menu);
        return true;
    }


    @Override
    public void onPause() {
        // adView stays null unless setupAds ran, hence the same check here, in onResume and in
        // onDestroy.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }


    /**
     * Loads the banner and makes it visible once an ad arrives, then counts visits with ads in a
     * preference.
     */
    private void setupAds() {
        adView = (com.google.android.gms.ads.AdView) findViewById(R.id.adView);

        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                .build();

        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);


                super.onAdLoaded();
            }
        });


        // Trace of the counter: the first visit reads 0 and stores 1, and the second reads 1 and
        // stores 2. From the third visit on, the count is at least 2, is held at 2, and an
        // interstitial is requested each time.
        int numTimes = VaultUtils.getIntPref(this, AppConstants.prefAdsAlertsActivity, 0);

        // The interstitial is shown once this screen has been opened with ads a few times
        if (numTimes >= 2) {
            VaultUtils.setIntPref(this, AppConstants.prefAdsAlertsActivity, 2);
            loadInterstitialAd();
        } else {
            numTimes++;
            VaultUtils.setIntPref(this, AppConstants.prefAdsAlertsActivity, numTimes);
        }
    }


    private void loadInterstitialAd() {


        AdRequest adRequest = new AdRequest.Builder().build();

        // Loading is asynchronous; a loaded ad is kept in interstitialAd and shown at once, while
        // a failure is logged and leaves the field null.
        InterstitialAd.load(this, getString(R.string.adsInterstitialID), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.i("ADS_INTERSTITIAL", loadAdError.getMessage());
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded(InterstitialAd interstitialAds) {
                interstitialAd = interstitialAds;
                showInterstitialAd();


            }
        });
    }

    private void showInterstitialAd() {
        // Does nothing when no ad is held.
        if (interstitialAd != null) {
            interstitialAd.show(Activity_Alerts.this);

            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {

                }

                @Override
                public void onAdShowedFullScreenContent() {

                    // The field is cleared once the ad is on screen, so the same ad object is not
                    // shown a second time.
                    interstitialAd = null;
                }

                @Override
                public void onAdDismissedFullScreenContent() {

                }
            });
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Each index from 0 to 24 selects one style; the checks are independent and compare against
     * distinct values, so at most one matches.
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


    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();

        // Reloading here rather than in onCreate covers the first display and any return from the
        // detail screen, where alerts may have been deleted.
        loadAlerts();
    }

}

/*
 * Lets the user pick which launcher entry point the app shows. A grid lists eight icons with
 * labels, and a tap disables every entry-point component through PackageManager, then enables the
 * one matching the tapped position. The chosen label is saved under prefFakeIcon and kept in
 * selectedLabel, which the adapter compares against each row's label to show a selected marker.
 * onCreate applies the saved theme before inflating the layout, then fills the parallel icon and
 * label lists before attaching the adapter. A banner ad is requested only when online and no
 * upgrade preference is stored.
 */
package com.dev.mediavault.activities;

import app.prefs.AppConstants;
import app.prefs.VaultUtils;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dev.mediavault.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class Activity_Fake_Icon extends BaseActivity {


    GridView gridView;
    /**
     * Parallel to iconLabels: index i in both lists describes the same grid cell. That same index
     * is the position onIconSelected switches on, so the three orders must stay aligned.
     */
    ArrayList<Integer> iconResIds = new ArrayList<>();
    ArrayList<String> iconLabels = new ArrayList<>();

    /**
     * Feeds the grid from the two parallel lists. getCount follows iconResIds, so iconLabels must
     * be at least as long or getView throws IndexOutOfBoundsException.
     */
    BaseAdapter iconAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return iconResIds.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row from the item layout. The row's content depends only on
            // position and the current selectedLabel.
            LayoutInflater inflater = LayoutInflater.from(Activity_Fake_Icon.this);
            convertView = inflater.inflate(R.layout.activity_fake_icon_list_items, null);

            ImageView iconImageView = (ImageView) convertView.findViewById(R.id.imageViewIcon);
            ImageView iconImageViewSelected = (ImageView) convertView.findViewById(R.id.imageViewIconSelected);
            TextView iconTextView = (TextView) convertView.findViewById(R.id.TextViewIconName);

            iconImageView.setImageResource(iconResIds.get(position));
            iconTextView.setText(iconLabels.get(position));

            // Selection is matched by label text, not by index, so two items with the same label
            // would both show the marker. With no stored choice, selectedLabel is the app name, so
            // the first cell is marked.
            if (iconLabels.get(position).equals(selectedLabel)){
                iconImageViewSelected.setVisibility(View.VISIBLE);
            }else {
                iconImageViewSelected.setVisibility(View.GONE);
            }

            return convertView;
        }
    };

    SharedPreferences iconPrefs;
    String selectedLabel;

    /**
     * Writing prefHideApp as "false" keeps the hide switch consistent, because choosing an icon
     * re-enables a launcher entry. apply() commits asynchronously: the in-memory value is visible
     * at once but the disk write may lag.
     */
    private void saveSelectedLabel(String label){
        SharedPreferences.Editor prefsEditor = iconPrefs.edit();
        prefsEditor.putString(AppConstants.prefFakeIcon, label);
        prefsEditor.putString(AppConstants.prefHideApp, "false");
        prefsEditor.apply();
    }

    /**
     * Takes a suffix, not a full name: ".Activity_Navigation_Clock" becomes the package name
     * followed by that suffix. DONT_KILL_APP keeps this process running while the component state
     * changes.
     */
    private void disableComponent(String componentName){
        PackageManager packageManager = getPackageManager();
        ComponentName component = new ComponentName(getPackageName(), getPackageName() + componentName);
        packageManager.setComponentEnabledSetting(component,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Maps a grid position to a launcher component and a label: 0 is the real entry under
     * .activities, and 1 to 7 are disguised entries named directly under the package. Each branch
     * enables the component, persists the label, updates selectedLabel and refreshes the grid so
     * the marker moves. Example: tapping the third cell gives id 2, which enables
     * <package>.Activity_Navigation_Calculator and saves the calculator label.
     */
    private void onIconSelected(int id){
        if (id == 0){

            enableComponent(getPackageName() + ".activities.Activity_Navigation");
            saveSelectedLabel(getResources().getString(R.string.app_name));
            selectedLabel = getResources().getString(R.string.app_name);
            iconAdapter.notifyDataSetChanged();

        }else if (id == 1){

            enableComponent(getPackageName() + ".Activity_Navigation_Clock");
            saveSelectedLabel(getResources().getString(R.string.label_fake_clock));
            selectedLabel = getResources().getString(R.string.label_fake_clock);
            iconAdapter.notifyDataSetChanged();

        }else if (id == 2){

            enableComponent(getPackageName() + ".Activity_Navigation_Calculator");
            saveSelectedLabel(getResources().getString(R.string.label_fake_calculator));
            selectedLabel = getResources().getString(R.string.label_fake_calculator);
            iconAdapter.notifyDataSetChanged();

        }else if (id == 3){

            enableComponent(getPackageName() + ".Activity_Navigation_Weather");
            saveSelectedLabel(getResources().getString(R.string.label_fake_weather));
            selectedLabel = getResources().getString(R.string.label_fake_weather);
            iconAdapter.notifyDataSetChanged();

        }else if (id == 4){

            enableComponent(getPackageName() + ".Activity_Navigation_Calendar");
            saveSelectedLabel(getResources().getString(R.string.label_fake_calendar));
            selectedLabel = getResources().getString(R.string.label_fake_calendar);
            iconAdapter.notifyDataSetChanged();

        }else if (id == 5){

            enableComponent(getPackageName() + ".Activity_Navigation_Notes");
            saveSelectedLabel(getResources().getString(R.string.label_fake_notes));
            selectedLabel = getResources().getString(R.string.label_fake_notes);
            iconAdapter.notifyDataSetChanged();

        }else if (id == 6){

            enableComponent(getPackageName() + ".Activity_Navigation_Browser");
            saveSelectedLabel(getResources().getString(R.string.label_fake_browser));
            selectedLabel = getResources().getString(R.string.label_fake_browser);
            iconAdapter.notifyDataSetChanged();

        }else if (id == 7){

            enableComponent(getPackageName() + ".Activity_Navigation_Radio");
            saveSelectedLabel(getResources().getString(R.string.label_fake_radio));
            selectedLabel = getResources().getString(R.string.label_fake_radio);
            iconAdapter.notifyDataSetChanged();

        }else {
            // Positions outside 0 to 7 only redraw the grid. The click handler has already
            // disabled all eight components, so in that case none is enabled.
            iconAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Unlike disableComponent, this expects the fully qualified class name, which is why callers
     * prepend getPackageName() themselves.
     */
    private void enableComponent(String componentName){
        PackageManager packageManager = getPackageManager();
        ComponentName component = new ComponentName(this, componentName);
        packageManager.setComponentEnabledSetting(component,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    SharedPreferences appPrefs;
    int themeIndex;
    int primaryColor;


    @Override
    public void onBackPressed() {
        super.onBackPressed();


    }

    /**
     * Rebuilds both lists from scratch, so calling it again never duplicates entries. Entry 0 uses
     * the real app icon and name; the rest use the disguise icons in the order onIconSelected
     * expects.
     */
    private void loadIconData(){
        iconResIds = new ArrayList<>();
        iconLabels = new ArrayList<>();

        //iconResId
        iconResIds.add(R.drawable.app_icon);
        iconResIds.add(R.mipmap.ic_fake_clock);
        iconResIds.add(R.mipmap.ic_fake_calculator);
        iconResIds.add(R.mipmap.ic_fake_weather);
        iconResIds.add(R.mipmap.ic_fake_calendar);
        iconResIds.add(R.mipmap.ic_fake_notes);
        iconResIds.add(R.mipmap.ic_fake_browser);
        iconResIds.add(R.mipmap.ic_fake_radio);

        iconLabels.add(getResources().getString(R.string.app_name));
        iconLabels.add(getResources().getString(R.string.label_fake_clock));
        iconLabels.add(getResources().getString(R.string.label_fake_calculator));
        iconLabels.add(getResources().getString(R.string.label_fake_weather));
        iconLabels.add(getResources().getString(R.string.label_fake_calendar));
        iconLabels.add(getResources().getString(R.string.label_fake_notes));
        iconLabels.add(getResources().getString(R.string.label_fake_browser));
        iconLabels.add(getResources().getString(R.string.label_fake_radio));

    }

    /**
     * Each value from 0 to 24 selects its matching style; any other value leaves the activity's
     * manifest theme in place.
     */
    private void applyTheme(){
        if (themeIndex == 0){
            setTheme(R.style.AppThemeForAll);
        }
        if (themeIndex == 1){
            setTheme(R.style.AppThemeForAll1);
        }
        if (themeIndex == 2){
            setTheme(R.style.AppThemeForAll2);
        }
        if (themeIndex == 3){
            setTheme(R.style.AppThemeForAll3);
        }
        if (themeIndex == 4){
            setTheme(R.style.AppThemeForAll4);
        }
        if (themeIndex == 5){
            setTheme(R.style.AppThemeForAll5);
        }
        if (themeIndex == 6){
            setTheme(R.style.AppThemeForAll6);
        }
        if (themeIndex == 7){
            setTheme(R.style.AppThemeForAll7);
        }
        if (themeIndex == 8){
            setTheme(R.style.AppThemeForAll8);
        }
        if (themeIndex == 9){
            setTheme(R.style.AppThemeForAll9);
        }
        if (themeIndex == 10){
            setTheme(R.style.AppThemeForAll10);
        }
        if (themeIndex == 11){
            setTheme(R.style.AppThemeForAll11);
        }
        if (themeIndex == 12){
            setTheme(R.style.AppThemeForAll12);
        }
        if (themeIndex == 13){
            setTheme(R.style.AppThemeForAll13);
        }
        if (themeIndex == 14){
            setTheme(R.style.AppThemeForAll14);
        }
        if (themeIndex == 15){
            setTheme(R.style.AppThemeForAll15);
        }
        if (themeIndex == 16){
            setTheme(R.style.AppThemeForAll16);
        }
        if (themeIndex == 17){
            setTheme(R.style.AppThemeForAll17);
        }
        if (themeIndex == 18){
            setTheme(R.style.AppThemeForAll18);
        }
        if (themeIndex == 19){
            setTheme(R.style.AppThemeForAll19);
        }
        if (themeIndex == 20){
            setTheme(R.style.AppThemeForAll20);
        }
        if (themeIndex == 21){
            setTheme(R.style.AppThemeForAll21);
        }
        if (themeIndex == 22){
            setTheme(R.style.AppThemeForAll22);
        }
        if (themeIndex == 23){
            setTheme(R.style.AppThemeForAll23);
        }
        if (themeIndex == 24){
            setTheme(R.style.AppThemeForAll24);
        }
    }

    private void loadAd(){
        // Issues one banner request into the layout's adView, and the listener is attached after
        // the request.
        final AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
        // The ad view is made visible only from this listener's onAdLoaded() callback.
        adView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme number must be read before applyTheme, because setTheme only affects views
        // inflated afterwards. That is why theming runs ahead of setContentView.
        appPrefs = getSharedPreferences(AppConstants.prefsName, MODE_PRIVATE);
        themeIndex = appPrefs.getInt(AppConstants.prefSelectedAppNumber, 0);
        primaryColor = appPrefs.getInt(AppConstants.prefSelectedAppColor, ContextCompat.getColor(this, R.color.colorPrimary));

        applyTheme();

        setContentView(R.layout.activity_fake_icon);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getResources().getString(R.string.fake_icon));

        // Reads the same named preference file as appPrefs. With no stored choice, the real app
        // name counts as selected.
        iconPrefs = getSharedPreferences(AppConstants.prefsName, MODE_PRIVATE);
        selectedLabel = iconPrefs.getString(AppConstants.prefFakeIcon, getString(R.string.app_name));

        gridView = findViewById(R.id.gridView1);
        loadIconData();
        gridView.setAdapter(iconAdapter);
        // Disabling all eight entries before enabling one leaves exactly one launcher entry active
        // after an in-range tap, whichever was active before.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                disableComponent(".activities.Activity_Navigation");
                disableComponent(".Activity_Navigation_Clock");
                disableComponent(".Activity_Navigation_Calculator");
                disableComponent(".Activity_Navigation_Notes");
                disableComponent(".Activity_Navigation_Weather");
                disableComponent(".Activity_Navigation_Calendar");
                disableComponent(".Activity_Navigation_Browser");
                disableComponent(".Activity_Navigation_Radio");

                onIconSelected(position);
            }
        });

        //Ads
        if(VaultUtils.isNetworkConnected(this)) {
            String purchaseUpgrade = VaultUtils.getStringPref(this, AppConstants.prefProAppUpgrade,"");
            if (purchaseUpgrade.equals("")) {
                loadAd();
            }
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow closes the screen; other items fall through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


}

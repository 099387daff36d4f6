/*
 * Saves a newly drawn pattern as its SHA-1 string under prefPattern and marks the unlock type as
 * pattern, for the confirm screen to check against later.
 */
package com.dev.mediavault.patternlockactivities;

import android.content.SharedPreferences;
import android.os.Bundle;

import app.prefs.AppConstants;

import java.util.List;

import me.zhanghai.android.patternlock.PatternUtils;
import me.zhanghai.android.patternlock.PatternView;
import me.zhanghai.android.patternlock.SetPatternActivity;

public class Set_Pattern_Activity extends SetPatternActivity {

    @Override
    protected void onSetPattern(List<PatternView.Cell> pattern) {
        // Stored with the same PatternUtils.patternToSha1String encoding that Confirm_Pattern_Activity compares
        // against. apply writes asynchronously.
        final String hashedPattern = PatternUtils.patternToSha1String(pattern);
        SharedPreferences prefs = getSharedPreferences(AppConstants.prefsName, MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.putString(AppConstants.prefPattern, hashedPattern);
        prefsEditor.putString(AppConstants.prefUnlockType, "pattern");
        prefsEditor.apply();

        // When started with FROM_FORGET set to the string "true", the screen closes right after
        // saving; any other value or a missing extra leaves it open.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String fromForget = extras.getString("FROM_FORGET");
            if (fromForget != null) {
                if (fromForget.equals("true")) {
                    finish();
                }
            }
        }
    }
}

/*
 * Settings launcher screen built from preference headers and always run in single-pane mode. On
 * creation it calls Utility.restartServices and sends users who have not finished onboarding to
 * the onboarding screen. It then refreshes the purchase state, relaunching itself with a cleared
 * settings cache when the callback reports response 1. The options menu shows the changelog entry
 * with an unread icon until the changelog has been seen.
 */
package de.welnenor.android.agenda;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.activities.AppCompatPreferenceActivity;
import de.welnenor.android.calendar.core.activities.OnboardingActivity;
import de.welnenor.android.calendar.core.changelog.Changelog;
import de.welnenor.android.calendar.core.purchase.InAppPurchaseManager;
import de.welnenor.android.calendar.core.purchase.PurchaseCallback;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.List;

public class GeneralSettingsActivity extends AppCompatPreferenceActivity {

    /**
     * The device is always treated as not having an extra-large screen.
     */
    private static boolean isXLargeTablet(Context context) {
        return false;
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Hide the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    private void startOnboardingActivity() {
        startActivity(new Intent(this, OnboardingActivity.class));
        finish();
    }

    @Override
    protected boolean isValidFragment(String s) {
        // Only the base PreferenceFragment class name is accepted for fragments opened from
        // headers.
        return PreferenceFragment.class.getName().equals(s);
    }

    @Override
    @TargetApi(11)
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must precede super.onCreate, where PreferenceActivity reads its intent; because
        // isXLargeTablet returns false, EXTRA_NO_HEADERS is always true.
        getIntent().putExtra(PreferenceActivity.EXTRA_NO_HEADERS, !isXLargeTablet(getApplicationContext()));
        super.onCreate(savedInstanceState);
        Utility.restartServices(this);

        // The stored flag defaults to "false", and Boolean.valueOf yields true only for "true"
        // ignoring case, so a missing setting also leads to onboarding.
        if (!Boolean.valueOf(SettingsManager.getInstance().loadSetting(this, Constants.GENERAL_SETTINGS, Settings.OnboardingCompleted, "false"))) {
            startOnboardingActivity();
            finish();
            // Returning skips the purchase check and the action bar setup for this instance.
            return;
        }

        new InAppPurchaseManager().updatePurchaseState(this, new PurchaseCallback() {
            @Override
            public void callback(int request, String purchaseData) {

            }

            @Override
            public void callback(int request, int response) {
                // Response 1 clears cached settings and restarts this screen with
                // FLAG_ACTIVITY_CLEAR_TOP so it is rebuilt from reloaded values.
                if (response == 1) {
                    SettingsManager.getInstance().clearSettingsCache();
                    Intent intent = new Intent(GeneralSettingsActivity.this, GeneralSettingsActivity.class);
                    finish();
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        });

        setupActionBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.launcher_menu, menu);

        Changelog changelog = new Changelog(this);
        // While the changelog is unseen, the item with the changelog id gets the unread icon;
        // other items keep theirs.
        if (!changelog.hasChangelogBeenSeen()) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getItemId() == R.id.changelog) {
                    menu.getItem(i).setIcon(R.drawable.whats_new_unread);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onIsMultiPane() {
        // Always false, which matches the no-headers extra set in onCreate.
        return isXLargeTablet(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.changelog) {
            new Changelog(this).show();
            // Icon reverts to the normal variant as soon as the changelog is shown.
            item.setIcon(R.drawable.whats_new);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}

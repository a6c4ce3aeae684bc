/*
 * Checks that the launcher activity sends a first-time user to the onboarding slides only once.
 * The test launches the overview activity, starts the onboarding it asked for, pages to the last
 * slide and finishes it. It then launches again to confirm that no onboarding follows.
 */
package de.welnenor.android.calendar.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.testing.HomeScreen;

@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {

    /**
     * Opens the overview activity through the package's launch intent and idles, so anything it
     * starts on launch is recorded on the returned activity's shadow.
     */
    private static Activity launch(Application app) {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(WidgetInstancesOverviewActivity.class, launch).setup().get();
        HomeScreen.idle();
        return launcher;
    }

    @Test
    public void showsItsSlidesAtTheFirstStartAndNotAgainOnceFinished() {
        Application app = HomeScreen.setUpDevice();
        Intent started = shadowOf(launch(app)).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), started.getComponent().getClassName());

        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, started).setup().get();
        ViewPager slides = onboarding.findViewById(R.id.view_pager);
        // There are four slides, so three Next clicks move from slide 0 to slide 3, the last one,
        // where Next is hidden.
        assertEquals(4, slides.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            onboarding.findViewById(R.id.button_next).performClick();
            HomeScreen.idle();
        }
        assertEquals(3, slides.getCurrentItem());
        assertEquals(View.GONE, onboarding.findViewById(R.id.button_next).getVisibility());
        onboarding.findViewById(R.id.button_start).performClick();
        // Start finishes the onboarding and saves OnboardingCompleted as true. The "false" default
        // makes a missing value fail.
        assertTrue(onboarding.isFinishing());
        assertEquals("true", SettingsManager.getInstance().loadSetting(app, Constants.GENERAL_SETTINGS, Settings.OnboardingCompleted, "false"));

        // Once that setting is saved, a second launch starts nothing.
        assertNull("the second start opens no onboarding", shadowOf(launch(app)).getNextStartedActivity());
    }
}

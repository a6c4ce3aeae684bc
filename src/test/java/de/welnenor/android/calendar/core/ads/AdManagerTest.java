/*
 * Checks AdManager when the rewarded ad load serves no ad under Robolectric. The load is started
 * and the main looper drained, then show is called twice with a listener that fails the test on
 * any reward. The call passing false raises no toast, while the two-argument call tells the user
 * through a toast that an ad must first be loaded.
 */
package de.welnenor.android.calendar.core.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.welnenor.android.calendar.core.R;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    @Test
    public void withNoAdServedShowOnlyTellsTheUserWhenAsked() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Any reward callback throws here and fails the test, since no ad was served.
        OnUserEarnedRewardListener reward = new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                throw new AssertionError("no ad, no reward");
            }
        };
        AdManager.loadRewardedVideoAd(activity);
        // Runs the queued main-thread tasks so the load attempt has finished before show is
        // called.
        shadowOf(Looper.getMainLooper()).idle();

        AdManager.show(activity, false, reward);
        assertNull(ShadowToast.getTextOfLatestToast());
        AdManager.show(activity, reward);
        assertEquals(activity.getString(R.string.promotion_ad_need_load), ShadowToast.getTextOfLatestToast());
    }
}

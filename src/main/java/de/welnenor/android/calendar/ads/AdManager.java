/*
 * Wraps a single rewarded video ad for the app as a singleton that also acts as its own listener.
 * Each call that passes an Activity replaces the stored context, fetches the ad object for it,
 * registers this listener and starts a load. show() records the widget id and the settings keys to
 * unlock. onRewarded() saves the current time under each key and empties the key list.
 * onRewardedVideoAdClosed() takes that empty list as the sign of a fully viewed ad and restarts
 * into settings; otherwise it reloads.
 */
package de.welnenor.android.calendar.ads;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.PinkiePie;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.activities.SettingsActivity;
import de.welnenor.android.calendar.settings.SettingsManager;
import de.welnenor.android.calendar.settings.identifier.KeyDecorator;
import de.welnenor.android.calendar.utility.Utility;

import java.util.Date;

public class AdManager implements RewardedVideoAdListener {

    /**
     * The shared instance, created only by getInstance(Activity).
     */
    private static AdManager instance;
    private RewardedVideoAd mAd;
    Context context;
    String[] reward; // prefs keys
    /**
     * rewardNames[i] is read for each reward[i], so this array must be at least as long as reward.
     */
    String[] rewardNames; // display name of rewards
    int appWidgetId; // widget id passed when showing the ad
    /**
     * The last load failure code from the listener; 0 means no failure, and every load resets it.
     */
    int error = 0;

    private AdManager(Context context) {
        setContext(context);
    }

    private void clearState() {
        appWidgetId = 0;
        reward = new String[0];
        rewardNames = new String[0];
    }


    /**
     * Throws unless getInstance(Activity) has already run, so callers without an Activity depend
     * on that earlier setup.
     */
    public static AdManager getInstance() throws Exception {
        if (instance == null)
            throw new Exception("No instance available");

        return instance;
    }

    public static AdManager getInstance(Activity context) {
        if (instance == null)
            instance = new AdManager(context);

        // Runs for an existing instance too, so every call rebinds to the newest Activity and
        // starts a fresh load.
        instance.setContext(context);
        return instance;
    }

    /**
     * True only after show() set a nonzero widget id and onRewarded() emptied the key list; an ad
     * dismissed early leaves the keys in place. With widget id 0 the list is not read at all.
     */
    private boolean gotRewarded() {
        return appWidgetId != 0 && reward.length == 0;
    }

    private void setContext(Context context) {
        this.context = context;
        mAd = MobileAds.getRewardedVideoAdInstance(context);
        mAd.setRewardedVideoAdListener(this);

        loadRewardedVideoAd();
    }

    public int getErrorCode() {
        return error;
    }

    public boolean hasErrors() {
        return error != 0;
    }

    public boolean isLoaded() {
        if (hasErrors())
            return false;

        return mAd.isLoaded();
    }

    /**
     * Clears any earlier error first; for pro users of the given widget id it does nothing else.
     */
    public void loadRewardedVideoAd() {
        error = 0;
        if (!Utility.isProVersion(context, appWidgetId)) {
            context.getString(R.string.reward_video_ad_unit_id);
            new AdRequest.Builder().build();
            PinkiePie.DianePie();
        }
    }

    public void onDestroy() {
        mAd.destroy(context);
    }

    public void onPause() {
        mAd.pause(context);
    }

    public void onResume() {
        mAd.resume(context);
    }


    @Override
    public void onRewarded(RewardItem reward) {
        long now = new Date().getTime();
        String displayName = "";
        for (int i = 0; i < this.reward.length; i++) {
            // Keys are stored without their _placeholder part, so unlock_placeholder is saved as
            // unlock. The value is the reward time in milliseconds, stored under widget id 0.
            String key = this.reward[i].replaceAll("_placeholder", ""); // drop _placeholder suffix
            // Only the last name survives the loop; with no keys the toast shows an empty name.
            displayName = rewardNames[i];
            SettingsManager.getInstance().save(context, 0, new SettingsManager.SimpleSetting(new KeyDecorator(key), String.valueOf(now)));
        }

        Toast.makeText(context, String.format(context.getString(R.string.promotion_reward_granted), displayName), Toast.LENGTH_LONG).show();

        // gotRewarded() checks for this empty list when the ad closes.
        this.reward = new String[0];
        this.rewardNames = new String[0];
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // restart app if ad was fully viewed
        if (gotRewarded())
            Utility.restartApp((Activity) context, SettingsActivity.class, appWidgetId);
        else
            loadRewardedVideoAd();
        // Resets the widget id and the lists after either branch, so a later close without show()
        // does not restart the app.
        clearState();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // Kept until the next load; while it is nonzero, isLoaded() returns false.
        error = errorCode;
    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {

    }

    /**
     * Stores the request before checking readiness, so if the ad is not loaded the values stay
     * until the next close or reward.
     */
    public void show(int appWidgetId, String[] reward, String[] rewardNames) {
        this.appWidgetId = appWidgetId;
        this.reward = reward;
        this.rewardNames = rewardNames;

        if (mAd.isLoaded()) {
            PinkiePie.DianePie();
        } else {
            Toast.makeText(context, context.getString(R.string.promotion_ad_need_load), Toast.LENGTH_LONG).show();
        }
    }
}

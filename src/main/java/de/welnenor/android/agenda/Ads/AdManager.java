/*
 * Keeps one shared manager for rewarded video ads and rebinds it to whichever activity was passed
 * last. A caller uses show to record a widget id, reward setting keys and their display names;
 * onRewarded writes the current time under each key, and onRewardedVideoAdClosed then either
 * restarts into settings for that widget or loads a new ad. The fields appWidgetId, reward and
 * rewardNames are shared between show and these callbacks and are cleared after every close.
 * getInstance(Activity) must run before the no-argument getInstance, which throws otherwise.
 */
package de.welnenor.android.agenda.Ads;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.PinkiePie;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import de.welnenor.android.agenda.R;
import de.welnenor.android.agenda.Settings.KeyDecorator;
import de.welnenor.android.agenda.SettingsActivity;
import de.welnenor.android.agenda.SettingsManager;
import de.welnenor.android.agenda.Utility;

import java.util.Date;

public class AdManager implements RewardedVideoAdListener {
    /**
     * The constructor is only reached from getInstance(Activity), so context is always an
     * Activity.
     */
    private AdManager(Context context) {
        setContext(context);
    }

    /**
     * Resets what show recorded, so gotRewarded stays false until the next show.
     */
    private void clearState() {
        reward = new String[]{};
        rewardNames = new String[]{};
        appWidgetId = 0;
    }

    /**
     * Throws instead of creating because creation needs an activity.
     */
    public static AdManager getInstance() throws Exception {
        if (instance == null)
            throw new Exception("No instance available");

        return instance;
    }

    /**
     * Each call rebinds to the given activity: it fetches the ad instance for it, registers the
     * listener again and starts a load.
     */
    public static AdManager getInstance(Activity activity) {
        if (instance == null)
            instance = new AdManager(activity);
        instance.setContext(activity);

        return instance;
    }

    /**
     * True only if show stored a nonzero widget id and the reward array is now empty. For example,
     * show(5, {"a"}, {"A"}) followed by onRewarded empties the array, so the result is true.
     * Closing without a reward leaves length 1, so it is false. An empty array passed to show also
     * yields true.
     */
    private boolean gotRewarded() {
        boolean ret = false;
        if (appWidgetId != 0 && reward.length == 0)
            ret = true;
        return ret;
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
        return !hasErrors() && mAd.isLoaded();
    }

    /**
     * Clears the stored error first, so an earlier failure no longer makes isLoaded false. Pro
     * users are skipped, checked with the current appWidgetId, which is 0 before any show and
     * after clearState.
     */
    public void loadRewardedVideoAd() {
        error = 0;
        if (!Utility.isProVersion(context, appWidgetId)) {
            context.getString(R.string.reward_video_ad_unit_id);
            new AdRequest.Builder().build();
            PinkiePie.DianePie();
        }
    }

    @SuppressWarnings("unused")
    public void onDestroy() {
        mAd.destroy(context);
    }

    @SuppressWarnings("unused")
    public void onPause() {
        mAd.pause(context);
    }

    @SuppressWarnings("unused")
    public void onResume() {
        mAd.resume(context);
    }

    @Override
    public void onRewarded(RewardItem reward) {
        long timestamp = new Date().getTime();

        String key;
        String name = "";
        for (int i = 0; i < this.reward.length; i++) {
            key = this.reward[i].replaceAll("_placeholder", "");
            name = rewardNames[i];
            SettingsManager.getInstance()
                    .save(
                            context,
                            0,
                            new SettingsManager.SimpleSetting(new KeyDecorator(key), String.valueOf(timestamp)));
        }

        Toast.makeText(context, String.format(context.getString(R.string.promotion_reward_granted), name), Toast.LENGTH_LONG).show();
        this.reward = new String[]{};
        rewardNames = new String[]{};
    }

    @Override
    public void onRewardedVideoAdClosed() {

        Activity ac = (Activity) context;
        // After a reward the app restarts into SettingsActivity for that widget. Otherwise a new
        // ad is loaded so the next show has one ready.
        if (gotRewarded())
            Utility.restartApp(ac, SettingsActivity.class, appWidgetId);
        else
            loadRewardedVideoAd();

        clearState();
    }

    int error = 0;

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        // The code stays in place, making isLoaded false and hasErrors true, until the next
        // loadRewardedVideoAd resets it.
        error = i;
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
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
     * The arguments are stored before the ad plays because onRewarded and the close callback read
     * them. If no ad is loaded, only a toast appears and the stored state remains until the next
     * close or show.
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

    Context context;
    private RewardedVideoAd mAd;

    private static AdManager instance;

    int appWidgetId;
    String[] reward;
    String[] rewardNames;
}

/*
 * Decides when a non-pro user should see the promotion popup and opens it. The due time comes from
 * stored settings: the last popup date plus an extension period, or, before any popup, the first
 * open date plus a trial period. A value of 0 means no known date. The singleton caches that time.
 * Showing the popup stores the current time as the new last date and clears the cache, so the next
 * check recomputes it.
 */
package de.welnenor.android.calendar.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.welnenor.android.calendar.promotion.PromotionPopupActivity;
import de.welnenor.android.calendar.settings.Settings;
import de.welnenor.android.calendar.settings.SettingsManager;
import de.welnenor.android.calendar.utility.Constants;
import de.welnenor.android.calendar.utility.Utility;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class PromotionPopupManager {

    private static PromotionPopupManager instance;
    /**
     * Default passed to loadSetting, so a missing date parses to 0, the no-date value.
     */
    public static String NO_VALUE_FROM_DB = "0";

    private PromotionPopupManager() {
    }

    /**
     * Cached due time in epoch milliseconds; 0 means not yet computed or no date known.
     */
    private long nextPopupInMillis = 0L;

    /**
     * Any failure while loading or parsing, such as a non-numeric stored value, is swallowed and
     * yields 0, which suppresses the popup.
     */
    private long getDateForNextPromotionPopup(Context context) {
        long nextPopupInMillis = 0L;
        try {
            Long lastDate = Long.valueOf(SettingsManager.getInstance().loadSetting(context, Constants.GENERAL_SETTINGS, Settings.GeneralLastPromotionPopupDate, NO_VALUE_FROM_DB));
            if (lastDate != 0L) { // popup was already shown before
                // With a last date of 1,000,000 ms and an extension of one day, the result is
                // 86,400,000 + 1,000,000 = 87,400,000 ms.
                nextPopupInMillis = TimeUnit.DAYS.toMillis(Constants.TEST_PHASE_EXTENSION_TIME_FOR_POPUP_IN_DAYS) + lastDate;
            } else { // show for the first time
                Long firstActivationDate = Long.valueOf(SettingsManager.getInstance().loadSetting(context, Constants.GENERAL_SETTINGS, Settings.GeneralFirstOpenDate, NO_VALUE_FROM_DB));
                if (firstActivationDate != 0L) {
                    nextPopupInMillis = TimeUnit.DAYS.toMillis(Constants.TEST_PHASE_IN_DAYS) + firstActivationDate;
                }
            }
        } catch (Exception e) {
        }

        return nextPopupInMillis;
    }

    public static PromotionPopupManager getInstance() {
        if (instance == null) {
            instance = new PromotionPopupManager();

        }

        return instance;
    }

    private boolean hasToShowPromotionPopup(Context context) {
        if (nextPopupInMillis != 0L) {
            return nextPopupInMillis < new Date().getTime();
        } else {
            nextPopupInMillis = getDateForNextPromotionPopup(context); // retrieve data from storage/calculate it only once
        }

        // A result that is still 0 is not cached, so every later call reads storage again until a
        // date exists.
        if (nextPopupInMillis != 0L)
            return nextPopupInMillis < new Date().getTime();

        return false;
    }


    /**
     * Sends a SELECT_CONTENT event with the same label in all four fields. Analytics errors are
     * ignored, so they cannot stop the popup.
     */
    private void logAction(Context ctx) {
        try {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
            if (mFirebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "promotion_popup_displayed");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "promotion_popup_displayed");
                bundle.putString(FirebaseAnalytics.Param.VALUE, "promotion_popup_displayed");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "promotion_popup_displayed");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        } catch (Exception e) {

        }
    }

    private void startPromotionPopupIntent(Context context) {
        logAction(context);

        Intent dialogIntent = new Intent(context, PromotionPopupActivity.class);
        // NEW_TASK allows starting from a non-Activity context; CLEAR_TASK, which requires it,
        // clears the task the popup opens in.
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(dialogIntent);
    }

    private void updateTimeForNextPopup(Context context) {
        SettingsManager.getInstance().save(context, Constants.GENERAL_SETTINGS, new SettingsManager.SimpleSetting(Settings.GeneralLastPromotionPopupDate, String.valueOf(new Date().getTime())));
        // Clearing the cache makes the next check recompute from the date just saved.
        nextPopupInMillis = 0;
    }

    public boolean showPromotionPopup(Context context, int appWidgetId) {
        if (Utility.isProVersion(context, appWidgetId)) {
            return false; // user is already pro
        }

        boolean result = hasToShowPromotionPopup(context);
        if (result) {
            // The date is saved before the activity starts, so a repeated call sees the new due
            // time and does not open a second popup.
            updateTimeForNextPopup(context);
            startPromotionPopupIntent(context);
        }

        // close notification panel
        if (result)
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        // True only when the popup was started.
        return result;
    }
}

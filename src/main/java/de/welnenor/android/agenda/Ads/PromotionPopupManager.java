/*
 * Decides when to open the promotion popup for non-pro users and opens it. The due time is the
 * stored last-popup time plus the extension days, or, if there is none, the first-open time plus
 * the test-phase days. It is cached in nextPopupInMillis until a popup is shown; the current time
 * is then saved as the last-popup time and the cache is cleared, so the next check reads the new
 * due time.
 */
package de.welnenor.android.agenda.Ads;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.welnenor.android.agenda.Constants;
import de.welnenor.android.agenda.PromotionPopupActivity;
import de.welnenor.android.agenda.Settings.Settings;
import de.welnenor.android.agenda.SettingsManager;
import de.welnenor.android.agenda.Utility;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class PromotionPopupManager {

    private PromotionPopupManager() {
    }

    /**
     * Stored values are parsed as longs, and the "0" default means no value. A missing or
     * unparsable value, or any exception, leaves the result at 0. Example: last popup at T gives T
     * plus the extension days in milliseconds.
     */
    private long getDateForNextPromotionPopup(Context context) {
        long dateFirstOrForNextPopup = 0;

        try {
            Long date;
            date = Long.valueOf(SettingsManager.getInstance().loadSetting(context, Constants.GENERAL_SETTINGS, Settings.GeneralLastPromotionPopupDate, NO_VALUE_FROM_DB));
            if (date != 0) {
                dateFirstOrForNextPopup = date + TimeUnit.DAYS.toMillis(Constants.TEST_PHASE_EXTENSION_TIME_FOR_POPUP_IN_DAYS);
            } else {
                date = Long.valueOf(SettingsManager.getInstance().loadSetting(context, Constants.GENERAL_SETTINGS, Settings.GeneralFirstOpenDate, NO_VALUE_FROM_DB));
                if (date != 0) {
                    dateFirstOrForNextPopup = date + TimeUnit.DAYS.toMillis(Constants.TEST_PHASE_IN_DAYS);
                }
            }
        } catch (Exception e) {
        }

        return dateFirstOrForNextPopup;
    }

    public static PromotionPopupManager getInstance() {
        if (instance == null)
            instance = new PromotionPopupManager();

        return instance;
    }

    /**
     * Returns true only when the due time is strictly earlier than now. A cached value of 0 counts
     * as unknown, so the stored dates are read again on every call until one of them exists.
     */
    private boolean hasToShowPromotionPopup(Context context) {
        if (nextPopupInMillis != 0)
            return nextPopupInMillis >= new Date().getTime() ? false : true;

        nextPopupInMillis = getDateForNextPromotionPopup(context);
        if (nextPopupInMillis != 0)
            return nextPopupInMillis >= new Date().getTime() ? false : true;

        // if we have no first open date we return false as we can not compare anything here
        return false;
    }

    /**
     * Sends a SELECT_CONTENT event with the same event name in all four parameters. Any failure is
     * swallowed, so logging cannot stop the popup.
     */
    private void logAction(Context context) {
        try {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            if (mFirebaseAnalytics != null) {
                Bundle params = new Bundle();
                String event = "promotion_popup_displayed";
                params.putString(FirebaseAnalytics.Param.ITEM_ID, event);
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, event);
                params.putString(FirebaseAnalytics.Param.VALUE, event);
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, event);
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

            }
        } catch (Exception e) {
        }
    }

    private void startPromotionPopupIntent(Context context) {
        logAction(context);
        Intent intent = new Intent(context, PromotionPopupActivity.class);
        // NEW_TASK lets a non-activity context start the popup; CLEAR_TASK makes it the only
        // activity in its task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    private void updateTimeForNextPopup(Context context) {

        // save new time for next popup to database
        SettingsManager.getInstance().save(context,
                Constants.GENERAL_SETTINGS,
                new SettingsManager.SimpleSetting(Settings.GeneralLastPromotionPopupDate, String.valueOf(new Date().getTime())));

        // Clearing the cache makes the next check recompute the due time from the date just saved.
        nextPopupInMillis = 0;
    }

    /**
     * Pro users get false and nothing is saved. The date is saved before the popup starts, so a
     * repeated call finds the popup is not yet due again.
     */
    public boolean showPromotionPopup(Context context, int widgetId) {
        if (Utility.isProVersion(context, widgetId))
            return false;

        boolean hasToShow = hasToShowPromotionPopup(context);
        if (hasToShow) {
            updateTimeForNextPopup(context);
            startPromotionPopupIntent(context);
        }

        if (hasToShow) {
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }

        return hasToShow;
    }

    private long nextPopupInMillis = 0;
    /**
     * Parses to 0, which the date logic treats as no stored value.
     */
    public static String NO_VALUE_FROM_DB = "0";
    private static PromotionPopupManager instance;
}

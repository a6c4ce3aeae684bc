/*
 * Decides when to open a full-screen promotion activity for users who are not pro and records each
 * showing. A lazily created singleton caches the next due time in milliseconds. That time is
 * computed from stored settings: the last popup date plus an extension period, or else the first
 * open date plus a test period. showPromotionPopup checks the due time, saves the current time as
 * the last popup date, clears the cache so the next check recomputes from the stored value, and
 * starts the activity in a new task.
 */
package de.welnenor.android.calendar.core.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import de.welnenor.android.calendar.core.promotion.PromotionPopupActivity;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class PromotionPopupManager {

    /**
     * Default returned for missing settings; it parses to 0, which the code treats as no stored
     * date.
     */
    public static String NO_VALUE_FROM_DB = "0";
    private static PromotionPopupManager instance = null;
    /**
     * Cached due time; 0 means not computed yet or nothing scheduled, and either way settings are
     * read again on the next check.
     */
    private long nextPopupInMillis = 0L;

    private PromotionPopupManager () {

    }

    public static PromotionPopupManager getInstance () {
        if (instance == null) {
            instance = new PromotionPopupManager();
        }

        return instance;
    }

    private boolean hasToShowPromotionPopup (Context context) {
        // A nonzero cached value is compared with the clock directly, without reading settings.
        if (nextPopupInMillis != 0) {
            return nextPopupInMillis < new Date().getTime();
        }

        nextPopupInMillis = getDateForNextPromotionPopup(context);

        // When no date is stored, the helper returns 0 and no popup is due; the 0 stays cached, so
        // each later call reads the settings again.
        return nextPopupInMillis != 0 && nextPopupInMillis < new Date().getTime();
    }

    private long getDateForNextPromotionPopup (Context context) {
        try {
            Long lastPopupDate = Long.valueOf(
                    SettingsManager.getInstance()
                            .loadSetting(context,
                                    Constants.GENERAL_SETTINGS,
                                    Settings.GeneralLastPromotionPopupDate,
                                    NO_VALUE_FROM_DB));

            // Example: if the last popup was at 1,000,000 ms and the extension were 2 days, the
            // next popup is due at 1,000,000 + 172,800,000 = 173,800,000 ms.
            if (lastPopupDate != 0) {
                Long nextPopup = Long.valueOf(lastPopupDate + TimeUnit.DAYS.toMillis(Constants.TEST_PHASE_EXTENSION_TIME_FOR_POPUP_IN_DAYS));
                return nextPopup;
            }

            // Reached only when no popup has ever been recorded, so the first popup counts from
            // the first open date.
            Long firstOpenDate = Long.valueOf(
                    SettingsManager.getInstance()
                            .loadSetting(context,
                                    Constants.GENERAL_SETTINGS,
                                    Settings.GeneralFirstOpenDate,
                                    NO_VALUE_FROM_DB));

            if (firstOpenDate != 0) {
                Long nextPopup = Long.valueOf(firstOpenDate + TimeUnit.DAYS.toMillis(Constants.TEST_PHASE_IN_DAYS));
                return nextPopup;
            }
        } catch (Exception e) {

        }

        // Also reached when a stored value is not a valid long and Long.valueOf throws, so bad
        // data means no popup.
        return 0;
    }

    public boolean showPromotionPopup (Context context, int appWidgetId) {
        // Pro users never get the popup; false is returned before the schedule is read or changed.
        if (Utility.isProVersion(context, appWidgetId)) {
            return false;
        }

        boolean showFullScreenPromotionPopup = hasToShowPromotionPopup(context);

        if (showFullScreenPromotionPopup) {
            // Saving the time before starting the activity makes the next due time count from this
            // showing.
            updateTimeForNextPopup(context);
            startPromotionPopupIntent(context);
        }

        // The broadcast is sent only when the popup was started and only up to API level 30.
        if (showFullScreenPromotionPopup && Build.VERSION.SDK_INT <= 30) {
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }

        return showFullScreenPromotionPopup;
    }

    private void updateTimeForNextPopup (Context context) {
        SettingsManager.getInstance().save(context,
                Constants.GENERAL_SETTINGS,
                new SettingsManager.SimpleSetting(Settings.GeneralLastPromotionPopupDate,
                        String.valueOf(new Date().getTime())));
        nextPopupInMillis = 0L;
    }

    private void startPromotionPopupIntent (Context context) {
        Intent promotionPopupIntent = new Intent(context, PromotionPopupActivity.class);
        // NEW_TASK lets a context that is not an activity start it; CLEAR_TASK clears any existing
        // task the activity would join.
        promotionPopupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(promotionPopupIntent);
    }
}

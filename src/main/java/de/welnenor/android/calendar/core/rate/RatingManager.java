/*
 * Decides when to ask the user to rate the app and keeps all of its state in settings under id 0:
 * a status string from AppRateStatus, the last-opened date and the time of the rate click. rate()
 * moves a first run to Initialized and shows the dialog 3 hours after the stored date, or 9 hours
 * after a "later" choice. The dialog buttons record their choice through the static handlers. On
 * resume, rateDone must run before rate(), because rate() resets a Rate status to Initialized and
 * rateDone then ignores it.
 */
package de.welnenor.android.calendar.core.rate;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class RatingManager {

    private static RatingManager instance = null;
    private Context context;
    private int appWidgetId;

    private RatingManager(Context context, int appWidgetId) {
        this.context = context;
        this.appWidgetId = appWidgetId;
    }

    /**
     * Single shared instance. Each call swaps in the given context, but appWidgetId keeps the
     * value from the first call, and showRateMePopup uses that value for its pro check.
     */
    public static RatingManager getInstance(Context context, int appWidgetId) {
        if (instance == null) {
            instance = new RatingManager(context, appWidgetId);
        }
        instance.context = context;
        return instance;
    }

    /**
     * @return date where the widget was last opened/rated
     */
    private Date getLastOpened() {
        // A missing date is read as -1; the current time is then stored and returned, so the delay
        // starts at the first check. A non-numeric stored value makes Long.valueOf throw
        // NumberFormatException.
        Long longLastOpened = Long
                .valueOf(SettingsManager.getInstance().loadSetting(context, 0, Settings.RateAppLastOpenedDate, "-1"));
        if (longLastOpened == -1) {
            Date lastOpened = new Date();
            SettingsManager.getInstance().save(context, 0, new SettingsManager.SimpleSetting(
                    Settings.RateAppLastOpenedDate, String.valueOf(lastOpened.getTime())));
            return lastOpened;
        } else {
            return new Date(longLastOpened);
        }
    }

    private boolean isPlausibleRateTime(Date OriginalTime, Date CalculatedTime) {
        // Counts as a real rating only when Utility.getDateDiff, asked for milliseconds between
        // the rate click and the resume date, reports more than 3500.
        long seconds = Utility.getDateDiff(OriginalTime, CalculatedTime, TimeUnit.MILLISECONDS);
        return seconds > 3500;
    }

    /**
     * Neutral button: once DontAskAgain is saved, every later rate() call returns false without
     * changing anything.
     */
    protected static void onDontAskAgain(Context context) {
        SettingsManager.getInstance().save(context, 0, new SettingsManager.SimpleSetting(Settings.RateAppLastOpenedDate,
                String.valueOf(new Date().getTime())));
        SettingsManager.getInstance().save(context, 0, new SettingsManager.SimpleSetting(Settings.RateAppStatus,
                AppRateStatus.DontAskAgain.toString()));
    }

    /**
     * Positive button: the saved click time is what rateDone later compares with the resume date.
     * Both values are saved before the store is launched, so they are set even when no app can
     * open the link.
     */
    protected static void onRateApp(Context context) {
        SettingsManager.getInstance().save(context, 0, new SettingsManager.SimpleSetting(
                Settings.RateAppTimeWhenRateClicked, String.valueOf(new Date().getTime())));
        SettingsManager.getInstance().save(context, 0,
                new SettingsManager.SimpleSetting(Settings.RateAppStatus, AppRateStatus.Rate.toString()));
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + context.getString(R.string.app_package))));
        } catch (ActivityNotFoundException e) {
            // No installed app can open the store link; the Rate status leads rate() to restart the cycle.
        }
    }

    /**
     * Negative button: resets the last-opened date to now, so the next prompt comes 9 hours after
     * this tap rather than after the earlier date.
     */
    protected static void onRateLater(Context context) {
        SettingsManager.getInstance().save(context, 0, new SettingsManager.SimpleSetting(Settings.RateAppLastOpenedDate,
                String.valueOf(new Date().getTime())));
        SettingsManager.getInstance().save(context, 0, new SettingsManager.SimpleSetting(Settings.RateAppStatus,
                AppRateStatus.RemindMeLater.toString()));
    }

    /**
     * Restarts the cycle: Initialized with a fresh date puts the next prompt at least 3 hours
     * away.
     */
    private void setupInitialize() {
        SettingsManager.getInstance().save(context, 0, new SettingsManager.SimpleSetting(Settings.RateAppStatus,
                AppRateStatus.Initialized.toString()));
        SettingsManager.getInstance().save(context, 0, new SettingsManager.SimpleSetting(Settings.RateAppLastOpenedDate,
                String.valueOf(new Date().getTime())));
    }

    protected String getStatus() {
        String state = SettingsManager.getInstance().loadSetting(context, 0, Settings.RateAppStatus,
                AppRateStatus.NeverAskedBefore.toString());
        return state;
    }

    /**
     * @return true if a user feedback was necessary
     */
    public boolean rate() {
        // Statuses are compared as stored strings; an unknown value reaches the final return false
        // and is left as it is.
        String status = getStatus();
        if (status.equals(AppRateStatus.DontAskAgain.toString())
                || status.equals(AppRateStatus.RatingCompleted.toString())) {
            return false;
        } else if (status.equals(AppRateStatus.Rate.toString())) {
            setupInitialize();
            return false;
        } else if (status.equals(AppRateStatus.Initialized.toString())) {
            // Check if it is time to ask for rating
            Date lastOpened = getLastOpened();
            Calendar c = Calendar.getInstance();
            c.setTime(lastOpened);
            // when was app last opened plus 3 hours
            c.add(Calendar.HOUR, 3);
            // Example: a last-opened date of 10:00 gives 13:00. At 13:01 the dialog is shown and
            // true is returned; at 12:59 nothing happens. The date is not updated here, so every
            // call after the deadline shows the dialog again until a button is chosen.
            if (c.getTime().getTime() < new Date().getTime()) {
                showRateMePopup(context);
                return true;
            }
            return false;
        } else if (status.equals(AppRateStatus.RemindMeLater.toString())) {
            // Check if it is time to ask for rating
            Date lastOpened = getLastOpened();
            Calendar c = Calendar.getInstance();
            c.setTime(lastOpened);
            // when was app last opened plus 9 hours
            c.add(Calendar.HOUR, 9);
            // Same check as for Initialized, but 9 hours after the date that onRateLater stored.
            if (c.getTime().getTime() < new Date().getTime()) {
                showRateMePopup(context);
                return true;
            }
            return false;
        } else if (status.equals(AppRateStatus.NeverAskedBefore.toString())) {
            // Initialize
            setupInitialize();
            return false;
        }

        return false;
    }

    public void rateDone(Date appResumeDate) {
        // Only a pending Rate status is resolved. A missing click time or a null resume date
        // leaves it as Rate, and the next rate() turns it back into Initialized.
        if (!getStatus().equals(AppRateStatus.Rate.toString())) {
            return;
        }
        Long longRateClicked = Long
                .valueOf(SettingsManager.getInstance().loadSetting(context, 0, Settings.RateAppTimeWhenRateClicked, "-1"));
        if (longRateClicked == -1) {
            return;
        }
        Date rateClicked = new Date(longRateClicked);
        if (appResumeDate == null) {
            return;
        }
        // A plausible gap ends all asking through RatingCompleted; otherwise setupInitialize
        // restarts the 3-hour wait.
        if (isPlausibleRateTime(rateClicked, appResumeDate)) {
            SettingsManager.getInstance().save(context, 0, new SettingsManager.SimpleSetting(Settings.RateAppStatus,
                    AppRateStatus.RatingCompleted.toString()));
            return;
        } else {
            setupInitialize();
            return;
        }
    }

    public void showRateMePopup(final Context context) {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            RatingManager.onRateApp(context);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            RatingManager.onRateLater(context);
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            RatingManager.onDontAskAgain(context);
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Only pro versions get the "don't ask again" button; other versions can only rate or
            // postpone.
            if (Utility.isProVersion(context, appWidgetId)) {
                builder.setNeutralButton(context.getString(R.string.rate_option_dont_ask_again), dialogClickListener);
            }
            builder.setTitle(context.getString(R.string.rate_title));
            // The user cannot close the dialog with back or an outside tap without picking a
            // button.
            builder.setCancelable(false);
            builder.setIcon(R.drawable.ic_star_black_24dp);
            builder.setMessage(context.getString(R.string.rate_description));
            builder.setPositiveButton(context.getString(R.string.rate_option_rate), dialogClickListener);
            builder.setNegativeButton(context.getString(R.string.rate_option_later), dialogClickListener).show();
        } catch (Exception e) {
            return;
        }
    }
}

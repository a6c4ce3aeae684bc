/*
 * Decides when to show a rate prompt and records what the user chose, keeping all state in
 * app-wide settings (widget id INVALID_APPWIDGET_ID) as a status string plus millisecond
 * timestamps. rate() reads the status. NeverAskedBefore and Rate both move to Initialized and
 * restart the clock; Initialized shows the dialog after 3 hours and RemindMeLater after 9 hours.
 * The dialog buttons call onRateApp, onRateLater or onDontAskAgain, which store the new status and
 * time. rateDone only acts after onRateApp has stored Rate, and it marks the rating completed only
 * when more than 3.5 seconds passed since the click.
 */
package de.welnenor.android.agenda.Rate;

import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import de.welnenor.android.agenda.R;
import de.welnenor.android.agenda.Settings.Settings;
import de.welnenor.android.agenda.SettingsManager;
import de.welnenor.android.agenda.Utility;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Rate Me PopUp
 *
 */
public class RatingManager {

    private Context context;
    private int appWidgetId;
    private static RatingManager instance;

    private RatingManager(Context context, int appWidgetId) {
        this.context = context;
        this.appWidgetId = appWidgetId;
    }

    /**
     * Returns the one shared instance. appWidgetId is fixed by the first call, while context is
     * replaced on every call, so later calls with other widget ids still use the first id.
     */
    public static RatingManager getInstance(Context context, int appWidgetId){
        if(instance == null)
            instance = new RatingManager(context, appWidgetId);

        instance.context = context;
        return instance;
    }

    /**
     * Reads the stored millisecond timestamp. The default "-1" means none exists yet, so the
     * current time is saved and returned, and the first wait counts from now.
     */
    private Date getLastOpened(){
        Long long_str = Long.valueOf(SettingsManager.getInstance().loadSetting(context, AppWidgetManager.INVALID_APPWIDGET_ID, Settings.RateAppLastOpenedDate, "-1"));
        if(long_str == -1){ // Setup first time, save current datetime
            Date now = new Date();
            SettingsManager.getInstance().save(context, AppWidgetManager.INVALID_APPWIDGET_ID,
                    new SettingsManager.SimpleSetting(Settings.RateAppLastOpenedDate, String.valueOf(now.getTime())));
            return now;
        }
        return new Date(long_str);
    }

    /**
     * Compares the gap in milliseconds, despite the variable name. For example, a click at 0 ms
     * and completion at 3000 ms fails, while completion at 4000 ms passes the 3500 ms threshold.
     */
    private boolean isPlausibleRateTime(Date rateClickedTime, Date rateCompletionTime){
        long seconds = Utility.getDateDiff(rateClickedTime, rateCompletionTime, TimeUnit.MILLISECONDS);
        return seconds > 1000 * 3.5; // 3.5 seconds
    }

    /**
     * Once DontAskAgain is stored, rate() returns false without showing anything for as long as
     * that status stays.
     */
    protected static void onDontAskAgain(Context context){
        SettingsManager.getInstance().save(context, AppWidgetManager.INVALID_APPWIDGET_ID,
                new SettingsManager.SimpleSetting(Settings.RateAppLastOpenedDate, String.valueOf(new Date().getTime())));
        SettingsManager.getInstance().save(context, AppWidgetManager.INVALID_APPWIDGET_ID,
                new SettingsManager.SimpleSetting(Settings.RateAppStatus, AppRateStatus.DontAskAgain.toString()));
    }

    /**
     * The click time saved here is what rateDone later compares against to judge whether a real
     * rating happened.
     */
    protected static void onRateApp(Context context){
        // save info when Rate It was clicked:
        SettingsManager.getInstance().save(context, AppWidgetManager.INVALID_APPWIDGET_ID,
                new SettingsManager.SimpleSetting(Settings.RateAppTimeWhenRateClicked, String.valueOf(new Date().getTime())));

        // change the status to Rate so our app can check if app was really rated
        SettingsManager.getInstance().save(context, AppWidgetManager.INVALID_APPWIDGET_ID,
                new SettingsManager.SimpleSetting(Settings.RateAppStatus, AppRateStatus.Rate.toString()));

        // open app store to rate the app
        try {
            // Opens the store page through the market scheme. If no activity can handle it, the
            // exception is swallowed and the status stays Rate.
            context.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + context.getString(R.string.app_package))));
        }
        catch (ActivityNotFoundException ex){
        }

    }

    /**
     * Restarts the clock and stores RemindMeLater, so rate() waits 9 hours from now before showing
     * the dialog again.
     */
    protected static void onRateLater(Context context){
        SettingsManager.getInstance().save(context, AppWidgetManager.INVALID_APPWIDGET_ID,
                new SettingsManager.SimpleSetting(Settings.RateAppLastOpenedDate, String.valueOf(new Date().getTime())));
        SettingsManager.getInstance().save(context, AppWidgetManager.INVALID_APPWIDGET_ID,
                new SettingsManager.SimpleSetting(Settings.RateAppStatus, AppRateStatus.RemindMeLater.toString()));
    }

    /**
     * Puts the prompt cycle back to its start: status Initialized and last-opened now, so the next
     * dialog can come 3 hours later.
     */
    private void setupInitialize(){
        SettingsManager.getInstance().save(context, AppWidgetManager.INVALID_APPWIDGET_ID,
                new SettingsManager.SimpleSetting(Settings.RateAppStatus, AppRateStatus.Initialized.toString()));
        SettingsManager.getInstance().save(context, AppWidgetManager.INVALID_APPWIDGET_ID,
                new SettingsManager.SimpleSetting(Settings.RateAppLastOpenedDate, String.valueOf(new Date().getTime())));
    }

    /**
     * Returns NeverAskedBefore when no status has been stored yet, which is the case on first use.
     */
    protected String getStatus(){
        return SettingsManager.getInstance().loadSetting(context, AppWidgetManager.INVALID_APPWIDGET_ID, Settings.RateAppStatus, AppRateStatus.NeverAskedBefore.toString());
    }

    /**
     * Checks if App should ask the user to rate
     * @return true if needs rating
     */
    public boolean rate(){
        String status= getStatus();

        if(status.equals(AppRateStatus.DontAskAgain.toString()))
            return false;

        if(status.equals(AppRateStatus.RatingCompleted.toString()))
            return false;

        // A status still at Rate means the store was opened but rateDone has not settled the
        // outcome, so the cycle restarts without showing the dialog.
        if(status.equals(AppRateStatus.Rate.toString())){
            setupInitialize();
            return false;
        }

        if(status.equals(AppRateStatus.Initialized.toString())){
            Date last = getLastOpened();;
            Calendar c = Calendar.getInstance();
            c.setTime(last);
            // Example: last opened at 10:00 gives 13:00, and the dialog shows only if the current
            // time is later than that.
            c.add(Calendar.HOUR, 3);

            if(c.getTime().getTime() < new Date().getTime()){
                showRateMePopup(context);
                return true;
            }

            return false;
        }

        if(status.equals(AppRateStatus.RemindMeLater.toString())){

            Date last = getLastOpened();;
            Calendar c = Calendar.getInstance();
            c.setTime(last);
            // Same check with a 9-hour wait. Last opened at 10:00 means no dialog before 19:00.
            c.add(Calendar.HOUR, 9);

            if(c.getTime().getTime() < new Date().getTime()){
                showRateMePopup(context);
                return true;
            }

            return false;
        }

        // First run only starts the clock; the dialog can show no earlier than 3 hours later.
        if(status.equals(AppRateStatus.NeverAskedBefore.toString())){
            setupInitialize();
            return false;
        }

        // Any unrecognised stored status shows nothing.
        return false;
    }

    /**
     * when is the moment the rating is taken to be finished. It is compared with the click time
     * stored by onRateApp; null or a missing click time leaves the status at Rate.
     */
    public void rateDone(Date when){
        if(!getStatus().equals(AppRateStatus.Rate.toString()))
            return;

        Long long_str = Long.valueOf(SettingsManager.getInstance().loadSetting(context, AppWidgetManager.INVALID_APPWIDGET_ID, Settings.RateAppTimeWhenRateClicked, "-1"));
        if(long_str == -1) // Rate not clicked
            return;

        Date rateClickedTime = new Date(long_str);
        if(when == null) // no rate been done
            return;

        // Example: click at 12:00:00 and when at 12:00:05 is 5000 ms, so the rating counts as
        // completed; 12:00:02 would restart the cycle instead.
        if(isPlausibleRateTime(rateClickedTime, when)){ // consider to be rated
            SettingsManager.getInstance().save(context, AppWidgetManager.INVALID_APPWIDGET_ID,
                    new SettingsManager.SimpleSetting(Settings.RateAppStatus, AppRateStatus.RatingCompleted.toString()));
        }
        else {
            // restart popup logic, rating time is too short to be valid
            setupInitialize();
        }
    }

    /**
     * The dialog cannot be dismissed without a button, so a choice is always recorded. Any
     * exception while building or showing it is ignored, and then no state changes.
     */
    public void showRateMePopup(final Context context){
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The button constants map positive to rate, neutral to don't-ask-again and
                    // negative to later.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            onRateApp(context);
                            break;

                        case DialogInterface.BUTTON_NEUTRAL:
                            onDontAskAgain(context);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            onRateLater(context);
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The don't-ask-again button is offered only when Utility.isProVersion is true for the
            // appWidgetId kept from the first getInstance call.
            if(Utility.isProVersion(context, this.appWidgetId))
                builder.setNeutralButton(context.getString(R.string.rate_option_dont_ask_again), dialogClickListener);
            builder.setTitle(context.getString(R.string.rate_title));
            builder.setCancelable(false);
            builder.setIcon(R.drawable.ic_star_black_24dp);
            builder.setMessage(context.getString(R.string.rate_description));
            builder.setPositiveButton(context.getString(R.string.rate_option_rate),dialogClickListener);
            builder.setNegativeButton(context.getString(R.string.rate_option_later), dialogClickListener).show();
        }
        catch (Exception ex){
        }

    }




}

/*
 * Creates and migrates the app's SQLite database. onCreate builds the layout, widget, property and
 * task tables and deploys the default layouts. onUpgrade, also used for downgrades, redeploys
 * those layouts and then runs a chain of stepwise migrations that rewrite stored widget and layout
 * settings. Each migration walks the widget instance ids from Utility and reads or writes settings
 * through the SettingsManager singleton, using the same db handle that SQLiteOpenHelper passes in.
 * Every appVersion method and both deploy calls catch all exceptions, so their failures don't
 * abort opening the database.
 */
package de.welnenor.android.calendar.core.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;

import java.util.Arrays;

import de.welnenor.android.calendar.core.AppConfigurationProvider;
import de.welnenor.android.calendar.core.layout.builder.BuilderDefault;
import de.welnenor.android.calendar.core.settings.CalendarSettingsGeneral;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.identifier.GeneralLayoutElements;
import de.welnenor.android.calendar.core.settings.identifier.SimpleLayoutSettings;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

public class CalendarDatabaseHelper extends SQLiteOpenHelper {

    //increase version if database scheme changes!
    public static final int DATABASE_VERSION = 15;
    /**
     * File name handed to SQLiteOpenHelper; changing it makes the helper open a different, empty
     * database and run onCreate again.
     */
    public static final String DATABASE_NAME = "CalendarWidget.db";

    /**
     * Kept for the deploy calls and the widget id lookups in the migrations, which run later
     * inside the SQLiteOpenHelper callbacks.
     */
    Context context;

    public CalendarDatabaseHelper(Context context) {
        // The null cursor factory selects the default cursors. SQLiteOpenHelper compares
        // DATABASE_VERSION with the version stored in the file to decide whether onCreate,
        // onUpgrade or onDowngrade runs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        db.execSQL("PRAGMA foreign_keys = ON;");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created in this fixed order; widget rows refer to layout ids through
        // layout_2_layout, as the queries in the migrations show.
        LayoutContract.Layout.createTable(db);
        WidgetContract.Widget.createTable(db);
        PropertyContract.Property.createTable(db);
        TaskContract.createTable(db);


        //deploy default layouts
        try {
            // Any exception from building or deploying the default layout is ignored, so the empty
            // tables are still kept and the database version is still recorded.
            AppConfigurationProvider.get().getLayoutFactory().createLayout().deploy(context, db);
        } catch (Exception e) {
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Tracks the highest step already applied. It only grows, so each block below runs at most
        // once and only when the stored version is below its threshold. Example: old 12, new 15
        // runs the task table creation at 13, appVersion_1_38 at 14 and the task table creation
        // again at 15.
        int nextVersion = oldVersion;

        // Runs on every version change, before any migration, so the settings migrations below see
        // the freshly deployed default layouts.
        redeployLayouts(db);
        // Versions without a block, such as 4, 7 and 8, need no step of their own; an old version
        // of 4 still passes the check against 5 and gets appVersion37.
        if (nextVersion < 3 && newVersion >= 3) {
            nextVersion = 3;
            appVersion22(db);
        }

        if (nextVersion < 5 && newVersion >= 5) {
            nextVersion = 5;
            appVersion37(db);
        }
        if (nextVersion < 6 && newVersion >= 6) {
            nextVersion = 6;
            appVersion43(db);
        }
        if (nextVersion < 9 && newVersion >= 9) {
            nextVersion = 9;
            appVersion50(db);
        }
        if (nextVersion < 10 && newVersion >= 10) {
            nextVersion = 10;
            appVersion69(db);
        }
        if (nextVersion < 11 && newVersion >= 11) {
            nextVersion = 11;
            appVersion_1_19_0(db);
        }
        if (nextVersion < 12 && newVersion >= 12) {
            nextVersion = 12;
            appVersion_1_20_0(db);
        }
        if (nextVersion < 13 && newVersion >= 13) {
            nextVersion = 13;
            // Also repeated at step 15, so an install already at 13 or 14 calls
            // TaskContract.createTable once more.
            TaskContract.createTable(db);
        }
        if (nextVersion < 14 && newVersion >= 14) {
            nextVersion = 14;
            appVersion_1_38(db);
        }
        if (nextVersion < 15 && newVersion >= 15) {
            nextVersion = 15;
            TaskContract.createTable(db);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // For a downgrade, oldVersion exceeds newVersion, so every newVersion threshold check
        // fails once nextVersion starts high. Example: old 15, new 14 matches no block, and only
        // redeployLayouts runs.
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Same deploy as in onCreate; failures are ignored so the version steps that follow still run.
     */
    private void redeployLayouts(SQLiteDatabase db) {
        //deploy default layouts
        try {
            AppConfigurationProvider.get().getLayoutFactory().createLayout().deploy(context, db);
        } catch (Exception e) {
        }
    }

    /**
     * For each widget that has the RoundCorners or RoundBadges setting, writes the matching border
     * radius as a layout property; the two checks are independent.
     */
    private void appVersion_1_38(SQLiteDatabase db) {
        try {
            // This lookup passes true as the extra argument, unlike the other migrations.
            for (int appWidgetId : Utility.getAllWidgetInstanceIds(context, true)) {

                // Boolean.valueOf is true only for the text "true" in any letter case; an unset
                // setting falls back to "false" and is left alone.
                if (Boolean.valueOf(SettingsManager.getInstance().loadSetting(db, appWidgetId, Settings.RoundCorners, "false")))
                    SettingsManager.getInstance().saveAsLayoutProperty(db, appWidgetId, new SettingsManager.SimpleSetting(Settings.BackgroundBorderRadius, String.valueOf(Constants.BACKGROUND_DEFAULT_RADIUS)));
                if (Boolean.valueOf(SettingsManager.getInstance().loadSetting(db, appWidgetId, Settings.RoundBadges, "false")))
                    SettingsManager.getInstance().saveAsLayoutProperty(db, appWidgetId, new SettingsManager.SimpleSetting(Settings.BadgesBorderRadius, String.valueOf(Constants.BADGE_DEFAULT_RADIUS)));
            }

        } catch (Exception exc) {
        }
    }

    /**
     * Moves the week-number background color onto the weekend-day element and clears it on the
     * week numbers, for every widget id.
     */
    private void appVersion_1_20_0(SQLiteDatabase db) {
        try {
            for (int appWidgetId : Utility.getAllWidgetInstanceIds(context)) {
                SettingsManager.LayoutElementSettings daysSettings = SettingsManager.getInstance().loadSetting(db, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_DAYS_OF_WEEKEND);
                SettingsManager.LayoutElementSettings weeknumbersSettings = SettingsManager.getInstance().loadSetting(db, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);

                // A null result means the week-number element has nothing to carry over, and the
                // weekend days keep their own color.
                Integer color = weeknumbersSettings.backgroundColor(false);
                if (color != null)
                    daysSettings.setBackgroundColor(weeknumbersSettings.backgroundColor());
                // Zero is Color.TRANSPARENT in Android's ARGB ints; it is set even when no color
                // was moved.
                weeknumbersSettings.setBackgroundColor(0);

                // Both objects are saved for each widget, so the weekend-day element is written
                // back even when its color did not change.
                SettingsManager.getInstance().save(db, appWidgetId, daysSettings);
                SettingsManager.getInstance().save(db, appWidgetId, weeknumbersSettings);
            }

        } catch (Exception exc) {
        }
    }

    /**
     * Splits the old ShowWeeks value into a presentation mode plus a separate ShowWeeksEvents
     * flag, stored as widget properties.
     */
    private void appVersion_1_19_0(SQLiteDatabase db) {
        try {
            for (int appWidgetId : Utility.getAllWidgetInstanceIds(context)) {
                // An unset ShowWeeks reads as "days", which matches none of the checks below and
                // is left unchanged.
                String showWeeks = SettingsManager.getInstance().loadSetting(db, appWidgetId, Settings.ShowWeeks, "days");

                // The three listed modes only gain ShowWeeksEvents=false; any value not named
                // here, or WEEKS, is not touched by this branch.
                if (showWeeks.equals(CalendarSettingsGeneral.PresentationMode.FLAT.toString()) || showWeeks.equals(CalendarSettingsGeneral.PresentationMode.INLINE_AGENDA.toString()) || showWeeks.equals(CalendarSettingsGeneral.PresentationMode.INLINE_AGENDA_SINGLE_LINE.toString()))
                    SettingsManager.getInstance().saveAsWidgetProperty(db, appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowWeeksEvents, Boolean.FALSE.toString()));
                else if (showWeeks.equals(CalendarSettingsGeneral.PresentationMode.WEEKS.toString())) {
                    // WEEKS becomes FLAT with ShowWeeksEvents=true. The flag is written first,
                    // before ShowWeeks is overwritten.
                    SettingsManager.getInstance().saveAsWidgetProperty(db, appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowWeeksEvents, Boolean.TRUE.toString()));
                    SettingsManager.getInstance().saveAsWidgetProperty(db, appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowWeeks, CalendarSettingsGeneral.PresentationMode.FLAT.toString()));
                }
            }

        } catch (Exception exc) {
        }
    }

    /**
     * Converts each stored progress bar size from pixels to dp with the current display, for every
     * widget and the notification widget id.
     */
    private void appVersion69(SQLiteDatabase db) {
        try {
            int[] appWidgetIds = Utility.getAllWidgetInstanceIds(context);
            // Grows the array by one slot so the notification widget id, appended last, is
            // migrated together with the real widget ids.
            appWidgetIds = Arrays.copyOf(appWidgetIds, appWidgetIds.length + 1);
            appWidgetIds[appWidgetIds.length - 1] = Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION;
            for (int i = 0; i < appWidgetIds.length; i++) {
                int appWidgetId = appWidgetIds[i];

                //Progressbar height in density independent pixels
                SettingsManager.LayoutElementSettings progressbarSettings = SettingsManager.getInstance().loadSetting(db, appWidgetId, GeneralLayoutElements.ProgressBar);
                // The progress bar keeps its height in the font size field. It is read, converted
                // and saved back, so running this step twice would convert twice.
                progressbarSettings.setFontSize(Utility.pxToDp(context, progressbarSettings.fontSize()));
                SettingsManager.getInstance().save(db, appWidgetId, progressbarSettings);
            }

        } catch (Exception exc) {
        }
    }

    /**
     * Adds strike-through and font settings for completed titles and appointment details, plus two
     * layout flags, to each widget that has a layout row.
     */
    private void appVersion22(SQLiteDatabase db) {
        try {
            int[] appWidgetIds = Utility.getAllWidgetInstanceIds(context);

            //PROPERTY STRIKETHROUGH FOR TITLES
            SettingsManager.LayoutElementSettings titleCompletedSettings = SettingsManager.createEmptySettings(
                    new BuilderDefault(null).property(GeneralLayoutElements.Title).isCompleted(true).build()
            );
            // Both settings objects are built once outside the loop and reused. The loop changes
            // only their font color per widget, so strike-through and size 11 are shared by all
            // widgets.
            titleCompletedSettings.setStrikeThrough(true);
            SettingsManager.LayoutElementSettings detailsCompletedSettings = SettingsManager.createEmptySettings(
                    new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isCompleted(true).build()
            );
            // Only the details element gets an explicit font size; the title keeps whatever
            // createEmptySettings gives it.
            detailsCompletedSettings.setFontSize(11);

            // The catch wraps the whole loop, so an exception for one widget also skips every
            // widget after it.
            for (int appWidgetId : appWidgetIds) {

                // Looks up the layout type through the widget's layout_2_layout column. A widget
                // with no widget or layout row yields no result and is skipped.
                try (Cursor cursor = db.rawQuery("select type from layout where _id =(select layout_2_layout from widget where widget_instance_id=?);",
                        new String[]{String.valueOf(appWidgetId)})) {
                    if (cursor.moveToFirst()) {
                        // Layouts of type "simple" get one font color and every other type gets
                        // another. The value is set on the shared objects just before they are
                        // saved.
                        if (cursor.getString(0).equals("simple")) {
                            titleCompletedSettings.setFontColor(Color.rgb(185, 185, 185));
                            detailsCompletedSettings.setFontColor(Color.rgb(185, 185, 185));
                        } else {
                            titleCompletedSettings.setFontColor(Color.rgb(158, 158, 158));
                            detailsCompletedSettings.setFontColor(Color.rgb(158, 158, 158));
                        }
                        SettingsManager.getInstance().save(db, appWidgetId, titleCompletedSettings);
                        SettingsManager.getInstance().save(db, appWidgetId, detailsCompletedSettings);

                        //PROPERTY USE DEFAULT COLOR FOR COMPLETED APPOINTMENTS
                        SettingsManager.getInstance().saveAsLayoutProperty(db, appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.TitleUseDefaultForCompleted, Boolean.FALSE.toString()));
                        // Written only for widgets whose layout row was found, inside the same
                        // branch as the saved settings.
                        SettingsManager.getInstance().saveAsLayoutProperty(db, appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.DetailsUseDefaultForCompleted, Boolean.FALSE.toString()));
                    }
                }
            }

        } catch (Exception exc) {
        }
    }

    /**
     * Writes a fresh progress bar configuration and two layout flags for every widget and for the
     * notification widget id.
     */
    private void appVersion37(SQLiteDatabase db) {
        try {
            int[] appWidgetIds = Utility.getAllWidgetInstanceIds(context);
            // As in appVersion69, the notification widget id is appended so it receives the same
            // settings as the real widgets.
            appWidgetIds = Arrays.copyOf(appWidgetIds, appWidgetIds.length + 1);
            appWidgetIds[appWidgetIds.length - 1] = Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION;
            for (int i = 0; i < appWidgetIds.length; i++) {
                int appWidgetId = appWidgetIds[i];
                // Only the notification widget id consults Utility.isProVersion; every real widget
                // id gets false.
                boolean isProVersion = appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION ? Utility.isProVersion(context, db) : false;

                //PROGRESSBAR CONFIGURATION
                SettingsManager.LayoutElementSettings progressbarSettings = SettingsManager.createEmptySettings(
                        GeneralLayoutElements.ProgressBar);
                progressbarSettings.setFontColor(Constants.SIMPLE_LAYOUT_PROGRESS_COLOR);
                progressbarSettings.setBackgroundColor(Constants.SIMPLE_LAYOUT_PROGRESS_BACKGROUND_COLOR);
                progressbarSettings.setFontSize(Constants.PROGRESSBAR_HEIGHT_IN_DP);
                SettingsManager.getInstance().save(db, appWidgetId, progressbarSettings);
                // So the progress bar starts enabled only for the notification widget, and only
                // when isProVersion returned true; all others are stored as "false".
                SettingsManager.getInstance().saveAsLayoutProperty(db, appWidgetId, new SettingsManager.SimpleSetting(Settings.ProgressBarEnable, isProVersion ? "true" : "false"));
                SettingsManager.getInstance().saveAsLayoutProperty(db, appWidgetId, new SettingsManager.SimpleSetting(Settings.ProgressBarUseCalendarColor, "false"));
            }

        } catch (Exception exc) {
        }
    }

    /**
     * Writes month calendar colors and sizes per widget, with one set for layouts of type "simple"
     * and one for all other types.
     */
    private void appVersion43(SQLiteDatabase db) {
        try {
            int[] appWidgetIds = Utility.getAllWidgetInstanceIds(context);
            for (int i = 0; i < appWidgetIds.length; i++) {

                int appWidgetId = appWidgetIds[i];

                boolean isProVersion = appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION ? Utility.isProVersion(context, db) : false;

                String layoutName = null;
                boolean found = false;

                // Same layout type lookup as in appVersion22. The found flag separates a missing
                // row from any type value.
                try (Cursor cursor = db.rawQuery("select type from layout where _id =(select layout_2_layout from widget where widget_instance_id=?);",
                        new String[]{String.valueOf(appWidgetId)})) {
                    if (cursor.moveToFirst()) {
                        found = true;
                        layoutName = cursor.getString(0);
                    }
                }

                // Widgets without a matching layout row get no month calendar settings at all.
                if (found) {
                    // Both branches write the same five elements and the current week color. Font
                    // size is 12 except 9 for week numbers; background is 0 (transparent) except
                    // for today's cell; only today is underlined.
                    if (layoutName.equals("simple")) {
                        SettingsManager.SimpleSetting s = new SettingsManager.SimpleSetting(Settings.MonthCalendarCurrentWeekColor, String.valueOf(Color.argb(110, 240, 240, 240)));
                        SettingsManager.getInstance().saveAsLayoutProperty(db, appWidgetId, s);
                        SettingsManager.LayoutElementSettings monthCalendarSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY);
                        monthCalendarSettings.setFontColor(Color.rgb(70, 70, 70));
                        monthCalendarSettings.setFontSize(12);
                        monthCalendarSettings.setBackgroundColor(0);
                        SettingsManager.getInstance().save(db, appWidgetId, monthCalendarSettings);
                        monthCalendarSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
                        monthCalendarSettings.setFontColor(Color.rgb(70, 70, 70));
                        monthCalendarSettings.setFontSize(12);
                        monthCalendarSettings.setUnderlined(true);
                        monthCalendarSettings.setBackgroundColor(Color.argb(220, 220, 220, 220));
                        SettingsManager.getInstance().save(db, appWidgetId, monthCalendarSettings);
                        monthCalendarSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);
                        monthCalendarSettings.setFontColor(Color.argb(200, 180, 180, 180));
                        monthCalendarSettings.setFontSize(12);
                        monthCalendarSettings.setBackgroundColor(0);
                        SettingsManager.getInstance().save(db, appWidgetId, monthCalendarSettings);
                        monthCalendarSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
                        monthCalendarSettings.setFontColor(Color.rgb(180, 180, 180));
                        monthCalendarSettings.setFontSize(9);
                        monthCalendarSettings.setBackgroundColor(0);
                        SettingsManager.getInstance().save(db, appWidgetId, monthCalendarSettings);
                        monthCalendarSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
                        monthCalendarSettings.setFontColor(Color.rgb(180, 180, 180));
                        monthCalendarSettings.setFontSize(12);
                        monthCalendarSettings.setBackgroundColor(0);
                        SettingsManager.getInstance().save(db, appWidgetId, monthCalendarSettings);
                    } else {
                        SettingsManager.SimpleSetting s = new SettingsManager.SimpleSetting(Settings.MonthCalendarCurrentWeekColor, String.valueOf(Color.argb(40, 240, 240, 240)));
                        SettingsManager.getInstance().saveAsLayoutProperty(db, appWidgetId, s);
                        SettingsManager.LayoutElementSettings monthCalendarSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY);
                        monthCalendarSettings.setFontColor(Color.WHITE);
                        monthCalendarSettings.setFontSize(12);
                        monthCalendarSettings.setBackgroundColor(0);
                        SettingsManager.getInstance().save(db, appWidgetId, monthCalendarSettings);
                        monthCalendarSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
                        monthCalendarSettings.setFontColor(Color.WHITE);
                        monthCalendarSettings.setFontSize(12);
                        monthCalendarSettings.setUnderlined(true);
                        monthCalendarSettings.setBackgroundColor(Color.argb(220, 106, 106, 106));
                        SettingsManager.getInstance().save(db, appWidgetId, monthCalendarSettings);
                        monthCalendarSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);
                        monthCalendarSettings.setFontColor(Color.argb(180, 255, 255, 255));
                        monthCalendarSettings.setFontSize(12);
                        monthCalendarSettings.setBackgroundColor(0);
                        SettingsManager.getInstance().save(db, appWidgetId, monthCalendarSettings);
                        monthCalendarSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
                        monthCalendarSettings.setFontColor(Color.rgb(200, 200, 200));
                        monthCalendarSettings.setFontSize(9);
                        monthCalendarSettings.setBackgroundColor(0);
                        SettingsManager.getInstance().save(db, appWidgetId, monthCalendarSettings);
                        monthCalendarSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
                        monthCalendarSettings.setFontColor(Color.rgb(200, 200, 200));
                        monthCalendarSettings.setFontSize(12);
                        monthCalendarSettings.setBackgroundColor(0);
                        SettingsManager.getInstance().save(db, appWidgetId, monthCalendarSettings);
                    }
                }
            }

        } catch (Exception exc) {
        }
    }

    /**
     * Replaces the combined ShowWeeks value "days_with_month" with "days" plus a separate
     * MonthCalendarShowMonthCalendar=true widget property.
     */
    private void appVersion50(SQLiteDatabase db) {
        try {
            int[] appWidgetIds = Utility.getAllWidgetInstanceIds(context);
            for (int i = 0; i < appWidgetIds.length; i++) {

                int appWidgetId = appWidgetIds[i];

                // Unset values read as "days", which already matches the target form and needs no
                // rewrite.
                String showWeeks = SettingsManager.getInstance().loadSetting(db, appWidgetId, Settings.ShowWeeks, "days");

                // Only this exact value is migrated; any other ShowWeeks value passes through
                // untouched.
                if (showWeeks.equals("days_with_month")) {
                    SettingsManager.getInstance().saveAsWidgetProperty(db, appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowWeeks, "days"));
                    SettingsManager.getInstance().saveAsWidgetProperty(db, appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarShowMonthCalendar, Boolean.TRUE.toString()));
                }
            }

        } catch (Exception exc) {
        }
    }
}

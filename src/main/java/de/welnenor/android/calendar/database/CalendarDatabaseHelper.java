/*
 * Opens the app's SQLite database and builds or migrates its schema and stored widget settings.
 * onCreate creates the layout, widget, property and task tables in that order and deploys the
 * simple layout templates. onUpgrade, which also handles downgrades, first redeploys those
 * templates and then runs each data step whose version lies above the old version and at or below
 * the new one. The steps loop over the widget instance ids from Utility and rewrite per-widget
 * settings through the SettingsManager singleton, swallowing any exception so that a version
 * change never fails.
 */
package de.welnenor.android.calendar.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;

import de.welnenor.android.calendar.layout.LayoutFactory;
import de.welnenor.android.calendar.layout.SimpleLayout;
import de.welnenor.android.calendar.layout.builder.BuilderDefault;
import de.welnenor.android.calendar.settings.CalendarSettingsGeneral;
import de.welnenor.android.calendar.settings.Settings;
import de.welnenor.android.calendar.settings.SettingsManager;
import de.welnenor.android.calendar.settings.identifier.GeneralLayoutElements;
import de.welnenor.android.calendar.settings.identifier.SimpleLayoutSettings;
import de.welnenor.android.calendar.utility.Constants;
import de.welnenor.android.calendar.utility.Utility;

public class CalendarDatabaseHelper extends SQLiteOpenHelper {

    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 14;
    public static final String DATABASE_NAME = "CalendarWidget.db";
    /**
     * Used by the data steps to list widget instances, to check the pro status and to convert
     * sizes with Utility.pxToDp.
     */
    Context context;

    /**
     * Passes a null cursor factory, so default cursors are used. SQLiteOpenHelper creates or
     * migrates the database only when a database handle is first requested, not here.
     */
    public CalendarDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Without this override SQLiteOpenHelper throws on a downgrade. With it, the gates see
        // oldVersion greater than newVersion: going from 14 to 13 fails every check, so only the
        // layout templates are redeployed.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        db.execSQL("PRAGMA foreign_keys = ON;");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The layout and widget tables come first because property rows carry foreign keys to
        // both.
        LayoutContract.Layout.createTable(db);
        WidgetContract.Widget.createTable(db);
        PropertyContract.Property.createTable(db);
        TaskContract.createTable(db);

        try {
            // Deploy failures are swallowed, so creating the database still completes even if the
            // templates could not be deployed.
            LayoutFactory.create("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.SIMPLEWIDGET").deploy(db);
        } catch (Exception e) {
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs on every version change, including downgrades, before any data step.
        redeployLayouts(db);
        // Each gate runs its step when the step's version lies in the range from oldVersion
        // (exclusive) to newVersion (inclusive). For example, going from 9 to 14 runs the steps
        // for 10, 11, 12, 13 and 14 in that order, so later steps see the results of earlier ones.
        if (oldVersion < 3 && newVersion >= 3)
            appVersion22(db);
        if (oldVersion < 5 && newVersion >= 5)
            appVersion37(db);
        if (oldVersion < 6 && newVersion >= 6)
            appVersion43(db);
        if (oldVersion < 9 && newVersion >= 9)
            appVersion50(db);
        if (oldVersion < 10 && newVersion >= 10)
            appVersion69(db);
        if (oldVersion < 11 && newVersion >= 11)
            appVersion_1_19_0(db);
        if (oldVersion < 12 && newVersion >= 12)
            appVersion_1_20_0(db);
        // Version 13 only adds the task table; databases created at 13 or later already got it in
        // onCreate.
        if (oldVersion < 13 && newVersion >= 13)
            TaskContract.createTable(db);
        if (oldVersion < 14 && newVersion >= 14)
            appVersion_1_38(db);
    }

    /**
     * Sets the completed-appointment styles for every widget: a struck-through title and size-11
     * details. The grey of both depends on the widget's layout style.
     */
    private void appVersion22(SQLiteDatabase db) {
        try {
            int[] widgetIds = Utility.getAllWidgetInstanceIds(context);

            // Both settings objects are built once and reused for every widget. Only their font
            // color changes on each pass, so each save writes the grey chosen on that pass.
            SettingsManager.LayoutElementSettings settingsSimpleLayoutTitle = SettingsManager.createEmptySettings(new BuilderDefault(null)
                    .property(GeneralLayoutElements.Title).isCompleted(true).build());
            settingsSimpleLayoutTitle.setStrikeThrough(true);
            SettingsManager.LayoutElementSettings settingsSimpleLayoutDetails = SettingsManager.createEmptySettings(new BuilderDefault(null)
                    .property(GeneralLayoutElements.AppointmentDetails).isCompleted(true).build());
            settingsSimpleLayoutDetails.setFontSize(11);

            for (int widgetId : widgetIds) {
                // The subquery finds the widget's layout type. A widget without a layout row gives
                // no result and is skipped.
                Cursor cursor = db.rawQuery("select type from layout where _id =(select layout_2_layout from widget where widget_instance_id=?);",
                        new String[]{String.valueOf(widgetId)});
                if (cursor.moveToFirst()) {
                    String layoutId = cursor.getString(0);
                    // The first SimpleLayout style gets the lighter grey (185, 185, 185); every
                    // other style gets (158, 158, 158).
                    if (layoutId.equals(SimpleLayout.STYLE_IDS[0])) {
                        settingsSimpleLayoutTitle.setFontColor(Color.rgb(185, 185, 185));
                        settingsSimpleLayoutDetails.setFontColor(Color.rgb(185, 185, 185));
                    } else {
                        settingsSimpleLayoutTitle.setFontColor(Color.rgb(158, 158, 158));
                        settingsSimpleLayoutDetails.setFontColor(Color.rgb(158, 158, 158));
                    }

                    SettingsManager.getInstance().save(db, widgetId, settingsSimpleLayoutTitle);
                    SettingsManager.getInstance().save(db, widgetId, settingsSimpleLayoutDetails);

                    SettingsManager.getInstance().saveAsLayoutProperty(db, widgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.TitleUseDefaultForCompleted, Boolean.FALSE.toString()));
                    SettingsManager.getInstance().saveAsLayoutProperty(db, widgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.DetailsUseDefaultForCompleted, Boolean.FALSE.toString()));
                }
            }
        } catch (Exception ex) {
        }
    }

    //prepare database keys for always enable progress bar
    private void appVersion37(SQLiteDatabase db) {
        // Builds the id list for this step: the conventional widget ids plus the notification
        // widget.
        try {
            int[] idsConventional = Utility.getAllWidgetInstanceIds(context);
            // The notification widget id goes after the conventional ids. For example, ids {4, 7}
            // become {4, 7, WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION}.
            int[] tmp = new int[idsConventional.length + 1];
            System.arraycopy(idsConventional, 0, tmp, 0, idsConventional.length);
            tmp[tmp.length - 1] = Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION;
            for (int widgetId : tmp) {
                // Conventional widgets start with the progress bar disabled. Only the notification
                // widget can have it enabled, and only if Utility.isProVersion returns true.
                Boolean proEnabled = false;
                if (widgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION)
                    proEnabled = Utility.isProVersion(context, db);

                SettingsManager.LayoutElementSettings settings = SettingsManager.createEmptySettings(GeneralLayoutElements.ProgressBar);

                // The progress bar element stores its bar color in the font color, its background
                // in the background color and its height in the font size.
                settings.setFontColor(SimpleLayout.PROGRESS_COLOR);
                settings.setBackgroundColor(SimpleLayout.PROGRESS_BACKGROUND_COLOR);
                settings.setFontSize(Constants.PROGRESSBAR_HEIGHT_IN_DP);

                SettingsManager.getInstance().save(db, widgetId, settings);

                SettingsManager.getInstance().saveAsLayoutProperty(db, widgetId, new SettingsManager.SimpleSetting(Settings.ProgressBarEnable, proEnabled ? "true" : "false"));
                SettingsManager.getInstance().saveAsLayoutProperty(db, widgetId, new SettingsManager.SimpleSetting(Settings.ProgressBarUseCalendarColor, Boolean.FALSE.toString()));

            }
        } catch (Exception ex) {
        }
    }

    //set month calendar colors depending on the layout style
    private void appVersion43(SQLiteDatabase db) {
        try {
            int[] widgetIds = Utility.getAllWidgetInstanceIds(context);
            for (int widgetId : widgetIds) {
                Boolean proEnabled = false;
                if (widgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION)
                    proEnabled = Utility.isProVersion(context, db);

                Cursor cursor = db.rawQuery("select type from layout where _id =(select layout_2_layout from widget where widget_instance_id=?);",
                        new String[]{String.valueOf(widgetId)});
                if (cursor.moveToFirst()) {
                    String layoutId = cursor.getString(0);
                    // Both branches save the same five month calendar elements plus the
                    // current-week highlight. Only the colors differ, and in each branch only the
                    // today element is underlined.
                    if (layoutId.equals(SimpleLayout.STYLE_IDS[0])) {
                        //first style: dark fonts
                        SettingsManager.getInstance().saveAsLayoutProperty(db, widgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarCurrentWeekColor, String.valueOf(Color.argb(110, 240, 240, 240))));

                        SettingsManager.LayoutElementSettings settings;
                        settings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY);
                        settings.setFontColor(Color.rgb(70, 70, 70));
                        settings.setFontSize(12);
                        settings.setBackgroundColor(Color.TRANSPARENT);
                        SettingsManager.getInstance().save(db, widgetId, settings);

                        settings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
                        settings.setFontColor(Color.rgb(70, 70, 70));
                        settings.setFontSize(12);
                        settings.setUnderlined(true);
                        // Color.argb takes alpha first, so alpha 220 of 255 leaves today's
                        // background slightly see-through.
                        settings.setBackgroundColor(Color.argb(220, 220, 220, 220));
                        SettingsManager.getInstance().save(db, widgetId, settings);

                        settings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);
                        settings.setFontColor(Color.argb(200, 180, 180, 180));
                        settings.setFontSize(12);
                        settings.setBackgroundColor(Color.TRANSPARENT);
                        SettingsManager.getInstance().save(db, widgetId, settings);

                        settings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
                        settings.setFontColor(Color.rgb(180, 180, 180));
                        settings.setFontSize(9);
                        settings.setBackgroundColor(Color.TRANSPARENT);
                        SettingsManager.getInstance().save(db, widgetId, settings);

                        settings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
                        settings.setFontColor(Color.rgb(180, 180, 180));
                        settings.setFontSize(12);
                        settings.setBackgroundColor(Color.TRANSPARENT);
                        SettingsManager.getInstance().save(db, widgetId, settings);

                    } else {//other styles: light fonts
                        // Alpha 40 gives a much fainter current-week highlight than the alpha 110
                        // used for the first style.
                        SettingsManager.getInstance().saveAsLayoutProperty(db, widgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarCurrentWeekColor, String.valueOf(Color.argb(40, 240, 240, 240))));

                        SettingsManager.LayoutElementSettings settings;
                        settings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY);
                        settings.setFontColor(Color.WHITE);
                        settings.setFontSize(12);
                        settings.setBackgroundColor(Color.TRANSPARENT);
                        SettingsManager.getInstance().save(db, widgetId, settings);

                        settings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
                        settings.setFontColor(Color.WHITE);
                        settings.setFontSize(12);
                        settings.setUnderlined(true);
                        settings.setBackgroundColor(Color.argb(220, 106, 106, 106));
                        SettingsManager.getInstance().save(db, widgetId, settings);

                        settings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);
                        settings.setFontColor(Color.argb(180, 255, 255, 255));
                        settings.setFontSize(12);
                        settings.setBackgroundColor(Color.TRANSPARENT);
                        SettingsManager.getInstance().save(db, widgetId, settings);

                        settings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
                        settings.setFontColor(Color.rgb(200, 200, 200));
                        settings.setFontSize(9);
                        settings.setBackgroundColor(Color.TRANSPARENT);
                        SettingsManager.getInstance().save(db, widgetId, settings);

                        settings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
                        settings.setFontColor(Color.rgb(200, 200, 200));
                        settings.setFontSize(12);
                        settings.setBackgroundColor(Color.TRANSPARENT);
                        SettingsManager.getInstance().save(db, widgetId, settings);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    //migrate show weeks
    private void appVersion50(SQLiteDatabase db) {
        // Splits the old days_with_month mode into plain days plus the separate month calendar
        // switch. Widgets with no stored value read the default days and are left as they are.
        try {
            int[] widgetIds = Utility.getAllWidgetInstanceIds(context);
            for (int widgetId : widgetIds) {
                String presentationModeValue = SettingsManager.getInstance().loadSetting(db, widgetId, Settings.ShowWeeks, "days");
                if (presentationModeValue.equals("days_with_month")) {
                    SettingsManager.getInstance().saveAsWidgetProperty(db, widgetId, new SettingsManager.SimpleSetting(Settings.ShowWeeks, "days"));
                    SettingsManager.getInstance().saveAsWidgetProperty(db, widgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarShowMonthCalendar, "true"));
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Runs each widget's stored progress bar size, which is kept in the font size field, through
     * Utility.pxToDp and saves the result. The notification widget is included after the
     * conventional ids.
     */
    private void appVersion69(SQLiteDatabase db) {
        try {
            int[] idsConventional = Utility.getAllWidgetInstanceIds(context);
            int[] tmp = new int[idsConventional.length + 1];
            System.arraycopy(idsConventional, 0, tmp, 0, idsConventional.length);
            tmp[tmp.length - 1] = Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION;
            for (int widgetId : tmp) {
                SettingsManager.LayoutElementSettings settings = SettingsManager.getInstance().loadSetting(db, widgetId, GeneralLayoutElements.ProgressBar);
                settings.setFontSize(Utility.pxToDp(context, settings.fontSize()));
                SettingsManager.getInstance().save(db, widgetId, settings);
            }
        } catch(Exception ex) {}
    }

    /**
     * Moves the weeks display into its own flag. Flat and both inline agenda modes get
     * ShowWeeksEvents false, and the weeks mode becomes flat with ShowWeeksEvents true. Any other
     * stored value is left unchanged.
     */
    private void appVersion_1_19_0(SQLiteDatabase db) {
        try {
            int[] idsConventional = Utility.getAllWidgetInstanceIds(context);
            for (int widgetId : idsConventional) {
                String presentationModeValue = SettingsManager.getInstance().loadSetting(db, widgetId, Settings.ShowWeeks, "days");
                if(presentationModeValue.equals(CalendarSettingsGeneral.PresentationMode.FLAT.toString())
                        || presentationModeValue.equals(CalendarSettingsGeneral.PresentationMode.INLINE_AGENDA.toString())
                        || presentationModeValue.equals(CalendarSettingsGeneral.PresentationMode.INLINE_AGENDA_SINGLE_LINE.toString())) {
                    SettingsManager.getInstance().saveAsWidgetProperty(db, widgetId, new SettingsManager.SimpleSetting(Settings.ShowWeeksEvents, "false"));
                } else if(presentationModeValue.equals(CalendarSettingsGeneral.PresentationMode.WEEKS.toString())) {
                    SettingsManager.getInstance().saveAsWidgetProperty(db, widgetId, new SettingsManager.SimpleSetting(Settings.ShowWeeksEvents, "true"));
                    SettingsManager.getInstance().saveAsWidgetProperty(db, widgetId, new SettingsManager.SimpleSetting(Settings.ShowWeeks, CalendarSettingsGeneral.PresentationMode.FLAT.toString()));
                }
            }
        } catch(Exception ex) {}
    }

    /**
     * Moves a month calendar background color from the week numbers element to the weekend days
     * element.
     */
    private void appVersion_1_20_0(SQLiteDatabase db) {
        try {
            int[] idsConventional = Utility.getAllWidgetInstanceIds(context);
            for (int widgetId : idsConventional) {
                SettingsManager.LayoutElementSettings weekendElement = SettingsManager.getInstance().loadSetting(db, widgetId, GeneralLayoutElements.MONTH_CALENDAR_DAYS_OF_WEEKEND);
                SettingsManager.LayoutElementSettings weekElement = SettingsManager.getInstance().loadSetting(db, widgetId, GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
                // The weekend element takes the week numbers color only when
                // backgroundColor(false) is non-null. In either case the week numbers background
                // becomes transparent, and both elements are saved.
                if(weekElement.backgroundColor(false) != null)
                    weekendElement.setBackgroundColor(weekElement.backgroundColor());
                weekElement.setBackgroundColor(Color.TRANSPARENT);
                SettingsManager.getInstance().save(db, widgetId, weekendElement);
                SettingsManager.getInstance().save(db, widgetId, weekElement);
            }
        } catch(Exception ex) {}
    }

    //set defaults for round badges & background
    private void appVersion_1_38(SQLiteDatabase db) {
        // Gives the default radius to widgets that had rounded corners or round badges turned on.
        try {
            int[] idsConventional = Utility.getAllWidgetInstanceIds(context, true);
            for (int widgetId : idsConventional) {
                //apply default radius where round background / badges were enabled
                if(Boolean.valueOf(SettingsManager.getInstance().loadSetting(db, widgetId, Settings.RoundCorners, "false"))) {
                    // Boolean.valueOf is true only for the string true, in any letter case, so a
                    // missing flag or any other value leaves the radius unset.
                    SettingsManager.getInstance().saveAsLayoutProperty(db, widgetId, new SettingsManager.SimpleSetting(Settings.BackgroundBorderRadius, String.valueOf(Constants.BACKGROUND_DEFAULT_RADIUS)));
                }

                // Badges follow the same rule, with their own default radius.
                if(Boolean.valueOf(SettingsManager.getInstance().loadSetting(db, widgetId, Settings.RoundBadges, "false"))) {
                    SettingsManager.getInstance().saveAsLayoutProperty(db, widgetId, new SettingsManager.SimpleSetting(Settings.BadgesBorderRadius, String.valueOf(Constants.BADGE_DEFAULT_RADIUS)));
                }
            }
        } catch(Exception ex) {}
    }

    /**
     * Called first in onUpgrade; onCreate runs the same deploy inline. Failures are swallowed so
     * that the data steps after it still run.
     */
    private void redeployLayouts(SQLiteDatabase db) {
        //redeploy SimpleWidget layout templates
        try {
            LayoutFactory.create("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.SIMPLEWIDGET").deploy(db);
        } catch (Exception e) {
        }
    }
}

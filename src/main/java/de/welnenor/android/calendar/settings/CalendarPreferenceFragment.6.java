package de.welnenor.android.calendar.Settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.PinkiePie;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.InterstitialAd;
import de.welnenor.android.calendar.Backup.BackupManagerImpl;
import de.welnenor.android.calendar.Layout.BuilderDefault;
import de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout;
import de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayoutElements;
import de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayoutSettings;
import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.SettingsManager;
import de.welnenor.android.calendar.Utility;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * MultiSelectListPreference and PreferenceFragment need API level 11.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CalendarPreferenceFragment extends PreferenceFragment implements PurchasesUpdatedListener {
    /**
     * Identifies the widget being configured. Every save and the restore are keyed by it.
     */
    int appWidgetId;
    Context context;
    /**
     * May be null; the check at the end of the listener allows for that.
     */
    private InterstitialAd interstitialAd;
    SettingsHelper settingsHelper;
    /**
     * Keys of pro settings. Their changes are stored only while temporary access is still active.
     */
    Set<String> disabledFeatures = new HashSet<>();

    // Applies preference edits to the stored widget settings.
    private class MyListener implements Preference.OnPreferenceChangeListener {
        /**
         * Covers the unchecked casts of newValue to a HashSet and a Set in the weekend-days
         * branch.
         */
        @SuppressWarnings("unchecked")
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // An empty value returns at once: nothing is written to SettingsManager,
            // settingsChanged is not set and no ad is considered. An empty multi-select set
            // arrives as "[]", which is not empty, so it passes this check.
            if (newValue.toString().length() == 0) {
                return true;
            }

            // A key in disabledFeatures counts as a pro setting. Once its temporary access has run
            // out, the change is logged as "access_expired" and a toast is shown. Nothing is
            // stored here, but true is still returned, so the framework keeps the new value in the
            // preference itself.
            boolean isProVersionSetting = disabledFeatures.contains(preference.getKey());
            // The third argument is passed as null.
            if (isProVersionSetting && !Utility.hasProFeatureTemporarilyEnabled(preference.getContext(), preference.getKey(), null)) {
                logAction(preference.getKey(), preference.getTitle().toString(), "access_expired");
                Toast.makeText(preference.getContext(), String.format(preference.getContext().getString(R.string.general_access_has_expired), preference.getTitle()), Toast.LENGTH_LONG).show();
                return true;
            }

            // This runs before any key is matched, so it is set for unknown keys and for a failed
            // restore as well.
            setSettingsChanged(true);
            // Pro settings and ordinary settings are logged under different action names.
            if (isProVersionSetting) {
                logAction(preference.getKey(), preference.getTitle().toString(), "enabled_setting_changed");
            }
            else {
                logAction(preference.getKey(), preference.getTitle().toString(), "setting_changed");
            }

            // On a restore, the value is the backup to load, not a setting to store.
            if (preference.getKey().equals("preference_restore_key")) {
                // remove currently set value
                ((ListPreference)preference).setValue(null);

                 // restore settings
                boolean success = new BackupManagerImpl().restore(preference.getContext(), appWidgetId, newValue.toString());
                // clearSettings runs before initSettings, so the screen is set up again only after
                // the in-memory settings for this widget have been reset.
                if (success) {
                    Toast.makeText(preference.getContext(), preference.getContext().getString(R.string.restore_success), Toast.LENGTH_LONG).show();
                    SettingsManager.getInstance().clearSettings(appWidgetId);
                    initSettings();
                    setSettingsChanged(true);
                }
                else {
                    Toast.makeText(preference.getContext(), preference.getContext().getString(R.string.restore_failed), Toast.LENGTH_LONG).show();
                }
                // A restore returns here in every case, which skips the ad check at the end.
                return true;
            }
            else if (preference.getKey().equals("source_calendars")) {
                saveCalendar(preference, newValue);
            }
            else if (preference.getKey().equals("maximum_number_of_events")) {
                // parseInteger returns a String, and that string is what gets stored and shown as
                // the summary.
                String maximumNumberOfEvents = parseInteger(newValue.toString());
                // Each change builds a new empty setting, sets one value on it and saves it for
                // this widget.
                SettingsManager.SimpleSetting simpleSetting = SettingsManager.createEmptySettings(Settings.MaxNumberOfEvents);
                simpleSetting.setValue(maximumNumberOfEvents.toString());
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, simpleSetting);
                preference.setSummary(maximumNumberOfEvents.toString());
            }
            else if (preference.getKey().equals("relevant_timeframe_in_days")) {
                String timeframe = parseInteger(newValue.toString());

                // A window of zero days is raised to one day. The saved setting and the summary
                // both use the adjusted value, "1".
                if (timeframe.equals("0")) {
                    timeframe = "1";
                    preference.setDefaultValue("1");
                }
                SettingsManager.SimpleSetting simpleSetting = SettingsManager.createEmptySettings(Settings.RelevantTimeFrameInDays);
                simpleSetting.setValue(timeframe.toString());

                // One day and two days get their own summaries. Any other count is put into the
                // general text; for example, "7" fills its placeholder with 7.
                if (timeframe.equals("1"))
                    preference.setSummary(preference.getContext().getString(R.string.preference_relevant_timeframe_in_days_summary_24));
                else if (timeframe.equals("2"))
                    preference.setSummary(preference.getContext().getString(R.string.preference_relevant_timeframe_in_days_summary_48));
                else {
                    preference.setSummary(String.format(preference.getContext().getString(R.string.preference_relevant_timeframe_in_days_summary), String.valueOf(timeframe)));
                }

                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, simpleSetting);
            }
            else if (preference.getKey().equals("base_panel_background_color")) {
                SettingsManager.LayoutElementSettings simpleSetting = SettingsManager.createEmptySettings(GeneralLayoutElements.BasePanel);
                // Colour keys expect an Integer. Any other type throws ClassCastException here.
                simpleSetting.setBackgroundColor((Integer)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, simpleSetting);
            }
            else if (preference.getKey().equals("second_row_color")) {
                SettingsManager.LayoutElementSettings simpleSetting = SettingsManager.createEmptySettings(GeneralLayoutElements.AppointmentDetails);
                simpleSetting.setFontColor((Integer)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, simpleSetting);
                // The details font colour is saved first, then generalDetailSettingsChanged is
                // called.
                generalDetailSettingsChanged();
            }
            else if (preference.getKey().equals("second_row_font_size")) {
                // The parsed size is turned back into an Integer for the font size, and the same
                // text is used for the summary.
                String size = parseInteger(newValue.toString());
                    SettingsManager.LayoutElementSettings simpleSetting = SettingsManager.createEmptySettings(GeneralLayoutElements.AppointmentDetails);
                    preference.setSummary(String.valueOf(size));
                    simpleSetting.setFontSize(Integer.valueOf(size.toString()));
                    SettingsManager.getInstance().save(preference.getContext(), appWidgetId, simpleSetting);
                    generalDetailSettingsChanged();
            }
            else if (preference.getKey().equals("second_row_color_now")) {
                // Each "now" change is saved twice: first under the now identifier, then the same
                // object is relabelled as the today all-day identifier and saved again. Both
                // states end up with the same value; for example, a size of 14 is stored for now
                // and for today all-day. The today, tomorrow and completed keys save only once.
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isNow(true).build());
                layoutElementSettings.setFontColor((Integer)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                // setIdentifier changes the object that was just saved, so the second save carries
                // the same colour under the today all-day identifier.
                layoutElementSettings.setIdentifier(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isToday(true).isAllDay(true).build());
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("second_row_font_size_now")) {
                String size = parseInteger(newValue.toString());
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isNow(true).build());
                preference.setSummary(String.valueOf(size));
                layoutElementSettings.setFontSize(Integer.valueOf(size));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                layoutElementSettings.setIdentifier(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isToday(true).isAllDay(true).build());
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("second_row_color_today")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isToday(true).build());
                layoutElementSettings.setFontColor((Integer)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("second_row_font_size_today")) {
                String size = parseInteger(newValue.toString());
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isToday(true).build());
                preference.setSummary(String.valueOf(size));
                layoutElementSettings.setFontSize(Integer.valueOf(size));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("second_row_color_tomorrow")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isTomorrow(true).build());
                layoutElementSettings.setFontColor((Integer)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("second_row_font_size_tomorrow")) {
                String size = parseInteger(newValue.toString());
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isTomorrow(true).build());
                preference.setSummary(String.valueOf(size));
                layoutElementSettings.setFontSize(Integer.valueOf(size));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("second_row_font_size_completed")) {
                String size = parseInteger(newValue.toString());
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isCompleted(true).build());
                preference.setSummary(String.valueOf(size));
                layoutElementSettings.setFontSize(Integer.valueOf(size));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("second_row_color_completed")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isCompleted(true).build());
                layoutElementSettings.setFontColor((Integer)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("second_row_strikethrough_completed")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isCompleted(true).build());
                // Switch keys expect a Boolean. Any other type throws ClassCastException here.
                layoutElementSettings.setStrikeThrough((Boolean) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("first_row_font_size")) {
                String size = parseInteger(newValue.toString());
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.Title);
                preference.setSummary(String.valueOf(size));
                layoutElementSettings.setFontSize(Integer.valueOf(size));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                // Every general title change saves first and then calls
                // generalTitleSettingsChanged.
                generalTitleSettingsChanged();
            }
            else if (preference.getKey().equals("first_row_font")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.Title);
                layoutElementSettings.setTypeface(String.valueOf(newValue));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                generalTitleSettingsChanged();
            }
            else if (preference.getKey().equals("first_row_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.Title);
                layoutElementSettings.setFontColor((Integer)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                generalTitleSettingsChanged();
            }
            else if (preference.getKey().equals("first_row_bold")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.Title);
                layoutElementSettings.setBold((Boolean)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                generalTitleSettingsChanged();
            }
            else if (preference.getKey().equals("first_row_font_size_now")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isNow(true).build());
                String size = parseInteger(newValue.toString());
                preference.setSummary(String.valueOf(size));
                layoutElementSettings.setFontSize(Integer.valueOf(size));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                layoutElementSettings.setIdentifier(new BuilderDefault(null).property(GeneralLayoutElements.Title).isToday(true).isAllDay(true).build());
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("first_row_font_now")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isNow(true).build());
                layoutElementSettings.setTypeface((String)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                layoutElementSettings.setIdentifier(new BuilderDefault(null).property(GeneralLayoutElements.Title).isToday(true).isAllDay(true).build());
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                // A new SettingsHelper is built for this call with this listener passed in. The
                // fragment's settingsHelper field is not used here.
                new SettingsHelper(CalendarPreferenceFragment.this, this).list("first_row_font_now", newValue.toString());
            }
            else if (preference.getKey().equals("first_row_color_now")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isNow(true).build());
                layoutElementSettings.setFontColor((Integer)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                layoutElementSettings.setIdentifier(new BuilderDefault(null).property(GeneralLayoutElements.Title).isToday(true).isAllDay(true).build());
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("first_row_bold_now")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isNow(true).build());
                layoutElementSettings.setBold((Boolean)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                layoutElementSettings.setIdentifier(new BuilderDefault(null).property(GeneralLayoutElements.Title).isToday(true).isAllDay(true).build());
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("first_row_font_size_today")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isToday(true).build());
                String size = parseInteger(newValue.toString());
                preference.setSummary(String.valueOf(size));
                layoutElementSettings.setFontSize(Integer.valueOf(size));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("first_row_font_today")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isToday(true).build());
                layoutElementSettings.setTypeface((String)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                new SettingsHelper(CalendarPreferenceFragment.this, this).list("first_row_font_today", newValue.toString());
            }
            else if (preference.getKey().equals("first_row_color_today")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isToday(true).build());
                layoutElementSettings.setFontColor((Integer)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("first_row_bold_today")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isToday(true).build());
                layoutElementSettings.setBold((Boolean)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("first_row_font_size_tomorrow")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isTomorrow(true).build());
                String size = parseInteger(newValue.toString());
                preference.setSummary(String.valueOf(size));
                layoutElementSettings.setFontSize(Integer.valueOf(size));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("listitem_padding")) {
                // The padding is stored as the raw text, without going through parseInteger.
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ListitemPadding, newValue.toString()));
                preference.setSummary(String.valueOf(newValue));
            }
            else if (preference.getKey().equals("listitem_today_padding")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ListitemPaddingToday, newValue.toString()));
                preference.setSummary(String.valueOf(newValue));
            }
            else if (preference.getKey().equals("listitem_background_color")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ListItemBackgroundColor, newValue.toString()));
            }
            else if (preference.getKey().equals("listitem_today_background_color")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ListItemBackgroundColorToday, newValue.toString()));
            }
            else if (preference.getKey().equals("first_row_font_tomorrow")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isTomorrow(true).build());
                layoutElementSettings.setTypeface((String)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                new SettingsHelper(CalendarPreferenceFragment.this, this).list("first_row_font_tomorrow", newValue.toString());
            }
            else if (preference.getKey().equals("first_row_color_tomorrow")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isTomorrow(true).build());
                layoutElementSettings.setFontColor((Integer)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("first_row_bold_tomorrow")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isTomorrow(true).build());
                layoutElementSettings.setBold((Boolean)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            // code for completed event title
            else if (preference.getKey().equals("first_row_font_size_completed")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isCompleted(true).build());
                String size = parseInteger(newValue.toString());
                preference.setSummary(String.valueOf(size));
                layoutElementSettings.setFontSize(Integer.valueOf(size));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("first_row_font_completed")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isCompleted(true).build());
                layoutElementSettings.setTypeface((String)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                new SettingsHelper(CalendarPreferenceFragment.this, this).list("first_row_font_completed", newValue.toString());
            }
            else if (preference.getKey().equals("first_row_color_completed")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isCompleted(true).build());
                layoutElementSettings.setFontColor((Integer)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("first_row_bold_completed")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isCompleted(true).build());
                layoutElementSettings.setBold((Boolean)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("first_row_strikethrough_completed")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isCompleted(true).build());
                layoutElementSettings.setStrikeThrough((Boolean) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            // done completed title code
            else if (preference.getKey().equals("round_corners")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.RoundCorners, newValue.toString()));
            }
            else if (preference.getKey().equals("hide_preference_icon")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HidePreferenceIcon, newValue.toString()));
            }
            else if (preference.getKey().equals("hide_add_event_icon")) {
                // The preference means "show", but the stored setting means "hide", so the value
                // is inverted. A checked box ("true") stores "false". Any text other than "true"
                // counts as false and stores "true".
                Boolean show = Boolean.valueOf(newValue.toString());
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HideAddEventIcon, String.valueOf(!show)));
            }
            else if (preference.getKey().equals("show_completed_event")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowCompletedEvents, newValue.toString()));
            }
            else if (preference.getKey().equals("show_declined_event")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowDeclinedEvents, newValue.toString()));
            }
            else if (preference.getKey().equals("show_today_tomorrow_instead_of_date")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowTodayTomorrowInsteadOfDate, newValue.toString()));
            }
            else if (preference.getKey().equals("show_empty_agenda_days")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowAgendaDaysWithoutEvents, newValue.toString()));
            }
            else if (preference.getKey().equals("increase_space_between_different_days")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.IncreaseSpaceBetweenDifferentAgendaDays, newValue.toString()));
            }
            else if (preference.getKey().equals("date_info_date_on_first_event_only")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AgendaDayStartDateOnFirstEventOnly, newValue.toString()));
            }
            else if (preference.getKey().equals("show_all_day_event")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowAllDayEvents, newValue.toString()));
            }
            else if (preference.getKey().equals("allow_multiline_title")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AllowMultilineTitle, newValue.toString()));
            }
            else if (preference.getKey().equals("allow_multiline_details")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AllowMultilineDetails, newValue.toString()));
            }
            else if (preference.getKey().equals("round_badges")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.RoundBadges, newValue.toString()));
            }
            else if (preference.getKey().equals("use_badges")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.UseBadges, newValue.toString()));
                // The badge "now" colour pickers are enabled only when badges are on and calendar
                // colours are not used for badges. The calendar-colour switch follows the badge
                // switch alone. The stored flag defaults to "false" when nothing has been saved
                // yet.
                Boolean isEnabled = new Boolean(newValue.toString());
                // The fragment's context field is used here rather than the preference's context,
                // so that field must be set before changes arrive.
                boolean isCalendarColorForBadgesEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.UseBadgesColorFromCalendar, "false"));
                settingsHelper.setEnabled("badge_now_font_color", isEnabled && !isCalendarColorForBadgesEnabled);
                settingsHelper.setEnabled("badge_now_background_color", isEnabled && !isCalendarColorForBadgesEnabled);
                settingsHelper.setEnabled("use_calendar_color_for_badge", isEnabled);
            }
            else if (preference.getKey().equals("use_calendar_color_for_badge")) {
                Boolean useCalendarColorForBadges  = new Boolean(newValue.toString());
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.UseBadgesColorFromCalendar, newValue.toString()));
                // With calendar colours in use, the fixed badge colour pickers are greyed out.
                settingsHelper.setEnabled("badge_now_font_color", !useCalendarColorForBadges);
                settingsHelper.setEnabled("badge_now_background_color", !useCalendarColorForBadges);
            }
            else if (preference.getKey().equals("notifications")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowNotifications, newValue.toString()));
                ((ListPreference)preference).setValue(newValue.toString());
                Preference preference2 = findPreference("notifications_screen");
                // "-1" shows the entry alone. Every other choice gets the notifications suffix
                // added.
                if (newValue.toString().equals("-1")) {
                    preference.setSummary(((ListPreference)preference).getEntry());
                }
                else {
                    preference.setSummary(((ListPreference)preference).getEntry() + " " + preference.getContext().getString(R.string.preference_notifications_suffix));
                }

                // The notifications screen copies this summary. The root adapter is notified so
                // that the parent list redraws the nested screen's summary text.
                if (preference2 != null) {
                    preference2.setSummary(preference.getSummary());
                    ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
                }
            }
            else if (preference.getKey().equals("first_day_of_week")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.FirstDayOfWeek, newValue.toString()));
                ((ListPreference)preference).setValue(newValue.toString());
                preference.setSummary(((ListPreference)preference).getEntry());
            }
            else if (preference.getKey().equals("persistent_notifications")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.PersistentNotification, newValue.toString()));
            }
            else if (preference.getKey().equals("disable_scrolling")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.DisableScrolling, newValue.toString()));
            }
            else if (preference.getKey().equals("hide_no_events_hint")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HideNoEventsHint, newValue.toString()));
            }
            else if (preference.getKey().equals("hide_multi_day_event_count")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HideMultiDayEventCounter, newValue.toString()));
            }
            else if (preference.getKey().equals("split_multi_day_events")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.SplitMultiDayEvents, newValue.toString()));
            }
            else if (preference.getKey().equals("hide_remaining_time")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HideRemainingTimeCountOnCurrentEvents, newValue.toString()));
            }
            else if (preference.getKey().equals("hide_soon_upcoming_event_timecount")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HideTimeCountForSoonHappeningEvents, newValue.toString()));
            }
            else if (preference.getKey().equals("show_day_count")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowDayCount, newValue.toString()));
            }
            else if (preference.getKey().equals("header_type")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HeaderType, newValue.toString()));
                ((ListPreference)preference).setValue(newValue.toString());
                preference.setSummary(((ListPreference)preference).getEntry());
                // Choosing no header also shows a hint. setupHeaderSize runs for every header
                // type, including none.
                if (newValue.toString().equals("none") ) {
                    showHint();
                }
                setupHeaderSize(newValue.toString());
            }
            else if (preference.getKey().equals("header_size")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HeaderSize, newValue.toString()));
                new SettingsHelper(CalendarPreferenceFragment.this, this).list("header_size", newValue.toString());
            }
            else if (preference.getKey().equals("show_calendar_color")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowCalendarColor, newValue.toString()));
                ((ListPreference)preference).setValue(newValue.toString());
                preference.setSummary(((ListPreference)preference).getEntry());
            }
            else if (preference.getKey().equals("show_weeks")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowWeeks, newValue.toString()));
                new SettingsHelper(CalendarPreferenceFragment.this, this).list("show_weeks", newValue.toString());
            }
            else if (preference.getKey().equals("separator_color")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.SeparatorColor, newValue.toString()));
            }
            else if (preference.getKey().equals("widget_border_color")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.WidgetBorderColor, newValue.toString()));
            }
            else if (preference.getKey().equals("color_of_icons")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ColorOfIcons, newValue.toString()));
            }
            else if (preference.getKey().equals("scale")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.Scaling, newValue.toString()));
                new SettingsHelper(CalendarPreferenceFragment.this, this).list("scale", newValue.toString());
            }
            else if (preference.getKey().equals("calendar_days_info_width_scaling")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.CalendarDayInformationWidthScaling, newValue.toString()));
                new SettingsHelper(CalendarPreferenceFragment.this, this).list("calendar_days_info_width_scaling", newValue.toString());
            }
            else if (preference.getKey().equals("badge_today_font_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.BadgeToday);
                layoutElementSettings.setFontColor((Integer)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("badge_today_background_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.BadgeToday);
                layoutElementSettings.setBackgroundColor((Integer)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("badge_now_font_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.BadgeNow);
                layoutElementSettings.setFontColor((Integer)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("badge_now_background_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.BadgeNow);
                layoutElementSettings.setBackgroundColor((Integer)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("first_row_use_default_now")) {
                // Converting through Boolean stores the text as exactly "true" or "false". Any
                // other input is stored as "false".
                Boolean value = Boolean.valueOf(newValue.toString());
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.TitleUseDefaultForNow, value.toString()));
                // The title updates take the preference's context. The details updates further
                // down take only the flag.
                updateTitleUseDefaultNow(preference.getContext(), value);
            }
            else if (preference.getKey().equals("first_row_use_default_today")) {
                Boolean value = Boolean.valueOf(newValue.toString());
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.TitleUseDefaultForToday, value.toString()));

                updateTitleUseDefaultToday(preference.getContext(), value);
            }
            else if (preference.getKey().equals("first_row_use_default_tomorrow")) {
                Boolean value = Boolean.valueOf(newValue.toString());
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.TitleUseDefaultForTomorrow, value.toString()));
                updateTitleUseDefaultTomorrow(preference.getContext(), value);
            }
            else if (preference.getKey().equals("first_row_use_default_completed")) {
                Boolean value = Boolean.valueOf(newValue.toString());
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.TitleUseDefaultForCompleted, value.toString()));
                updateTitleUseDefaultCompleted(preference.getContext(), value);
            }
            else if (preference.getKey().equals("second_row_use_default_now")) {
                Boolean value = Boolean.valueOf(newValue.toString());
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.DetailsUseDefaultForNow, value.toString()));
                updateDetailsUseDefaultNow(value);
            }
            else if (preference.getKey().equals("second_row_use_default_today")) {
                Boolean value = Boolean.valueOf(newValue.toString());
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.DetailsUseDefaultForToday, value.toString()));
                updateDetailsUseDefaultToday(value);
            }
            else if (preference.getKey().equals("second_row_use_default_tomorrow")) {
                Boolean value = Boolean.valueOf(newValue.toString());
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.DetailsUseDefaultForTomorrow, value.toString()));
                updateDetailsUseDefaultTomorrow(value);
            }
            else if (preference.getKey().equals("second_row_use_default_completed")) {
                Boolean value = Boolean.valueOf(newValue.toString());
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.DetailsUseDefaultForCompleted, value.toString()));
                updateDetailsUseDefaultCompleted(value);
            }
            else if (preference.getKey().equals("today_date_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(SimpleLayout.UIElements.TodayDateIcon);
                layoutElementSettings.setFontColor((Integer) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("date_info_for_day_mode_bold")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(SimpleLayoutElements.DateInformationForDayMode);
                layoutElementSettings.setBold((Boolean)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("date_info_for_day_mode_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(SimpleLayoutElements.DateInformationForDayMode);
                layoutElementSettings.setFontColor((Integer) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);

                // The loaded setting defaults to "". An empty result means no separate colour has
                // been stored for today, so the today picker follows the general colour that was
                // just chosen.
                String todayColor = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayTodayDateColor, "");
                if (todayColor.isEmpty())
                    settingsHelper.colorPicker("date_info_for_day_mode_color_today", (Integer) newValue);
            }
            else if (preference.getKey().equals("date_info_for_day_mode_color_today")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AgendaDayTodayDateColor, newValue.toString()));
            }
            else if (preference.getKey().equals("date_info_for_day_mode_size")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(SimpleLayoutElements.DateInformationForDayMode);
                preference.setSummary(String.valueOf(newValue));
                // This key parses the raw string with no parseInteger step. A non-numeric value
                // throws NumberFormatException before anything is saved.
                layoutElementSettings.setFontSize(Integer.valueOf((String) newValue));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("week_information_bold")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.WeekInformation);
                layoutElementSettings.setBold((Boolean) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("week_information_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.WeekInformation);
                layoutElementSettings.setFontColor((Integer) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("week_information_background_color")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.WeekInformationBackgroundColor, newValue.toString()));
            }
            else if (preference.getKey().equals("week_information_size")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.WeekInformation);
                preference.setSummary(String.valueOf(newValue));
                // The raw string is parsed directly, as for the day-mode size. A non-numeric value
                // throws NumberFormatException.
                layoutElementSettings.setFontSize(Integer.valueOf((String) newValue));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("progressbar_height")) {
                String size = parseInteger(newValue.toString());
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.ProgressBar);
                preference.setSummary(String.valueOf(size));
                layoutElementSettings.setFontSize(Integer.valueOf(size));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("preference_progress_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.ProgressBar);
                layoutElementSettings.setFontColor((Integer) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("preference_progress_backgroundcolor")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.ProgressBar);
                layoutElementSettings.setBackgroundColor((Integer) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("progressbar_enable")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ProgressBarEnable, newValue.toString()));
                // The stored text is turned into a Boolean before dependent progress settings are
                // switched on or off.
                updateDependentProgressSettings(Boolean.valueOf(newValue.toString()));
            }
            else if (preference.getKey().equals("progressbar_use_calendar_color")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ProgressBarUseCalendarColor, newValue.toString()));
                // A fresh helper is built with no listener. The fixed progress colour stays
                // enabled only while the calendar colour is off.
                new SettingsHelper(CalendarPreferenceFragment.this, null).setEnabled("preference_progress_color", !Boolean.valueOf(newValue.toString()));
            }
            else if (preference.getKey().equals("month_calendar_current_week_background_color")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarCurrentWeekColor, newValue.toString()));
            }
            else if (preference.getKey().equals("month_calendar_classic_event_indicator_color")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarClassicEventIndicatorColor, newValue.toString()));
            }
            else if (preference.getKey().equals("month_calendar_day_today_size")) {
                // Each branch that targets the same layout element builds a fresh empty settings
                // object and sets only the one field that changed.
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
                // As with the other month-calendar sizes, the raw string goes straight to
                // Integer.valueOf, with the same NumberFormatException on non-numeric text.
                layoutElementSettings.setFontSize((Integer.valueOf((String) newValue)));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                preference.setSummary(String.valueOf(newValue));
            }
            else if (preference.getKey().equals("month_calendar_days_of_weekend")) {
                // The selected weekend days are joined with commas; for example, {"1","7"} gives
                // "1,7". The order follows HashSet iteration. An empty selection stores "".
                HashSet<String> selections = (HashSet<String>) newValue;

                String value = "";
                Iterator<String> iterator = selections.iterator();
                while (iterator.hasNext()) {
                    // Only the first day is added without a leading comma.
                    if (value.length() > 0)
                        value += "," + iterator.next();
                    else {
                        value = iterator.next();
                    }
                }
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarDaysOfWeekend, value));
                ((MultiSelectListPreference)preference).setValues((Set<String>) newValue);
                preference.setSummary(weekdayKeyToStringLabels(((MultiSelectListPreference)preference).getValues()));
            }
            else if (preference.getKey().equals("month_calendar_day_today_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
                layoutElementSettings.setFontColor((Integer) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("month_calendar_day_today_background_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
                layoutElementSettings.setBackgroundColor((Integer) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("month_calendar_day_weekend_size")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAYS_OF_WEEKEND);
                layoutElementSettings.setFontSize((Integer.valueOf((String) newValue)));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                preference.setSummary(String.valueOf(newValue));
            }
            else if (preference.getKey().equals("month_calendar_day_weekend_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAYS_OF_WEEKEND);
                layoutElementSettings.setFontColor((Integer) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("month_calendar_day_weekend_background_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAYS_OF_WEEKEND);
                layoutElementSettings.setBackgroundColor((Integer) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("month_calendar_round_borders")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarGridRoundBorders, newValue.toString()));
            }
            else if (preference.getKey().equals("month_calendar_show_grid")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarShowGrid, newValue.toString()));
            }
            else if (preference.getKey().equals("month_calendar_round_shape_for_selected_day_background")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarRoundShapeForSelectedDayBackground, newValue.toString()));
            }
            else if (preference.getKey().equals("month_calendar_type")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarType, newValue.toString()));
                ((ListPreference)preference).setValue(newValue.toString());
                preference.setSummary(((ListPreference)preference).getEntry());
                // The type-specific preferences are set up first, then monthCalendarTypeChanged
                // runs with the same value.
                setupMonthTypeSettings(newValue.toString());
                monthCalendarTypeChanged(newValue.toString());
            }
            else if (preference.getKey().equals("month_calendar_grid_color")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarGridColor, newValue.toString()));
            }
            else if (preference.getKey().equals("month_calendar_day_today_bold")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
                layoutElementSettings.setBold((Boolean)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("month_calendar_day_today_underline")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
                layoutElementSettings.setUnderlined((Boolean)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("month_calendar_day_show_week_numbers")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarShowWeekNumbers, newValue.toString()));
            }
            else if (preference.getKey().equals("month_calendar_day_size")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY);
                layoutElementSettings.setFontSize(Integer.valueOf((String)newValue));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                preference.setSummary(String.valueOf(newValue));
            }
            else if (preference.getKey().equals("month_calendar_row_height")) {
                // The row height is stored as its raw text and is never parsed here, so any string
                // is accepted.
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarRowHeight, String.valueOf(newValue)));
                preference.setSummary(String.valueOf(newValue));
            }
            else if (preference.getKey().equals("month_calendar_day_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY);
                layoutElementSettings.setFontColor((Integer) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("month_calendar_day_background_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY);
                layoutElementSettings.setBackgroundColor((Integer) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("month_calendar_day_other_size")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);
                layoutElementSettings.setFontSize(Integer.valueOf((String)newValue));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                preference.setSummary(String.valueOf(newValue));
            }
            else if (preference.getKey().equals("month_calendar_day_other_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);
                layoutElementSettings.setFontColor((Integer) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("month_calendar_day_other_background_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);
                layoutElementSettings.setBackgroundColor((Integer) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("month_calendar_week_numbers_size")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
                layoutElementSettings.setFontSize(Integer.valueOf((String)newValue));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                preference.setSummary(String.valueOf(newValue));
            }
            else if (preference.getKey().equals("month_calendar_week_numbers_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
                layoutElementSettings.setFontColor((Integer) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("month_calendar_week_numbers_background_color")) {
                // nothing is stored for this key
            }
            else if (preference.getKey().equals("month_calendar_weekdays_caption_size")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
                layoutElementSettings.setFontSize(Integer.valueOf((String)newValue));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                preference.setSummary(String.valueOf(newValue));
            }
            else if (preference.getKey().equals("month_calendar_weekdays_caption_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
                layoutElementSettings.setFontColor((Integer) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("month_calendar_weekdays_caption_background_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
                layoutElementSettings.setBackgroundColor((Integer) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("first_row_use_calendar_color")) {
                Boolean useCalendarColor = Boolean.valueOf(newValue.toString());
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TitleUseCalendarColorGeneral, useCalendarColor.toString()));
                // The fixed title colour picker stays enabled only while the calendar colour is
                // off. generalTitleSettingsChanged then runs, as it does for the other general
                // title keys.
                new SettingsHelper(CalendarPreferenceFragment.this, null).updateFontColorGeneral(!useCalendarColor);
                generalTitleSettingsChanged();
            }
            else if (preference.getKey().equals("first_row_use_calendar_color_now")) {
                Boolean useCalendarColor = Boolean.valueOf(newValue.toString());
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TitleUseCalendarColorNow, useCalendarColor.toString()));
                // The now, today, tomorrow and completed title colours each have their own flag
                // and their own picker update. None of them calls generalTitleSettingsChanged.
                new SettingsHelper(CalendarPreferenceFragment.this, null).updateFontColorNow(!useCalendarColor);
            }
            else if (preference.getKey().equals("first_row_use_calendar_color_today")) {
                Boolean useCalendarColor = Boolean.valueOf(newValue.toString());
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TitleUseCalendarColorToday, useCalendarColor.toString()));
                new SettingsHelper(CalendarPreferenceFragment.this, null).updateFontColorToday(!useCalendarColor);
            }
            else if (preference.getKey().equals("first_row_use_calendar_color_tomorrow")) {
                Boolean useCalendarColor = Boolean.valueOf(newValue.toString());
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TitleUseCalendarColorTomorrow, useCalendarColor.toString()));
                new SettingsHelper(CalendarPreferenceFragment.this, null).updateFontColorTomorrow(!useCalendarColor);
            }
            else if (preference.getKey().equals("first_row_use_calendar_color_completed")) {
                Boolean useCalendarColor = Boolean.valueOf(newValue.toString());
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TitleUseCalendarColorCompleted, useCalendarColor.toString()));
                new SettingsHelper(CalendarPreferenceFragment.this, null).updateFontColorCompleted(!useCalendarColor);
            }
            else if (preference.getKey().equals("month_calendar_show")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarShowMonthCalendar, newValue.toString()));
                // The second argument is passed as null for this change.
                updateMonthCalendarSettings(Boolean.valueOf(newValue.toString()), null);
            }
            else if (preference.getKey().equals("show_week_events")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowWeeksEvents, newValue.toString()));
                updateWeekSettings(Boolean.valueOf(newValue.toString()));
            }

            // Reached only after a normal settings change. Empty values, expired pro settings and
            // restores have already returned. PinkiePie.DianePie is called only when an
            // interstitial exists, has loaded and hasToShowAd agrees.
            if (interstitialAd != null && interstitialAd.isLoaded() && hasToShowAd()) {
                PinkiePie.DianePie();
            }

            // Every path returns true, so the framework always accepts the new value into the
            // preference.
            return true;
        }
    }
}

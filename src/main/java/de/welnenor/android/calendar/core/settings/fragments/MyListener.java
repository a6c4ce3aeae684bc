/*
 * Saves each changed widget setting and keeps the settings screen consistent with it.
 * onPreferenceChange picks a branch by preference key and writes the value through the
 * SettingsManager singleton. It then enables, disables or refills dependent preferences, either
 * directly or through SettingsHelper, and finally reports the key and an update flag to the owning
 * fragment. Title and detail styles exist as a base element plus now, today, tomorrow and
 * completed variants. The refresh methods reload and merge these, so each save has to run before
 * its refresh. Keys without a branch go to the extra listeners added through
 * addAdditionalListener.
 */
package de.welnenor.android.calendar.core.settings.fragments;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.widget.Toast;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.backup.BackupManagerImpl;
import de.welnenor.android.calendar.core.database.WidgetContract;
import de.welnenor.android.calendar.core.tasks.google.TaskManager;
import de.welnenor.android.calendar.core.layout.builder.BuilderDefault;
import de.welnenor.android.calendar.core.preferences.CustomMultiSelectPreference;
import de.welnenor.android.calendar.core.preferences.SeekBarPreference;
import de.welnenor.android.calendar.core.settings.PreferenceShowNotificationWidget;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsHelper;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.identifier.GeneralLayoutElements;
import de.welnenor.android.calendar.core.settings.identifier.LayoutSettingIdentifier;
import de.welnenor.android.calendar.core.settings.identifier.SimpleLayoutElements;
import de.welnenor.android.calendar.core.settings.identifier.SimpleLayoutSettings;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Single change listener for the widget settings screens. It dispatches on the preference key and
 * writes the value through SettingsManager, mostly for appWidgetId. A few branches write for the
 * notification widget id or for GENERAL_SETTINGS instead. It then refreshes dependent preferences
 * and reports to the fragment. Every path returns true, so the framework always keeps the new
 * value in the preference itself.
 */
public class MyListener implements Preference.OnPreferenceChangeListener {

    /**
     * The widget that most branches read and write. The notification branches use
     * WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION and the task sync interval uses GENERAL_SETTINGS,
     * whatever this field holds.
     */
    int appWidgetId;
    /**
     * The screen this listener serves. It supplies the findPreference lookups, the
     * disabledFeatures set, loadSettings, updatePreview and the change callbacks that
     * onPreferenceChange reports to.
     */
    BasePreferenceFragment fragment;
    /**
     * The application context taken in the constructor. Loads, the notification calls and the
     * refresh methods use it, while most saves inside onPreferenceChange use the changed
     * preference's own context instead.
     */
    Context context;
    /**
     * Fallback listeners, asked only for keys that match no branch of onPreferenceChange. The list
     * starts empty and can be changed through addAdditionalListener or through the list returned
     * by getAdditionalListener.
     */
    private List<Preference.OnPreferenceChangeListener> additionalPreferenceChangeListener = new ArrayList<>();
    /**
     * The shared helper, created once with this listener. Several branches and the four
     * updateDetailsUseDefault methods build their own SettingsHelper instead, some of them with a
     * null listener.
     */
    SettingsHelper settingsHelper;

    /**
     * Binds the listener to one widget id and one fragment. Nothing is read or saved until
     * onPreferenceChange or one of the refresh methods is called.
     */
    MyListener(BasePreferenceFragment fragment, int appWidgetId) {
        this.appWidgetId = appWidgetId;
        // When the helper receives this listener, only appWidgetId has been assigned; fragment and
        // context are set on the next lines.
        settingsHelper = new SettingsHelper(fragment, this);
        this.fragment = fragment;
        // getActivity() must be non-null here, so the fragment has to be attached when this
        // listener is created. Keeping the application context means the delayed runnable in
        // showNotification holds no reference to the activity.
        context = fragment.getActivity().getApplicationContext();
    }

    /**
     * Works only on the preference and value passed in. It saves nothing and reads no stored
     * setting.
     */
    private void setupSummaryForNotificationLayout(Preference preference, Object newValue) {
        // newValue must be a numeric string or an Integer; anything else throws
        // NumberFormatException. A count above zero puts newValue into the summary text. Zero or
        // less falls back to "%s", which a ListPreference replaces with its current entry.
        int count = Integer.valueOf(String.valueOf(newValue));
        // Example: "4" gives a count of 4, so the resource string is formatted with "4". "0" or
        // "-2" gives the "%s" summary instead.
        if(count > 0)
            preference.setSummary(preference.getContext().getString(R.string.preference_big_notification_summary, newValue));
        else
            preference.setSummary("%s");
    }

    /**
     * This will remove the notification for config widget and show it anew (no silent update).
     */
    private void showNotification() {
        // The notification for appWidgetId is cancelled first. The update for
        // WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION is posted 300 ms later on the main looper. It runs
        // from the Handler even after the settings screen has closed, and it only captures the
        // application context.
        Utility.cancelNotification(context, appWidgetId);
        // The main looper is used, so the update runs on the UI thread whichever thread calls this
        // method, and only after the 300 ms delay has passed.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The update targets the notification widget id, while the cancel above used
                // appWidgetId. The two ids are the same only when this screen configures the
                // notification widget.
                Utility.broadcastUpdateWidget(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
            }
        }, 300);
    }

    /**
     * Enables or disables the preferences that only apply while the widget is shown as a
     * notification. Entries missing from the current screen are skipped.
     */
    private void updateConfigureState(boolean enabled) {
        // Each lookup is by key on the current screen and returns null when that screen lacks the
        // entry, which is why every step below is guarded.
        Preference configure = fragment.findPreference("configure");
        if (configure != null) {
            // The configure entry follows the requested notification state directly.
            configure.setEnabled(enabled);
        }

        Preference notificationPriority = fragment.findPreference("widget_notification_priority");
        if (notificationPriority != null) {
            // Priority can only be chosen while the notification is requested; when it is off,
            // this entry is disabled together with the others.
            notificationPriority.setEnabled(enabled);
        }

        Preference notificationsBeforeBigLayout = fragment.findPreference("notification_items_before_big_layout");
        if(notificationsBeforeBigLayout != null) {
            // The entry for notification items before the big layout follows the same enabled
            // state as the two above.
            notificationsBeforeBigLayout.setEnabled(enabled);
        }

        // Priority is read from the notification widget's stored settings, with false as the
        // default. The priority-dependent preferences are enabled only when the notification is on
        // and priority is true.
        boolean priority = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, Settings.WidgetNotificationPriority, Boolean.FALSE.toString()));
        // With enabled false, both priority-dependent entries are disabled whatever priority is
        // stored. With enabled true, they follow the stored priority.
        updatePriorityDependentSettings(enabled && priority);
    }

    /**
     * Switches the transparent-icon and lockscreen-only entries together. updateConfigureState
     * passes "notification on and priority stored true", while the priority branch passes the new
     * priority value directly.
     */
    private void updatePriorityDependentSettings(boolean enabled) {
        Preference transparentIcon = fragment.findPreference("widget_notification_transparent_icon");
        if (transparentIcon != null) {
            // Skipped when the current screen has no transparent-icon entry.
            transparentIcon.setEnabled(enabled);
        }

        Preference lockscreenOnly = fragment.findPreference("widget_notification_lockscreen_only");
        if (lockscreenOnly != null) {
            // Skipped when the current screen has no lockscreen-only entry.
            lockscreenOnly.setEnabled(enabled);
        }
    }

    /**
     * Listeners are kept in insertion order, and duplicates are not filtered, so a listener added
     * twice is asked twice.
     */
    public void addAdditionalListener(Preference.OnPreferenceChangeListener listener) {
        additionalPreferenceChangeListener.add(listener);
    }

    /**
     * Just a shortcut for generalDetailSettingsChanged(true)
     */
    void generalDetailSettingsChanged() {
        // Callers using this form refill the base detail controls as well as all four variants.
        // Only the base font size branch uses the false form.
        generalDetailSettingsChanged(true);
    }

    /**
     * Loads the base AppointmentDetails settings and refreshes the base controls only when
     * updateBase is true. Each variant (today, now, tomorrow, completed) is then loaded and merged
     * with the base before its controls are filled.
     */
    void generalDetailSettingsChanged(boolean updateBase) {
        // A builder with only the property set yields the identifier of the base details element,
        // with no now, today, tomorrow or completed flag.
        LayoutSettingIdentifier identifier = new BuilderDefault(null)
                .property(GeneralLayoutElements.AppointmentDetails)
                .build();
        // The base is loaded from SettingsManager rather than taken from the preferences, so it
        // reflects whatever the caller has just saved.
        SettingsManager.LayoutElementSettings settings = SettingsManager.getInstance().loadSetting(context, appWidgetId, identifier);
        // The base font size branch passes false, so the base seekbar is not rewritten while its
        // own change is still being handled.
        if (updateBase) {
            // The size is read unscaled, so the seekbar shows the stored size rather than a scaled
            // one.
            settingsHelper.seekbar("second_row_font_size", settings.fontSizeUnscaled());
            settingsHelper.colorPickerValue("second_row_color", settings.fontColor());
            // The base detail controls filled here are size, color and font. No bold switch is set
            // for the base.
            settingsHelper.listWithValueAsSummary("second_row_font", settings.typeface());
        }

        // today
        identifier = new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isToday(true).build();
        // Each block below follows one pattern: build the variant identifier, load it for this
        // widget, merge the base into it, then fill that variant's controls.
        SettingsManager.LayoutElementSettings today = SettingsManager.getInstance().loadSetting(context, appWidgetId, identifier);
        // merge is called with the base settings and false before any getter is read, so the
        // controls show the merged values rather than the variant's stored values alone.
        today.merge(settings, false);
        settingsHelper.seekbar("second_row_font_size_today", today.fontSizeUnscaled());
        settingsHelper.colorPickerValue("second_row_color_today", today.fontColor());
        // Only the variants get a bold switch in this method.
        settingsHelper.setChecked("second_row_bold_today", today.bold());
        settingsHelper.listWithValueAsSummary("second_row_font_today", today.typeface());

        // now
        identifier = new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isNow(true).build();
        SettingsManager.LayoutElementSettings now = SettingsManager.getInstance().loadSetting(context, appWidgetId, identifier);
        now.merge(settings, false);
        // The now variant fills size, color, bold and font, like today. The now branches also
        // write a today all-day copy, but that copy is not shown here.
        settingsHelper.seekbar("second_row_font_size_now", now.fontSizeUnscaled());
        settingsHelper.colorPickerValue("second_row_color_now", now.fontColor());
        settingsHelper.setChecked("second_row_bold_now", now.bold());
        settingsHelper.listWithValueAsSummary("second_row_font_now", now.typeface());

        // tomorrow
        identifier = new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isTomorrow(true).build();
        SettingsManager.LayoutElementSettings tomorrow = SettingsManager.getInstance().loadSetting(context, appWidgetId, identifier);
        tomorrow.merge(settings, false);
        // The tomorrow controls come from the tomorrow identifier merged with the same base
        // object.
        settingsHelper.seekbar("second_row_font_size_tomorrow", tomorrow.fontSizeUnscaled());
        settingsHelper.colorPickerValue("second_row_color_tomorrow", tomorrow.fontColor());
        settingsHelper.setChecked("second_row_bold_tomorrow", tomorrow.bold());
        settingsHelper.listWithValueAsSummary("second_row_font_tomorrow", tomorrow.typeface());

        // completed
        identifier = new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isCompleted(true).build();
        SettingsManager.LayoutElementSettings completed = SettingsManager.getInstance().loadSetting(context, appWidgetId, identifier);
        completed.merge(settings, false);
        settingsHelper.seekbar("second_row_font_size_completed", completed.fontSizeUnscaled());
        settingsHelper.colorPickerValue("second_row_color_completed", completed.fontColor());
        // Completed is the only detail variant with a strikethrough control, and it is filled from
        // the merged settings like bold.
        settingsHelper.setChecked("second_row_strikethrough_completed", completed.strikeThrough());
        settingsHelper.setChecked("second_row_bold_completed", completed.bold());
        // The font list for completed shows its value as the summary, like the other variants.
        settingsHelper.listWithValueAsSummary("second_row_font_completed", completed.typeface());

    }

    /**
     * Just a shortcut for generalTitleSettingsChanged(true)
     */
    void generalTitleSettingsChanged() {
        // Callers that save the base title font, color or bold use this form. The base title size
        // branch calls the false form instead.
        generalTitleSettingsChanged(true);
    }

    /**
     * Loads the base title and the general calendar-color flag, then refreshes the base controls
     * only when updateBase is true. The flag is passed to each variant: true forces the variant
     * checkbox on, while false lets the variant show its own stored flag.
     */
    void generalTitleSettingsChanged(boolean updateBase) {
        // Identifier of the base title element, with no variant flag, loaded for this widget on
        // the next line.
        LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.Title).build();
        SettingsManager.LayoutElementSettings settings = SettingsManager.getInstance().loadSetting(context, appWidgetId, identifier);
        // The general calendar-color flag is read from storage rather than from the switch, and is
        // false when nothing is stored. It is passed on to each variant below.
        boolean checkboxState = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorGeneral, Boolean.FALSE.toString()));
        if (updateBase) {
            // Unlike the base details, the base title does get its bold switch filled here.
            settingsHelper.setChecked("first_row_bold", settings.bold());
            // The switch is set from the stored flag, not from settings, since calendar color is a
            // separate setting and not part of the title element.
            settingsHelper.setChecked("first_row_use_calendar_color", checkboxState);
            settingsHelper.seekbar("first_row_font_size", settings.fontSizeUnscaled());
            // The typeface goes through String.valueOf before being shown as the list value and
            // summary.
            settingsHelper.listWithValueAsSummary("first_row_font", String.valueOf(settings.typeface()));
            settingsHelper.colorPickerValue("first_row_color", settings.fontColor());
            // Passes the inverse of the calendar-color flag. A stored true therefore calls
            // updateFontColorGeneral with false.
            settingsHelper.updateFontColorGeneral(!checkboxState);
        }

        //now
        updateTitleForNow(settings, checkboxState);
        //today
        updateTitleForToday(settings, checkboxState);
        //tomorrow
        updateTitleForTomorrow(settings, checkboxState);
        //completed
        updateTitleForCompleted(settings, checkboxState);
    }

    /**
     * Returns the live list, so changes made through it affect dispatch in onPreferenceChange.
     */
    public List<Preference.OnPreferenceChangeListener> getAdditionalListener() {
        return additionalPreferenceChangeListener;
    }

    public SettingsHelper getSettingsHelper() {
        // Returns the shared helper created in the constructor, not one of the short-lived helpers
        // that some branches create.
        return settingsHelper;
    }

    /**
     * Returns true with a certain chance
     *
     * @return true if interstitial should be shown
     */
    protected boolean hasToShowAd() {
        // nextInt(100) yields 0 to 99, and values up to and including RATE_OF_INTERSTITIAL count
        // as a hit. A rate of 10 therefore returns true in 11 of 100 draws, and a negative rate
        // never does.
        int random = new Random().nextInt(100);
        if (random <= Constants.RATE_OF_INTERSTITIAL) return true;
        return false;
    }

    /**
     * The framework calls this before the preference stores a user change. The value is the
     * preference's own type: a String for lists and seekbars, a Boolean for switches, an Integer
     * for color pickers and a Set for multi-select lists.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // An empty string is treated as clearing the setting. onSettingCleared decides whether
        // that counts as a change, and nothing below runs. newValue must be non-null, because
        // toString() is called on it unconditionally. A Set value never takes this path, since an
        // empty set prints as "[]".
        if (newValue.toString().length() == 0) {
            // The clear handler's boolean result becomes the settings-changed flag, and
            // onSettingChanged is not called for an empty value.
            fragment.setSettingsChanged(fragment.onSettingCleared(preference.getKey(), preference, newValue));
            return true;
        }

        // disabledFeatures is matched by preference key. The temporary-unlock check runs only for
        // keys found there.
        boolean isProFeature = fragment.disabledFeatures.contains(preference.getKey());

        // A pro-only key without a temporary unlock returns before any save or onSettingChanged
        // call, so the stored setting keeps its old value.
        if (isProFeature && !Utility.hasProFeatureTemporarilyEnabled(preference.getContext(), preference.getKey(), null)) {
            return true;
        }

        // The change flag is set before any branch runs, so a key that no branch handles still
        // counts as a change.
        fragment.setSettingsChanged(true);

        // most changes require an update; branches that don't reset this
        boolean update = true;

        // Every test compares the key with equals, so keys are case-sensitive. Because the keys
        // are distinct, exactly one branch runs, or none.
        if (preference.getKey().equals("preference_restore_key")) {
            ((ListPreference) preference).setValue(null);
            // A new backup manager is built for each restore, using the preference's context and
            // the SettingsManager singleton.
            BackupManagerImpl backupManager = new BackupManagerImpl(preference.getContext(), SettingsManager.getInstance());
            // The text of newValue is handed to restore as the chosen backup for this widget. The
            // returned boolean picks the toast and decides whether anything is reloaded.
            boolean success = backupManager.restore(appWidgetId, newValue.toString());
            if (success) {
                Toast.makeText(preference.getContext(), preference.getContext().getString(R.string.restore_success), Toast.LENGTH_LONG).show();
                // On success, this widget's settings are cleared in SettingsManager. The fragment
                // then reloads them and refreshes the preview.
                SettingsManager.getInstance().clearSettings(appWidgetId);
                fragment.loadSettings();
                fragment.setSettingsChanged(true);
                // The preview is refreshed only after the reload, so it draws the restored values.
                fragment.updatePreview("");
            } else {
                // On failure nothing is cleared or reloaded, and only the failure toast is shown.
                Toast.makeText(preference.getContext(), preference.getContext().getString(R.string.restore_failed), Toast.LENGTH_LONG).show();
            }
            // Both outcomes return here, so onSettingChanged and the additional listeners never
            // run for the restore key.
            return true;
        }

        // The chain below is a single if/else-if. update keeps its default of true unless the
        // chosen branch sets it to false.
        if (preference.getKey().equals("maximum_number_of_events")) {
            // Caps oversized input. For example, "5000000000" becomes "2147483647" while "25"
            // stays "25". Text that is not a number throws here, before anything is saved.
            newValue = parseInteger(newValue.toString());
            // The capped value is saved and shown as the summary. This branch sets update to
            // false.
            SettingsManager.SimpleSetting max = SettingsManager.createEmptySettings(Settings.MaxNumberOfEvents);
            // newValue now holds the capped String from parseInteger, so the capped text is what
            // gets saved.
            max.setValue(newValue.toString());
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, max);
            preference.setSummary(newValue.toString());
            update = false;
        } else if (preference.getKey().equals("tasks_accounts")) {
            // The setting stores hashed account names, while the preference keeps the plain names
            // for its values and summary.
            Set<String> accounts = (Set<String>) newValue;
            // newValue must be a Set here. The account names are hashed and joined by setToString
            // before being saved for this widget.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TasksAccounts, Utility.setToString(Utility.hashAccountNames(accounts))));
            ((MultiSelectListPreference) preference).setValues(accounts);
            // The summary is built from the values just set, joined by setToString with an empty
            // second argument.
            preference.setSummary(Utility.setToString(((MultiSelectListPreference) preference).getValues(), ""));
            update = true;
        } else if (preference.getKey().equals("tasks_source_color")) {
            // Saved through saveAsLayoutProperty for this widget, and update keeps its value of
            // true.
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TasksSourceColor, newValue.toString()));
            update = true;
        } else if (preference.getKey().equals("tasks_lists")) {
            // TasksFragment saves the lists under the setting of its task provider.
            ((CustomMultiSelectPreference) preference).setValues((Set<String>) newValue);
            // The summary is taken from the preference itself after its values are replaced, then
            // set back on it.
            preference.setSummary(((CustomMultiSelectPreference) preference).getSummary());
            update = false;
        } else if (preference.getKey().equals("tasks_sync_interval")) {
            // Saved under GENERAL_SETTINGS rather than appWidgetId, so one interval is shared by
            // all widgets. The value is written before updateSyncInterval runs.
            SettingsManager.getInstance().save(preference.getContext(), Constants.GENERAL_SETTINGS, new SettingsManager.SimpleSetting(Settings.TasksSyncInterval, newValue.toString()));
            ((ListPreference) preference).setValue(newValue.toString());
            // The task manager is fetched with the application context, not the preference's
            // context.
            TaskManager.getInstance(context).updateSyncInterval();
            update = false;
        } else if (preference.getKey().equals("tasks_enabled")) {
            // TasksFragment saves the switch under the setting of its task provider.
            update = true;
        } else if (preference.getKey().equals("add_event_action")) {
            // Saved with save, not saveAsLayoutProperty, under this widget.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AddEventAction, newValue.toString()));
            ((ListPreference) preference).setValue(newValue.toString());
            // The preference still holds its old value while the change listener runs. setValue
            // therefore comes first, otherwise getEntry would return the old label for the
            // summary.
            preference.setSummary(((ListPreference) preference).getEntry());
            update = true;
        } else if (preference.getKey().equals("base_panel_background_color")) {
            SettingsManager.LayoutElementSettings basePanelBackground = SettingsManager.createEmptySettings(GeneralLayoutElements.BasePanel);
            // newValue must be an Integer color here; a String makes this cast throw
            // ClassCastException. Every color-picker branch below that casts with (Integer) shares
            // this rule.
            basePanelBackground.setBackgroundColor((Integer) newValue);
            // Only the background color is set on the empty base panel settings before they are
            // saved.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, basePanelBackground);
            update = true;
        } else if (preference.getKey().equals("second_row_color")) {
            SettingsManager.LayoutElementSettings detailSetting = SettingsManager.createEmptySettings(GeneralLayoutElements.AppointmentDetails);
            detailSetting.setFontColor((Integer) newValue);
            // The base detail color is written to the element without variant flags.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detailSetting);
            // The save must come first, because generalDetailSettingsChanged reloads the base and
            // variant settings from SettingsManager. Called earlier, it would fill the controls
            // with the old values.
            generalDetailSettingsChanged();
        } else if (preference.getKey().equals("second_row_font")) {
            SettingsManager.LayoutElementSettings detailSetting = SettingsManager.createEmptySettings(GeneralLayoutElements.AppointmentDetails);
            // String.valueOf accepts any value type here, while the now font branch casts with
            // (String) and so needs a String.
            detailSetting.setTypeface(String.valueOf(newValue));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detailSetting);
            generalDetailSettingsChanged();
        } else if (preference.getKey().equals("second_row_font_now")) {
            LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isNow(true).build();
            SettingsManager.LayoutElementSettings detailSetting = SettingsManager.createEmptySettings(identifier);
            // This cast requires newValue to be a String, whereas the today, tomorrow and
            // completed font branches use String.valueOf.
            detailSetting.setTypeface((String) newValue);
            // Saved first under the now identifier; the same object is then retargeted below.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detailSetting);
            // The same object is saved a second time under the today all-day identifier, so the
            // now style is also written for today's all-day items. Every *_now branch does this
            // double write, and dropping either save lets the two keys diverge.
            detailSetting.setIdentifier(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isToday(true).isAllDay(true).build());
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detailSetting);
            // Refills the base and all variant detail controls after both writes have finished.
            generalDetailSettingsChanged();
        } else if (preference.getKey().equals("second_row_font_today")) {
            LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isToday(true).build();
            SettingsManager.LayoutElementSettings detailSetting = SettingsManager.createEmptySettings(identifier);
            detailSetting.setTypeface(String.valueOf(newValue));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detailSetting);
            // The today font is saved only under the today identifier, with no all-day copy.
            generalDetailSettingsChanged();
        } else if (preference.getKey().equals("second_row_font_tomorrow")) {
            LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isTomorrow(true).build();
            SettingsManager.LayoutElementSettings detailSetting = SettingsManager.createEmptySettings(identifier);
            detailSetting.setTypeface(String.valueOf(newValue));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detailSetting);
            // Tomorrow font: same save-then-refresh pattern as today.
            generalDetailSettingsChanged();
        } else if (preference.getKey().equals("second_row_font_completed")) {
            LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isCompleted(true).build();
            SettingsManager.LayoutElementSettings detailSetting = SettingsManager.createEmptySettings(identifier);
            detailSetting.setTypeface(String.valueOf(newValue));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detailSetting);
            // Completed font: the refresh also refills the completed strikethrough switch.
            generalDetailSettingsChanged();
        } else if (preference.getKey().equals("second_row_font_size")) {
            newValue = parseInteger(newValue.toString());
            SettingsManager.LayoutElementSettings detailSetting = SettingsManager.createEmptySettings(GeneralLayoutElements.AppointmentDetails);
            // newValue is the capped String, and Integer.valueOf turns it into the font size.
            detailSetting.setFontSize(Integer.valueOf(newValue.toString()));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detailSetting);
            // With false, the base size, font and color controls are left as they are. Only the
            // today, now, tomorrow and completed controls are refreshed from the merged settings.
            generalDetailSettingsChanged(false);
        } else if (preference.getKey().equals("second_row_color_now")) {
            // The detail color and font size branches for now, today, tomorrow and completed only
            // save. None of them refreshes other controls.
            LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isNow(true).build();
            SettingsManager.LayoutElementSettings detailSetting = SettingsManager.createEmptySettings(identifier);
            detailSetting.setFontColor((Integer) newValue);
            // The first save is under the now identifier. The retargeted copy follows.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detailSetting);
            // Now color mirrored to the today all-day identifier, as in the other *_now branches.
            detailSetting.setIdentifier(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isToday(true).isAllDay(true).build());
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detailSetting);
        } else if (preference.getKey().equals("second_row_font_size_now")) {
            newValue = parseInteger(newValue.toString());
            LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isNow(true).build();
            SettingsManager.LayoutElementSettings detailSetting = SettingsManager.createEmptySettings(identifier);
            // The (String) cast holds because parseInteger returned a String on the line above.
            detailSetting.setFontSize(Integer.valueOf((String) newValue));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detailSetting);
            // Now font size mirrored to the today all-day identifier.
            detailSetting.setIdentifier(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isToday(true).isAllDay(true).build());
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detailSetting);
        } else if (preference.getKey().equals("second_row_color_today")) {
            LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isToday(true).build();
            SettingsManager.LayoutElementSettings detailSetting = SettingsManager.createEmptySettings(identifier);
            detailSetting.setFontColor((Integer) newValue);
            // Today color is saved under the today identifier only.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detailSetting);
        } else if (preference.getKey().equals("second_row_font_size_today")) {
            newValue = parseInteger(newValue.toString());
            LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isToday(true).build();
            SettingsManager.LayoutElementSettings detailSetting = SettingsManager.createEmptySettings(identifier);
            // Today size: capped text parsed and saved under the today identifier.
            detailSetting.setFontSize(Integer.valueOf((String) newValue));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detailSetting);
        } else if (preference.getKey().equals("second_row_color_tomorrow")) {
            LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isTomorrow(true).build();
            SettingsManager.LayoutElementSettings detailSetting = SettingsManager.createEmptySettings(identifier);
            detailSetting.setFontColor((Integer) newValue);
            // Tomorrow color is saved under the tomorrow identifier only.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detailSetting);
        } else if (preference.getKey().equals("second_row_font_size_tomorrow")) {
            newValue = parseInteger(newValue.toString());
            LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isTomorrow(true).build();
            SettingsManager.LayoutElementSettings detailSetting = SettingsManager.createEmptySettings(identifier);
            // Tomorrow size follows the same capped-parse path as the other sizes.
            detailSetting.setFontSize(Integer.valueOf((String) newValue));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detailSetting);
        } else if (preference.getKey().equals("second_row_font_size_completed")) {
            newValue = parseInteger(newValue.toString());
            LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isCompleted(true).build();
            SettingsManager.LayoutElementSettings detailSetting = SettingsManager.createEmptySettings(identifier);
            detailSetting.setFontSize(Integer.valueOf((String) newValue));
            // Completed size: capped, parsed and saved under the completed identifier.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detailSetting);
        } else if (preference.getKey().equals("second_row_color_completed")) {
            LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isCompleted(true).build();
            SettingsManager.LayoutElementSettings detailSetting = SettingsManager.createEmptySettings(identifier);
            detailSetting.setFontColor((Integer) newValue);
            // Completed color is saved on an empty completed-details element with only the color
            // set.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detailSetting);
        } else if (preference.getKey().equals("second_row_strikethrough_completed")) {
            LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isCompleted(true).build();
            SettingsManager.LayoutElementSettings detailSetting = SettingsManager.createEmptySettings(identifier);
            // newValue must be a Boolean. Each switch branch below that casts with (Boolean)
            // shares this rule.
            detailSetting.setStrikeThrough((Boolean) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detailSetting);
        } else if (preference.getKey().equals("first_row_font_size")) {
            newValue = parseInteger(newValue.toString());
            SettingsManager.LayoutElementSettings title = SettingsManager.createEmptySettings(GeneralLayoutElements.Title);
            // The same capped-string pattern as the detail sizes: cap, parse, then save on an
            // empty Title element.
            title.setFontSize(Integer.valueOf((String) newValue));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, title);
            // With false, only the now, today, tomorrow and completed title controls are
            // refreshed. The base title controls are left as they are.
            generalTitleSettingsChanged(false);
        } else if (preference.getKey().equals("first_row_font")) {
            SettingsManager.LayoutElementSettings title = SettingsManager.createEmptySettings(GeneralLayoutElements.Title);
            title.setTypeface(String.valueOf(newValue));
            // The base title font is saved before generalTitleSettingsChanged reloads it.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, title);
            // After the base title font is saved, all title controls, base and variants, are
            // refilled from storage.
            generalTitleSettingsChanged();
        } else if (preference.getKey().equals("first_row_color")) {
            SettingsManager.LayoutElementSettings title = SettingsManager.createEmptySettings(GeneralLayoutElements.Title);
            title.setFontColor((Integer) newValue);
            // The base title color is saved first, so the refresh reads it back.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, title);
            generalTitleSettingsChanged();
        } else if (preference.getKey().equals("first_row_bold")) {
            SettingsManager.LayoutElementSettings title = SettingsManager.createEmptySettings(GeneralLayoutElements.Title);
            // The bold switch delivers a Boolean, which this cast needs.
            title.setBold((Boolean) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, title);
            generalTitleSettingsChanged();
        } else if (preference.getKey().equals("first_row_font_size_now")) {
            newValue = parseInteger(newValue.toString());
            LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.Title).isNow(true).build();
            SettingsManager.LayoutElementSettings title = SettingsManager.createEmptySettings(identifier);
            title.setFontSize(Integer.valueOf((String) newValue));
            // Title now size: saved under the now identifier, then again under the retargeted
            // identifier.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, title);
            // Title now size mirrored to the today all-day identifier.
            title.setIdentifier(new BuilderDefault(null).property(GeneralLayoutElements.Title).isToday(true).isAllDay(true).build());
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, title);
        } else if (preference.getKey().equals("first_row_font_now")) {
            LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.Title).isNow(true).build();
            SettingsManager.LayoutElementSettings title = SettingsManager.createEmptySettings(identifier);
            // The (String) cast requires a String. The title today, tomorrow and completed font
            // branches cast the same way.
            title.setTypeface((String) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, title);
            // Title now font mirrored to the today all-day identifier.
            title.setIdentifier(new BuilderDefault(null).property(GeneralLayoutElements.Title).isToday(true).isAllDay(true).build());
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, title);
            // The list control for this key is refreshed through a new helper bound to this
            // listener, with the new value as text. The title today, tomorrow and completed font
            // branches do the same, while the title color, size and bold branches do not.
            new SettingsHelper(fragment, this).list("first_row_font_now", newValue.toString());
        } else if (preference.getKey().equals("first_row_color_now")) {
            LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.Title).isNow(true).build();
            SettingsManager.LayoutElementSettings title = SettingsManager.createEmptySettings(identifier);
            title.setFontColor((Integer) newValue);
            // Title now color is saved twice, like the other now values.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, title);
            // Title now color mirrored to the today all-day identifier.
            title.setIdentifier(new BuilderDefault(null).property(GeneralLayoutElements.Title).isToday(true).isAllDay(true).build());
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, title);
        } else if (preference.getKey().equals("first_row_bold_now")) {
            LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.Title).isNow(true).build();
            SettingsManager.LayoutElementSettings title = SettingsManager.createEmptySettings(identifier);
            title.setBold((Boolean) newValue);
            // Title now bold is saved twice, like the other now values.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, title);
            // Title now bold mirrored to the today all-day identifier.
            title.setIdentifier(new BuilderDefault(null).property(GeneralLayoutElements.Title).isToday(true).isAllDay(true).build());
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, title);
        } else if (preference.getKey().equals("first_row_font_size_today")) {
            newValue = parseInteger(newValue.toString());
            LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.Title).isToday(true).build();
            SettingsManager.LayoutElementSettings title = SettingsManager.createEmptySettings(identifier);
            title.setFontSize(Integer.valueOf((String) newValue));
            // The title variant size, color and bold branches only save. They call neither
            // generalTitleSettingsChanged nor a helper refresh.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, title);
        } else if (preference.getKey().equals("first_row_font_today")) {
            LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.Title).isToday(true).build();
            SettingsManager.LayoutElementSettings title = SettingsManager.createEmptySettings(identifier);
            title.setTypeface((String) newValue);
            // Title today font is saved under the today identifier only, then its list control is
            // refreshed.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, title);
            new SettingsHelper(fragment, this).list("first_row_font_today", newValue.toString());
        } else if (preference.getKey().equals("first_row_color_today")) {
            LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.Title).isToday(true).build();
            SettingsManager.LayoutElementSettings title = SettingsManager.createEmptySettings(identifier);
            title.setFontColor((Integer) newValue);
            // Title today color, saved with no refresh of other controls.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, title);
        } else if (preference.getKey().equals("first_row_bold_today")) {
            LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.Title).isToday(true).build();
            SettingsManager.LayoutElementSettings title = SettingsManager.createEmptySettings(identifier);
            title.setBold((Boolean) newValue);
            // Title today bold, saved with no refresh of other controls.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, title);
        } else if (preference.getKey().equals("second_row_bold")) {
            // The base identifier is used directly here, without the builder used by most other
            // detail branches.
            LayoutSettingIdentifier identifier = GeneralLayoutElements.AppointmentDetails;
            SettingsManager.LayoutElementSettings detail = SettingsManager.createEmptySettings(identifier);
            detail.setBold((Boolean) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detail);
            // Refills all detail controls. The base pass in that method sets size, color and font
            // but not bold.
            generalDetailSettingsChanged();
        } else if (preference.getKey().equals("second_row_bold_now")) {
            LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isNow(true).build();
            SettingsManager.LayoutElementSettings detail = SettingsManager.createEmptySettings(identifier);
            detail.setBold((Boolean) newValue);
            // Detail now bold is written under the now identifier first.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detail);
            // Detail now bold mirrored to the today all-day identifier.
            detail.setIdentifier(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isToday(true).isAllDay(true).build());
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detail);
            // After both writes, all detail controls are refilled.
            generalDetailSettingsChanged();
        } else if (preference.getKey().equals("second_row_bold_today")) {
            LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isToday(true).build();
            SettingsManager.LayoutElementSettings detail = SettingsManager.createEmptySettings(identifier);
            detail.setBold((Boolean) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detail);
            // Today bold refreshes all detail controls, unlike today color or size.
            generalDetailSettingsChanged();
        } else if (preference.getKey().equals("second_row_bold_tomorrow")) {
            LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isTomorrow(true).build();
            SettingsManager.LayoutElementSettings detail = SettingsManager.createEmptySettings(identifier);
            detail.setBold((Boolean) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detail);
            // Tomorrow bold also triggers the full detail refresh.
            generalDetailSettingsChanged();
        } else if (preference.getKey().equals("second_row_bold_completed")) {
            LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isCompleted(true).build();
            SettingsManager.LayoutElementSettings detail = SettingsManager.createEmptySettings(identifier);
            detail.setBold((Boolean) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detail);
            // Completed bold triggers the full detail refresh too, while completed strikethrough
            // does not.
            generalDetailSettingsChanged();
        } else if (preference.getKey().equals("first_row_font_size_tomorrow")) {
            newValue = parseInteger(newValue.toString());
            LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.Title).isTomorrow(true).build();
            SettingsManager.LayoutElementSettings title = SettingsManager.createEmptySettings(identifier);
            title.setFontSize(Integer.valueOf((String) newValue));
            // Title tomorrow size follows the same capped-string pattern.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, title);
        } else if (preference.getKey().equals("contact_events_enabled")) {
            // ContactEventsEnabled is saved first. The dependent entries are then switched with
            // the new value, so the stored value is not read again.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ContactEventsEnabled, newValue.toString()));
            setupContactEventsProperties(Boolean.valueOf(newValue.toString()));
        } else if (preference.getKey().equals("contact_events_profile_picture")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ContactEventsProfilePictures, newValue.toString()));
            ((ListPreference) preference).setValue(newValue.toString());
            // setValue before getEntry, so the summary shows the new entry.
            preference.setSummary(((ListPreference) preference).getEntry());
        } else if (preference.getKey().equals("contact_events_source_color")) {
            // The contact source color is saved as the value's text through saveAsLayoutProperty.
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ContactEventsSourceColor, newValue.toString()));
        } else if (preference.getKey().equals("listitem_background_source_calendar_color")) {
            // The list-item toggles below each write one setting through saveAsLayoutProperty,
            // using the value's text, such as "true" or "false" for a switch.
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ListitemBackgroundUseSourceCalendarColor, newValue.toString()));
        } else if (preference.getKey().equals("listitem_current_background_use_today_settings")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ListItemBackgroundColorCurrentUseTodaySettings, newValue.toString()));
        } else if (preference.getKey().equals("listitem_background_enabled")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ListItemBackgroundEnabled, newValue.toString()));
        } else if (preference.getKey().equals("listitem_hide_widget_background")) {
            // Saved under the setting constant ListitemHideWidgetBackround as it stands.
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ListitemHideWidgetBackround, newValue.toString()));
        } else if (preference.getKey().equals("listitem_background_event_only")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ListItemEventOnly, newValue.toString()));
        } else if (preference.getKey().equals("listitem_divide_listitems")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ListItemDivide, newValue.toString()));
        } else if (preference.getKey().equals("listitem_increase_space_between_listitems")) {
            // The spacing toggle is stored the same way as the divider toggle above.
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ListItemIncreaseSpaceBetweenListitems, newValue.toString()));
        } else if (preference.getKey().equals("listitem_height") || preference.getKey().equals("listitem_height_seekbar")) {
            // The list key and the seekbar key write the same ListitemHeight setting.
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ListitemHeight, newValue.toString()));
            update = true;
        } else if (preference.getKey().equals("listitem_agenda_day_height_seekbar")) {
            // Agenda day height is saved as the value's text.
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AgendaDayBackgroundHeight, newValue.toString()));
        } else if (preference.getKey().equals("listitem_border_radius") || preference.getKey().equals("listitem_border_radius_seekbar")) {
            // Clamps the radius to the range LISTITEM_MIN_BORDER_RADIUS to
            // LISTITEM_MAX_BORDER_RADIUS; a value above the maximum is stored as the maximum.
            // Non-numeric input skips the clamp and is saved exactly as received. The list key and
            // the seekbar key both write this one setting.
            try {
                // Integer.valueOf fails for text such as "12.5" and lands in the catch, so
                // newValue keeps its original object.
                int radius = Integer.valueOf(newValue.toString());
                if (radius < Constants.LISTITEM_MIN_BORDER_RADIUS)
                    radius = Constants.LISTITEM_MIN_BORDER_RADIUS;
                else if (radius > Constants.LISTITEM_MAX_BORDER_RADIUS)
                    radius = Constants.LISTITEM_MAX_BORDER_RADIUS;

                // newValue becomes an Integer here, and toString below gives its decimal text.
                newValue = radius;
            } catch (Exception e) {
                // ignore exception
            }
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ListitemBorderRadius, newValue.toString()));
        } else if (preference.getKey().equals("listitem_background_color")) {
            // The color is saved as its decimal text. The alpha sync below parses that same text
            // back with Integer.valueOf.
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ListItemBackgroundColor, newValue.toString()));
            // The transparency seekbar is set to the alpha of the newly chosen color.
            // findPreference returns null when the screen has no such entry.
            Preference preferenceAlpha = fragment.findPreference("listitem_background_transparency");
            // The cast to SeekBarPreference requires the transparency entry to be of that type.
            if (preferenceAlpha != null) {
                ((SeekBarPreference) preferenceAlpha).setValue(Utility.getNormalizedAlphaFromColor(Integer.valueOf(newValue.toString())));
            }
        } else if (preference.getKey().equals("listitem_background_transparency")) {
            // This seekbar has no setting of its own. It rewrites ListItemBackgroundColor by
            // combining the stored color, or LISTITEM_BACKGROUND_COLOR when none is saved, with
            // the new alpha. The stored color must be a decimal int string for Integer.valueOf.
            final String backgroundColor = SettingsManager.getInstance().loadSetting(preference.getContext(), appWidgetId, Settings.ListItemBackgroundColor, Constants.LISTITEM_BACKGROUND_COLOR);
            int colorWithAlpha = Utility.getColorWithNormalizedAlpha(Integer.valueOf(backgroundColor), newValue.toString());
            // The combined color is saved back under the same key, so both the color picker and
            // this seekbar end up in ListItemBackgroundColor.
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ListItemBackgroundColor, String.valueOf(colorWithAlpha)));
        } else if (preference.getKey().equals("first_row_font_tomorrow")) {
            LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.Title).isTomorrow(true).build();
            SettingsManager.LayoutElementSettings title = SettingsManager.createEmptySettings(identifier);
            title.setTypeface((String) newValue);
            // Title tomorrow font is saved, then its list control is refreshed like the other
            // title variant fonts.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, title);
            new SettingsHelper(fragment, this).list("first_row_font_tomorrow", newValue.toString());
        } else if (preference.getKey().equals("first_row_color_tomorrow")) {
            LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.Title).isTomorrow(true).build();
            SettingsManager.LayoutElementSettings title = SettingsManager.createEmptySettings(identifier);
            title.setFontColor((Integer) newValue);
            // Title tomorrow color is saved only.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, title);
        } else if (preference.getKey().equals("first_row_bold_tomorrow")) {
            LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.Title).isTomorrow(true).build();
            SettingsManager.LayoutElementSettings title = SettingsManager.createEmptySettings(identifier);
            title.setBold((Boolean) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, title);
        } else if (preference.getKey().equals("first_row_font_size_completed")) {
            newValue = parseInteger(newValue.toString());
            LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.Title).isCompleted(true).build();
            SettingsManager.LayoutElementSettings title = SettingsManager.createEmptySettings(identifier);
            title.setFontSize(Integer.valueOf((String) newValue));
            // Title completed size: capped, parsed and saved only.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, title);
        } else if (preference.getKey().equals("first_row_font_completed")) {
            LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.Title).isCompleted(true).build();
            SettingsManager.LayoutElementSettings title = SettingsManager.createEmptySettings(identifier);
            title.setTypeface((String) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, title);
            // Title completed font is saved, then its list is refreshed through a new helper.
            new SettingsHelper(fragment, this).list("first_row_font_completed", newValue.toString());
        } else if (preference.getKey().equals("first_row_color_completed")) {
            LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.Title).isCompleted(true).build();
            SettingsManager.LayoutElementSettings title = SettingsManager.createEmptySettings(identifier);
            title.setFontColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, title);
        } else if (preference.getKey().equals("first_row_bold_completed")) {
            LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.Title).isCompleted(true).build();
            SettingsManager.LayoutElementSettings title = SettingsManager.createEmptySettings(identifier);
            title.setBold((Boolean) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, title);
        } else if (preference.getKey().equals("first_row_strikethrough_completed")) {
            LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.Title).isCompleted(true).build();
            SettingsManager.LayoutElementSettings title = SettingsManager.createEmptySettings(identifier);
            title.setStrikeThrough((Boolean) newValue);
            // Title strikethrough applies only to the completed title element.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, title);
        } else if (preference.getKey().equals("round_corners")) {
            // The remaining simple toggles and values below write the value's text under one
            // setting each.
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.RoundCorners, newValue.toString()));
        } else if (preference.getKey().equals("background_border_radius")) {
            // The background border radius is saved as received; only the list-item radius branch
            // clamps.
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.BackgroundBorderRadius, newValue.toString()));
        } else if (preference.getKey().equals("hide_preference_icon")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HidePreferenceIcon, newValue.toString()));
        } else if (preference.getKey().equals("header_abbreviate_month")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AbbreviateMonth, newValue.toString()));
        } else if (preference.getKey().equals("header_abbreviate_weekday")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AbbreviateWeekday, newValue.toString()));
        } else if (preference.getKey().equals("hide_add_event_icon")) {
            Boolean show = Boolean.valueOf(newValue.toString());
            // The preference value is read as "show" and stored negated. Checking it saves
            // HideAddEventIcon as "false".
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HideAddEventIcon, String.valueOf(!show)));
        } else if (preference.getKey().equals("show_declined_event")) {
            // The event filter switches, such as declined events, use save rather than
            // saveAsLayoutProperty.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowDeclinedEvents, newValue.toString()));
        }else if (preference.getKey().equals("show_attendee_status")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowAttendeeStatus, newValue.toString()));
        } else if (preference.getKey().equals("show_today_tomorrow_instead_of_date")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowTodayTomorrowInsteadOfDate, newValue.toString()));
        } else if (preference.getKey().equals("show_inline_agenda_days_separator")) {
            // The agenda separator and the date_info switches below use saveAsLayoutProperty.
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowInlineAgendaDaysSeparator, newValue.toString()));
        } else if (preference.getKey().equals("date_info_repeat_agenda_date")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AgendaDayRepeatAgendaDate, newValue.toString()));
        } else if (preference.getKey().equals("date_info_show_range_of_event")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AgendaDayShowRangeOfEvent, newValue.toString()));
        } else if (preference.getKey().equals("date_info_increase_padding")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AgendaDayIncreasePadding, newValue.toString()));
        } else if (preference.getKey().equals("date_info_align_to_left")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AgendaDayAlignLeft, newValue.toString()));
        } else if (preference.getKey().equals("show_all_day_event")) {
            // The dependent entries are switched with the new show value and the stored not-after
            // value. The save follows.
            setupShowAllDayDependentSettings(Boolean.valueOf(newValue.toString()), null);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowAllDayEvents, newValue.toString()));
        } else if (preference.getKey().equals("show_all_day_event_not_after")) {
            // Here the stored show value is read and the new not-after value is used.
            setupShowAllDayDependentSettings(null, Boolean.valueOf(newValue.toString()));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowAllDayEventsNotAfter, newValue.toString()));
        } else if (preference.getKey().equals("show_all_day_event_not_after_time_in_millis")) {
            // newValue is epoch milliseconds. Only the wall-clock hour and minute in the default
            // time zone are kept, and the date, seconds and milliseconds are dropped. For example,
            // 14:30 gives 14 × 3,600,000 + 30 × 60,000 = 52,200,000 ms after midnight.
            Calendar calendar = Calendar.getInstance();
            // The text of newValue must parse as a long. Date and Calendar then read it in the
            // device's default time zone.
            calendar.setTime(new Date(Long.valueOf(String.valueOf(newValue))));
            // HOUR_OF_DAY runs from 0 to 23, so the stored result ranges from 0 to 86,340,000 ms,
            // which is 23:59.
            int hoursSinceMidnight = calendar.get(Calendar.HOUR_OF_DAY);
            int minutesSinceMidnight = calendar.get(Calendar.MINUTE);

            long millisOfDay = TimeUnit.HOURS.toMillis(hoursSinceMidnight) + TimeUnit.MINUTES.toMillis(minutesSinceMidnight);
            // Only the time-of-day offset is stored, as decimal text, and the date part of the
            // picked value is dropped.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowAllDayEventsNotAfterTimeInMillis, String.valueOf(millisOfDay)));
        } else if (preference.getKey().equals("show_event_location")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowEventLocation, newValue.toString()));
        } else if (preference.getKey().equals("single_line_mode_show_end_date")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.SingleLineModeShowEndDate, newValue.toString()));
        } else if (preference.getKey().equals("allow_multiline_title")) {
            // Multiline title and details use save, not saveAsLayoutProperty.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AllowMultilineTitle, newValue.toString()));
        } else if (preference.getKey().equals("allow_multiline_details")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AllowMultilineDetails, newValue.toString()));
        } else if (preference.getKey().equals("round_badges")) {
            // The badge options below are stored through saveAsLayoutProperty as the value's text.
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.RoundBadges, newValue.toString()));
        } else if (preference.getKey().equals("badges_border_radius")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.BadgesBorderRadius, newValue.toString()));
        } else if (preference.getKey().equals("use_badges")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.UseBadges, newValue.toString()));
        } else if (preference.getKey().equals("use_badges_soon_upcoming")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.UseBadgesForSoonUpcoming, newValue.toString()));
            Boolean enabled = Boolean.valueOf(newValue.toString());
            // Turning off badges for soon-upcoming events disables the three related badge
            // preferences.
            settingsHelper.setEnabled("badge_today_font_color", enabled);
            settingsHelper.setEnabled("badge_today_background_color", enabled);
            settingsHelper.setEnabled("badge_bordered_soon_upcoming", enabled);
        } else if (preference.getKey().equals("badge_bordered")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.BadgeBordered, newValue.toString()));
        } else if (preference.getKey().equals("badge_bordered_soon_upcoming")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.BadgeBorderedForSoonUpcoming, newValue.toString()));
        } else if (preference.getKey().equals("use_calendar_color_for_badge")) {
            // Whether badges take the calendar color is stored as given.
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.UseBadgesColorFromCalendar, newValue.toString()));
        } else if (preference.getKey().equals("first_day_of_week")) {
            // First day of week uses save, then the list is set and its entry label becomes the
            // summary, the same pattern as add_event_action.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.FirstDayOfWeek, newValue.toString()));
            ((ListPreference) preference).setValue(newValue.toString());
            preference.setSummary(((ListPreference) preference).getEntry());
        } else if (preference.getKey().equals("disable_scrolling")) {
            // The list-behavior switches below use save for this widget.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.DisableScrolling, newValue.toString()));
        } else if (preference.getKey().equals("hide_no_events_hint")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HideNoEventsHint, newValue.toString()));
        } else if (preference.getKey().equals("hide_multi_day_event_count")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HideMultiDayEventCounter, newValue.toString()));
        } else if (preference.getKey().equals("split_multi_day_events")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.SplitMultiDayEvents, newValue.toString()));
        } else if (preference.getKey().equals("hide_remaining_time")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HideRemainingTimeCountOnCurrentEvents, newValue.toString()));
        } else if (preference.getKey().equals("show_day_count")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowDayCount, newValue.toString()));
        } else if (preference.getKey().equals("time_show_leading_zero")) {
            // The time display toggles use saveAsLayoutProperty.
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TimeShowLeadingZero, newValue.toString()));
        } else if (preference.getKey().equals("time_show_on_top")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TimeShowOnTop, newValue.toString()));
        } else if (preference.getKey().equals("hide_all_day_text")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HideAllDayText, newValue.toString()));
        } else if (preference.getKey().equals("header_type")) {
            // The header type is saved before the summary and the header size entry are updated.
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HeaderType, newValue.toString()));
            ((ListPreference) preference).setValue(newValue.toString());
            // setValue before getEntry, so the summary shows the new entry. setupHeaderSize then
            // applies the new type.
            preference.setSummary(((ListPreference) preference).getEntry());
            setupHeaderSize(newValue.toString());
        } else if (preference.getKey().equals("header_size")) {
            // The float cast binds before the division, so the seekbar percentage becomes a
            // fraction rather than 0. For example, 150 becomes 1.5f and 75 becomes 0.75f.
            Float scale = (float) Integer.valueOf(newValue.toString()) / 100;
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HeaderSize, String.valueOf(scale)));
        } else if (preference.getKey().equals("timeline_scaling")) {
            // Timeline scaling uses the same percent-to-fraction step: 80 becomes 0.8f and is
            // saved as "0.8".
            Float scale = (float) Integer.valueOf(newValue.toString()) / 100;
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TimelineScaling, String.valueOf(scale)));
        } else if (preference.getKey().equals("show_calendar_color")) {
            // The calendar color mode is saved, then shown through the list's entry label.
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowCalendarColor, newValue.toString()));
            ((ListPreference) preference).setValue(newValue.toString());
            preference.setSummary(((ListPreference) preference).getEntry());
        } else if (preference.getKey().equals("show_weeks")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowWeeks, newValue.toString()));
            // The show_weeks list control is refreshed through a new helper after the save.
            new SettingsHelper(fragment, this).list("show_weeks", newValue.toString());
        } else if (preference.getKey().equals("separator_color")) {
            // The separator color key comes from SimpleLayoutSettings, not Settings.
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.SeparatorColor, newValue.toString()));
        } else if (preference.getKey().equals("widget_border_color")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.WidgetBorderColor, newValue.toString()));
        } else if (preference.getKey().equals("color_of_icons")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ColorOfIcons, newValue.toString()));
        } else if (preference.getKey().equals("scale")) {
            // The list value is saved for this widget with save, not saveAsLayoutProperty.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.Scaling, newValue.toString()));
            new SettingsHelper(fragment, this).list("scale", newValue.toString());
        } else if (preference.getKey().equals("scale_seekbar")) {
            // Same percent-to-fraction conversion, written to the same Settings.Scaling key as the
            // "scale" list. That list stores its value unconverted, so whichever of the two
            // changed last wins.
            Float scale = (float) Integer.valueOf(newValue.toString()) / 100;
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.Scaling, String.valueOf(scale)));
        } else if (preference.getKey().equals("badge_today_font_color")) {
            // The badge color branches write an empty BadgeToday or BadgeNow element with only the
            // one color set, and each needs an Integer value.
            LayoutSettingIdentifier identifier = GeneralLayoutElements.BadgeToday;
            SettingsManager.LayoutElementSettings detail = SettingsManager.createEmptySettings(identifier);
            detail.setFontColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detail);
        } else if (preference.getKey().equals("badge_today_background_color")) {
            LayoutSettingIdentifier identifier = GeneralLayoutElements.BadgeToday;
            SettingsManager.LayoutElementSettings detail = SettingsManager.createEmptySettings(identifier);
            detail.setBackgroundColor((Integer) newValue);
            // The today badge background is set on the BadgeToday element.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detail);
        } else if (preference.getKey().equals("badge_now_font_color")) {
            LayoutSettingIdentifier identifier = GeneralLayoutElements.BadgeNow;
            SettingsManager.LayoutElementSettings detail = SettingsManager.createEmptySettings(identifier);
            detail.setFontColor((Integer) newValue);
            // The now badge font color is set on the BadgeNow element.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detail);
        } else if (preference.getKey().equals("badge_now_background_color")) {
            LayoutSettingIdentifier identifier = GeneralLayoutElements.BadgeNow;
            SettingsManager.LayoutElementSettings detail = SettingsManager.createEmptySettings(identifier);
            detail.setBackgroundColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detail);
        } else if (preference.getKey().equals("first_row_use_default_now")) {
            Boolean useDefault = Boolean.valueOf(newValue.toString());
            // Boolean.valueOf maps "true" in any letter case to true and everything else to false,
            // and the normalized text is saved.
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.TitleUseDefaultForNow, useDefault.toString()));
            // updateTitleUseDefaultNow switches the now title controls and, when defaults are
            // turned off, reads the stored now calendar-color flag.
            updateTitleUseDefaultNow(preference.getContext(), useDefault);
        } else if (preference.getKey().equals("first_row_use_default_today")) {
            Boolean useDefault = Boolean.valueOf(newValue.toString());
            // The flag is saved before updateTitleUseDefaultToday runs. That method can read the
            // stored calendar-color flag for the same variant.
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.TitleUseDefaultForToday, useDefault.toString()));
            updateTitleUseDefaultToday(preference.getContext(), useDefault);
        } else if (preference.getKey().equals("first_row_use_default_tomorrow")) {
            Boolean useDefault = Boolean.valueOf(newValue.toString());
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.TitleUseDefaultForTomorrow, useDefault.toString()));
            // The tomorrow title use-default switch follows the same save-then-update order as
            // today.
            updateTitleUseDefaultTomorrow(preference.getContext(), useDefault);
        } else if (preference.getKey().equals("first_row_use_default_completed")) {
            Boolean useDefault = Boolean.valueOf(newValue.toString());
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.TitleUseDefaultForCompleted, useDefault.toString()));
            // The completed title use-default switch follows the same save-then-update order.
            updateTitleUseDefaultCompleted(preference.getContext(), useDefault);
        } else if (preference.getKey().equals("second_row_use_default_now")) {
            Boolean useDefault = Boolean.valueOf(newValue.toString());
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.DetailsUseDefaultForNow, useDefault.toString()));
            // The detail variants only toggle dependent controls, and no stored value is read
            // afterwards.
            updateDetailsUseDefaultNow(useDefault);
        } else if (preference.getKey().equals("second_row_use_default_today")) {
            Boolean useDefault = Boolean.valueOf(newValue.toString());
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.DetailsUseDefaultForToday, useDefault.toString()));
            updateDetailsUseDefaultToday(useDefault);
        } else if (preference.getKey().equals("second_row_use_default_tomorrow")) {
            Boolean useDefault = Boolean.valueOf(newValue.toString());
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.DetailsUseDefaultForTomorrow, useDefault.toString()));
            // Tomorrow details use-default: saved, then the dependent controls are toggled.
            updateDetailsUseDefaultTomorrow(useDefault);
        } else if (preference.getKey().equals("second_row_use_default_completed")) {
            Boolean useDefault = Boolean.valueOf(newValue.toString());
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.DetailsUseDefaultForCompleted, useDefault.toString()));
            // Completed details use-default: saved, then the dependent controls are toggled.
            updateDetailsUseDefaultCompleted(useDefault);
        } else if (preference.getKey().equals("date_info_date_uppercase")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AgendaDaysUppercase, newValue.toString()));
        } else if (preference.getKey().equals("date_info_for_day_mode_bold")) {
            // Date-in-day-mode bold is set on an empty DateInformationForDayMode element and
            // saved.
            LayoutSettingIdentifier identifier = SimpleLayoutElements.DateInformationForDayMode;
            SettingsManager.LayoutElementSettings detail = SettingsManager.createEmptySettings(identifier);
            detail.setBold((Boolean) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detail);
        } else if (preference.getKey().equals("date_info_for_day_mode_background_enable")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AgendaDayBackgroundEnabled, newValue.toString()));
        } else if (preference.getKey().equals("listitem_background_color_agenda_day")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ListItemBackgroundColorAgendaDay, newValue.toString()));
            // Same alpha sync as for the list item background, applied to the agenda day
            // background color.
            Preference preferenceAlpha = fragment.findPreference("listitem_background_color_agenda_day_transparency");
            if (preferenceAlpha != null) {
                ((SeekBarPreference) preferenceAlpha).setValue(Utility.getNormalizedAlphaFromColor(Integer.valueOf(newValue.toString())));
            }
        } else if (preference.getKey().equals("date_info_for_day_mode_color")) {
            LayoutSettingIdentifier identifier = SimpleLayoutElements.DateInformationForDayMode;
            // The Integer cast is done once, so the same color goes to the save and to the today
            // picker.
            Integer color = (Integer) newValue;
            SettingsManager.LayoutElementSettings detail = SettingsManager.createEmptySettings(identifier);
            detail.setFontColor(color);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detail);
            // An empty result means no dedicated today color is stored. In that case the today
            // picker takes the new color, so it follows the general date color until today gets
            // its own value.
            String todayColor = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayTodayDateColor, "");
            if (todayColor.isEmpty()) {
                settingsHelper.colorPicker("date_info_for_day_mode_color_today", color);
            }
        } else if (preference.getKey().equals("date_info_for_day_mode_color_today")) {
            // Empty values return early, so anything saved here is non-empty. After that, the
            // general date color branch above stops copying into the today picker.
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AgendaDayTodayDateColor, newValue.toString()));
        } else if (preference.getKey().equals("date_info_for_day_mode_size")) {
            LayoutSettingIdentifier identifier = SimpleLayoutElements.DateInformationForDayMode;
            SettingsManager.LayoutElementSettings detail = SettingsManager.createEmptySettings(identifier);
            // The size text goes straight to Integer.valueOf, without parseInteger.
            detail.setFontSize(Integer.valueOf(newValue.toString()));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detail);
        } else if (preference.getKey().equals("week_information_bold")) {
            LayoutSettingIdentifier identifier = GeneralLayoutElements.WeekInformation;
            SettingsManager.LayoutElementSettings detail = SettingsManager.createEmptySettings(identifier);
            detail.setBold((Boolean) newValue);
            // Week information bold is saved on the WeekInformation element.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detail);
        } else if (preference.getKey().equals("week_information_color")) {
            LayoutSettingIdentifier identifier = GeneralLayoutElements.WeekInformation;
            SettingsManager.LayoutElementSettings detail = SettingsManager.createEmptySettings(identifier);
            detail.setFontColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detail);
        } else if (preference.getKey().equals("week_information_background_color")) {
            // The week information background is a simple setting, unlike its size, color and
            // bold, which live on the element.
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.WeekInformationBackgroundColor, newValue.toString()));
        } else if (preference.getKey().equals("week_information_size")) {
            LayoutSettingIdentifier identifier = GeneralLayoutElements.WeekInformation;
            SettingsManager.LayoutElementSettings detail = SettingsManager.createEmptySettings(identifier);
            detail.setFontSize(Integer.valueOf(newValue.toString()));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detail);
        } else if (preference.getKey().equals("progressbar_height")) {
            // The progress bar height is stored in the font size field of the ProgressBar element,
            // after the same overflow cap as other numeric inputs.
            newValue = parseInteger(newValue.toString());
            LayoutSettingIdentifier identifier = GeneralLayoutElements.ProgressBar;
            SettingsManager.LayoutElementSettings detail = SettingsManager.createEmptySettings(identifier);
            // The (String) cast holds because parseInteger returned a String.
            detail.setFontSize(Integer.valueOf((String) newValue));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detail);
        } else if (preference.getKey().equals("preference_progress_color")) {
            LayoutSettingIdentifier identifier = GeneralLayoutElements.ProgressBar;
            SettingsManager.LayoutElementSettings detail = SettingsManager.createEmptySettings(identifier);
            detail.setFontColor((Integer) newValue);
            // The progress color is the element's font color.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detail);
        } else if (preference.getKey().equals("preference_progress_backgroundcolor")) {
            LayoutSettingIdentifier identifier = GeneralLayoutElements.ProgressBar;
            SettingsManager.LayoutElementSettings detail = SettingsManager.createEmptySettings(identifier);
            detail.setBackgroundColor((Integer) newValue);
            // The progress background is the element's background color.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, detail);
        } else if (preference.getKey().equals("progressbar_enable")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ProgressBarEnable, newValue.toString()));
            // The dependent progress entries follow the new value at once. The calendar-color
            // switch then narrows the color entry inside updateDependentProgressSettings.
            updateDependentProgressSettings(Boolean.valueOf(newValue.toString()));
        } else if (preference.getKey().equals("progressbar_use_calendar_color")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ProgressBarUseCalendarColor, newValue.toString()));
            Boolean useCalendarColor = Boolean.valueOf(newValue.toString());
            // A new helper with a null listener enables the progress color only while calendar
            // color is off. The enable switch is not consulted here.
            new SettingsHelper(fragment, null).setEnabled("preference_progress_color", !useCalendarColor);
        } else if (preference.getKey().equals("month_calendar_current_week_background_color")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarCurrentWeekColor, newValue.toString()));
        } else if (preference.getKey().equals("month_calendar_classic_event_indicator_color")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarClassicEventIndicatorColor, newValue.toString()));
        } else if (preference.getKey().equals("month_calendar_day_today_size")) {
            LayoutSettingIdentifier identifier = GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY;
            SettingsManager.LayoutElementSettings calendarDay = SettingsManager.createEmptySettings(identifier);
            // This size cast requires an Integer, while the weekend size branch casts to String,
            // so the two size preferences must deliver different value types.
            calendarDay.setFontSize((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, calendarDay);
        } else if (preference.getKey().equals("month_calendar_days_of_weekend")) {
            // The selected days are joined with commas. HashSet order is unspecified, so the same
            // selection can be stored in a different order each time.
            HashSet<String> values = (HashSet<String>) newValue;
            // The cast needs a HashSet specifically, not just any Set.
            String json = "";
            // Example: {"a","b"} can give "a,b" or "b,a", and a single entry gives just that
            // entry.
            for (String string : values) {
                if (json.length() > 0) {
                    json += "," + string;
                } else {
                    json = string;
                }
            }
            // An empty selection is stored as the marker "no_days_selected" rather than as an
            // empty string.
            if (json != null && json.isEmpty())
                json = "no_days_selected";
            // The joined text or the marker is saved, then the preference gets the same set back.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarDaysOfWeekend, json));
            ((MultiSelectListPreference) preference).setValues(values);
        } else if (preference.getKey().equals("month_calendar_day_today_color")) {
            LayoutSettingIdentifier identifier = GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY;
            SettingsManager.LayoutElementSettings calendarDay = SettingsManager.createEmptySettings(identifier);
            calendarDay.setFontColor((Integer) newValue);
            // Today's month-calendar font color is set on MONTH_CALENDAR_DAY_TODAY.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, calendarDay);
        } else if (preference.getKey().equals("month_calendar_day_today_background_color")) {
            LayoutSettingIdentifier identifier = GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY;
            SettingsManager.LayoutElementSettings calendarDay = SettingsManager.createEmptySettings(identifier);
            calendarDay.setBackgroundColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, calendarDay);
        } else if (preference.getKey().equals("month_calendar_day_weekend_size")) {
            LayoutSettingIdentifier identifier = GeneralLayoutElements.MONTH_CALENDAR_DAYS_OF_WEEKEND;
            SettingsManager.LayoutElementSettings calendarDay = SettingsManager.createEmptySettings(identifier);
            // The (String) cast and Integer.valueOf require numeric text here.
            calendarDay.setFontSize(Integer.valueOf((String) newValue));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, calendarDay);
            // The summary is the raw value text, for example "14" for a size of 14.
            preference.setSummary(newValue + "");
        } else if (preference.getKey().equals("month_calendar_day_weekend_color")) {
            LayoutSettingIdentifier identifier = GeneralLayoutElements.MONTH_CALENDAR_DAYS_OF_WEEKEND;
            SettingsManager.LayoutElementSettings calendarDay = SettingsManager.createEmptySettings(identifier);
            calendarDay.setFontColor((Integer) newValue);
            // The weekend day color is set on MONTH_CALENDAR_DAYS_OF_WEEKEND.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, calendarDay);
        } else if (preference.getKey().equals("month_calendar_day_weekend_background_color")) {
            LayoutSettingIdentifier identifier = GeneralLayoutElements.MONTH_CALENDAR_DAYS_OF_WEEKEND;
            SettingsManager.LayoutElementSettings calendarDay = SettingsManager.createEmptySettings(identifier);
            calendarDay.setBackgroundColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, calendarDay);
        } else if (preference.getKey().equals("month_calendar_round_borders")) {
            // The month calendar display switches below are stored through saveAsLayoutProperty as
            // given.
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarGridRoundBorders, newValue.toString()));
        } else if (preference.getKey().equals("month_calendar_show_grid")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarShowGrid, newValue.toString()));
        } else if (preference.getKey().equals("month_calendar_round_shape_for_selected_day_background")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarRoundShapeForSelectedDayBackground, newValue.toString()));
        } else if (preference.getKey().equals("month_calendar_group_event_indicators")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarGroupEventIndicators, newValue.toString()));
        } else if (preference.getKey().equals("month_calendar_type")) {
            // The calendar type is saved, then shown through the list's entry label.
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarType, newValue.toString()));
            ((ListPreference) preference).setValue(newValue.toString());
            preference.setSummary(((ListPreference) preference).getEntry());
        } else if (preference.getKey().equals("month_calendar_grid_color")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarGridColor, newValue.toString()));
        } else if (preference.getKey().equals("first_row_use_calendar_color")) {
            Boolean enabled = Boolean.valueOf(newValue.toString());
            // The text is normalized by Boolean.valueOf before saving.
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TitleUseCalendarColorGeneral, enabled.toString()));
            // The general font color entry is updated with the inverse before the full title
            // refresh, which calls updateFontColorGeneral again with the stored flag.
            new SettingsHelper(fragment, null).updateFontColorGeneral(!enabled);
            // TitleUseCalendarColorGeneral has to be saved first. generalTitleSettingsChanged
            // reads it back from SettingsManager and passes it to every variant, and when it is
            // true each variant's calendar-color checkbox is shown checked.
            generalTitleSettingsChanged();
        } else if (preference.getKey().equals("first_row_use_calendar_color_now")) {
            Boolean enabled = Boolean.valueOf(newValue.toString());
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TitleUseCalendarColorNow, enabled.toString()));
            // Only this variant's font color entry changes. The variant checkbox and other
            // controls are not refilled.
            new SettingsHelper(fragment, null).updateFontColorNow(!enabled);
        } else if (preference.getKey().equals("first_row_use_calendar_color_today")) {
            Boolean enabled = Boolean.valueOf(newValue.toString());
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TitleUseCalendarColorToday, enabled.toString()));
            // Today calendar color: saved, then only the today font color entry is updated.
            new SettingsHelper(fragment, null).updateFontColorToday(!enabled);
        } else if (preference.getKey().equals("first_row_use_calendar_color_tomorrow")) {
            Boolean enabled = Boolean.valueOf(newValue.toString());
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TitleUseCalendarColorTomorrow, enabled.toString()));
            // Tomorrow calendar color: saved, then only the tomorrow font color entry is updated.
            new SettingsHelper(fragment, null).updateFontColorTomorrow(!enabled);
        } else if (preference.getKey().equals("first_row_use_calendar_color_completed")) {
            Boolean enabled = Boolean.valueOf(newValue.toString());
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TitleUseCalendarColorCompleted, enabled.toString()));
            // Completed calendar color: saved, then only the completed font color entry is
            // updated.
            new SettingsHelper(fragment, null).updateFontColorCompleted(!enabled);
        } else if (preference.getKey().equals("month_calendar_show")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarShowMonthCalendar, newValue.toString()));
        } else if (preference.getKey().equals("month_calendar_show_indicators")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarShowEventIndicators, newValue.toString()));
        } else if (preference.getKey().equals("month_calendar_keep_indicators_of_completed_events")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarKeepIndicatorsOfCompletedEvents, newValue.toString()));
        } else if (preference.getKey().equals("month_calendar_show_indicators_of_neighbor_month")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarShowIndicatorsOfNeighborMonth, newValue.toString()));
        } else if (preference.getKey().equals("show_week_events")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowWeeksEvents, newValue.toString()));
            // The week information controls follow the new value.
            updateWeekSettings(Boolean.valueOf(newValue.toString()));
        } else if (preference.getKey().equals("widget_as_notification")) {
            // Any value other than Off counts as a request to show the widget as a notification. A
            // new mode added to PreferenceShowNotificationWidget would therefore be treated as
            // enabled here.
            boolean requestedEnable = !newValue.toString().equals(PreferenceShowNotificationWidget.Off.toString());
            // The list control shows the new mode before the configure state and storage change.
            new SettingsHelper(fragment, this).list("widget_as_notification", newValue.toString());
            // The notification-only preferences are switched before anything is saved. The
            // priority-dependent pair inside updateConfigureState reads the stored priority, which
            // this branch does not change.
            updateConfigureState(requestedEnable);
            // Stays false when the feature is being turned off. It also stays false when
            // persistWidgetIfNecessary throws, since that exception is swallowed. In both cases
            // the service and notification block below runs.
            boolean instanceYetPersisted = false;
            if (requestedEnable) {
                try {
                    // A true result here skips the service and notification block below.
                    instanceYetPersisted = WidgetContract.Widget.persistWidgetIfNecessary(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
                } catch (Exception e) {
                    // ignore exception
                }
            }
            // This is written under the notification widget id rather than appWidgetId, so every
            // configuration screen shares one mode. reloadWidgetSettings re-reads that id only
            // after the write.
            SettingsManager.getInstance().save(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, new SettingsManager.SimpleSetting(Settings.UseWidgetAsNotification, newValue.toString()));
            SettingsManager.getInstance().reloadWidgetSettings(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
            // Services and the notification are only touched when persistWidgetIfNecessary did not
            // return true. Enabling starts the services. Disabling stops them only when no widget
            // instance id is left, so remaining widgets keep their services. In either case the
            // notification is then cancelled and posted again.
            if(!instanceYetPersisted) {
                if(requestedEnable) {
                    Utility.startServices(context);
                }
                else if(Utility.getAllWidgetInstanceIds(context).length == 0) {
                    Utility.stopServices(context);
                }
                // The notification is reposted after the services are started or stopped.
                // showNotification adds the 300 ms delay.
                showNotification();
            }
            // Like every notification branch, this reports update as false to onSettingChanged.
            update = false;

        } else if (preference.getKey().equals("widget_notification_priority")) {
            // Priority is stored under the notification id. TimeForNextUpdate is set to 0 under
            // the same id before the reload, so the reload reads both writes.
            SettingsManager.getInstance().save(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, new SettingsManager.SimpleSetting(Settings.WidgetNotificationPriority, newValue.toString()));
            SettingsManager.getInstance().save(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, new SettingsManager.SimpleSetting(Settings.TimeForNextUpdate, String.valueOf(0)));
            SettingsManager.getInstance().reloadWidgetSettings(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
            Preference lockscreenOnly = fragment.findPreference("widget_notification_lockscreen_only");
            if (lockscreenOnly != null) {
                // The lockscreen entry is enabled straight from the new priority.
                // updatePriorityDependentSettings below sets it again, together with the
                // transparent icon.
                lockscreenOnly.setEnabled(Boolean.valueOf(String.valueOf(newValue)));
            }
            showNotification();
            updatePriorityDependentSettings(Boolean.valueOf(newValue.toString()));
            update = false;
        } else if (preference.getKey().equals("widget_notification_use_left_right_padding")) {
            // This value is also stored negated: a switch value of true is saved as "false". The
            // cast requires newValue to be a Boolean.
            boolean isWiderNotification = !(boolean) newValue;
            SettingsManager.getInstance().save(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, new SettingsManager.SimpleSetting(Settings.WidgetNotificationUseLeftRightPadding, String.valueOf(isWiderNotification)));
            // As with priority, TimeForNextUpdate is set to 0 before the reload.
            SettingsManager.getInstance().save(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, new SettingsManager.SimpleSetting(Settings.TimeForNextUpdate, String.valueOf(0)));
            SettingsManager.getInstance().reloadWidgetSettings(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
            showNotification();
            update = false;

        } else if (preference.getKey().equals("widget_notification_lockscreen_only")) {
            // Notification-only settings are written to the notification widget id, reloaded, and
            // the notification is posted again at once. update stays false.
            SettingsManager.getInstance().save(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, new SettingsManager.SimpleSetting(Settings.WidgetNotificationOnlyOnLockscreen, newValue.toString()));
            SettingsManager.getInstance().reloadWidgetSettings(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
            showNotification();
            update = false;
        } else if (preference.getKey().equals("widget_notification_transparent_icon")) {
            // The transparent icon follows the same save, reload and repost sequence as
            // lockscreen-only.
            SettingsManager.getInstance().save(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, new SettingsManager.SimpleSetting(Settings.WidgetNotificationTransparentIcon, newValue.toString()));
            SettingsManager.getInstance().reloadWidgetSettings(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
            showNotification();
            update = false;
        } else {
            // Keys without a branch here go to the additional listeners in the order they were
            // added. The first listener that returns true ends the loop. If none handles the key,
            // nothing is saved, but onSettingChanged still runs with update true.
            for (Preference.OnPreferenceChangeListener listener : additionalPreferenceChangeListener) {
                if (listener.onPreferenceChange(preference, newValue)) {
                    break;
                }
            }
        }


        // Reached by every key except the restore key, which returns earlier. The update flag
        // tells the fragment whether this change needs an update.
        fragment.onSettingChanged(preference.getKey(), preference, newValue, update);

        return true;
    }

    /**
     * Caps decimal strings above Integer.MAX_VALUE, so the later Integer.valueOf does not
     * overflow. For example, "3000000000" becomes "2147483647". Values below Integer.MIN_VALUE are
     * returned unchanged. Non-numeric text, or a number outside the long range, throws
     * NumberFormatException. The result is a String, which is why callers can cast newValue back
     * with (String).
     */
    String parseInteger(String value) {
        // Long.valueOf accepts a leading sign, so "+12" passes through unchanged and the later
        // Integer.valueOf parses it as 12.
        if (Long.valueOf(value) > Integer.MAX_VALUE) {
            value = String.valueOf(Integer.MAX_VALUE);
        }
        // Returns the original text, not a reformatted number, so "007" stays "007".
        return value;
    }

    /**
     * A null argument means the stored ContactEventsEnabled is used, defaulting to
     * CONTACT_EVENTS_ENABLED. Entries missing from the screen are skipped.
     */
    public void setupContactEventsProperties(Boolean enabled) {
        if (enabled == null) {
            // The default is the text of CONTACT_EVENTS_ENABLED, so with nothing stored that
            // constant decides.
            enabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ContactEventsEnabled, String.valueOf(Constants.CONTACT_EVENTS_ENABLED)));
        }

        Preference sourceColor = fragment.findPreference("contact_events_source_color");
        if (sourceColor != null) {
            // Source color and profile picture both follow the one flag.
            sourceColor.setEnabled(enabled);
        }
        Preference profilePicture = fragment.findPreference("contact_events_profile_picture");
        if (profilePicture != null) {
            profilePicture.setEnabled(enabled);
        }
    }

    /**
     * Disables the header size control when the header type is "none" in any letter case; every
     * other type enables it. Does nothing when the screen has no header_size entry.
     */
    void setupHeaderSize(String type) {
        Preference headerSize = fragment.findPreference("header_size");
        if (headerSize == null)
            return;

        // Example: "None" or "NONE" disables the size entry, and any other text enables it. A null
        // type throws NullPointerException.
        if (type.toLowerCase().equals("none")) {
            headerSize.setEnabled(false);
        } else {
            headerSize.setEnabled(true);
        }
    }

    /**
     * A null argument means the stored value is used: ShowAllDayEvents defaults to true and
     * ShowAllDayEventsNotAfter to false. The not-after switch depends only on "show", while the
     * time picker needs both on. Callers pass the new value for one argument and null for the
     * other, so saving before or after this call gives the same result.
     */
    void setupShowAllDayDependentSettings(Boolean newShowValue, Boolean newNotAfterValue) {
        if (newShowValue == null) {
            // Example: with nothing stored and a null argument, show becomes true and not-after
            // becomes false.
            newShowValue = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowAllDayEvents, "true"));
        }

        if (newNotAfterValue == null) {
            newNotAfterValue = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowAllDayEventsNotAfter, "false"));
        }

        Preference notAfter = fragment.findPreference("show_all_day_event_not_after");
        if (notAfter != null) {
            notAfter.setEnabled(newShowValue);
        }
        Preference time = fragment.findPreference("show_all_day_event_not_after_time_in_millis");
        if (time != null) {
            // Example: show true and not-after false disables only the time picker, while show
            // false disables both.
            time.setEnabled(newShowValue && newNotAfterValue);
        }
    }

    /**
     * All four progress preferences follow the enable switch. The progress color is then narrowed
     * further: it stays enabled only while calendar color is off, provided that switch exists.
     * progress_screen shows on or off as its summary.
     */
    void updateDependentProgressSettings(boolean enabled) {
        // preference_progress_color is first set from enabled alone, then overwritten below when
        // the calendar-color switch exists.
        settingsHelper.setEnabled("progressbar_use_calendar_color", enabled);
        settingsHelper.setEnabled("preference_progress_backgroundcolor", enabled);
        settingsHelper.setEnabled("preference_progress_color", enabled);
        settingsHelper.setEnabled("progressbar_height", enabled);

        // The cast throws ClassCastException if this key is bound to a preference that is not a
        // SwitchPreference.
        SwitchPreference useCalendarColor = (SwitchPreference) fragment.findPreference("progressbar_use_calendar_color");
        if (useCalendarColor != null) {
            // Example: enabled true with calendar color checked leaves the progress color
            // disabled, while enabled false disables it whatever the switch shows.
            settingsHelper.setEnabled("preference_progress_color", enabled && !useCalendarColor.isChecked());
        }
        Preference progressScreen = fragment.findPreference("progress_screen");
        if (progressScreen != null) {
            // The summary uses the general on and off strings from resources.
            progressScreen.setSummary(enabled ? progressScreen.getContext().getString(R.string.general_on) : progressScreen.getContext().getString(R.string.general_off));
        }
    }

    /**
     * Each of these four methods delegates to a new helper with a null listener rather than the
     * shared one, passing the argument straight through.
     */
    void updateDetailsUseDefaultCompleted(boolean enabled) {
        new SettingsHelper(fragment, null).updateStateOfDependentSettingsForDetailsCompleted(enabled);
    }

    void updateDetailsUseDefaultNow(boolean enabled) {
        new SettingsHelper(fragment, null).updateStateOfDependentSettingsForDetailsNow(enabled);
    }

    void updateDetailsUseDefaultToday(boolean enabled) {
        new SettingsHelper(fragment, null).updateStateOfDependentSettingsForDetailsToday(enabled);
    }

    void updateDetailsUseDefaultTomorrow(boolean enabled) {
        new SettingsHelper(fragment, null).updateStateOfDependentSettingsForDetailsTomorrow(enabled);
    }

    /**
     * Same pattern as updateTitleForNow for the completed variant, which additionally fills the
     * strikethrough switch.
     */
    void updateTitleForCompleted(SettingsManager.LayoutElementSettings title, boolean enabled) {
        // The completed identifier goes through the same load and merge as the now variant.
        LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.Title).isCompleted(true).build();
        SettingsManager.LayoutElementSettings completed = SettingsManager.getInstance().loadSetting(context, appWidgetId, identifier);
        completed.merge(title, false);

        // A true general flag is passed down and wins. Only when it is false is the completed flag
        // read, defaulting to false.
        boolean checkboxState = enabled;
        if (!checkboxState) {
            checkboxState = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorCompleted, Boolean.FALSE.toString()));
        }

        settingsHelper.setChecked("first_row_bold_completed", completed.bold());
        settingsHelper.setChecked("first_row_use_calendar_color_completed", checkboxState);
        // Strikethrough is filled from the merged settings, like bold.
        settingsHelper.setChecked("first_row_strikethrough_completed", completed.strikeThrough());
        settingsHelper.seekbar("first_row_font_size_completed", completed.fontSizeUnscaled());
        settingsHelper.listWithValueAsSummary("first_row_font_completed", String.valueOf(completed.typeface()));
        settingsHelper.colorPickerValue("first_row_color_completed", completed.fontColor());

        // Example: general flag false, completed flag false and TitleUseDefaultForCompleted stored
        // "false" give !(false || false), which is true, so the picker is enabled.
        settingsHelper.updateFontColorCompleted(checkboxState || Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.TitleUseDefaultForCompleted, "true")) ? false : true);
    }

    /**
     * Merges the now variant with the base title before filling its controls. The per-variant
     * calendar-color flag is only read from storage when the general flag is off.
     */
    void updateTitleForNow(SettingsManager.LayoutElementSettings title, boolean enabled) {
        LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.Title).isNow(true).build();
        SettingsManager.LayoutElementSettings now = SettingsManager.getInstance().loadSetting(context, appWidgetId, identifier);
        // The base title passed in is merged into the loaded now settings before any control is
        // filled.
        now.merge(title, false);

        // With enabled true, the stored lookup is skipped and the box is checked. With enabled
        // false, the box shows TitleUseCalendarColorNow, false when absent.
        boolean checkboxState = enabled;
        if (!checkboxState) {
            checkboxState = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorNow, Boolean.FALSE.toString()));
        }

        settingsHelper.setChecked("first_row_bold_now", now.bold());
        settingsHelper.setChecked("first_row_use_calendar_color_now", checkboxState);
        settingsHelper.seekbar("first_row_font_size_now", now.fontSizeUnscaled());
        settingsHelper.listWithValueAsSummary("first_row_font_now", String.valueOf(now.typeface()));
        settingsHelper.colorPickerValue("first_row_color_now", now.fontColor());

        // Parsed as (a || b) ? false : true, which is !(a || b). The picker is enabled only when
        // the variant uses neither calendar color nor defaults. TitleUseDefaultForNow defaults to
        // "true", so with nothing stored the picker stays disabled.
        settingsHelper.updateFontColorNow(checkboxState || Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.TitleUseDefaultForNow, "true")) ? false : true);
    }

    /**
     * Same pattern as updateTitleForNow for the today variant.
     */
    void updateTitleForToday(SettingsManager.LayoutElementSettings title, boolean enabled) {
        LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.Title).isToday(true).build();
        SettingsManager.LayoutElementSettings today = SettingsManager.getInstance().loadSetting(context, appWidgetId, identifier);
        // The today variant is merged with the same base title object used for the other variants.
        today.merge(title, false);

        boolean checkboxState = enabled;
        if (!checkboxState) {
            checkboxState = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorToday, Boolean.FALSE.toString()));
        }

        settingsHelper.setChecked("first_row_bold_today", today.bold());
        settingsHelper.setChecked("first_row_use_calendar_color_today", checkboxState);
        settingsHelper.seekbar("first_row_font_size_today", today.fontSizeUnscaled());
        settingsHelper.listWithValueAsSummary("first_row_font_today", String.valueOf(today.typeface()));
        settingsHelper.colorPickerValue("first_row_color_today", today.fontColor());

        // Same formula as for now: the picker is enabled only when both the calendar-color state
        // and TitleUseDefaultForToday are false.
        settingsHelper.updateFontColorToday(checkboxState || Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.TitleUseDefaultForToday, "true")) ? false : true);
    }

    /**
     * Same pattern as updateTitleForNow for the tomorrow variant.
     */
    void updateTitleForTomorrow(SettingsManager.LayoutElementSettings title, boolean enabled) {
        LayoutSettingIdentifier identifier = new BuilderDefault(null).property(GeneralLayoutElements.Title).isTomorrow(true).build();
        SettingsManager.LayoutElementSettings tomorrow = SettingsManager.getInstance().loadSetting(context, appWidgetId, identifier);
        // The tomorrow variant is merged with the base title before its controls are filled.
        tomorrow.merge(title, false);

        boolean checkboxState = enabled;
        if (!checkboxState) {
            checkboxState = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorTomorrow, Boolean.FALSE.toString()));
        }

        settingsHelper.setChecked("first_row_bold_tomorrow", tomorrow.bold());
        settingsHelper.setChecked("first_row_use_calendar_color_tomorrow", checkboxState);
        settingsHelper.seekbar("first_row_font_size_tomorrow", tomorrow.fontSizeUnscaled());
        settingsHelper.listWithValueAsSummary("first_row_font_tomorrow", String.valueOf(tomorrow.typeface()));
        settingsHelper.colorPickerValue("first_row_color_tomorrow", tomorrow.fontColor());

        // The picker follows the same rule with the tomorrow flags.
        settingsHelper.updateFontColorTomorrow(checkboxState || Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.TitleUseDefaultForTomorrow, "true")) ? false : true);
    }

    /**
     * When defaults are turned off, the font color picker is enabled unless the completed
     * calendar-color flag is stored as true.
     */
    void updateTitleUseDefaultCompleted(Context context, boolean enabled) {
        settingsHelper.updateStateOfDependentSettingsForTitleCompleted(enabled);
        if (!enabled) {
            settingsHelper.updateFontColorCompleted(!Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorCompleted, Boolean.FALSE.toString())));
        }
    }

    /**
     * When the variant stops using defaults, its font color picker is re-enabled unless that
     * variant's calendar-color flag is stored as true. When it switches to defaults, only the
     * dependent-state update runs.
     */
    void updateTitleUseDefaultNow(Context context, boolean enabled) {
        settingsHelper.updateStateOfDependentSettingsForTitleNow(enabled);
        if (!enabled) {
            // Example: TitleUseCalendarColorNow stored "true" calls updateFontColorNow(false), and
            // nothing stored calls it with true.
            settingsHelper.updateFontColorNow(!Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorNow, Boolean.FALSE.toString())));
        }
    }

    void updateTitleUseDefaultToday(Context context, boolean enabled) {
        settingsHelper.updateStateOfDependentSettingsForTitleToday(enabled);
        if (!enabled) {
            // The same rule applies with the today calendar-color flag.
            settingsHelper.updateFontColorToday(!Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorToday, Boolean.FALSE.toString())));
        }
    }

    void updateTitleUseDefaultTomorrow(Context context, boolean enabled) {
        settingsHelper.updateStateOfDependentSettingsForTitleTomorrow(enabled);
        if (!enabled) {
            // The same rule applies with the tomorrow calendar-color flag.
            settingsHelper.updateFontColorTomorrow(!Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorTomorrow, Boolean.FALSE.toString())));
        }
    }

    /**
     * The week information size, color and bold controls all follow the show_week_events switch.
     * Entries missing from the screen are skipped.
     */
    void updateWeekSettings(boolean enabled) {
        // Called from the show_week_events branch with the new value.
        Preference size = fragment.findPreference("week_information_size");
        if (size != null) {
            size.setEnabled(enabled);
        }
        Preference color = fragment.findPreference("week_information_color");
        if (color != null) {
            color.setEnabled(enabled);
        }
        Preference bold = fragment.findPreference("week_information_bold");
        if (bold != null) {
            bold.setEnabled(enabled);
        }
    }

}

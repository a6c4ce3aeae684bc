/*
 * Builds and shows the app's changelog as one styled text in an AlertDialog, and records which
 * version's changelog the user has closed. show() first fills the seven style objects, then walks
 * the configured Version list and, for each, appends a bold title, one labelled line per entry and
 * a divider to a single SpannableString field that every append rebuilds. A noNewline flag decides
 * whether an entry starts with one or two line breaks: a title sets it and each labelled entry
 * clears it. Closing the dialog stores the rounded version code in the general settings, and the
 * first close for a version also refreshes all widgets in the background.
 */
package de.welnenor.android.calendar.core.changelog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import de.welnenor.android.calendar.core.AppConfigurationProvider;
import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.identifier.GeneralLayoutElements;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class Changelog {

    /**
     * The whole dialog message. It starts empty, and each append helper replaces it with a new
     * SpannableString built by TextUtils.concat of the old text and the new piece, which keeps the
     * spans of both parts.
     */
    SpannableString spannableString = new SpannableString("");
    /**
     * Used for string lookup, settings access and the version code, and also as the dialog
     * builder's context, so it must be one that can host an AlertDialog.
     */
    Context context;


    /**
     * Each field styles one kind of text. They stay null until initStyle runs, so every append
     * helper relies on show() calling initStyle before any text is built.
     */
    SettingsManager.LayoutElementSettings versionTitle;
    SettingsManager.LayoutElementSettings newFeature;
    SettingsManager.LayoutElementSettings change;
    SettingsManager.LayoutElementSettings fix;
    SettingsManager.LayoutElementSettings hint;
    /**
     * Only given a small font size, so the line-break spans it styles make the gaps between
     * entries shorter than a full body line.
     */
    SettingsManager.LayoutElementSettings newLine;
    SettingsManager.LayoutElementSettings content;

    /**
     * Read by appendText. True means the next entry follows a title directly and needs only one
     * line break. False means it follows another entry and gets an empty line in between.
     */
    private boolean noNewline = false;

    /**
     * Rounded version code that is compared with, and written to, the stored setting.
     */
    int currentVersion;

    public Changelog(Context context) {
        this.context = context;
        // The version code is read once here. With the rounding below, builds 490 to 499 all count
        // as 490, so a new build inside the same block of ten does not reopen the changelog.
        currentVersion = Utility.getVersionCode(context);
        //round the version code down to a multiple of 10
        currentVersion -= currentVersion % 10;
    }

    /**
     * Sets every style field from scratch on each call. Titles use the system font colour at full
     * strength, and labels use fixed colours per category so "new", "changed" and "fixed" can be
     * told apart.
     */
    private void initStyle() {
        // Queried at runtime so that titles and body text follow the device theme rather than a
        // fixed colour.
        int fontColor = Utility.getDefaultSystemFontColor(context);
        versionTitle = createEmptySettings();
        versionTitle.setFontSize(17);
        versionTitle.setFontColor(fontColor);
        versionTitle.setBold(true);

        newFeature = createEmptySettings();
        newFeature.setFontSize(14);
        newFeature.setFontColor(Color.rgb(38, 167, 50));
        newFeature.setBold(true);

        hint = createEmptySettings();
        hint.setFontSize(14);
        hint.setFontColor(Color.WHITE);
        // The hint style uses white text on a coloured background, unlike the other styles, which
        // only set a text colour.
        hint.setBackgroundColor(Color.rgb(132, 190, 151));
        hint.setBold(false);
        hint.setItalic(false);

        change = createEmptySettings();
        change.setFontSize(14);
        change.setFontColor(Color.rgb(171, 133, 0));
        change.setBold(true);

        fix = createEmptySettings();
        fix.setFontSize(14);
        fix.setFontColor(Color.rgb(90, 107, 210));
        fix.setBold(true);

        newLine = createEmptySettings();
        newLine.setFontSize(7);

        content = createEmptySettings();
        content.setFontSize(14);
        // Keeps the red, green and blue of the theme font colour but sets alpha to 175 of 255,
        // about 69 percent opacity, so body text reads dimmer than the titles.
        content.setFontColor(Color.argb(175, Color.red(fontColor), Color.green(fontColor), Color.blue(fontColor)));
        content.setBold(false);
    }

    /**
     * All styles come from this one helper, so they share the same element identifier and differ
     * only by the setters applied in initStyle.
     */
    private SettingsManager.LayoutElementSettings createEmptySettings() {
        SettingsManager.LayoutElementSettings settings = SettingsManager.createEmptySettings(GeneralLayoutElements.BadgeNow);
        return settings;
    }

    /**
     * Builds the full message before creating the dialog. The dialog text is fixed at this point
     * and is not rebuilt while the dialog is open.
     */
    public void show() {
        // Must run before the loop below, because version and the entry helpers call apply on the
        // style fields, which are null until now.
        initStyle();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The app lists its versions newest first, so the dialog shows them in that order.
        for (Version version : AppConfigurationProvider.get().getChangelog()) {
            version(version);
        }

        builder.setTitle(context.getString(R.string.general_changelog));
        // Passing the SpannableString, not a plain String, keeps the font sizes, colours and bold
        // spans in the dialog text.
        builder.setMessage(spannableString)
                .setPositiveButton(context.getString(R.string.general_close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        popupClosed();
                    }
                });

        // Pressing the close button also dismisses the dialog, so popupClosed normally runs twice.
        // The second run finds the version already saved and skips the widget refresh.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                popupClosed();
            }
        });

        // Back presses and touches outside the dialog cannot cancel it, so it is normally left
        // through the close button, which reaches both popupClosed paths.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Marks the current rounded version as seen and, only on the first close for that version,
     * asks all widgets to update.
     */
    private void popupClosed() {
        // This value must be read before the save below. Once the current version is stored,
        // hasChangelogBeenSeen returns true and no refresh would ever be triggered.
        boolean update = hasChangelogBeenSeen() == false;
        // Saved as a decimal string because hasChangelogBeenSeen parses it back with
        // Integer.valueOf.
        SettingsManager.getInstance().save(context, Constants.GENERAL_SETTINGS, new SettingsManager.SimpleSetting(Settings.ChangelogDisplayedForVersion, String.valueOf(currentVersion)));

        if (update) {
            // The widget broadcast runs off the UI thread, so closing the dialog does not wait for
            // it.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    Utility.broadcastUpdateAllWidgets(context, true);
                }
            });
        }
    }

    /**
     * Compares the stored version with the rounded current one. Any stored value at or above it
     * counts as seen, so a stored 500 still counts as seen for current version 490.
     */
    public boolean hasChangelogBeenSeen() {
        // When nothing has been stored yet, the default Constants.UNKNOWN_VERSION is parsed in its
        // place. A stored string that is not a decimal integer makes Integer.valueOf throw
        // NumberFormatException.
        String version = SettingsManager.getInstance().loadSetting(context, Constants.GENERAL_SETTINGS, Settings.ChangelogDisplayedForVersion, String.valueOf(Constants.UNKNOWN_VERSION));
        return Integer.valueOf(version) >= currentVersion;
    }

    /**
     * Appends a title with no line break after it. The break comes from the first entry, because
     * appendText puts the newline in front of each entry.
     */
    private void version(String text) {
        SpannableString titleText = new SpannableString(text);
        versionTitle.apply(titleText);
        spannableString = new SpannableString(TextUtils.concat(spannableString, titleText));
        // Makes the first entry under this title start with a single line break, so it sits
        // directly below the title.
        setNoNewline(true);
    }

    /**
     * Adds one version of the app: its title, one line per entry in the order of its map, then a
     * divider. Maintenance entries are listed without a label.
     */
    private void version(Version version) {
        // The title text comes entirely from the Version object, so its wording and date format
        // are decided there.
        version(version.getVersion(context));
        for (Map.Entry<Integer, Version.FeatureType> translation : version.getTranslations().entrySet()) {
            switch (translation.getValue()) {
                case NEW:
                    newFeature(translation.getKey());
                    break;
                case CHANGE:
                    change(translation.getKey());
                    break;
                case BUGFIX:
                    fix(translation.getKey());
                    break;
                case MAINTENANCE:
                    none(translation.getKey());
                    break;
            }
        }
        divider();
    }

    /**
     * Appends a green bold label, the localized "new" word plus ": ", followed by the entry text.
     * It then clears the flag, so the next entry is separated by an empty line.
     */
    private void newFeature(int text) {
        SpannableString newFeatureText = new SpannableString(context.getString(R.string.changelog_new) + ": ");
        newFeature.apply(newFeatureText);
        spannableString = new SpannableString(TextUtils.concat(spannableString, appendText(newFeatureText, text)));
        setNoNewline(false);
    }

    /**
     * Same layout as newFeature, but with the "changed" label in the change style.
     */
    private void change(int text) {
        SpannableString changedText = new SpannableString(context.getString(R.string.changelog_changed) + ": ");
        change.apply(changedText);
        spannableString = new SpannableString(TextUtils.concat(spannableString, appendText(changedText, text)));
        setNoNewline(false);
    }

    /**
     * Same layout as newFeature, but with the "fixed" label in the fix style.
     */
    private void fix(int text) {
        SpannableString fixedText = new SpannableString(context.getString(R.string.changelog_fix) + ": ");
        fix.apply(fixedText);
        spannableString = new SpannableString(TextUtils.concat(spannableString, appendText(fixedText, text)));
        setNoNewline(false);
    }

    /**
     * Passes an empty label, so only the line break and the body text are added. It leaves
     * noNewline unchanged, so the spacing of the next entry depends on whatever the previous
     * helper set.
     */
    private void none(int text) {
        spannableString = new SpannableString(TextUtils.concat(spannableString, appendText(new SpannableString(""), text)));
    }

    /**
     * Adds a localized string in the hint style and ends it with two line breaks itself. It
     * neither reads nor changes noNewline.
     */
    private void hint(int text) {
        SpannableString hintTxt = new SpannableString(context.getString(text) + "\n\n");
        hint.apply(hintTxt);
        spannableString = new SpannableString(TextUtils.concat(spannableString, hintTxt));
    }

    /**
     * Returns line break, label, then body text, in that order. For example, the first entry under
     * a title gives "\n" + "New: " + text. A later one gives "\n\n" + "Changed: " + text, with the
     * breaks in the small newLine style.
     */
    private SpannableString appendText(SpannableString textType, int text) {
        SpannableString originalTxt = new SpannableString(context.getString(text));
        // Only the body text gets the dimmed content style. The label keeps the category style it
        // was given by its caller.
        content.apply(originalTxt);

        SpannableString newLineTxt = new SpannableString(isNoNewline() ? "\n" : "\n\n");
        newLine.apply(newLineTxt);

        return new SpannableString(TextUtils.concat(
                newLineTxt,
                textType,
                originalTxt
        ));
    }

    /**
     * Three plain line breaks with no span, added after a version's last entry so that the next
     * title starts after a wide gap.
     */
    private void divider() {
        spannableString = new SpannableString(TextUtils.concat(spannableString, "\n\n\n"));
    }

    //region CHANGELOGS

    private void version35() {
        // These hand-written blocks build the title as "Version x.y" plus a date formatted with
        // Utility.getDateFormatForChangelog. getDate takes a zero-based month.
        version(String.format("Version 1.5 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(13, 7, 2017))));

        newFeature(R.string.changelog_transparent_notification_icon);
        newFeature(R.string.changelog_hide_all_day_events);

        change(R.string.changelog_more_free_settings);
        change(R.string.changelog_increased_activationtime);

        // This block adds no divider after its last entry, unlike the blocks below it.
        fix(R.string.changelog_bugfixes);
    }

    private void version36() {
        version(String.format("Version 1.6 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(20, 7, 2017))));

        newFeature(R.string.changelog_progressbar);
        newFeature(R.string.changelog_multi_line);
        newFeature(R.string.changelog_click_feedback_android_4);

        change(R.string.changelog_show_all_day_needs_activation);
        fix(R.string.changelog_bugfixes);
        // The divider closes the block, so the next appended title starts after the wide gap.
        divider();
    }

    private void version38() {
        version(String.format("Version 1.7 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(27, 7, 2017))));

        newFeature(R.string.changelog_start_of_week);
        newFeature(R.string.changelog_placeholder);
        newFeature(R.string.changelog_hide_notification);

        change(R.string.changelog_setting_access);
        change(R.string.changelog_period_of_time);

        fix(R.string.changelog_bugfixes);
        divider();
    }

    private void version42() {
        version(String.format("Version 1.8 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(3, 8, 2017))));

        newFeature(R.string.changelog_czech_translation);

        divider();
    }

    private void version43() {
        version(String.format("Version 1.9 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(5, 9, 2017))));

        newFeature(R.string.changelog_display_mode_renamed);
        newFeature(R.string.changelog_display_mode_new_values);
        newFeature(R.string.changelog_month_calendar_settings);
        newFeature(R.string.changelog_ita_translation);

        change(R.string.changelog_promo_events_reduced);

        fix(R.string.changelog_bug_reporting);

        divider();
    }

    private void version44() {
        version(String.format("Version 1.10 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(13, 9, 2017))));

        newFeature(R.string.changelog_title_with_source);
        newFeature(R.string.changelog_no_event_hint);

        change(R.string.changelog_fix_height_month_calendar);
        change(R.string.changelog_ita_translation_update);
        change(R.string.changelog_czech_translation_update);
        change(R.string.changelog_settings_update);
        change(R.string.changelog_access_settings);

        fix(R.string.changelog_bugfixes);

        divider();
    }

    private void version47() {
        version(String.format("Version 1.11 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(28, 9, 2017))));

        newFeature(R.string.changelog_month_calendar_click_events);
        newFeature(R.string.changelog_spa_translation);

        change(R.string.changelog_sorting_improved);

        fix(R.string.changelog_bugfixes);

        divider();
    }

    private void version48() {
        version(String.format("Version 1.12 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(3, 10, 2017))));

        newFeature(R.string.changelog_faq);
        newFeature(R.string.changelog_month_calendar_all_layouts);
        newFeature(R.string.changelog_simple_add_button);

        change(R.string.changelog_month_calendar_activation);
        change(R.string.changelog_omit_end_date);

        fix(R.string.changelog_bugfixes);

        divider();
    }

    private void version60() {
        // A month argument of 0 means January, because getDate passes the value straight to
        // Calendar.MONTH.
        version(String.format("Version 1.13 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(6, 0, 2018))));

        newFeature(R.string.changelog_russian_translation);
        newFeature(R.string.changelog_multi_day_hide_counter);
        newFeature(R.string.changelog_multi_day_only_once);
        newFeature(R.string.changelog_donation);

        change(R.string.changelog_settings_optimized);
        change(R.string.changelog_widget_on_lock_screen);

        fix(R.string.changelog_bugfixes);

        divider();
    }

    private void version62() {
        version(String.format("Version 1.14 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(26, 0, 2018))));

        newFeature(R.string.changelog_height_month_calendar);
        newFeature(R.string.changelog_styles);

        fix(R.string.changelog_bugfixes);

        divider();
    }

    private void version69() {
        version(String.format("Version 1.15 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(15, 2, 2018))));

        newFeature(R.string.changelog_intro);

        change(R.string.changelog_current_date_icon);
        change(R.string.changelog_performance);
        change(R.string.changelog_setting_access);

        fix(R.string.changelog_bug_reporting);

        divider();
    }

    private void version71() {
        version(String.format("Version 1.16 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(28, 2, 2018))));

        newFeature(R.string.changelog_display_mode);
        newFeature(R.string.changelog_new_themes);
        newFeature(R.string.changelog_badges_off);
        newFeature(R.string.changelog_disable_scroll);
        newFeature(R.string.changelog_font);
        newFeature(R.string.changelog_notification_option);

        change(R.string.changelog_theme_preview_improved);
        change(R.string.changelog_separator_color);
        change(R.string.changelog_performance);

        divider();
    }

    private void version81() {
        version(String.format("Version 1.17 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(3, 4, 2018))));

        newFeature(R.string.changelog_more_products);
        newFeature(R.string.changelog_icon_color);
        newFeature(R.string.changelog_copy_paste);
        newFeature(R.string.changelog_translation_dutch);
        newFeature(R.string.changelog_translation_greek);

        change(R.string.changelog_more_settings_free);
        fix(R.string.changelog_bugfixes);

        divider();
    }

    private void version_1_18() {
        version(String.format("Version 1.18 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(7, 5, 2018))));

        newFeature(R.string.changelog_single_line_displaymode);
        newFeature(R.string.changelog_single_line_displaymode2);
        newFeature(R.string.changelog_notification_widget_size);
        newFeature(R.string.changelog_today_tomorrow);
        newFeature(R.string.changelog_show_declined_events);
        newFeature(R.string.changelog_translation_swedish);
        newFeature(R.string.changelog_translation_hungarian);
        newFeature(R.string.changelog_new_themes);

        fix(R.string.changelog_donation_updated);
        fix(R.string.changelog_bugfixes);

        divider();
    }

    private void version_1_19() {
        version(String.format("Version 1.19 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(10, 6, 2018))));

        newFeature(R.string.changelog_migration);
        newFeature(R.string.changelog_agenda_empty_days);
        newFeature(R.string.changelog_weekend_settings);
        newFeature(R.string.changelog_show_weeks);
        newFeature(R.string.changelog_translation_pl);

        change(R.string.changelog_show_weeks2);
        change(R.string.changelog_free_setting);
        change(R.string.changelog_themes_update);
        change(R.string.changelog_month_calendar_refined);

        divider();
    }

    private void version_1_20() {
        version(String.format("Version 1.20 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(1, 7, 2018))));

        newFeature(R.string.changelog_display_mode_simple_singleline);
        newFeature(R.string.changelog_widget_border);
        newFeature(R.string.changelog_switch_month);
        newFeature(R.string.changelog_month_calendar_type);
        newFeature(R.string.changelog_month_calendar_type_indicator);
        newFeature(R.string.changelog_month_calendar_grid);
        newFeature(R.string.changelog_icon_color_transparent);

        change(R.string.changelog_themes_update);

        divider();
    }

    private void version_1_21() {
        version(String.format("Version 1.21 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(2, 8, 2018))));

        newFeature(R.string.changelog_month_calendar_day_selection);
        newFeature(R.string.changelog_migration2);

        // Entries appear in call order with the label of the helper that was called, so this one
        // is shown as new even though its string is used with change elsewhere.
        newFeature(R.string.changelog_themes_update);

        fix(R.string.changelog_bugfixes);

        divider();
    }

    private void version_1_22() {
        version(String.format("Version 1.22 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(10, 9, 2018))));

        newFeature(R.string.changelog_header_size);

        change(R.string.changelog_source_calendar);
        change(R.string.changelog_themes_update);

        fix(R.string.changelog_bugfixes);

        divider();
    }

    private void version_1_23() {
        version(String.format("Version 1.23 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(28, 9, 2018))));

        // A change entry listed before the new entries is shown first, because order follows the
        // calls and not the category.
        change(R.string.changelog_calendar_color_indicator);

        newFeature(R.string.changelog_round_background);
        newFeature(R.string.changelog_hide_remaining_time);
        newFeature(R.string.changelog_hide_countdown_time);
        newFeature(R.string.changelog_show_countdown);
        newFeature(R.string.changelog_translation_fr);

        divider();
    }

    private void version_1_24() {
        version(String.format("Version 1.24 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(18, 10, 2018))));

        newFeature(R.string.changelog_settings_improved);
        newFeature(R.string.changelog_event_background);
        newFeature(R.string.changelog_first_day_of_week);
        newFeature(R.string.changelog_divide_agenda_days);
        newFeature(R.string.changelog_themes);

        change(R.string.changelog_settings_layer);
        change(R.string.changelog_themes_update);

        fix(R.string.changelog_bugfixes);

        divider();
    }

    private void version_1_25() {
        version(String.format("Version 1.25 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(2, 11, 2018))));

        newFeature(R.string.changelog_settings_new_event_background);
        change(R.string.changelog_settings_slider_pref);
        change(R.string.changelog_themes_update);
        fix(R.string.changelog_bugfixes);

        divider();
    }

    private void version_1_26() {
        version(String.format("Version 1.26 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(17, 11, 2018))));

        newFeature(R.string.changelog_uppercase_agenda_days);
        newFeature(R.string.changelog_settings_hide_widget_background);
        change(R.string.changelog_settings_ui_alignments);
        change(R.string.changelog_themes_update);
        fix(R.string.changelog_bugfixes);

        divider();
    }

    private void version_1_27() {
        version(String.format("Version 1.27 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(3, 0, 2019))));

        newFeature(R.string.changelog_month_calendar_options);
        newFeature(R.string.changelog_new_calendar_day_options);
        newFeature(R.string.changelog_new_header_options);
        change(R.string.changelog_themes_update);
        fix(R.string.changelog_bugfixes);

        divider();
    }

    private void version_1_28() {
        version(String.format("Version 1.28 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(4, 1, 2019))));

        newFeature(R.string.changelog_translation_slovenian);
        newFeature(R.string.changelog_time_on_top);
        newFeature(R.string.changelog_leading_zero);
        newFeature(R.string.changelog_font_for_details);
        newFeature(R.string.changelog_font_for_title);

        change(R.string.changelog_transparent_inidcators);
        change(R.string.changelog_themes_update);
        fix(R.string.changelog_bugfixes);

        divider();
    }

    private void version_1_29() {
        version(String.format("Version 1.29 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(15, 2, 2019))));

        newFeature(R.string.changelog_translation_slovakian);
        newFeature(R.string.changelog_translation_pt);
        newFeature(R.string.changelog_timeline);
        newFeature(R.string.changelog_background_today);
        change(R.string.changelog_general_refinements);
        change(R.string.changelog_themes_update);
        fix(R.string.changelog_bugfixes);

        divider();
    }

    private void version_1_30() {
        version(String.format("Version 1.30 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(18, 3, 2019))));

        newFeature(R.string.changelog_right_aligned_displaymode);
        newFeature(R.string.changelog_lockscreen_only);
        newFeature(R.string.changelog_bold_header);
        newFeature(R.string.changelog_listitems_height);
        change(R.string.changelog_notification_widget_height);
        change(R.string.changelog_timecount);
        change(R.string.changelog_simple_with_month);
        change(R.string.changelog_general_refinements);
        change(R.string.changelog_themes_update);
        fix(R.string.changelog_bugfixes);

        divider();
    }

    private void version_1_31() {
        version(String.format("Version 1.31 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(15, 4, 2019))));

        newFeature(R.string.changelog_backup_preview);
        newFeature(R.string.changelog_backup_additional);
        change(R.string.changelog_counter_moved);
        change(R.string.changelog_general_refinements);
        change(R.string.changelog_themes_update);
        fix(R.string.changelog_bugfixes);

        divider();
    }

    private void version_1_32() {
        version(String.format("Version 1.32 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(31, 4, 2019))));

        newFeature(R.string.changelog_event_position);
        newFeature(R.string.changelog_location);
        newFeature(R.string.changelog_month_calendar_days_font);
        newFeature(R.string.changelog_month_calendar_weekend_color);
        newFeature(R.string.changelog_month_calendar_captions_font);
        change(R.string.changelog_divided_events);
        change(R.string.changelog_general_refinements);
        change(R.string.changelog_themes_update);
        fix(R.string.changelog_bugfixes);

        divider();
    }

    private void version_1_33() {
        version(String.format("Version 1.33 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(16, 5, 2019))));

        newFeature(R.string.changelog_hide_all_days_after);
        newFeature(R.string.changelog_listitem_background_event_only);
        newFeature(R.string.changelog_listitem_background_increase_space);
        change(R.string.changelog_themes_update);
        fix(R.string.changelog_bugfixes);

        divider();
    }

    private void version_1_34() {
        version(String.format("Version 1.34 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(28, 5, 2019))));

        newFeature(R.string.changelog_navigation_buttons);
        newFeature(R.string.changelog_hide_navigation_buttons);
        newFeature(R.string.changelog_show_end_time);
        change(R.string.changelog_themes_update);
        fix(R.string.changelog_bugfixes);

        divider();
    }

    private void version_1_35() {
        version(String.format("Version 1.35 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(11, 7, 2019))));

        newFeature(R.string.changelog_android_o);
        newFeature(R.string.changelog_contact_events);
        newFeature(R.string.changelog_header_section);
        newFeature(R.string.changelog_abbreviate_month);
        change(R.string.changelog_themes_update);

        divider();
    }

    private void version_1_36() {
        version(String.format("Version 1.36 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(11, 8, 2019))));

        newFeature(R.string.changelog_new_launcher_app);
        newFeature(R.string.changelog_source_color_indicator);
        change(R.string.changelog_themes_update);
        fix(R.string.changelog_bugfixes);

        divider();
    }

    private void version_1_37() {
        version(String.format("Version 1.37 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(25, 9, 2019))));

        newFeature(R.string.changelog_task_integration);
        newFeature(R.string.changelog_task_integration2);
        newFeature(R.string.changelog_task_integration3);
        newFeature(R.string.changelog_notification_xiaomi);
        fix(R.string.changelog_bugfixes);

        divider();
    }

    private void version_1_38() {
        version(String.format("Version 1.38 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(24, 10, 2019))));

        newFeature(R.string.changelog_darkmode);
        newFeature(R.string.changelog_badge_improve);
        newFeature(R.string.changelog_source_indicator);
        newFeature(R.string.changelog_widget_radius);
        newFeature(R.string.changelog_invitation_status);
        change(R.string.changelog_themes_update);
        fix(R.string.changelog_bugfixes);

        divider();
    }

    private void version_1_39() {
        version(String.format("Version 1.39 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(12, 11, 2019))));

        newFeature(R.string.changelog_performance2);
        fix(R.string.changelog_bugfixes);

        divider();
    }

    private void version_1_40() {
        version(String.format("Version 1.40 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(15, 0, 2020))));

        newFeature(R.string.changelog_inline_agenda_background);
        newFeature(R.string.changelog_inline_agenda_background_themes);
        newFeature(R.string.changelog_short_weekday);
        newFeature(R.string.changelog_hide_inline_separator);
        fix(R.string.changelog_bugfixes);

        divider();
    }

    private void version_1_41() {
        version(String.format("Version 1.41 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(1, 2, 2020))));

        // A fix entry can lead the block, since nothing groups entries by category.
        fix(R.string.changelog_1_41_1);
        newFeature(R.string.changelog_1_41_2);
        newFeature(R.string.changelog_1_41_3);
        newFeature(R.string.changelog_1_41_4);
        newFeature(R.string.changelog_1_41_5);
        newFeature(R.string.changelog_theme_added);

        change(R.string.changelog_1_41_6);
        change(R.string.changelog_1_41_7);
        change(R.string.changelog_1_41_8);
        fix(R.string.changelog_1_41_9);

        divider();
    }

    private void version_1_42() {
        version(String.format("Version 1.42 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(1, 3, 2020))));

        // The resource numbers are not in sequence. The display follows the order of these calls,
        // not the numbering in the names.
        newFeature(R.string.changelog_1_42_4);
        newFeature(R.string.changelog_1_42_1);
        newFeature(R.string.changelog_1_42_2);
        newFeature(R.string.changelog_1_42_3);
        newFeature(R.string.changelog_1_42_5);


        divider();
    }

    private void version_1_43() {
        version(String.format("Version 1.43 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(1, 4, 2020))));

        newFeature(R.string.changelog_1_43_1);
        newFeature(R.string.changelog_1_42_6);

        divider();
    }

    private void version_1_44() {
        version(String.format("Version 1.44 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(9, 6, 2020))));

        newFeature(R.string.changelog_1_44_1);
        newFeature(R.string.changelog_1_44_2);

        divider();
    }

    private void version_1_45() {
        version(String.format("Version 1.45 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(10, 7, 2020))));

        newFeature(R.string.changelog_1_45_2);
        newFeature(R.string.changelog_1_45_1);
        newFeature(R.string.changelog_1_45_0);
        newFeature(R.string.changelog_1_45_3);
        newFeature(R.string.changelog_1_45_4);
        newFeature(R.string.changelog_1_45_6);

        change(R.string.changelog_1_45_7);
        change(R.string.changelog_1_45_8);
        change(R.string.changelog_1_45_5);
        fix(R.string.changelog_bugfixes);

        divider();
    }

    private void version_1_46() {
        version(String.format("Version 1.46 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(10, 8, 2020))));

        newFeature(R.string.changelog_1_46_0);
        newFeature(R.string.changelog_1_46_1);
        newFeature(R.string.changelog_1_46_2);
        newFeature(R.string.changelog_1_46_3);
        newFeature(R.string.changelog_1_46_4);
        newFeature(R.string.changelog_new_themes);
        fix(R.string.changelog_bugfixes);

        divider();
    }

    private void version_1_47() {
        version(String.format("Version 1.47 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(20, 9, 2020))));

        newFeature(R.string.changelog_1_47_0);
        newFeature(R.string.changelog_1_47_1);
        newFeature(R.string.changelog_1_47_2);
        newFeature(R.string.changelog_1_47_3);
        newFeature(R.string.changelog_1_47_4);
        fix(R.string.changelog_bugfixes);

        divider();
    }

    private void version_1_48() {
        version(String.format("Version 1.48 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(20, 10, 2020))));

        newFeature(R.string.changelog_1_48_0);
        newFeature(R.string.changelog_1_48_1);
        newFeature(R.string.changelog_1_48_6);
        newFeature(R.string.changelog_1_48_2);
        newFeature(R.string.changelog_1_48_3);
        newFeature(R.string.changelog_1_48_4);
        newFeature(R.string.changelog_1_48_5);

        change(R.string.changelog_themes_update);
        fix(R.string.changelog_bugfixes);

        divider();
    }

    private void version_1_49() {
        // A month argument of 11 means December under the zero-based Calendar month.
        version(String.format("Version 1.49 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(20, 11, 2020))));

        newFeature(R.string.changelog_1_49_0);
        newFeature(R.string.changelog_1_49_1);

        fix(R.string.changelog_bugfixes);

        divider();
    }

    //endregion

    public boolean isNoNewline() {
        // Read by appendText to choose between one and two leading line breaks.
        return noNewline;
    }

    /**
     * Set by version and the labelled entry helpers. none and hint leave it unchanged.
     */
    public void setNoNewline(boolean noNewline) {
        this.noNewline = noNewline;
    }

    /**
     * Starts from the current moment and overwrites only year, month and day, so the time of day
     * in the result is the time of the call. The month is zero-based, as Calendar.MONTH expects.
     */
    private Date getDate(int day, int month, int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        return calendar.getTime();
    }
}

/*
 * Builds a localized, styled changelog text, shows it in a dialog that cannot be cancelled, and
 * records that the user has seen it for the installed version code. show() first calls initStyle()
 * to create the text style for each category. It then calls per-release methods, newest first, and
 * each one appends a title line and entries to the shared spannableString field through version(),
 * newFeature(), change(), fix() and divider(). Closing or dismissing the dialog stores the current
 * version code under ChangelogDisplayedForVersion. hasChangelogBeenSeen() compares that stored
 * number with the installed one, so callers can decide whether to show the dialog.
 */
package de.welnenor.android.agenda.Changelog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.TextUtils;

import de.welnenor.android.agenda.Constants;
import de.welnenor.android.agenda.R;
import de.welnenor.android.agenda.Settings.GeneralLayoutElements;
import de.welnenor.android.agenda.Settings.Settings;
import de.welnenor.android.agenda.SettingsManager;
import de.welnenor.android.agenda.Utility;

import java.util.Calendar;
import java.util.Date;

public class Changelog {

    /**
     * Style settings for each kind of changelog text. All of them stay null until initStyle()
     * assigns them, so every append helper depends on show() having called initStyle() first.
     */
    SettingsManager.LayoutElementSettings versionTitle;
    SettingsManager.LayoutElementSettings newFeature;
    SettingsManager.LayoutElementSettings hint;
    SettingsManager.LayoutElementSettings fix;
    SettingsManager.LayoutElementSettings change;
    SettingsManager.LayoutElementSettings content;
    /**
     * Accumulated changelog text. Each helper replaces it with a new SpannableString made of the
     * old text plus the new piece, so spans applied earlier are carried along rather than edited
     * in place.
     */
    SpannableString spannableString = new SpannableString("");
    Context context;
    /**
     * Installed version code. The constructor overwrites this initializer, and the resulting value
     * is the one compared in hasChangelogBeenSeen() and stored by popupClosed().
     */
    int currentVersion = Constants.UNKNOWN_VERSION;

    /**
     * Reads the version code at construction. The styles are not created here; they are created
     * only when show() runs initStyle().
     */
    public Changelog(Context context) {
        this.context = context;
        currentVersion = Utility.getVersionCode(context);
    }

    // month is passed straight to Calendar.MONTH (zero-based)
    private Date getDate(int day, int month, int year) {
        // Starts from the current moment and replaces only year, month and day, so the returned
        // Date keeps the time of day at which it was called.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        return calendar.getTime();
    }


    public boolean hasChangelogBeenSeen() {
        // The version is stored as a string. When nothing is saved, the default string built from
        // UNKNOWN_VERSION is parsed instead, and a stored value that is not a decimal integer
        // makes Integer.valueOf throw NumberFormatException.
        int lastDisplayedChangelog = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, Constants.GENERAL_SETTINGS, Settings.ChangelogDisplayedForVersion, String.valueOf(
                Constants.UNKNOWN_VERSION)));
        // Seen means the stored code is at least the installed one. Stored 40 with installed 41
        // gives false, so the changelog counts as unseen after an update, while an equal or higher
        // stored code gives true.
        return lastDisplayedChangelog >= currentVersion;
    }

    public void show() {
        // Must run before the version methods below, because they apply the style fields that it
        // assigns.
        initStyle();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Each call appends one release block to spannableString, so the call order here is the
        // order in the dialog, with the newest release at the top. Only releases called here
        // appear.
        version_1_40();
        version_1_39();
        version_1_38();
        version_1_37();
        version_1_36();
        version_1_35();

        // The oldest release block included in the dialog.
        version_1_34();

        builder.setTitle(context.getString(R.string.general_changelog));
        // The message is the finished spannableString, so all appends must be done before this
        // point. The close button records the version as seen.
        builder.setMessage(spannableString)
                .setPositiveButton(context.getString(R.string.general_close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        popupClosed();
                    }
                });
        // Dismissal by any route also records the version. After the close button both listeners
        // can run, and each writes the same currentVersion.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                popupClosed();
            }
        });
        // Back press and touches outside the dialog do not close it, so the close button is the
        // way out for the user.
        builder.setCancelable(false);
        // Creates and displays the dialog and returns right away, so the print below runs while
        // the dialog is still open.
        builder.show();

        // Prints the plain characters of the assembled changelog to standard output; span styling
        // does not appear there.
        System.out.println(spannableString);
    }

    /**
     * Every release block has the same shape: a styled title with the formatted date, one line per
     * entry, then divider() to leave a blank line before the next block.
     */
    private void version_1_40() {
        // Month 0 is January here, because getDate hands the month straight to Calendar.MONTH.
        version(String.format("Version 1.40 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(15, 0, 2020))));
        newFeature(R.string.changelog_inline_agenda_background);
        newFeature(R.string.changelog_inline_agenda_background_themes);
        newFeature(R.string.changelog_short_weekday);
        newFeature(R.string.changelog_hide_inline_separator);
        fix(R.string.changelog_bugfixes);
        divider();
    }

    private void version_1_39() {
        // Month 11 is December under the same zero-based rule.
        version(String.format("Version 1.39 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(12, 11, 2019))));
        newFeature(R.string.changelog_performance2);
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
        // Entry kinds may be mixed in any order. Each entry starts its own line, so the order of
        // calls is the order of lines in the block.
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

    private void version_1_36() {
        version(String.format("Version 1.36 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(11, 8, 2019))));
        newFeature(R.string.changelog_new_launcher_app);
        newFeature(R.string.changelog_source_color_indicator);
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

    private void version_1_34() {
        version(String.format("Version 1.34 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(28, 5, 2019))));
        newFeature(R.string.changelog_navigation_buttons);
        newFeature(R.string.changelog_hide_navigation_buttons);
        newFeature(R.string.changelog_show_end_time);
        change(R.string.changelog_themes_update);
        fix(R.string.changelog_bugfixes);
        divider();
    }

    /**
     * Releases from here down are built the same way but appear only when show() calls them.
     */
    private void version_1_33() {
        version(String.format("Version 1.33 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(16, 5, 2019))));
        newFeature(R.string.changelog_hide_all_days_after);
        newFeature(R.string.changelog_listitem_background_event_only);
        newFeature(R.string.changelog_listitem_background_increase_space);
        change(R.string.changelog_themes_update);
        fix(R.string.changelog_bugfixes);
        divider();
    }

    private void version_1_32() {
        // Day 31 with month 4 is the last day of May. An out-of-range day would be carried into
        // the following month by the default lenient Calendar.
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

    private void version_1_27() {
        version(String.format("Version 1.27 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(3, 0, 2019))));
        newFeature(R.string.changelog_month_calendar_options);
        newFeature(R.string.changelog_new_calendar_day_options);
        newFeature(R.string.changelog_new_header_options);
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

    private void version_1_25() {
        version(String.format("Version 1.25 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(2, 11, 2018))));
        newFeature(R.string.changelog_settings_new_event_background);
        change(R.string.changelog_settings_slider_pref);
        change(R.string.changelog_themes_update);
        fix(R.string.changelog_bugfixes);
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

    private void version_1_23() {
        version(String.format("Version 1.23 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(28, 9, 2018))));
        // A change() entry placed before the newFeature() entries is shown first in this block,
        // since lines are appended in call order.
        change(R.string.changelog_calendar_color_indicator);
        newFeature(R.string.changelog_round_background);
        newFeature(R.string.changelog_hide_remaining_time);
        newFeature(R.string.changelog_hide_countdown_time);
        newFeature(R.string.changelog_show_countdown);
        newFeature(R.string.changelog_translation_fr);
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

    private void version_1_21() {
        version(String.format("Version 1.21 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(2, 8, 2018))));
        newFeature(R.string.changelog_month_calendar_day_selection);
        newFeature(R.string.changelog_migration2);
        // The helper chosen, not the string resource, decides the label and color, so this
        // themes-update text is shown under the new-feature label.
        newFeature(R.string.changelog_themes_update);
        fix(R.string.changelog_bugfixes);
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

    private void version_1_17() {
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

    private void version_1_16() {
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

    private void version_1_15() {
        version(String.format("Version 1.15 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(15, 2, 2018))));
        newFeature(R.string.changelog_intro);
        change(R.string.changelog_current_date_icon);
        change(R.string.changelog_performance);
        change(R.string.changelog_setting_access);
        fix(R.string.changelog_bug_reporting);
        divider();
    }

    private void version_1_14() {
        version(String.format("Version 1.14 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(26, 0, 2018))));
        newFeature(R.string.changelog_height_month_calendar);
        newFeature(R.string.changelog_styles);
        fix(R.string.changelog_bugfixes);
        divider();
    }

    private void version_1_13() {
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

    private void version_1_12() {
        version(String.format("Version 1.12 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(3, 10, 2017))));
        newFeature(R.string.changelog_faq);
        newFeature(R.string.changelog_month_calendar_all_layouts);
        newFeature(R.string.changelog_simple_add_button);
        change(R.string.changelog_month_calendar_activation);
        change(R.string.changelog_omit_end_date);
        fix(R.string.changelog_bugfixes);
        divider();
    }

    private void version_1_11() {
        version(String.format("Version 1.11 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(28, 9, 2017))));
        newFeature(R.string.changelog_month_calendar_click_events);
        newFeature(R.string.changelog_spa_translation);
        change(R.string.changelog_sorting_improved);
        fix(R.string.changelog_bugfixes);
        divider();
    }

    private void version_1_10() {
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


    private void version_1_9() {
        version(String.format("Version 1.9 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(5, 9, 2017))));
        newFeature(R.string.changelog_display_mode_renamed);
        newFeature(R.string.changelog_display_mode_new_values);
        newFeature(R.string.changelog_month_calendar_settings);
        newFeature(R.string.changelog_ita_translation);
        change(R.string.changelog_promo_events_reduced);
        fix(R.string.changelog_bug_reporting);
        divider();
    }

    private void version_1_8() {
        version(String.format("Version 1.8 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(3, 8, 2017))));
        // A block with a single entry still ends with divider(), so the spacing between blocks
        // stays uniform.
        newFeature(R.string.changelog_czech_translation);
        divider();
    }

    private void version_1_7() {
        version(String.format("Version 1.7 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(27, 7, 2017))));
        newFeature(R.string.changelog_start_of_week);
        newFeature(R.string.changelog_placeholder);
        newFeature(R.string.changelog_hide_notification);
        change(R.string.changelog_setting_access);
        change(R.string.changelog_period_of_time);
        fix(R.string.changelog_bugfixes);
        divider();
    }

    private void version_1_6() {
        version(String.format("Version 1.6 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(20, 7, 2017))));
        newFeature(R.string.changelog_progressbar);
        newFeature(R.string.changelog_multi_line);
        newFeature(R.string.changelog_click_feedback_android_4);
        change(R.string.changelog_show_all_day_needs_activation);
        fix(R.string.changelog_bugfixes);
        divider();
    }

    private void version_1_5() {
        version(String.format("Version 1.5 (%s)", Utility.getDateFormatForChangelog(context).format(getDate(13, 7, 2017))));
        newFeature(R.string.changelog_transparent_notification_icon);
        newFeature(R.string.changelog_hide_all_day_events);
        change(R.string.changelog_more_free_settings);
        change(R.string.changelog_increased_activationtime);
        // This block ends without divider(), so nothing is appended after its last entry. A block
        // called after it would start its title on the same line as that entry, since version()
        // adds no leading newline.
        fix(R.string.changelog_bugfixes);
    }

    private void divider() {
        // Two newlines after an entry line end that line and leave one empty line. The next
        // version() title has no leading newline and relies on this gap.
        spannableString = new SpannableString(TextUtils.concat(spannableString, "\n\n"));
    }

    private void hint(int message) {
        // Unlike the entry helpers, a hint has no leading newline or label and ends with two
        // newlines. The hint style, including its background color, covers the whole text and both
        // trailing newlines.
        CharSequence messageString = context.getString(message);
        SpannableString messageSpan = new SpannableString(messageString + "\n\n");
        hint.apply(messageSpan);

        spannableString = new SpannableString(TextUtils.concat(spannableString, messageSpan));
    }

    private void newFeature(int message) {
        // Produces a line made of a newline, the localized new label, a colon and a space, then
        // the message. The leading newline is what moves each entry below the title or the
        // previous entry.
        CharSequence featureString = "\n" + context.getString(R.string.changelog_new) + ": ";
        SpannableString versionSpan = new SpannableString((featureString));
        // Only the label part gets the new-feature color; appendText styles the message separately
        // with the content style.
        newFeature.apply(versionSpan);

        SpannableString messageSpan = appendText(versionSpan, message);
        spannableString = new SpannableString(TextUtils.concat(spannableString, messageSpan));
    }

    private void change(int message) {
        // Same construction as newFeature(), but with the changed label and the change style.
        CharSequence featureString = "\n" + context.getString(R.string.changelog_changed) + ": ";
        SpannableString versionSpan = new SpannableString((featureString));
        change.apply(versionSpan);

        SpannableString messageSpan = appendText(versionSpan, message);
        spannableString = new SpannableString(TextUtils.concat(spannableString, messageSpan));
    }

    private void fix(int message) {
        // Same construction, with the fix label and the fix style.
        CharSequence featureString = "\n" + context.getString(R.string.changelog_fix) + ": ";
        SpannableString versionSpan = new SpannableString((featureString));
        fix.apply(versionSpan);

        SpannableString messageSpan = appendText(versionSpan, message);
        spannableString = new SpannableString(TextUtils.concat(spannableString, messageSpan));
    }

    private void none(int message) {
        // With an empty prefix and no newline, the message is appended directly after whatever
        // text precedes it, styled only by the content style.
        CharSequence featureString = "";
        SpannableString versionSpan = new SpannableString((featureString));

        SpannableString messageSpan = appendText(versionSpan, message);
        spannableString = new SpannableString(TextUtils.concat(spannableString, messageSpan));
    }

    private SpannableString appendText(SpannableString versionSpan, int message) {
        // Resolves the string resource and applies the content style to it alone, then returns
        // prefix plus message. TextUtils.concat keeps the spans of both parts, and the new
        // SpannableString copies the text and spans into the result.
        String messageString = context.getString(message);
        SpannableString appended = new SpannableString(messageString);
        content.apply(appended);
        return new SpannableString(TextUtils.concat(versionSpan, appended));
    }

    private void version(String version) {
        // The title gets neither a leading nor a trailing newline. Entries start with their own
        // newline, and a preceding divider() supplies the gap before the title.
        SpannableString versionSpan = new SpannableString(version);
        versionTitle.apply(versionSpan);
        spannableString = new SpannableString(TextUtils.concat(spannableString, versionSpan));
    }

    private void initStyle() {
        // Title and body text derive from the system font color, while the three entry labels use
        // fixed colors that do not depend on it.
        int systemFontColor = Utility.getDefaultSystemFontColor(context);

        versionTitle = createEmptySettings();
        // The title is size 17, against 14 for every other style, and bold.
        versionTitle.setFontSize(17);
        versionTitle.setFontColor(systemFontColor);
        versionTitle.setBold(true);

        newFeature = createEmptySettings();
        newFeature.setFontSize(14);
        newFeature.setFontColor(Color.rgb(38, 167, 50));
        newFeature.setBold(true);

        hint = createEmptySettings();
        hint.setFontSize(14);
        hint.setFontColor(Color.WHITE);
        // The hint is the only style with a background color, and it is the only one that clears
        // italic as well as bold.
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

        content = createEmptySettings();
        content.setFontSize(14);
        // Body text keeps the red, green and blue of the system font but uses alpha 175 of 255,
        // about 69 percent opacity, so entries appear lighter than the title at full opacity.
        content.setFontColor(Color.argb(175, Color.red(systemFontColor), Color.green(systemFontColor), Color.blue(systemFontColor)));
        content.setBold(false);
    }

    private SettingsManager.LayoutElementSettings createEmptySettings() {
        // Every style starts from the empty settings that SettingsManager gives for BadgeNow. Only
        // the setters in initStyle() define how each style looks.
        return SettingsManager.createEmptySettings(GeneralLayoutElements.BadgeNow);
    }

    private void popupClosed() {
        // Stores the installed code as a decimal string, the format that hasChangelogBeenSeen()
        // parses back with Integer.valueOf. Once it is saved, the changelog counts as seen until
        // the version code rises.
        SettingsManager.getInstance().save(
                context,
                Constants.GENERAL_SETTINGS,
                new SettingsManager.SimpleSetting(Settings.ChangelogDisplayedForVersion, String.valueOf(currentVersion)));
    }

}

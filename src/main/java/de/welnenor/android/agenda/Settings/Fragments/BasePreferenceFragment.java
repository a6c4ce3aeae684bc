/*
 * Shows a settings screen for one widget instance as a preference list under a live widget
 * preview. onCreate reads the widget id from the arguments, sets up the listener, ad manager,
 * analytics and interstitial, and lets the subclass build its preferences through initSettings.
 * For non-pro users it then swaps a fixed set of preferences for promotion placeholders.
 * onCreateView wraps the list in a vertical layout whose top container, with id new_root, holds
 * one preview view kept in a static field and shared by all instances; onViewCreated and onResume
 * move that view between fragments, and onSettingChanged redraws it. Edits set a flag that onPause
 * turns into background widget updates.
 */
package de.welnenor.android.agenda.Settings.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.PinkiePie;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.welnenor.android.agenda.Ads.AdManager;
import de.welnenor.android.agenda.CalendarWidgetProvider;
import de.welnenor.android.agenda.Constants;
import de.welnenor.android.agenda.PreviewRemoteView;
import de.welnenor.android.agenda.PromotionActivity;
import de.welnenor.android.agenda.R;
import de.welnenor.android.agenda.Settings.Settings;
import de.welnenor.android.agenda.Settings.SettingsHelper;
import de.welnenor.android.agenda.SettingsActivity;
import de.welnenor.android.agenda.SettingsManager;
import de.welnenor.android.agenda.Utility;
import de.welnenor.android.agenda.WidgetInstanceSettings;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses supply their preferences in initSettings. As a PurchasesUpdatedListener, the fragment
 * is handed to the billing client that getPurchaseStatus builds.
 */
public abstract class BasePreferenceFragment extends PreferenceFragment implements PurchasesUpdatedListener {
    /**
     * Request code given to startActivityForResult in showPromotionActivity and matched in
     * onActivityResult.
     */
    static final int REQUEST_PURCHASE = 1;
    /**
     * onActivityResult compares this with the result code, not the request code: a promotion
     * result carrying it makes the ad manager show an ad for the named feature.
     */
    public static final int REQUEST_PURCHASE_RESPONSE_SHOW_AD = 3;
    public static final int REQUEST_THEME = 2;
    static final int REQUEST_PERMISSION_READ_FILESYSTEM = 3;
    /**
     * Static, so one preview view outlives any single fragment and is shared by every instance in
     * the process. onDestroy clears it only when its context is the activity that is going away.
     */
    static View currentPreviewLayout;
    protected InterstitialAd interstitialAd;
    protected FirebaseAnalytics mFirebaseAnalytics;
    /**
     * True when the last createPreviewWindow call inflated the preview. When false, the preview
     * still sits in an earlier fragment's container and movePreview relocates it.
     */
    boolean isNewPrev;
    AdManager adManager;
    int appWidgetId;
    /**
     * Lets the first onResume after creation skip the preview refresh, because createPreviewWindow
     * and movePreview have just placed the preview.
     */
    boolean activityIsStarting = true;
    /**
     * Written through setSettingsChanged; onPause reads it and resets it.
     */
    boolean settingsChanged = false;
    /**
     * Keys of the preferences that removePlaceholderPreferences replaced. Because this is a set,
     * replacing the same key twice records it once.
     */
    Set<String> disabledFeatures = new HashSet<>();
    /**
     * When true, every accepted change redraws the whole preview instead of applying only the
     * changed setting.
     */
    private boolean alwaysRecreatePreview = false;
    private boolean requiresListItemsUpdates = true;
    private MyListener listener;
    protected SettingsHelper settingsHelper;
    protected Context context;
    /**
     * The preference list view built by the platform. Its parent is the wrapper from
     * createPreviewWindow, which is how new_root is found again later.
     */
    View fragmentView;

    /**
     * @return true when expired
     */
    private boolean isTestPhaseExpired() {
        // The first-open date is stored as a string and defaults to "0". Long.valueOf throws
        // NumberFormatException if the stored text is not a number.
        Long firstOpenDate = Long.valueOf(SettingsManager.getInstance().loadSetting(getActivity().getApplicationContext(), Constants.GENERAL_SETTINGS, Settings.GeneralFirstOpenDate, "0"));
        boolean expired = false;

        // Zero means no first-open date was recorded, so the test phase counts as still running.
        if (firstOpenDate == 0) {
            return expired;
        }
        // Worked example: if TEST_PHASE_IN_DAYS were 7, this adds 604,800,000 ms to the first-open
        // time. The phase counts as expired once that moment lies strictly before the current
        // time.
        Long testPhaseExpireDate = firstOpenDate + TimeUnit.DAYS.toMillis(Constants.TEST_PHASE_IN_DAYS);
        Date today = new Date();
        return testPhaseExpireDate < today.getTime();
    }

    private void movePreview() {
        // new_root is the preview container made by createPreviewWindow. It is looked up through
        // the wrapper that is fragmentView's parent.
        LinearLayout parent = (LinearLayout) ((ViewGroup) fragmentView.getParent()).findViewById(R.id.new_root);

        // Only a preview inherited from an earlier fragment is moved; a newly inflated one was
        // already added. A view may have only one parent, so it is detached before addView, and
        // the inherited preview must have a parent at this point.
        if (!isNewPrev && parent != null) {
            ((ViewGroup) currentPreviewLayout.getParent()).removeView(currentPreviewLayout);
            parent.addView(currentPreviewLayout);
        }
    }

    /**
     * Empty, so ordinary widgets that reach it through
     * disableUnavailableFeaturesOfNotificationWidget have nothing removed.
     */
    private void removeNotificationWidgetSettings() {
    }

    protected void addAdMob() {
        // Pro users get no banner.
        if (Utility.isProVersion(getActivity().getApplicationContext(), appWidgetId)) {
            return;
        }

        // onCreate runs before onCreateView, so the list view does not exist yet. The Handler is
        // bound to the calling thread's looper, and the 500 ms delay runs the search after the
        // views are in place.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity a = getActivity();
                // The fragment may be detached by the time this runs; without this check the
                // getActivity() calls below would throw a NullPointerException.
                if (a == null)
                    return;

                ListView lv = a.findViewById(android.R.id.list);

                if (lv != null) {
                    // The banner goes in as the last child of the view group three levels above
                    // the list.
                    final ViewGroup parent = (ViewGroup) lv.getParent().getParent().getParent();

                    MobileAds.initialize(getActivity(), getActivity().getApplicationContext().getResources().getString(R.string.banner_app_id));


                    final AdView adView = new AdView(getActivity().getApplicationContext());

                    // Set the ad size and ad unit ID for the banner ad.
                    adView.setAdSize(AdSize.SMART_BANNER);
                    adView.setAdUnitId(getActivity().getApplicationContext().getResources().getString(R.string.banner_ad_unit_id));

                    parent.addView(adView);

                    new AdRequest.Builder().build();
                    PinkiePie.DianePie();
                }
            }
        }, 500);
    }

    protected View createPreviewWindow(LayoutInflater inflater, View preferences) {
        // Records whether this call inflates the preview or reuses one left by an earlier
        // fragment; movePreview reads the flag.
        isNewPrev = currentPreviewLayout == null;
        if (currentPreviewLayout == null) {
            View layout = inflater.inflate(R.layout.preview_layout, null);
            // The full render by Utility.updatePreview comes first. updatePreview("init_widget")
            // then runs the incremental path once on the same layout, which requires
            // currentPreviewLayout to be assigned beforehand.
            Utility.updatePreview(getActivity().getApplicationContext(), appWidgetId, layout, isUpdateTimeline());
            currentPreviewLayout = layout;
            updatePreview("init_widget");

            currentPreviewLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The height is set in dp and converted to px, so the preview keeps the same physical
            // height on screens of any density.
            currentPreviewLayout.getLayoutParams().height = Utility.dpToPx(getActivity(), Constants.PREVIEW_LAYOUT_HEIGHT_IN_DP);
        }

        // Windows Preview
        LinearLayout newRoot = new LinearLayout(getActivity().getApplicationContext());
        newRoot.setOrientation(LinearLayout.VERTICAL);
        // This id is how movePreview and onResume find the preview container again.
        newRoot.setId(R.id.new_root);
        newRoot.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The container gets the preview's fixed height even while empty, so the list below it
        // does not shift when movePreview fills it a moment later.
        newRoot.getLayoutParams().height = Utility.dpToPx(getActivity(), Constants.PREVIEW_LAYOUT_HEIGHT_IN_DP);

        // An inherited preview still has its old parent here, so adding it would throw.
        // movePreview adds it after onViewCreated instead.
        if (isNewPrev) {
            newRoot.addView(currentPreviewLayout);
        }

        LinearLayout root = new LinearLayout(getActivity().getApplicationContext());
        root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.setOrientation(LinearLayout.VERTICAL);
        // Preview container on top, preference list below it.
        root.addView(newRoot);
        root.addView(preferences);
        return root;
    }

    protected void disableProVersionSettings() {
        // Each step looks up a group and a preference by key across the whole screen.
        // removePlaceholderPreferences returns early if either lookup is null, so keys missing
        // from the current subclass's screen are skipped.
        PreferenceGroup targetPreferenceGroup = (PreferenceGroup) findPreference("general_notification_widget_settings");
        Preference targetPreference = findPreference("widget_notification_priority");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("widget_notification_transparent_icon");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("widget_notification_lockscreen_only");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);


        // The same pattern repeats for each group. The order of calls does not matter, because
        // each placeholder copies the order value of the preference it replaces.
        targetPreferenceGroup = (PreferenceGroup) findPreference("listitem_background_settings_agendaday");
        targetPreference = findPreference("listitem_agenda_day_height_seekbar");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("listitem_background_color_agenda_day");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("listitem_background_color_agenda_day_transparency");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreferenceGroup = (PreferenceGroup) findPreference("calendar_days");
        targetPreference = findPreference("show_inline_agenda_days_separator");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);


        targetPreferenceGroup = (PreferenceGroup) findPreference("contact_events_settings");
        targetPreference = findPreference("contact_events_profile_picture");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("contact_events_source_color");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);


        targetPreferenceGroup = (PreferenceGroup) findPreference("progress_category");
        targetPreference = findPreference("progressbar_height");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("progressbar_use_calendar_color");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);


        targetPreferenceGroup = (PreferenceGroup) findPreference("general_header_category");
        targetPreference = findPreference("color_of_icons");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("today_date_color");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("header_type");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("hide_preference_icon");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("hide_add_event_icon");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("header_bold");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("add_event_action");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("header_abbreviate_weekday");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);


        targetPreferenceGroup = (PreferenceGroup) findPreference("advanced_settings");
        targetPreference = findPreference("separator_color");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("show_completed_event");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("show_attendee_status");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("show_declined_event");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("allow_multiline_title");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("allow_multiline_details");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("show_all_day_event");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("show_all_day_event_not_after");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("show_all_day_event_not_after_time_in_millis");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("show_event_location");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("hide_no_events_hint");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("hide_multi_day_event_count");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("split_multi_day_events");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("hide_remaining_time");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("hide_soon_upcoming_event_timecount");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("show_day_count");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("time_show_leading_zero");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("time_show_on_top");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("single_line_mode_show_end_date");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);


        targetPreferenceGroup = (PreferenceGroup) findPreference("week_info_category");

        targetPreferenceGroup = (PreferenceGroup) findPreference("preference_category_id");
        targetPreference = findPreference("first_row_use_calendar_color");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("first_row_font");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("first_row_use_calendar_color_now");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("first_row_font_now");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("first_row_use_calendar_color_today");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("first_row_font_today");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("first_row_use_calendar_color_tomorrow");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("first_row_font_tomorrow");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("first_row_use_calendar_color_completed");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("first_row_font_completed");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);
        targetPreference = findPreference("second_row_font");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("second_row_font_now");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("second_row_font_today");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("second_row_font_tomorrow");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("second_row_font_completed");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);


        targetPreferenceGroup = (PreferenceGroup) findPreference("calendar_days");
        targetPreference = findPreference("show_empty_agenda_days");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("date_info_for_day_mode_color_today");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);


        targetPreferenceGroup = (PreferenceGroup) findPreference("badge_category");
        targetPreference = findPreference("use_calendar_color_for_badge");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("badge_now_font_color");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("badge_now_background_color");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);


        targetPreferenceGroup = (PreferenceGroup) findPreference("badges_general_category");

        targetPreferenceGroup = (PreferenceGroup) findPreference("badge_today");
        targetPreference = findPreference("badge_today_background_color");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);


        targetPreferenceGroup = (PreferenceGroup) findPreference("month_calendar_general");
        targetPreference = findPreference("month_calendar_classic_event_indicator_color");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("month_calendar_keep_indicators_of_completed_events");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("month_calendar_show_indicators_of_neighbor_month");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("month_calendar_row_height");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);


        targetPreferenceGroup = (PreferenceGroup) findPreference("month_calendar_day");
        targetPreference = findPreference("month_calendar_day_color");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("month_calendar_day_font");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("month_calendar_day_background_color");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreferenceGroup = (PreferenceGroup) findPreference("month_calendar_day_weekend");
        targetPreference = findPreference("month_calendar_day_weekend_color");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreferenceGroup = (PreferenceGroup) findPreference("month_calendar_day_other");
        targetPreference = findPreference("month_calendar_day_other_color");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("month_calendar_day_other_background_color");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreferenceGroup = (PreferenceGroup) findPreference("month_calendar_today_day");
        targetPreference = findPreference("month_calendar_day_today_color");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("month_calendar_day_today_background_color");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("month_calendar_day_today_bold");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("month_calendar_day_today_underline");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreferenceGroup = (PreferenceGroup) findPreference("month_calendar_weekdays_caption");
        targetPreference = findPreference("month_calendar_weekdays_caption_color");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("month_calendar_weekdays_caption_font");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreferenceGroup = (PreferenceGroup) findPreference("month_calendar_week_numbers");
        targetPreference = findPreference("month_calendar_day_show_week_numbers");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("month_calendar_week_numbers_size");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("month_calendar_week_numbers_color");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreferenceGroup = (PreferenceGroup) findPreference("month_calendar_grid");
        targetPreference = findPreference("month_calendar_grid_color");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("month_calendar_show_grid");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);


        targetPreferenceGroup = (PreferenceGroup) findPreference("listitem_background_settings");
        targetPreference = findPreference("listitem_height_seekbar");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("listitem_border_radius_seekbar");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("listitem_background_event_only");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("listitem_increase_space_between_listitems");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreferenceGroup = (PreferenceGroup) findPreference("listitem_background_settings_today");
        targetPreference = findPreference("listitem_background_today_source_calendar_color");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreferenceGroup = (PreferenceGroup) findPreference("listitem_background_settings_current");
        targetPreference = findPreference("listitem_current_background_use_today_settings");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("listitem_current_background_color");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("listitem_background_current_source_calendar_color");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("listitem_background_current_transparency");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);


        targetPreferenceGroup = (PreferenceGroup) findPreference("general_event_position_category");
        targetPreference = findPreference("event_position_color");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreferenceGroup = (PreferenceGroup) findPreference("general_timeline_category");
        targetPreference = findPreference("timeline_current_time_indicator_color");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);


        targetPreferenceGroup = (PreferenceGroup) findPreference("timeline_event_font_color_category");
        targetPreference = findPreference("timeline_event_fontcolor");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("timeline_event_fontcolor_use_source_calendar_color");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("timeline_event_fontcolor_transparency");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);


        targetPreferenceGroup = (PreferenceGroup) findPreference("timeline_event_background_color_category");
        targetPreference = findPreference("timeline_event_backgroundcolor");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("timeline_event_backgroundcolor_use_source_calendar_color");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);

        targetPreference = findPreference("timeline_event_backgroundcolor_transparency");
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference);
    }

    protected void disableUnavailableFeaturesOfNotificationWidget() {
        // For ordinary widget ids, only the empty hook runs and the screen stays unchanged.
        if (appWidgetId != Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) {
            removeNotificationWidgetSettings();
            return;
        }

        //remove settings
        PreferenceScreen screen = (PreferenceScreen) findPreference("month_calendar_settings");

        if (findPreference("category_appearance") != null)
            ((PreferenceCategory) findPreference("category_appearance")).removePreference(screen);

        // The advanced category is assumed to exist whenever any of the three keys below is found,
        // since they are removed from it without a null check on the category.
        PreferenceCategory advancedCategory = (PreferenceCategory) findPreference("advanced_settings");
        if (findPreference("disable_scrolling") != null)
            advancedCategory.removePreference(findPreference("disable_scrolling"));

        if (findPreference("widget_border_color") != null)
            advancedCategory.removePreference(findPreference("widget_border_color"));

        if (findPreference("timeline_screen") != null)
            advancedCategory.removePreference(findPreference("timeline_screen"));
    }

    public MyListener getListener() {
        return listener;
    }

    protected void getPurchaseStatus() {
        // Each call builds a new billing client with this fragment as its purchase listener.
        BillingClient mBillingClient = BillingClient.newBuilder(getActivity()).setListener(this).build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                // Only after a successful setup are the in-app purchases queried. A null or empty
                // list shows one short toast, and any purchase shows the other. A disconnect is
                // not handled, so there is no retry.
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    if (result.getPurchasesList() == null || result.getPurchasesList().size() == 0) {
                        Toast.makeText(getActivity().getApplicationContext(), "Noch nicht gekauft", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), "Schon gekauft", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    public boolean hasSettingsChanged() {
        return settingsChanged;
    }

    protected boolean hasToShowAd() {
        // nextInt(100) returns 0 to 99, and <= lets RATE_OF_INTERSTITIAL+1 of those values pass.
        // With a rate of 10, for example, values 0 to 10 pass, so 11 in 100.
        Random r = new Random();
        return r.nextInt(100) <= Constants.RATE_OF_INTERSTITIAL;
    }

    protected void initFBA() {
        try {
            // A failure leaves mFirebaseAnalytics null. logAction checks for null, so analytics is
            // then skipped.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        } catch (Exception ex) {
            //ignore
        }
    }

    public void initInterstitial() {
        // No interstitial for pro users or while the test phase runs. The field is set to null,
        // and onSettingChanged checks for that before showing an ad.
        if (Utility.isProVersion(getActivity().getApplicationContext(), appWidgetId) || !isTestPhaseExpired()) {
            interstitialAd = null;
            return;
        }
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getActivity().getApplicationContext().getResources().getString(R.string.interstitial_ad_unit_id));

        // Create ad request.
        new AdRequest.Builder().build();
        PinkiePie.DianePie();

        // Create ad listener.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                new AdRequest.Builder().build();
                PinkiePie.DianePie();
            }
        });
    }

    /**
     * Called in onCreate after appWidgetId, listener and settingsHelper are set and before
     * disableProVersionSettings. Preferences must be added here for the pro-only placeholders to
     * find them.
     */
    public abstract void initSettings();

    public boolean isAlwaysRecreatePreview() {
        return alwaysRecreatePreview;
    }

    public boolean isRequiresListItemsUpdates() {
        return requiresListItemsUpdates;
    }

    /**
     * The base value is false, and every preview redraw in this class passes it on; subclasses can
     * override it.
     */
    public boolean isUpdateTimeline() {
        return false;
    }

    public void loadSettings() {
    }

    /**
     * contentType is stored under both VALUE and CONTENT_TYPE and logged as a SELECT_CONTENT
     * event. Any exception is swallowed so that analytics errors cannot interrupt the settings
     * screen.
     */
    protected void logAction(String itemId, String itemName, String contentType) {
        try {
            if (mFirebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
                bundle.putString(FirebaseAnalytics.Param.VALUE, contentType);
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }

        } catch (Exception ex) {
            //ignore
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of the promotion screen started in showPromotionActivity.
        if (requestCode == REQUEST_PURCHASE) {
            if (resultCode == Activity.RESULT_OK) {
                // After a purchase, this widget's events are reloaded, all widgets are updated,
                // and Utility.restartApp restarts with SettingsActivity for this id. In the new
                // onCreate, disableProVersionSettings is skipped once isProVersion is true.
                WidgetInstanceSettings widgetSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
                widgetSettings.updateEvents(true);
                CalendarWidgetProvider.updateAll(getActivity(), true);
                Utility.restartApp(getActivity(), SettingsActivity.class, appWidgetId);
            } else if (resultCode == REQUEST_PURCHASE_RESPONSE_SHOW_AD) {
                // Expects the extras "keys" and "name". Each is passed to adManager.show as a
                // one-element array.
                String keys= data.getStringExtra("keys");
                String name= data.getStringExtra("name");
                logAction(keys, name, "enable_via_reward");
                adManager.show(appWidgetId, new String[]{keys}, new String[]{name});
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        // Registers itself as the activity's current fragment. If the host is not a
        // SettingsActivity, the ClassCastException is swallowed and attaching continues.
        try {
            ((SettingsActivity) context).setCurrentFragment(this);
        } catch (Exception ignore) {
        }
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If there are no arguments, or the key is missing, appWidgetId stays 0.
        Bundle b = getArguments();
        if (b != null) {
            appWidgetId = b.getInt("appWidgetId");
        }

        context = getActivity();

        // The listener is built from the widget id, so the id must be read first. settingsHelper
        // is taken from the listener.
        listener = new MyListener(this, appWidgetId);
        settingsHelper = listener.getSettingsHelper();

        // Must be set here, because onActivityResult, onPause, onResume and onDestroy call
        // adManager with no null check.
        adManager = AdManager.getInstance(getActivity());
        addAdMob();
        initFBA();
        initInterstitial();

        initSettings();

        // Must follow initSettings, because the placeholders look up the preferences that
        // initSettings created.
        if (!Utility.isProVersion(context, appWidgetId)) {
            disableProVersionSettings();
        }
    }

    protected View onCreateFragmentView(LayoutInflater inflater, View view) {
        // Stored before wrapping, so that fragmentView.getParent() later returns the wrapper that
        // holds new_root.
        this.fragmentView = view;
        return createPreviewWindow(inflater, view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return onCreateFragmentView(inflater, super.onCreateView(inflater, container, savedInstanceState));
    }

    @Override
    public void onDestroy() {
        adManager.onDestroy();
        Activity a = getActivity();
        // The shared preview is dropped only when its context is this activity and the activity is
        // finishing or being recreated for a configuration change. The next createPreviewWindow
        // then inflates a fresh preview. Otherwise other fragments of the same activity keep using
        // it.
        if (a != null && (a.isFinishing() || a.isChangingConfigurations()) && currentPreviewLayout != null && currentPreviewLayout.getContext() == a) {
            currentPreviewLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The flag is reset first, so a later pause without new edits triggers no further updates.
        if (hasSettingsChanged()) {
            setSettingsChanged(false);
            // The application context is captured because the background tasks may run after this
            // activity is gone.
            final Context myContext = getActivity().getApplicationContext();
            // This runs on the calling thread before either update is queued, so both widget
            // updates run after it.
            SettingsManager.getInstance().clearSettings(appWidgetId);

            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {

                    // The widget is updated once on the AsyncTask executor. A nested task then
                    // sleeps 200 ms on its own thread and updates again, and any exception in that
                    // second update is swallowed.
                    CalendarWidgetProvider.update(myContext, appWidgetId);

                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(200);
                                CalendarWidgetProvider.update(myContext, appWidgetId);
                            } catch (Exception ex) {
                                //ignore
                            }
                        }
                    });
                }
            });
        }
        // Services are started and the ad manager is paused on every pause, whether or not
        // settings changed.
        Utility.startServices(getActivity().getApplicationContext());
        adManager.onPause();
        super.onPause();
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
    }

    @Override
    public void onResume() {
        super.onResume();
        adManager.onResume();

        // On the first resume after creation, the preview was already placed by
        // createPreviewWindow and movePreview.
        if (activityIsStarting) {
            activityIsStarting = false;
            return;
        }

        // When onDestroy has cleared the shared preview, Utility.updatePreview renders into this
        // fragment's wrapper instead.
        if (currentPreviewLayout == null) {
            Utility.updatePreview(getActivity().getApplicationContext(), appWidgetId, (View) fragmentView.getParent(), isUpdateTimeline());
        } else {
            // The preview may still be inside another fragment's container. It is detached first
            // because a view may have only one parent.
            if (currentPreviewLayout.getParent() != null) {
                ((ViewGroup) currentPreviewLayout.getParent()).removeView(currentPreviewLayout);
            }

            // refresh layout only when not destroyed
            LinearLayout root_new = (LinearLayout) ((ViewGroup) fragmentView.getParent()).findViewById(R.id.new_root);
            if (root_new != null) {
                // With no layout transition the swap is not animated. removeAllViews empties the
                // container before the preview is re-added at the top.
                root_new.setLayoutTransition(null);
                root_new.removeAllViews();
                root_new.addView(currentPreviewLayout, 0);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    public void onSettingChanged(String key, Preference preference, Object newValue, boolean constraintsOverruledValue) {
        if (interstitialAd != null && interstitialAd.isLoaded() && hasToShowAd()) {
            PinkiePie.DianePie();
        }

        // Changes to these keys, and any change while alwaysRecreatePreview is true, redraw the
        // whole preview. Other keys go through the incremental updatePreview(key). The set is
        // rebuilt on each call.
        Set<String> updateTimeLineKeys = new HashSet<>(Arrays.asList("timeline_enabled", "progressbar_enable", "show_completed_event", "show_all_day_event", "show_day_count",
                "show_weeks", "contact_events_enabled", "show_week_events", "show_empty_agenda_days", "date_info_align_to_left"));

        // The preview is refreshed only when constraintsOverruledValue is true. The interstitial
        // check above runs either way.
        if (constraintsOverruledValue) {
            if (alwaysRecreatePreview || updateTimeLineKeys.contains(key)) {
                Utility.updatePreview(getActivity().getApplicationContext(), appWidgetId, currentPreviewLayout, isUpdateTimeline());
            } else {
                updatePreview(key);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Posted to the main looper about 10 ms ahead, so movePreview runs after onViewCreated
        // returns and the current main-thread message has finished.
        new Handler(Looper.getMainLooper()).postAtTime(new Runnable() {
            @Override
            public void run() {
                movePreview();
            }
        }, SystemClock.uptimeMillis() + 10);
    }

    /**
     * Overloads default to enabled false, the standard pro-only summary and the promotion click
     * handler.
     */
    protected void removePlaceholderPreferences(PreferenceGroup targetPreferenceGroup, Preference targetPreference) {
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference, false, null, null);
    }

    protected void removePlaceholderPreferences(PreferenceGroup targetPreferenceGroup, Preference targetPreference, boolean enabled) {
        removePlaceholderPreferences(targetPreferenceGroup, targetPreference, enabled, null, null);
    }

    protected void removePlaceholderPreferences(PreferenceGroup targetPreferenceGroup, Preference targetPreference, boolean enabled, Integer summary, Preference.OnPreferenceClickListener listener) {
        // If either argument is null, nothing is recorded and the group is left unchanged.
        if (targetPreferenceGroup == null || targetPreference == null) {
            return;
        }

        disabledFeatures.add(targetPreference.getKey());
        // Captured for the click handler. String.valueOf turns a missing title into "null".
        final String groupName = String.valueOf(targetPreferenceGroup.getTitle());

        Date date = new Date();

        // String.valueOf turns a null summary into "null". That value and the unformatted "%s" of
        // list preferences are treated below as having no summary.
        String valueS = String.valueOf(targetPreference.getSummary());
        Preference replacementPreference = new Preference(targetPreferenceGroup.getContext());
        // Copying the order puts the placeholder in the original's slot once the original is
        // removed.
        replacementPreference.setOrder(targetPreference.getOrder());

        replacementPreference.setTitle(targetPreference.getTitle());

        // Worked example: an original summary "Bold" becomes the pro message followed by "\nBold";
        // a null or "%s" summary leaves the pro message alone.
        String valueSPrefix = (valueS.equals("null") || valueS.equals("%s")) ? "" : ("\n" + valueS);
        int summaryId = R.string.preference_pro_version_only_summary;
        if (summary != null) {
            summaryId = summary.intValue();
        }

        // The key gets a suffix so it never clashes with the original. For example, "header_bold"
        // becomes "header_bold_placeholder" when enabled and "header_bold_noactivate" otherwise.
        if (enabled) {
            replacementPreference.setKey(targetPreference.getKey() + "_placeholder");
            replacementPreference.setSummary(getString(summaryId) + valueSPrefix);
        } else {
            replacementPreference.setKey(targetPreference.getKey() + "_noactivate");
            replacementPreference.setSummary(getString(summaryId) + valueSPrefix);
        }

        // A caller-supplied listener takes precedence. The default opens the promotion screen with
        // the placeholder's suffixed key, its title and the group title.
        if (listener != null) {
            replacementPreference.setOnPreferenceClickListener(listener);
        } else {
            replacementPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String title = String.valueOf(preference.getTitle());
                    String target = preference.getKey();
                    showPromotionActivity(preference.getContext(), target, title, groupName);

                    return true;
                }
            });
        }

        // If a placeholder with this key is already in the group, no second one is added. The
        // original is removed in either case.
        if (targetPreferenceGroup.findPreference(replacementPreference.getKey()) == null) {
            targetPreferenceGroup.addPreference(replacementPreference);
        }
        targetPreferenceGroup.removePreference(targetPreference);
        return;
    }

    public void setAlwaysRecreatePreview(boolean alwaysRecreatePreview) {
        this.alwaysRecreatePreview = alwaysRecreatePreview;
    }

    public void setListener(MyListener listener) {
        this.listener = listener;
    }

    public void setRequiresListItemsUpdates(boolean requiresListItemsUpdates) {
        this.requiresListItemsUpdates = requiresListItemsUpdates;
    }

    public void setSettingsChanged(boolean settingsChanged) {
        this.settingsChanged = settingsChanged;
    }

    public void setupDefaults(SettingsManager.LayoutElementSettings element) {
    }

    /**
     * Builds a settings object from this fragment's widget id, then assigns it id -6, hides the
     * month calendar and limits it to 5 events. It is registered under -6 and its events are
     * refreshed.
     */
    public void setupWidgetSettings() {
        WidgetInstanceSettings appWidgetIdSettings = new WidgetInstanceSettings(context, appWidgetId);

        appWidgetIdSettings.setAppWidgetId(-6);
        appWidgetIdSettings.setAppWidgetId(-6);
        appWidgetIdSettings.setMonthCalendarShow(false);
        appWidgetIdSettings.setAppWidgetId(-6);
        appWidgetIdSettings.setMaxNumberOfEvents(5);
        SettingsManager.getInstance().putSettings(-6, appWidgetIdSettings);
        appWidgetIdSettings.updateEvents(true);
    }

    protected void showPromotionActivity(Context context, String target, String title, String groupName) {
        Intent intent = null;
        try {
            // Started with REQUEST_PURCHASE, so the result returns to onActivityResult. Exceptions
            // are swallowed, such as the IllegalStateException thrown when the fragment is not
            // attached.
            intent = new Intent(getActivity(), PromotionActivity.class);
            intent.putExtra("appWidgetId", appWidgetId);
            intent.putExtra("name", title);
            intent.putExtra("key", target);
            intent.putExtra("group", groupName);
            startActivityForResult(intent, REQUEST_PURCHASE);
        } catch (Exception ex) {
            //ignore
        }
    }

    public void updatePreview(String settingKey) {
        // Wraps the shared preview, so currentPreviewLayout must already be set. It passes the
        // changed key and the list-items flag, then hands the wrapper to
        // Utility.updateWidgetPreview with the timeline flag.
        PreviewRemoteView previewRemoteView = new PreviewRemoteView(context, currentPreviewLayout);
        previewRemoteView.setSettingThatWasChanged(settingKey);
        previewRemoteView.setUpdateListItems(isRequiresListItemsUpdates());

        Utility.updateWidgetPreview(getActivity().getApplicationContext(), appWidgetId, previewRemoteView, isUpdateTimeline(), false);
    }
}

/*
 * Builds the RemoteViews for an agenda-day widget: a column of hour slots starting at 7:00, with
 * each timed calendar event of the shown day placed by its start time and sized by its length,
 * plus the header date, the navigation, settings and add-event icons, the background and the
 * paddings. configure loads the per-widget WidgetInstanceSettings into the widgetSettings field
 * and calls configureDailyLayout2. That method returns the cached RemoteViews unless a rebuild is
 * forced or required; otherwise it builds new views, pushes them through AppWidgetManager and
 * caches them. The instance helpers read the shared context and widgetSettings fields, so
 * configure, or setContext and setWidgetSettings, must run before them. Taps are sent as
 * broadcasts to CalendarWidgetProvider using the action and extra keys declared here, and deploy
 * writes this layout's default template settings into a SQLite database.
 */
package de.welnenor.android.agenda.Layout.SimpleLayout;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import de.welnenor.android.agenda.CalendarActions;
import de.welnenor.android.agenda.CalendarWidgetProvider;
import de.welnenor.android.agenda.CollisionDetection;
import de.welnenor.android.agenda.Constants;
import de.welnenor.android.agenda.Database.QueryManager;
import de.welnenor.android.agenda.Events.CalendarEvent;
import de.welnenor.android.agenda.Events.Event;
import de.welnenor.android.agenda.Events.TaskEvent;
import de.welnenor.android.agenda.Layout.BuilderDefault;
import de.welnenor.android.agenda.Layout.Layout;
import de.welnenor.android.agenda.Layout.LayoutSettingIdentifier;
import de.welnenor.android.agenda.Layout.Timeline.TimelineHelper;
import de.welnenor.android.agenda.Padding;
import de.welnenor.android.agenda.PreviewRemoteView;
import de.welnenor.android.agenda.R;
import de.welnenor.android.agenda.Settings.CalendarSettingsGeneral;
import de.welnenor.android.agenda.Settings.GeneralLayoutElements;
import de.welnenor.android.agenda.Settings.Settings;
import de.welnenor.android.agenda.SettingsActivity;
import de.welnenor.android.agenda.SettingsManager;
import de.welnenor.android.agenda.SettingsManager.LayoutElementSettings;
import de.welnenor.android.agenda.SettingsManager.SimpleSetting;
import de.welnenor.android.agenda.Themes.DefaultWhiteTheme;
import de.welnenor.android.agenda.Utility;
import de.welnenor.android.agenda.WidgetImage;
import de.welnenor.android.agenda.WidgetInstanceSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * One instance keeps state between calls: the context and widgetSettings set by configure, a
 * force-update flag, three layout resource ids and the style id.
 */
public class SimpleLayout implements Layout {
	/**
	 * Prefix for the layout id and for every intent action and extra key below; any receiver of
	 * these intents must match the resulting strings exactly.
	 */
	private static final String PACKAGE = "de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout";
	/**
	 * Key of this layout, returned by getLayoutID and passed to QueryManager.createLayout in
	 * deploy.
	 */
	public static final String LAYOUT_ID = PACKAGE + ".SIMPLEWIDGET";
	
	/**
	 * Fill color of the progress bar default; setProgressBarSettings stores it as the element's
	 * font color.
	 */
	public static final int PROGRESS_COLOR = Color.rgb(133, 179, 120);
	/**
	 * Track color of the progress bar default, stored as that element's background color.
	 */
	public static final int PROGRESS_BACKGROUND_COLOR = Color.rgb(228, 228, 228);
	/**
	 * Background of the BadgeToday element in the defaults written by deploy.
	 */
	public static final int BADGE_SOON = Color.rgb(185, 185, 185);

	
	// Intent actions and extras
	public static final String ACTION_ENTRY_CLICKED = PACKAGE + ".ACTION_ENTRY_CLICKED";
	/**
	 * Sent by the add-event icons and by each hour slot of the agenda day.
	 */
	public static final String ACTION_ADD_EVENT_CLICKED = PACKAGE + ".ACTION_ADD_EVENT_CLICKED";
	/**
	 * Used as an extra key, not as an action: addNewCalendarEntryEvent2 stores the tapped hour
	 * slot's time in millis under it.
	 */
	public static final String ACTION_ADD_EVENT_DATE = PACKAGE + ".ACTION_ADD_EVENT_DATE";
	/**
	 * Holds event.getEventId() in the extras of an event tap.
	 */
	public static final String EXTRA_CALENDAR_ID = PACKAGE + ".EXTRA_CALENDAR_ID";
	/**
	 * Carries event.getOriginalStartDateInMillis(); the end key below carries the matching
	 * original end.
	 */
	public static final String EXTRA_CALENDAR_EVENT_START_MILLIS = PACKAGE + ".EXTRA_CALENDAR_EVENT_START";
	public static final String EXTRA_CALENDAR_EVENT_END_MILLIS = PACKAGE + ".EXTRA_CALENDAR_EVENT_END";
	
	public static final String EXTRA_CONTACT_LOOKUP_URI = PACKAGE + ".CONTACT_LOOKUP_URI";
	
	/**
	 * True in the tap extras only when the event id equals Constants.PROMOTION_EVENT_ID.
	 */
	public static final String EXTRA_IS_PROMOTION_EVENT = PACKAGE + ".IS_PROMOTION_EVENT";
	
	public static final String EXTRA_IS_TASK_EVENT = PACKAGE + ".IS_TASK_EVENT";
	public static final String EXTRA_TASK_EVENT_ID = PACKAGE + ".TASK_EVENT_ID";
	public static final String START_TIME_IN_MILLIS = PACKAGE + ".EXTRA_START_IN_MILLIS";
	/**
	 * Set by configure or setContext; every non-static helper builds its intents and pixel sizes
	 * from it.
	 */
	private Context context;
	/**
	 * Layout resource ids changed through the setters and read through the private getters.
	 */
	private int agendaLayoutIs = R.layout.widget_simple_daily;
	private int inlineAgendaLayoutId = R.layout.widget_simple_daily;
	private int simpleLayoutId = R.layout.widget_simple;
	/**
	 * When true, configureDailyLayout2 ignores the cached RemoteViews and rebuilds.
	 */
	private boolean forceUpdate = false;
	
	/**
	 * Loaded in configure and read by nearly every helper; helpers also write into it (background
	 * image cache, toolbar padding, timeline colors, list nonce, cached RemoteViews).
	 */
	private WidgetInstanceSettings widgetSettings;
	/**
	 * Only stored and returned by this class.
	 */
	private PreviewRemoteView previewRemoteView;
	
	/**
	 * Falls back to the first style, "simple".
	 */
	public SimpleLayout() {
		this.styleId = STYLE_IDS[0];
	}
	
	public SimpleLayout(String styleId) {
		this.styleId = styleId;
	}

	String styleId;
	
	/**
	 * deploy registers its template layout under index 5, "notification_default".
	 */
	public static final String[] STYLE_IDS = {"simple", "green_apple", "light_apple", "black", "transparent", "notification_default", "notification_black" };

	/**
	 * Wires one event view to a broadcast that carries the event's id, its original start and end,
	 * the widget id and the promotion flag.
	 */
	private void addClickListener(Context context, RemoteViews rv, Event event, int index, int appWidgetId) {
        Intent clickIntent = new Intent(context.getApplicationContext(),
                CalendarWidgetProvider.class);
        
		setEventItemExtras(clickIntent, event, appWidgetId);
		clickIntent.setAction(ACTION_ENTRY_CLICKED);
        String title = event.getTitle();
        int requestCode = title.length();
        requestCode = (int) event.getBegin().getTime() % 100000;
        // The event id is the request code; PendingIntents with equal intents and request codes
        // are shared, and FLAG_UPDATE_CURRENT overwrites the extras of an existing one with the
        // newest event's.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
				event.getEventId(), clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Set the click intent as the onClick handler for the provided button
        rv.setOnClickPendingIntent(index, pendingIntent);
	}
	
	/**
	 * Both add buttons get the same PendingIntent, so whichever one setupAddEventButton makes
	 * visible works.
	 */
	private void addNewCalendarEntryEvent(RemoteViews rv) {
		Intent clickIntent = new Intent(context,
		                                    CalendarWidgetProvider.class);
		clickIntent.setAction(ACTION_ADD_EVENT_CLICKED);
		clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,  widgetSettings.getAppWidgetId());
		// The request code comes from the current time cast to int, which gives a different code
		// on most calls.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)System.currentTimeMillis(),
						clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Set the click intent as the onClick handler for the provided button
		rv.setOnClickPendingIntent(R.id.add_event_icon, pendingIntent);
		rv.setOnClickPendingIntent(R.id.add_event_fab, pendingIntent);
	}
	/**
	 * Called only from the agenda day layout. Clicking an hour slot adds an event at the preselected time.
	 */
	private void addNewCalendarEntryEvent2(RemoteViews rv, int buttonId, Long timeInMillis) {
		// Each hour slot's intent carries its own start time and the widget id.
		Intent clickIntent = new Intent(context, CalendarWidgetProvider.class);
		clickIntent.setAction(ACTION_ADD_EVENT_CLICKED);
		clickIntent.putExtra(ACTION_ADD_EVENT_DATE, timeInMillis);
		clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetSettings.getAppWidgetId());
		// The data URI holds the widget id; extras don't count when the platform compares intents,
		// so this keeps slots of different widgets apart.
		clickIntent.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"),
		                                              String.valueOf(widgetSettings.getAppWidgetId())));
		// The view id is the request code, so each hour slot keeps its own PendingIntent and time
		// extra instead of sharing the last one written.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, buttonId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Set the click intent as the onClick handler for the provided button
		rv.setOnClickPendingIntent(buttonId, pendingIntent);
	}
	private void addOpenCalendar(RemoteViews rv) {
		
		// On today's month with no selected day, header taps open the system calendar at the
		// current time; in every other state they return the month calendar to today's month.
		if (widgetSettings.isMonthCalendarInTodaysMonth() && ! widgetSettings.hasSelectedDay()) {
			// Builds the CalendarContract URI ending in "time/<now in millis>", which a view
			// intent resolves to the calendar app's day view.
			Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
			builder.appendPath("time");
			ContentUris.appendId(builder, Calendar.getInstance().getTimeInMillis());
			Intent clickIntent = new Intent(Intent.ACTION_VIEW).setData(builder.build());

			// Request code in seconds rather than milliseconds, truncated to int.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, (int)(System.currentTimeMillis() / 1000), clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// Set the click intent as the onClick handler for the provided button
			rv.setOnClickPendingIntent(R.id.imageView, pendingIntent);
			rv.setOnClickPendingIntent(R.id.title, pendingIntent);
			rv.setOnClickPendingIntent(R.id.date_left, pendingIntent);
			rv.setOnClickPendingIntent(R.id.month_calendar_caption, pendingIntent);
			rv.setOnClickPendingIntent(R.id.header_icon_left, pendingIntent);
			rv.setOnClickPendingIntent(R.id.header_icon_right, pendingIntent);
		} else {
			Intent clickIntent = new Intent(context,
			                                    CalendarWidgetProvider.class);
			// Handled by CalendarWidgetProvider; the return button background gets this
			// PendingIntent as well, in this branch only.
			clickIntent.setAction(CalendarActions.MONTH_CALENDAR_RETURN_TO_TODAYS_MONTH);
			clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetSettings.getAppWidgetId());
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)System.currentTimeMillis(), clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// Set the click intent as the onClick handler for the provided button
			rv.setOnClickPendingIntent(R.id.imageView, pendingIntent);
			rv.setOnClickPendingIntent(R.id.title, pendingIntent);
			rv.setOnClickPendingIntent(R.id.date_left, pendingIntent);
			rv.setOnClickPendingIntent(R.id.month_calendar_caption, pendingIntent);
			rv.setOnClickPendingIntent(R.id.header_icon_left, pendingIntent);
			rv.setOnClickPendingIntent(R.id.header_icon_right, pendingIntent);
			rv.setOnClickPendingIntent(R.id.returnButtonBackground, pendingIntent);
		}
	}

	/**
	 * Sets the template for the list view rows; the fill-in intents set on each row are merged
	 * into this intent when a row is tapped.
	 */
	private void addOpenCalendarItem(RemoteViews rv, int appWidgetId) {
		Intent clickIntent = new Intent(this.context, CalendarWidgetProvider.class);
		clickIntent.setAction(ACTION_ENTRY_CLICKED);
		clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	    PendingIntent pendingIntentTemplate = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);  
		rv.setPendingIntentTemplate(R.id.listview, pendingIntentTemplate);			
	}

	/**
	 * Opens SettingsActivity for this widget in a fresh task, since FLAG_ACTIVITY_NEW_TASK and
	 * CLEAR_TASK drop any activities already in its task.
	 */
	private void addOpenPreferenceEvent(RemoteViews rv, int appWidgetId) {
		Intent clickIntent = new Intent(context, SettingsActivity.class);
		clickIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The per-widget data URI keeps the PendingIntents of different widgets apart, because the
		// widget id extra alone does not.
		clickIntent.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"),
		                                              String.valueOf(appWidgetId)));

		// Request codes 0 and 1 give the two icons separate PendingIntents; the invisible settings
		// layer reuses the second one.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.settings_icon, pendingIntent);
		pendingIntent = PendingIntent.getActivity(context, 1, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.settings2, pendingIntent);
		// The layer only gets a tap target when the header is invisible or the DAYS presentation
		// mode is in showWeeks.
		if (widgetSettings.invisibleHeader || widgetSettings.showWeeks.contains(CalendarSettingsGeneral.PresentationMode.DAYS.toString())) {
			rv.setOnClickPendingIntent(R.id.settings_layer, pendingIntent);
		}
	}

	/**
	 * Builds the element defaults that deploy saves as templates for the notification_default
	 * style, one LayoutElementSettings per block, with the progress bar first.
	 */
	private List<LayoutElementSettings> defaultWidgetAsNotification() {
		List<LayoutElementSettings> entries = new ArrayList<>();
		
		setProgressBarSettings(entries);
		int green = Color.rgb(91, 169, 255);
		int black = Color.rgb(0, 0, 0);
		{
			SettingsManager.LayoutElementSettings les = SettingsManager.createEmptySettings(GeneralLayoutElements.Title);
			les.setFontColor(black);
			les.setFontSize(13);
			les.setBold(false);
			entries.add(les);
		}
		{
			// Completed-item variant of the title, keyed through BuilderDefault with
			// isCompleted(true): struck through and light grey.
			SettingsManager.LayoutElementSettings les = SettingsManager.createEmptySettings(
					new BuilderDefault(widgetSettings).property(GeneralLayoutElements.Title).isCompleted(true).build());
			les.setStrikeThrough(true);
			les.setFontColor(Color.rgb(185, 185, 185));
			entries.add(les);
		}
		{
			// Day labels in day mode: small, bold grey text at size 8.
			SettingsManager.LayoutElementSettings les = SettingsManager.createEmptySettings(SimpleLayoutElements.DateInformationForDayMode);
			les.setFontColor(Color.rgb(130, 130, 130));
			les.setFontSize(8);
			les.setBold(true);
			entries.add(les);
		}
		{
			SettingsManager.LayoutElementSettings les = SettingsManager.createEmptySettings(GeneralLayoutElements.BasePanel);
			// Opaque white base panel; configureDailyLayout2 passes basePanel's background color
			// to setupBackground.
			les.setBackgroundColor(Color.argb(255, 255, 255, 255));
			entries.add(les);
		}
		{
			SettingsManager.LayoutElementSettings les = SettingsManager.createEmptySettings(GeneralLayoutElements.WeekInformation);
			// Week information text is drawn in a transparent color, so it takes a little room at
			// size 4 but is not seen.
			les.setFontColor(Color.TRANSPARENT);
			les.setFontSize(4);
			entries.add(les);
		}
		{
			SettingsManager.LayoutElementSettings les = SettingsManager.createEmptySettings(GeneralLayoutElements.AppointmentDetails);
			les.setFontSize(11);
			les.setTypeface("sans-serif-medium");
			les.setFontColor(Color.rgb(130, 130, 130));
			entries.add(les);
		}
		{
			SettingsManager.LayoutElementSettings les = SettingsManager.createEmptySettings(
					new BuilderDefault(widgetSettings).property(GeneralLayoutElements.AppointmentDetails).isCompleted(true).build());
			les.setFontSize(11);
			les.setFontColor(Color.rgb(185, 185, 185));
			entries.add(les);
		}
		{
			SettingsManager.LayoutElementSettings les = SettingsManager.createEmptySettings(
					new BuilderDefault(widgetSettings).property(GeneralLayoutElements.BadgeToday).build());
			les.setFontColor(Color.rgb(255, 255, 255));
			les.setBackgroundColor(BADGE_SOON);
			entries.add(les);
		}
		{
			SettingsManager.LayoutElementSettings les = SettingsManager.createEmptySettings(
					new BuilderDefault(widgetSettings).property(GeneralLayoutElements.BadgeNow).build());
			les.setFontColor(Color.rgb(255, 255, 255));
			les.setBackgroundColor(green);
			entries.add(les);
		}
		{
			// The paper part of the today icon is transparent in both text and background.
			SettingsManager.LayoutElementSettings les = SettingsManager.createEmptySettings(UIElements.TodayDatePaperOfIcon);
			les.setFontColor(Color.TRANSPARENT);
			les.setBackgroundColor(Color.TRANSPARENT);
			entries.add(les);
		}
		{
			SettingsManager.LayoutElementSettings les = SettingsManager.createEmptySettings(UIElements.TodayDateIcon);
			les.setFontColor(Color.rgb(120, 120, 120));
			entries.add(les);
		}
		{
			SettingsManager.LayoutElementSettings les = SettingsManager.createEmptySettings(UIElements.TodayDateDateInIcon);
			les.setFontColor(black);
			les.setFontSize(48);
			entries.add(les);
		}
		{
			SettingsManager.LayoutElementSettings les = SettingsManager.createEmptySettings(UIElements.TodayDatePanel);
			// Alpha 55 of 255 gives a faint white panel behind today's date.
			les.setBackgroundColor(Color.argb(55, 255, 255, 255));
			entries.add(les);
		}
		{
			SettingsManager.LayoutElementSettings les = SettingsManager.createEmptySettings(UIElements.TodayDateWeekday);
			les.setFontSize(11);
			les.setFontColor(Color.rgb(255, 255, 255));
			les.setBackgroundColor(black);
			entries.add(les);
		}
		{
			SettingsManager.LayoutElementSettings les = SettingsManager.createEmptySettings(UIElements.TodayDateMonthOfYear);
			les.setFontColor(black);
			les.setFontSize(11);
			les.setBackgroundColor(Color.rgb(200, 200, 200));
			entries.add(les);
		}
		{
			SettingsManager.LayoutElementSettings les = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY);
			les.setFontColor(black);
			les.setFontSize(12);
			les.setBackgroundColor(Color.TRANSPARENT);
			entries.add(les);
		}
		{
			// Today in the month calendar is underlined on a light grey background with alpha 200.
			SettingsManager.LayoutElementSettings les = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
			les.setFontColor(black);
			les.setFontSize(12);
			les.setUnderlined(true);
			les.setBackgroundColor(Color.argb(200, 220, 220, 220));
			entries.add(les);
		}
		{
			SettingsManager.LayoutElementSettings les = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);
			les.setFontColor(Color.argb(200, 180, 180, 180));
			les.setFontSize(12);
			les.setBackgroundColor(Color.TRANSPARENT);
			entries.add(les);
		}
		{
			// Alpha 0 background leaves the week numbers without a fill of their own.
			SettingsManager.LayoutElementSettings les = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
			les.setFontColor(Color.rgb(180, 180, 180));
			les.setFontSize(9);
			les.setBackgroundColor(Color.argb(0, 0, 0, 0));
			entries.add(les);
		}
		{
			SettingsManager.LayoutElementSettings les = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
			les.setFontColor(Color.rgb(180, 180, 180));
			les.setFontSize(12);
			les.setBackgroundColor(Color.argb(0, 0, 0, 0));
			entries.add(les);
		}
		return entries;
	}

	private int getAgendaLayoutId() {
		return agendaLayoutIs;
	}

	private int getInlineAgendaLayoutId() {
		return inlineAgendaLayoutId;
	}

	private int getSimpleLayoutId() {
		return simpleLayoutId;
	}

	/**
	 * Packs the tap extras into one Bundle so addClickListener sets them with a single putExtras
	 * call.
	 */
	private void setEventItemExtras(Intent clickIntent, Event event, int appWidgetId) {
		Bundle extras = new Bundle();
		extras.putInt(SimpleLayout.EXTRA_CALENDAR_ID, event.getEventId());
		extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		extras.putLong(EXTRA_CALENDAR_EVENT_START_MILLIS, event.getOriginalStartDateInMillis());
		extras.putLong(EXTRA_CALENDAR_EVENT_END_MILLIS, event.getOriginalEndDateInMillis());
		extras.putBoolean(EXTRA_IS_PROMOTION_EVENT, Constants.PROMOTION_EVENT_ID == event.getEventId());
		
		clickIntent.putExtras(extras);
	}

	/**
	 * The element's font color carries the bar fill, its background the track, and its font size
	 * the bar height in dp from Constants.
	 */
	private void setProgressBarSettings(List<SettingsManager.LayoutElementSettings> entries) {
		LayoutElementSettings les = SettingsManager.createEmptySettings(GeneralLayoutElements.ProgressBar);
		les.setFontColor(PROGRESS_COLOR);
		les.setBackgroundColor(PROGRESS_BACKGROUND_COLOR);
		les.setFontSize(Constants.PROGRESSBAR_HEIGHT_IN_DP);
		entries.add(les);
	}

	/**
	 * Called after setupIcons has hidden both add buttons; shows at most one of them, or none when
	 * the button is hidden in settings.
	 */
	private void setupAddEventButton(RemoteViews rv) {
		if (widgetSettings.hideAddEventButton) return;
		// A free regular widget in simple mode without a month calendar never gets the button; the
		// notification widget is exempt from this rule.
		if (widgetSettings.isSimpleDisplayMode()
				&& ! widgetSettings.isMonthCalendarShow()
				&& widgetSettings.getAppWidgetId() != Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION
				&& Utility.isFreeVersion(context, widgetSettings.getAppWidgetId())) {
			// in this case, we will never show a button
			return;
		}
		int buttonId = R.id.add_event_icon;

		if (hasFloatingAddEventButton()) {
			buttonId = R.id.add_event_fab;
		}
		// On the notification widget the floating button is moved in by the notification's right
		// padding.
		if (hasFloatingAddEventButton() && widgetSettings.isNotificationWidget()) {
			rv.setViewPadding(R.id.add_event_fab_wrapper, 0, 0, widgetSettings.notification_widget_padding_right, 0);
		}
		rv.setInt(buttonId, "setVisibility", View.VISIBLE);
		setupIconColor(rv, buttonId, R.drawable.ic_add_event);
	}

	/**
	 * Places the now marker on the agenda day grid, where 7:00 is the top and each hour is 50 dp.
	 * Example: at 9:30 there are 570 minutes since midnight, 150 since 7:00, so 150 / 60 * 50 =
	 * 125 dp from the top. Static so updateAgendaDayTime can run it without an instance.
	 */
	private static void setupAgendaDayTime(Context context, RemoteViews rv, WidgetInstanceSettings widgetSettings2) {
		Calendar cal = Calendar.getInstance();
		Date now = new Date();
		cal.setTime(now);
		long timeInMinutes = TimeUnit.HOURS.toMinutes(cal.get(Calendar.HOUR_OF_DAY)) + cal.get(Calendar.MINUTE);
		// the agenda day starts at 7:00, one hour is 50dp high
		long minutesSinceStart = timeInMinutes - TimeUnit.HOURS.toMinutes(7);
		// Before 7:00 the marker would sit above the grid, and while navigating another day is
		// shown, so in both cases it is hidden.
		if (minutesSinceStart<0 || widgetSettings2.isNavigating()) {
			rv.setViewVisibility(R.id.positionTop, View.GONE);
		} else {
			rv.setViewVisibility(R.id.positionTop, View.VISIBLE);
			int paddingTopInDp = Math.round(minutesSinceStart / 60f * 50);
			int paddingTopIndp = Utility.dpToPx(context, paddingTopInDp);
			// Half of fiveDP is subtracted so the dot's center, not its top edge, lands on the
			// current time.
			rv.setViewPadding(R.id.positionTop, 0, paddingTopIndp - widgetSettings2.fiveDP / 2 , 0, 0);
			rv.setInt(R.id.dotTop, "setColorFilter", widgetSettings2.eventPositionColor);
			rv.setInt(R.id.dotTop, "setAlpha", widgetSettings2.eventPositionColorAlpha);
			rv.setInt(R.id.lineTop, "setColorFilter", widgetSettings2.eventPositionColor);
			rv.setInt(R.id.lineTop, "setAlpha", widgetSettings2.eventPositionColorAlpha);
		}
	}

	/**
	 * Paints the widget background into one of two image views; the lock serializes calls on this
	 * instance, which share the cached background bitmap in widgetSettings.
	 */
	private void setupBackground(RemoteViews rv, int appWidgetId, AppWidgetManager manager, int color) {
		synchronized (this) {
			int viewId = R.id.header_and_month_calendar_background;
			// Both candidate views are hidden first so only the one chosen below is visible.
			rv.setInt(R.id.header_and_month_calendar_background, "setVisibility", View.GONE);
			rv.setInt(R.id.imageView3, "setVisibility", View.GONE);
			// When list items draw their own backgrounds and hide the widget's, the background
			// goes behind the header and month calendar only.
			boolean useAgendaBackground = widgetSettings.listitemBackgroundEnabled && widgetSettings.listitemHideWidgetBackground;
			if (! useAgendaBackground) {
				viewId = R.id.imageView3;
			}
			rv.setInt(viewId, "setVisibility", View.VISIBLE);
			// Clears any earlier bitmap so a solid-color path does not show a stale image.
			rv.setImageViewBitmap(viewId, null);
			rv.setInt(R.id.new_root, "setBackgroundColor", Color.TRANSPARENT);
			// A visible border color needs a drawn bitmap; otherwise a plain color with rounded
			// corners is enough.
			if (! Utility.isTransparent(widgetSettings.widgetBorderColor) && ! useAgendaBackground) {
				Bundle options = manager.getAppWidgetOptions(appWidgetId);
		        // Widget options are in dp; portrait takes the min width and max height, other
		        // orientations the max width and min height.
		        int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		        int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
		        
		        if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
		        	width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
		        	height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
		        }
		        // the bordered background bitmap is only rebuilt when size or color changed
		        WidgetImage currentBackgroundImage = new WidgetImage(width, height, color);
				// The bitmap is regenerated only when the new WidgetImage is not equal to the
				// cached one; otherwise the cached image is reused.
				if (! widgetSettings.lastBackgroundImage.equals(currentBackgroundImage)) {
					currentBackgroundImage.setImage(Utility.getBackground(currentBackgroundImage.getColor(), currentBackgroundImage.getWidth(), currentBackgroundImage.getHeight(), context, appWidgetId));
					widgetSettings.setLastBackgroundImage(currentBackgroundImage);
				}
				rv.setImageViewBitmap(viewId, widgetSettings.lastBackgroundImage.getImage());
			
				// A transparent color filter and full alpha undo tinting that may have been set on
				// this view before.
				rv.setInt(viewId, "setColorFilter", Color.TRANSPARENT);
				// setImageAlpha exists from Jelly Bean on; older releases use setAlpha.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					rv.setInt(viewId, "setImageAlpha", 255);
				} else {
					rv.setInt(viewId, "setAlpha", 255);
				}
			} else {
				int borderRadius = 0;
				if (widgetSettings.roundCorners) {
					borderRadius = widgetSettings.backgroundCornersRadius;
				}
				// With rounded corners, list backgrounds that hide the widget background, and no
				// month calendar, the list item radius replaces the background radius.
				if (widgetSettings.roundCorners && widgetSettings.listitemBackgroundEnabled && ! widgetSettings.isMonthCalendarShow() && widgetSettings.listitemHideWidgetBackground) {
					borderRadius = widgetSettings.listitemBorderRadius;
				}
				Utility.setBackgroundColor(rv, viewId, color, borderRadius, false);
			}
		}
	}

	/**
	 * Writes the header date and time into date_left. A small header puts everything on one line
	 * joined by ", " at sizes 16 and 16; otherwise a line break separates a size 14 first line
	 * from a size 22 second line. Static so updateAgendaDayTime can call it.
	 */
	public static void setupDateAndTime(Context context, RemoteViews rv, WidgetInstanceSettings widgetSettings2) {
		int color = widgetSettings2.getTodayDateColor();
		
		SettingsManager.LayoutElementSettings componentSettings = widgetSettings2.getTodayDateIcon();

		
		String newLine="";
		int firstSize=16;
		int secondSize=22;

		boolean alignLeft = widgetSettings2.isSmallHeader();
		if (alignLeft) {
			newLine = ", ";
			secondSize=16;
		} else {
			newLine = "\n";
			firstSize=14;
		}

		Calendar cal = Calendar.getInstance();
		Date now = new Date();
		// A selected day replaces today as the date shown.
		if (widgetSettings2.hasSelectedDay()) {
			now = widgetSettings2.getSelectedDay();
		}
		
		boolean userMonthCalendarsCalendar = false;
		// Only when there is no selected day and the month calendar shows another month is that
		// month's first day used instead.
		if (widgetSettings2.hasSelectedDay() || widgetSettings2.isMonthCalendarInTodaysMonth()) {
		} else {
			userMonthCalendarsCalendar = true;
			cal.setTime(widgetSettings2.getMonthCalendarsCurrentMonth());
			cal.set(Calendar.DAY_OF_MONTH, 1);
			now = cal.getTime();
		}
		

		SimpleDateFormat format = Utility.getDateFormatForTodayAgendaDay(context, userMonthCalendarsCalendar, widgetSettings2.isHeaderAbbreviateMonth());
		SpannableString dayOfWeek = new SpannableString(
				format.format(now) + newLine);
		// In month-calendar mode with a large header, the first line shows only the year.
		if (userMonthCalendarsCalendar && ! widgetSettings2.isSmallHeader()) {
			dayOfWeek = new SpannableString(cal.get(Calendar.YEAR) + newLine);
		}
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		// Eight spaces separate the date from the current time in HH:mm.
		String timeString = "        " +  timeFormat.format(new Date());
		// In month-calendar mode with a small header the year is appended to the date here, since
		// the first line is left out later.
		String time = Utility.getDateFormatForTodayAgendaDay2(context, userMonthCalendarsCalendar).format(Long.valueOf(now.getTime())) + ((userMonthCalendarsCalendar && widgetSettings2.isSmallHeader()) ? " " + cal.get(Calendar.YEAR) : "") + timeString;
		SpannableString date = new SpannableString(time);
		double originalScale = componentSettings.scale();
		// The scale is multiplied by the header size for this text only and set back to the
		// original value after the spans are applied.
		componentSettings.setScale(originalScale * widgetSettings2.getHeaderSize());
		componentSettings.setFontSize(firstSize);
		componentSettings.setFontColor(color);
		{ // day-of-week, date
			componentSettings.apply(dayOfWeek);
		}

		{ // date
			componentSettings.setBold(false);
			componentSettings.setFontColor(color);
			componentSettings.apply(date);
		}

		{ // time
			componentSettings.setFontSize(secondSize);
			componentSettings.apply(date);
		}
		componentSettings.setScale(originalScale);
		{ // apply
			CharSequence finalText = TextUtils.concat(dayOfWeek, date);
			SpannableString finalTextSpannableString = new SpannableString(
					finalText);

			// In month-calendar mode with a small header only the date string is shown; otherwise
			// both parts are joined.
			rv.setTextViewText(R.id.date_left, (userMonthCalendarsCalendar && widgetSettings2.isSmallHeader()) ? date : finalTextSpannableString);
		}
	}

	private void setupDivider(RemoteViews rv) {
		// The separator shows only when the month grid is off and list items don't replace the
		// widget background.
		if (! widgetSettings.monthCalendarGridShow 
				&& ! (widgetSettings.listitemBackgroundEnabled && widgetSettings.listitemHideWidgetBackground)) {
			rv.setInt(R.id.separator, "setBackgroundColor", widgetSettings.separatorColor);
			rv.setInt(R.id.separator, "setVisibility", View.VISIBLE);
		} else {
			rv.setInt(R.id.separator, "setVisibility", View.GONE);
		}
	}
	

private void setupHeader(RemoteViews rv) {
	// Header with icon etc
		boolean smallHeader = widgetSettings.isSmallHeader();
		// A small header is limited to one line; 99 lines in practice leaves the large header
		// unlimited.
		rv.setInt(R.id.date_left, "setMaxLines", smallHeader ?  1 : 99);
		// The header icon is shown on the right unless agendaDayAlignToLeft is set; the other icon
		// stays hidden.
		int visibleIconNo = R.id.header_icon_right;
		rv.setInt(R.id.header_icon_right, "setVisibility", View.GONE);
		rv.setInt(R.id.header_icon_left, "setVisibility", View.GONE);
		if (widgetSettings.agendaDayAlignToLeft) {
			visibleIconNo = R.id.header_icon_left;
		}

		int agendaDayIconId = widgetSettings.agendaDayIconId;
		rv.setInt(visibleIconNo, "setVisibility", View.VISIBLE);
		// Inline agenda with item backgrounds lines the icon up with the item text padding instead
		// of the agenda day padding.
		if (widgetSettings.isInlineAgendaDisplayMode() && widgetSettings.listitemBackgroundEnabled) {
			rv.setViewPadding(visibleIconNo, widgetSettings.textPaddingLeft, Utility.dpToPx(context, 7), widgetSettings.agendaDayPaddingRight, widgetSettings.threeDP);
		} else {
			rv.setViewPadding(visibleIconNo, widgetSettings.agendaDayPaddingLeft, Utility.dpToPx(context, 7), widgetSettings.agendaDayPaddingRight, widgetSettings.threeDP);
		}
		int leftPadding = widgetSettings.threeDP;
		int headerPadding = widgetSettings.threeDP;
		boolean allDisplayMode = widgetSettings.isInlineAgendaDisplayMode() || widgetSettings.isInlineAgendaSingleLineDisplayMode();
		// Inline display modes with a visible header and no month calendar use half of twoDP on
		// the left.
		if (! widgetSettings.isMonthCalendarShow() && ! widgetSettings.invisibleHeader && allDisplayMode) {
			leftPadding = widgetSettings.twoDP / 2;
		}
		if (widgetSettings.listitemBackgroundEnabled && widgetSettings.isAgendaDisplayMode() && ! widgetSettings.isMonthCalendarShow()) {
			// With item backgrounds in agenda mode the header padding is half an item's height,
			// but never less than threeDP. Example: listitemHeight 40 px gives 20 px.
			headerPadding = Math.max(widgetSettings.threeDP, widgetSettings.listitemHeight / 2);
			
		}
		
		// With a month calendar the header gets fiveDP more at the top and threeDP more at the
		// bottom.
		if (widgetSettings.isMonthCalendarShow()) {
			rv.setViewPadding(R.id.date_left, leftPadding, headerPadding + widgetSettings.fiveDP, 0, headerPadding + widgetSettings.threeDP);
			rv.setViewPadding(R.id.month_calendar_caption, leftPadding, headerPadding + widgetSettings.fiveDP, 0, headerPadding + widgetSettings.threeDP);
		} else {
			rv.setViewPadding(R.id.date_left, leftPadding, headerPadding, 0, headerPadding);
			rv.setViewPadding(R.id.month_calendar_caption, leftPadding, headerPadding, 0, headerPadding);
		}

		if (widgetSettings.headerWithIcon && ! widgetSettings.isMonthCalendarShow()) {
			rv.setInt(R.id.first_column_wrapper, "setVisibility", View.VISIBLE);
			// Agenda-day header: fix the width of the day column
			if (widgetSettings.isAgendaDisplayMode() && ! widgetSettings.isInlineAgendaDisplayMode()) {
				rv.setInt(R.id.day, "setMinWidth", widgetSettings.day_info_absolute_width); 
				rv.setInt(R.id.day, "setMaxWidth", widgetSettings.day_info_absolute_width);
				rv.setInt(R.id.day, "setVisibility", View.VISIBLE);
				rv.setViewPadding(R.id.date_left, 0, headerPadding, 0, headerPadding);
			} else {
				rv.setInt(R.id.day, "setVisibility", View.GONE);
			}
			
			rv.setImageViewResource(visibleIconNo, agendaDayIconId);
			rv.setInt(visibleIconNo, "setAlpha", widgetSettings.iconColorAlpha);
			rv.setInt(visibleIconNo, "setColorFilter", widgetSettings.iconColorSolid);
		} else {
			rv.setInt(R.id.first_column_wrapper, "setVisibility", View.GONE);
		}
		// An invisible header hides the left column and leaves only the tap area for settings,
		// unless that area is hidden too.
		if (widgetSettings.invisibleHeader) {
			rv.setInt(R.id.left, "setVisibility", View.GONE);
			rv.setInt(R.id.settings_layer, "setVisibility", widgetSettings.hideInvisibleSettingsArea ? View.GONE : View.VISIBLE);
		} else {
			// In simple mode with a compact or icon header, the left column is hidden while the
			// month calendar is shown.
			rv.setInt(R.id.left, "setVisibility", ((widgetSettings.isSimpleDisplayMode() && (widgetSettings.compactHeader || widgetSettings.headerWithIcon) && widgetSettings.isMonthCalendarShow()) ? View.GONE : View.VISIBLE));
			rv.setInt(R.id.settings_layer, "setVisibility", View.GONE);
		}
	}

	private void setupIconColor(RemoteViews rv, int buttonId, int drawableId) {
		setupIconColor(rv, buttonId, drawableId, widgetSettings.iconColorSolid, widgetSettings.iconColorAlpha);		
	}

	/**
	 * Sets the drawable, then tints it with the solid color and applies the alpha.
	 */
	private void setupIconColor(RemoteViews rv, int buttonId, int drawableId, int iconColorSolid, int iconColorAlpha) {
		rv.setImageViewResource(buttonId, drawableId);
		rv.setInt(buttonId, "setColorFilter", iconColorSolid);
		rv.setInt(buttonId, "setAlpha", iconColorAlpha);
		
	}

	/**
	 * Resets all add and settings icons, then lets setupAddEventButton and setupSettingsButton
	 * show the ones this configuration needs; the resets must come first.
	 */
	private void setupIcons(RemoteViews rv) {
		int[] buttonIds = new int[] {R.id.add_event_fab, R.id.add_event_icon};
		int[] settingsIds = new int[] {R.id.settings_icon, R.id.settings2};
		for (int id : buttonIds) {
			rv.setInt(id, "setVisibility", View.GONE);
		}
		// keep the floating add button visible, but fully transparent until it is set up
		rv.setInt(R.id.add_event_fab, "setVisibility", View.VISIBLE);

		// Visible with color and alpha 0, so the view still takes its space in the layout while
		// nothing is seen.
		setupIconColor(rv, R.id.add_event_fab, R.drawable.ic_add_event, 0x00000000, 0x00);

		for (int id : settingsIds) {
			rv.setInt(id, "setVisibility", View.GONE);
		}
		rv.setInt(R.id.settings2, "setVisibility", View.VISIBLE);
		setupIconColor(rv, R.id.settings2, R.drawable.ic_settings, 0x00000000, 0x00);
		
		setupAddEventButton(rv);
		setupSettingsButton(rv);
	}

	private void setupMonthCalendar(RemoteViews rv) {
		// Builds the month calendar through MonthCalendarHelper for this widget id.
		new MonthCalendarHelper(context, rv, widgetSettings.getAppWidgetId()).setupCalendar();
	}

	/**
	 * Both navigation panes start hidden and stay hidden when hideNavigationIcons is set.
	 */
	private void setupNavigationButtons(RemoteViews rv) {
		rv.setInt(R.id.navigation_button_pane, "setVisibility", View.GONE);
		rv.setInt(R.id.navigation_button_pane_simple, "setVisibility", View.GONE);
		if (widgetSettings.hideNavigationIcons) return;
		rv.setInt(R.id.navigation_button_pane, "setVisibility", View.VISIBLE);
		if (widgetSettings.isSimpleDisplayMode() && ! widgetSettings.isMonthCalendarShow()) {
			rv.setInt(R.id.navigation_button_pane_simple, "setVisibility", View.VISIBLE);
		}
		String prevButtonAction = CalendarActions.ACTION_PREVIOUS_DAY_CLICKED;
		String nextButtonAction = CalendarActions.ACTION_NEXT_DAY_CLICKED;

		Intent clickIntent = new Intent(context, CalendarWidgetProvider.class);
		clickIntent.setAction(prevButtonAction);
		clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,  widgetSettings.getAppWidgetId());

		// The simple-pane buttons use the request code plus 5 so they get their own PendingIntent
		// instead of sharing the main one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)System.currentTimeMillis(),clickIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.previous_day, pendingIntent);
		pendingIntent = PendingIntent.getBroadcast(context, (int)System.currentTimeMillis() + 5,clickIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.previous_day_simple, pendingIntent);

		// The previous and next intents differ by action, so they stay separate PendingIntents
		// despite equal request codes.
		clickIntent = new Intent(context, CalendarWidgetProvider.class);
		clickIntent.setAction(nextButtonAction);
		clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,  widgetSettings.getAppWidgetId());

		pendingIntent = PendingIntent.getBroadcast(context, (int)System.currentTimeMillis(),clickIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.next_day, pendingIntent);
		pendingIntent = PendingIntent.getBroadcast(context, (int)System.currentTimeMillis() + 5,clickIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.next_day_simple, pendingIntent);
		
		setupIconColor(rv, R.id.previous_day, R.drawable.previous_day);
		setupIconColor(rv, R.id.next_day, R.drawable.next_day);
		setupIconColor(rv, R.id.previous_day_simple, R.drawable.previous_day);
		setupIconColor(rv, R.id.next_day_simple, R.drawable.next_day);
	}

	/**
	 * Zeroes the paddings of the four containers, then applies the configured paddings and the
	 * toolbar's inner padding.
	 */
	private void setupRootPadding(RemoteViews rv) {
		Padding zero = new Padding();
		Utility.applyPadding(rv, R.id.outer_container_header_month, zero);
		Utility.applyPadding(rv, R.id.month_container, zero);
		Utility.applyPadding(rv, R.id.list_container, zero);
		Utility.applyPadding(rv, R.id.root, zero);
		// eliminate left padding for the notification widget
		if (widgetSettings.getAppWidgetId() < Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) {
			widgetSettings.toolbarPadding.setLeft(0);
		}

		if (widgetSettings.isNotificationWidget()) {
			Utility.applyPadding(rv, R.id.root, zero);
		}
		// Ids up to and including the notification constant pad the outer header container; larger
		// ids pad the left column instead.
		if (widgetSettings.getAppWidgetId() <= Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) {
			Utility.applyPadding(rv, R.id.outer_container_header_month, widgetSettings.toolbarPadding);
			// With widgetNotificationNoLeftRightPadding the right padding is used on both sides,
			// so the toolbar is symmetric.
			if (widgetSettings.getAppWidgetId() < Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION && widgetSettings.widgetNotificationNoLeftRightPadding) {
				rv.setViewPadding(R.id.outer_container_header_month, widgetSettings.toolbarPadding.getRight(), widgetSettings.toolbarPadding.getTop(), widgetSettings.toolbarPadding.getRight(), widgetSettings.toolbarPadding.getBottom());
			}
		} else {
			Utility.applyPadding(rv, R.id.left, widgetSettings.toolbarPadding);
		}
		Utility.applyPadding(rv, R.id.month_container, widgetSettings.monthContainerPadding);
		Utility.applyPadding(rv, R.id.list_container, widgetSettings.listPadding);
		Utility.applyPadding(rv, R.id.root, widgetSettings.rootPadding);

		// A compact or icon header gets fiveDP above and threeDP below; with the month calendar
		// both are zero.
		int topPadding = widgetSettings.compactHeader || widgetSettings.headerWithIcon ? widgetSettings.fiveDP : 0;
		int bottomPadding = widgetSettings.compactHeader || widgetSettings.headerWithIcon ? widgetSettings.threeDP : 0;
		if (widgetSettings.isMonthCalendarShow()) {
			topPadding = 0;
			bottomPadding = 0;
		}
		// Left padding is twice threeDP with the month calendar, zero with an icon header, and
		// threeDP otherwise.
		int leftPadding = widgetSettings.threeDP * 2;
		if (! widgetSettings.isMonthCalendarShow()) {
			if (widgetSettings.headerWithIcon) {
				leftPadding = 0;
			} else {
				leftPadding = widgetSettings.threeDP;
			}
		}

		// The right side adds oneDP except in the single-line layout.
		rv.setViewPadding(R.id.toolbar_inner_wrapper, leftPadding, topPadding, widgetSettings.widget_padding_right + (widgetSettings.useSinglelineLayout ? 0 : widgetSettings.oneDP), bottomPadding);
	}

	/**
	 * Shows the tap area for settings when the header is invisible, and then either the substitute
	 * view or one settings icon.
	 */
	private void setupSettingsButton(RemoteViews rv) {
		boolean overrideInvisibleHeader = settingsLayerRequired();
		if (overrideInvisibleHeader) {
			rv.setInt(R.id.settings_layer, "setVisibility", widgetSettings.hideInvisibleSettingsArea ? View.GONE : View.VISIBLE);
		} else {
			rv.setInt(R.id.settings_layer, "setVisibility", View.GONE);
		}
		if (widgetSettings.hidePreferenceIcon) {
			rv.setViewVisibility(R.id.preference_icon_substitute, View.VISIBLE);
			
		} else {
			rv.setViewVisibility(R.id.preference_icon_substitute, View.GONE);
			int displayGroup = R.id.settings2;
			// The compact settings2 icon is used only in simple mode without a month calendar;
			// every other case uses settings_icon.
			if (! widgetSettings.isSimpleDisplayMode() || widgetSettings.isMonthCalendarShow()) {
				displayGroup = R.id.settings_icon;
			}
			
			rv.setInt(displayGroup, "setVisibility", View.VISIBLE);
			rv.setImageViewResource(displayGroup, R.drawable.ic_settings);
			rv.setInt(displayGroup, "setAlpha", widgetSettings.iconColorAlpha);
			rv.setInt(displayGroup, "setColorFilter", widgetSettings.iconColorSolid);
		}
	}

	private void setupWrapWidgetContent(RemoteViews rv) {
		// The non-wrapping view is shown when scrolling is off (except on the notification widget)
		// and for every id up to PREVIEW_WIDGET_ID_RANGE.
		if ((widgetSettings.disableScrolling && ! widgetSettings.isNotificationWidget()) || widgetSettings.getAppWidgetId() <= Constants.PREVIEW_WIDGET_ID_RANGE) {
			rv.setInt(R.id.dont_wrap_content, "setVisibility", View.VISIBLE);
		}
	}

	
	/**
	 * Builds a fresh RemoteViews carrying only the current-time marker and the header date, then
	 * applies it to the widget as a partial update.
	 */
	public static void updateAgendaDayTime(Context context, WidgetInstanceSettings ws) {
		int layoutId = R.layout.widget_simple_calendar_day;
		
		
		// Same layout as the full update, so the view ids set below match the views already on the
		// widget.
		RemoteViews rv = new RemoteViews(context.getPackageName(), layoutId);
		setupAgendaDayTime(context, rv, ws);
		setupDateAndTime(context, rv, ws);
        
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // A partial update merges these changes into the current widget views instead of replacing
        // them, so events and icons stay in place.
        manager.partiallyUpdateAppWidget(ws.getAppWidgetId(), rv);
	}

	/**
	 * Entry point for a widget update: stores the context, fetches the AppWidgetManager when none
	 * is given, loads this widget's settings, then builds the views.
	 */
	public RemoteViews configure(Context context, AppWidgetManager appWidgetManager,
			int widgetId) {
		RemoteViews rv = null;
		this.context = context;
		if (appWidgetManager == null) {
			appWidgetManager = AppWidgetManager.getInstance(context);
        }
        widgetSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, widgetId);
        rv = configureDailyLayout2(context, appWidgetManager, widgetId);
        
        return rv;
	}

	public RemoteViews configureDailyLayout2(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		RemoteViews preExistingRemoteViews = widgetSettings.getWidgetRemoteView();
		// The list is refreshed when events changed or some events need an update, both when the
		// cache is used and after a rebuild.
		boolean updateListItems = widgetSettings.getEventsChanged()
														|| widgetSettings.hasEventsThatNeedUpdate();
		// The cache is skipped when forced, when the day changed, for the notification widget and
		// when scrolling is off, because those cases need new views.
		if (! isForceUpdate() && preExistingRemoteViews != null && ! widgetSettings.hasDayChanged()  // force update if day has changed
				&& appWidgetId != Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION
				&& ! widgetSettings.disableScrolling) {
			if (updateListItems) {
				appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listview);
			}
			return preExistingRemoteViews;
		}

		// Construct the RemoteViews object
		RemoteViews rv;
		
		// Both branches build from widget_simple_calendar_day; they differ in the list service
		// bound to listview, and no service is bound when scrolling is off.
		if (widgetSettings.isInlineAgendaDisplayMode()) {
			rv = new RemoteViews(context.getPackageName(), getInlineAgendaLayoutId());
			rv = new RemoteViews(context.getPackageName(), R.layout.widget_simple_calendar_day);
			if (! widgetSettings.disableScrolling) {
				rv.setRemoteAdapter(R.id.listview,
						getListServiceIntent(context, appWidgetId, AgendaInlineListWidgetService.class));
			}
			
		} else {
			rv = new RemoteViews(context.getPackageName(), getAgendaLayoutId());
			rv = new RemoteViews(context.getPackageName(), R.layout.widget_simple_calendar_day);
			if (! widgetSettings.disableScrolling) {
				rv.setRemoteAdapter(R.id.listview,
						getListServiceIntent(context, appWidgetId, AgendaListWidgetService.class));
			}
		}

		setupWrapWidgetContent(rv);
		
		Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        // Widget size in dp; portrait takes the min width and max height, other orientations the
        // max width and min height, as in setupBackground.
        int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        
        if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
        	width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        	height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        }

		// tint the hour backgrounds of the agenda day
		{
			// Each hour background of the agenda day is tinted with the timeline's background
			// color.
			for (Integer id : Constants.AGENDA_DAY_BACKGROUND) {
				Utility.setupIconColor(rv, id, R.drawable.background_transparent_border, widgetSettings.timeline.backgroundColor());
			}
		}

		// Starts the event container empty before the event views are added below.
		rv.removeAllViews(R.id.calendarday_container);
        
		
        if (! widgetSettings.isNavigating()) {
			rv.setViewVisibility(R.id.returnButton, View.GONE);
			rv.setViewVisibility(R.id.returnButtonBackground, View.GONE);
		} else {
			rv.setViewVisibility(R.id.returnButton, View.VISIBLE);
			rv.setViewVisibility(R.id.returnButtonBackground, View.VISIBLE);

			// The navigation sign padded with spaces on both sides widens the return button's tap
			// area.
			String text = "   " + Constants.NAVIGATION_SIGN + "   ";
			SpannableString s = new SpannableString(text);
			widgetSettings.defaultTitleSettings.apply(s);
			rv.setTextViewText(R.id.returnButton, text);
			
			// Semi-transparent dark grey behind the return button; radius 99 gives round ends.
			Utility.setBackgroundColor(rv, R.id.returnButtonBackground, Color.argb(150, 50, 50, 50), 99, true);
		}
        Event[] events = widgetSettings.getEvents();
        
        // Event views of the agenda day
        {
        	Calendar startOfDay = Calendar.getInstance();
        	startOfDay.setTime(new Date());
        	startOfDay.set(Calendar.HOUR_OF_DAY, 0);
        	startOfDay.set(Calendar.MINUTE, 0);
        	startOfDay.set(Calendar.SECOND, 0);
        	startOfDay.set(Calendar.MILLISECOND, 0);
        	long startOfDayInMillis = TimeUnit.HOURS.toMillis(7);
        					

        	setupAgendaDayTime(context, rv, widgetSettings);

        	// Space left for event columns: 10 dp, then 165 dp, are subtracted and the rest is
        	// converted to pixels. Example: a 320 dp widget leaves 145 dp.
        	width -= 10;
        	width = Utility.dpToPx(context, width - 165);
        	CollisionDetection cd = new CollisionDetection();
        	// All-day events don't count as collisions, so they never narrow timed events.
        	cd.setIgnoreAllDayEventCollisions(true);
        	CollisionDetection.CollisionResult[] cr = cd.evaluate(events);

        	if (events != null && events.length>0) {
	        	for (int i=0; i<events.length; ++i) {
	        		Event event = events[i];
	        		
		        	// Only timed calendar events are drawn on the grid; tasks and all-day events
		        	// are skipped.
		        	if (event instanceof CalendarEvent
		        			&& ! (event instanceof TaskEvent)
		        			&& ! event.isAllDay()) {
		        		// The timeline settings take this event's calendar color before its view
		        		// is built, so each event is drawn in its own calendar's color.
		        		widgetSettings.timelineEvent.setSourceCalendarColor(event.getSourceCalendarColor());
		        		widgetSettings.timeline.setSourceCalendarColor(event.getSourceCalendarColor());
		        		event.when();
		        		Date selectedDay = new Date();
	        			if (widgetSettings.hasSelectedDay()) {
	        				selectedDay = widgetSettings.getSelectedDay();
	        			}
		        		// Only events starting on the shown day (today or the selected day) are
		        		// placed.
		        		if (Utility.datesAreOnSameDay(event.getBeginForSort(), selectedDay)) {
							long pixelInMillis = startOfDayInMillis + (int) TimeUnit.MILLISECONDS.toMinutes(event.getBegin().getTime() - startOfDay.getTime().getTime());
		        					
		        			
		        			pixelInMillis = Utility.dpToPx(context, pixelInMillis);
		        			
		        			startOfDay.setTime(event.getBegin());
		        			long timeInMinutes = TimeUnit.HOURS.toMinutes(startOfDay.get(Calendar.HOUR_OF_DAY)) + startOfDay.get(Calendar.MINUTE);
		        			// Minutes after 7:00; earlier starts are clamped to the top. Example:
		        			// a 10:15 start gives 615 - 420 = 195 minutes.
		        			long minutesSinceStart = timeInMinutes - TimeUnit.HOURS.toMinutes(7);
		        			if (minutesSinceStart<0) {
		        				minutesSinceStart = 0; // events starting before 7:00 are placed at the top
		        			}
		        			RemoteViews eventView = new RemoteViews(context.getPackageName(), R.layout.widget_agenda_event); 
		        				// Each hour is 50 dp, so 195 minutes give 195 / 60 * 50 = 162.5 dp
		        				// of top padding.
		        				float paddingTopInDp = (int) minutesSinceStart / 60f * 50;
		        				int paddingTopIndp = Utility.dpToPx(context, paddingTopInDp);
				        		
		        			
		        				// apply collision detection
		        			if (! event.isAllDay() && cr[i].getRequiredColumns() > 1) {
			        			int childWidth = width / cr[i].getRequiredColumns();
			        			int paddingLeft = (cr[i].getPosition()-1) * childWidth;
			        			int paddingRight = (cr[i].getRequiredColumns() - (cr[i].getPosition() + cr[i].getLength() - 1)) * childWidth;
			        			
			        			System.out.println(event.getTitle() + " " + paddingLeft + " " + paddingRight);
			        			eventView.setViewPadding(R.id.event_wrapper, paddingLeft, paddingTopIndp, paddingRight, 0);
			        		} else {
			        			eventView.setViewPadding(R.id.event_wrapper, 0, paddingTopIndp, 0, 0);
			        		}
		        			
		        			// The event box gets its background from the timeline event settings,
		        			// with corner radius 2.
		        			Utility.setBackgroundColor(eventView, R.id.event_background, widgetSettings.timelineEvent.backgroundColor(), 2);
		        			eventView.setTextColor(R.id.event_text, widgetSettings.timelineEvent.fontColor());
		        			
		                    SpannableString sp = new SpannableString(event.getTitle());
		                    int originalBg = widgetSettings.timelineEvent.backgroundColor();
		                    {
		                    	// The title spans are applied with a transparent background so the
		                    	// text has no fill of its own; the real background is restored
		                    	// right after.
		                    	widgetSettings.timelineEvent.setBackgroundColor(Color.TRANSPARENT);
		                    	widgetSettings.timelineEvent.apply(sp);
		                    	widgetSettings.timelineEvent.setBackgroundColor(originalBg);
		                    }
		                    // the event height follows its duration
		                    int durationInMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(event.getEnd().getTime() - TimeUnit.MINUTES.toMillis(1) - event.getBegin().getTime());
		        			eventView.setViewPadding(R.id.event, 0, Utility.dpToPx(context, durationInMinutes * 50 / 60f), 0, 0);
	        				eventView.setTextViewText(R.id.event_text, sp);
	        				// Only the title text is tappable; it opens this event through
	        				// ACTION_ENTRY_CLICKED.
	        				addClickListener(context, eventView, event, R.id.event_text, appWidgetId);
	        				rv.addView(R.id.calendarday_container, eventView);
		        		}
		        	}
	        	}
	        }

			{ // add click-listeners to the empty hour lines
				// Hour slots start at 7:00 of the shown day; each background id gets a tap target
				// one hour later than the one before.
				Calendar clickTime = Calendar.getInstance();
				clickTime.setTime(new Date());
				if (widgetSettings.hasSelectedDay()) {
					clickTime.setTime(widgetSettings.getSelectedDay());
				}
				clickTime.set(Calendar.HOUR_OF_DAY, 7);
				clickTime.set(Calendar.MINUTE, 0);
				clickTime.set(Calendar.SECOND, 0);
				for (Integer id : Constants.AGENDA_DAY_BACKGROUND) {
					addNewCalendarEntryEvent2(rv, id, clickTime.getTimeInMillis());
					// Going past 23 with a lenient Calendar rolls into the next day.
					clickTime.set(Calendar.HOUR_OF_DAY, clickTime.get(Calendar.HOUR_OF_DAY)+1);
				}
			}
        }
        
		int color = widgetSettings.getTodayDateColor();
		
		SettingsManager.LayoutElementSettings day = widgetSettings.getTodayDateIcon();
		day = widgetSettings.basePanel;
		
		// The header date also goes to the cached views, so updateAgendaDayTime only has to
		// refresh it.
		setupDateAndTime(context, rv, widgetSettings);
		rv.setInt(R.id.imageView, "setVisibility", View.GONE);
		setupNavigationButtons(rv);
		setupHeader(rv);
		setupIcons(rv);
		// The base panel's background color is what the widget background is painted with.
		setupBackground(rv, appWidgetId, appWidgetManager, day.backgroundColor());
		setupDivider(rv);
        // The top toolbar is visible only when the month calendar is shown.
        if (widgetSettings.monthCalendarShow) {
        	rv.setInt(R.id.top_toolbar, "setVisibility", View.VISIBLE);
        } else {
        	rv.setInt(R.id.top_toolbar, "setVisibility", View.GONE);
        }
        
        // Ids up to PREVIEW_WIDGET_ID_RANGE are previews and get no tap targets.
        if (appWidgetId > Constants.PREVIEW_WIDGET_ID_RANGE) {
	        addOpenCalendar(rv);
	        addOpenCalendarItem(rv, appWidgetId);
	        addOpenPreferenceEvent(rv, appWidgetId);
	        addNewCalendarEntryEvent(rv);
        }
        setupMonthCalendar(rv);
        setupTimeline(rv);
        setupRootPadding(rv);
        
		
        // The full update comes first, then the list is told to reload its rows.
        appWidgetManager.updateAppWidget(appWidgetId, rv);
        if (updateListItems) {
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listview);
		}
        // Cached so the next configure call can return these views without rebuilding.
        widgetSettings.setWidgetRemoteView(rv);
        
        return rv;
	}

	/**
	 * Writes the default theme, then the general templates under id 0, then creates this layout's
	 * row with style notification_default and saves its element defaults and settings; database
	 * exceptions are passed on.
	 */
	public void deploy(SQLiteDatabase db) throws Exception {
		new DefaultWhiteTheme().deployAsTemplate(db);

		// general values
		SettingsManager.getInstance().saveAsGeneralTemplate(db, 0, new SimpleSetting(Settings.MaxNumberOfEvents, "90"));
		SettingsManager.getInstance().saveAsGeneralTemplate(db, 0, new SimpleSetting(Settings.RelevantTimeFrameInDays, "30"));
		SettingsManager.getInstance().saveAsGeneralTemplate(db, 0, new SimpleSetting(Settings.Scaling, "1.0"));
		SettingsManager.getInstance().saveAsGeneralTemplate(db, 0, new SimpleSetting(Settings.ShowNotifications, "-1"));
		SettingsManager.getInstance().saveAsGeneralTemplate(db, 0, new SimpleSetting(Settings.PersistentNotification, Boolean.FALSE.toString()));
		SettingsManager.getInstance().saveAsGeneralTemplate(db, 0, new SimpleSetting(Settings.HideAddEventIcon, Boolean.FALSE.toString()));
		
		List<LayoutElementSettings> les = defaultWidgetAsNotification();
		// simple layout
		int layoutDefaultId = QueryManager.createLayout(db, SimpleLayout.LAYOUT_ID, STYLE_IDS[5]);
		for (LayoutElementSettings s : les) {
			SettingsManager.getInstance().saveAsTemplate(db, layoutDefaultId, s);
		}
		SettingsManager.getInstance().saveAsTemplate(db, layoutDefaultId, new SimpleSetting(Settings.ShowWeeksEvents, String.valueOf(false)));
		SettingsManager.getInstance().saveAsTemplate(db, layoutDefaultId, new SimpleSetting(Settings.AgendaDaysUppercase, String.valueOf(Boolean.TRUE)));
		SettingsManager.getInstance().saveAsTemplate(db, layoutDefaultId, new SimpleSetting(Settings.RoundCorners, String.valueOf(false)));
		SettingsManager.getInstance().saveAsTemplate(db, layoutDefaultId, new SimpleSetting(Settings.RoundBadges, String.valueOf(true)));
		SettingsManager.getInstance().saveAsTemplate(db, layoutDefaultId, new SimpleSetting(Settings.ShowCalendarColor, String.valueOf(false)));
		SettingsManager.getInstance().saveAsTemplate(db, layoutDefaultId, new SimpleSetting(Settings.UseBadgesColorFromCalendar, String.valueOf(true)));
		SettingsManager.getInstance().saveAsTemplate(db, layoutDefaultId, new SimpleSetting(Settings.HeaderType, "none"));
		SettingsManager.getInstance().saveAsTemplate(db, layoutDefaultId, new SimpleSetting(Settings.AgendaDayAlignLeft, String.valueOf(Boolean.TRUE)));
		SettingsManager.getInstance().saveAsTemplate(db, layoutDefaultId, new SimpleSetting(Settings.CalendarDayInformationWidthScaling, Constants.CALENDARDAY_WIDTH_SCALING));
		SettingsManager.getInstance().saveAsTemplate(db, layoutDefaultId, new SimpleSetting(SimpleLayoutSettings.SeparatorColor, String.valueOf(Color.argb(170, 170,170,170))));
		SettingsManager.getInstance().saveAsTemplate(db, layoutDefaultId, new SimpleSetting(SimpleLayoutSettings.TitleUseDefaultForCompleted, String.valueOf(Boolean.FALSE)));
		SettingsManager.getInstance().saveAsTemplate(db, layoutDefaultId, new SimpleSetting(SimpleLayoutSettings.DetailsUseDefaultForCompleted, String.valueOf(Boolean.FALSE)));
		SettingsManager.getInstance().saveAsTemplate(db, layoutDefaultId, new SimpleSetting(Settings.ProgressBarEnable, String.valueOf(false)));
		SettingsManager.getInstance().saveAsTemplate(db, layoutDefaultId, new SimpleSetting(Settings.ProgressBarUseCalendarColor, String.valueOf(false)));
		SettingsManager.getInstance().saveAsTemplate(db, layoutDefaultId, new SimpleSetting(Settings.MonthCalendarCurrentWeekColor, String.valueOf(Color.TRANSPARENT)));

	}

	public Context getContext() {
		return context;
	}
	
	public String getLayoutID() {
		return LAYOUT_ID;
	}

	public String[] getLayoutStyleIDs() {
		return STYLE_IDS;
	}
	
	/**
	 * Intent for the list service of one widget, carrying the widget id.
	 */
	protected Intent getListServiceIntent(Context context, int appWidgetId, Class<?> serviceClass) {
		Intent intent = new Intent(context, serviceClass);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		
		// On devices flagged by Utility's device check a random nonce is added, so a rebuild
		// yields a new intent; while isNextMonthEvent is set the previous nonce is reused and the
		// intent stays the same.
		if (Utility.isHuawei()) {
			if (widgetSettings.isNextMonthEvent()) {
				intent.putExtra("nonce", widgetSettings.listViewNone);
			} else {
			    Random r = new Random();
			    int nonce = r.nextInt();
			    intent.putExtra("nonce", nonce);
			    widgetSettings.listViewNone = nonce;
		    }
		}
	    
		// Turning the extras into the data URI makes intents for different widgets or nonces
		// unequal, so the platform binds a separate list factory for each.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		
		return intent;
	}
	  public PreviewRemoteView getPreviewRemoteView() {
		return previewRemoteView;
	}
	@Override
	public String getStyleId() {
		return styleId;
	}

	public WidgetInstanceSettings getWidgetSettings() {
		return widgetSettings;
	}
	
	/**
	 * The floating button is used when the add button isn't hidden and either the header is
	 * invisible or simple mode shows no month calendar.
	 */
	public boolean hasFloatingAddEventButton() {
		return ! widgetSettings.hideAddEventButton  && (settingsLayerRequired() || (widgetSettings.isSimpleDisplayMode() && ! widgetSettings.isMonthCalendarShow()));
	}

	public boolean isForceUpdate() {
		return forceUpdate;
	}
	public void setContext(Context context) {
		this.context = context;
	}
	public void setDailyLayoutId(int id) {
		this.agendaLayoutIs = id;
	}
	public void setForceUpdate(boolean forceUpdate) {
		this.forceUpdate = forceUpdate;
	}
	public void setInlineDailyLayoutId(int id) {
		this.inlineAgendaLayoutId = id;
	}
	public void setPreviewRemoteView(PreviewRemoteView previewRemoteView) {
		this.previewRemoteView = previewRemoteView;
	}
	public void setSimpleLayoutId(int id) {
		this.simpleLayoutId = id;
	}
	public void setStyleId(String styleId) {
		this.styleId = styleId;
	}

	public void setWidgetSettings(WidgetInstanceSettings widgetSettings) {
		this.widgetSettings = widgetSettings;
	}
	
	/**
	 * True exactly when the header is invisible, so settings need a tap area of their own.
	 */
	public boolean settingsLayerRequired() {
		return widgetSettings.invisibleHeader;
	}
	
	public void setupTimeline(RemoteViews rv) {
		// Builds the timeline through TimelineHelper for this widget id.
		new TimelineHelper(context, widgetSettings.getAppWidgetId()).setupTimeline(rv);
	}
	
	/**
	 * Writes the widget header date into viewId, split on line breaks in the date format; nothing
	 * is written when the header is invisible.
	 */
	protected void setupWidgetHeaderTitle(RemoteViews rv, int viewId, boolean smallHeader) {
		if (widgetSettings.invisibleHeader) return;
		Calendar month = Calendar.getInstance();
		Date now = new Date();
		if (widgetSettings.hasSelectedDay()) {
			now = widgetSettings.getSelectedDay();
		}
		// As in setupDateAndTime, the first day of the month calendar's month is used only without
		// a selected day and away from today's month.
		if (widgetSettings.hasSelectedDay() || widgetSettings.isMonthCalendarInTodaysMonth()) {
		} else {
			month.setTime(widgetSettings.getMonthCalendarsCurrentMonth());
			month.set(Calendar.DAY_OF_MONTH, 1);
			now = month.getTime();
		}
		
		SimpleDateFormat format = Utility.getWidgetHeaderDateFormat(context, widgetSettings, smallHeader);
		String[] parts = format.format(now).split("\\n");
		// Three rows: weekday and month use the first-row style, the day of month the second-row
		// style.
		if (parts.length == 3) {
			SpannableString dayOfWeek = new SpannableString(parts[0] + "\n");
			SpannableString dayOfMonth = new SpannableString(parts[1] + "\n");
			SpannableString monthOfYear = new SpannableString(parts[2]);

			{ // day-of-week
				widgetSettings.getHeaderFirstRow().apply(dayOfWeek);
			}
	
			{ // day-of-month
				widgetSettings.getHeaderSecondRow().apply(dayOfMonth);
			}
			{//month,year
				widgetSettings.getHeaderFirstRow().apply(monthOfYear);				
			}

			SpannableString finalText = new SpannableString(TextUtils.concat(dayOfWeek, dayOfMonth, monthOfYear));
			rv.setTextViewText(viewId, finalText);
		} else if (parts.length == 2) {
			// Two rows outside agenda mode get a leading line break, which moves the text down one
			// row.
			if (! widgetSettings.isAgendaDisplayMode()) { // move to next row in other modes
				parts[0] = "\n" + parts[0];
			}
			SpannableString dayOfWeek = new SpannableString(parts[0] + "\n");
			SpannableString monthOfYear = new SpannableString(parts[1]);

			{ // day-of-week
				widgetSettings.getHeaderFirstRow().apply(dayOfWeek);
			}
	
			{//month,year
				// Simple mode styles the second row like the first; other modes use the second-row
				// style.
				if (widgetSettings.isSimpleDisplayMode()) {
					widgetSettings.getHeaderFirstRow().apply(monthOfYear);
				} else {
					widgetSettings.getHeaderSecondRow().apply(monthOfYear);
				}
			}
			SpannableString finalText = new SpannableString(TextUtils.concat(dayOfWeek, monthOfYear));
			rv.setTextViewText(viewId, finalText);

		} else {
			// One row, or any other count, shows only the first part, in the month-calendar style
			// for a small header.
			SpannableString main = new SpannableString(parts[0]);
			if (smallHeader) {
				widgetSettings.getHeaderMonthCalendar().apply(main);
			} else {
				widgetSettings.getHeaderFirstRow().apply(main);
			}
			rv.setTextViewText(viewId, main);
		}            
	}

	/**
	 * Keys of the today-date elements; each constant's identifier is its enum's canonical class
	 * name, then "_", then its property name.
	 */
	public enum UIElements implements LayoutSettingIdentifier {
		TodayDatePanel("today_date_panel"), TodayDateIcon("today_date_icon"), 
		TodayDateDateInIcon("today_date_date_in_icon"), 
		TodayDatePaperOfIcon("today_date_paper_of_icon"), 
		TodayDateMonthOfYear("today_date_month_of_year"),
		TodayDateWeekday("today_date_weekday");

		private final String property;
		
		/**
		 * Returns the short property name, without the class prefix.
		 */
		public String getName() {
			return property;
		}
		
		private UIElements(String property) {
			this.property = property;
		}
	
		public String getIdentifier() {
			return this.getClass().getCanonicalName() + "_" + property;
		}

		/**
		 * Returns the full identifier, so string concatenation and logging use the same key as
		 * getIdentifier.
		 */
		@Override
		public String toString() {
			return getIdentifier();
		}
	}
}

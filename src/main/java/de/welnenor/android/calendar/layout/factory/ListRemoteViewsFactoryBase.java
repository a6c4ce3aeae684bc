package de.welnenor.android.calendar.layout.factory;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.RemoteViews;

import de.welnenor.android.calendar.CalendarWidgetProvider;
import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.WidgetInstanceSettings;
import de.welnenor.android.calendar.calendar.CalendarAccessor;
import de.welnenor.android.calendar.events.CalendarEvent;
import de.welnenor.android.calendar.events.ChangelogEvent;
import de.welnenor.android.calendar.events.ContactsAnniversaryEvent;
import de.welnenor.android.calendar.events.ContactsBirthdayPreviewEvent;
import de.welnenor.android.calendar.events.ContactsEvent;
import de.welnenor.android.calendar.events.ContactsEventFromOtherMonth;
import de.welnenor.android.calendar.events.DayCaptionEvent;
import de.welnenor.android.calendar.events.EmptyDayPlaceholderEvent;
import de.welnenor.android.calendar.events.Event;
import de.welnenor.android.calendar.events.EventHappen;
import de.welnenor.android.calendar.events.NoEventsPlaceholderEvent;
import de.welnenor.android.calendar.events.PromotionEvent;
import de.welnenor.android.calendar.events.SecondItemPlaceholderEvent;
import de.welnenor.android.calendar.events.TaskEvent;
import de.welnenor.android.calendar.events.WeekDividerEvent;
import de.welnenor.android.calendar.layout.builder.Builder;
import de.welnenor.android.calendar.layout.builder.BuilderContactEvents;
import de.welnenor.android.calendar.layout.builder.BuilderDefault;
import de.welnenor.android.calendar.layout.builder.BuilderForDaily;
import de.welnenor.android.calendar.layout.builder.BuilderForSimpleSingleLine;
import de.welnenor.android.calendar.layout.builder.BuilderForSingleLine;
import de.welnenor.android.calendar.layout.builder.BuilderSimple;
import de.welnenor.android.calendar.layout.builder.BuilderTaskEvents;
import de.welnenor.android.calendar.preview.PreviewRemoteView;
import de.welnenor.android.calendar.promotion.PromotionActivity;
import de.welnenor.android.calendar.settings.SettingsManager;
import de.welnenor.android.calendar.settings.identifier.GeneralLayoutElements;
import de.welnenor.android.calendar.utility.Constants;
import de.welnenor.android.calendar.utility.ImageFactory;
import de.welnenor.android.calendar.utility.Utility;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses only supply buildView; event loading, caching, styling, padding, click wiring and the
 * position line are shared here and driven by the public list-factory style methods such as
 * getViewAt and onDataSetChanged.
 */
abstract public class ListRemoteViewsFactoryBase {
	/**
	 * The rows of the list, indexed by the position passed to getViewAt; several methods read the
	 * neighbours at position - 1 and position + 1, so every position handed in must index this
	 * array. It is null until loaded, and getCount reports 0 in that case.
	 */
	protected Event[] events;
	protected CalendarAccessor accessor;
	protected final Context context;
	protected final int appWidgetId;
	/**
	 * The alpha (0 to 255) of the current row's title font colour, written by getTitle and read
	 * later by setupCalendarColorIndicator and setupListitemBackground, so getTitle must run
	 * before them within a row; it starts fully opaque.
	 */
	protected int currentListElementFontColorAlpha = 255;
	/**
	 * TextView that receives the title, chosen per row in getViewAt: titleWithoutPadding when the
	 * time is shown on top (except for empty-day placeholders), otherwise title; titleIdunused
	 * holds the other id, and getViewAt hides that view.
	 */
	protected int titleId;
	protected int titleIdunused;
	protected static final String spaces = "   ";
	/**
	 * TextView that receives the agenda day text: day2 when aligned left, day otherwise, and
	 * day_string in the big day number style, which overrides both; it is set in the constructor
	 * and recomputed in getViewAt before each build.
	 */
	int agendaDayId = R.id.day;
	private WidgetInstanceSettings widgetSettings;
	/**
	 * These paddings are pixel values fixed at construction: 5 dp above the first row, 2 dp on the
	 * left only in the inline agenda modes, a right inset derived from the list item border
	 * radius, and the configured space between list items.
	 */
	int paddingTopFirstElement;
	int paddingLeft;
	int paddingRightForTitleAndDetailsWithBorderRadius;
	int paddingBottom;
	/**
	 * Detail style chosen by the latest getDetailsSpan call and borrowed by
	 * getAdditionTimeInfoSpan and setupAdditionalTimeInformation; it is reset to null at the start
	 * of getDetailsSpan and never left null at its end, so those helpers depend on running after
	 * it.
	 */
	SettingsManager.LayoutElementSettings lastUsedSettingsForDetailSpan = null;
	/**
	 * Set by getViewAt before the cache lookup; it makes loadFromCache rebuild timed events of
	 * today and selects the "today" colours in setupListitemBackground.
	 */
	boolean isEventToday;
	/**
	 * Written by setupDate for the row being built and read by setupPaddings of the following row,
	 * which treats events as the same day differently while today's section is showing.
	 */
	boolean eventsOfTodaySectionIsDisplayed = false;
	private boolean hasActiveEventsToday;
	private boolean isNotification = false;
	/**
	 * When set, the layout builders fill this one view instead of inflating new layouts, and may
	 * return at once when it reports that it updated the row itself.
	 */
	private PreviewRemoteView previewRemoteView;
	/**
	 * Increases with every row click PendingIntent, so rows built within the same millisecond
	 * still get distinct request codes.
	 */
	private static int clickRequestCounter = 0;

	/**
	 * Reads the widget id from the intent, falling back to AppWidgetManager.INVALID_APPWIDGET_ID,
	 * and derives paddings, the day view id and the "active events today" flag once;
	 * onDataSetChanged later refreshes settings and events but not these values.
	 */
	public ListRemoteViewsFactoryBase(Context context, Intent intent) {
		this.context = context;
		this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		accessor = new CalendarAccessor(context);
		widgetSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
		paddingTopFirstElement = Utility.dpToPx(context, 5);
		paddingLeft = Utility.dpToPx(context, 2);
		// The left inset is kept only in the two inline agenda modes; every other mode lays rows
		// out flush left.
		if (!widgetSettings.isInlineAgendaDisplayMode() && !widgetSettings.isInlineAgendaSingleLineDisplayMode()) {
			paddingLeft = 0;
		}
		// Fetches the settings again and fills events, so the list is usable right after
		// construction even before onCreate runs.
		initializeSettings();
		paddingRightForTitleAndDetailsWithBorderRadius = 0;
		if (widgetSettings.listitemBackgroundEnabled) {
			// Integer division keeps the inset small relative to the radius: a border radius of 12
			// gives 12 / 3 + 3 = 7 dp, a radius of 2 gives 0 + 3 = 3 dp.
			paddingRightForTitleAndDetailsWithBorderRadius = Utility.dpToPx(context, widgetSettings.listitemBorderRadius / 3 + 3);
		}
		paddingBottom = widgetSettings.getSpaceBetweenListitems();
		agendaDayId = widgetSettings.agendaDayAlignToLeft ? R.id.day2 : R.id.day;
		// The big day number style wins over the left/right alignment choice made on the line
		// before.
		agendaDayId = widgetSettings.isAgendaDayUseBigDayNumberStyle() ? R.id.day_string : agendaDayId;
		// A snapshot taken at construction; it changes later only through setHasActiveEventsToday.
		hasActiveEventsToday = widgetSettings.hasActiveEventsForToday();
	}

	/**
	 * Stores the flag on the event rather than on the row; setupBigDate reads
	 * AGENDA_DAY_DATE_VISIBLE back to decide whether the big day number and its background are
	 * shown.
	 */
	private void setDayNumberVisibility(final RemoteViews row, final Event event, final boolean visible) {
		event.setAdditionalInfo(Event.AdditionalInfo.AGENDA_DAY_DATE_VISIBLE, visible);
	}

	/**
	 * Packs everything the click receiver needs into one Bundle: event id, widget id and the
	 * original (unsplit) start and end times, plus a promotion flag when the id equals
	 * Constants.PROMOTION_EVENT_ID. Contact events add their lookup URI, task events a task flag
	 * and task id, and empty-day or no-events placeholders a flag marking the click as a request
	 * to add an event; the latter two also repeat the widget id under the add-event key.
	 */
	private void setEventItemExtras(Intent intent, Event event) {
		Bundle extras = new Bundle();
		extras.putInt("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_ID", event.getEventId());
		extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		extras.putLong("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_EVENT_START", event.getOriginalStartDateInMillis());
		extras.putLong("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_EVENT_END", event.getOriginalEndDateInMillis());
		extras.putBoolean("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.IS_PROMOTION_EVENT", Constants.PROMOTION_EVENT_ID == event.getEventId());

		if (event instanceof ContactsEvent) {
			ContactsEvent contactEvent = ((ContactsEvent) event);
			extras.putParcelable("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.CONTACT_LOOKUP_URI", contactEvent.getContactUri());
		}
		if (event instanceof TaskEvent) {
			extras.putBoolean("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.IS_TASK_EVENT", true);
			extras.putInt("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.ACTION_ADD_EVENT_CLICKED_WIDGET_ID", appWidgetId);
			extras.putString("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.TASK_EVENT_ID", ((TaskEvent) event).getTaskId());
		}
		if (event instanceof EmptyDayPlaceholderEvent || event instanceof NoEventsPlaceholderEvent) {
			extras.putBoolean("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_IS_EMPTY_DAY_PLACEHOLDER", true);
			extras.putInt("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.ACTION_ADD_EVENT_CLICKED_WIDGET_ID", appWidgetId);
		}

		intent.putExtras(extras);
	}



	/**
	 * Loads the contact's photo through MediaStore, which can throw for a missing or unreadable
	 * URI; setupContactsEvent catches that and falls back to a default icon. The bitmap is given
	 * rounded corners of 20 dp.
	 */
	private void setProfilePicture(RemoteViews row, ContactsEvent event) throws IOException {
		Uri profilePic = event.getProfilePicture();
		row.setImageViewBitmap(R.id.imageViewForRoundCalendarIndicator,
			Utility.getRoundedCornerBitmap(MediaStore.Images.Media.getBitmap(context.getContentResolver(), profilePic), Utility.dpToPx(context, 20)));
	}

	/**
	 * Only the big day number style shows the agenda_day block; other styles hide it entirely. A
	 * coloured dot or rectangle appears only for today with the background option on; otherwise a
	 * transparent shape of the same width keeps the column aligned. Example: a today row whose
	 * number is visible shows day_number on a coloured shape, while a row for another day uses
	 * colour 0 with displayTransparent and shows day_number_no_background instead.
	 */
	private void setupBigDate(RemoteViews row, Event event, Date date) {
		if (widgetSettings.isAgendaDayUseBigDayNumberStyle()) {
			boolean isToday = Utility.datesAreOnSameDay(date, new Date());
			row.setViewVisibility(R.id.agenda_day, View.VISIBLE);
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			// The flag is stored as an Object; converting through its string form yields true only
			// for a stored Boolean true, and the default false applies when setupPaddings never
			// set it.
			boolean visible = Boolean.valueOf(String.valueOf(event.getAdditionalInfo(Event.AdditionalInfo.AGENDA_DAY_DATE_VISIBLE, false)));

			boolean displayTransparent = !isToday || !visible || !widgetSettings.agendaDayUseBigDayNumberBackgroundShow;
			boolean show = isToday && widgetSettings.agendaDayUseBigDayNumberBackgroundShow;
			int color = widgetSettings.agendaDayUseBigDayNumberBackgroundColor;
			if (widgetSettings.agendaDayUseBigDayNumberBackgroundRoundShape) {
				ImageFactory factory = ImageFactory.getInstance();
				row.setImageViewBitmap(R.id.day_background, factory.getDotImage(context, widgetSettings.agendaDayUseBigDayNumberWidth,
					show?color:0, displayTransparent));
			}
			else {
				// The rectangle variant also clears the view's own background colour so only the
				// generated bitmap is drawn.
				row.setImageViewBitmap(R.id.day_background, ImageFactory.getInstance()
					.getRectangleImage(context, widgetSettings.agendaDayUseBigDayNumberWidth,
						show?color:0, displayTransparent));
				row.setInt(R.id.day_background, "setBackgroundColor", 0);
			}
			if (visible) {
				row.setViewVisibility(R.id.day_number, show ? View.VISIBLE : View.INVISIBLE);
				row.setViewVisibility(R.id.day_number_no_background, show ? View.INVISIBLE : View.VISIBLE);
				row.setViewVisibility(R.id.day_background, View.VISIBLE);
			}
			else {
				row.setViewVisibility(R.id.day_number, View.GONE);
				row.setViewVisibility(R.id.day_number_no_background, View.GONE);
				row.setViewVisibility(R.id.day_background, View.INVISIBLE);
			}
		}
		else {
			row.setViewVisibility(R.id.agenda_day, View.GONE);
		}
	}

	/**
	 * Chooses the round indicator image for birthdays and anniversaries in a chain: the contact
	 * photo, then a default cake or anniversary icon, then hiding the indicator if everything
	 * fails. Nothing is changed when profile pictures are switched off.
	 */
	private void setupContactsEvent(RemoteViews row, ContactsEvent event) {
		if (widgetSettings.noPictureAsProfilePicture()) {
			return;
		}
		row.setViewVisibility(R.id.imageViewForRoundCalendarIndicator, View.VISIBLE);
		Utility.clearIconColor(row, R.id.imageViewForRoundCalendarIndicator);

		boolean isAnniversary = event instanceof ContactsAnniversaryEvent;
		// Events moved in from another month carry their own anniversary flag instead of being an
		// anniversary subclass.
		if (event instanceof ContactsEventFromOtherMonth) {
			isAnniversary = ((ContactsEventFromOtherMonth) event).isAnniversary();
		}
		int anniversaryIcon = R.drawable.anniversary;
		try {
			if (widgetSettings.showProfilePicture()) {
				// Preview birthdays have no real contact, so a generic user picture stands in for
				// the photo.
				if (event instanceof ContactsBirthdayPreviewEvent) {
					useDefaultBirthdayPicture(row, event, R.drawable.user_picture);

				}
				else {
					setProfilePicture(row, event);
				}
			}
			else if (widgetSettings.canShowDefaultIconAsProfilePicture()) {
				useDefaultBirthdayPicture(row, event, isAnniversary ? R.drawable.anniversary : R.drawable.birthday_cake);
			}

		}
		catch (Exception e) {
			// fall back to the default icon
			if (widgetSettings.canShowDefaultIconAsProfilePicture()) {
				try {
					useDefaultBirthdayPicture(row, event, !isAnniversary ? R.drawable.birthday_cake : anniversaryIcon);
				}
				catch (Exception innerEx2) {
					// hide the indicator
					row.setViewVisibility(R.id.imageViewForRoundCalendarIndicator, View.INVISIBLE);
				}
			}
			else {
				row.setViewVisibility(R.id.imageViewForRoundCalendarIndicator, View.INVISIBLE);
			}
		}
	}

	/**
	 * Renders a vector drawable to a bitmap with 20 dp rounded corners, tints it with the title
	 * font colour that getTitle stored on the event (black if none was stored) and pads it 3 dp on
	 * each side; if rendering fails, the plain birthday cake resource is set whatever image was
	 * requested.
	 */
	private void useDefaultBirthdayPicture(RemoteViews row, ContactsEvent event, int image) {
		try {
			Bitmap bitmap = Utility.getRoundedCornerBitmap(Utility.getBitmapFromVectorDrawable(context, image), Utility.dpToPx(context, 20));
			row.setImageViewBitmap(R.id.imageViewForRoundCalendarIndicator, bitmap);
			Utility.setupIconColor(row, R.id.imageViewForRoundCalendarIndicator, (Integer) event.getAdditionalInfo(Event.AdditionalInfo.TITLE_FONT_COLOR, Color.BLACK));
			row.setViewPadding(R.id.imageViewForRoundCalendarIndicator, widgetSettings.threeDP,0,widgetSettings.threeDP,0);
		}
		catch (Exception ex2) {
			row.setImageViewResource(R.id.imageViewForRoundCalendarIndicator, R.drawable.birthday_cake);
			Utility.setupIconColor(row, R.id.imageViewForRoundCalendarIndicator, (Integer) event.getAdditionalInfo(Event.AdditionalInfo.TITLE_FONT_COLOR, Color.BLACK));
		}
	}

	/**
	 * Wires the row click. Inside a scrolling collection a fill-in intent is used, because
	 * collection items take their click intent from the template set on the list; in notification
	 * widgets or with scrolling disabled the row gets its own PendingIntent instead. Pro versions
	 * open the calendar entry directly for everything except tasks, while the others broadcast
	 * ACTION_ENTRY_CLICKED to CalendarWidgetProvider with the extras from setEventItemExtras.
	 */
	protected void addOpenCalendarItem(RemoteViews listitem, Event event) {
		if (isNotification() || widgetSettings.disableScrolling) {
			if (widgetSettings.isProVersion && !(event instanceof TaskEvent)) {
				// open Calendar app
				addOpenCalendarItemForNotificationWidget(listitem, event);
			} else {
				Intent ClickIntent;
				ClickIntent = new Intent(context.getApplicationContext(), CalendarWidgetProvider.class);
				setEventItemExtras(ClickIntent, event);

				ClickIntent.setAction("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.ACTION_ENTRY_CLICKED");
				// The current time and a running counter are added to the request code, so each row
				// gets its own PendingIntent and FLAG_UPDATE_CURRENT does not overwrite another
				// row's extras. The long time is truncated to int.
				PendingIntent clickPI = PendingIntent.getBroadcast(context.getApplicationContext(),
						appWidgetId + (int) (System.currentTimeMillis()) + clickRequestCounter++,
						ClickIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				// The click target follows the layout: with a list item background the background
				// element receives clicks, otherwise the transparent click_layer on top of the
				// row.
				if (widgetSettings.listitemBackgroundEnabled) {
					listitem.setOnClickPendingIntent(widgetSettings.getListItemBackgroundElement(), clickPI);
				}
				else {
					listitem.setOnClickPendingIntent(R.id.click_layer, clickPI);
				}
			}
		}
		else {
			Intent ClickIntent = new Intent();
			setEventItemExtras(ClickIntent, event);
			if (widgetSettings.listitemBackgroundEnabled) {
				listitem.setOnClickFillInIntent(widgetSettings.getListItemBackgroundElement(), ClickIntent);
				// Empty-day placeholders get their background made transparent in
				// setupListitemBackground, so the click layer is wired too so the row still
				// reacts.
				if (event instanceof EmptyDayPlaceholderEvent) {
					listitem.setOnClickFillInIntent(R.id.click_layer, ClickIntent);
				}
			}
			else {
				listitem.setOnClickFillInIntent(R.id.click_layer, ClickIntent);
			}
		}
	}

	/**
	 * Builds a PendingIntent that opens the event in an external app: ACTION_VIEW on the calendar
	 * provider's event URI, or on the contact URI for contact events, with begin and end times as
	 * calendar extras. Preview widget ids (at or below Constants.PREVIEW_WIDGET_ID_RANGE) get no
	 * click at all, and the promotion event opens PromotionActivity instead.
	 */
	protected void addOpenCalendarItemForNotificationWidget(RemoteViews listitem, Event event) {
		if (appWidgetId <= Constants.PREVIEW_WIDGET_ID_RANGE) {
			return;
		}

		if (event.getEventId() == Constants.PROMOTION_EVENT_ID) {
			openPromotionActivity(listitem);
			return;
		}
		Intent ClickIntent = new Intent(context, CalendarWidgetProvider.class).setAction("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.ACTION_ENTRY_CLICKED");

		Uri calUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event.getEventId());

		if (event instanceof ContactsEvent) {
			ContactsEvent contactEvent = ((ContactsEvent) event);
			calUri = contactEvent.getContactUri();
		}

		Intent intent = new Intent(Intent.ACTION_VIEW)
				.setData(calUri);
		intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getOriginalStartDateInMillis());
		intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getOriginalEndDateInMillis());
		if (event instanceof ContactsEvent) {
			ContactsEvent contactEvent = ((ContactsEvent) event);
			intent.putExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.CONTACT_LOOKUP_URI", contactEvent.getContactUri());
		}
		// Needed because the activity is started from a widget or notification context, which has
		// no task of its own.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The request code is the current time truncated to int, so rows built at different
		// moments get separate PendingIntents rather than overwriting each other's extras through
		// FLAG_UPDATE_CURRENT.
		PendingIntent clickPI = PendingIntent.getActivity(context, (int) (System.currentTimeMillis()),
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (widgetSettings.listitemBackgroundEnabled) {
			listitem.setOnClickPendingIntent(widgetSettings.getListItemBackgroundElement(), clickPI);
		}
		else {
			listitem.setOnClickPendingIntent(R.id.click_layer, clickPI);
		}
	}

	/**
	 * Builds the divider row shown before a week in agenda mode. The divider line is hidden above
	 * the first row; a week font size of 0 hides the caption but still caches the view on the
	 * event. The caption is the date range plus the event title in brackets (empty becomes "0"),
	 * and the week number is appended unless a full-size header already navigates by week.
	 * Example: week 10 with title "5" gives "<range> (5) | <weekNumber label> 10".
	 */
	protected RemoteViews buildAgendaWeekListitem(WeekDividerEvent event, int position) {
		RemoteViews listitem = new RemoteViews(context.getPackageName(), R.layout.listitem_week);
		if (getPreviewRemoteView() != null) {
			listitem = getPreviewRemoteView();
		}
		if (position == 0) {
			listitem.setInt(R.id.divider, "setVisibility", View.GONE);
		} else {
			listitem.setInt(R.id.divider, "setBackgroundColor", widgetSettings.separatorColor);
			listitem.setInt(R.id.divider, "setVisibility", View.VISIBLE);
		}

		if (widgetSettings.weekSettings.fontSize() == 0) {
			listitem.setInt(R.id.week_info, "setVisibility", View.GONE);
			event.setRemoteView(listitem);
			return listitem;
		}

		Calendar endOfWeek = Calendar.getInstance();
		endOfWeek.setTime(new Date());
		endOfWeek.add(Calendar.DATE, 7);

		String result = Utility.getDateRange(widgetSettings, event.getBegin(), event.getEnd(), false, true);
		String appendix = event.getTitle();
		if (appendix.length() <= 0) {
			appendix = "0";
		}
		result += " (" + appendix + ")";

		// The calendar is reset to the week's first day; setting the configured first weekday
		// before reading WEEK_OF_YEAR makes the week number follow that setting.
		endOfWeek.setTime(event.getBegin());
		endOfWeek.setFirstDayOfWeek(widgetSettings.firstDayOfWeek);
		int weekOfYear = endOfWeek.get(Calendar.WEEK_OF_YEAR);

		SpannableString span;
		if (!widgetSettings.isNavigatingInWeek() || widgetSettings.isSmallHeader() || widgetSettings.compactHeader || widgetSettings.isMonthCalendarShow()) {
			span = new SpannableString(result + " | " + widgetSettings.weekNumber + " " + weekOfYear);
		} else {
			span = new SpannableString(result);
		}
		widgetSettings.weekSettings.apply(span);
		// For bold week settings a sans-serif-light typeface span is laid over the text that
		// weekSettings.apply already styled.
		if (widgetSettings.weekSettings.bold()) {
			span.setSpan(new TypefaceSpan("sans-serif-light"), 0, span.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		listitem.setTextViewText(R.id.week_info, span);
		listitem.setInt(R.id.week_info, "setVisibility", View.VISIBLE);
		// A coloured week background replaces the separator line, so the line is removed whenever
		// the background is not transparent.
		if (widgetSettings.weekBackgroundColor != Color.TRANSPARENT) {
			listitem.setInt(R.id.divider, "setVisibility", View.GONE);
		}
		listitem.setInt(R.id.root, "setBackgroundColor", widgetSettings.weekBackgroundColor);

		event.setRemoteView(listitem);
		return listitem;
	}

	/**
	 * Inline agenda version of the week row: range and week number go into separate views, the
	 * number with a condensed typeface. A week font size of 0 hides the whole root, and an empty
	 * title is replaced by "0" on the event itself, so later rebuilds of the same event see "0".
	 */
	protected RemoteViews buildInlineAgendaWeekListitem(WeekDividerEvent event, int position) {
		RemoteViews listitem = new RemoteViews(context.getPackageName(), R.layout.listitem_week_inline);

		if (position == 0) {
			listitem.setInt(R.id.divider, "setVisibility", View.GONE);
		} else {
			listitem.setInt(R.id.divider, "setBackgroundColor", widgetSettings.separatorColor);
			listitem.setInt(R.id.divider, "setVisibility", View.VISIBLE);
		}

		if (widgetSettings.weekSettings.fontSize() == 0) {
			listitem.setInt(R.id.root, "setVisibility", View.GONE);
			event.setRemoteView(listitem);
			return listitem;
		}

		Calendar endOfWeek = Calendar.getInstance();
		endOfWeek.setTime(new Date());
		endOfWeek.add(Calendar.DATE, 7);

		String result = widgetSettings.simpleDateFormat.format(event.getBegin()) + " - " + widgetSettings.simpleDateFormat.format(event.getEnd());
    	if (event.getTitle().isEmpty()) {
    		event.setTitle("0");
		}
		result += " (" + event.getTitle() + ")";

		endOfWeek.setTime(event.getBegin());
		endOfWeek.setFirstDayOfWeek(widgetSettings.firstDayOfWeek);
		int weekOfYear = endOfWeek.get(Calendar.WEEK_OF_YEAR);

		SpannableString span = new SpannableString(result);
		SpannableString spanNumber = new SpannableString(widgetSettings.weekNumber + " " + weekOfYear);
		widgetSettings.weekSettings.apply(span);
		widgetSettings.weekSettings.apply(spanNumber);

		spanNumber.setSpan(new TypefaceSpan("sans-serif-condensed"), 0, spanNumber.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		listitem.setTextViewText(R.id.week_info, span);
		listitem.setTextViewText(R.id.week_number, spanNumber);
		listitem.setInt(R.id.root, "setBackgroundColor", widgetSettings.weekBackgroundColor);
		listitem.setInt(R.id.root, "setVisibility", View.VISIBLE);

		event.setRemoteView(listitem);
		return listitem;
	}

	/**
	 * Builds the row for an ordinary event; getViewAt sets titleId and agendaDayId before calling
	 * it and adds padding, background and position line afterwards.
	 */
	protected abstract RemoteViews buildView(int position, Event event);

	/**
	 * Picks the Builder that decides styling states for an event. Simple display mode wins over
	 * inline; otherwise the layout counts as agenda. The single-line option then selects between
	 * the single-line and multi-line builder classes, each starting on the AppointmentDetails
	 * property. Contacts outside simple mode and tasks in every mode wrap that builder; for
	 * example a task in inline mode without single lines gets BuilderTaskEvents around
	 * BuilderForDaily.
	 */
	protected Builder createBuilder(Event event) {
		Builder.LAYOUT_TYPE layoutType = Builder.LAYOUT_TYPE.AGENDA;
		if (widgetSettings.isSimpleDisplayMode()) {
			layoutType = Builder.LAYOUT_TYPE.SIMPLE;
		} else if (widgetSettings.isInlineAgendaDisplayMode()) {
			layoutType = Builder.LAYOUT_TYPE.INLINE;
		}
		BuilderDefault builder = null;
		if (widgetSettings.useSinglelineLayout) {
			if (layoutType == Builder.LAYOUT_TYPE.SIMPLE) {
				builder = new BuilderForSimpleSingleLine(widgetSettings).property(GeneralLayoutElements.AppointmentDetails);
			} else if (layoutType == Builder.LAYOUT_TYPE.AGENDA || layoutType == Builder.LAYOUT_TYPE.INLINE) {
				builder = new BuilderForSingleLine(widgetSettings).property(GeneralLayoutElements.AppointmentDetails);
			}
		} else {
			if (layoutType == Builder.LAYOUT_TYPE.SIMPLE) {
				builder = new BuilderSimple(widgetSettings).property(GeneralLayoutElements.AppointmentDetails);
			} else if (layoutType == Builder.LAYOUT_TYPE.AGENDA || layoutType == Builder.LAYOUT_TYPE.INLINE) {
				builder = new BuilderForDaily(widgetSettings).property(GeneralLayoutElements.AppointmentDetails);
			}
		}

		if (event instanceof ContactsEvent && layoutType != Builder.LAYOUT_TYPE.SIMPLE) {
			return new BuilderContactEvents(builder, context, widgetSettings, (ContactsEvent)event);
		}
		else if (event instanceof TaskEvent) {
			return new BuilderTaskEvents(builder, widgetSettings);
		}

		return builder;
	}

	/**
	 * Styles the countdown or remaining-time text by borrowing the detail style: it shrinks the
	 * font to 95%, switches to sans-serif-medium and caps the colour alpha at 160, applies these,
	 * then restores all three because the settings object is shared with the detail text. Example:
	 * size 14 becomes round(13.3) = 13 and an opaque colour gets alpha 160, while alpha 100 stays
	 * 100. The result is two leading spaces, the text and three trailing spaces in italics, or an
	 * empty span for empty input or when no detail style has been chosen yet.
	 */
	protected SpannableString getAdditionTimeInfoSpan(String info) {
		if (info.length() > 0 && lastUsedSettingsForDetailSpan != null) {
			info += spaces;
			int fontSize = lastUsedSettingsForDetailSpan.fontSizeUnscaled();
			lastUsedSettingsForDetailSpan.setFontSize((int) Math.round(fontSize * 0.95));
			SpannableString remainingTime = new SpannableString("  " + info);
			int fontColor = lastUsedSettingsForDetailSpan.fontColor();
			String typeface = lastUsedSettingsForDetailSpan.typeface();
			lastUsedSettingsForDetailSpan.setTypeface("sans-serif-medium");
			lastUsedSettingsForDetailSpan.setFontColor(Utility.applyAlphaOfSecondColor(fontColor, Color.argb(Math.min(Utility.getAlpha(fontColor), 160), 0, 0, 0)));
			lastUsedSettingsForDetailSpan.apply(remainingTime);
			lastUsedSettingsForDetailSpan.setFontSize(fontSize); // reset:
			lastUsedSettingsForDetailSpan.setFontColor(fontColor);
			lastUsedSettingsForDetailSpan.setTypeface(typeface);
			remainingTime.setSpan(new StyleSpan(Typeface.ITALIC), 0, remainingTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			return remainingTime;
		}
		return new SpannableString("");
	}

	/**
	 * Chooses which corners of the row background are rounded. When the list forms one undivided
	 * block (agenda, hidden widget background, no dividing, no extra day spacing) only the first
	 * row (with an invisible header or in simple mode) gets Top and the last row Bottom. Otherwise
	 * rows are grouped by day: Top opens a group, Bottom closes it and Normal is a lone row.
	 * Example: Monday events at positions 2, 3 and 4 followed by Tuesday at 5 give Top, NoRadius,
	 * Bottom.
	 */
	protected Utility.BackgroundType getBackgroundType(int position) {
		Utility.BackgroundType eventShape = Utility.BackgroundType.NoRadius;
		boolean agendaAndNoDivider = !widgetSettings.isInlineAgendaDisplayMode() && widgetSettings.listitemHideWidgetBackground
				&& !widgetSettings.listitemsDivide && !widgetSettings.increaseSpaceBetweenDifferentAgendaDays;

		if (agendaAndNoDivider) {
			if (position == 0 && (widgetSettings.invisibleHeader || widgetSettings.isSimpleDisplayMode())) {
				eventShape = Utility.BackgroundType.Top;
			} else if (position == widgetSettings.getEvents().length - 1) {
				eventShape = Utility.BackgroundType.Bottom;
			} else {
				eventShape = Utility.BackgroundType.NoRadius;
			}
		} else {
			boolean showRadiusTop = false;
			boolean showRadiusBottom = false;
			boolean eventBeforeOnSameDay = false;
			boolean isStartOfNewDay;

			if (position > 0) {
				// A row continues the previous group when both fall on the same day or when
				// setupPaddings marked it as sharing the previous day.
				if (Utility.eventsAreOnSameDay(events[position - 1], events[position]) ||
						(boolean) events[position].getAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, false)) {
					eventBeforeOnSameDay = true;
				}
			}

			boolean isAfterWeekDivider = position > 0 && events[position - 1] instanceof WeekDividerEvent;
			boolean isAfterDayCaption = position > 0 && events[position - 1] instanceof DayCaptionEvent;
			// A day caption with its own visible background counts as part of the group, so the
			// row after it does not reopen with top corners.
			if (widgetSettings.agendaDayCaptionBackgroundEnabled && !Utility.isTransparent(widgetSettings.listitemBackgroundColorAgendaDay)) {
				isAfterDayCaption = false;
			}

			// A caption with its own background in divided mode is drawn as a separate rounded
			// card.
			if (events[position] instanceof DayCaptionEvent && widgetSettings.agendaDayCaptionBackgroundEnabled && widgetSettings.listitemsDivide) {
				return Utility.BackgroundType.Normal;
			}

			if (position == 0 || isAfterDayCaption || isAfterWeekDivider || !eventBeforeOnSameDay) {
				showRadiusTop = true;
			}

			// The short-circuit on the last position keeps events[position + 1] from being read
			// past the end; a following non-calendar row such as a divider also closes the group.
			if (position == events.length - 1
				|| (!Utility.eventsAreOnSameDay(events[position + 1], events[position]) && !((boolean) events[position + 1].getAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, false)))
				|| !(events[position + 1] instanceof CalendarEvent)) {
				showRadiusBottom = true;
			}

			isStartOfNewDay = showRadiusBottom;

			// When the first row shares its background with the header, its top corners stay
			// square so it joins the header, and only its bottom is rounded when it ends its day.
			if (!widgetSettings.isInlineAgendaDisplayMode() && position == 0 && widgetSettings.headerAndTimelineShareSameBackground()) {
				if (isStartOfNewDay) {
					eventShape = Utility.BackgroundType.Bottom;
				} else {
					eventShape = Utility.BackgroundType.NoRadius;
				}
			} else {
				if (showRadiusTop && showRadiusBottom) {
					eventShape = Utility.BackgroundType.Normal;
				} else if (showRadiusTop) {
					eventShape = Utility.BackgroundType.Top;
				} else if (showRadiusBottom) {
					eventShape = Utility.BackgroundType.Bottom;
				}
			}
		}
		return eventShape;
	}

	public int getCount() {
		// Zero rows until events have been loaded.
		return (events == null) ? 0 : events.length;
	}

	/**
	 * Builds the styled detail text and sets the optional time view. The detail style is chosen by
	 * state in this order: now, today (completed or not), tomorrow, then completed, each used only
	 * when its "use default" flag is off, and completed only when completed events are shown;
	 * defaultDetailSettings covers every other case. It reloads the widget's current settings to
	 * read the layout flags while style switches come from the cached widgetSettings.
	 */
	protected SpannableString getDetailsSpan(RemoteViews listitem, Builder builder, Event event) {
		WidgetInstanceSettings current = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
		listitem.setViewPadding(R.id.details, 0, 0, current.useSinglelineLayout ? 0 : paddingRightForTitleAndDetailsWithBorderRadius, 0);
		lastUsedSettingsForDetailSpan = null;

		if (builder.isNow()) {
			if (!widgetSettings.detailsUseDefaultNow) {
				lastUsedSettingsForDetailSpan = SettingsManager.getInstance().loadSetting(current.getAllWidgetSettings(), builder.build(), GeneralLayoutElements.AppointmentDetails);
			}

		} else if (builder.isToday()) {
			if (builder.isCompleted()) {
				if (!widgetSettings.detailsUseDefaultCompleted && widgetSettings.isShowCompletedEvents()) {
					lastUsedSettingsForDetailSpan = SettingsManager.getInstance().loadSetting(current.getAllWidgetSettings(), builder.build(), GeneralLayoutElements.AppointmentDetails);
				}
			} else if (!widgetSettings.detailsUseDefaultToday) {
				lastUsedSettingsForDetailSpan = SettingsManager.getInstance().loadSetting(current.getAllWidgetSettings(), builder.build(), GeneralLayoutElements.AppointmentDetails);
			}
		}
		else if (builder.isTomorrow()) {
			if (!widgetSettings.detailsUseDefaultTomorrow) {
				lastUsedSettingsForDetailSpan = SettingsManager.getInstance().loadSetting(current.getAllWidgetSettings(), builder.build(), GeneralLayoutElements.AppointmentDetails);
			}
		}
		else if (builder.isCompleted() && builder.isCompleted()) {
			if (!widgetSettings.detailsUseDefaultCompleted && widgetSettings.isShowCompletedEvents()) {
				lastUsedSettingsForDetailSpan = SettingsManager.getInstance().loadSetting(current.getAllWidgetSettings(), builder.build(), GeneralLayoutElements.AppointmentDetails);
			}
		}
		if (lastUsedSettingsForDetailSpan == null) {
			lastUsedSettingsForDetailSpan = widgetSettings.defaultDetailSettings;
		}

        // Events without a badge that happen later or tomorrow get a status prefix: "all day" for
        // plain calendar events when the time is not shown on top, replaced by the builder's state
        // text for tomorrow. Example: a tomorrow event with details "Room 4" in a daily builder
        // becomes "<state>   •   Room 4".
        if (!builder.hasBadge(context, event) && (event.when().later() || event.when().tomorrow())) {
			SpannableString eventstatus = new SpannableString("");
			if (event.isAllDay() && !(event instanceof ContactsEvent) && !(event instanceof TaskEvent) && !current.timeShowOnTop) {
				eventstatus = new SpannableString(Utility.getAllDayText(context, appWidgetId));
			}
			if (event.when().tomorrow()) {
				eventstatus = new SpannableString(builder.buildEventState(context, event));
			}

			String addition = builder.buildEventDetails(context, event, widgetSettings.dateFormat, widgetSettings.timeFormat);
			SpannableString additionalText = new SpannableString("");
			// Simple single-line mode enters the join even with empty details, so the status can
			// stand there with a trailing bullet; otherwise empty details leave only the status.
			if (!addition.isEmpty() || current.isSimpleSingleDisplayMode()) {
				if (builder instanceof BuilderForDaily) {
					if (eventstatus.toString().isEmpty()) {
						additionalText = new SpannableString(addition);
					} else {
						additionalText = new SpannableString(eventstatus + "   " + '\u2022' + "   " + addition);
					}
				} else {
					if (eventstatus.toString().isEmpty()) {
						additionalText = new SpannableString(addition);
					} else {
						// Outside the daily builder, all-day events that happen later show their
						// details alone without the status prefix.
						if (event.isAllDay() && event.when().later()) {
							additionalText = new SpannableString(addition);
						} else {
							additionalText = new SpannableString(eventstatus
									+ "   " + '\u2022' + "   " + addition);
						}
					}
				}
			} else {
				additionalText = new SpannableString(eventstatus);
			}
			lastUsedSettingsForDetailSpan.apply(additionalText);
			// With the time shown on top, the time string goes into its own view in the same
			// detail style; otherwise that view is removed.
			if (current.timeShowOnTop) {
				listitem.setViewVisibility(R.id.time, View.VISIBLE);
				String time = builder.getTimeString(context, event);
				listitem.setTextViewText(R.id.time, lastUsedSettingsForDetailSpan.apply(new SpannableString(time)));
			} else {
				listitem.setViewVisibility(R.id.time, View.GONE);
			}
			return additionalText;
		} else {
			String addition = builder.buildEventDetails(context, event, widgetSettings.dateFormat, widgetSettings.timeFormat);
			SpannableString additionalText = new SpannableString(addition);
			lastUsedSettingsForDetailSpan.apply(additionalText);
			if (current.timeShowOnTop) {
				listitem.setViewVisibility(R.id.time, View.VISIBLE);
				String time = builder.getTimeString(context, event);
				listitem.setTextViewText(R.id.time, lastUsedSettingsForDetailSpan.apply(new SpannableString(time)));
			} else {
				listitem.setViewVisibility(R.id.time, View.GONE);
			}
			return additionalText;
		}
	}

	/**
	 * Returns the badge bitmap shown beside the title, or null when the builder has no badge for
	 * the event or the state text is empty. Running events and all-day events reuse the bitmap
	 * already stored on the event; otherwise the badge style comes from the default "now" or
	 * "soon" badge settings, or is loaded for BadgeNow or BadgeToday when the defaults are
	 * switched off. Only running events store the new bitmap on the event.
	 */
	protected Bitmap getEventStateBitmap(Builder builder, Event event) {

		if (!builder.hasBadge(context, event)) {
			return null;
		}

		if (builder.buildEventState(context, event).isEmpty()) {
			return null;
		}

		if (event.getBadge() != null && (event.isAllDay() || builder.isCurrentlyHappening())) {
			return event.getBadge();
		}
		boolean border = true;
		boolean showBadge = builder.isCurrentlyHappening() ? widgetSettings.badgeBordered : widgetSettings.badgeBorderedSoonUpcoming;
		SettingsManager.LayoutElementSettings badgeSettings = null;

		if (builder.isCurrentlyHappening()) {
			if (widgetSettings.detailsUseDefaultNow) {
				badgeSettings = widgetSettings.badgeCurrentEvent;
			}
			else {
				badgeSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.BadgeNow, builder.build(), GeneralLayoutElements.AppointmentDetails);
			}
		}
		else {
			if (widgetSettings.detailsUseDefaultToday) {
				badgeSettings = widgetSettings.badgeSoonEvent;
			}
			else {
				badgeSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.BadgeToday, builder.build(), GeneralLayoutElements.AppointmentDetails);
			}
		}

		// Colour -1 is Color.WHITE, giving white text on the calendar-coloured badge.
		if (builder.isCurrentlyHappening() && widgetSettings.badgeUseCalendarColor) {
			badgeSettings.setBackgroundColor(event.getSourceCalendarColor());
			badgeSettings.setFontColor(-1);
		}

		// A transparent badge background is always drawn with a border so the badge stays visible;
		// otherwise the configured border choice for running or upcoming badges applies.
		if (badgeSettings.backgroundColor() == 0) {
			border = true;
		}
		else {
			border = showBadge;
		}

		// Three spaces on each side of the state text give the badge horizontal padding inside the
		// rendered bitmap.
		String eventState = "   " + builder.buildEventState(context, event);
		eventState += "   ";

		Bitmap bitmap = Utility.createBorderedText(context, eventState, badgeSettings, border, widgetSettings.badgeBorderRadius);
		if (builder.isCurrentlyHappening()) {
			event.setBadge(bitmap);
		}
		return bitmap;
	}

	public Event[] getEvents() {
		return events;
	}

	/**
	 * Inline agenda single-line row. The progress container and remaining-time view are cleared
	 * first so a reused preview view starts clean. setupWhen must run before the details, progress
	 * and badge steps, which read the builder's flags; the builder is then switched to the Title
	 * property for getTitle, and the colour indicator runs last because it uses the title alpha
	 * recorded by getTitle.
	 */
	protected RemoteViews getInlineAgendaSingleLineLayout(Event event, Builder builder, int position) {
		RemoteViews listitem;
		if (event instanceof EmptyDayPlaceholderEvent) {
			listitem = new RemoteViews(context.getPackageName(), R.layout.listitem_inline_agenda_empty_day);
		} else {
			if (widgetSettings.listitemBackgroundEnabled) {
				listitem = new RemoteViews(context.getPackageName(), R.layout.listitem_inlineagenda_single_line_with_listbackground);
			} else {
				listitem = new RemoteViews(context.getPackageName(), R.layout.listitem_inlineagenda_single_line);
			}
		}
		if (getPreviewRemoteView() != null) {
			listitem = getPreviewRemoteView();
			if (getPreviewRemoteView().manuallyUpdated(this, event, position)) {
				return listitem;
			}
		}
		listitem.removeAllViews(R.id.progress);
		listitem.setInt(R.id.progress, "setVisibility", View.GONE);
		listitem.setInt(R.id.remaining_time, "setVisibility", View.GONE);

		EventHappen when = event.when();
		setupWhen(event, when, builder);
		setupEventDetails(listitem, builder, event, position, when);
		setupMultiline(listitem);
		setupProgressBar(listitem, builder, event);
		setupBadge(listitem, builder, event);

		builder.property(GeneralLayoutElements.Title);

		SpannableString title = getTitle(event, builder);
		RemoteViews view = listitem;
		view.setTextViewText(titleId, title);

		setupCalendarColorIndicator(listitem, event);
		return listitem;
	}

	public long getItemId(int position) {
		// The position doubles as the id, which hasStableIds reports as stable.
		return position;
	}

	public RemoteViews getLoadingView() {
		return null;
	}

	protected int getPaddingTop() {
		// Top padding used when a row opens a new agenda day.
		return widgetSettings.spaceBetweenDifferentAgendaDays;
	}

	public PreviewRemoteView getPreviewRemoteView() {
		return previewRemoteView;
	}

	/**
	 * Agenda single-line row, following the inline version with extra steps. The builder's
	 * completed flag comes from the event; setupPaddings runs early because it writes the same-day
	 * and first-element flags that later steps read. The first two rows get emphasised day text
	 * while today has active events, and the day text is built after the title so completed rows
	 * can take the title colour stored by getTitle.
	 */
	protected RemoteViews getSingleLineLayoutAgenda(Event event, Builder builder, int position) {
		RemoteViews listitem;
		if (event instanceof EmptyDayPlaceholderEvent) {
			listitem = new RemoteViews(context.getPackageName(), R.layout.listitem_agenda_empty_day);
		} else {
			if (widgetSettings.listitemBackgroundEnabled) {
				listitem = new RemoteViews(context.getPackageName(), R.layout.listitem_agenda_single_line_with_listbackground);
			} else {
				listitem = new RemoteViews(context.getPackageName(), R.layout.listitem_agenda_single_line);
			}
		}
		if (getPreviewRemoteView() != null) {
			listitem = getPreviewRemoteView();
			if (getPreviewRemoteView().manuallyUpdated(this, event, position)) {
				return listitem;
			}
		}
		listitem.removeAllViews(R.id.progress);
		listitem.setInt(R.id.progress, "setVisibility", View.GONE);
		listitem.setInt(R.id.remaining_time, "setVisibility", View.GONE);
		builder.isCompleted(event.isCompleted());
		setupPaddings(listitem, event, position);
		EventHappen when = event.when();
		boolean setupText = position <= 1 && widgetSettings.hasActiveEventsForToday();

		setupWhen(event, when, builder);
		setupMultiline(listitem);
		setupProgressBar(listitem, builder, event);

		setupEventDetails(listitem, builder, event, position, when);
		setupBadge(listitem, builder, event);

		builder.property(GeneralLayoutElements.Title);
		listitem.setTextViewText(titleId, getTitle(event, builder));
		setupAgendaDayText(listitem, event, when, setupText);
		setupCalendarColorIndicator(listitem, event);
		return listitem;
	}

	/**
	 * Chooses the title style: completed (only when completed events are shown and the completed
	 * style is not the default), then now, then today for incomplete events, then tomorrow,
	 * otherwise defaultTitleSettings. The matching "use calendar colour" switch replaces the
	 * style's font colour with the source calendar colour. The chosen colour is stored on the
	 * event as TITLE_FONT_COLOR and its alpha in currentListElementFontColorAlpha for the later
	 * colour steps.
	 */
	protected SpannableString getTitle(Event event, Builder builder) {
		WidgetInstanceSettings current = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
		SpannableString title = new SpannableString(event.getTitle());
		SettingsManager.LayoutElementSettings eventSettings = widgetSettings.defaultTitleSettings;
		boolean useCalendarColorAsTitleColor = widgetSettings.titleUseCalendarColor;

		if (builder.isCompleted() && !widgetSettings.titleUseDefaultCompleted && widgetSettings.isShowCompletedEvents()) {
			eventSettings = SettingsManager.getInstance().loadSetting(current.getAllWidgetSettings(), builder.build(), GeneralLayoutElements.Title);
			useCalendarColorAsTitleColor = widgetSettings.titleUseCalendarColorCompleted;
		} else if (builder.isNow()) {
			if (!widgetSettings.titleUseDefaultNow) {
				eventSettings = SettingsManager.getInstance().loadSetting(current.getAllWidgetSettings(), builder.build(), GeneralLayoutElements.Title);
				useCalendarColorAsTitleColor = widgetSettings.titleUseCalendarColorNow;
			}
		} else if (builder.isToday()) {
			if (!builder.isCompleted() && !widgetSettings.titleUseDefaultToday) {
				eventSettings = SettingsManager.getInstance().loadSetting(current.getAllWidgetSettings(), builder.build(), GeneralLayoutElements.Title);
				useCalendarColorAsTitleColor = widgetSettings.titleUseCalendarColorToday;
			}
		} else {
			if (builder.isTomorrow()) {
				if (!widgetSettings.titleUseDefaultTomorrow) {
					eventSettings = SettingsManager.getInstance().loadSetting(current.getAllWidgetSettings(), builder.build(), GeneralLayoutElements.Title);
					useCalendarColorAsTitleColor = widgetSettings.titleUseCalendarColorTomorrow;
				}
			}
		}
		if (useCalendarColorAsTitleColor) {
			int fontColor = event.getSourceCalendarColor();
			eventSettings.setFontColor(fontColor);
		}
		eventSettings.apply(title);
		boolean isEmptyDay = event instanceof EmptyDayPlaceholderEvent;
		// Empty-day rows use 90% of the scaled size: scaling 1.5 and size 14 give round(21) = 21,
		// then round(18.9) = 19.
		if (isEmptyDay) {
			int fontSize = Math.round(
					Math.round(current.scaling * (eventSettings.fontSizeUnscaled())) * 0.9f
			);
			eventSettings.applyFontSize(title, fontSize);
		}
		event.setAdditionalInfo(Event.AdditionalInfo.TITLE_FONT_COLOR, eventSettings.fontColor());

		// The hint is made transparent instead of removed, so the empty row keeps its height.
		if (isEmptyDay && widgetSettings.hideNoEventsHint) {
			title.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}

		currentListElementFontColorAlpha = Utility.getAlpha(eventSettings.fontColor());

		return title;
	}

	/**
	 * Entry point for each row. Positions past the end yield an empty layout and second-item
	 * placeholders an invisible one. isEventToday is set before loadFromCache because the cache
	 * decision depends on it, and a cached view only has its position line redrawn. New views pass
	 * through buildView and then padding, background shape, position line and background, in that
	 * order, because setupListitemBackground reads the shape and position-line flags these steps
	 * store on the event.
	 */
	public RemoteViews getViewAt(int position) {
		if (events == null || position >= events.length) {
			return new RemoteViews(context.getPackageName(), R.layout.listitem_empty);
		}
        Event event = events[position];

		if (event instanceof SecondItemPlaceholderEvent) {
			return new RemoteViews(context.getPackageName(), R.layout.listitem_not_visible_just_placeholder);
		}
		isEventToday = Utility.eventIsToday(event, new Date());
		RemoteViews listitem = loadFromCache(event);
		if (listitem != null) {
			setupPositionLine(listitem, position);

			return listitem;
		}
		if (event instanceof PromotionEvent) {
			return setupPromotionView(event);
		} else if (event instanceof ChangelogEvent) {
			return setupChangelogView(event);
		} else {
			agendaDayId = widgetSettings.agendaDayAlignToLeft ? R.id.day2 : R.id.day;
			agendaDayId = widgetSettings.isAgendaDayUseBigDayNumberStyle() ? R.id.day_string : agendaDayId;
			if (widgetSettings.timeShowOnTop && !(event instanceof EmptyDayPlaceholderEvent)) {
				titleId = R.id.titleWithoutPadding;
				titleIdunused = R.id.title;
			} else {
				titleId = R.id.title;
				titleIdunused = R.id.titleWithoutPadding;
			}
			listitem = buildView(position, event);
			if (event instanceof TaskEvent) {
                // Tasks have no source calendar or time, so those views are removed from the built
                // row.
                listitem.setViewVisibility(R.id.source_calendar_color, View.GONE);
                listitem.setViewVisibility(R.id.time, View.GONE);
            }
			listitem.setViewVisibility(titleIdunused, View.GONE);
			listitem.setViewVisibility(titleId, View.VISIBLE);
			setupPadding(listitem, event);
			// The shape is stored on the event rather than applied here; setupListitemBackground
			// reads it back under BACKGROUND_SHAPE.
			if (widgetSettings.hasShapedBackgroundDays()) {
				Utility.BackgroundType shape;
				shape = getBackgroundType(position);

				event.setAdditionalInfo(Event.AdditionalInfo.BACKGROUND_SHAPE, shape);
			}
            setupPositionLine(listitem, position);

            setupListitemBackground(listitem, event);
			if (event instanceof ContactsEvent) {
				setupContactsEvent(listitem, (ContactsEvent) event);
			}
			// The finished view is cached on the event, and loadFromCache returns it for later
			// requests.
			if (event != null) {
				event.setRemoteView(listitem);
			}
		}
		return listitem;
	}

	public int getViewTypeCount() {
		return 10;
	}

	public WidgetInstanceSettings getWidgetSettings() {
		return widgetSettings;
	}

	/**
	 * Builds the "no events" row, styled with the widget's title settings loaded from
	 * SettingsManager, and wires its click through addOpenCalendarItem so the placeholder extras
	 * apply.
	 */
	protected RemoteViews handleEmptyList(Event event) {
		SettingsManager.LayoutElementSettings eventSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.Title);
		SpannableString title = new SpannableString(context.getString(R.string.general_no_events));
		eventSettings.apply(title);
		RemoteViews listitem = new RemoteViews(context.getPackageName(), R.layout.listitem_simple_no_events);
		listitem.setTextViewText(R.id.no_events_textview, title);
		addOpenCalendarItem(listitem, event);

		return listitem;
	}

	public boolean hasStableIds() {
		return true;
	}

	public void init() {
		loadEvents();
	}

	/**
	 * Takes the current settings object for this widget and its events; onDataSetChanged calls
	 * this so a replaced settings object is picked up.
	 */
	protected void initializeSettings() {
		widgetSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
		events = widgetSettings.getEvents();
	}

	public boolean isHasActiveEventsToday() {
		return hasActiveEventsToday;
	}

	public boolean isNotification() {
		return isNotification;
	}

	public void loadEvents() {
		// Copies the event array from the cached settings object without fetching the settings
		// again.
		events = widgetSettings.getEvents();
	}

	/**
	 * Returns the view cached on the event, or null to force a rebuild. Timed events of today are
	 * always rebuilt because their state, countdown and progress change over time; all-day events
	 * and events on other days reuse their view.
	 */
	public RemoteViews loadFromCache(Event event) {
		if (event == null) {
			return null;
		}
		if (isEventToday && !event.isAllDay()) {
			return null;
		}
		return event.getRemoteView();
	}

	public void onCreate() {
		loadEvents();
	}

	public void onDataSetChanged() {
		// Refreshing settings before reloading makes the new event array come from the latest
		// settings object.
		initializeSettings();
		onCreate();
	}

	public void onDestroy() {

	}

	/**
	 * Opens PromotionActivity with the flag that offers hiding the promotion; the request code is
	 * the current time in seconds truncated to int.
	 */
	protected void openPromotionActivity(RemoteViews listitem) {
		Intent intent = new Intent(context, PromotionActivity.class);
		intent.putExtra(PromotionActivity.HIDE_PROMO_EVENT_AVAILABLE, true);
		listitem.setOnClickPendingIntent(R.id.click_layer,
				PendingIntent.getActivity(context,
						(int) (System.currentTimeMillis() / 1000),
						intent, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	public void setHasActiveEventsToday(boolean hasActiveEventsToday) {
		this.hasActiveEventsToday = hasActiveEventsToday;
	}

	public void setNotification(boolean notification) {
		isNotification = notification;
	}

	protected void setOpenCalendar(final RemoteViews row, final Event event) {
		// Default click target is the agenda day column.
		setOpenCalendar(row, event, R.id.agenda_day_click_layer);
	}

	protected void setOpenCalendar(final RemoteViews row, final Event event, int layer) {
		if (appWidgetId <= Constants.PREVIEW_WIDGET_ID_RANGE) {
			return;
		}
		if (isNotification()) {

			Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
			builder.appendPath("time");
			ContentUris.appendId(builder, event.getBegin().getTime());
			Intent intent = new Intent(Intent.ACTION_VIEW)
					.setData(builder.build());
			row.setOnClickPendingIntent(layer,
					PendingIntent.getActivity(context,
							(int) (System.currentTimeMillis() / 1000),
							intent, PendingIntent.FLAG_UPDATE_CURRENT));
		} else {
			Bundle extras = new Bundle();
			extras.putLong("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_START_IN_MILLIS", event.getBegin().getTime());
			// Make it possible to distinguish the individual on-click
			// action of a given item
			Intent fillInIntent = new Intent();
			fillInIntent.putExtras(extras);
			row.setOnClickFillInIntent(layer, fillInIntent);
		}
	}

	public void setPreviewRemoteView(PreviewRemoteView previewRemoteView) {
		this.previewRemoteView = previewRemoteView;
	}

	/**
	 * Fills remaining_time with a day countdown, a "tomorrow" label, the remaining time of a
	 * running event or an "in …" countdown for a soon-starting event. Day countdowns apply to
	 * later and tomorrow events outside the inline agenda; remaining time only in single-line
	 * layouts; the soon countdown for single-line layouts or for soon events without a badge. It
	 * needs the detail style chosen by getDetailsSpan, so setupEventDetails calls it after that
	 * method.
	 */
	protected void setupAdditionalTimeInformation(RemoteViews listitem, Event event, EventHappen when, int position, SpannableString text) {
		listitem.setInt(R.id.remaining_time, "setVisibility", View.INVISIBLE);
		listitem.setTextViewText(R.id.remaining_time, "");
		boolean visible = true;
		String result = "";
		if (widgetSettings.isShowDayCountdown() && (when.later() || when.tomorrow()) && !widgetSettings.isInlineAgendaDisplayMode()) {

			if (when.tomorrow()) {
				// show tomorrow instead of the day count
				result = context.getString(R.string.general_tomorrow_short);

			} else {
				result = Utility.getDayCountString(context, event);
			}
			// The countdown text is still built when it should be hidden; visibility only decides
			// whether it is shown.
			visible = setupDayCounterVisibility(event, when, position);

		} else {
			if (when.now()) {
				if (widgetSettings.useSinglelineLayout) {
					// time remaining
					if (!widgetSettings.hideRemainingTimeCount) {
						result = setupRemainingTime(listitem, event, when);
					}
				}
			} else if (when.today() && !when.now()) {
				// show countdown for single line layouts or for soon events without badge
				if (!widgetSettings.isHideTimeCountForSoonUpcomingEvents()) {
					if (widgetSettings.useSinglelineLayout ||
							(!widgetSettings.useBadgeSoonUpcoming && Utility.eventIsSoon(event))) {
						result = setupTimeCount(listitem, event, when);
					}
				}
			}
		}

		// Right-aligned details share remaining_time with the countdown, so both are joined there;
		// a hidden countdown contributes an empty span.
		if (widgetSettings.detailsRightAligned) {

			SpannableString info;
			if (visible) {
				info = getAdditionTimeInfoSpan(result);
			} else {
				info = getAdditionTimeInfoSpan("");
			}
			setupDetails(listitem, text, info);
		} else if (!result.isEmpty()) {
			listitem.setTextViewText(R.id.remaining_time, getAdditionTimeInfoSpan(result));
			listitem.setInt(R.id.remaining_time, "setVisibility", visible ? View.VISIBLE : View.INVISIBLE);
		} else {
			// With nothing to show, an invisible "d" in the detail style is set; an INVISIBLE view
			// still takes layout space, so remaining_time keeps the height of one detail line.
			SpannableString dummyText = new SpannableString("d");
			lastUsedSettingsForDetailSpan.apply(dummyText);
			listitem.setTextViewText(R.id.remaining_time, dummyText);

		}
	}

	/**
	 * Writes the date text produced by setupDate into the view chosen by agendaDayId.
	 */
	public void setupAgendaDayText(RemoteViews row, Event event, EventHappen when, boolean setupText) {
		SpannableString span = setupDate(row, event, when, setupText);
		row.setTextViewText(agendaDayId, span);
	}

	protected void setupBadge(RemoteViews listitem, Builder builder, Event event) {
		// A null bitmap clears the image and removes the view so it takes no space.
		Bitmap bitmap = getEventStateBitmap(builder, event);
		listitem.setImageViewBitmap(R.id.imageViewForBadge, bitmap);
		if (bitmap == null) {
			listitem.setInt(R.id.imageViewForBadge, "setVisibility", View.GONE);
		} else {
			listitem.setInt(R.id.imageViewForBadge, "setVisibility", View.VISIBLE);
		}
	}

	/**
	 * Sets up the calendar colour marker as either a line or a round dot. Side padding starts at 2
	 * × fiveDP + oneDP and is reduced by one and a half dp for the big indicator (with integer
	 * division on oneDP / 2). It is then scaled by 2 - scale, where scale is the title font size
	 * divided by 13, capped at 2: size 13 keeps the padding, size 26 removes it. Contacts showing
	 * a photo get no padding so the picture fills the slot.
	 */
	public void setupCalendarColorIndicator(RemoteViews listitem, Event event) {
		int paddingRight = widgetSettings.fiveDP * 2 + widgetSettings.oneDP;
		if (widgetSettings.showCalendarColorBigIndicator) {
			paddingRight -= widgetSettings.oneDP + widgetSettings.oneDP / 2;
		}
		float scale = Math.min(2f, (widgetSettings.defaultTitleSettings.fontSize() / 13f));

		float scaling;

		if (widgetSettings.scaling > 1) {
			scaling = 2 - scale;
		} else {
			scaling = 1 - scale + 1;
		}
		if (event instanceof ContactsEvent) {
			if (widgetSettings.noPictureAsProfilePicture() || !((ContactsEvent) event).hasProfilePicture()) {
				// Multiplying an int by a float in a compound assignment truncates the result back
				// to int.
				paddingRight *= scaling;
			} else {
				paddingRight = 0;
			}
		} else {
			paddingRight *= scaling;
		}
		listitem.setViewPadding(R.id.imageViewForRoundCalendarIndicator, paddingRight, 0, paddingRight, 0);
		// Clears any photo left from a contact row before the colour marker is drawn.
		listitem.setImageViewBitmap(R.id.imageViewForRoundCalendarIndicator, null);

		if (widgetSettings.showCalendarColor) {
			if (widgetSettings.isCalendarColorLineVisible()) {
				listitem.setInt(R.id.source_calendar_color, "setBackgroundColor", Color.TRANSPARENT);
				// The marker takes the calendar colour with the title's alpha, so it dims together
				// with completed or faded titles.
				Utility.setBackgroundColor(listitem, R.id.source_calendar_color_image,
						Utility.applyAlphaOfSecondColor(event.getSourceCalendarColor(),
								Color.argb(currentListElementFontColorAlpha, 0, 0, 0)), widgetSettings.showCalendarColorUseRoundEdges ? 5 : 0, false);
				listitem.setInt(R.id.source_calendar_color, "setVisibility", View.VISIBLE);
				listitem.setInt(R.id.imageViewForRoundCalendarIndicator, "setVisibility", View.GONE);
			} else {
				Utility.clearIconColor(listitem, R.id.imageViewForRoundCalendarIndicator);
				listitem.setImageViewResource(R.id.imageViewForRoundCalendarIndicator, R.drawable.circle);
				Utility.setupIconColor(listitem, R.id.imageViewForRoundCalendarIndicator,
						Utility.applyAlphaOfSecondColor(event.getSourceCalendarColor(), Color.argb(currentListElementFontColorAlpha, 0, 0, 0)));

				listitem.setInt(R.id.imageViewForRoundCalendarIndicator, "setVisibility", View.VISIBLE);
				listitem.setInt(R.id.source_calendar_color, "setVisibility", View.GONE);
			}
		} else {
			listitem.setInt(R.id.source_calendar_color, "setVisibility", View.GONE);
			listitem.setInt(R.id.imageViewForRoundCalendarIndicator, "setVisibility", View.GONE);
		}
	}

	/**
	 * Builds the changelog row: "new version" plus the app version without its last dot segment
	 * (for example "2.5.1" becomes "2.5"), the app name as detail and a grey "what's new" label.
	 * The event title must parse as an int, because it is used as the broadcast request code. Both
	 * the label and the click layer get a fill-in intent and a PendingIntent carrying the same
	 * entry-clicked extras.
	 */
	protected RemoteViews setupChangelogView(Event event) {
		RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.listitem_changelog);
		String version = context.getString(R.string.general_new_version);
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String versionName = pInfo.versionName;
			int modIdx = versionName.lastIndexOf(".");
			versionName = versionName.substring(0, modIdx);
			version += " " + versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		String appName = context.getString(R.string.app_name);
		SpannableString title = new SpannableString(version);
		SpannableString detail = new SpannableString(appName);

		SpannableString hideSpace = new SpannableString(context.getString(R.string.general_whats_new));
		widgetSettings.defaultTitleSettings.apply(hideSpace);
		widgetSettings.defaultTitleSettings.applyFontColor(hideSpace, Color.rgb(150, 150, 150));
		hideSpace.setSpan(new StyleSpan(Typeface.BOLD), 0, hideSpace.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		row.setTextViewText(R.id.hide, hideSpace);
		widgetSettings.defaultTitleSettings.apply(title);
		widgetSettings.defaultDetailSettings.apply(detail);
		widgetSettings.defaultTitleSettings.applyFontColor(title, Color.rgb(0, 0, 0));
		widgetSettings.defaultDetailSettings.applyFontColor(detail, Color.rgb(150, 150, 150));

		title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		widgetSettings.defaultTitleSettings.applyFontSize(title, 14);
		row.setTextViewText(R.id.title, title);

		detail.setSpan(new StyleSpan(Typeface.BOLD), 0, detail.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		row.setTextViewText(R.id.details, detail);

		Intent ClickIntent;

		ClickIntent = new Intent(context.getApplicationContext(), CalendarWidgetProvider.class);
		Bundle extras = new Bundle();
		extras.putInt("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_ID", event.getEventId());
		extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		extras.putLong("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_EVENT_START", event.getOriginalStartDateInMillis());
		extras.putLong("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_EVENT_END", event.getOriginalEndDateInMillis());
		ClickIntent.putExtras(extras);
		ClickIntent.setAction("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.ACTION_ENTRY_CLICKED");
		row.setOnClickFillInIntent(R.id.hide, ClickIntent);
		row.setOnClickFillInIntent(R.id.click_layer, ClickIntent);
		Integer id = Integer.valueOf(event.getTitle());
		PendingIntent clickPI = PendingIntent.getBroadcast(context.getApplicationContext(), id, ClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		row.setOnClickPendingIntent(R.id.hide, clickPI);
		row.setOnClickPendingIntent(R.id.click_layer, clickPI);

		return row;
	}

	/**
	 * Builds the agenda day text and prepares the big day number views. A day column width of 0
	 * hides the column and returns empty text. Today's rows show "today" or the date and are
	 * coloured as today; tomorrow shows "tomorrow" unless the day countdown already says so.
	 * Multi-day events can show their whole range. The method also records whether today's section
	 * is showing, which setupPaddings of the next row reads.
	 */
	public SpannableString setupDate(RemoteViews row, Event event, EventHappen when, boolean setupTodayText) {
		if (widgetSettings.day_info_absolute_width == 0) {
			row.setViewVisibility(R.id.agenda_day, View.GONE);
			return new SpannableString("");
		}
		SpannableString dateSpan = new SpannableString("");
		Date date = event.getBegin();
		// The other-month format is used only outside navigation and when the big day style shows
		// months, for events whose month differs from the current one.
		boolean isOtherMonth = widgetSettings.isNavigating() ? false
				: widgetSettings.agendaDayUseBigDayShowMonth && !Utility.sameMonth(event.getBegin(), new Date());
		// While navigating without a selected day, the today label is allowed only for events
		// beginning today or tomorrow; otherwise it is always allowed.
		boolean today = widgetSettings.isNavigating() && !widgetSettings.hasSelectedDay()
				? Utility.datesAreOnSameDay(event.getBegin(), new Date()) ||
				Utility.datesAreOnSameDay(event.getBegin(), new Date(new Date().getTime() + TimeUnit.DAYS.toMillis(1)))
				: true;
		boolean bold = false;
		boolean highlightToday = false;

		if (Utility.eventIsToday(when)) {
			if (widgetSettings.showTodayTomorrowInsteadOfDate && today) {
				highlightToday = true;
				bold = true;
				String text = context.getString(R.string.general_today_short);
				dateSpan = new SpannableString(text);
			} else {
				// In a month calendar showing today's month, the current date is formatted instead
				// of the event's begin date, which can lie earlier for events that started before
				// today.
				if (!widgetSettings.isMonthCalendarInTodaysMonth()) {
					String text = isOtherMonth ? widgetSettings.dateFormatForDayOtherMonth.format(event.getBegin()) : widgetSettings.dateFormatForDay.format(event.getBegin());
					dateSpan = new SpannableString(text);
					date = event.getBegin();
				} else {
					String text = isOtherMonth ? widgetSettings.dateFormatForDayOtherMonth.format(new Date()) : widgetSettings.dateFormatForDay.format(new Date());
					dateSpan = new SpannableString(text);
					date = new Date();
				}
			}

			// The first rows with active events today (setupTodayText) and bold date settings both
			// make today's date bold.
			if (setupTodayText || widgetSettings.dateInformationInDayModeSettings.bold()) {
				bold = true;
			}
			highlightToday = true;
			eventsOfTodaySectionIsDisplayed = true;
		} else {
			if (when == EventHappen.Tomorrow) {
				if (widgetSettings.showTodayTomorrowInsteadOfDate && !widgetSettings.isShowDayCountdown()) {
					String text = context.getString(R.string.general_tomorrow_short);
					dateSpan = new SpannableString(text);
				} else {
					String text = isOtherMonth ? widgetSettings.dateFormatForDayOtherMonth.format(event.getBeginForSort()) : widgetSettings.dateFormatForDay.format(event.getBeginForSort());
					dateSpan = new SpannableString(text);
				}
				date = event.getBeginForSort();
				eventsOfTodaySectionIsDisplayed = false;
			} else {
				String text = isOtherMonth ? widgetSettings.dateFormatForDayOtherMonth.format(event.getBegin()) : widgetSettings.dateFormatForDay.format(event.getBegin());
				dateSpan = new SpannableString(text);
				eventsOfTodaySectionIsDisplayed = false;
			}
		}
		SpannableString spanNumber = new SpannableString("");

		// The big day number is taken from the same date that the text was built from.
		if (widgetSettings.isAgendaDayUseBigDayNumberStyle()) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			String dayOfMonth = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
			spanNumber = new SpannableString(dayOfMonth);
		}
		if (widgetSettings.agendaDayShowRangeOfEvent && !widgetSettings.splitMultiDayEvents) {
			if ((boolean) event.getAdditionalInfo(Event.AdditionalInfo.IS_MULTIDAY_EVENT, false)) {
				String text = Utility.getDateRange(widgetSettings, event.getBegin(), event.getEnd());
				dateSpan = new SpannableString(text);
			}
		}

		if (widgetSettings.agendaDayUppercase) {
			String text = dateSpan.toString().toUpperCase(); // only uppercase for display
			dateSpan = new SpannableString(text);
		}
		widgetSettings.dateInformationInDayModeSettings.apply(dateSpan);
		SpannableString dayNumberSpan = widgetSettings.dateInformationInDayModeSettings.applyFontColor(spanNumber, widgetSettings.dateInformationInDayModeSettings.fontColor());

		if (widgetSettings.agendaDayUppercase) {
			dateSpan.setSpan(new TypefaceSpan("sans-serif-light"), 0, dateSpan.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		if (bold) {
			dateSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, dateSpan.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		if (highlightToday) {
			dateSpan = widgetSettings.dateInformationInDayModeSettings.applyFontColor(dateSpan, widgetSettings.dateInformationInDayModeSettingsTodayDayColor);
			dayNumberSpan = widgetSettings.dateInformationInDayModeSettings.applyFontColor(dayNumberSpan, widgetSettings.dateInformationInDayModeSettingsTodayDayColor);
		}

		// Completed rows outside the big number style take the title colour recorded by getTitle,
		// so getTitle must have run for that colour to match; without it the default is black.
		if (!widgetSettings.isAgendaDayUseBigDayNumberStyle() && !widgetSettings.titleUseDefaultCompleted && when == EventHappen.Completed) {
			if (widgetSettings.agendaDayRepeatAgendaDate || !setupTodayText) {
				dateSpan = widgetSettings.dateInformationInDayModeSettings.applyFontColor(dateSpan, (Integer) event.getAdditionalInfo(Event.AdditionalInfo.TITLE_FONT_COLOR, Color.BLACK));
			}
		}

		if (widgetSettings.isAgendaDayUseBigDayNumberStyle()) {
			if (highlightToday) {
				// In the big style, today's number gets its own text colour, replacing the today
				// colour applied just before.
				dayNumberSpan = widgetSettings.dateInformationInDayModeSettings.applyFontColor(dayNumberSpan, widgetSettings.agendaDayUseBigDayTextColor);
			}
			widgetSettings.dateInformationInDayModeSettings.applyFontSize(dayNumberSpan, widgetSettings.agendaDayUseBigDayTextSize);
			row.setTextViewText(R.id.day_number, dayNumberSpan);
			row.setTextViewText(R.id.day_number_no_background, dayNumberSpan);
		}
		// Runs last because it reads the AGENDA_DAY_DATE_VISIBLE flag written during
		// setupPaddings.
		setupBigDate(row, event, date);
		return dateSpan;
	}

	/**
	 * Decides whether the day countdown is shown. Navigation without a selected day always shows
	 * it, as does the first row. Inline modes show it only right after a day caption. Agenda shows
	 * it on the first row of a day or right after a week divider. Simple modes show it for later
	 * events whose day differs from the previous calendar event. The repeat option then forces it
	 * on unless a day is selected.
	 */
	protected boolean setupDayCounterVisibility(Event event, EventHappen when, int position) {
		boolean isVisible = true;
		if (widgetSettings.isNavigating() && !widgetSettings.hasSelectedDay()) {
			return isVisible;
		}
		if (position == 0) {
			isVisible = true;
		} else if (widgetSettings.isInlineAgendaSingleLineDisplayMode() || widgetSettings.isInlineAgendaDisplayMode()) {
			if (position > 0) {
				boolean previousElementIsDayCaption = events[position - 1] instanceof DayCaptionEvent;
				isVisible = previousElementIsDayCaption;
			} else {
				isVisible = false;
			}
		} else if (!widgetSettings.isSimpleSingleDisplayMode() && !widgetSettings.isSimpleDisplayMode()) {
			isVisible = !(boolean) event.getAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, false) ||
					(boolean) event.getAdditionalInfo(Event.AdditionalInfo.PREVIOUS_IS_DIVIDER, false);
		} else {
			if (when.later() && position > 0) {
				if (events[position - 1] instanceof CalendarEvent) {
					isVisible = !Utility.datesAreOnSameDay(event.getBeginForSort(), events[position - 1].getBeginForSort());
				} else {
					isVisible = true;
				}
			} else {
				isVisible = false;
			}
		}

		if (widgetSettings.repeatDayCounter() && !widgetSettings.hasSelectedDay()) {
			isVisible = true;
		}

		return isVisible;
	}

	protected void setupDetails(RemoteViews listitem, SpannableString details, SpannableString info) {
		// The info span comes first, so a countdown precedes the details in the right-aligned
		// view.
		if (info.length() == 0) {
			listitem.setTextViewText(R.id.remaining_time, TextUtils.concat(details));
		} else {
			listitem.setTextViewText(R.id.remaining_time, TextUtils.concat(info, details));
		}
		listitem.setInt(R.id.remaining_time, "setVisibility", View.VISIBLE);
	}

	/**
	 * Refreshes only the details of an existing row, using a fresh builder so no state from an
	 * earlier event remains.
	 */
	public void setupDetails(RemoteViews listitem, Event event, int position) {
		Builder builder = createBuilder(event);
		setupWhen(event, event.when(), builder);
		builder.property(GeneralLayoutElements.AppointmentDetails);

		setupEventDetails(listitem, builder, event, position, event.when());
	}

	/**
	 * Builds the detail text, then the time info that reuses its style, then decides where the
	 * details show. The details view is removed when the details are right-aligned (they go into
	 * remaining_time) or empty. In multi-line layouts a badge with text pushes the details right
	 * by paddingForBadge.
	 */
	public void setupEventDetails(RemoteViews row, Builder builder, Event event, int position, EventHappen when) {
		SpannableString detailsText = getDetailsSpan(row, builder, event);

		setupAdditionalTimeInformation(row, event, when, position, detailsText);
		if (!widgetSettings.detailsRightAligned && detailsText.length() != 0) {
			row.setInt(R.id.details, "setVisibility", View.VISIBLE);
			row.setTextViewText(R.id.details, detailsText);
		} else {
			row.setInt(R.id.details, "setVisibility", View.GONE);
		}
		int paddingForBadge = 0;
		if (builder.hasBadge(context, event)) {
			if (!builder.buildEventState(context, event).isEmpty() && !widgetSettings.useSinglelineLayout) {
				paddingForBadge = widgetSettings.paddingForBadge;
			}
		}
		row.setViewPadding(R.id.details, paddingForBadge, 0, widgetSettings.useSinglelineLayout ? 0 : paddingRightForTitleAndDetailsWithBorderRadius, 0);
	}

	protected void setupListitemBackground(RemoteViews listitem, Event event) {
		// Both background layers and both position backgrounds are reset first, so the early
		// returns below leave a plain row.
		listitem.setInt(R.id.item_background, "setVisibility", View.GONE);
		listitem.setInt(R.id.item_background2, "setVisibility", View.GONE);
		Utility.setBackgroundColor(listitem, R.id.positionBackground, Color.TRANSPARENT, 0);
		Utility.setBackgroundColor(listitem, R.id.positionBackgroundTop, Color.TRANSPARENT, 0);

		if (!widgetSettings.listitemBackgroundEnabled) {
			return;
		}
		if (event instanceof DayCaptionEvent && !widgetSettings.agendaDayCaptionBackgroundEnabled) {
			return;
		}
		listitem.setInt(widgetSettings.getListItemBackgroundElement(), "setVisibility", View.VISIBLE);
		int color = Color.TRANSPARENT;
		int radius = widgetSettings.listitemBorderRadius;

		// Clamps the radius to the range defined by Constants.LISTITEM_MIN_BORDER_RADIUS and
		// LISTITEM_MAX_BORDER_RADIUS.
		if (radius < Constants.LISTITEM_MIN_BORDER_RADIUS) {
			radius = Constants.LISTITEM_MIN_BORDER_RADIUS;
		}
		if (radius > Constants.LISTITEM_MAX_BORDER_RADIUS) {
			radius = Constants.LISTITEM_MAX_BORDER_RADIUS;
		}
		if (event instanceof EmptyDayPlaceholderEvent) {
			Utility.setBackgroundColor(listitem, widgetSettings.getListItemBackgroundElement(), Color.TRANSPARENT, radius);
			return;
		}
		// backgroundType1 shapes the position background, backgroundType2 the item background
		Utility.BackgroundType backgroundType1 = Utility.BackgroundType.Normal;
		Utility.BackgroundType backgroundType2 = Utility.BackgroundType.Normal;

		if (event.getAdditionalInfo(Event.AdditionalInfo.BACKGROUND_SHAPE, null) != null) {
			backgroundType1 = (Utility.BackgroundType) event.getAdditionalInfo(Event.AdditionalInfo.BACKGROUND_SHAPE, null);
			backgroundType2 = backgroundType1;
			if (event.getAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, null) != null) {
				if ((event.getAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, null) == EventPositionLine.Above && backgroundType1 == Utility.BackgroundType.Top) ||
					(event.getAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, null) == EventPositionLine.Below && backgroundType1 == Utility.BackgroundType.Bottom)) {
					backgroundType2 = Utility.BackgroundType.NoRadius;
				} else if (event.getAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, null) == EventPositionLine.Below && backgroundType1 == Utility.BackgroundType.Top) {
					backgroundType2 = backgroundType1;
					backgroundType1 = Utility.BackgroundType.NoRadius;
				} else if (backgroundType1 == Utility.BackgroundType.Normal) {
					if (event.getAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, null) == EventPositionLine.Above) {
						backgroundType1 = Utility.BackgroundType.Top;
						backgroundType2 = Utility.BackgroundType.Bottom;
					} else if (event.getAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, null) == EventPositionLine.Below) {
						backgroundType1 = Utility.BackgroundType.Bottom;
						backgroundType2 = Utility.BackgroundType.Top;
					}
				}
			}
		}

		if (event instanceof DayCaptionEvent) {
			color = widgetSettings.listitemBackgroundColorAgendaDay;
			Utility.setBackgroundColor(listitem, widgetSettings.getListItemBackgroundElement(), color, radius, false, backgroundType2);
		} else if (isEventToday) {
			if (event.when().now()) {
				if (widgetSettings.listitemBackgroundColorCurrentUseSourceCalendarColor) {
					color = Utility.applyAlphaOfSecondColor(event.getSourceCalendarColor(), widgetSettings.listitemBackgroundColorCurrent);
					Utility.setBackgroundColor(listitem, widgetSettings.getListItemBackgroundElement(), color, radius, true, backgroundType2);
				} else {
					color = widgetSettings.listitemBackgroundColorCurrent;
					Utility.setBackgroundColor(listitem, widgetSettings.getListItemBackgroundElement(), color, radius, true, backgroundType2);
				}
			} else {
				// Completed events today get their background alpha scaled by the title alpha: a
				// title alpha of 128 and a today background alpha of 200 give round(128 × 200 /
				// 255) = 100.
				int finalAlpha = 0xFF;
				if (event.isCompleted()) {

					int eventAlpha = Utility.getAlpha(widgetSettings.listitemBackgroundColorToday);
					float factor = eventAlpha / 255f;
					finalAlpha = Math.round(currentListElementFontColorAlpha * factor);
				}
				if (widgetSettings.listitemBackgroundColorTodayUseSourceCalendarColor) {
					color = Utility.applyAlphaOfSecondColor(event.getSourceCalendarColor(), event.isCompleted() ? Color.argb(finalAlpha, 1, 1, 1) : widgetSettings.listitemBackgroundColorToday);
				} else {
					color = Utility.applyAlphaOfSecondColor(widgetSettings.listitemBackgroundColorToday, event.isCompleted() ? Color.argb(finalAlpha, 1, 1, 1) : widgetSettings.listitemBackgroundColorToday);
				}
				Utility.setBackgroundColor(listitem, widgetSettings.getListItemBackgroundElement(), color, radius, true, backgroundType2);
			}
		} else {
			if (widgetSettings.listitemBackgroundColorUseSourceCalendarColor) {
				color = Utility.applyAlphaOfSecondColor(event.getSourceCalendarColor(), widgetSettings.listitemBackgroundColor);
			} else {
				color = widgetSettings.listitemBackgroundColor;
			}
			Utility.setBackgroundColor(listitem, widgetSettings.getListItemBackgroundElement(), color, radius, true, backgroundType2);
		}
		// In divided mode the position backgrounds stay transparent, so only the item card shows
		// colour.
		if (widgetSettings.listitemBackgroundEnabled && widgetSettings.listitemsDivide) {
			color = Color.TRANSPARENT;
		}

		Utility.setBackgroundColor(listitem, R.id.positionBackground, color, radius, false, backgroundType1);
		Utility.setBackgroundColor(listitem, R.id.positionBackgroundTop, color, radius, false, backgroundType1);
	}

	protected void setupMultiline(RemoteViews listitem) {
		// 99 lines acts as "no limit"; otherwise the text is cut to one line.
		listitem.setInt(titleId, "setMaxLines", widgetSettings.multilineTitle ? 99 : 1);
		listitem.setInt(R.id.details, "setMaxLines", widgetSettings.multilineDetails ? 99 : 1);
	}

	/**
	 * Resets the wrapper paddings and then applies the configured text inset. With a list item
	 * background, half the item height goes above and below the text, for example a height of 16
	 * gives 8 on each side; captions with their own background use the caption height instead.
	 */
	protected void setupPadding(RemoteViews listitem, Event event) {
		listitem.setViewPadding(R.id.padding_wrapper, 0, 0, 0, 0);
		listitem.setViewPadding(R.id.padding_wrapper2, 0, 0, 0, 0);
		listitem.setViewPadding(R.id.additional_info_wrapper, 0, 0, widgetSettings.widget_padding_right, 0);

		if (widgetSettings.listitemBackgroundEnabled) {
			int height = widgetSettings.listitemHeight / 2;
			if (event instanceof DayCaptionEvent && widgetSettings.agendaDayCaptionBackgroundEnabled) {
				height = widgetSettings.listitemInlineAgendaDayHeight / 2;
			}

			listitem.setViewPadding(widgetSettings.getPaddingWrapperElement(), widgetSettings.textPaddingLeft, height, 0, height);
		} else {
			listitem.setViewPadding(R.id.padding_wrapper, widgetSettings.textPaddingLeft, 0, 0, 0);
		}
		// Captions without a background get a fixed 4 dp inset instead of the text inset.
		if (event instanceof DayCaptionEvent && !widgetSettings.agendaDayCaptionBackgroundEnabled) {
			listitem.setViewPadding(R.id.padding_wrapper, widgetSettings.fourDP, 0, 0, 0);
		}

	}

	/**
	 * Computes the flags that tie a row to its predecessor, sizes the day column and sets the row
	 * padding. Same-day rows hide the day text with INVISIBLE, so the column keeps its width, and
	 * get smaller top padding; rows starting a new day show it with the new-day spacing. Later
	 * checks override earlier ones: the first element gets extra top padding, and repeated dates,
	 * multi-day ranges and a zero column width change visibility last. It ends by wiring the day
	 * column's click.
	 */
	public void setupPaddings(RemoteViews row, Event event, int position) {
		int paddingBottom = widgetSettings.getSpaceBetweenListitems();
		row.setInt(R.id.day, "setVisibility", View.GONE);
		row.setInt(R.id.day2, "setVisibility", View.GONE);
		event.setAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, false);
		if (position > 0) {
			// While today's section is showing, events whose start lies on or before the last
			// moment of today are grouped with the previous row, so multi-day events that began
			// earlier stay in today's group; otherwise the two start dates must share a calendar
			// day.
			if (!widgetSettings.splitMultiDayEvents && (eventsOfTodaySectionIsDisplayed || Utility.eventIsToday(events[position - 1].when()))) {
				long nuw = Utility.getTodayDateWithLastPossibleTime().getTime();
				if (event != null && events[position - 1] != null) {
					boolean isBeforeToday = event.getBeginForSort().getTime() <= nuw && events[position - 1].getBeginForSort().getTime() <= nuw;
					event.setAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, isBeforeToday);
				}
			} else {
				if (event != null && events[position - 1] != null) {
					boolean equalsPrevious = Utility.datesAreOnSameDay(event.getBeginForSort(), events[position - 1].getBeginForSort());
					event.setAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, equalsPrevious);
				}
			}
		}
		event.setAdditionalInfo(Event.AdditionalInfo.PREVIOUS_IS_DIVIDER, false);
		if (position > 0) {
			boolean isPreviousDivider = events[position - 1] instanceof WeekDividerEvent;
			event.setAdditionalInfo(Event.AdditionalInfo.PREVIOUS_IS_DIVIDER, isPreviousDivider);
		}
		event.setAdditionalInfo(Event.AdditionalInfo.IS_FIRST_ELEMENT, false);
		// The first calendar event never counts as repeating a day, whatever the comparison gave.
		if (position == 0 && event instanceof CalendarEvent) {
			event.setAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, false);
			event.setAdditionalInfo(Event.AdditionalInfo.IS_FIRST_ELEMENT, true);
		}

		if (getWidgetSettings().isAgendaDayUseBigDayNumberStyle()) {
			row.setInt(R.id.day_width, "setMinWidth", widgetSettings.day_info_absolute_width);
			row.setInt(R.id.day_width, "setMaxWidth", widgetSettings.day_info_absolute_width);
		} else {
			row.setInt(agendaDayId, "setMinWidth", widgetSettings.day_info_absolute_width);
			row.setInt(agendaDayId, "setMaxWidth", widgetSettings.day_info_absolute_width);
		}

		row.setViewPadding(agendaDayId, widgetSettings.agendaDayPaddingLeft, widgetSettings.agendaDayPaddingTop, widgetSettings.agendaDayPaddingRight, widgetSettings.agendaDayPaddingBottom);
		if ((boolean) event.getAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, false)
				&& !(boolean) (event.getAdditionalInfo(Event.AdditionalInfo.PREVIOUS_IS_DIVIDER, false))
				&& !(event instanceof EmptyDayPlaceholderEvent)) {
			row.setInt(agendaDayId, "setVisibility", View.INVISIBLE);
			setDayNumberVisibility(row, event, false);
			// Inside this branch the increase-space flag is already true, so the top padding after
			// a row with the line below is one dp.
			if (widgetSettings.listitemsIncreaseSpaceBetweenListitems && widgetSettings.listitemBackgroundEnabled && widgetSettings.listitemsDivide && widgetSettings.eventPositionEnabled && position > 0 &&
					events[position - 1].getAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, null) != null && events[position - 1].getAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, null) == EventPositionLine.Below) {
				row.setViewPadding(R.id.root, paddingLeft, widgetSettings.listitemsIncreaseSpaceBetweenListitems ? widgetSettings.oneDP : widgetSettings.twoDP, 0, paddingBottom);
			} else {
				row.setViewPadding(R.id.root, paddingLeft, paddingBottom, 0, paddingBottom);
			}
		} else {
			row.setInt(agendaDayId, "setVisibility", View.VISIBLE);
			setDayNumberVisibility(row, event, true);
			if (!(boolean) event.getAdditionalInfo(Event.AdditionalInfo.PREVIOUS_IS_DIVIDER, false)) {
				row.setViewPadding(R.id.root, paddingLeft, getPaddingTop(), 0, paddingBottom);
			} else {
			    // correct distance when a week divider is between and agendaday is shown
				row.setViewPadding(R.id.root, paddingLeft, paddingBottom, 0, paddingBottom);
			}
			// Without extra day spacing, or in simple mode, new-day rows use the same padding as
			// same-day rows.
			if (!widgetSettings.increaseSpaceBetweenDifferentAgendaDays || widgetSettings.isSimpleDisplayMode()) {
				row.setViewPadding(R.id.root, paddingLeft, paddingBottom, 0, paddingBottom);
			}
			if ((boolean) event.getAdditionalInfo(Event.AdditionalInfo.IS_FIRST_ELEMENT, false)) {
				// The first element gets double spacing with list backgrounds, or the fixed 5 dp
				// top padding otherwise.
				int topPadding = widgetSettings.listitemBackgroundEnabled ? paddingBottom * 2 : paddingTopFirstElement;
				row.setViewPadding(R.id.root, paddingLeft, topPadding, 0, paddingBottom);
			}
		}
		if (widgetSettings.agendaDayRepeatAgendaDate) {
			row.setInt(agendaDayId, "setVisibility", View.VISIBLE);
			setDayNumberVisibility(row, event, true);
		}
		if (widgetSettings.agendaDayShowRangeOfEvent) {
		    if (!widgetSettings.splitMultiDayEvents) {
				boolean isMultilayEvent = (boolean) event.getAdditionalInfo(Event.AdditionalInfo.IS_MULTIDAY_EVENT, false);

				// While today's section is showing, the row right after a multi-day event also
				// shows its date.
				boolean isFirstDayOfMultiDayEvent = isMultilayEvent;
				if (!isMultilayEvent && position > 0 && eventsOfTodaySectionIsDisplayed) {
					isFirstDayOfMultiDayEvent = (boolean) this.events[position - 1].getAdditionalInfo(Event.AdditionalInfo.IS_MULTIDAY_EVENT, false);
				}

				if (isFirstDayOfMultiDayEvent) {
					row.setInt(agendaDayId, "setVisibility", View.VISIBLE);
					setDayNumberVisibility(row, event, true);
				}
			}
		}
		if (widgetSettings.day_info_absolute_width == 0) {
			row.setInt(agendaDayId, "setVisibility", View.GONE);
			setDayNumberVisibility(row, event, false);
		}
		setOpenCalendar(row, event);
	}

	/**
	 * Draws the dot-and-line marker for the current moment, either above the first upcoming event
	 * of today or below the last running or completed one. Both markers are hidden first, and the
	 * row's EVENT_POSITION_VISIBLE flag is set so setupListitemBackground and the next row's
	 * setupPaddings can adjust. Only calendar events of the day being shown qualify; later,
	 * tomorrow and optionally running events are skipped. Example: completed at 0, running at 1
	 * and later at 2 put the line below position 1.
	 */
	public void setupPositionLine(RemoteViews listitem, int position) {
		listitem.setViewVisibility(R.id.positionTop, View.GONE);
		listitem.setViewVisibility(R.id.positionBottom, View.GONE);
		if (!widgetSettings.eventPositionEnabled) {
			return;
		}
		if (widgetSettings.isNavigating() && (!widgetSettings.hasSelectedDay() || !Utility.datesAreOnSameDay(new Date(), widgetSettings.getSelectedDay()))) {
			if (!Utility.datesAreOnSameDay(new Date(), events[position].getBeginForSort())) {
				return;
			}
		}
		if (!(events[position] instanceof CalendarEvent)) {
		    // this position is only for calendar events
			return;
		}

		EventHappen when = events[position].when();
		if (when == EventHappen.Later || when == EventHappen.Tomorrow) {
		    // line is only drawn for current events
			return;
		}
		if (when == EventHappen.Now && widgetSettings.eventPositionHideOnRunningEvents) {
		    // hidden for running events if configured
			return;
		}

		// A missing or non-calendar next row counts as Later, so the line below is drawn after the
		// last event.
		EventHappen whenNext = EventHappen.Later;
		if (position + 1 < events.length) {
			// find next event and check if it is today
			whenNext = events[position + 1].when();
			if (!(events[position + 1] instanceof CalendarEvent)) {
				whenNext = EventHappen.Later;
			}
		}
		if (position == 0) {
			listitem.setViewVisibility(R.id.positionBottom, View.GONE);
		}
		events[position].setAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, EventPositionLine.None);
		boolean drawEventPositionAbove = false;
		boolean drawEventPositionBelow = false;
		int aboveLineAllowed = 1;
		// the line above is only drawn for the first event of today
		aboveLineAllowed = (position == 0 || ((position == 1) && !(events[0] instanceof CalendarEvent)))
				|| (widgetSettings.isNavigating() && !widgetSettings.hasSelectedDay() && (when == EventHappen.Today && !(boolean) events[position].getAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, false))) ? 1 : 0;
		int color = widgetSettings.eventPositionColor;
		int alpha = widgetSettings.eventPositionColorAlpha;

		// Without active events today, the marker takes the title's alpha so it fades with the
		// other rows.
		if (!widgetSettings.hasActiveEventsForToday()) {
			if (events[position].getAdditionalInfo(Event.AdditionalInfo.TITLE_FONT_COLOR, null) != null) {
				alpha = Utility.getAlpha((Integer) events[position].getAdditionalInfo(Event.AdditionalInfo.TITLE_FONT_COLOR, null));
			}
		}

		int paddingTopTimeline = 0;
		int paddingBottomTimeline = 0;
		if (aboveLineAllowed != 0 && when == EventHappen.Today) {
			// line above
			drawEventPositionAbove = true;
			events[position].setAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, drawEventPositionAbove ? EventPositionLine.Above : EventPositionLine.None);
			listitem.setViewVisibility(R.id.positionTop, View.VISIBLE);
			listitem.setInt(R.id.dotTop, "setColorFilter", color);
			listitem.setInt(R.id.dotTop, "setAlpha", alpha);
			listitem.setInt(R.id.lineTop, "setColorFilter", color);
			listitem.setInt(R.id.lineTop, "setAlpha", alpha);
			paddingTopTimeline = widgetSettings.threeDP;
		} else if ((when == EventHappen.Now || when == EventHappen.Completed) && (whenNext != EventHappen.Now && whenNext != EventHappen.Completed)) {
			// line below
			events[position].setAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, EventPositionLine.Below);
			listitem.setViewVisibility(R.id.positionBottom, View.VISIBLE);
			listitem.setInt(R.id.dot, "setColorFilter", color);
			listitem.setInt(R.id.dot, "setAlpha", alpha);
			listitem.setInt(R.id.line, "setColorFilter", color);
			listitem.setInt(R.id.line, "setAlpha", alpha);
			if (whenNext == EventHappen.Tomorrow || whenNext == EventHappen.Later) {
				drawEventPositionBelow = true;
				paddingBottomTimeline = widgetSettings.threeDP;
			}
		}
		// Notification widgets get 5 dp on each side, and shaped day backgrounds add half the text
		// inset.
		int paddingLeftRightForNFW = widgetSettings.isNotificationWidget() ? widgetSettings.fiveDP : 0;

		if (widgetSettings.hasShapedBackgroundDays()) {
			paddingLeftRightForNFW += widgetSettings.textPaddingLeft / 2;
		}

		if (widgetSettings.hasShapedBackgroundDays()) {
			if (drawEventPositionAbove || drawEventPositionBelow) {
				// correct corner space for shaped background
				if (drawEventPositionAbove) {
					paddingTopTimeline += Math.round(widgetSettings.listitemBorderRadius * 1.2f);
				} else if (drawEventPositionBelow) {
					paddingBottomTimeline += Math.round(widgetSettings.listitemBorderRadius * 1.2f);
				}
			}
		}

		int leftPaddingForFullwidthAgenda = 0;
		if (widgetSettings.isInlineAgendaDisplayMode()) {
			leftPaddingForFullwidthAgenda = widgetSettings.fourDP;
		}
		if (widgetSettings.hasShapedBackgroundDays()) {
			leftPaddingForFullwidthAgenda += widgetSettings.textPaddingLeft;
		}
		// Full-width agenda backgrounds start the marker after the day column.
		if (widgetSettings.isAgendaDisplayMode() && !widgetSettings.isInlineAgendaDisplayMode() && !widgetSettings.listitemBackgroundEventOnly) {
			leftPaddingForFullwidthAgenda = widgetSettings.day_info_absolute_width;
		}

		// reset the left margin, it is only set for event only background in agenda mode
		listitem.setViewPadding(R.id.elementForLeftMargin, 0, 0, 0, 0);
		listitem.setViewPadding(R.id.elementForLeftMarginTop, 0, 0, 0, 0);

		if (widgetSettings.listitemBackgroundEnabled && widgetSettings.listitemsDivide && !widgetSettings.listitemBackgroundEventOnly) {
			// background is displayed with divide function
			listitem.setViewPadding(R.id.positionContent, 0, widgetSettings.listitemsIncreaseSpaceBetweenListitems ? widgetSettings.threeDP : widgetSettings.oneDP, paddingLeftRightForNFW + widgetSettings.twoDP / 4, 0);
			listitem.setViewPadding(R.id.positionContentTop, 0, 0, paddingLeftRightForNFW + widgetSettings.twoDP / 4, widgetSettings.twoDP / 2);
		} else {

			if (widgetSettings.listitemBackgroundEnabled && !widgetSettings.listitemBackgroundEventOnly) {
				paddingLeftRightForNFW = widgetSettings.threeDP + widgetSettings.fourDP;
			}
			listitem.setViewPadding(R.id.positionContent, leftPaddingForFullwidthAgenda, widgetSettings.listitemsIncreaseSpaceBetweenListitems ? widgetSettings.threeDP : widgetSettings.twoDP, paddingLeftRightForNFW + widgetSettings.twoDP, paddingBottomTimeline);
			listitem.setViewPadding(R.id.positionContentTop, leftPaddingForFullwidthAgenda, paddingTopTimeline, paddingLeftRightForNFW + widgetSettings.twoDP, widgetSettings.threeDP);

			if (widgetSettings.isAgendaDisplayMode() && !widgetSettings.isInlineAgendaDisplayMode() && widgetSettings.listitemBackgroundEventOnly) {
				// shift dot/line event position for 'Event only background' and Agenda mode
				listitem.setViewPadding(R.id.elementForLeftMargin, widgetSettings.day_info_absolute_width, 0, 0, 0);
				listitem.setViewPadding(R.id.elementForLeftMarginTop, widgetSettings.day_info_absolute_width, 0, 0, 0);
			}
		}
	}

	/**
	 * Adds a progress bar for running events when enabled, for timed events and for multi-day
	 * all-day events. The bar layout comes from Utility from the elapsed fraction; the done part
	 * takes the calendar colour or the progress font colour and the open part the progress
	 * background colour. Callers clear the progress container first, so bars do not stack on a
	 * reused view.
	 */
	public void setupProgressBar(RemoteViews listitem, Builder builder, Event event) {

		if (widgetSettings.progressbarEnable && builder.isCurrentlyHappening()) {
			if (!event.isAllDay() || (boolean) event.getAdditionalInfo
					(Event.AdditionalInfo.IS_MULTIDAY_EVENT, false)) {

				listitem.setInt(R.id.progress, "setVisibility", View.VISIBLE);

				int progress = Utility.getProgress(event);
				RemoteViews progressBar = Utility.getProgressLayout(context, progress);
				if (getPreviewRemoteView() != null) {
					progressBar = getPreviewRemoteView();
				}
				// A single transparent space in both label views gives them height without visible
				// text.
				SpannableString spaces = new SpannableString(" ");
				widgetSettings.transparentText.apply(spaces, false);
				progressBar.setTextViewText(R.id.progress_text, spaces);
				progressBar.setTextViewText(R.id.progress_text2, spaces);
				int calendarColor = event.getSourceCalendarColor();

				Utility.setupIconColor(progressBar, R.id.done_background, Integer.valueOf(R.drawable.rad_left100), widgetSettings.progressbarUseCalendarColor ?
						calendarColor : widgetSettings.progressbarSettings.fontColor());
				Utility.setupIconColor(progressBar, R.id.open_background, Integer.valueOf(R.drawable.rad_right100), widgetSettings.progressbarSettings.backgroundColor());

				listitem.addView(R.id.progress, progressBar);
			}
		}
	}

	/**
	 * Builds the promotion row: app name as title, the promotion text as detail and a grey label
	 * taken uppercase from the first entry of the profile-picture option list. Both the label and
	 * click layer carry fill-in and broadcast intents with the promotion flag set to true.
	 */
	protected RemoteViews setupPromotionView(Event event) {
		RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.listitem_promotion);
		final String title = context.getString(R.string.app_name);
		final String detail = context.getString(R.string.promotion_event_title2);
		SpannableString titleS = new SpannableString(title);
		SpannableString detailS = new SpannableString(detail);

		SpannableString showAllCalendars = new SpannableString(context.getResources().getStringArray(R.array.preference_show_profile_pictures)[0].toUpperCase());
		widgetSettings.defaultTitleSettings.apply(showAllCalendars);
		widgetSettings.defaultTitleSettings.applyFontColor(showAllCalendars, Color.rgb(150, 150, 150));

		row.setTextViewText(R.id.hide, showAllCalendars);
		widgetSettings.defaultTitleSettings.apply(titleS);
		widgetSettings.defaultDetailSettings.apply(detailS);
		widgetSettings.defaultTitleSettings.applyFontColor(titleS, Color.rgb(0, 0, 0));
		widgetSettings.defaultDetailSettings.applyFontColor(detailS, Color.rgb(150, 150, 150));

		row.setTextViewText(R.id.title, titleS);

		row.setTextViewText(R.id.details, detailS);

		Intent ClickIntent;

		ClickIntent = new Intent(context.getApplicationContext(), CalendarWidgetProvider.class);
		Bundle extras = new Bundle();
		extras.putInt("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_ID", event.getEventId());
		extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		extras.putLong("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_EVENT_START", event.getOriginalStartDateInMillis());
		extras.putLong("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_EVENT_END", event.getOriginalEndDateInMillis());
		extras.putBoolean("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.IS_PROMOTION_EVENT", true);
		ClickIntent.putExtras(extras);
		ClickIntent.setAction("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.ACTION_ENTRY_CLICKED");
		row.setOnClickFillInIntent(R.id.hide, ClickIntent);
		row.setOnClickFillInIntent(R.id.click_layer, ClickIntent);
		// pending intents are identified using the request code
		final Integer id = (int) event.getBegin().getTime() % 100000;
		final Integer eventId = id + event.getTitle().length();
		PendingIntent clickPI = PendingIntent.getBroadcast(context.getApplicationContext(),
				eventId + (int) System.currentTimeMillis(),
				ClickIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		row.setOnClickPendingIntent(R.id.hide, clickPI);
		row.setOnClickPendingIntent(R.id.click_layer, clickPI);
		return row;
	}

	/**
	 * Remaining time for timed running events: the milliseconds from now until the end are made
	 * readable and inserted into the short remaining-time string; all-day or non-running events
	 * give an empty string.
	 */
	protected String setupRemainingTime(RemoteViews listitem, Event event, EventHappen when) {
		if (!event.isAllDay()) {
			if (when.now()) {

				String readableTime = Utility.millisToNextEvent(context,
						Utility.getDateDiff(new Date(), event.getEnd(), TimeUnit.MILLISECONDS, true), true, true);

				return context.getString(R.string.remaining_time_short, readableTime);
			}
		}
		return "";
	}

	/**
	 * "in …" countdown for timed events of today that start within the soon threshold plus 10
	 * seconds. Example: with a 30-minute threshold, an event 20 minutes away gives "<in> <readable
	 * 20 minutes>", while one 40 minutes away gives an empty string.
	 */
	protected String setupTimeCount(RemoteViews listitem, Event event, EventHappen when) {
		if (!event.isAllDay() && when.today()) {
			long diff = Utility.getDateDiff(new Date(), event.getBeginForSort(), TimeUnit.MILLISECONDS, true);

			if (diff < Utility.getSoonHappeningEventMillis(widgetSettings) + 10000) {
				String beginning = context.getString(R.string.general_in_small);
				String readableTime = Utility.millisToNextEvent(context, diff, true);

				return beginning + " " + readableTime;
			}
		}
		return "";
	}

	/**
	 * Refreshes only the title of an existing row with a fresh builder.
	 */
	public void setupTitle(RemoteViews listitem, Event event) {
		Builder builder = createBuilder(event);
		setupWhen(event, event.when(), builder);
		builder.property(GeneralLayoutElements.Title);
		listitem.setTextViewText(titleId, getTitle(event, builder));
	}

	/**
	 * Maps the event's timing onto builder flags: today sets isToday, plus allDay, now or
	 * completed for timed events; tomorrow sets isTomorrow; and past days set completed. Flags are
	 * only ever set to true here, so each event needs its own builder from createBuilder.
	 */
	protected void setupWhen(Event event, EventHappen when, Builder builder) {
		if (when.today()) {
			builder.isToday(true);
			if (event.isAllDay()) {
				builder.isAllDay(true);
			} else {
				if (when.now()) {
					builder.isNow(true);
				} else if (when.isCompleted()) {
					builder.isCompleted(true);
				}
			}
		} else if (when.tomorrow()) {
			builder.isTomorrow(true);
		} else if (when.isCompleted()) {
			builder.isCompleted(true);
		}
	}

	/**
	 * Marks where the position line sits relative to a row; stored under EVENT_POSITION_VISIBLE by
	 * setupPositionLine and read by setupListitemBackground and by the next row's setupPaddings.
	 */
	public enum EventPositionLine {
		Above, Below, None;
	}
}

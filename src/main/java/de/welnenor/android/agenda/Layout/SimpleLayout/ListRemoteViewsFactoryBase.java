/*
 * Builds the RemoteViews rows for a widget's event list from the event array stored in the
 * per-widget settings. getViewAt either returns the view cached on the event or asks a subclass's
 * buildView for a new one, then applies padding, background shape, the "now" position line, the
 * list-item background and any contact picture. Subclasses compose rows from the protected
 * helpers, which share per-row state through fields (titleId, agendaDayId, isEventToday,
 * lastUsedSettingsForDetailSpan, currentListElementFontColorAlpha,
 * eventsOfTodaySectionIsDisplayed) and through each event's additional-info map. Because of that
 * sharing the call order matters: getDetailsSpan must run before the time-info helpers, and
 * getTitle before setupCalendarColorIndicator. The public lifecycle methods match the list-adapter
 * callbacks (onCreate, onDataSetChanged, getCount, getViewAt, getViewTypeCount, hasStableIds).
 */
package de.welnenor.android.agenda.Layout.SimpleLayout;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.RemoteViews;

import de.welnenor.android.agenda.CalendarAccessor;
import de.welnenor.android.agenda.CalendarWidgetProvider;
import de.welnenor.android.agenda.Constants;
import de.welnenor.android.agenda.Events.CalendarEvent;
import de.welnenor.android.agenda.Events.ContactsBirthdayPreviewEvent;
import de.welnenor.android.agenda.Events.ContactsEvent;
import de.welnenor.android.agenda.Events.DayCaptionEvent;
import de.welnenor.android.agenda.Events.EmptyDayPlaceholderEvent;
import de.welnenor.android.agenda.Events.Event;
import de.welnenor.android.agenda.Events.PromotionEvent;
import de.welnenor.android.agenda.Events.SecondItemPlaceholderEvent;
import de.welnenor.android.agenda.Events.TaskEvent;
import de.welnenor.android.agenda.Events.WeekDividerEvent;
import de.welnenor.android.agenda.Layout.Builder;
import de.welnenor.android.agenda.Layout.BuilderContactEvents;
import de.welnenor.android.agenda.Layout.BuilderDefault;
import de.welnenor.android.agenda.Layout.BuilderForDaily;
import de.welnenor.android.agenda.Layout.BuilderForSimpleSingleLine;
import de.welnenor.android.agenda.Layout.BuilderForSingleLine;
import de.welnenor.android.agenda.Layout.BuilderSimple;
import de.welnenor.android.agenda.Layout.BuilderTaskEvents;
import de.welnenor.android.agenda.PreviewRemoteView;
import de.welnenor.android.agenda.PromotionActivity;
import de.welnenor.android.agenda.R;
import de.welnenor.android.agenda.Settings.GeneralLayoutElements;
import de.welnenor.android.agenda.SettingsManager;
import de.welnenor.android.agenda.Utility;
import de.welnenor.android.agenda.WidgetInstanceSettings;
import de.welnenor.android.agenda.WidgetSettings.LayoutProperties.EventHappen;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Abstract base for list-row factories; a subclass supplies only buildView and reuses the layout
 * helpers below, which read the widget's settings and the shared events array.
 */
public abstract class ListRemoteViewsFactoryBase {

	/**
	 * Three-space filler placed on both sides of badge text and after the extra time text, so
	 * those pieces keep visible spacing from their neighbours.
	 */
	protected static final String spaces = "   ";
    protected final Context context;
    /**
     * INVALID_APPWIDGET_ID when the intent has no id; any id at or below
     * Constants.PREVIEW_WIDGET_ID_RANGE is treated as a preview, and no click handlers are
     * attached for it.
     */
    protected final int appWidgetId;
    protected CalendarAccessor accessor;
    /**
     * Fetched again on each initializeSettings call, so it always reflects the SettingsManager
     * instance current at the last data change.
     */
    private WidgetInstanceSettings widgetSettings;
    int paddingTop; // padding on top (= space between different agenda days)
    int paddingTopFirstElement; // padding on top of very first item
    /**
     * Left padding of the row root; the constructor keeps the 2 dp value only in the two inline
     * agenda modes and sets it to 0 otherwise.
     */
    int paddingLeft;
    /**
     * Right padding given to the details view when list-item backgrounds are on, so text clears
     * the rounded corner; for example a border radius of 12 gives dpToPx(12 / 3 + 3) = dpToPx(7).
     */
    int paddingRightForTitleAndDetailsWithBorderRadius;
    int paddingBottom;
    /**
     * Alpha (0 to 255) of the title font colour chosen by the last getTitle call;
     * setupCalendarColorIndicator copies it onto the calendar colour, so getTitle must run first
     * for the same row.
     */
    protected int currentListElementFontColorAlpha = 255;

    /**
     * Detail style chosen by getDetailsSpan for the current row and then reused by
     * getAdditionTimeInfoSpan and setupAdditionalTimeInformation; null before the first
     * getDetailsSpan call, in which case getAdditionTimeInfoSpan yields an empty span.
     */
    SettingsManager.LayoutElementSettings lastUsedSettingsForDetailSpan = null;
    
    /**
     * Written by setupDate and read by setupPaddings; getSingleLineLayoutAgenda calls
     * setupPaddings before setupAgendaDayText, so the value seen in setupPaddings is the one left
     * by the previous row.
     */
    boolean eventsOfTodaySectionIsDisplayed = false; // false if future events are currently displayed


    /**
     * Null until settings are loaded; getCount reports 0 and getViewAt returns the empty layout
     * while it is null.
     */
    protected Event[] events;
	/**
	 * Id used for displaying the date - left or right aligned.
	 */
	int agendaDayId = R.id.day;
	/**
	 * View id that receives the title text for the row being built; getViewAt switches it between
	 * the padded and the unpadded title view.
	 */
	protected int titleId;
	/**
	 * The other title view, which getViewAt hides after buildView so only one title is visible.
	 */
	protected int titleIdunused;
	/**
	 * When true, click handling uses direct PendingIntents instead of fill-in intents; set from
	 * outside through setNotification.
	 */
	private boolean isNotification = false;
	/**
	 * Set by getViewAt before the cache lookup; loadFromCache and setupListitemBackground both
	 * read it for the same row.
	 */
	boolean isEventToday;

	/**
	 * When set, the layout builders reuse this view instead of inflating a new layout, and the
	 * progress bar uses it as the progress view.
	 */
	private PreviewRemoteView previewRemoteView;


    /**
     * Reads the widget id from the intent, loads the widget settings and events, and precomputes
     * the paddings that every row uses.
     */
    public ListRemoteViewsFactoryBase(Context context, Intent intent) {
        this.context = context;
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        accessor = new CalendarAccessor(this.context);

        widgetSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);



        paddingTop = widgetSettings.spaceBetweenDifferentAgendaDays;
        // Top padding used only for the first calendar row in setupPaddings, and only when
        // list-item backgrounds are off.
        paddingTopFirstElement = Utility.dpToPx(context, 5);

        paddingLeft = Utility.dpToPx(context, 2);

        if(!(widgetSettings.isInlineAgendaDisplayMode() || widgetSettings.isInlineAgendaSingleLineDisplayMode()))
            paddingLeft = 0;

        // Reloads widgetSettings and fills events from it, so events is set once the constructor
        // ends.
        initializeSettings();


        // Stays 0 without list-item backgrounds, since no rounded corner needs clearing then.
        paddingRightForTitleAndDetailsWithBorderRadius = 0;
        if(widgetSettings.listitemBackgroundEnabled)
            paddingRightForTitleAndDetailsWithBorderRadius = Utility.dpToPx(context, (widgetSettings.listitemBorderRadius / 3) + 3);

        paddingBottom = widgetSettings.getSpaceBetweenListitems();



        // The date is written into day2 instead of day when it is left aligned; getViewAt repeats
        // this choice for every row.
        if(widgetSettings.agendaDayAlignToLeft)
            agendaDayId = R.id.day2;
    }


	/**
	 * Bundles the identifiers a click handler needs: event id, widget id, original start and end,
	 * and whether the id is Constants.PROMOTION_EVENT_ID. Contact events add their lookup URI, and
	 * task events add a task flag and their task id. Both the fill-in path and the broadcast path
	 * of addOpenCalendarItem use this, so the receiver sees the same keys either way.
	 */
	private void setEventItemExtras(Intent intent, Event event) {
		Bundle extras = new Bundle();
		extras.putInt("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_ID",
				event.getEventId());
		extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		extras.putLong("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_EVENT_START", event.getOriginalStartDateInMillis());
		extras.putLong("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_EVENT_END", event.getOriginalEndDateInMillis());
		extras.putBoolean("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.IS_PROMOTION_EVENT", Constants.PROMOTION_EVENT_ID == event.getEventId());
		if(event instanceof ContactsEvent)
			extras.putParcelable("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.CONTACT_LOOKUP_URI", ((ContactsEvent) event).getContactUri());

		if(event instanceof TaskEvent) {
			extras.putBoolean("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.IS_TASK_EVENT", true);
			extras.putString("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.TASK_EVENT_ID", ((TaskEvent) event).getTaskId());
		}

		intent.putExtras(extras);
	}

	/**
	 * Loads the contact's picture through MediaStore and rounds its corners before putting it into
	 * the round indicator view; an unreadable URI throws, and setupContactsEvent catches that.
	 */
	private void setProfilePicture(RemoteViews rv, ContactsEvent event) throws IOException {
		Uri pic = event.getProfilePicture();
		Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), pic);
		bitmap = Utility.getRoundedCornerBitmap(bitmap, Utility.dpToPx(context, 20));
		rv.setImageViewBitmap(R.id.imageViewForRoundCalendarIndicator, bitmap);
	}

	/**
	 * Puts a picture into the round indicator of a contact row, or leaves the row unchanged when
	 * settings ask for no picture. Preview birthday events use the generic user drawable instead
	 * of a real contact picture. If loading fails, the cake icon is tried when allowed, and
	 * otherwise the indicator is made invisible (not gone), so the row keeps its layout.
	 */
	private void setupContactsEvent(RemoteViews rv, ContactsEvent event) {
		if(widgetSettings.noPictureAsProfilePicture())
			return;

		// The indicator is made visible before the picture is loaded, so any failure path below
		// has to hide it again itself.
		rv.setViewVisibility(R.id.imageViewForRoundCalendarIndicator, View.VISIBLE);
		// clear the color filter before showing the picture
		Utility.clearIconColor(rv, R.id.imageViewForRoundCalendarIndicator);

		try {
		    if(widgetSettings.showProfilePicture()) {
				if(event instanceof ContactsBirthdayPreviewEvent)
					useDefaultBirthdayPicture(rv, event, R.drawable.user_picture);
				else
					setProfilePicture(rv, event);
			} else if (widgetSettings.canShowDefaultIconAsProfilePicture()) {
			    // Without profile pictures, the cake icon is used only when the settings allow a
			    // default icon; otherwise the indicator stays visible with whatever image it
			    // already holds.
			    useDefaultBirthdayPicture(rv, event, R.drawable.birthday_cake);
			}
		} catch (Exception e) {
			// fall back to the default icon, or hide the indicator if that fails too
			if(widgetSettings.canShowDefaultIconAsProfilePicture()) {
				try {
					useDefaultBirthdayPicture(rv, event, R.drawable.birthday_cake);
				} catch (Exception e2) {
					rv.setViewVisibility(R.id.imageViewForRoundCalendarIndicator, View.INVISIBLE);
				}
			} else // hide, as the profile picture was not readable
				rv.setViewVisibility(R.id.imageViewForRoundCalendarIndicator, View.INVISIBLE);
		}
	}

	/**
	 * Draws the dot-and-line marker for "now" either above the first not-yet-started event of
	 * today or below the last ongoing or completed event. It records the chosen spot in the
	 * event's EVENT_POSITION_VISIBLE info, which setupListitemBackground then reads to adjust the
	 * corners, and it sets the paddings around the marker.
	 */
	private void setupPositionLine(RemoteViews rv, int position) {
		// Both markers are hidden first, so a reused or cached view does not keep a marker from an
		// earlier pass.
		rv.setViewVisibility(R.id.positionTop, View.GONE);
		rv.setViewVisibility(R.id.positionBottom, View.GONE);

		if(!widgetSettings.eventPositionEnabled)
		    return;

		if(widgetSettings.isNavigating()) // do not display event position in navigating mode
			return;

		if(! (events[position] instanceof CalendarEvent))
		    return;

		EventHappen currentEventHappen = events[position].when();
		if (currentEventHappen == EventHappen.Later || currentEventHappen == EventHappen.Tomorrow) // also - never display below tomorrow or later
			return;

		// Past the end of the list, or when the next row is not a calendar event, the next row
		// counts as Later, so the marker can still go below the last ongoing event.
		EventHappen nextEventHappen = EventHappen.Later;
		if (position + 1 < events.length) {
			nextEventHappen = events[position + 1].when();
			if(!(events[position + 1] instanceof CalendarEvent))
				nextEventHappen = EventHappen.Later;
		}

		int bottomPadding = 0;
		int topPadding = 0;
		boolean drawAbove = false, drawUnder = false;

		int threeDP = widgetSettings.threeDP;
		if (position == 0) {
		    rv.setViewVisibility(R.id.positionBottom, View.GONE);
        }

		// Reset to None first, so a row that no longer qualifies loses a stale marker. The marker
		// goes above only for the first calendar row (position 0, or position 1 when row 0 is
		// something else, such as a caption) and only when that row is Today, meaning nothing has
		// started yet.
		events[position].setAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, EventPositionLine.None);
		// position line above top event
		if ((position == 0 || (position == 1 && !(events[0] instanceof CalendarEvent))) && currentEventHappen == EventHappen.Today) {
			drawAbove = true;
			events[position].setAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, EventPositionLine.Above);
			rv.setViewVisibility(R.id.positionTop, View.VISIBLE);
			rv.setInt(R.id.dotTop, "setColorFilter", widgetSettings.eventPositionColor);
			rv.setInt(R.id.dotTop, "setAlpha", widgetSettings.eventPositionColorAlpha);
			rv.setInt(R.id.lineTop, "setColorFilter", widgetSettings.eventPositionColor);
			rv.setInt(R.id.lineTop, "setAlpha", widgetSettings.eventPositionColorAlpha);
			topPadding = threeDP;
		} 
		
		
		
		// position line under top event / after latest event
		else if ((currentEventHappen == EventHappen.Now || currentEventHappen == EventHappen.Completed)
				&& nextEventHappen != EventHappen.Now
				&& nextEventHappen != EventHappen.Completed) {
			// Reached when this row is Now or Completed and the next is neither. For example, with
			// rows Completed, Now, Today, the marker goes below the Now row at position 1.
			events[position].setAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, EventPositionLine.Below);
			rv.setViewVisibility(R.id.positionBottom, View.VISIBLE);
			rv.setInt(R.id.dot, "setColorFilter", widgetSettings.eventPositionColor);
			rv.setInt(R.id.dot, "setAlpha", widgetSettings.eventPositionColorAlpha);
			rv.setInt(R.id.line, "setColorFilter", widgetSettings.eventPositionColor);
			rv.setInt(R.id.line, "setAlpha", widgetSettings.eventPositionColorAlpha);
			
			// Extra bottom space is added only when the next row is on a later day; before a later
			// event of today the marker shares the space with that row.
			if((nextEventHappen == EventHappen.Tomorrow
					|| nextEventHappen == EventHappen.Later)) {
				drawUnder = true;
				bottomPadding = threeDP;
			}
		}


		int extraPaddingForWrapper = 0;
		// Notification widgets start with five dp of extra right padding around the shaped
		// background.
		int extraPaddingForBackgroundShape = widgetSettings.isNotificationWidget() ? widgetSettings.fiveDP : 0;
        if(widgetSettings.hasShapedBackgroundDays()) {
			// Shaped day backgrounds get half the text padding as extra room; for example
			// textPaddingLeft 16 adds 8.
			extraPaddingForWrapper = widgetSettings.textPaddingLeft / 2;
			extraPaddingForBackgroundShape += extraPaddingForWrapper;
        }

        // A marker next to a rounded shape is pushed out by 1.2 times the border radius, so it
        // clears the curve; radius 10 gives round(12.0) = 12.
        if(widgetSettings.hasShapedBackgroundDays() && (drawAbove || drawUnder)) {
			if(drawAbove)
				topPadding += Math.round(widgetSettings.listitemBorderRadius * 1.2f);
			else if(drawUnder)
				bottomPadding += Math.round(widgetSettings.listitemBorderRadius * 1.2f);
        }

        int leftPadding = 0;
		// These amounts add up: inline agenda gives 4 dp, shaped backgrounds add the text padding,
		// and the agenda case below replaces the whole sum.
		if(widgetSettings.isInlineAgendaDisplayMode())
			leftPadding = widgetSettings.fourDP;

		if(widgetSettings.hasShapedBackgroundDays())
			leftPadding += widgetSettings.textPaddingLeft;

		// In plain agenda mode with a background spanning the whole row, the marker starts after
		// the day column, so the left padding equals that column's width.
		if(widgetSettings.isAgendaDisplayMode() && !widgetSettings.isInlineAgendaDisplayMode() && !widgetSettings.listitemBackgroundEventOnly)
			leftPadding = widgetSettings.day_info_absolute_width;

		// reset the left margin padding
		rv.setViewPadding(R.id.elementForLeftMargin, 0,0,0,0);
		// Both margin elements are reset before each pass; only the agenda case with event-only
		// backgrounds below sets them again.
		rv.setViewPadding(R.id.elementForLeftMarginTop, 0,0,0,0);

		// set padding:
		if (widgetSettings.listitemBackgroundEnabled && (
		        widgetSettings.listitemsDivide && !widgetSettings.listitemBackgroundEventOnly)) {
			// With divided full-row backgrounds the marker uses fixed small paddings, and the
			// left, top and bottom values computed above are not used. Note that twoDP / 4 is
			// integer division.
			rv.setViewPadding(R.id.positionContent, 0,
					widgetSettings.listitemsIncreaseSpaceBetweenListitems ? widgetSettings.threeDP : widgetSettings.oneDP,
					extraPaddingForBackgroundShape + widgetSettings.twoDP / 4, 0);
			rv.setViewPadding(R.id.positionContentTop, 0, 0,
					extraPaddingForBackgroundShape + widgetSettings.twoDP / 4, widgetSettings.twoDP / 2);
		} else {
			// A non-divided full-row background replaces the extra right padding with three plus
			// four dp.
			if(widgetSettings.listitemBackgroundEnabled && !widgetSettings.listitemBackgroundEventOnly)
				extraPaddingForBackgroundShape = threeDP + widgetSettings.fourDP;

			rv.setViewPadding(R.id.positionContent, leftPadding, widgetSettings.listitemsIncreaseSpaceBetweenListitems ? widgetSettings.threeDP : widgetSettings.twoDP,
					extraPaddingForBackgroundShape + widgetSettings.twoDP, bottomPadding);
			rv.setViewPadding(R.id.positionContentTop, leftPadding, topPadding,
					extraPaddingForBackgroundShape + widgetSettings.twoDP, widgetSettings.threeDP);

			// With event-only backgrounds in plain agenda mode, the marker is indented through the
			// margin elements rather than through positionContent, which keeps a left padding of 0
			// here.
			if(widgetSettings.isAgendaDisplayMode() && !widgetSettings.isInlineAgendaDisplayMode() && widgetSettings.listitemBackgroundEventOnly) {
				rv.setViewPadding(R.id.elementForLeftMargin, widgetSettings.day_info_absolute_width, 0, 0, 0);
				rv.setViewPadding(R.id.elementForLeftMarginTop, widgetSettings.day_info_absolute_width, 0, 0, 0);
			}

		}
	}

    /**
     * Shows a vector icon as a rounded bitmap tinted with the TITLE_FONT_COLOR that getTitle
     * stored on the event, or black if getTitle has not run yet. If converting fails, the cake
     * resource is shown whatever iconResId was asked for.
     */
    private void useDefaultBirthdayPicture(RemoteViews rv, ContactsEvent event, int iconResId) {
        try {
            Bitmap icon = Utility.getRoundedCornerBitmap(
                    Utility.getBitmapFromVectorDrawable(context, iconResId), Utility.dpToPx(context, 20));
            rv.setImageViewBitmap(R.id.imageViewForRoundCalendarIndicator, icon);
            Utility.setupIconColor(rv, R.id.imageViewForRoundCalendarIndicator, (Integer) event.getAdditionalInfo(Event.AdditionalInfo.TITLE_FONT_COLOR, Color.BLACK));
            // Side padding of three dp around image icons in the indicator.
            rv.setViewPadding(R.id.imageViewForRoundCalendarIndicator, widgetSettings.threeDP ,0, widgetSettings.threeDP ,0); // NOTE: padding for image icons
        } catch (Exception e) {
            rv.setImageViewResource(R.id.imageViewForRoundCalendarIndicator, R.drawable.birthday_cake);
            Utility.setupIconColor(rv, R.id.imageViewForRoundCalendarIndicator, (Integer) event.getAdditionalInfo(Event.AdditionalInfo.TITLE_FONT_COLOR, Color.BLACK));
        }
    }

    /**
     * Adds a click handler to the date column. Preview widgets get none. Notification widgets open
     * the calendar at the event's start time directly, using a calendar content URI with "time"
     * and the start in milliseconds appended. Other widgets only set a fill-in intent carrying the
     * start time, which the hosting list merges into its pending intent template.
     */
    protected void addOpenCalendarEvent(RemoteViews rv, final Event event) {
		if(appWidgetId <= Constants.PREVIEW_WIDGET_ID_RANGE)
			return;

	    if(isNotification()) {
		    Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
		    builder.appendPath("time");
		    ContentUris.appendId(builder, event.getBegin().getTime());
		    Intent intent = new Intent(Intent.ACTION_VIEW)
				    .setData(builder.build());

			// The request code is the current time in whole seconds, so each call normally yields
			// a different PendingIntent rather than updating an earlier one.
			PendingIntent pi = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() / 1000), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		    rv.setOnClickPendingIntent(agendaDayId, pi);
	    } else {
		    Bundle extras = new Bundle();
		    extras.putLong("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_START_IN_MILLIS", event.getBegin().getTime());
		    Intent fillInIntent = new Intent();
		    fillInIntent.putExtras(extras);
		    rv.setOnClickFillInIntent(agendaDayId, fillInIntent);
	    }
	}

	/**
	 * Adds a click handler to the whole row. Notification and non-scrolling widgets need their own
	 * PendingIntent per row: in the pro version non-task events open their target directly, and
	 * everything else sends an ACTION_ENTRY_CLICKED broadcast to CalendarWidgetProvider. Scrolling
	 * list widgets use a fill-in intent with the same extras instead.
	 */
	protected void addOpenCalendarItem(RemoteViews rv, final Event event) {
		if(isNotification() || widgetSettings.disableScrolling) {
			if (widgetSettings.isProVersion && !(event instanceof TaskEvent)) {
				addOpenCalendarItemForNotificationWidget(rv, event);
				return;
			}

			Intent defaultIntent = new Intent(context.getApplicationContext(), CalendarWidgetProvider.class);
			setEventItemExtras(defaultIntent, event);
			defaultIntent.setAction("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.ACTION_ENTRY_CLICKED");

			// The request code is the current time in milliseconds cut down to an int, so rows
			// built in the same millisecond would share a code.
			PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(),
					(int) System.currentTimeMillis(), defaultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// The handler goes on the background element when list backgrounds are on, so the
			// clickable area matches the visible shape; otherwise it goes on click_layer.
			if(widgetSettings.listitemBackgroundEnabled)
				rv.setOnClickPendingIntent(widgetSettings.getListItemBackgroundElement(), pi);
			else
				rv.setOnClickPendingIntent(R.id.click_layer, pi);
		} else {
			Intent fillInIntent = new Intent();
			setEventItemExtras(fillInIntent, event);
			if(widgetSettings.listitemBackgroundEnabled)
				rv.setOnClickFillInIntent(widgetSettings.getListItemBackgroundElement(), fillInIntent);
			else
				rv.setOnClickFillInIntent(R.id.click_layer, fillInIntent);
		}
	}

	/**
	 * Opens the event or contact straight from a notification or non-scrolling widget. Previews
	 * get no handler, and the promotion event opens PromotionActivity instead.
	 */
	protected void addOpenCalendarItemForNotificationWidget(RemoteViews rv, Event event) {
		if (appWidgetId <= Constants.PREVIEW_WIDGET_ID_RANGE) // preview widget
			return;

		if(event.getEventId() == Constants.PROMOTION_EVENT_ID) {
			openPromotionActivity(rv);
			return;
		}

		// open the event in the calendar, or the contact
		new Intent(context, CalendarWidgetProvider.class).setAction("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.ACTION_ENTRY_CLICKED");
		Uri calendarEventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event.getEventId());
		boolean isContact = event instanceof ContactsEvent;
		// Contact rows open the contact's lookup URI; all other rows open the calendar event URI
		// built from the event id.
		Uri contactUri = isContact ? ((ContactsEvent) event).getContactUri() : calendarEventUri;
		Intent openCalendar = new Intent(Intent.ACTION_VIEW)
				.setData(contactUri);
		// The original start and end are passed so the calendar app can show the right occurrence
		// of a repeating event.
		openCalendar.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getOriginalStartDateInMillis());
		openCalendar.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getOriginalEndDateInMillis());
		if(isContact)
			openCalendar.putExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.CONTACT_LOOKUP_URI", ((ContactsEvent) event).getContactUri());
		// A NEW_TASK flag is set because the activity is started from a widget, outside any task
		// of this app.
		openCalendar.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent pi = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), openCalendar, PendingIntent.FLAG_UPDATE_CURRENT);

		if(widgetSettings.listitemBackgroundEnabled)
			rv.setOnClickPendingIntent(widgetSettings.getListItemBackgroundElement(), pi);
		else
			rv.setOnClickPendingIntent(R.id.click_layer, pi);
	}

	/**
	 * Add separator between weeks
	 */
	protected RemoteViews buildAgendaWeekListitem(WeekDividerEvent event, int position) {
		// A fresh week-divider layout is inflated unless a preview view is set, in which case that
		// view is filled instead.
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.listitem_week);

		if (getPreviewRemoteView() != null) {
		    rv = getPreviewRemoteView();
		}

		// The first row never shows the divider line, so the list does not start with a separator.
		if (position == 0)
			rv.setInt(R.id.divider, "setVisibility", View.GONE);
		else {
			rv.setInt(R.id.divider, "setBackgroundColor", widgetSettings.separatorColor);
			rv.setInt(R.id.divider, "setVisibility", View.VISIBLE);
		}

		// A week font size of 0 hides the text; the view is still cached on the event and
		// returned, so the row keeps its divider.
		if (widgetSettings.weekSettings.fontSize() == 0) {
			rv.setInt(R.id.week_info, "setVisibility", View.GONE);
			event.setRemoteView(rv);
			return rv;
		}

		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		c.add(Calendar.DAY_OF_MONTH, 7);

		String r = Utility.getDateRange(widgetSettings, event.getBegin(), event.getEnd(), false, true);

		// An empty title is shown as "0".
		String title = event.getTitle();
		if (title.length() <= 0)
			title = "0";

		// The text has the form "date range (title) | week label N", for example "range (3) | W
		// 12" when the title is "3" and the label is "W".
		String dateRangeWithTitle = r + " (" + title + ")";

		c.setTime(event.getBegin());
		// The week number is taken only after the widget's first day of week is set, because
		// Calendar uses that day when it counts WEEK_OF_YEAR.
		c.setFirstDayOfWeek(widgetSettings.firstDayOfWeek);

		int weekNumber = c.get(Calendar.WEEK_OF_YEAR);

		SpannableString s = new SpannableString(dateRangeWithTitle + " | " + widgetSettings.weekNumber + " " + weekNumber);
		widgetSettings.weekSettings.apply(s);

		// The bold setting is shown here with a light sans-serif typeface span across the whole
		// text.
		if (widgetSettings.weekSettings.bold()) {
			s.setSpan(new TypefaceSpan("sans-serif-light"), 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}

		rv.setTextViewText(R.id.week_info, s);
		rv.setInt(R.id.week_info, "setVisibility", View.VISIBLE);

		// A non-zero week background colour replaces the divider line, so the two do not stack.
		if (widgetSettings.weekBackgroundColor != 0) {
			rv.setInt(R.id.divider, "setVisibility", View.GONE);
		}

		rv.setInt(R.id.root, "setBackgroundColor", widgetSettings.weekBackgroundColor);

		event.setRemoteView(rv);
		return rv;
	}

	protected RemoteViews buildInlineAgendaWeekListitem(WeekDividerEvent event, int position) {
		// Unlike the agenda form, this layout is never replaced by the preview view, and it puts
		// the week number in its own view.
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.listitem_week_inline);

		// divider always display on top of a week
		if (position == 0)
			rv.setInt(R.id.divider, "setVisibility", View.GONE);
		else {
			rv.setInt(R.id.divider, "setBackgroundColor", widgetSettings.separatorColor);
			rv.setInt(R.id.divider, "setVisibility", View.VISIBLE);
		}
		if (widgetSettings.weekSettings.fontSize() == 0) {
			// A font size of 0 hides the whole row here, not only the text.
			rv.setInt(R.id.root, "setVisibility", View.GONE);
			event.setRemoteView(rv);
			return rv;
		}

		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		c.add(Calendar.DAY_OF_MONTH, 7);


		// The range is formatted with simpleDateFormat rather than Utility.getDateRange, so it
		// always has the form "begin - end".
		String dateRangeWithTitle = widgetSettings.simpleDateFormat.format(event.getBegin()) + " - " + widgetSettings.simpleDateFormat.format(event.getEnd());

		// Unlike the agenda form, this writes "0" into the event's own title, so later reads of
		// the event see it too.
		if(event.getTitle().isEmpty())
			event.setTitle("0");

		String title = event.getTitle();

		dateRangeWithTitle += " (" + title + ")";

		c.setTime(event.getBegin());
		c.setFirstDayOfWeek(widgetSettings.firstDayOfWeek);

		int weekNumber = c.get(Calendar.WEEK_OF_YEAR);

		SpannableString dateRange = new SpannableString(dateRangeWithTitle);
		SpannableString weekNumberSpan = new SpannableString(widgetSettings.weekNumber + " " + weekNumber);
		widgetSettings.weekSettings.apply(dateRange);
		widgetSettings.weekSettings.apply(weekNumberSpan);

		// The week number alone gets a condensed typeface, after the week style is applied.
		weekNumberSpan.setSpan(new TypefaceSpan("sans-serif-condensed"), 0, weekNumberSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		rv.setTextViewText(R.id.week_info, dateRange);
		rv.setTextViewText(R.id.week_number, weekNumberSpan);

		rv.setInt(R.id.root, "setBackgroundColor", widgetSettings.weekBackgroundColor);
		rv.setInt(R.id.root, "setVisibility", View.VISIBLE);

		event.setRemoteView(rv);
		return rv;
    }

    /**
     * Builds the row for one event; getViewAt calls it after picking titleId and agendaDayId, and
     * then adds padding, backgrounds and the position line to the result.
     */
    protected abstract RemoteViews buildView(final int position, final Event event);

	/**
	 * Picks the text builder for the current display mode: simple, inline or agenda, each in a
	 * single-line or multi-line form, all starting on AppointmentDetails. Contact events outside
	 * simple mode and all task events get a wrapper around that builder.
	 */
	protected Builder createBuilder(Event event) {
		Builder.LAYOUT_TYPE currentLayout;
		if(widgetSettings.isSimpleDisplayMode())
			currentLayout = Builder.LAYOUT_TYPE.SIMPLE;
		else if (widgetSettings.isInlineAgendaDisplayMode())
			currentLayout = Builder.LAYOUT_TYPE.INLINE;
		else
			currentLayout = Builder.LAYOUT_TYPE.AGENDA;

		BuilderDefault b = null;
		if(widgetSettings.useSinglelineLayout) {
			if(currentLayout == Builder.LAYOUT_TYPE.SIMPLE)
				b = new BuilderForSimpleSingleLine(widgetSettings).property(GeneralLayoutElements.AppointmentDetails);
			else if(currentLayout == Builder.LAYOUT_TYPE.AGENDA || currentLayout == Builder.LAYOUT_TYPE.INLINE)
				b = new BuilderForSingleLine(widgetSettings).property(GeneralLayoutElements.AppointmentDetails);
		} else {
			if(currentLayout == Builder.LAYOUT_TYPE.SIMPLE)
				b = new BuilderSimple(widgetSettings).property(GeneralLayoutElements.AppointmentDetails);
			else if(currentLayout == Builder.LAYOUT_TYPE.AGENDA || currentLayout == Builder.LAYOUT_TYPE.INLINE)
				b = new BuilderForDaily(widgetSettings).property(GeneralLayoutElements.AppointmentDetails);
		}

		if(event instanceof ContactsEvent && currentLayout != Builder.LAYOUT_TYPE.SIMPLE)
			return new BuilderContactEvents(b, context, widgetSettings, (ContactsEvent) event);
		else if(event instanceof TaskEvent)
			return new BuilderTaskEvents(b);

		return b;
	}

	/**
	 * Styles extra time text such as a day or time count from the current detail style. The shared
	 * style object is changed for the call (not bold, 95 percent size, medium sans-serif, alpha
	 * capped at 160) and then restored; for example size 14 becomes round(13.3) = 13. The text
	 * gets two leading spaces and three trailing spaces and is set in italic.
	 */
	protected SpannableString getAdditionTimeInfoSpan(String str) {
		if(str.length() > 0 && lastUsedSettingsForDetailSpan != null) {
			str += spaces;
			boolean originalBold = lastUsedSettingsForDetailSpan.bold();
			lastUsedSettingsForDetailSpan.setBold(false);
			int fontSize = lastUsedSettingsForDetailSpan.fontSizeUnscaled();
			lastUsedSettingsForDetailSpan.setFontSize((int) Math.round(fontSize * 0.95));
			SpannableString s = new SpannableString("  " + str);
			int originalFontColor = lastUsedSettingsForDetailSpan.fontColor();
			String originalTypefaceSettings = lastUsedSettingsForDetailSpan.typeface();
			lastUsedSettingsForDetailSpan.setTypeface("sans-serif-medium");
			// The new colour keeps the original RGB, with its alpha lowered to at most 160; an
			// alpha of 255 becomes 160, and an alpha of 100 stays 100.
			lastUsedSettingsForDetailSpan.setFontColor(Utility.applyAlphaOfSecondColor(originalFontColor, Color.argb(Math.min(Utility.getAlpha(originalFontColor), 160), 0,0,0)));
			lastUsedSettingsForDetailSpan.apply(s);
			// Every changed setting is put back because this object can be the widget's shared
			// default detail style, which later rows reuse.
			lastUsedSettingsForDetailSpan.setFontSize(fontSize);
			lastUsedSettingsForDetailSpan.setFontColor(originalFontColor);
			lastUsedSettingsForDetailSpan.setTypeface(originalTypefaceSettings);
			lastUsedSettingsForDetailSpan.setBold(originalBold);
			s.setSpan(new StyleSpan(Typeface.ITALIC), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			return s;
		} else
			return new SpannableString("");
	}

	/**
	 * Picks which corners of a row's rounded background are rounded, treating a run of same-day
	 * calendar rows as one block. For example, with A and B on day 1 and C on day 2: A is first
	 * and followed by the same day, so it gets Top; B continues the day and is followed by a new
	 * one, so Bottom; C opens and ends a block, so Normal, with all corners rounded.
	 */
	protected Utility.BackgroundType getBackgroundType(int position) {
		Utility.BackgroundType bg = Utility.BackgroundType.NoRadius; // default for one element without border radius
		boolean currentEventIsOnSameDayAsLast = false;
		if(position > 0)
			currentEventIsOnSameDayAsLast =
					Utility.eventsAreOnSameDay(events[position - 1], events[position]) || (Boolean) events[position].getAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, false);

		boolean latestElementWasDivider = false;
		boolean forceTopRadius = false;
		// A block always restarts after a week divider, and it also restarts after a day caption
		// unless the caption has its own visible background.
		if(position > 0 && events[position - 1] instanceof WeekDividerEvent)
			latestElementWasDivider = true;
		else if (position > 0 && events[position - 1] instanceof DayCaptionEvent)
			forceTopRadius = true;
		if(widgetSettings.agendaDayCaptionBackgroundEnabled &&
				!Utility.isTransparent(widgetSettings.listitemBackgroundColorAgendaDay)
		) // both need a background - the day caption and event
			forceTopRadius = false;

		// A day caption with its own background in divided mode is a full rounded block on its
		// own.
		if(events[position] instanceof DayCaptionEvent && widgetSettings.agendaDayCaptionBackgroundEnabled
				&& widgetSettings.listitemsDivide) {
			return Utility.BackgroundType.Normal;
        }

		if(position == 0 || forceTopRadius || latestElementWasDivider || !currentEventIsOnSameDayAsLast)
			bg = Utility.BackgroundType.Top;

		boolean nextElementWillBeDivider;
		// The block ends at the last row, before a different day, or before a row that is not a
		// calendar event; a row that both starts and ends a block is fully rounded.
		if(position == events.length - 1
				|| !(Utility.eventsAreOnSameDay(events[position + 1], events[position]) ||
				(Boolean) events[position + 1].getAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, false)))
			nextElementWillBeDivider = true;
		else
			nextElementWillBeDivider = !(events[position + 1] instanceof CalendarEvent);

		if(nextElementWillBeDivider) {
			if(bg == Utility.BackgroundType.Top)
				return Utility.BackgroundType.Normal;
			else
				return Utility.BackgroundType.Bottom;
		}

		return bg;
	}

    public int getCount() {
        // Returns 0 while events have not been loaded.
        return events == null ? 0 : events.length;
    }

	/**
	 * Layouting.
	 */
	protected SpannableString getDetailsSpan(RemoteViews rv, Builder builder, Event event) {
		// Settings are fetched again from SettingsManager here, while widgetSettings is still used
		// for the flags.
		WidgetInstanceSettings w = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
		rv.setViewPadding(R.id.details, 0,
				0,
				w.useSinglelineLayout ? 0 : paddingRightForTitleAndDetailsWithBorderRadius,
				0);

		// apply settings
		lastUsedSettingsForDetailSpan = null;
		// Picks the detail style by state: ongoing, today (completed or not), tomorrow, or
		// completed later. A state-specific style is loaded only when the matching "use default"
		// flag is off, and the default detail style is the fallback.
		if(builder.isNow()) {
			if (!widgetSettings.detailsUseDefaultNow)
				lastUsedSettingsForDetailSpan = SettingsManager.getInstance().loadSetting(w.getAllWidgetSettings(), builder.build(), GeneralLayoutElements.AppointmentDetails);
		} else if (builder.isToday()) {
			if(builder.isCompleted() && !widgetSettings.detailsUseDefaultCompleted && widgetSettings.isShowCompletedEvents())
				lastUsedSettingsForDetailSpan = SettingsManager.getInstance().loadSetting(w.getAllWidgetSettings(), builder.build(), GeneralLayoutElements.AppointmentDetails);
			else if(!builder.isCompleted() && !widgetSettings.detailsUseDefaultToday)
				lastUsedSettingsForDetailSpan = SettingsManager.getInstance().loadSetting(w.getAllWidgetSettings(), builder.build(), GeneralLayoutElements.AppointmentDetails);
		} else if (builder.isTomorrow()) {
			if(!widgetSettings.detailsUseDefaultTomorrow)
				lastUsedSettingsForDetailSpan = SettingsManager.getInstance().loadSetting(w.getAllWidgetSettings(), builder.build(), GeneralLayoutElements.AppointmentDetails);
		} else {
			if(builder.isCompleted() &&(
					(builder.isCompleted() && !widgetSettings.detailsUseDefaultCompleted && widgetSettings.isShowCompletedEvents())))
				lastUsedSettingsForDetailSpan = SettingsManager.getInstance().loadSetting(w.getAllWidgetSettings(), builder.build(), GeneralLayoutElements.AppointmentDetails);
		}
		if(lastUsedSettingsForDetailSpan == null)
			lastUsedSettingsForDetailSpan = widgetSettings.defaultDetailSettings;

		SpannableString s;
		String details;
		// Tomorrow and later rows without a badge put their state text in front of the details. A
		// later all-day event (not a contact or task) uses the all-day label unless time is shown
		// on top, while tomorrow rows use the builder's state text.
		if(!builder.hasBadge(context, event) && (event.when().later() || event.when().tomorrow())) {
			SpannableString state = new SpannableString("");
			if(event.isAllDay() && !(event instanceof ContactsEvent) && !(event instanceof TaskEvent) && !w.timeShowOnTop)
				state = new SpannableString(context.getString(R.string.general_allday));
			if(event.when().tomorrow())
				state = new SpannableString(builder.buildEventState(context, event));
			details = builder.buildEventDetails(context, event, widgetSettings.dateFormat, widgetSettings.timeFormat);
			// With empty details only the state is shown; state and details are joined as "state
			// •   details", for example "S   •   D".
			if(details.isEmpty())
				s = new SpannableString(state);
			else if(builder instanceof BuilderForDaily) {
				if(state.toString().isEmpty())
					s = new SpannableString(details);
				else
					s = new SpannableString(state + "   \u2022   " + details);
			} else {
				if(state.toString().isEmpty())
					s = new SpannableString(details);
				else {
					// Outside the daily builder, a later all-day event shows only its details,
					// without the all-day label.
					if(event.isAllDay() && event.when().later())
						s = new SpannableString(details);
					else
						s = new SpannableString(state + "   \u2022   " + details);
				}
			}

			lastUsedSettingsForDetailSpan.apply(s);
		} else {
			// Add details span:
			details = builder.buildEventDetails(context, event, widgetSettings.dateFormat, widgetSettings.timeFormat);
			// Rows with a badge, or rows of today, show the details alone, since their state
			// appears as a badge or elsewhere.
			s = new SpannableString(details);
			lastUsedSettingsForDetailSpan.apply(s);
		}

		// With time on top, the time line uses the same detail style as the details themselves.
		if(w.timeShowOnTop) {
			rv.setViewVisibility(R.id.time, View.VISIBLE);
			String timeString = builder.getTimeString(context, event);
			rv.setTextViewText(R.id.time, lastUsedSettingsForDetailSpan.apply(new SpannableString(timeString)));
		} else
			rv.setViewVisibility(R.id.time, View.GONE);

		return s;
	}


	/**
	 * Returns the state badge as a bitmap, or null when the builder wants no badge or the state
	 * text is empty. A bitmap already cached on the event is reused for all-day and ongoing
	 * events. Ongoing events use the "now" style and border flag, and others the "soon" ones; an
	 * ongoing badge can take the calendar colour as its background with white text.
	 */
	protected Bitmap getEventStateBitmap(Builder builder, Event event) {
		if (!builder.hasBadge(context, event))
			return null;

		String s = builder.buildEventState(context, event);
		if (s.isEmpty())
			return null;


		if (event.getBadge() != null && (event.isAllDay() || builder.isCurrentlyHappening()))
			return event.getBadge();

        boolean bordered;
		SettingsManager.LayoutElementSettings settings;
		if (builder.isCurrentlyHappening()) {
			bordered = widgetSettings.badgeBordered;
            if(widgetSettings.detailsUseDefaultNow)
                settings = widgetSettings.badgeCurrentEvent;
            else
                settings = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.BadgeNow, builder.build(), GeneralLayoutElements.AppointmentDetails);
        } else {
            bordered = widgetSettings.badgeBorderedSoonUpcoming;
            if(widgetSettings.detailsUseDefaultToday)
                settings = widgetSettings.badgeSoonEvent;
            else
                settings = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.BadgeToday, builder.build(), GeneralLayoutElements.AppointmentDetails);
        }

		if(builder.isCurrentlyHappening() && widgetSettings.badgeUseCalendarColor) {
            settings.setBackgroundColor(event.getSourceCalendarColor());
            settings.setFontColor(Color.WHITE);
        }

        // A badge with a background colour of 0 is always bordered, so it still has a visible
        // outline.
        boolean makeItBordered;
        if(settings.backgroundColor() == 0)
            makeItBordered = true;
        else
            makeItBordered = bordered;

		Bitmap bm = Utility.createBorderedText(context, spaces + builder.buildEventState(context, event) + spaces, settings, makeItBordered, widgetSettings.badgeBorderRadius);

		// Only ongoing badges are cached on the event, and they are reused on later calls.
		if (builder.isCurrentlyHappening())
			event.setBadge(bm);
		return bm;
	}

	public Event[] getEvents() {
		return events;
	}

	/**
	 * Builds an inline agenda single-line row. A preview view may take over, and its
	 * manuallyUpdated returning true ends the build early. Progress and remaining-time views are
	 * cleared, state flags are set on the builder, then details, line limits, progress, badge and
	 * title are applied. The calendar colour comes last because it needs the title's alpha.
	 */
	protected RemoteViews getInlineAgendaSingleLineLayout(Event event, Builder builder, int position) {
		RemoteViews rv;
		if(event instanceof EmptyDayPlaceholderEvent)
			rv = new RemoteViews(context.getPackageName(), R.layout.listitem_inline_agenda_empty_day);
		else if(widgetSettings.listitemBackgroundEnabled)
			rv = new RemoteViews(context.getPackageName(), R.layout.listitem_inlineagenda_single_line_with_listbackground);
		else
			rv = new RemoteViews(context.getPackageName(), R.layout.listitem_inlineagenda_single_line);

		if(getPreviewRemoteView() != null) {
			rv = getPreviewRemoteView();
			if(getPreviewRemoteView().manuallyUpdated(this, event, position))
				return rv;
		}

		// Progress children are removed first, because setupProgressBar adds a new child each
		// time.
		rv.removeAllViews(R.id.progress);
		rv.setInt(R.id.progress, "setVisibility", View.GONE);
		rv.setInt(R.id.remaining_time, "setVisibility", View.GONE);

		EventHappen eventHappen = event.when();
		setupWhen(event, eventHappen, builder);
		setupEventDetails(rv, builder, event, position, eventHappen);
		setupMultiline(rv);
		setupProgressBar(rv, builder, event);
		setupBadge(rv, builder, event);

		// The builder is switched to the title element before getTitle loads state-specific title
		// styles.
		builder.property(GeneralLayoutElements.Title);
		SpannableString title = getTitle(event, builder);
		rv.setTextViewText(titleId, title);

		setupCalendarColorIndicator(rv, event);
		return rv;
	}

    public long getItemId(int position) {
        return position;
    }

    public RemoteViews getLoadingView() {
        return null;
    }

    public PreviewRemoteView getPreviewRemoteView() {
        return previewRemoteView;
    }

	/**
	 * Builds an agenda single-line row, working like the inline builder plus setupPaddings, which
	 * decides whether the date column shows, and the agenda date text.
	 */
	protected RemoteViews getSingleLineLayoutAgenda(Event event, Builder builder, int position) {
		RemoteViews rv;
		if(event instanceof EmptyDayPlaceholderEvent)
			rv = new RemoteViews(context.getPackageName(), R.layout.listitem_agenda_single_line_empty_day);
		else if(widgetSettings.listitemBackgroundEnabled)
			rv = new RemoteViews(context.getPackageName(), R.layout.listitem_agenda_single_line_with_listbackground);
		else
			rv = new RemoteViews(context.getPackageName(), R.layout.listitem_agenda_single_line);

		if(getPreviewRemoteView() != null) {
			rv = getPreviewRemoteView();
			if(getPreviewRemoteView().manuallyUpdated(this, event, position))
				return rv;
		}

		rv.removeAllViews(R.id.progress);
		rv.setInt(R.id.progress, "setVisibility", View.GONE);
		rv.setInt(R.id.remaining_time, "setVisibility", View.GONE);

		// The completed flag must be on the builder before the styles are looked up.
		builder.isCompleted(event.isCompleted());
		setupPaddings(rv, event, position);

		EventHappen eventHappen = event.when();
		// Bold date text is computed only for the first two positions, so the whole list is not
		// scanned for every row.
		boolean hasActiveEventsToday = position <= 1 && hasActiveEventsForToday(events);
		setupWhen(event, eventHappen, builder);
		setupMultiline(rv);
		setupProgressBar(rv, builder, event);
		setupEventDetails(rv, builder, event, position, eventHappen);
		setupBadge(rv, builder, event);

		builder.property(GeneralLayoutElements.Title);
		rv.setTextViewText(titleId, getTitle(event, builder));

		setupAgendaDayText(rv, event, eventHappen, hasActiveEventsToday);
		setupCalendarColorIndicator(rv, event);
		return rv;
	}

	/**
	 * Styles the title. Completed events take priority when completed rows are shown and have
	 * their own style; otherwise ongoing, today and tomorrow each use their own style when their
	 * default flag is off. A calendar-colour option can override the font colour. The chosen
	 * colour is stored on the event and its alpha kept for the colour indicator.
	 */
	protected SpannableString getTitle(Event event, Builder builder) {
		WidgetInstanceSettings w = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
		SpannableString s = new SpannableString(event.getTitle());
		SettingsManager.LayoutElementSettings titleSettings = widgetSettings.defaultTitleSettings;

		boolean useCalendarColor = widgetSettings.titleUseCalendarColor;
		// apply settings
		if(builder.isCompleted() && !widgetSettings.titleUseDefaultCompleted && widgetSettings.isShowCompletedEvents()) {
			titleSettings = SettingsManager.getInstance().loadSetting(w.getAllWidgetSettings(),
					builder.build(),
					GeneralLayoutElements.Title);
			useCalendarColor = widgetSettings.titleUseCalendarColorCompleted;
		} else if(builder.isNow()) {
			if(!widgetSettings.titleUseDefaultNow) {
				titleSettings = SettingsManager.getInstance().loadSetting(w.getAllWidgetSettings(),
						builder.build(),
						GeneralLayoutElements.Title);
				useCalendarColor = widgetSettings.titleUseCalendarColorNow;
			}
		} else if(builder.isToday()) {
			if(!builder.isCompleted() && !widgetSettings.titleUseDefaultToday) {
				titleSettings = SettingsManager.getInstance().loadSetting(w.getAllWidgetSettings(),
						builder.build(),
						GeneralLayoutElements.Title);
				useCalendarColor = widgetSettings.titleUseCalendarColorToday;
			}
		} else if(builder.isTomorrow() && !widgetSettings.titleUseDefaultTomorrow) {
			titleSettings = SettingsManager.getInstance().loadSetting(w.getAllWidgetSettings(),
					builder.build(),
					GeneralLayoutElements.Title);
			useCalendarColor = widgetSettings.titleUseCalendarColorTomorrow;
		}

		// setFontColor changes the chosen settings object itself, which may be the widget's shared
		// default title style.
		if(useCalendarColor)
			titleSettings.setFontColor(event.getSourceCalendarColor());

		// Apply font settings
		titleSettings.apply(s);
		boolean isEmptyDayPlaceholderEvent = event instanceof EmptyDayPlaceholderEvent;
		if(isEmptyDayPlaceholderEvent) {
			// override a bit if it is a "no event" event
			int originalFontSize = titleSettings.fontSizeUnscaled();
			// An empty-day placeholder title is 85 percent of normal size, for example 20 becomes
			// 17, and the original size is put back afterwards.
			titleSettings.setFontSize(Math.round(originalFontSize * 0.85f));
			titleSettings.applyFontSize(s);
			titleSettings.setFontSize(originalFontSize);
		}

		// Stored for the birthday icon tint and for completed dates in setupDate.
		event.setAdditionalInfo(Event.AdditionalInfo.TITLE_FONT_COLOR, titleSettings.fontColor());
        // With the hint hidden, the placeholder text becomes transparent but still takes up its
        // space.
        if(isEmptyDayPlaceholderEvent && widgetSettings.hideNoEventsHint)
			s.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		currentListElementFontColorAlpha = Utility.getAlpha(titleSettings.fontColor());
		return s;
	}

	/**
	 * Returns the row for a position. Past the end it returns the empty layout, and for a
	 * second-item placeholder a hidden layout. A cached view only gets its position line
	 * refreshed, and a promotion event gets its own view. Otherwise the title and date ids are
	 * chosen, buildView is called, and padding, background shape, position line, background and
	 * contact picture are applied before the view is cached on the event.
	 */
	public RemoteViews getViewAt(final int position) {
		if (events == null || position >= events.length)
			return new RemoteViews(context.getPackageName(), R.layout.listitem_empty);

		Event event = events[position];

		if (event instanceof SecondItemPlaceholderEvent)
			return new RemoteViews(context.getPackageName(), R.layout.listitem_not_visible_just_placeholder);

		// This must run before loadFromCache, which reads isEventToday to decide whether the
		// cached view can be used.
		isEventToday = Utility.eventIsToday(event, new Date());
		RemoteViews cachedRemoteViews = loadFromCache(event);
		if (cachedRemoteViews != null) {
			// The marker is recomputed even for cached rows, because it depends on the
			// neighbouring rows and on the current time.
			setupPositionLine(cachedRemoteViews, position);
			return cachedRemoteViews;
		}

		if(event instanceof PromotionEvent) {
			RemoteViews rv = setupPromotionView(event);
			return rv;
		}

		agendaDayId = widgetSettings.agendaDayAlignToLeft ? R.id.day2 : R.id.day;

		// NOTE: the title below the time uses a different padding
		if(widgetSettings.timeShowOnTop && !(event instanceof EmptyDayPlaceholderEvent)) {
			// With time on top the title goes into the unpadded view; placeholder rows keep the
			// normal title view.
			titleId = R.id.titleWithoutPadding;
			titleIdunused = R.id.title;
		} else {
			titleId = R.id.title;
			titleIdunused = R.id.titleWithoutPadding;
		}

        RemoteViews rv = buildView(position, event);

        // Task rows hide the calendar colour line and the time line.
        if(event instanceof TaskEvent) {
        	// not currently supported
            rv.setViewVisibility(R.id.source_calendar_color, View.GONE);
            rv.setViewVisibility(R.id.time, View.GONE);
        }

        rv.setViewVisibility(titleIdunused, View.GONE);
        rv.setViewVisibility(titleId, View.VISIBLE);

        setupPadding(rv, event);

		// The shape is stored before setupPositionLine and setupListitemBackground run, and the
		// latter reads it together with the marker position.
		if(widgetSettings.hasShapedBackgroundDays())
			event.setAdditionalInfo(Event.AdditionalInfo.BACKGROUND_SHAPE, getBackgroundType(position));

		setupPositionLine(rv, position);
        setupListitemBackground(rv, event);

		if(event instanceof ContactsEvent)
			setupContactsEvent(rv, (ContactsEvent) event);

		// The view is stored on the event, so loadFromCache can return it on later calls.
		if(event != null)
			event.setRemoteView(rv);

		return rv;
	}

    public int getViewTypeCount() {
        // The list host needs this to be at least the number of different row layouts returned
        // here.
        return 10;
    }

	public WidgetInstanceSettings getWidgetSettings() {
	    return widgetSettings;
    }

	/**
	 * Builds a single "no events" row styled with the title settings.
	 */
	protected RemoteViews handleEmptyList() {
		// Add dummy item
		SettingsManager.LayoutElementSettings s = SettingsManager.getInstance().loadSetting(
                context, appWidgetId, GeneralLayoutElements.Title);
		String noEventsString = context.getString(R.string.general_no_events);
		SpannableString ss = new SpannableString(noEventsString);
		s.apply(ss);
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.listitem_simple_no_events);
		rv.setTextViewText(R.id.no_events_textview, ss);
		return rv;
	}

    /**
     * Looks for a today calendar event that has not ended yet. Events are read in order, and the
     * search stops with false at the first calendar event that is not today, so it relies on
     * today's events coming first. For example, with a today event that ended at 9:00 followed by
     * one ending at 18:00, at 12:00 the second one gives true.
     */
    protected boolean hasActiveEventsForToday(Event[] events) {
		Date now = new Date();
		for (Event event : events) {
			if(event instanceof CalendarEvent) {
				if (!Utility.eventIsToday(event, now))
					return false; // optimization
				if (event.getEnd().getTime() >= now.getTime())
					return true;
			}
		}
		return false;
	}

    public boolean hasStableIds() {
        return true;
    }


	/**
	 * Same as onCreate.
	 */
	public void init() {
		loadEvents();
	}

	protected void initializeSettings() {
        widgetSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
        // Filled straight from settings here; loadEvents then replaces it with the filtered array.
        events = widgetSettings.getEvents();
    }

	public boolean isNotification() {
		return isNotification;
	}

	/**
	 * Replaces events with the settings' events, keeping only those where isAllDay is true, in
	 * their original order.
	 */
	public void loadEvents() {
		events = widgetSettings.getEvents();
		List<Event> l = new ArrayList<>();

		// keep only all-day events
		for(Event e: events) {
			if(e.isAllDay())
				l.add(e);
		}

		events = l.toArray(new Event[0]);
	}


	/**
	 * Returns the view stored on the event, or null when it must be rebuilt. A today event that is
	 * not all-day is always rebuilt, because its badge, progress and counts are computed from the
	 * current time.
	 */
	public RemoteViews loadFromCache(Event event) {
		if (event == null)
			return null;

		// always load today's non all-day events fresh
		if(isEventToday && !event.isAllDay())
			return null;

		return event.getRemoteView();
	}


	public void onCreate() {
		loadEvents();
	}

	/**
	 * Settings are reloaded first, so loadEvents reads events from the current settings object.
	 */
	public void onDataSetChanged() {
		initializeSettings();
		onCreate();
	}

	public void onDestroy() {
	}


	/**
	 * Sends clicks on click_layer to PromotionActivity with the flag that lets it offer to hide
	 * the promotion.
	 */
	protected void openPromotionActivity(RemoteViews rv) {
		Intent promotionActivity = new Intent(context, PromotionActivity.class);
		promotionActivity.putExtra(PromotionActivity.HIDE_PROMO_EVENT_AVAILABLE, true);
		PendingIntent pi = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() / 1000), promotionActivity, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.click_layer, pi);
	}

	public void setNotification(boolean isNotification) {
		this.isNotification = isNotification;
	}

	public void setPreviewRemoteView(PreviewRemoteView previewRemoteView) {
		this.previewRemoteView = previewRemoteView;
	}

	/**
	 * Fills the extra time text. Later or tomorrow rows get a day countdown (not in inline
	 * agenda), ongoing single-line rows get the remaining time, and soon-upcoming today rows get
	 * "in ...". When details are right aligned, this text and the details share the remaining_time
	 * view; otherwise this text goes there alone. It needs lastUsedSettingsForDetailSpan from
	 * getDetailsSpan.
	 */
	protected void setupAdditionalTimeInformation(final RemoteViews rv, Event event, EventHappen eventHappen, int position, final SpannableString details) {
		// Remaining time for ongoing events
		rv.setInt(R.id.remaining_time, "setVisibility", View.INVISIBLE);
		rv.setTextViewText(R.id.remaining_time, "");
		String remainingTime = "";
		boolean visible = true;
		if (widgetSettings.isShowDayCountdown() && (eventHappen.later() || eventHappen.tomorrow())
				&& !widgetSettings.isInlineAgendaDisplayMode()) {
			if(eventHappen.tomorrow())
				remainingTime = context.getString(R.string.general_tomorrow_short);
			else
				remainingTime = Utility.getDayCountString(context, event);
			// The countdown text is kept but may be made invisible when only the first row of a
			// day shows it.
			visible = setupDayCounterVisibility(event, eventHappen, position);
		} else if (eventHappen.now() && widgetSettings.useSinglelineLayout) {
			if(!widgetSettings.hideRemainingTimeCount)
				remainingTime = setupRemainingTime(rv, event, eventHappen);
		} else if (eventHappen.today() && !eventHappen.now() &&
                !widgetSettings.hideTimeCountForSoonUpcomingEvents && (!widgetSettings.useBadgeSoonUpcoming || widgetSettings.useSinglelineLayout)) {
			// Today's upcoming events get the count only when soon-upcoming badges are off, or
			// always in single-line layout.
			remainingTime = setupTimeCount(rv, event, eventHappen);
		}


		if(widgetSettings.detailsRightAligned) {
			// display day/time counter at the right side / or in the line below
			String d = visible ? remainingTime : "";
			// A hidden countdown becomes an empty string here, so only the details are shown.
			setupDetails(rv, details, getAdditionTimeInfoSpan(d));
		} else {
			if(!remainingTime.isEmpty()) {
				rv.setTextViewText(R.id.remaining_time, getAdditionTimeInfoSpan(remainingTime));
				rv.setInt(R.id.remaining_time, "setVisibility", visible ? View.VISIBLE : View.INVISIBLE);
			} else {
				// Without time text, the still invisible view gets a styled "d", so it takes up
				// the same space as a line of detail text.
				SpannableString emptyText = new SpannableString("d");
				lastUsedSettingsForDetailSpan.apply(emptyText);
				rv.setTextViewText(R.id.remaining_time, emptyText);
			}
		}
	}

	/**
	 * Writes the date text into whichever date view agendaDayId points at.
	 */
	public void setupAgendaDayText(RemoteViews rv, Event event, EventHappen eventHappen, boolean hasActiveEventsToday) {
		SpannableString agendaDatePart = setupDate(event, eventHappen, hasActiveEventsToday);
		rv.setTextViewText(agendaDayId, agendaDatePart);
	}

	protected void setupBadge(RemoteViews rv, Builder builder, Event event) {
		Bitmap bm = getEventStateBitmap(builder, event);
		// The bitmap is set even when it is null, which clears an old badge before the view is
		// hidden.
		rv.setImageViewBitmap(R.id.imageViewForBadge, bm);
		if(bm == null)
			rv.setInt(R.id.imageViewForBadge, "setVisibility", View.GONE);
		else
			rv.setInt(R.id.imageViewForBadge, "setVisibility", View.VISIBLE);
	}


	/**
	 * Shows the source calendar colour either as a side line or as a round dot, with alpha taken
	 * from the title's alpha (getTitle must run first). The side padding of the dot shrinks as the
	 * title font grows. A contact with a real picture has no padding, so the picture fills the
	 * circle.
	 */
	public void setupCalendarColorIndicator(RemoteViews rv, Event event) {
		// Set padding
		int padding = widgetSettings.fiveDP * 2 + widgetSettings.oneDP;
		// The big indicator takes one and a half dp off the padding.
		if(widgetSettings.showCalendarColorBigIndicator)
			padding -= (widgetSettings.oneDP + widgetSettings.oneDP / 2);

		// The scale works out to 2 minus the font ratio, with the ratio capped at 2: a size of 13
		// gives 1, a size of 10 gives about 1.23, and a size of 26 or more gives 0.
		float scale = Math.min(2f, widgetSettings.defaultTitleSettings.fontSize().intValue() / 13f);
		if(widgetSettings.scaling > 1f)
			scale = 2f - scale;
		else
			scale = 1f - scale + 1f;

		int calculatedPadding = padding;
		if(event instanceof ContactsEvent && !widgetSettings.noPictureAsProfilePicture() && ((ContactsEvent) event).hasProfilePicture())
			calculatedPadding = 0;

		rv.setViewPadding(R.id.imageViewForRoundCalendarIndicator,(int) (calculatedPadding * scale), 0, (int) (calculatedPadding * scale), 0);

        // The bitmap is cleared, so a profile picture from an earlier pass does not remain under
        // the dot.
        rv.setImageViewBitmap(R.id.imageViewForRoundCalendarIndicator, null);
		if (widgetSettings.showCalendarColor) {

		    // The line form makes the container transparent and paints the colour onto the inner
		    // image view, with rounded edges of 5 when that option is on.
		    if(widgetSettings.isCalendarColorLineVisible()) {
				rv.setInt(R.id.source_calendar_color, "setBackgroundColor", Color.TRANSPARENT);
				Utility.setBackgroundColor(rv, R.id.source_calendar_color_image, Utility.applyAlphaOfSecondColor(event.getSourceCalendarColor(), Color.argb(currentListElementFontColorAlpha, 0,0,0)), widgetSettings.showCalendarColorUseRoundEdges ? 5 : 0, false);
				rv.setInt(R.id.source_calendar_color, "setVisibility", View.VISIBLE);
				rv.setInt(R.id.imageViewForRoundCalendarIndicator, "setVisibility", View.GONE);
            } else {
				Utility.clearIconColor(rv, R.id.imageViewForRoundCalendarIndicator);
                rv.setImageViewResource(R.id.imageViewForRoundCalendarIndicator, R.drawable.circle);
				Utility.setupIconColor(rv, R.id.imageViewForRoundCalendarIndicator, Utility.applyAlphaOfSecondColor(event.getSourceCalendarColor(), Color.argb(currentListElementFontColorAlpha, 0,0,0)));
                rv.setInt(R.id.imageViewForRoundCalendarIndicator, "setVisibility", View.VISIBLE);

                rv.setInt(R.id.source_calendar_color, "setVisibility", View.GONE);
            }

		} else {
			rv.setInt(R.id.source_calendar_color, "setVisibility", View.GONE);
			rv.setInt(R.id.imageViewForRoundCalendarIndicator, "setVisibility", View.GONE);
		}
	}

	/**
	 * Builds the date column text. Today rows may show the short "today" label, tomorrow rows the
	 * short "tomorrow" label; other rows show a formatted date. Today dates are coloured and may
	 * be bold, and multi-day events can show their full range. The method also updates
	 * eventsOfTodaySectionIsDisplayed, which the next row's setupPaddings reads.
	 */
	public SpannableString setupDate(Event event, EventHappen happen, boolean hasActiveEventsToday) {
		SpannableString today_tomorrow_date;
		boolean isNearToday = true;
		if (widgetSettings.isNavigating()) {
			// While navigating, labels are kept only for a selected day or for a real today or
			// tomorrow; dates in other browsed ranges lose them.
			if (!widgetSettings.hasSelectedDay() // or: helper day
					&& !Utility.datesAreOnSameDay(event.getBegin(), new Date()) && // not "today" or "tomorrow" in a manually selected range
					!Utility.datesAreOnSameDay(event.getBegin(), new Date(new Date().getTime() + TimeUnit.DAYS.toMillis(1)))) {
				isNearToday = false;
			}
		}
		boolean colorize = false;
		boolean bold;
        if (Utility.eventIsToday(happen)) {
            if (widgetSettings.showTodayTomorrowInsteadOfDate && isNearToday) {
                // The label gets a newline and a space, making a second line, unless the row is a
                // placeholder, has divided full-row backgrounds, or uses the single-line layout.
                String todayStr = context.getString(R.string.general_today_short) +
                        (event instanceof EmptyDayPlaceholderEvent || (widgetSettings.listitemBackgroundEnabled && !widgetSettings.listitemBackgroundEventOnly && widgetSettings.listitemsDivide) || widgetSettings.useSinglelineLayout ? "" : "\n ");
                today_tomorrow_date = new SpannableString(todayStr);
                bold = true;
                colorize = true;
            } else {
                // When the month calendar shows today's month, the current date is formatted
                // instead of the event's begin.
                if (!widgetSettings.isMonthCalendarInTodaysMonth()) {
                    today_tomorrow_date = new SpannableString(widgetSettings.dateFormatForDay.format(
                            event.getBegin()));
                } else {
                    today_tomorrow_date = new SpannableString(widgetSettings.dateFormatForDay.format(
                            new Date()));
                }
                bold = false;
                colorize = true;
            }

            // Today's date is bold while any of today's events is still running, or when the date
            // style itself is bold.
            if(hasActiveEventsToday || widgetSettings.dateInformationInDayModeSettings.bold())
                bold = true;

            eventsOfTodaySectionIsDisplayed = true;
        }
        else if (happen == EventHappen.Tomorrow) {
            // The tomorrow label is not used while the day countdown is on, which already shows
            // "tomorrow" as a count.
            if (widgetSettings.showTodayTomorrowInsteadOfDate && !widgetSettings.isShowDayCountdown()) {
                String tomorrowStr = context.getString(R.string.general_tomorrow_short) +
                        (event instanceof EmptyDayPlaceholderEvent || (widgetSettings.listitemBackgroundEnabled &&
                                !widgetSettings.listitemBackgroundEventOnly && widgetSettings.listitemsDivide) || widgetSettings.useSinglelineLayout ? "" : "\n ");
                today_tomorrow_date = new SpannableString(tomorrowStr);
            } else
                today_tomorrow_date = new SpannableString(widgetSettings.dateFormatForDay.format(event.getBeginForSort()));
            bold = false;
            eventsOfTodaySectionIsDisplayed = false;
        } else {
            today_tomorrow_date = new SpannableString(widgetSettings.dateFormatForDay.format(event.getBegin()));
            bold = false;
            eventsOfTodaySectionIsDisplayed = false;
        }

		// A multi-day event shown unsplit gets its full date range, replacing the label or date
		// chosen above.
		if(widgetSettings.agendaDayShowRangeOfEvent && !widgetSettings.splitMultiDayEvents && (Boolean) event.getAdditionalInfo(Event.AdditionalInfo.IS_MULTIDAY_EVENT, false)) {
		    today_tomorrow_date = new SpannableString(Utility.getDateRange(widgetSettings, event.getBegin(), event.getEnd()));
        }

		if(widgetSettings.agendaDayUppercase)
			today_tomorrow_date = new SpannableString(today_tomorrow_date.toString().toUpperCase());

		widgetSettings.dateInformationInDayModeSettings.apply(today_tomorrow_date);

		if (widgetSettings.agendaDayUppercase) {
			today_tomorrow_date.setSpan(new TypefaceSpan("sans-serif-light"), 0, today_tomorrow_date.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}

		if (bold)
			today_tomorrow_date.setSpan(new StyleSpan(Typeface.BOLD), 0, today_tomorrow_date.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

		if(colorize)
			today_tomorrow_date = widgetSettings.dateInformationInDayModeSettings.applyFontColor(today_tomorrow_date, widgetSettings.dateInformationInDayModeSettingsTodayDayColor);

		// Completed rows take the title colour only when completed titles have their own style,
		// and then only when dates repeat or nothing today is still running.
		if(widgetSettings.titleUseDefaultCompleted || happen != EventHappen.Completed)
			return today_tomorrow_date;
		if(widgetSettings.agendaDayRepeatAgendaDate || !hasActiveEventsToday)
			return widgetSettings.dateInformationInDayModeSettings.applyFontColor(today_tomorrow_date, (Integer) event.getAdditionalInfo(Event.AdditionalInfo.TITLE_FONT_COLOR, Color.BLACK));
		else
			return today_tomorrow_date;
	}

	/**
	 * Decides whether a day count is shown on this row, so by default it appears once per day.
	 * Navigation, the first row and the repeat setting always show it. In inline modes the first
	 * row after a day caption shows it; in agenda modes the first row of a day or after a divider;
	 * in simple modes a later row whose sort date differs from the previous row's.
	 */
	protected boolean setupDayCounterVisibility(Event event, EventHappen eventHappen, int position) {
		if(widgetSettings.isNavigating())
			return true;

		if(position == 0)
			return true;

		boolean isFirstDayCountOfTheDay = false;
		if((widgetSettings.isInlineAgendaSingleLineDisplayMode() || widgetSettings.isInlineAgendaDisplayMode()) && position > 0)
			isFirstDayCountOfTheDay = events[position - 1] instanceof DayCaptionEvent;
		else if(!widgetSettings.isSimpleSingleDisplayMode() && !widgetSettings.isSimpleDisplayMode())
			isFirstDayCountOfTheDay = !(Boolean) event.getAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, false) ||
				(Boolean) event.getAdditionalInfo(Event.AdditionalInfo.PREVIOUS_IS_DIVIDER, false);
		else if(eventHappen.later() && position > 0)
			isFirstDayCountOfTheDay = !Utility.datesAreOnSameDay(event.getBeginForSort(), events[position - 1].getBeginForSort());

        if(widgetSettings.repeatDayCounter()) {
            isFirstDayCountOfTheDay = true;
        }

        return isFirstDayCountOfTheDay;
	}

	/**
	 * Puts the count text in front of the details in the remaining_time view and makes it visible,
	 * even when both are empty.
	 */
	protected void setupDetails(RemoteViews rv, SpannableString score, SpannableString timeCount) {
		if(timeCount.length() == 0)
			rv.setTextViewText(R.id.remaining_time, TextUtils.concat(score));
		else
			rv.setTextViewText(R.id.remaining_time, TextUtils.concat(timeCount, score));
		rv.setInt(R.id.remaining_time, "setVisibility", View.VISIBLE);
	}

	/**
	 * Sets up the details of the given event.
	 * @param rv			RemoteViews
	 * @param event			Event
	 * @param position		int
	 */
	public void setupDetails(RemoteViews rv, Event event, int position) {
		// Builds a new builder and its state flags, so details can be refreshed without rebuilding
		// the whole row.
		Builder builder = createBuilder(event);
		setupWhen(event, event.when(), builder);
		builder.property(GeneralLayoutElements.AppointmentDetails);

		setupEventDetails(rv, builder, event, position, event.when());
	}

	/**
	 * getDetailsSpan has to come first, because it selects the detail style that
	 * setupAdditionalTimeInformation then uses.
	 */
	public void setupEventDetails(RemoteViews rv, Builder builder, Event event, int position, EventHappen eventHappen) {
		SpannableString details = getDetailsSpan(rv, builder, event);
		setupAdditionalTimeInformation(rv, event, eventHappen, position, details);

		// With right-aligned details the text is already in remaining_time, so the details view is
		// hidden.
		if(!widgetSettings.detailsRightAligned && details.length() != 0) {
			rv.setInt(R.id.details, "setVisibility", View.VISIBLE);
			rv.setTextViewText(R.id.details, details);
		} else
			rv.setInt(R.id.details, "setVisibility", View.GONE);

		// give room for badge
		rv.setViewPadding(R.id.details, (builder.hasBadge(context, event) && !widgetSettings.useSinglelineLayout ? widgetSettings.paddingForBadge : 0),
				0,
				widgetSettings.useSinglelineLayout ? 0 : paddingRightForTitleAndDetailsWithBorderRadius, // no padding for single line layout
				0);
	}

	/**
	 * Paints the row background. It is hidden when backgrounds are off, or for day captions
	 * without their own background, and made transparent for placeholders. The corners follow
	 * BACKGROUND_SHAPE and are adjusted around the "now" marker. The colour depends on row kind:
	 * caption, ongoing, other today, or future, each optionally mixed with the calendar colour.
	 * The marker strip gets the same colour unless rows are divided.
	 */
	protected void setupListitemBackground(final RemoteViews rv, Event event) {
        rv.setInt(R.id.item_background, "setVisibility", View.GONE);
        rv.setInt(R.id.item_background2, "setVisibility", View.GONE);
        if(!widgetSettings.listitemBackgroundEnabled)
        	return;

		if(event instanceof DayCaptionEvent && !widgetSettings.agendaDayCaptionBackgroundEnabled)
			return;

        rv.setInt(widgetSettings.getListItemBackgroundElement(), "setVisibility", View.VISIBLE);

        int radius = widgetSettings.listitemBorderRadius;
        // The radius is clamped to the range from LISTITEM_MIN_BORDER_RADIUS to
        // LISTITEM_MAX_BORDER_RADIUS.
        if(radius < Constants.LISTITEM_MIN_BORDER_RADIUS) // do not allow user option to use a smaller value
            radius = Constants.LISTITEM_MIN_BORDER_RADIUS;
        if(radius > Constants.LISTITEM_MAX_BORDER_RADIUS) // do not allow user option to use an higher value
            radius = Constants.LISTITEM_MAX_BORDER_RADIUS;
        if(event instanceof EmptyDayPlaceholderEvent) {
            Utility.setBackgroundColor(rv, widgetSettings.getListItemBackgroundElement(), Color.TRANSPARENT, radius);
            return;
        }

        // Without a stored shape, both the row and the marker strip use Normal, with all corners
        // rounded.
        Utility.BackgroundType bgType = Utility.BackgroundType.Normal;
        Utility.BackgroundType posLineType = Utility.BackgroundType.Normal;
        if (event.getAdditionalInfo(Event.AdditionalInfo.BACKGROUND_SHAPE, null) != null) {
            bgType = (Utility.BackgroundType)event.getAdditionalInfo(Event.AdditionalInfo.BACKGROUND_SHAPE, null);
            posLineType = bgType;
            // The row and its marker strip act as one shape. A marker above a Top row, or below a
            // Bottom row, takes over the rounded edge, so the row itself gets no radius. A marker
            // below a Top row keeps the strip square. A Normal row is split: the strip takes the
            // outer rounded edge and the row the opposite one.
            if(event.getAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, null) != null) {
				// adjust corners for "today" line
				if((event.getAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, null) == EventPositionLine.Above && bgType == Utility.BackgroundType.Top)
						|| (event.getAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, null) == EventPositionLine.Below && bgType == Utility.BackgroundType.Bottom))
					bgType = Utility.BackgroundType.NoRadius;
				else if (event.getAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, null) == EventPositionLine.Below  && bgType == Utility.BackgroundType.Top)
					posLineType = Utility.BackgroundType.NoRadius;
				else if(bgType == Utility.BackgroundType.Normal) { // if top/bottom was set for this event, the radius is already correct in getBackgroundType
					if(event.getAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, null) == EventPositionLine.Above) {
						posLineType = Utility.BackgroundType.Top;
						bgType = Utility.BackgroundType.Bottom;
					} else if (event.getAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, null) == EventPositionLine.Below) {
						posLineType = Utility.BackgroundType.Bottom;
						bgType = Utility.BackgroundType.Top;
					}
				}
			}
        }

		// The caption colour is used as is; the other branches pass true for the last argument of
		// setBackgroundColor.
		int bgColor;
		if(event instanceof DayCaptionEvent) {
            bgColor = widgetSettings.listitemBackgroundColorAgendaDay;
			Utility.setBackgroundColor(rv, widgetSettings.getListItemBackgroundElement(), bgColor, radius, false, bgType);
		} else if (isEventToday) {
			if(event.when().now()) {
			    if (widgetSettings.listitemBackgroundColorCurrentUseSourceCalendarColor) {
				    // This mix keeps the calendar colour's RGB with the alpha of the configured
				    // background, for example an opaque calendar colour over a background of alpha
				    // 128 gives the calendar colour at alpha 128.
				    bgColor = Utility.applyAlphaOfSecondColor(event.getSourceCalendarColor(), widgetSettings.listitemBackgroundColorCurrent);
				    Utility.setBackgroundColor(rv, widgetSettings.getListItemBackgroundElement(), bgColor, radius, true, bgType);
			    } else {
			        bgColor = widgetSettings.listitemBackgroundColorCurrent;
                    Utility.setBackgroundColor(rv, widgetSettings.getListItemBackgroundElement(), bgColor, radius, true, bgType);
                }
            }
			else {
				bgColor = widgetSettings.listitemBackgroundColorToday;
				if(widgetSettings.listitemBackgroundColorTodayUseSourceCalendarColor) {
					bgColor = Utility.applyAlphaOfSecondColor(event.getSourceCalendarColor(), bgColor);
					Utility.setBackgroundColor(rv, widgetSettings.getListItemBackgroundElement(), bgColor, radius, true, bgType);
				} else
					Utility.setBackgroundColor(rv, widgetSettings.getListItemBackgroundElement(), widgetSettings.listitemBackgroundColorToday, radius, true, bgType);
			}
		} else {
            bgColor = widgetSettings.listitemBackgroundColor;

			if(widgetSettings.listitemBackgroundColorUseSourceCalendarColor) {
				bgColor = Utility.applyAlphaOfSecondColor(event.getSourceCalendarColor(), widgetSettings.listitemBackgroundColor);
				Utility.setBackgroundColor(rv, widgetSettings.getListItemBackgroundElement(), bgColor, radius, true, bgType);
            } else
			    Utility.setBackgroundColor(rv, widgetSettings.getListItemBackgroundElement(), widgetSettings.listitemBackgroundColor, radius, true, bgType);
		}

        int transparentColor = bgColor;
        // With divided rows the strip stays transparent, so the gap between rows is not filled.
        if(widgetSettings.listitemBackgroundEnabled && widgetSettings.listitemsDivide)
	        transparentColor = Color.TRANSPARENT;
		Utility.setBackgroundColor(rv, R.id.positionBackground, transparentColor, radius, false, posLineType);
		Utility.setBackgroundColor(rv, R.id.positionBackgroundTop, transparentColor, radius, false, posLineType);
	}

	protected void setupMultiline(RemoteViews rv) {
        // 99 lines serves as "no limit" when multiline is on.
        rv.setInt(titleId, "setMaxLines", widgetSettings.multilineTitle ? 99 : 1);
        rv.setInt(R.id.details, "setMaxLines", widgetSettings.multilineDetails ? 99 : 1);
	}

	/**
	 * Sets wrapper paddings after buildView. Both wrappers are reset first, then list backgrounds
	 * get vertical padding of half the item height (half the caption height for captions with a
	 * background). Captions without a background get a fixed four dp indent.
	 */
	protected void setupPadding(RemoteViews rv, Event event) {
        rv.setViewPadding(R.id.padding_wrapper, 0,0,0,0);
        rv.setViewPadding(R.id.padding_wrapper2, 0,0,0,0);

		rv.setViewPadding(R.id.additional_info_wrapper, 0, 0, widgetSettings.widget_padding_right, 0);


        if(widgetSettings.listitemBackgroundEnabled) {
            int paddingForBackground = (widgetSettings.listitemHeight / 2);
            if(event instanceof DayCaptionEvent && widgetSettings.agendaDayCaptionBackgroundEnabled) {
				paddingForBackground = (widgetSettings.listitemInlineAgendaDayHeight / 2);
			}
            // The padding goes to the wrapper element chosen by the settings, which may not be
            // padding_wrapper, so both wrappers are reset above.
            rv.setViewPadding(widgetSettings.getPaddingWrapperElement(), widgetSettings.textPaddingLeft,
                    paddingForBackground, 0, paddingForBackground);
        } else
            rv.setViewPadding(R.id.padding_wrapper, widgetSettings.textPaddingLeft, 0, 0, 0);

		if(event instanceof DayCaptionEvent && !widgetSettings.agendaDayCaptionBackgroundEnabled) {
			rv.setViewPadding(R.id.padding_wrapper, widgetSettings.fourDP, 0, 0, 0);
		}

	}

	/**
	 * Sets up the paddings and the visibility of the day info (weekday + day date),
	 * which is hidden for continuous events on the same day.
	 *
	 * @param rv			RemoteViews
	 * @param event			Event
	 * @param position		int
	 */
	protected void setupPaddings(RemoteViews rv, Event event, int position) {
		// Decides whether the date column shows, and sets the row's outer padding. Three event
		// flags are written here (PREVIOUS_EVENT_IS_ON_SAME_DAY, PREVIOUS_IS_DIVIDER,
		// IS_FIRST_ELEMENT) and are read by getBackgroundType and setupDayCounterVisibility. The
		// day's first row shows the date with wider top spacing, while later rows of the same day
		// hide it but keep its width.
		int paddingAfterSingleEntry = widgetSettings.getSpaceBetweenListitems();
        rv.setInt(R.id.day, "setVisibility", View.GONE);
		rv.setInt(R.id.day2, "setVisibility", View.GONE);


		// The flags are reset on each call, because events, and the flags stored on them, are
		// reused between passes.
		event.setAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, false);
		if(position > 0) {
			// for today's events, everything up to the end of today counts as the same day

			if(!widgetSettings.splitMultiDayEvents &&
					(eventsOfTodaySectionIsDisplayed || Utility.eventIsToday(events[position - 1].when()))) {
				// In today's section, unsplit, any two rows starting before the end of today count
				// as the same day, so an event begun on an earlier day still joins today's block.
				long todayLastMsec = Utility.getTodayDateWithLastPossibleTime().getTime();
				if (event != null && (events[position - 1] != null)) {
					boolean sameDay = event.getBeginForSort().getTime() <= todayLastMsec
							&& events[position - 1].getBeginForSort().getTime() <= todayLastMsec;
					event.setAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, sameDay);
				}
			} else if (event != null && (events[position - 1] != null))
				event.setAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, Utility.datesAreOnSameDay(event.getBeginForSort(), events[position - 1].getBeginForSort()));
		}

		event.setAdditionalInfo(Event.AdditionalInfo.PREVIOUS_IS_DIVIDER, false);
		if(position > 0)
			event.setAdditionalInfo(Event.AdditionalInfo.PREVIOUS_IS_DIVIDER, events[position - 1] instanceof WeekDividerEvent);

		event.setAdditionalInfo(Event.AdditionalInfo.IS_FIRST_ELEMENT, false);
		// The first calendar row always opens a day, whatever came before it.
		if(position == 0 && event instanceof CalendarEvent) {
			event.setAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, false);
			event.setAdditionalInfo(Event.AdditionalInfo.IS_FIRST_ELEMENT, true);
		}

		/////////////////////
		//  SHOW DAY INFO  //
		/////////////////////
		// set width of day info (weekday + day date)
		rv.setInt(agendaDayId, "setMinWidth", widgetSettings.day_info_absolute_width);
		rv.setInt(agendaDayId, "setMaxWidth", widgetSettings.day_info_absolute_width);

		// apply custom paddings:
		rv.setViewPadding(agendaDayId,
				widgetSettings.agendaDayPaddingLeft,
				widgetSettings.agendaDayPaddingTop,
				widgetSettings.agendaDayPaddingRight,
				widgetSettings.agendaDayPaddingBottom);


		// INVISIBLE rather than GONE keeps the column's width, so titles stay aligned under the
		// shown dates.
		if((Boolean)event.getAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, false) &&
				!((Boolean) event.getAdditionalInfo(Event.AdditionalInfo.PREVIOUS_IS_DIVIDER, false)) && !(event instanceof EmptyDayPlaceholderEvent)) {
			// no need to display day information (day + weekday) - same as previous event
			rv.setInt(agendaDayId, "setVisibility", View.INVISIBLE);

			// Right after a row with the marker below it, the gap above shrinks to one dp, because
			// the marker already adds space.
			if(widgetSettings.listitemsIncreaseSpaceBetweenListitems && widgetSettings.listitemBackgroundEnabled && widgetSettings.listitemsDivide && widgetSettings.eventPositionEnabled
					&& position > 0
					&& events[position - 1].getAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, null) != null
					&& events[position - 1].getAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, null) == EventPositionLine.Below)
				rv.setViewPadding(R.id.root, paddingLeft, widgetSettings.listitemsIncreaseSpaceBetweenListitems ? widgetSettings.oneDP : widgetSettings.twoDP, 0, paddingAfterSingleEntry);
			else
				rv.setViewPadding(R.id.root, paddingLeft, paddingAfterSingleEntry, 0, paddingAfterSingleEntry);
		} else {
			// display day info for this event:
			rv.setInt(agendaDayId, "setVisibility", View.VISIBLE);

				// These assignments overwrite each other, so the last matching one wins: a divider
				// before the row, or turned-off day spacing, or simple mode, removes the extra top
				// gap, and the first row gets double spacing (with backgrounds) or the fixed
				// first-row padding.
				if (!((Boolean) event.getAdditionalInfo(Event.AdditionalInfo.PREVIOUS_IS_DIVIDER, false)))
					rv.setViewPadding(R.id.root, paddingLeft, paddingTop, 0, paddingAfterSingleEntry);
				else // previous element is a week divider
					rv.setViewPadding(R.id.root, paddingLeft, paddingAfterSingleEntry, 0, paddingAfterSingleEntry);
				if (!widgetSettings.increaseSpaceBetweenDifferentAgendaDays || widgetSettings.isSimpleDisplayMode())
					rv.setViewPadding(R.id.root, paddingLeft, paddingAfterSingleEntry, 0, paddingAfterSingleEntry);

				if ((Boolean) event.getAdditionalInfo(Event.AdditionalInfo.IS_FIRST_ELEMENT, false)) {
                    rv.setViewPadding(R.id.root, paddingLeft, (widgetSettings.listitemBackgroundEnabled ? paddingAfterSingleEntry * 2 : paddingTopFirstElement), 0,
                            paddingAfterSingleEntry);
                }
		}

        // agenda day with range:
		if(widgetSettings.agendaDayRepeatAgendaDate)
			rv.setInt(agendaDayId, "setVisibility", View.VISIBLE);
		// Multi-day events, and in today's section the row after one, always show the date, even
		// when the day did not change.
		if(widgetSettings.agendaDayShowRangeOfEvent && !widgetSettings.splitMultiDayEvents) {
            boolean isMultiDayEvent = (Boolean) event.getAdditionalInfo(Event.AdditionalInfo.IS_MULTIDAY_EVENT, false);
			if (isMultiDayEvent)
				rv.setInt(agendaDayId, "setVisibility", View.VISIBLE);
			else if (!isMultiDayEvent && position > 0 && eventsOfTodaySectionIsDisplayed) {
			    isMultiDayEvent = (Boolean) events[position - 1].getAdditionalInfo(Event.AdditionalInfo.IS_MULTIDAY_EVENT, false);
			    if(isMultiDayEvent)
					rv.setInt(agendaDayId, "setVisibility", View.VISIBLE);
            }
        }

        // add click listener for the agenda day
        addOpenCalendarEvent(rv, event);

        // hide space, if the day caption is hidden:
        if (widgetSettings.day_info_absolute_width == 0)
            rv.setInt(agendaDayId, "setVisibility", View.GONE);
	}


	/**
	 * Adds a progress bar for an ongoing event that is timed, or all-day but spanning several
	 * days. The bar child is appended, so callers clear the progress container first. In preview
	 * mode the preview view is used instead of a new progress layout.
	 */
	public void setupProgressBar(RemoteViews rv, Builder b, Event event) {
        // statusbar (progress)
        if (widgetSettings.progressbarEnable && b.isCurrentlyHappening()
				&& (!event.isAllDay() || (Boolean) event.getAdditionalInfo(Event.AdditionalInfo.IS_MULTIDAY_EVENT, false))) {
			rv.setInt(R.id.progress, "setVisibility", View.VISIBLE);
			RemoteViews progress = Utility.getProgressLayout(context, Utility.getProgress(event));
            if(getPreviewRemoteView() != null)
            	progress = getPreviewRemoteView(); // set from preview mode

            // The progress texts get a styled, transparent single space, so they take up height
            // without showing anything.
            SpannableString whiteSpace = new SpannableString(" ");
            widgetSettings.transparentText.apply(whiteSpace, false);

            progress.setTextViewText(R.id.progress_text, whiteSpace);
            progress.setTextViewText(R.id.progress_text2, whiteSpace);

			// The done part uses the calendar colour or the progress font colour; the rest uses
			// the progress background colour.
			Utility.setupIconColor(progress, R.id.done_background, R.drawable.rad_left100,
                    widgetSettings.progressbarUseCalendarColor ? event.getSourceCalendarColor() : widgetSettings.progressbarSettings.fontColor());
			Utility.setupIconColor(progress, R.id.open_background, R.drawable.rad_right100,
                    widgetSettings.progressbarSettings.backgroundColor());

            rv.addView(R.id.progress, progress);

        }
	}

	/**
	 * Builds the promotion row. Its texts use fixed colours, and the hide button and the row send
	 * the same ACTION_ENTRY_CLICKED broadcast with the promotion flag set. Both a fill-in intent
	 * and a PendingIntent are set for each target.
	 */
	protected RemoteViews setupPromotionView(Event event) {
		RemoteViews rv;
		rv = new RemoteViews(context.getPackageName(), R.layout.listitem_promotion);

        Utility.setBackgroundColor(rv, R.id.background, Color.rgb(219, 225, 255), 5);

		String promotion_event_title = context.getString(R.string.app_name);
		String promotion_event_text = context.getString(R.string.promotion_event_title2);
		SpannableString title = new SpannableString(promotion_event_title);
		SpannableString details = new SpannableString(promotion_event_text);
        // The hide label is the first entry of the preference_show_profile_pictures string array,
        // in upper case.
        SpannableString hide = new SpannableString(context.getResources().getStringArray(R.array.preference_show_profile_pictures)[0].toUpperCase());

        widgetSettings.defaultTitleSettings.apply(hide);
        widgetSettings.defaultTitleSettings.applyFontColor(hide, Color.WHITE);
        rv.setTextViewText(R.id.hide, hide);

        widgetSettings.defaultTitleSettings.apply(title);
        widgetSettings.defaultDetailSettings.apply(details);
        widgetSettings.defaultTitleSettings.applyFontColor(title, Color.rgb(22, 22, 22));
        widgetSettings.defaultDetailSettings.applyFontColor(details, Color.WHITE);

		rv.setTextViewText(R.id.title, title);
		rv.setTextViewText(R.id.details, details);

		Intent defaultIntent = new Intent(context.getApplicationContext(), CalendarWidgetProvider.class);
		Bundle extras = new Bundle();
		extras.putInt("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_ID",
				event.getEventId());
		extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		extras.putLong("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_EVENT_START", event.getOriginalStartDateInMillis());
		extras.putLong("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_EVENT_END", event.getOriginalEndDateInMillis());
		extras.putBoolean("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.IS_PROMOTION_EVENT", true);
		defaultIntent.putExtras(extras);
		defaultIntent.setAction("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.ACTION_ENTRY_CLICKED");
		rv.setOnClickFillInIntent(R.id.hide, defaultIntent);
		rv.setOnClickFillInIntent(R.id.click_layer, defaultIntent);

		// The cast applies to the begin time before the remainder, so this is the begin cut down
		// to an int, modulo 100000, plus the title length; it can be negative.
		int requestCode = (int) event.getBegin().getTime() % 100000 + event.getTitle().length();
		PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(),
				(int) System.currentTimeMillis() + requestCode, defaultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.hide, pi);
		rv.setOnClickPendingIntent(R.id.click_layer, pi);
		return rv;
	}

	/**
	 * Returns the localized "remaining" text for an ongoing timed event, measured from now to its
	 * end; all-day or not-ongoing events give an empty string.
	 */
	protected String setupRemainingTime(RemoteViews rv, Event event, EventHappen eventHappen) {
		String remainingTime = "";
		if (event.isAllDay() || !eventHappen.now()) {
		    return "";
		}
		long diff = Utility.getDateDiff(new Date(), event
				.getEnd(), TimeUnit.MILLISECONDS, true);
		remainingTime = Utility.millisToNextEvent(context, diff, true, true);
		remainingTime = context.getString(R.string.remaining_time_short, remainingTime);
		return remainingTime;
	}

	/**
	 * Returns "in" followed by the time until a timed event of today starts, and only when the
	 * start is within EVENT_HAPPEN_SOON_TIME_IN_MINUTES plus ten seconds. With that constant at N,
	 * any gap below N * 60000 + 10000 ms is shown.
	 */
	protected String setupTimeCount(RemoteViews rv, Event event, EventHappen eventHappen) {
		if (event.isAllDay() || !eventHappen.today()) {
		    return "";
		}
		long diff = Utility.getDateDiff(new Date(), event
				.getBeginForSort(), TimeUnit.MILLISECONDS, true);

		long hideIfTimeIsHigherThan = TimeUnit.MINUTES.toMillis(Constants.EVENT_HAPPEN_SOON_TIME_IN_MINUTES);
        if(diff < hideIfTimeIsHigherThan + 10000) {
            String timeNext = Utility.millisToNextEvent(context, diff, true);
            return context.getString(R.string.general_in_small) + " " + timeNext;
        } else
            return "";
	}

	/**
	 * Rebuilds only the title of an existing row, with a new builder set to the title element.
	 */
	public void setupTitle(RemoteViews rv, Event event) {
		Builder b = createBuilder(event);
		setupWhen(event, event.when(), b);
		b.property(GeneralLayoutElements.Title);
		rv.setTextViewText(titleId, getTitle(event, b));
	}

    /**
     * Sets the builder's state flags from when the event happens. For today, all-day wins over
     * ongoing, and ongoing over completed. Tomorrow sets only the tomorrow flag, and completed is
     * also flagged for rows on other days. Flags are only set here, never cleared.
     */
    protected void setupWhen(Event event, EventHappen eventHappen, Builder b) {
        if(eventHappen.today()) {
            b.isToday(true);
            if (event.isAllDay())
                b.isAllDay(true);
            else if (eventHappen.now())
                b.isNow(true);
            else if (eventHappen.isCompleted())
                b.isCompleted(true);
        } else if (eventHappen.tomorrow()){
            b.isTomorrow(true);
        } else {
			if (eventHappen.isCompleted())
				b.isCompleted(true);
        }
    }

	/**
	 * Where setupPositionLine put the "now" marker for a row, stored in the event's
	 * EVENT_POSITION_VISIBLE info for setupListitemBackground and setupPaddings.
	 */
	public enum EventPositionLine {
		Above, // display line above the day element
		Below, // line below a today event
		None; // no line currently visible for the event
	}
}

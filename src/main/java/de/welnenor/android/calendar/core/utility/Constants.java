/*
 * Supplies shared default values and resource-ID lookup tables through static fields alone, with
 * no methods to call. Scalar defaults such as packed ARGB colors, sizes, IDs, key names and on/off
 * flags are mutable statics, and many flags and numbers are stored as text that each reader has to
 * parse. The lists and maps turn a small integer (a grid cell position, a timeline index, a value
 * from 0 to 100, a corner radius or a day number) into an R.id, R.layout or R.drawable value, so a
 * caller picks a view or resource by computing that integer. Static initialization runs top to
 * bottom on first use of the class, which is what lets later fields copy ACCENT_COLOR.
 */
package de.welnenor.android.calendar.core.utility;

import android.graphics.Color;

import de.welnenor.android.calendar.core.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fields without final can be reassigned by any code at run time. They are not compile-time
 * constants, so every read sees the current value. Each final list, map and set is filled once
 * through an anonymous subclass's instance initializer and then wrapped as unmodifiable. Calling
 * add or put on the wrapper throws UnsupportedOperationException.
 */
public class Constants
{
    /**
     * Carries no trailing slash, so a path added by plain concatenation must start with its own
     * slash, or the host and the path run together.
     */
    public static String THEME_URL = "http://203.0.113.10";

    /**
     * rgb sets alpha to 255, so the packed int is 0xFFFF4081, which as a Java int is negative
     * (-49023). EVENT_POSITION_COLOR and CONTACT_EVENTS_SOURCE_COLOR copy this value once, during
     * class initialization. Reassigning ACCENT_COLOR later does not change them.
     */
    public static int ACCENT_COLOR = Color.rgb(255, 64, 129);

    /**
     * The widget IDs in this class are negative and distinct from each other (-5, -6 and -10000).
     * Keep them distinct if one is changed.
     */
    public static int WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION = -5;

    /**
     * A size in density-independent pixels; turning it into pixels multiplies by the display
     * density, so 3 dp becomes 6 px at density 2.0 and 9 px at 3.0. At density 0.75 the product is
     * 2.25, which needs rounding to a whole pixel count.
     */
    public static int PROGRESSBAR_HEIGHT_IN_DP = 3;

    /**
     * Zero, which keeps it apart from the negative widget IDs -5, -6 and -10000 declared in this
     * class.
     */
    public static int GENERAL_SETTINGS = 0;

    /**
     * Lies below every non-negative number, so a test such as version > UNKNOWN_VERSION holds for
     * any real version of 0 or more and fails only for this marker or another negative value.
     */
    public static int UNKNOWN_VERSION = -1;
    /**
     * Converting days to milliseconds in int arithmetic overflows past about 24.8 days: 14 *
     * 86,400,000 = 1,209,600,000 still fits under Integer.MAX_VALUE (2,147,483,647), but 25 days
     * would give 2,160,000,000 and wrap to a negative number. Multiplying by a long factor such as
     * 86_400_000L keeps larger values correct.
     */
    public static int TEST_PHASE_IN_DAYS = 14;
    /**
     * Added to the 14-day phase this gives 17 days, or 1,468,800,000 ms, which still fits in an
     * int.
     */
    public static int TEST_PHASE_EXTENSION_TIME_IN_DAYS = 3;
    /**
     * Two days is 172,800,000 ms. It is one day shorter than TEST_PHASE_EXTENSION_TIME_IN_DAYS,
     * and the two are separate fields, so changing one does not move the other.
     */
    public static int TEST_PHASE_EXTENSION_TIME_FOR_POPUP_IN_DAYS = 2;

    /**
     * A plain int with no unit in its name. If it is used as a divisor or in a modulo, reassigning
     * it to 0 would make that integer operation throw ArithmeticException.
     */
    public static int RATE_OF_INTERSTITIAL = 20;

    /**
     * 60 minutes is 3,600,000 milliseconds.
     */
    public static int EVENT_HAPPEN_SOON_TIME_IN_MINUTES = 60;

    /**
     * rgb(148, 148, 148) packs to 0xFF949494, an opaque mid gray whose int value is negative
     * because the alpha byte is 0xFF.
     */
    public static int DEFAULT_ICON_COLOR = Color.rgb(148,148,148);
    /**
     * A packed ARGB value of 0 has alpha 0, so it is fully transparent. The same holds for
     * DEFAULT_WEEK_BACKGROUND_COLOR, DEFAULT_WIDGET_BORDER_COLOR and TIMELINE_BACKGROUND_COLOR.
     */
    public static int DEFAULT_GRID_COLOR = 0;
    public static int DEFAULT_WEEK_BACKGROUND_COLOR = 0;
    /**
     * Alpha 240 of 255 is about 94% opaque; like any color with alpha 128 or more, the int is
     * negative.
     */
    public static int DEFAULT_MONTH_EVENT_INDICATOR_COLOR = Color.argb(240, 200, 200, 200);
    public static int DEFAULT_WIDGET_BORDER_COLOR = 0;
    /**
     * Comma-separated with no spaces, so split(",") gives exactly "7" and "1", each of which
     * Integer.parseInt accepts. Written as "7, 1" the second token would be " 1", which parseInt
     * rejects with NumberFormatException unless it is trimmed first. The listed order is 7 then 1,
     * not ascending, so a reader should not rely on sorted input.
     */
    public static String DEFAULT_WEEKEND_DAYS_KEYS = "7,1";
    /**
     * Alpha 10 of 255 makes this black only about 4% opaque.
     */
    public static int DEFAULT_WEEKEND_BACKGROUND = Color.argb(10, 0, 0, 0);
    /**
     * Color.GRAY is the opaque value 0xFF888888, slightly darker than DEFAULT_ICON_COLOR at
     * 0xFF949494.
     */
    public static int TEST_PHASE_EXPIRED_COLOR = Color.GRAY;
    /**
     * Float.parseFloat("0.85") gives 0.85f regardless of the device locale, because it always
     * expects a dot; a comma form such as "0,85" throws NumberFormatException. Applied to a width
     * of 200 px the factor yields 170 px.
     */
    public static String CALENDARDAY_WIDTH_SCALING = "0.85";

    public static String NAVIGATION_SIGN = "\u21B6";

    /**
     * Negative, so it differs from AppWidgetManager.INVALID_APPWIDGET_ID, which is 0. It shares
     * the value -6 with PREVIEW_WIDGET_ID_RANGE, so an equality test against one of them also
     * matches the other.
     */
    public static int PREVIEW_WIDGET_ID = -6;
    /**
     * Far below -5 and -6, so small edits to those two IDs cannot make them collide with this one.
     */
    public static int PREVIEW_WIDGET_ID_LIMITED_DETAILS = -10000;
    /**
     * At display density 3.0 this is 780 px, and at 1.5 it is 390 px.
     */
    public static int PREVIEW_LAYOUT_HEIGHT_IN_DP = 260;

    /**
     * Same value as PREVIEW_WIDGET_ID, -6.
     */
    public static int PREVIEW_WIDGET_ID_RANGE = -6;

    /**
     * The event IDs -99, -100 and -1 are distinct negatives. Keep them distinct if one is changed.
     */
    public static int PROMOTION_EVENT_ID = -99;
    /**
     * One below PROMOTION_EVENT_ID. As an int it widens to long unchanged when compared with a
     * long event ID, so -100 == -100L is true and no cast is needed.
     */
    public static int CHANGELOG_EVENT_ID = -100;
    /**
     * The same number as UNKNOWN_VERSION and TASKS_SYNC_INTERVAL, and Color.WHITE is also -1 as an
     * int. The value alone cannot tell these apart, so a -1 test means a task event only when the
     * value tested is an event ID.
     */
    public static int TASK_EVENT_ID = -1;

    /**
     * A long, so comparing it with an int count widens the count first; a count of 150 equals the
     * limit and 151 exceeds it.
     */
    public static long TASK_SYNC_MAX_AMOUNT_OF_EVENTS = 150L;

    /**
     * Used by appending: "layout" + SINGLE_LINE_SUFFIX gives "layout_single_line".
     * endsWith(SINGLE_LINE_SUFFIX) recognizes such a name, and dropping the last 12 characters
     * restores the base, since the suffix is 12 characters long.
     */
    public static String SINGLE_LINE_SUFFIX = "_single_line";

    /**
     * A fixed key text; lookups with a new spelling no longer match entries written under the old
     * one, so changing it splits old and new data.
     */
    public static String DETAILS_RIGHT_ALIGN_KEY = "right_aligned";

    /**
     * These flags are text, not booleans, so a reader has to parse them. Boolean.parseBoolean
     * treats anything other than "true" (ignoring case) as false.
     */
    public static String LISTITEM_BACKGROUND_ENABLED = "false";
    /**
     * The only default among the five list-item text flags in this group that parses to true.
     */
    public static String LISTITEM_DIVIDE = "true";
    public static String LISTITEM_INCREASE_SPACE_BETWEEN_LISTITEMS = "false";
    /**
     * Separate from LISTITEM_BACKGROUND_USE_SOURCE_CALENDAR_COLOR on the next line; setting one to
     * "true" leaves the other at "false".
     */
    public static String LISTITEM_BACKGROUND_TODAY_USE_SOURCE_CALENDAR_COLOR = "false";
    public static String LISTITEM_BACKGROUND_USE_SOURCE_CALENDAR_COLOR = "false";
    /**
     * These bounds equal the smallest and largest keys of the six RADIUS_* maps. Widening them
     * without adding drawables makes lookups for the new radii return null.
     */
    public static int LISTITEM_MIN_BORDER_RADIUS = 0;
    public static int LISTITEM_MAX_BORDER_RADIUS = 50;
    /**
     * Held as text, so it must be parsed to an int before a RADIUS_* lookup. The parsed 10 lies
     * inside the 0 to 50 key range.
     */
    public static String LISTITEM_BORDER_RADIUS = "10";
    /**
     * Integer.parseInt("40") gives 40. Text with surrounding spaces such as " 40", or a decimal
     * such as "40.0", throws NumberFormatException, so a replacement value has to be plain digits.
     */
    public static String LISTITEM_HEIGHT = "40";
    /**
     * Stored as the decimal text of the packed ARGB int. argb(25, 0, 0, 0) is 0x19000000, so the
     * text is "419430400". The agenda-day and today values below give "838860800" (alpha 50) and
     * "922746880" (alpha 55). A color with alpha 128 or more has the top bit set and prints
     * negative, so whatever parses this text must accept a leading minus.
     */
    public static String LISTITEM_BACKGROUND_COLOR = String.valueOf(Color.argb(25, 0, 0, 0));
    /**
     * Alpha 50 is twice the alpha 25 of LISTITEM_BACKGROUND_COLOR, so this black tint is about 20%
     * opaque against roughly 10%.
     */
    public static String LISTITEM_BACKGROUND_COLOR_AGENDA_DAY = String.valueOf(Color.argb(50, 0, 0, 0));
    /**
     * Alpha 55 of 255 is about 22% opaque, five alpha steps stronger than the agenda-day value
     * above.
     */
    public static String LISTITEM_BACKGROUND_COLOR_TODAY = String.valueOf(Color.argb(55, 0, 0, 0));
    /**
     * Parses to true. Boolean.parseBoolean also accepts "TRUE" or "True", so a changed casing
     * keeps the same result.
     */
    public static String LISTITEM_BACKGROUND_COLOR_CURRENT_USE_TODAY_SETTINGS = "true";
    public static String LISTITEM_HIDE_WIDGET_BACKGROUND = "false";
    public static String LISTITEM_EVENT_ONLY = "false";

    /**
     * Parsed, 45 for each of the six rows counted by CALENDAR_ROW_SIZER adds up to 270.
     */
    public static String MONTH_CALENDAR_ROW_HEIGHT_DEFAULT = "45";
    /**
     * Defaults to "true", unlike the two month flags that follow, which both parse to false.
     */
    public static String MONTH_CALENDAR_EVENT_INDICATORS = "true";
    public static String MONTH_CALENDAR_KEEP_PAST_EVENT_INDICATORS = "false";
    /**
     * A month has 28 to 31 days, so the 42 cells of CALENDAR_DATES leave 11 to 14 cells for days
     * outside it.
     */
    public static String MONTH_CALENDAR_SHOW_INDICATORS_OF_NEIGHBOR_MONTH = "false";

    /**
     * The four agenda text flags starting here all default to "false" and parse to false.
     */
    public static String AGENDA_DAYS_SHOW_RANGE_OF_EVENT = "false";
    public static String AGENDA_DAYS_INCREASE_PADDING = "false";
    public static String AGENDA_DAYS_ALIGN_TO_LEFT = "false";
    public static String AGENDA_DAYS_REPEAT_AGENDA_DATE = "false";

    public static String TIMELINE_ENABLED = "false";
    /**
     * Unlike the text flags above, the timeline colors and flags are typed ints and booleans.
     * TIMELINE_ENABLED is the exception and stays text.
     */
    public static boolean TIMELINE_FONT_COLOR_USE_SOURCE_CALENDAR_COLOR = false;
    public static boolean TIMELINE_BACKGROUND_COLOR_USE_SOURCE_CALENDAR_COLOR = false;
    /**
     * argb(153, 85, 85, 85) packs to 0x99555555: a dark gray at 60% opacity (153 of 255), and a
     * negative int because alpha is 128 or more.
     */
    public static int TIMELINE_FONT_COLOR = Color.argb(153, 85, 85, 85);
    public static int TIMELINE_BACKGROUND_COLOR = 0;
    /**
     * argb(190, 204, 204, 204) packs to 0xBECCCCCC, a light gray at about 75% opacity.
     */
    public static int TIMELINE_EVENT_BACKGROUND_COLOR = Color.argb(190, 204, 204, 204);
    /**
     * Color.WHITE is 0xFFFFFFFF, which as an int equals -1, the same number as TASK_EVENT_ID and
     * UNKNOWN_VERSION.
     */
    public static int TIMELINE_EVENT_FONT_COLOR = Color.WHITE;
    public static boolean TIMELINE_EVENT_FONT_COLOR_USE_SOURCE_CALENDAR_COLOR = false;
    /**
     * The only one of the four timeline USE_SOURCE_CALENDAR_COLOR booleans whose default is true.
     */
    public static boolean TIMELINE_EVENT_BACKGROUND_COLOR_USE_SOURCE_CALENDAR_COLOR = true;
    /**
     * Holds the same ARGB value as ACCENT_COLOR but is written out separately, so it does not
     * follow a change to ACCENT_COLOR.
     */
    public static int TIMELINE_CURRENT_TIME_INDICATOR_COLOR = Color.argb(255, 255, 64, 129);
    /**
     * A float, whereas CALENDARDAY_WIDTH_SCALING is the text "0.85" and needs parsing.
     */
    public static float TIMELINE_SCALING = 0.80f;


    /**
     * Boxed Boolean. Assigning null compiles, but unboxing a null into a boolean throws
     * NullPointerException.
     */
    public static Boolean NOTIFICATION_WIDGET_LOCKSCREEN_ONLY = false;

    /**
     * A key name, not a timestamp. Lookups by this text only match entries written under the same
     * spelling, so renaming it separates new reads from data stored earlier.
     */
    public static String LAST_ACCESS_DATE_IN_MILLIS = "last_access_date_in_millis";

    /**
     * Also a key name, under the same spelling rule as LAST_ACCESS_DATE_IN_MILLIS.
     */
    public static String DISMISSED_EVENT_IDS = "dismissed_event_ids";

    //duration in minutes a user gets access to a locked setting for
    public static int TEMP_ACCESS_TO_SETTING_EXPIRE_TIME_IN_MINUTES = 10;

    /**
     * A typed boolean, so unlike the text flags it needs no parsing.
     */
    public static boolean HEADER_BOLD = false;

    /**
     * Parses to false; its color partner below is a typed int rather than text.
     */
    public static String EVENT_POSITION_ENABLED = "false";

    /**
     * Reads ACCENT_COLOR during static initialization, which runs in text order, so this must stay
     * below the declaration of ACCENT_COLOR.
     */
    public static int EVENT_POSITION_COLOR = ACCENT_COLOR;

    /**
     * A float in dp. At density 2.0 it becomes 2 px, while at 0.75 it becomes 0.75 px, which turns
     * into 1 px when rounded but 0 px when truncated.
     */
    public static float LISTITEM_BACKGROUND_SPACING_IN_DP = 1f;

    /**
     * rgb(252, 193, 46) packs to 0xFFFCC12E, fully opaque.
     */
    public static int PROMOTION_EVENT_COLOR = Color.rgb(252, 193, 46); //yellow

    /**
     * Written in hex: 0x85, 0xb3 and 0x78 are 133, 179 and 120 in decimal, so the packed value is
     * 0xFF85B378.
     */
    public static int SIMPLE_LAYOUT_PROGRESS_COLOR = Color.rgb(0x85, 0xb3, 0x78);
    /**
     * 228 is 0xE4, giving the opaque 0xFFE4E4E4, lighter than SIMPLE_LAYOUT_BADGE_SOON below.
     */
    public static int SIMPLE_LAYOUT_PROGRESS_BACKGROUND_COLOR = Color.rgb(228, 228, 228);
    /**
     * 185 is 0xB9, giving the opaque 0xFFB9B9B9.
     */
    public static int SIMPLE_LAYOUT_BADGE_SOON = Color.rgb(185, 185, 185);

    /**
     * 48 label IDs, at indexes 0 to 47. TIMELINE_INDICATORS holds 48 line IDs in the same
     * numbering, so the two lists must keep the same length.
     */
    public static final List<Integer> TIMELINE_TIME_LABELS = Collections.unmodifiableList(new ArrayList<Integer>() {
        {
            // Index i holds hour_text i, starting at hour_text0, so no offset is needed; get(48)
            // or get(-1) throws IndexOutOfBoundsException.
            add(R.id.hour_text0);
            add(R.id.hour_text1);
            add(R.id.hour_text2);
            add(R.id.hour_text3);
            add(R.id.hour_text4);
            add(R.id.hour_text5);
            add(R.id.hour_text6);
            add(R.id.hour_text7);
            add(R.id.hour_text8);
            add(R.id.hour_text9);
            add(R.id.hour_text10);
            add(R.id.hour_text11);
            add(R.id.hour_text12);
            add(R.id.hour_text13);
            add(R.id.hour_text14);
            add(R.id.hour_text15);
            add(R.id.hour_text16);
            add(R.id.hour_text17);
            add(R.id.hour_text18);
            add(R.id.hour_text19);
            add(R.id.hour_text20);
            add(R.id.hour_text21);
            add(R.id.hour_text22);
            add(R.id.hour_text23);
            add(R.id.hour_text24);
            add(R.id.hour_text25);
            add(R.id.hour_text26);
            add(R.id.hour_text27);
            add(R.id.hour_text28);
            add(R.id.hour_text29);
            add(R.id.hour_text30);
            add(R.id.hour_text31);
            add(R.id.hour_text32);
            add(R.id.hour_text33);
            add(R.id.hour_text34);
            add(R.id.hour_text35);
            add(R.id.hour_text36);
            add(R.id.hour_text37);
            add(R.id.hour_text38);
            add(R.id.hour_text39);
            add(R.id.hour_text40);
            add(R.id.hour_text41);
            add(R.id.hour_text42);
            add(R.id.hour_text43);
            add(R.id.hour_text44);
            add(R.id.hour_text45);
            add(R.id.hour_text46);
            // Index 47 is the last valid index, matching the last entry of TIMELINE_INDICATORS.
            add(R.id.hour_text47);
        }
    });

    /**
     * Same 48-entry numbering as TIMELINE_TIME_LABELS; an index valid in one is valid in the
     * other.
     */
    public static final List<Integer> TIMELINE_INDICATORS = Collections.unmodifiableList(new ArrayList<Integer>() {
        {
            // Index i holds hour_line i, so one index picks a label from TIMELINE_TIME_LABELS and
            // its line from here together.
            add(R.id.hour_line0);
            add(R.id.hour_line1);
            add(R.id.hour_line2);
            add(R.id.hour_line3);
            add(R.id.hour_line4);
            add(R.id.hour_line5);
            add(R.id.hour_line6);
            add(R.id.hour_line7);
            add(R.id.hour_line8);
            add(R.id.hour_line9);
            add(R.id.hour_line10);
            add(R.id.hour_line11);
            add(R.id.hour_line12);
            add(R.id.hour_line13);
            add(R.id.hour_line14);
            add(R.id.hour_line15);
            add(R.id.hour_line16);
            add(R.id.hour_line17);
            add(R.id.hour_line18);
            add(R.id.hour_line19);
            add(R.id.hour_line20);
            add(R.id.hour_line21);
            add(R.id.hour_line22);
            add(R.id.hour_line23);
            add(R.id.hour_line24);
            add(R.id.hour_line25);
            add(R.id.hour_line26);
            add(R.id.hour_line27);
            add(R.id.hour_line28);
            add(R.id.hour_line29);
            add(R.id.hour_line30);
            add(R.id.hour_line31);
            add(R.id.hour_line32);
            add(R.id.hour_line33);
            add(R.id.hour_line34);
            add(R.id.hour_line35);
            add(R.id.hour_line36);
            add(R.id.hour_line37);
            add(R.id.hour_line38);
            add(R.id.hour_line39);
            add(R.id.hour_line40);
            add(R.id.hour_line41);
            add(R.id.hour_line42);
            add(R.id.hour_line43);
            add(R.id.hour_line44);
            add(R.id.hour_line45);
            add(R.id.hour_line46);
            add(R.id.hour_line47);
        }
    });

    // List for default progressbar layouts
    public static final Map<Integer, Integer> PROGRESSBAR_LAYOUTS = Collections.unmodifiableMap(new HashMap<Integer, Integer>() {
        {
            // Keys 0 to 100 map onto 51 layouts. Key k goes to progress_n, with n equal to k / 2
            // rounded up: 0 gives progress_0, 1 and 2 give progress_1, 57 and 58 give progress_29,
            // and 99 and 100 give progress_50. A key outside 0 to 100 gets null from get.
            put(0, R.layout.progress_0);
            // Keys are autoboxed Integer, so get needs an int or Integer argument. A computed
            // value cast with (int) truncates: 57.9 becomes 57, which maps to progress_29.
            put(1, R.layout.progress_1);
            put(2, R.layout.progress_1);
            put(3, R.layout.progress_2);
            put(4, R.layout.progress_2);
            put(5, R.layout.progress_3);
            put(6, R.layout.progress_3);
            put(7, R.layout.progress_4);
            put(8, R.layout.progress_4);
            put(9, R.layout.progress_5);
            put(10, R.layout.progress_5);
            put(11, R.layout.progress_6);
            put(12, R.layout.progress_6);
            put(13, R.layout.progress_7);
            put(14, R.layout.progress_7);
            put(15, R.layout.progress_8);
            put(16, R.layout.progress_8);
            put(17, R.layout.progress_9);
            put(18, R.layout.progress_9);
            put(19, R.layout.progress_10);
            put(20, R.layout.progress_10);
            put(21, R.layout.progress_11);
            put(22, R.layout.progress_11);
            put(23, R.layout.progress_12);
            put(24, R.layout.progress_12);
            put(25, R.layout.progress_13);
            put(26, R.layout.progress_13);
            put(27, R.layout.progress_14);
            put(28, R.layout.progress_14);
            put(29, R.layout.progress_15);
            put(30, R.layout.progress_15);
            put(31, R.layout.progress_16);
            put(32, R.layout.progress_16);
            put(33, R.layout.progress_17);
            put(34, R.layout.progress_17);
            put(35, R.layout.progress_18);
            put(36, R.layout.progress_18);
            put(37, R.layout.progress_19);
            put(38, R.layout.progress_19);
            put(39, R.layout.progress_20);
            put(40, R.layout.progress_20);
            put(41, R.layout.progress_21);
            put(42, R.layout.progress_21);
            put(43, R.layout.progress_22);
            put(44, R.layout.progress_22);
            put(45, R.layout.progress_23);
            put(46, R.layout.progress_23);
            put(47, R.layout.progress_24);
            put(48, R.layout.progress_24);
            put(49, R.layout.progress_25);
            put(50, R.layout.progress_25);
            put(51, R.layout.progress_26);
            put(52, R.layout.progress_26);
            put(53, R.layout.progress_27);
            put(54, R.layout.progress_27);
            put(55, R.layout.progress_28);
            put(56, R.layout.progress_28);
            put(57, R.layout.progress_29);
            put(58, R.layout.progress_29);
            put(59, R.layout.progress_30);
            put(60, R.layout.progress_30);
            put(61, R.layout.progress_31);
            put(62, R.layout.progress_31);
            put(63, R.layout.progress_32);
            put(64, R.layout.progress_32);
            put(65, R.layout.progress_33);
            put(66, R.layout.progress_33);
            put(67, R.layout.progress_34);
            put(68, R.layout.progress_34);
            put(69, R.layout.progress_35);
            put(70, R.layout.progress_35);
            put(71, R.layout.progress_36);
            put(72, R.layout.progress_36);
            put(73, R.layout.progress_37);
            put(74, R.layout.progress_37);
            put(75, R.layout.progress_38);
            put(76, R.layout.progress_38);
            put(77, R.layout.progress_39);
            put(78, R.layout.progress_39);
            put(79, R.layout.progress_40);
            put(80, R.layout.progress_40);
            put(81, R.layout.progress_41);
            put(82, R.layout.progress_41);
            put(83, R.layout.progress_42);
            put(84, R.layout.progress_42);
            put(85, R.layout.progress_43);
            put(86, R.layout.progress_43);
            put(87, R.layout.progress_44);
            put(88, R.layout.progress_44);
            put(89, R.layout.progress_45);
            put(90, R.layout.progress_45);
            put(91, R.layout.progress_46);
            put(92, R.layout.progress_46);
            put(93, R.layout.progress_47);
            put(94, R.layout.progress_47);
            put(95, R.layout.progress_48);
            put(96, R.layout.progress_48);
            put(97, R.layout.progress_49);
            put(98, R.layout.progress_49);
            put(99, R.layout.progress_50);
            // 100 is the largest key. get(101) returns null, and unboxing that null into an int
            // throws NullPointerException, so a value must be clamped into 0 to 100 before the
            // lookup.
            put(100, R.layout.progress_50);
        }
    });


    /**
     * A typed boolean whose default is true.
     */
    public static boolean HIDE_NAVIGATION_BUTTONS = true;

    public static boolean SINGLE_LINE_MODE_SHOW_END_TIME = false;

    public static boolean CONTACT_EVENTS_ENABLED = false;
    /**
     * Compared as text, so equals gives reliable matches where == may not, and the comparison is
     * case-sensitive: "Hide" does not equal "hide".
     */
    public static String CONTACT_EVENTS_PROFILE_PICTURE = "show_placeholder_icon";
    /**
     * Differs from the "show_placeholder_icon" default above, so the two defaults select different
     * options.
     */
    public static String CONTACT_EVENTS_PROFILE_PICTURE_DEFAULT_FREE_VERSION = "hide";
    /**
     * A one-time copy of ACCENT_COLOR, like EVENT_POSITION_COLOR, and under the same ordering
     * rule.
     */
    public static int CONTACT_EVENTS_SOURCE_COLOR = ACCENT_COLOR;

    public static boolean TASKS_ENABLED = false;
    /**
     * The same -1 as UNKNOWN_VERSION and TASK_EVENT_ID; a test for a positive interval is false
     * for this default.
     */
    public static int TASKS_SYNC_INTERVAL = -1;

    // List for background radius layouts
    public static final Map<Integer, Integer> RADIUS_LAYOUTS = Collections.unmodifiableMap(new HashMap<Integer, Integer>() {
        {
            // Keys run from 0 to 50, matching LISTITEM_MIN_BORDER_RADIUS and
            // LISTITEM_MAX_BORDER_RADIUS; a radius outside that range gets null from get. The
            // ripple, top and bottom variants use the same keys, so a radius that resolves here
            // resolves in all of them. Keys are boxed Integer, so a lookup with a long or Long
            // value never matches.
            put(0, R.drawable.rad0);
            put(1, R.drawable.rad1);
            put(2, R.drawable.rad2);
            put(3, R.drawable.rad3);
            put(4, R.drawable.rad4);
            // BACKGROUND_DEFAULT_RADIUS and BADGE_DEFAULT_RADIUS, both 5, resolve here to rad5.
            put(5, R.drawable.rad5);
            put(6, R.drawable.rad6);
            put(7, R.drawable.rad7);
            put(8, R.drawable.rad8);
            put(9, R.drawable.rad9);
            // LISTITEM_BORDER_RADIUS, parsed from "10", lands on this key and resolves to rad10.
            put(10, R.drawable.rad10);
            put(11, R.drawable.rad11);
            put(12, R.drawable.rad12);
            put(13, R.drawable.rad13);
            put(14, R.drawable.rad14);
            put(15, R.drawable.rad15);
            put(16, R.drawable.rad16);
            put(17, R.drawable.rad17);
            put(18, R.drawable.rad18);
            put(19, R.drawable.rad19);
            put(20, R.drawable.rad20);
            put(21, R.drawable.rad21);
            put(22, R.drawable.rad22);
            put(23, R.drawable.rad23);
            put(24, R.drawable.rad24);
            put(25, R.drawable.rad25);
            put(26, R.drawable.rad26);
            put(27, R.drawable.rad27);
            put(28, R.drawable.rad28);
            put(29, R.drawable.rad29);
            put(30, R.drawable.rad30);
            put(31, R.drawable.rad31);
            put(32, R.drawable.rad32);
            put(33, R.drawable.rad33);
            put(34, R.drawable.rad34);
            put(35, R.drawable.rad35);
            put(36, R.drawable.rad36);
            put(37, R.drawable.rad37);
            put(38, R.drawable.rad38);
            put(39, R.drawable.rad39);
            put(40, R.drawable.rad40);
            put(41, R.drawable.rad41);
            put(42, R.drawable.rad42);
            put(43, R.drawable.rad43);
            put(44, R.drawable.rad44);
            put(45, R.drawable.rad45);
            put(46, R.drawable.rad46);
            put(47, R.drawable.rad47);
            put(48, R.drawable.rad48);
            put(49, R.drawable.rad49);
            // 50 is the largest key, equal to LISTITEM_MAX_BORDER_RADIUS. get(51) returns null,
            // and passing that null where an int resource ID is expected throws
            // NullPointerException on unboxing.
            put(50, R.drawable.rad50);
        }
    });

    /**
     * The initializer adds nothing, and the only reference to the inner set is held by the
     * unmodifiable wrapper, so the set stays empty: contains returns false for every string and
     * add throws UnsupportedOperationException.
     */
    public static final Set<String> REFUNDS = Collections.unmodifiableSet(new HashSet<String>() {
        {
        }
    });

    // List for background radius ripple layouts
    public static final Map<Integer, Integer> RADIUS_RIPPLE_LAYOUTS = Collections.unmodifiableMap(new HashMap<Integer, Integer>() {
        {
            // Same 0 to 50 keys as RADIUS_LAYOUTS. Key 40 is put twice with the same drawable; the
            // later put replaces it with an equal value, leaving 51 entries.
            put(0, R.drawable.radr0);
            // The ripple maps hold radr drawables while RADIUS_LAYOUTS, RADIUS_TOP_LAYOUTS and
            // RADIUS_BOTTOM_LAYOUTS hold rad drawables. A lookup in the wrong map of a pair still
            // returns a value, only the other variant, so no exception points out the mix-up.
            put(1, R.drawable.radr1);
            put(2, R.drawable.radr2);
            put(3, R.drawable.radr3);
            put(4, R.drawable.radr4);
            put(5, R.drawable.radr5);
            put(6, R.drawable.radr6);
            put(7, R.drawable.radr7);
            put(8, R.drawable.radr8);
            put(9, R.drawable.radr9);
            put(10, R.drawable.radr10);
            put(11, R.drawable.radr11);
            put(12, R.drawable.radr12);
            put(13, R.drawable.radr13);
            put(14, R.drawable.radr14);
            put(15, R.drawable.radr15);
            put(16, R.drawable.radr16);
            put(17, R.drawable.radr17);
            put(18, R.drawable.radr18);
            put(19, R.drawable.radr19);
            put(20, R.drawable.radr20);
            put(21, R.drawable.radr21);
            put(22, R.drawable.radr22);
            put(23, R.drawable.radr23);
            put(24, R.drawable.radr24);
            put(25, R.drawable.radr25);
            put(26, R.drawable.radr26);
            put(27, R.drawable.radr27);
            put(28, R.drawable.radr28);
            put(29, R.drawable.radr29);
            put(30, R.drawable.radr30);
            put(31, R.drawable.radr31);
            put(32, R.drawable.radr32);
            put(33, R.drawable.radr33);
            put(34, R.drawable.radr34);
            put(35, R.drawable.radr35);
            put(36, R.drawable.radr36);
            put(37, R.drawable.radr37);
            put(38, R.drawable.radr38);
            put(39, R.drawable.radr39);
            put(40, R.drawable.radr40);
            put(40, R.drawable.radr40);
            put(41, R.drawable.radr41);
            put(42, R.drawable.radr42);
            put(43, R.drawable.radr43);
            put(44, R.drawable.radr44);
            put(45, R.drawable.radr45);
            put(46, R.drawable.radr46);
            put(47, R.drawable.radr47);
            put(48, R.drawable.radr48);
            put(49, R.drawable.radr49);
            put(50, R.drawable.radr50);
        }
    });

    // List for top background radius ripple layouts
    public static final Map<Integer, Integer> RADIUS_RIPPLE_TOP_LAYOUTS = Collections.unmodifiableMap(new HashMap<Integer, Integer>() {
        {
            // Same 0 to 50 keys as RADIUS_LAYOUTS. Key 40 is put twice with an equal value, so
            // there are 51 entries.
            put(0, R.drawable.radr_top0);
            // The same radius key picks radr_top n here and rad_top n in RADIUS_TOP_LAYOUTS; key
            // 10 gives radr_top10 and rad_top10.
            put(1, R.drawable.radr_top1);
            put(2, R.drawable.radr_top2);
            put(3, R.drawable.radr_top3);
            put(4, R.drawable.radr_top4);
            put(5, R.drawable.radr_top5);
            put(6, R.drawable.radr_top6);
            put(7, R.drawable.radr_top7);
            put(8, R.drawable.radr_top8);
            put(9, R.drawable.radr_top9);
            put(10, R.drawable.radr_top10);
            put(11, R.drawable.radr_top11);
            put(12, R.drawable.radr_top12);
            put(13, R.drawable.radr_top13);
            put(14, R.drawable.radr_top14);
            put(15, R.drawable.radr_top15);
            put(16, R.drawable.radr_top16);
            put(17, R.drawable.radr_top17);
            put(18, R.drawable.radr_top18);
            put(19, R.drawable.radr_top19);
            put(20, R.drawable.radr_top20);
            put(21, R.drawable.radr_top21);
            put(22, R.drawable.radr_top22);
            put(23, R.drawable.radr_top23);
            put(24, R.drawable.radr_top24);
            put(25, R.drawable.radr_top25);
            put(26, R.drawable.radr_top26);
            put(27, R.drawable.radr_top27);
            put(28, R.drawable.radr_top28);
            put(29, R.drawable.radr_top29);
            put(30, R.drawable.radr_top30);
            put(31, R.drawable.radr_top31);
            put(32, R.drawable.radr_top32);
            put(33, R.drawable.radr_top33);
            put(34, R.drawable.radr_top34);
            put(35, R.drawable.radr_top35);
            put(36, R.drawable.radr_top36);
            put(37, R.drawable.radr_top37);
            put(38, R.drawable.radr_top38);
            put(39, R.drawable.radr_top39);
            put(40, R.drawable.radr_top40);
            put(40, R.drawable.radr_top40);
            put(41, R.drawable.radr_top41);
            put(42, R.drawable.radr_top42);
            put(43, R.drawable.radr_top43);
            put(44, R.drawable.radr_top44);
            put(45, R.drawable.radr_top45);
            put(46, R.drawable.radr_top46);
            put(47, R.drawable.radr_top47);
            put(48, R.drawable.radr_top48);
            put(49, R.drawable.radr_top49);
            put(50, R.drawable.radr_top50);
        }
    });

    // List for bottom background radius ripple layouts
    public static final Map<Integer, Integer> RADIUS_RIPPLE_BOTTOM_LAYOUTS = Collections.unmodifiableMap(new HashMap<Integer, Integer>() {
        {
            // Same 0 to 50 keys as RADIUS_LAYOUTS. Key 40 is put twice with an equal value, so
            // there are 51 entries.
            put(0, R.drawable.radr_bottom0);
            // The same radius key picks radr_bottom n here and rad_bottom n in
            // RADIUS_BOTTOM_LAYOUTS; key 10 gives radr_bottom10 and rad_bottom10.
            put(1, R.drawable.radr_bottom1);
            put(2, R.drawable.radr_bottom2);
            put(3, R.drawable.radr_bottom3);
            put(4, R.drawable.radr_bottom4);
            put(5, R.drawable.radr_bottom5);
            put(6, R.drawable.radr_bottom6);
            put(7, R.drawable.radr_bottom7);
            put(8, R.drawable.radr_bottom8);
            put(9, R.drawable.radr_bottom9);
            put(10, R.drawable.radr_bottom10);
            put(11, R.drawable.radr_bottom11);
            put(12, R.drawable.radr_bottom12);
            put(13, R.drawable.radr_bottom13);
            put(14, R.drawable.radr_bottom14);
            put(15, R.drawable.radr_bottom15);
            put(16, R.drawable.radr_bottom16);
            put(17, R.drawable.radr_bottom17);
            put(18, R.drawable.radr_bottom18);
            put(19, R.drawable.radr_bottom19);
            put(20, R.drawable.radr_bottom20);
            put(21, R.drawable.radr_bottom21);
            put(22, R.drawable.radr_bottom22);
            put(23, R.drawable.radr_bottom23);
            put(24, R.drawable.radr_bottom24);
            put(25, R.drawable.radr_bottom25);
            put(26, R.drawable.radr_bottom26);
            put(27, R.drawable.radr_bottom27);
            put(28, R.drawable.radr_bottom28);
            put(29, R.drawable.radr_bottom29);
            put(30, R.drawable.radr_bottom30);
            put(31, R.drawable.radr_bottom31);
            put(32, R.drawable.radr_bottom32);
            put(33, R.drawable.radr_bottom33);
            put(34, R.drawable.radr_bottom34);
            put(35, R.drawable.radr_bottom35);
            put(36, R.drawable.radr_bottom36);
            put(37, R.drawable.radr_bottom37);
            put(38, R.drawable.radr_bottom38);
            put(39, R.drawable.radr_bottom39);
            put(40, R.drawable.radr_bottom40);
            put(40, R.drawable.radr_bottom40);
            put(41, R.drawable.radr_bottom41);
            put(42, R.drawable.radr_bottom42);
            put(43, R.drawable.radr_bottom43);
            put(44, R.drawable.radr_bottom44);
            put(45, R.drawable.radr_bottom45);
            put(46, R.drawable.radr_bottom46);
            put(47, R.drawable.radr_bottom47);
            put(48, R.drawable.radr_bottom48);
            put(49, R.drawable.radr_bottom49);
            put(50, R.drawable.radr_bottom50);
        }
    });

    // List for top background radius layouts
    public static final Map<Integer, Integer> RADIUS_TOP_LAYOUTS = Collections.unmodifiableMap(new HashMap<Integer, Integer>() {
        {
            // Same 0 to 50 keys as RADIUS_LAYOUTS. Key 40 is put twice with an equal value, so
            // there are 51 entries.
            put(0, R.drawable.rad_top0);
            // Paired with RADIUS_RIPPLE_TOP_LAYOUTS on the same keys; key 5, the default radius,
            // gives rad_top5 here and radr_top5 there.
            put(1, R.drawable.rad_top1);
            put(2, R.drawable.rad_top2);
            put(3, R.drawable.rad_top3);
            put(4, R.drawable.rad_top4);
            put(5, R.drawable.rad_top5);
            put(6, R.drawable.rad_top6);
            put(7, R.drawable.rad_top7);
            put(8, R.drawable.rad_top8);
            put(9, R.drawable.rad_top9);
            put(10, R.drawable.rad_top10);
            put(11, R.drawable.rad_top11);
            put(12, R.drawable.rad_top12);
            put(13, R.drawable.rad_top13);
            put(14, R.drawable.rad_top14);
            put(15, R.drawable.rad_top15);
            put(16, R.drawable.rad_top16);
            put(17, R.drawable.rad_top17);
            put(18, R.drawable.rad_top18);
            put(19, R.drawable.rad_top19);
            put(20, R.drawable.rad_top20);
            put(21, R.drawable.rad_top21);
            put(22, R.drawable.rad_top22);
            put(23, R.drawable.rad_top23);
            put(24, R.drawable.rad_top24);
            put(25, R.drawable.rad_top25);
            put(26, R.drawable.rad_top26);
            put(27, R.drawable.rad_top27);
            put(28, R.drawable.rad_top28);
            put(29, R.drawable.rad_top29);
            put(30, R.drawable.rad_top30);
            put(31, R.drawable.rad_top31);
            put(32, R.drawable.rad_top32);
            put(33, R.drawable.rad_top33);
            put(34, R.drawable.rad_top34);
            put(35, R.drawable.rad_top35);
            put(36, R.drawable.rad_top36);
            put(37, R.drawable.rad_top37);
            put(38, R.drawable.rad_top38);
            put(39, R.drawable.rad_top39);
            put(40, R.drawable.rad_top40);
            put(40, R.drawable.rad_top40);
            put(41, R.drawable.rad_top41);
            put(42, R.drawable.rad_top42);
            put(43, R.drawable.rad_top43);
            put(44, R.drawable.rad_top44);
            put(45, R.drawable.rad_top45);
            put(46, R.drawable.rad_top46);
            put(47, R.drawable.rad_top47);
            put(48, R.drawable.rad_top48);
            put(49, R.drawable.rad_top49);
            put(50, R.drawable.rad_top50);
        }
    });

    // List for bottom background radius layouts
    public static final Map<Integer, Integer> RADIUS_BOTTOM_LAYOUTS = Collections.unmodifiableMap(new HashMap<Integer, Integer>() {
        {
            // Same 0 to 50 keys as RADIUS_LAYOUTS. Key 40 is put twice with an equal value, so
            // there are 51 entries.
            put(0, R.drawable.rad_bottom0);
            // Paired with RADIUS_RIPPLE_BOTTOM_LAYOUTS on the same keys; key 5, the default
            // radius, gives rad_bottom5 here and radr_bottom5 there.
            put(1, R.drawable.rad_bottom1);
            put(2, R.drawable.rad_bottom2);
            put(3, R.drawable.rad_bottom3);
            put(4, R.drawable.rad_bottom4);
            put(5, R.drawable.rad_bottom5);
            put(6, R.drawable.rad_bottom6);
            put(7, R.drawable.rad_bottom7);
            put(8, R.drawable.rad_bottom8);
            put(9, R.drawable.rad_bottom9);
            put(10, R.drawable.rad_bottom10);
            put(11, R.drawable.rad_bottom11);
            put(12, R.drawable.rad_bottom12);
            put(13, R.drawable.rad_bottom13);
            put(14, R.drawable.rad_bottom14);
            put(15, R.drawable.rad_bottom15);
            put(16, R.drawable.rad_bottom16);
            put(17, R.drawable.rad_bottom17);
            put(18, R.drawable.rad_bottom18);
            put(19, R.drawable.rad_bottom19);
            put(20, R.drawable.rad_bottom20);
            put(21, R.drawable.rad_bottom21);
            put(22, R.drawable.rad_bottom22);
            put(23, R.drawable.rad_bottom23);
            put(24, R.drawable.rad_bottom24);
            put(25, R.drawable.rad_bottom25);
            put(26, R.drawable.rad_bottom26);
            put(27, R.drawable.rad_bottom27);
            put(28, R.drawable.rad_bottom28);
            put(29, R.drawable.rad_bottom29);
            put(30, R.drawable.rad_bottom30);
            put(31, R.drawable.rad_bottom31);
            put(32, R.drawable.rad_bottom32);
            put(33, R.drawable.rad_bottom33);
            put(34, R.drawable.rad_bottom34);
            put(35, R.drawable.rad_bottom35);
            put(36, R.drawable.rad_bottom36);
            put(37, R.drawable.rad_bottom37);
            put(38, R.drawable.rad_bottom38);
            put(39, R.drawable.rad_bottom39);
            put(40, R.drawable.rad_bottom40);
            put(40, R.drawable.rad_bottom40);
            put(41, R.drawable.rad_bottom41);
            put(42, R.drawable.rad_bottom42);
            put(43, R.drawable.rad_bottom43);
            put(44, R.drawable.rad_bottom44);
            put(45, R.drawable.rad_bottom45);
            put(46, R.drawable.rad_bottom46);
            put(47, R.drawable.rad_bottom47);
            put(48, R.drawable.rad_bottom48);
            put(49, R.drawable.rad_bottom49);
            put(50, R.drawable.rad_bottom50);
        }
    });

    /**
     * Both defaults of 5 lie inside the 0 to 50 key range of the RADIUS_* maps.
     */
    public static int BACKGROUND_DEFAULT_RADIUS = 5;

    public static int BADGE_DEFAULT_RADIUS = 5;

    public static boolean BADGE_BORDERED = false;

    // List for date icons
    public static final Map<Integer, Integer> DATE_ICONS = Collections.unmodifiableMap(new HashMap<Integer, Integer>() {
        {
            // Keys are 1 to 31 only, one per day number of a month. A lookup with 0 or 32 gets
            // null.
            put(1, R.drawable.calendar_day_1);
            // Keys start at 1, so a zero-based day index needs +1 first: index 0 becomes key 1 and
            // calendar_day_1. The keys are Integer, so a get with a long day value never matches.
            put(2, R.drawable.calendar_day_2);
            put(3, R.drawable.calendar_day_3);
            put(4, R.drawable.calendar_day_4);
            put(5, R.drawable.calendar_day_5);
            put(6, R.drawable.calendar_day_6);
            put(7, R.drawable.calendar_day_7);
            put(8, R.drawable.calendar_day_8);
            put(9, R.drawable.calendar_day_9);
            put(10, R.drawable.calendar_day_10);
            put(11, R.drawable.calendar_day_11);
            put(12, R.drawable.calendar_day_12);
            put(13, R.drawable.calendar_day_13);
            put(14, R.drawable.calendar_day_14);
            put(15, R.drawable.calendar_day_15);
            put(16, R.drawable.calendar_day_16);
            put(17, R.drawable.calendar_day_17);
            put(18, R.drawable.calendar_day_18);
            put(19, R.drawable.calendar_day_19);
            put(20, R.drawable.calendar_day_20);
            put(21, R.drawable.calendar_day_21);
            put(22, R.drawable.calendar_day_22);
            put(23, R.drawable.calendar_day_23);
            put(24, R.drawable.calendar_day_24);
            put(25, R.drawable.calendar_day_25);
            put(26, R.drawable.calendar_day_26);
            put(27, R.drawable.calendar_day_27);
            put(28, R.drawable.calendar_day_28);
            put(29, R.drawable.calendar_day_29);
            put(30, R.drawable.calendar_day_30);
            // 31 is the last key, and get(32) returns null.
            put(31, R.drawable.calendar_day_31);
        }
    });


    /**
     * 42 entries, which is 6 rows of 7. CALENDAR_DATES_EVENT_INDICATOR, CALENDAR_DATES_BACKGROUND,
     * CALENDAR_DATES_BACKGROUND_BORDER, CALENDAR_DATES_CLICK_LAYER and
     * CALENDAR_DATES_INDICATOR_CLASSIC hold 42 IDs in the same numbering, so a position valid here
     * is valid in each of them. Change all six together.
     */
    public static final List<Integer> CALENDAR_DATES = Collections.unmodifiableList(new ArrayList<Integer>() {
        {
            // List index i holds date_tv(i + 1). A cell at zero-based row r and column c sits at
            // index r * 7 + c: row 2, column 3 gives 17, which is date_tv18.
            add(R.id.date_tv1);
            add(R.id.date_tv2);
            add(R.id.date_tv3);
            add(R.id.date_tv4);
            add(R.id.date_tv5);
            add(R.id.date_tv6);
            // Index 6, date_tv7, ends the first row of seven; index 7 opens the second.
            add(R.id.date_tv7);
            add(R.id.date_tv8);
            add(R.id.date_tv9);
            add(R.id.date_tv10);
            add(R.id.date_tv11);
            add(R.id.date_tv12);
            add(R.id.date_tv13);
            add(R.id.date_tv14);
            add(R.id.date_tv15);
            add(R.id.date_tv16);
            add(R.id.date_tv17);
            add(R.id.date_tv18);
            add(R.id.date_tv19);
            add(R.id.date_tv20);
            add(R.id.date_tv21);
            add(R.id.date_tv22);
            add(R.id.date_tv23);
            add(R.id.date_tv24);
            add(R.id.date_tv25);
            add(R.id.date_tv26);
            add(R.id.date_tv27);
            add(R.id.date_tv28);
            add(R.id.date_tv29);
            add(R.id.date_tv30);
            add(R.id.date_tv31);
            add(R.id.date_tv32);
            add(R.id.date_tv33);
            add(R.id.date_tv34);
            add(R.id.date_tv35);
            add(R.id.date_tv36);
            add(R.id.date_tv37);
            add(R.id.date_tv38);
            add(R.id.date_tv39);
            add(R.id.date_tv40);
            add(R.id.date_tv41);
            // Index 41 is the last; get(42) throws IndexOutOfBoundsException.
            add(R.id.date_tv42);
        }
    });

    /**
     * Parallel to CALENDAR_DATES: 42 entries in the same numbering.
     */
    public static final List<Integer> CALENDAR_DATES_EVENT_INDICATOR = Collections.unmodifiableList(new ArrayList<Integer>() {
        {
            // Same one-off numbering as CALENDAR_DATES: index 17 holds event_indicator18.
            add(R.id.event_indicator1);
            add(R.id.event_indicator2);
            add(R.id.event_indicator3);
            add(R.id.event_indicator4);
            add(R.id.event_indicator5);
            add(R.id.event_indicator6);
            add(R.id.event_indicator7);
            add(R.id.event_indicator8);
            add(R.id.event_indicator9);
            add(R.id.event_indicator10);
            add(R.id.event_indicator11);
            add(R.id.event_indicator12);
            add(R.id.event_indicator13);
            add(R.id.event_indicator14);
            add(R.id.event_indicator15);
            add(R.id.event_indicator16);
            add(R.id.event_indicator17);
            add(R.id.event_indicator18);
            add(R.id.event_indicator19);
            add(R.id.event_indicator20);
            add(R.id.event_indicator21);
            add(R.id.event_indicator22);
            add(R.id.event_indicator23);
            add(R.id.event_indicator24);
            add(R.id.event_indicator25);
            add(R.id.event_indicator26);
            add(R.id.event_indicator27);
            add(R.id.event_indicator28);
            add(R.id.event_indicator29);
            add(R.id.event_indicator30);
            add(R.id.event_indicator31);
            add(R.id.event_indicator32);
            add(R.id.event_indicator33);
            add(R.id.event_indicator34);
            add(R.id.event_indicator35);
            add(R.id.event_indicator36);
            add(R.id.event_indicator37);
            add(R.id.event_indicator38);
            add(R.id.event_indicator39);
            add(R.id.event_indicator40);
            add(R.id.event_indicator41);
            add(R.id.event_indicator42);
        }
    });

    /**
     * Parallel to CALENDAR_DATES: 42 entries in the same numbering.
     */
    public static final List<Integer> CALENDAR_DATES_BACKGROUND = Collections.unmodifiableList(new ArrayList<Integer>() {
        {
            // Same one-off numbering as CALENDAR_DATES: index 17 holds background18.
            add(R.id.background1);
            add(R.id.background2);
            add(R.id.background3);
            add(R.id.background4);
            add(R.id.background5);
            add(R.id.background6);
            add(R.id.background7);
            add(R.id.background8);
            add(R.id.background9);
            add(R.id.background10);
            add(R.id.background11);
            add(R.id.background12);
            add(R.id.background13);
            add(R.id.background14);
            add(R.id.background15);
            add(R.id.background16);
            add(R.id.background17);
            add(R.id.background18);
            add(R.id.background19);
            add(R.id.background20);
            add(R.id.background21);
            add(R.id.background22);
            add(R.id.background23);
            add(R.id.background24);
            add(R.id.background25);
            add(R.id.background26);
            add(R.id.background27);
            add(R.id.background28);
            add(R.id.background29);
            add(R.id.background30);
            add(R.id.background31);
            add(R.id.background32);
            add(R.id.background33);
            add(R.id.background34);
            add(R.id.background35);
            add(R.id.background36);
            add(R.id.background37);
            add(R.id.background38);
            add(R.id.background39);
            add(R.id.background40);
            add(R.id.background41);
            add(R.id.background42);
        }
    });

    /**
     * Parallel to CALENDAR_DATES: 42 entries in the same numbering. A second background layer
     * per cell, used for the rounded today border.
     */
    public static final List<Integer> CALENDAR_DATES_BACKGROUND_BORDER = Collections.unmodifiableList(new ArrayList<Integer>() {
        {
            // Same one-off numbering as CALENDAR_DATES: index 17 holds background_border18, the
            // layer on top of background18.
            add(R.id.background_border1);
            add(R.id.background_border2);
            add(R.id.background_border3);
            add(R.id.background_border4);
            add(R.id.background_border5);
            add(R.id.background_border6);
            add(R.id.background_border7);
            add(R.id.background_border8);
            add(R.id.background_border9);
            add(R.id.background_border10);
            add(R.id.background_border11);
            add(R.id.background_border12);
            add(R.id.background_border13);
            add(R.id.background_border14);
            add(R.id.background_border15);
            add(R.id.background_border16);
            add(R.id.background_border17);
            add(R.id.background_border18);
            add(R.id.background_border19);
            add(R.id.background_border20);
            add(R.id.background_border21);
            add(R.id.background_border22);
            add(R.id.background_border23);
            add(R.id.background_border24);
            add(R.id.background_border25);
            add(R.id.background_border26);
            add(R.id.background_border27);
            add(R.id.background_border28);
            add(R.id.background_border29);
            add(R.id.background_border30);
            add(R.id.background_border31);
            add(R.id.background_border32);
            add(R.id.background_border33);
            add(R.id.background_border34);
            add(R.id.background_border35);
            add(R.id.background_border36);
            add(R.id.background_border37);
            add(R.id.background_border38);
            add(R.id.background_border39);
            add(R.id.background_border40);
            add(R.id.background_border41);
            add(R.id.background_border42);
        }
    });

    /**
     * Unlike the other 42-entry grid lists, this one is not one ID per cell and cannot be indexed
     * by cell position. Every cell from 1 to 42 has a bottom and a right edge. Only cells 1 to 7
     * also have a top edge. Only cells 1, 8, 15, 22, 29 and 36 (1 plus a multiple of 7) also have
     * a left edge. That gives 42 + 42 + 7 + 6 = 97 entries, and within a cell the order is bottom,
     * left, right, top.
     */
    public static final List<Integer> CALENDAR_DATES_BORDER = Collections.unmodifiableList(new ArrayList<Integer>() {
        {
            // Cell 1 is the only cell with all four edges, at list indexes 0 to 3.
            add(R.id.border1_bottom);
            add(R.id.border1_left);
            add(R.id.border1_right);
            add(R.id.border1_top);
            // Cells 2 to 7 add three entries each (bottom, right, top) at indexes 4 to 21, so the
            // first row takes 4 + 6 * 3 = 22 entries.
            add(R.id.border2_bottom);
            add(R.id.border2_right);
            add(R.id.border2_top);
            add(R.id.border3_bottom);
            add(R.id.border3_right);
            add(R.id.border3_top);
            add(R.id.border4_bottom);
            add(R.id.border4_right);
            add(R.id.border4_top);
            add(R.id.border5_bottom);
            add(R.id.border5_right);
            add(R.id.border5_top);
            add(R.id.border6_bottom);
            add(R.id.border6_right);
            add(R.id.border6_top);
            add(R.id.border7_bottom);
            add(R.id.border7_right);
            add(R.id.border7_top);
            // Cell 8 opens the second row at index 22 with bottom, left and right. Each later row
            // takes 3 + 6 * 2 = 15 entries, so rows start at indexes 22, 37, 52, 67 and 82, and 22
            // + 5 * 15 gives the 97 total.
            add(R.id.border8_bottom);
            add(R.id.border8_left);
            add(R.id.border8_right);
            // From here to the end of the row each cell has only bottom and right, two entries
            // apiece.
            add(R.id.border9_bottom);
            add(R.id.border9_right);
            add(R.id.border10_bottom);
            add(R.id.border10_right);
            add(R.id.border11_bottom);
            add(R.id.border11_right);
            add(R.id.border12_bottom);
            add(R.id.border12_right);
            add(R.id.border13_bottom);
            add(R.id.border13_right);
            add(R.id.border14_bottom);
            add(R.id.border14_right);
            // Cell 15 opens the third row at index 37.
            add(R.id.border15_bottom);
            add(R.id.border15_left);
            add(R.id.border15_right);
            add(R.id.border16_bottom);
            add(R.id.border16_right);
            add(R.id.border17_bottom);
            add(R.id.border17_right);
            add(R.id.border18_bottom);
            add(R.id.border18_right);
            add(R.id.border19_bottom);
            add(R.id.border19_right);
            add(R.id.border20_bottom);
            add(R.id.border20_right);
            add(R.id.border21_bottom);
            add(R.id.border21_right);
            // Cell 22 opens the fourth row at index 52.
            add(R.id.border22_bottom);
            add(R.id.border22_left);
            add(R.id.border22_right);
            add(R.id.border23_bottom);
            add(R.id.border23_right);
            add(R.id.border24_bottom);
            add(R.id.border24_right);
            add(R.id.border25_bottom);
            add(R.id.border25_right);
            add(R.id.border26_bottom);
            add(R.id.border26_right);
            add(R.id.border27_bottom);
            add(R.id.border27_right);
            add(R.id.border28_bottom);
            add(R.id.border28_right);
            // Cell 29 opens the fifth row at index 67.
            add(R.id.border29_bottom);
            add(R.id.border29_left);
            add(R.id.border29_right);
            add(R.id.border30_bottom);
            add(R.id.border30_right);
            add(R.id.border31_bottom);
            add(R.id.border31_right);
            add(R.id.border32_bottom);
            add(R.id.border32_right);
            add(R.id.border33_bottom);
            add(R.id.border33_right);
            add(R.id.border34_bottom);
            add(R.id.border34_right);
            add(R.id.border35_bottom);
            add(R.id.border35_right);
            // Cell 36 opens the sixth row at index 82.
            add(R.id.border36_bottom);
            add(R.id.border36_left);
            add(R.id.border36_right);
            add(R.id.border37_bottom);
            add(R.id.border37_right);
            add(R.id.border38_bottom);
            add(R.id.border38_right);
            add(R.id.border39_bottom);
            add(R.id.border39_right);
            add(R.id.border40_bottom);
            add(R.id.border40_right);
            add(R.id.border41_bottom);
            add(R.id.border41_right);
            add(R.id.border42_bottom);
            // border42_right sits at index 96, the 97th and last entry.
            add(R.id.border42_right);
        }
    });

    /**
     * Parallel to CALENDAR_DATES: 42 entries in the same numbering.
     */
    public static final List<Integer> CALENDAR_DATES_CLICK_LAYER = Collections.unmodifiableList(new ArrayList<Integer>() {
        {
            // Same one-off numbering as CALENDAR_DATES: index 17 holds click_layer18.
            add(R.id.click_layer1);
            add(R.id.click_layer2);
            add(R.id.click_layer3);
            add(R.id.click_layer4);
            add(R.id.click_layer5);
            add(R.id.click_layer6);
            add(R.id.click_layer7);
            add(R.id.click_layer8);
            add(R.id.click_layer9);
            add(R.id.click_layer10);
            add(R.id.click_layer11);
            add(R.id.click_layer12);
            add(R.id.click_layer13);
            add(R.id.click_layer14);
            add(R.id.click_layer15);
            add(R.id.click_layer16);
            add(R.id.click_layer17);
            add(R.id.click_layer18);
            add(R.id.click_layer19);
            add(R.id.click_layer20);
            add(R.id.click_layer21);
            add(R.id.click_layer22);
            add(R.id.click_layer23);
            add(R.id.click_layer24);
            add(R.id.click_layer25);
            add(R.id.click_layer26);
            add(R.id.click_layer27);
            add(R.id.click_layer28);
            add(R.id.click_layer29);
            add(R.id.click_layer30);
            add(R.id.click_layer31);
            add(R.id.click_layer32);
            add(R.id.click_layer33);
            add(R.id.click_layer34);
            add(R.id.click_layer35);
            add(R.id.click_layer36);
            add(R.id.click_layer37);
            add(R.id.click_layer38);
            add(R.id.click_layer39);
            add(R.id.click_layer40);
            add(R.id.click_layer41);
            add(R.id.click_layer42);
        }
    });

    /**
     * Parallel to CALENDAR_DATES: 42 entries in the same numbering.
     */
    public static final List<Integer> CALENDAR_DATES_INDICATOR_CLASSIC = Collections.unmodifiableList(new ArrayList<Integer>() {
        {
            // Same one-off numbering as CALENDAR_DATES: index 17 holds background_indicator18.
            add(R.id.background_indicator1);
            add(R.id.background_indicator2);
            add(R.id.background_indicator3);
            add(R.id.background_indicator4);
            add(R.id.background_indicator5);
            add(R.id.background_indicator6);
            add(R.id.background_indicator7);
            add(R.id.background_indicator8);
            add(R.id.background_indicator9);
            add(R.id.background_indicator10);
            add(R.id.background_indicator11);
            add(R.id.background_indicator12);
            add(R.id.background_indicator13);
            add(R.id.background_indicator14);
            add(R.id.background_indicator15);
            add(R.id.background_indicator16);
            add(R.id.background_indicator17);
            add(R.id.background_indicator18);
            add(R.id.background_indicator19);
            add(R.id.background_indicator20);
            add(R.id.background_indicator21);
            add(R.id.background_indicator22);
            add(R.id.background_indicator23);
            add(R.id.background_indicator24);
            add(R.id.background_indicator25);
            add(R.id.background_indicator26);
            add(R.id.background_indicator27);
            add(R.id.background_indicator28);
            add(R.id.background_indicator29);
            add(R.id.background_indicator30);
            add(R.id.background_indicator31);
            add(R.id.background_indicator32);
            add(R.id.background_indicator33);
            add(R.id.background_indicator34);
            add(R.id.background_indicator35);
            add(R.id.background_indicator36);
            add(R.id.background_indicator37);
            add(R.id.background_indicator38);
            add(R.id.background_indicator39);
            add(R.id.background_indicator40);
            add(R.id.background_indicator41);
            add(R.id.background_indicator42);
        }
    });

    /**
     * Six entries, one per row of the 42-cell grid. CALENDAR_ROW_SIZER also has six.
     */
    public static final List<Integer> CALENDAR_WEEK_NUMBERS_CLASSIC = Collections.unmodifiableList(new ArrayList<Integer>() {
        {
            // Numbered from 0, unlike the 1-based cell IDs: index i holds date_tv_week i. The row
            // of cell index k is k / 7, so cell index 17 lies in row 2 and uses date_tv_week2.
            add(R.id.date_tv_week0);
            add(R.id.date_tv_week1);
            add(R.id.date_tv_week2);
            add(R.id.date_tv_week3);
            add(R.id.date_tv_week4);
            // Index 5 is the last, the row holding cell indexes 35 to 41.
            add(R.id.date_tv_week5);
        }
    });

    /**
     * Seven entries, one per column of the 42-cell grid; the numbering starts at tv2, not tv1.
     */
    public static final List<Integer> CALENDAR_WEEKDAYS_CAPTION = Collections.unmodifiableList(new ArrayList<Integer>() {
        {
            // Index i holds tv(i + 2). The column of cell index k is k % 7, so cell index 17 lies
            // in column 3 and uses tv5.
            add(R.id.tv2);
            add(R.id.tv3);
            add(R.id.tv4);
            add(R.id.tv5);
            add(R.id.tv6);
            add(R.id.tv7);
            // Index 6, tv8, heads the last column, the one holding cell indexes 6, 13, 20, 27, 34
            // and 41.
            add(R.id.tv8);
        }
    });


    // List for calendar row sizers
    public static final List<Integer> CALENDAR_ROW_SIZER = Collections.unmodifiableList(new ArrayList<Integer>() {
        {
            // Six entries, one per row of the 42-cell grid, the same count as
            // CALENDAR_WEEK_NUMBERS_CLASSIC.
            add(R.id.sizer_tv1);
            // Index i holds sizer_tv(i + 1), 1-based unlike CALENDAR_WEEK_NUMBERS_CLASSIC, so row
            // 2 uses sizer_tv3 but date_tv_week2.
            add(R.id.sizer_tv2);
            add(R.id.sizer_tv3);
            add(R.id.sizer_tv4);
            add(R.id.sizer_tv5);
            add(R.id.sizer_tv6);
        }
    });

}

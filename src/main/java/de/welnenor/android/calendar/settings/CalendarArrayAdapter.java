/*
 * Shows each calendar as a list row: its name in black at 15dp above its account name in grey at
 * 13dp, a circle tinted with the calendar color, and a checkbox. The adapter keeps the caller's
 * arrays rather than copies. A flag the caller flips in its selected array shows on the checkbox
 * the next time that row is rendered.
 */
package de.welnenor.android.calendar.Settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.appcompat.widget.AppCompatImageView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import de.welnenor.android.calendar.core.calendar.Calendar;
import de.welnenor.android.calendar.core.R;

public class CalendarArrayAdapter<T extends Calendar> extends ArrayAdapter {

	/**
	 * Both arrays are indexed by row position and must have the same length.
	 */
	final Calendar[] availableCalendars;
	final boolean[] selected;

	public CalendarArrayAdapter(@NonNull Context context, @LayoutRes int layout,
	                            @IdRes int layout2,
	                            Calendar[] availableCalendars, boolean[] selected) {
		// The base adapter gets the same array, so the row count equals the number of calendars.
		super(context, layout, layout2, availableCalendars);
		this.availableCalendars = availableCalendars;
		this.selected = selected;
	}

	@NonNull
	@Override
	public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
		// the row layout holds a TextView with id text1
		View view = super.getView(position, convertView, parent);

		TextView tv = (TextView) view.findViewById(R.id.text1);
		Calendar cal = availableCalendars[position];

		// build the main-text of each row of the listView (display name)
		SpannableString mainText = new SpannableString(cal.getCalendarName()); // build mainText-span
		mainText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, mainText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		mainText.setSpan(new AbsoluteSizeSpan(15, true), 0, mainText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		// build the subtext (account name)
		SpannableString subText = new SpannableString(cal.getAccountName());
		subText.setSpan(new ForegroundColorSpan(Color.rgb(120, 120, 120)), 0, subText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		subText.setSpan(new AbsoluteSizeSpan(13, true), 0, subText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		// concat both texts
		SpannableString everything = new SpannableString(TextUtils.concat(mainText, "\n", subText));
		tv.setText(everything);

		// set calendar-color to a colorCircle behind the calendar-entry
		AppCompatImageView coloredCircle = (AppCompatImageView) view.findViewById(R.id.calendarcolor);
		// mutate gives this row its own drawable state, so tinting one circle does not recolor the
		// circles in other rows.
		Drawable circleDrawable = DrawableCompat.wrap(getContext().getResources().getDrawable(R.drawable
                .circle)).mutate();
		DrawableCompat.setTint(circleDrawable, cal.getCalendarColor());
		coloredCircle.setImageDrawable(circleDrawable);

		// select the checkbox
		CheckBox cBox = (CheckBox) view.findViewById(R.id.checkBox);
		// Set on every call because reused row views would otherwise show the previous row's
		// checkbox state.
		cBox.setChecked(selected[position]);

		return view;
	}


}

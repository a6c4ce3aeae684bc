/*
 * Fills list rows for a multi-select dialog. Each row shows a value in the primary color above its
 * sub value in a faded version of that color, plus an optional tinted dot and a checkbox. Both
 * constructors save the items as an array and keep a parallel boolean array for checked states.
 * They also compute the two text colors once from the system font color. getView reads from both
 * arrays by row position, and the row count comes from the list given to the ArrayAdapter
 * superclass.
 */
package de.welnenor.android.calendar.core.settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.drawable.DrawableCompat;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.List;

public class MultiSelectAdapter<T extends MultiSelectValue> extends ArrayAdapter {

    // choose this color value between 0 and 255; 0 -> complete transparent, 255 -> no transparency
    final int secondaryColorAlpha = 120;

    private MultiSelectValue[] availableCalendars;
    /**
     * Checked states indexed by row position, parallel to availableCalendars; getView reads it
     * without a bounds check, so it must be at least as long as the item list.
     */
    private boolean[] selected;
    final int primaryColor;
    final int secondaryColor;

    public MultiSelectAdapter(@NonNull Context context, int resource, int textViewResourceId, @NonNull List<? extends T> objects, boolean[] selected) {
        super(context, resource, textViewResourceId, objects);
        this.availableCalendars = objects.toArray(new MultiSelectValue[objects.size()]);
        this.selected = selected;
        // Primary and secondary text color
        this.primaryColor = Utility.getDefaultSystemFontColor(getContext());
        this.secondaryColor = Color.argb(secondaryColorAlpha, Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor));
    }

    public MultiSelectAdapter(@NonNull Context context, int resource, int textViewResourceId, @NonNull MultiSelectValue[] objects, boolean[] selected) {
        super(context, resource, textViewResourceId, objects);
        this.availableCalendars = objects;
        this.selected = selected;
        // Primary and secondary text color
        this.primaryColor = Utility.getDefaultSystemFontColor(getContext());
        this.secondaryColor = Color.argb(secondaryColorAlpha, Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor));
    }

    public MultiSelectValue[] getAvailableCalendars() {
        return availableCalendars;
    }

    public boolean[] getSelected() {
        return selected;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View rowView = super.getView(position, convertView, parent);

        // The row layout must contain text1, calendarcolor and checkBox views, or the lookups here
        // return null.
        TextView textView = rowView.findViewById(R.id.text1);

        // display value and sub value separately with different colors
        MultiSelectValue singleValue = availableCalendars[position];
        String accountName = singleValue.getValue();
        SpannableString s1 = new SpannableString(accountName);
        s1.setSpan(new ForegroundColorSpan(primaryColor), 0, s1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // The true flag gives the size in density-independent pixels: 15 for the value line and 13
        // for the sub value line below.
        s1.setSpan(new AbsoluteSizeSpan(15, true), 0, s1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        String calendarName = singleValue.getSubValue();
        SpannableString s2 = new SpannableString(calendarName);
        s2.setSpan(new ForegroundColorSpan(secondaryColor), 0, s2.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        s2.setSpan(new AbsoluteSizeSpan(13, true), 0, s2.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        CharSequence cs = TextUtils.concat(s1, "\n", s2);
        textView.setText(new SpannableString(cs));

        // apply calendar's color
        AppCompatImageView imageView = (AppCompatImageView) rowView.findViewById(R.id.calendarcolor);
        // Hidden first because convertView rows are recycled, so a dot left from an earlier row
        // would otherwise stay visible on items without a color.
        imageView.setVisibility(View.GONE);
        if (singleValue.getColor() != null) {
            Drawable drawable = DrawableCompat.wrap(getContext().getResources().getDrawable(R.drawable.circle));
            // Tints a wrapped circle drawable with the item's color to show it as a dot.
            DrawableCompat.setTint(drawable, singleValue.getColor());
            imageView.setImageDrawable(drawable);
            imageView.setVisibility(View.VISIBLE);
        }

        CheckBox checkBox = rowView.findViewById(R.id.checkBox);
        checkBox.setChecked(selected[position]);
        return rowView;
    }

    public void setAvailableCalendars(MultiSelectValue[] availableCalendars) {
        // Replaces the array that getView reads, while the row count still comes from the list
        // held by the superclass.
        this.availableCalendars = availableCalendars;
    }

    public void setSelected(boolean[] selected) {
        this.selected = selected;
    }
}

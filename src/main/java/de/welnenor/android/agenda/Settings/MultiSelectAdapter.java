/*
 * Shows a list of MultiSelectValue items as rows, each with a two-line styled label, an optional
 * tinted color circle and a checkbox. The checkbox state comes from a parallel boolean array,
 * matched by position. Both text colors are computed once in the constructor and reused for every
 * row. ArrayAdapter's own list sets the row count, while getView reads the adapter's separate
 * array, so the two must stay the same length and order.
 */
package de.welnenor.android.agenda.Settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatImageView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import de.welnenor.android.agenda.R;
import de.welnenor.android.agenda.Utility;

import java.util.List;

public class MultiSelectAdapter<T extends MultiSelectValue> extends ArrayAdapter {
    /**
     * getView reads this array by position, so entry i must correspond to selected[i].
     */
    private MultiSelectValue[] availableCalendars;
    /**
     * Kept by reference, so changes to the caller's array show on the next getView.
     */
    private boolean[] selected;

    final int primaryColor;
    final int secondaryColor;
    /**
     * Out of 255, so the secondary text is drawn at about 47% opacity.
     */
    final int secondaryColorAlpha = 120;


    public MultiSelectAdapter(Context context, int resource, int textViewResourceId, List<MultiSelectValue> objects, boolean[] selected) {
        super(context, resource, textViewResourceId, objects);
        this.availableCalendars = new MultiSelectValue[objects.size()];
        // toArray fills the presized array, so the copy holds objects.size() entries in list
        // order.
        this.availableCalendars = objects.toArray(this.availableCalendars);
        this.selected = selected;

        primaryColor = Utility.getDefaultSystemFontColor(this.getContext());
        // Keeps the primary RGB and replaces the alpha, e.g. opaque black 0xFF000000 becomes
        // 0x78000000.
        secondaryColor = Color.argb(secondaryColorAlpha, Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor));
    }

    public MultiSelectAdapter(Context context, int resource, int textViewResourceId, MultiSelectValue[] availableCalendars, boolean[] selected) {
        super(context, resource, textViewResourceId, availableCalendars);
        // Here the adapter's base list and this field are backed by the same array.
        this.availableCalendars = availableCalendars;
        this.selected = selected;

        primaryColor = Utility.getDefaultSystemFontColor(this.getContext());
        secondaryColor = Color.argb(secondaryColorAlpha, Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor));
    }

    public MultiSelectValue[] getAvailableCalendars() {
        return availableCalendars;
    }

    public boolean[] getSelected() {
        return selected;
    }

    @Override
    public @NonNull
    View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // May return a recycled convertView, so every part set below must be reset for each
        // position.
        View rowView = super.getView(position, convertView, parent);

        TextView textCalendar = rowView.findViewById(R.id.text1);

        MultiSelectValue cal = availableCalendars[position];

        // Initialize a SpannableString with a text
        SpannableString header = new SpannableString(cal.getValue());
        header.setSpan(new ForegroundColorSpan(primaryColor), 0, header.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // The true flag makes 15 a dip size, so it scales with screen density.
        header.setSpan(new AbsoluteSizeSpan(15, true), 0, header.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        SpannableString accountInfo = new SpannableString(cal.getSubValue());
        accountInfo.setSpan(new ForegroundColorSpan(secondaryColor), 0, accountInfo.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        accountInfo.setSpan(new AbsoluteSizeSpan(13, true), 0, accountInfo.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // Gives the value on the first line and the smaller, faded subvalue on the second.
        textCalendar.setText(new SpannableString(TextUtils.concat(header, "\n", accountInfo)));

        AppCompatImageView imageCalendarColor = rowView.findViewById(R.id.calendarcolor);
        // Hidden first so a recycled row doesn't keep the previous item's circle when this item
        // has no color.
        imageCalendarColor.setVisibility(View.GONE);


        if (cal.getColor() != null) {

            // Wrapping lets setTint apply on older platform versions as well.
            Drawable drawable = DrawableCompat.wrap(getContext().getResources().getDrawable(R.drawable.circle));
            DrawableCompat.setTint(drawable, cal.getColor());
            imageCalendarColor.setImageDrawable(drawable);
            imageCalendarColor.setVisibility(View.VISIBLE);

        }

        CheckBox cb = rowView.findViewById(R.id.checkBox);
        // Throws if selected is shorter than the row count ArrayAdapter reports.
        cb.setChecked(selected[position]);

        return rowView;
    }


    /**
     * Replaces only the array getView reads; ArrayAdapter's list, and hence the row count, stays
     * as constructed.
     */
    public void setAvailableCalendars(MultiSelectValue[] availableCalendars) {
        this.availableCalendars = availableCalendars;
    }

    public void setSelected(boolean[] selected) {
        this.selected = selected;
    }
}

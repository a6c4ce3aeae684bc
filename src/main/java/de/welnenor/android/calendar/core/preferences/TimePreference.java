/*
 * Stores a time of day, chosen in a dialog TimePicker, as the epoch milliseconds of an internal
 * Calendar. The Calendar is set from the persisted or default value and copied into the picker
 * each time the dialog is bound. When the dialog closes with the positive button, the Calendar is
 * updated from the picker, and the new millis are persisted only when the change listener accepts
 * them. The summary shows the Calendar's time in the device time format, followed on a new line by
 * an optional fixed text.
 */
package de.welnenor.android.calendar.core.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TimePreference extends DialogPreference {

    /**
     * Holds the chosen time; the dialog edits only its hour and minute, and the date part stays as
     * it was set.
     */
    private Calendar calendar;
    private TimePicker picker = null;
    private String staticSummary;

    public TimePreference(Context ctxt) {
        this(ctxt, null);
    }

    public TimePreference(Context ctxt, AttributeSet attrs) {
        this(ctxt, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public TimePreference(Context ctxt, AttributeSet attrs, int defStyle) {
        super(ctxt, attrs, defStyle);
        setPositiveButtonText(R.string.onboarding_ok);
        setNegativeButtonText(R.string.general_cancel);
        calendar = Calendar.getInstance();
    }

    public String getStaticSummary() {
        return staticSummary;
    }

    @Override
    public CharSequence getSummary() {
        if (calendar == null)
            return null;

        // A non-empty static text is appended on a second line below the formatted time; an empty
        // one is left out.
        if (staticSummary != null && staticSummary.length() > 0) {
            return android.text.format.DateFormat.getTimeFormat(this.getContext()).format(new Date(
                calendar.getTimeInMillis())) + "\n" + staticSummary;
        }
        else {

            return android.text.format.DateFormat.getTimeFormat(this.getContext()).format(new Date(
                calendar.getTimeInMillis()));
        }
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        // picker exists here because the dialog preference calls onCreateDialogView before binding
        // the view.
        picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    @Override
    protected View onCreateDialogView() {
        picker = new TimePicker(this.getContext());
        // The picker follows the device's 12/24-hour setting.
        picker.setIs24HourView(DateFormat.is24HourFormat(this.getContext()));
        return (picker);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // The Calendar and summary change before the listener is asked, so a rejected change
            // is still shown in the summary but is not persisted.
            calendar.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
            calendar.set(Calendar.MINUTE, picker.getCurrentMinute());
            setSummary(getSummary());
            if (callChangeListener(calendar.getTimeInMillis())) {
                persistLong(calendar.getTimeInMillis());
                notifyChanged();
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {

        // The default is kept as a string and parsed as epoch millis in onSetInitialValue.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            if (defaultValue == null) {
                // With no default, a missing persisted value falls back to the current time.
                calendar.setTimeInMillis(this.getPersistedLong(System.currentTimeMillis()));
            }
            else {
                // With a default, the persisted value is read as a string and must parse as a
                // long, or Long.parseLong throws.
                calendar.setTimeInMillis(Long.parseLong(
                    getPersistedString((String) defaultValue)));
            }
        }
        else {
            if (defaultValue == null) {
                // Without restore, a missing default means now, and a given default must be a
                // string of epoch millis.
                calendar.setTimeInMillis(System.currentTimeMillis());
            }
            else {
                calendar.setTimeInMillis(Long.parseLong((String) defaultValue));
            }
        }

        setSummary(getSummary());
    }

    @Override
    public void setDefaultValue(Object defaultValue) {
        // Skipped while no Calendar exists; the base class receives the default either way.
        if (calendar != null) {

            // Here the default is a time of day in milliseconds, added to the date from
            // Utility.getDateWithNoTimeElapsed for now; e.g. 30600000 gives 8 hours, and the
            // remaining 1800000 gives 30 minutes. Anything below a minute is dropped.
            calendar.setTime(Utility.getDateWithNoTimeElapsed(new Date()));

            long millis = Long.valueOf(String.valueOf(defaultValue));
            int hours = (int) TimeUnit.MILLISECONDS.toHours(millis);

            millis -= TimeUnit.HOURS.toMillis(hours);
            int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(millis);

            calendar.add(Calendar.HOUR, hours);
            calendar.add(Calendar.MINUTE, minutes);
        }

        super.setDefaultValue(defaultValue);
    }

    public void setStaticSummary(String staticSummary) {
        this.staticSummary = staticSummary;
    }
}

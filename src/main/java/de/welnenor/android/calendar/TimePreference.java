/*
 * Lets the user pick a time of day in a dialog and stores it as epoch milliseconds. The time is
 * kept in a Calendar that also drives the summary text. The dialog's TimePicker is created first
 * and then loaded from the calendar. On OK, the picked hour and minute are written back, the
 * change listener is asked, and the value is persisted only if the listener agrees. Defaults from
 * XML are strings of milliseconds counted from the day's start.
 */
package de.welnenor.android.calendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TimePreference extends DialogPreference {

    private java.util.Calendar calendar;
    private TimePicker picker = null;
    private String staticSummary;

    public String getStaticSummary() {
        return this.staticSummary;
    }

    public void setStaticSummary(String staticSummary) {
        this.staticSummary = staticSummary;
    }

    public TimePreference(Context context) {
        this(context, null);
    }

    public TimePreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public TimePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setPositiveButtonText(R.string.onboarding_ok);
        setNegativeButtonText(R.string.general_cancel);

        calendar = java.util.Calendar.getInstance();
    }

    @Override
    public CharSequence getSummary() {

        if (calendar == null)
            return null;

        // The formatted time comes first and the static summary follows on a second line; a null
        // or empty static summary yields the time alone.
        if (staticSummary != null && staticSummary.length() > 0)
            return android.text.format.DateFormat.getTimeFormat(getContext()).format(new Date(calendar.getTimeInMillis()))
                    + "\n" + staticSummary;

        return android.text.format.DateFormat.getTimeFormat(getContext()).format(new Date(calendar.getTimeInMillis()));
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);

        // picker is assigned in onCreateDialogView, which the dialog runs before this binding
        // step.
        picker.setCurrentHour(calendar.get(java.util.Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(calendar.get(java.util.Calendar.MINUTE));
    }

    @Override
    protected View onCreateDialogView() {
        picker = new TimePicker(getContext());
        picker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(getContext()));

        return (picker);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            calendar.set(java.util.Calendar.HOUR_OF_DAY,
                    picker.getCurrentHour());
            calendar.set(java.util.Calendar.MINUTE, picker.getCurrentMinute());

            // The calendar and summary are updated before the listener is asked. Persisting and
            // notifyChanged happen only when callChangeListener returns true.
            setSummary(getSummary());
            if (callChangeListener(calendar.getTimeInMillis())) {
                persistLong(calendar.getTimeInMillis());
                notifyChanged();
            }
        }
    }


    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return (a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            if (defaultValue == null) {
                calendar.setTimeInMillis(getPersistedLong(System
                        .currentTimeMillis()));
            } else {
                // Reads the persisted string, falling back to the default string, and parses the
                // result as milliseconds.
                calendar.setTimeInMillis(Long.parseLong(getPersistedString((String) defaultValue)));
            }
        } else {
            if (defaultValue == null) {
                calendar.setTimeInMillis(System.currentTimeMillis());
            } else {
                // The default is an offset added to the date Utility.getDateWithNoTimeElapsed
                // returns for now: "30600000" is 510 minutes, giving 08:30.
                calendar.setTime(Utility.getDateWithNoTimeElapsed(new Date()));
                calendar.add(java.util.Calendar.MINUTE,
                        (int) TimeUnit.MILLISECONDS.toMinutes(Long.parseLong((String) defaultValue)));
            }
        }
        setSummary(getSummary());
    }

    @Override
    public void setDefaultValue(Object defaulValue) {
        // The calendar is only adjusted once it exists; super.setDefaultValue runs either way.
        if (calendar != null) {
            calendar.setTime(Utility.getDateWithNoTimeElapsed(new Date()));

            long timeInMilliseconds = Long.valueOf(String.valueOf(defaulValue));

            // Splits the offset into whole hours and leftover minutes: 30600000 gives p = 8,
            // leaves 1800000, and then q = 30.
            int p = (int)TimeUnit.MILLISECONDS.toHours(timeInMilliseconds);
            timeInMilliseconds -= TimeUnit.HOURS.toMillis(p);

            int q = (int)TimeUnit.MILLISECONDS.toMinutes(timeInMilliseconds);

            calendar.add(java.util.Calendar.HOUR, p);
            calendar.add(java.util.Calendar.MINUTE, q);
        }
        super.setDefaultValue(defaulValue);
    }
}

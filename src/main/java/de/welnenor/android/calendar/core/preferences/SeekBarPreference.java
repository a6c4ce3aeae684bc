/*
 * Shows an integer setting as a seek bar with a value label and delivers changes to a listener
 * shortly after the user moves the bar. The seek bar works in offsets from the minimum, so value
 * holds progress and getValue adds min back, while setValue(int) takes an absolute value. User
 * moves are snapped to the step size and shown at once. A runnable posted on the main looper about
 * 10 ms later commits them, and a newer move cancels a pending one. isExternalProgressChange keeps
 * progress set through setValue(int) from being treated as a user move.
 */
package de.welnenor.android.calendar.core.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import de.welnenor.android.calendar.core.R;

public class SeekBarPreference extends Preference {

    SeekBar seekbar;
    TextView valueTextView;

    View view = null;

    Handler handler = new Handler(Looper.getMainLooper());
    Runnable updater;
    Preference.OnPreferenceChangeListener listener;
    String unit = "";

    boolean isExternalProgressChange = false;

    /**
     * Offset from min, i.e. the seek bar progress, not the absolute value.
     */
    private int value = 0;
    private int min = 1;
    /**
     * After the constructor this is the width of the range (maximum attribute minus min) and
     * serves as the seek bar maximum.
     */
    private int max = 100;
    private int steps = 1;


    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference);

        // Attribute indexes read here: 1 minimum, 0 maximum, 2 step, 3 unit. E.g. minimum 5 and
        // maximum 30 give min 5 and max 25, so progress 0..25 stands for values 5..30.
        min = a.getInt(1, 0);
        max = a.getInt(0, 100) - min;
        steps = a.getInt(2, 1);
        unit = a.getString(3);

        if (unit == null) {
            unit = "";
        }

        this.setLayoutResource(R.layout.seekbar_preference_layout);
    }


    private void setValue(final int pValue, boolean setFromExternal) {
        this.value = pValue;
        this.isExternalProgressChange = setFromExternal;
        if (isExternalProgressChange) {
            // Absolute values from outside become offsets; e.g. with min 5, setValue(12) stores 7
            // and sets progress 7.
            this.value -= min;
        }

        if (seekbar != null) {
            seekbar.setProgress(value);
        }

        if (valueTextView != null) {
            // The label always shows the absolute value: external input as given, internal
            // progress plus min; e.g. 12 in both cases of the example above.
            valueTextView.setText((pValue + (setFromExternal ? 0 : min)) + unit);
        }

        // Reset only after setProgress, so the seek bar listener ignores the progress change
        // caused by this call.
        this.isExternalProgressChange = false;
    }


    public int getValue() {
        return value + min;
    }


    @Override
    protected View onCreateView(ViewGroup parent) {
        // The view is created once and reused on later calls, so the seek bar setup and its
        // listener are bound only once.
        if (view != null) {
            return view;
        }

        view = super.onCreateView(parent);

        seekbar = view.findViewById(R.id.seekbar);
        valueTextView = view.findViewById(R.id.value);

        if (getTitle() != null) {
            TextView title = view.findViewById(R.id.title);
            title.setText(String.valueOf(getTitle()));
        }

        seekbar.setMax(max);
        setValue(this.value, false);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int pProgress, boolean fromUser) {
                if (isExternalProgressChange) {
                    return;
                }

                if (handler != null) {
                    // Drops any pending commit so that only the latest move is applied.
                    handler.removeCallbacksAndMessages(null);
                }

                // Snaps down to a multiple of steps; e.g. steps 5 and progress 13 give 10.
                int progress = (pProgress / steps) * steps;

                if (progress > max) {
                    progress = max;
                }

                if (valueTextView != null) {
                    valueTextView.setText((min + progress) + unit);
                }

                scheduleUpdate(progress);
            }
        });

        return view;
    }


    protected final void scheduleUpdate(final int progress) {
        // No commit when the snapped progress already equals the stored one; this also stops the
        // progress change caused by the commit's own setProgress from scheduling again.
        if (progress == this.value) {
            return;
        }

        updater = new Runnable() {

            @Override
            public void run() {
                SeekBarPreference.this.setValue(progress, false);

                if (listener != null) {
                    listener.onPreferenceChange(SeekBarPreference.this, getValue());
                }
            }
        };
        // Runs on the main looper about 10 ms from now; the commit stores the progress, updates
        // bar and label, and passes the absolute value to the listener.
        handler.postAtTime(updater, SystemClock.uptimeMillis() + 10L);
    }


    @Override
    public void setOnPreferenceChangeListener(Preference.OnPreferenceChangeListener listener) {
        // The listener is kept only in this field, and only the posted update calls it.
        this.listener = listener;
    }


    public void setValue(int pValue) {
        // Takes an absolute value, i.e. between min and min plus max.
        setValue(pValue, true);
    }

}

/*
 * Provides a preference row with a seek bar whose progress is offset from a configured minimum,
 * and shows the current value plus a unit beside it. User drags are snapped to the step size and
 * shown at once. They are then applied after a 10 ms delay through a main-thread handler, which
 * first drops any pending update, so a fast drag applies only its last position. The applied value
 * is then passed to the listener field. Values set from code go through setValue, which raises a
 * flag so the seek bar's own change callback ignores the progress change it causes.
 */
package de.welnenor.android.calendar;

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

public class SeekBarPreference extends Preference {

    View view = null;

    SeekBar seekbar;
    TextView valueTextView;

    Runnable updater;

    Preference.OnPreferenceChangeListener listener;
    Handler handler = new Handler(Looper.getMainLooper());
    String unit = "";
    boolean isExternalProgressChange = false;

    private int value = 0, min = 1, max = 100, steps = 1;

    public SeekBarPreference(Context context, AttributeSet attrs) {

        super(context, attrs);

        // styleable indices: 0 = max, 1 = min, 2 = steps, 3 = unit
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference);
        this.min = ta.getInt(1, 0);
        // max holds the range, not the upper bound: with min 5 and max 60 from XML, the seek bar
        // runs 0..55.
        this.max = ta.getInt(0, 100) - this.min;
        this.steps = ta.getInt(2, 1);
        this.unit = ta.getString(3);

        if (this.unit == null) {
            this.unit = "";
        }

        setLayoutResource(R.layout.seekbar_preference_layout);
    }

    /**
     * With isExternalChange the argument is an absolute value and is shifted by min before it is
     * stored; otherwise it is already a progress. With min 5, setValue(20, true) stores 15 and
     * shows "20", and setValue(15, false) also stores 15 and shows "20".
     */
    private void setValue(int value, boolean isExternalChange) {

        this.value = value;
        // Set before setProgress so that onProgressChanged returns early instead of scheduling an
        // update for a value that is already stored.
        isExternalProgressChange = isExternalChange;

        if (isExternalChange) {
            this.value = value - min;
        }

        if (seekbar != null) {
            seekbar.setProgress(this.value);
        }

        if (valueTextView != null) {
            valueTextView.setText((value + (isExternalChange ? 0 : min)) + unit);
        }

        isExternalProgressChange = false;
    }

    public int getValue() {
        return this.value + min;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {

        // Reusing the first view keeps one seek bar and one change listener per preference across
        // rebinds.
        if (view != null) {
            return view;
        }

        view = super.onCreateView(parent);

        seekbar = view.findViewById(R.id.seekbar);
        valueTextView = view.findViewById(R.id.value);

        if (getTitle() != null) {
            ((TextView) view.findViewById(R.id.title)).setText(String.valueOf(getTitle()));
        }

        seekbar.setMax(max);
        setValue(this.value, false);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (isExternalProgressChange) {
                    return;
                }

                if (handler != null) {
                    // Cancels the update scheduled by the previous progress event, so only the
                    // newest position within 10 ms is applied.
                    handler.removeCallbacksAndMessages(null);
                }

                // Integer division rounds down to a multiple of steps: with steps 5, progress 17
                // becomes 15.
                progress = (progress / steps) * steps;

                if (progress > max) {
                    progress = max;
                }

                if (valueTextView != null) {
                    valueTextView.setText((min + progress) + unit);
                }

                scheduleUpdate(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        return view;
    }

    protected final void scheduleUpdate(final int progress) {

        // value holds the stored progress, so a snapped position equal to it causes no update and
        // no listener call.
        if (progress == value) {
            return;
        }

        updater = new Runnable() {
            @Override
            public void run() {
                setValue(progress, false);

                if (listener != null) {
                    // getValue adds min back, so the listener receives the absolute value rather
                    // than the progress.
                    listener.onPreferenceChange(SeekBarPreference.this, getValue());
                }
            }
        };

        handler.postAtTime(updater, SystemClock.uptimeMillis() + 10);
    }

    @Override
    public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
        this.listener = listener;
    }

    public void setValue(int value)
    {
        setValue(value, true);
    }
}

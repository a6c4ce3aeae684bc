/*
 * Preference that shows an integer on a seek bar, with a label of the value plus a unit; its
 * range, steps and unit are read from the SeekBarPreference styleable. The seek bar is zero-based:
 * the stored value and the progress are offsets from min, and min is added back for display and
 * for the listener. User drags are snapped to steps and applied through a 10 ms post on the main
 * looper, which replaces any pending post. setValue(int) takes the full external value.
 */
package de.welnenor.android.agenda;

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

public class SeekBarPreference
        extends Preference
{
    View view=null;
    Handler handler=new Handler(Looper.getMainLooper());
    String unit="";
    SeekBar seekbar;
    TextView valueTextView;
    Preference.OnPreferenceChangeListener listener;
    boolean isExternalProgressChange=false;


    private int value=0;
    private int min=1;
    private int max=100;
    private int steps = 1;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference);

        // The styleable is read by index: 1 is min, 0 is max, 2 is steps and 3 is unit. max is
        // stored as a span, so min 10 and a max attribute of 50 give a seek bar max of 40, and
        // progress 0 to 40 shows 10 to 50.
        min=t.getInt(1, 0);
        max= t.getInt(0, 100)-min;
        steps= t.getInt(2, 1);

        String unitNew=t.getString(3);
        if(unitNew!=null){
            unit=unitNew;
        }

        setLayoutResource(R.layout.seekbar_preference_layout);
    }

    public int getValue() {
        return value;
    }
    private void setValue(int value,boolean externalChange){
        this.value = value;
        this.isExternalProgressChange=externalChange;
        // external values include the minimum, the seekbar works zero-based
        if(externalChange){
            this.value=value-min;
        }

        if(seekbar!=null){
            seekbar.setProgress(this.value);
        }

        if(valueTextView!=null){
            valueTextView.setText((value+(externalChange?0:min))+unit);
        }
        isExternalProgressChange=false;
    }
    @Override
    protected View onCreateView(ViewGroup parent) {
        // The view is built once and reused, so the seek bar and its listener are not created
        // twice.
        if(view!=null){
            return view;
        }
        view= super.onCreateView(parent);
        seekbar =(SeekBar)view.findViewById(R.id.seekbar);
        valueTextView = (TextView)view.findViewById(R.id.value);
        if(getTitle()!=null) {
            ((TextView) view.findViewById(R.id.title)).setText(String.valueOf(getTitle()));
        }
        seekbar.setMax(max);
        setValue(this.value,false);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress set by setValue is ignored here, so a programmatic change neither
                // reschedules itself nor reaches the listener.
                if(isExternalProgressChange) return;
                // This clears every pending post, so only the latest progress within the 10 ms
                // window is applied.
                if(handler!=null)handler.removeCallbacksAndMessages(null);
                // Integer division snaps down to a step: with steps 5, progress 23 becomes 20,
                // then the result is clamped to max.
                int newProgress= (progress/steps)*steps;
                if(newProgress>max){
                    newProgress=max;
                }
                if(valueTextView!=null) {
                    valueTextView.setText((min + newProgress) + unit);
                }
                scheduleUpdate(newProgress);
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

    protected final void scheduleUpdate(final int progress){
        // An unchanged offset schedules nothing, so the listener is not called again for the same
        // value.
        if(progress==value)return;
        updater=new Runnable() {
            @Override
            public void run() {
                setValue(progress,false);
                // The listener receives the full value; offset 20 with min 10 reports 30.
                if(listener!=null)listener.onPreferenceChange(SeekBarPreference.this,getValue()+min);
            }
        };
        handler.postAtTime(updater, SystemClock.uptimeMillis() + 10);
    }
    Runnable updater;

    @Override
    public void setOnPreferenceChangeListener(Preference.OnPreferenceChangeListener onPreferenceChangeListener) {
        this.listener=onPreferenceChangeListener;
    }

    /**
     * Expects the full value including min, unlike the zero-based offset stored internally.
     */
    public void setValue(int value) {
        setValue(value,true);
    }
}

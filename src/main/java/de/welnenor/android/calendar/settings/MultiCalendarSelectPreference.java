/*
 * Lets the user pick several calendars in its own dialog, and stores the choice as a set of
 * calendar ids as strings. The caller supplies the calendar list and the currently selected ids.
 * Each showDialog turns those into one checked flag per calendar and shares that array with the
 * row adapter. Row taps flip the flags. OK rebuilds the id set from the flags through getValues
 * and hands it to callChangeListener. Cancel changes no ids, and the next opening recomputes the
 * flags from the ids.
 */
package de.welnenor.android.calendar.Settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import de.welnenor.android.calendar.core.calendar.Calendar;
import de.welnenor.android.calendar.core.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MultiCalendarSelectPreference extends DialogPreference {

	/**
	 * Calendar ids kept as strings; the set is the caller's own instance once setSelectedCalendars
	 * has run.
	 */
	Set<String> selectedCalendars;
	Calendar[] availableCalendars;
	boolean[] checkedCalendars;
	View view = null;


	public MultiCalendarSelectPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		selectedCalendars = new HashSet<>();
		setDialogLayoutResource(R.layout.ad_layout);
	}

	/**
	 * Returns null while no calendars are set. With calendars whose ids are 3, 7 and 9 and the
	 * selected set {"7"}, the result is [false, true, false].
	 */
	private boolean[] getSelectedItems() {
        if (availableCalendars == null) {
            return null;
        }

        final int length = availableCalendars.length;
		Set<String> calendarIdsToSelect = selectedCalendars;

        boolean[] booleans = new boolean[length];
        for (int i = 0; i < length; i++) {
            Calendar c = availableCalendars[i];
            booleans[i] = calendarIdsToSelect.contains(String.valueOf(c.getCalendarId()));
		}
		return booleans;
	}

    /**
     * Clears and refills the stored set in place, so a set passed to setSelectedCalendars is
     * changed as well. If the flags were never computed, the stored set ends up empty and a new
     * empty set is returned.
     */
    public Set<String> getValues() {
        // called when OK was hit
        selectedCalendars.clear();

		if (checkedCalendars == null) {
			// never been opened before?
			// no values to report!
			return new HashSet<>();
		}

        for (int i = 0; i < checkedCalendars.length; i++) {
            if (checkedCalendars[i]) {
                // Index i lines up with availableCalendars because the flags were computed over
                // that same array.
                final Calendar calendar = availableCalendars[i];
                final long calendarId = calendar.getCalendarId();

                selectedCalendars.add(String.valueOf(calendarId));
            }
        }

		return selectedCalendars;
	}

	@Override
	protected void onClick() {
		super.onClick();
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		this.view = super.onCreateView(parent);
		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
	}

	/**
	 * The flags are not recomputed here; showDialog or setSelectedCalendars does that against the
	 * new list.
	 */
	public void setAvailableCalendars(List<Calendar> calendars) {
		availableCalendars = new Calendar[calendars.size()];
		availableCalendars = calendars.toArray(availableCalendars);

    }

    public void setSelectedCalendars(Set<String> selectedCalendars) {
        this.selectedCalendars = selectedCalendars;
		// Recomputes the flags right away; they stay null if no calendars have been set yet.
		this.checkedCalendars = getSelectedItems();
	}

	@Override
	protected void showDialog(Bundle state) {
		Context context = getContext();

		LayoutInflater linf = LayoutInflater.from(context);
		View inflate = linf.inflate(R.layout.preference_multi_select_listview, null);
		ListView listview = (ListView) inflate.findViewById(R.id.list);
		listview.setDivider(null);

		// Recomputed on every opening, so flips from a cancelled dialog are dropped.
		checkedCalendars = getSelectedItems();
		// Empty arrays stand in for null, so the adapter and click listener always get arrays they
		// can index.
		if (availableCalendars == null) {
			availableCalendars = new Calendar[0];
		}

		if (checkedCalendars == null) {
			checkedCalendars = new boolean[0];
		}

		ArrayAdapter<Calendar> adapter = new CalendarArrayAdapter(getContext(),
				R.layout.preference_multi_select_listview_listitem, R.id.text1, availableCalendars, checkedCalendars);

		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Flips the flag and the visible checkbox directly, without asking the adapter to
				// redraw.
				checkedCalendars[i] = !checkedCalendars[i];
				CheckBox cBox = (CheckBox) view.findViewById(R.id.checkBox);
				cBox.setChecked(!cBox.isChecked());
			}
		});

		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
		builder.setView(inflate);
		builder.setTitle(getTitle());
		builder.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// nothing to do on cancel
			}
		});
		builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Passes the rebuilt set to the change listener; the listener's return value is
				// ignored.
				callChangeListener(getValues());
			}
		});
		builder.show();

	}


}

/*
 * A dialog preference lets the user tick several calendars from a list and stores the choice as a
 * set of keys. setAvailableValues supplies the entries and setValues the chosen keys. These are
 * turned into a boolean array where index i matches availableCalendars[i]. showDialog shows that
 * array through the supplied adapter. Row clicks flip the array, Cancel restores a snapshot, and
 * OK turns the array back into keys for callChangeListener. getSummary joins the labels of the
 * ticked entries.
 */
package de.welnenor.android.calendar.Settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import de.welnenor.android.calendar.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CustomMultiSelectPreference extends DialogPreference {
    MultiSelectValue[] availableCalendars;
    boolean[] checkedCalendars;

    private MultiSelectAdapter adapter;
    Set<String> selectedCalendars = new HashSet<>();

    public CustomMultiSelectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.ad_layout);
    }

    /**
     * Builds one flag per available entry, true when its key is in selectedCalendars; for example,
     * with keys a, b, c and selection {c} the result is [false, false, true].
     */
    public boolean[] getSelectedItems() {
        if (availableCalendars == null)
            return new boolean[0];

        int count = availableCalendars.length;
        Set<String> selectedValues = selectedCalendars;

        boolean[] selectedItems = new boolean[count];
        int iter = 0;
        for (int i = 0; i < count; ++i) {
            selectedItems[iter++] = selectedValues.contains(availableCalendars[i].getKey());
        }

        return selectedItems;
    }

    @Override
    public String getSummary() {
        // Labels are joined in the order of availableCalendars, not the set's order; for example,
        // ticked "Work" and "Home" give "Work, Home".
        if (availableCalendars == null || availableCalendars.length == 0)
            return "";

        String summary = "";
        Set<String> values = getValues();
        for (MultiSelectValue value : availableCalendars) {
            if (values.contains(value.getKey())) {
                if (summary.isEmpty())
                    summary = value.getValue();
                else
                    summary += ", " + value.getValue();
            }

        }

        return summary;
    }

    /**
     * Rebuilds selectedCalendars from checkedCalendars, which assumes both arrays have the same
     * length, so setAvailableValues must come before setValues.
     */
    public Set<String> getValues() {
        selectedCalendars.clear();

        if (checkedCalendars == null)
            return new HashSet<>();

        for (int i = 0; i < checkedCalendars.length; ++i)
            if (checkedCalendars[i])
                selectedCalendars.add(availableCalendars[i].getKey());

        return selectedCalendars;
    }

    public void setAdapter(MultiSelectAdapter adapter) {
        this.adapter = adapter;
    }

    public void setAvailableValues(List<MultiSelectValue> values) {
        availableCalendars = new MultiSelectValue[values.size()];
        availableCalendars = values.toArray(availableCalendars);
    }

    /**
     * The given set itself becomes the field, so later getValues calls clear and refill it.
     */
    public void setValues(Set<String> values) {
        selectedCalendars = values;
        checkedCalendars = getSelectedItems();
    }

    @Override
    protected void showDialog(Bundle state) {
        Context context = getContext();

        LayoutInflater inflater = LayoutInflater.from(context);
        View view =  inflater.inflate(R.layout.preference_multi_select_listview, null);

        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setDivider(null);

        if (availableCalendars == null)
            availableCalendars = new MultiSelectValue[0];

        // Recomputed each time the dialog opens, so the rows start from the last confirmed or set
        // keys.
        checkedCalendars = getSelectedItems();
        if (checkedCalendars == null)
            checkedCalendars = new boolean[0];
        // The snapshot is taken before any click so Cancel can undo every toggle made while the
        // dialog was open.
        final boolean[] savedCalendars = checkedCalendars.clone();

        // setAdapter must be called before the dialog opens. The adapter shares the
        // checkedCalendars array; a click updates both the array and the checkbox.
        adapter.setSelected(checkedCalendars);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is used as the index into availableCalendars, so the adapter must
                // list rows in that same order.
                checkedCalendars[position] = !checkedCalendars[position];
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
                checkBox.setChecked(!checkBox.isChecked());
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setTitle(getTitle());
        builder.setNegativeButton(context.getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Copies in place rather than reassigning, so the array the adapter holds
                        // stays in step with the restored state.
                        System.arraycopy(savedCalendars, 0, checkedCalendars, 0, savedCalendars.length);
                    }
                });

        builder.setPositiveButton(context.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes the newly chosen key set to the change listener.
                        callChangeListener(getValues());
                    }
                });

        builder.show();
    }
}

/*
 * Shows a dialog of checkable options and offers the checked option keys to the change listener on
 * OK. setAvailableValues supplies the options and setValues the selected keys, from which one flag
 * per option is derived. The dialog flips those flags, cancel rebuilds them from the selected
 * keys, and OK rebuilds the key set from the flags. The MultiSelectAdapter given through
 * setAdapter renders the rows and is handed the same flag array.
 */
package de.welnenor.android.agenda.Settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import de.welnenor.android.agenda.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CustomMultiSelectPreference extends DialogPreference {

    private MultiSelectAdapter adapter;

    Set<String> selectedCalendars = new HashSet<String>();
    MultiSelectValue[] availableCalendars;
    /**
     * Parallel to availableCalendars: index i tells whether option i is checked. It is the working
     * state that dialog clicks flip.
     */
    boolean[] checkedCalendars;

    public CustomMultiSelectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.ad_layout);
    }

    /**
     * Maps the selected keys onto option order. For example, options with keys a, b, c and
     * selection {c} give [false, false, true]. Keys that are not among the options are ignored.
     */
    public boolean[] getSelectedItems() {
        if (availableCalendars == null)
            return new boolean[0];

        boolean[] result = new boolean[availableCalendars.length];
        Set<String> selected = selectedCalendars;
        for (int i = 0; i < result.length; i++) {
            result[i] = selected.contains(availableCalendars[i].getKey());
        }
        return result;
    }

    @Override
    public String getSummary() {
        String result = "";

        if (availableCalendars == null || availableCalendars.length == 0)
            return result;

        Set<String> values = getValues();
        // Joins the display values of checked options in option order with ", ", e.g. "A, C". The
        // getValues call above also rebuilds the selected set from the flags.
        for (MultiSelectValue val : availableCalendars) {
            if (values.contains(val.getKey())) {
                if (result.isEmpty())
                    result = val.getValue();
                else
                    result = result + ", " + val.getValue();
            }
        }
        return result;
    }

    public Set<String> getValues() {
        // Clears and refills the selected set from the flags, so it also empties the set handed to
        // setValues, which is the same object. With no flags yet it returns a new empty set and
        // leaves the stored set cleared.
        selectedCalendars.clear();

        if (checkedCalendars == null)
            return new HashSet<String>();

        for (int i = 0; i < checkedCalendars.length; i++) {
            if (checkedCalendars[i])
                selectedCalendars.add(availableCalendars[i].getKey());
        }
        return selectedCalendars;
    }

    public void setAdapter(MultiSelectAdapter adapter) {
        this.adapter = adapter;
    }

    public void setAvailableValues(List<MultiSelectValue> availableValues) {
        availableCalendars = new MultiSelectValue[availableValues.size()];
        availableCalendars = availableValues.toArray(availableCalendars);
    }

    /**
     * Call setAvailableValues first. Without options the derived flags are an empty array and the
     * summary stays empty.
     */
    public void setValues(Set<String> values) {
        this.selectedCalendars = values;
        checkedCalendars = getSelectedItems();
    }

    @Override
    protected void showDialog(Bundle state) {
        Context context = getContext();
        AlertDialog.Builder builder;
        View contentView = LayoutInflater.from(context).inflate(R.layout.preference_multi_select_listview, null);

        ListView lv = (ListView) contentView.findViewById(R.id.list);
        lv.setDivider(null);

        if (availableCalendars == null)
            availableCalendars = new MultiSelectValue[0];

        checkedCalendars = getSelectedItems();
        if (checkedCalendars == null)
            checkedCalendars = new boolean[0];

        // The adapter must be set before the dialog opens, or this call fails. It is handed this
        // flag array so its rows start from the current selection.
        adapter.setSelected(checkedCalendars);
        lv.setAdapter(adapter);

        // handle ListView clicks
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position indexes both the flags and the options, so the adapter must list rows
                // in availableCalendars order. The row checkbox is flipped by hand so the change
                // shows at once.
                checkedCalendars[position] = !checkedCalendars[position];
                CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkBox);
                checkbox.setChecked(!checkbox.isChecked());
            }
        });
        builder = new AlertDialog.Builder(context);

        builder.setView(contentView);

        // set dialog title
        builder.setTitle(getTitle());

        // cancel discards the toggles and closes the dialog
        builder.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkedCalendars = getSelectedItems();
            }
        });
        builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Rebuilds the selected set from the flags and offers it to the change listener.
                // The boolean result of callChangeListener is ignored.
                callChangeListener(getValues());
            }
        });
        builder.show();
    }
}

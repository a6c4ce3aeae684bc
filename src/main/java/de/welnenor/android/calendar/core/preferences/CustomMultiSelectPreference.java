/*
 * Lets the user pick any number of entries from a list of key/value entries in a dialog and
 * reports the picked keys as a set of strings. State lives in three fields kept in step: the
 * available entries, one checked flag per entry at the same index, and the set of selected keys.
 * getSelectedItems derives flags from keys, and getValues derives keys from flags. setAdapter must
 * come before the dialog opens, and setAvailableValues before setValues, because flags are
 * computed against the entries present at that moment. The dialog edits only the flags; OK commits
 * them and passes the keys to the change listener.
 */
package de.welnenor.android.calendar.core.preferences;

import android.annotation.SuppressLint;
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

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.settings.MultiSelectAdapter;
import de.welnenor.android.calendar.core.settings.MultiSelectValue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CustomMultiSelectPreference extends DialogPreference {

    MultiSelectValue[] availableCalendars;
    /**
     * One flag per entry of availableCalendars at the same index; stays null until setValues or
     * showDialog computes it.
     */
    boolean[] checkedCalendars;
    /**
     * Keys of the selected entries; after setValues this is the caller's own set, so getValues
     * clears and refills that very set.
     */
    Set<String> selectedCalendars = new HashSet<String>();
    private MultiSelectAdapter adapter;


    public CustomMultiSelectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setDialogLayoutResource(R.layout.ad_layout);
    }

    public boolean[] getSelectedItems() {
        // With no entries set, returns an empty array rather than null.
        if (availableCalendars == null) return new boolean[0];
        final int checkedItemCount = availableCalendars.length;
        Set<String> selectedValues = selectedCalendars;
        boolean[] checked = new boolean[checkedItemCount];

        for (int i = 0; i < checkedItemCount; i++) {
            // Example: entries with keys a, b, c and selected keys {c} give flags false, false,
            // true; selected keys that match no entry are ignored.
            checked[i] = selectedValues.contains(availableCalendars[i].getKey());
        }
        return checked;
    }


    @Override
    public String getSummary() {
        if (availableCalendars == null || availableCalendars.length == 0) return "";

        String summary = "";

        // The summary comes from the checked flags via getValues, which also rewrites
        // selectedCalendars; display values of checked entries follow entry order, joined by a
        // comma and a space.
        Set<String> values = getValues();

        for (MultiSelectValue msValue : availableCalendars) {
            if (values.contains(msValue.getKey())) {
                if (summary.isEmpty()) {
                    summary = msValue.getValue();
                }
                else {
                    summary += ", " + msValue.getValue();
                }
            }
        }

        return summary;

    }


    public Set<String> getValues() {
        // Clearing first makes the flags the only source; with no flags the selected keys end up
        // empty, and a new empty set is returned instead of selectedCalendars.
        selectedCalendars.clear();

        if (checkedCalendars == null) return new HashSet<String>();

        // Assumes the flags were computed for the current entries, so both arrays have the same
        // length.
        for (int i = 0; i < checkedCalendars.length; i++) {
            boolean checked = checkedCalendars[i];
            if (checked) {
                selectedCalendars.add(availableCalendars[i].getKey());
            }
        }

        return selectedCalendars;
    }


    public void setAdapter(MultiSelectAdapter adapter) {
        this.adapter = adapter;
    }


    public void setAvailableValues(List<? extends MultiSelectValue> availableValues) {
        // toArray fills the presized array, so the entries keep the list order that the flag
        // indices rely on.
        availableCalendars = new MultiSelectValue[availableValues.size()];
        availableCalendars = availableValues.toArray(this.availableCalendars);
    }


    public void setValues(Set<String> values) {
        selectedCalendars = values;
        // Flags are recomputed against the entries set so far; with none set the flags are empty.
        checkedCalendars = getSelectedItems();
    }


    @Override
    protected void showDialog(Bundle state) {
        final Context context = getContext();

        @SuppressLint("InflateParams") View v = LayoutInflater.from(context).inflate(R.layout.preference_multi_select_listview, null);
        ListView lv = v.findViewById(R.id.list);
        lv.setDivider(null);

        if (availableCalendars == null) availableCalendars = new MultiSelectValue[0];
        // Each opening recomputes the flags from the committed keys, so the dialog starts from the
        // last accepted selection.
        checkedCalendars = getSelectedItems();
        if (checkedCalendars == null) checkedCalendars = new boolean[0];

        // adapter must have been set through setAdapter; if it is null this call throws a
        // NullPointerException.
        adapter.setSelected(checkedCalendars);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                // The click position indexes the flags directly, so list rows must map one to one
                // onto entries in order; the checkbox is flipped by hand to match.
                checkedCalendars[which] = !checkedCalendars[which];
                CheckBox cb = view.findViewById(R.id.checkBox);
                cb.setChecked(!cb.isChecked());
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(v);
        builder.setTitle(getTitle());

        // Cancel does nothing itself; the dismiss listener drops the edits.
        builder.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // unused
            }
        });

        // However the dialog closes, the checked flags are restored from the selected keys, so
        // toggles that OK did not take are dropped. After OK they are the same flags.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                checkedCalendars = getSelectedItems();
            }
        });

        builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // getValues turns the edited flags into selected keys before the listener sees
                // them.
                callChangeListener(getValues());
            }

        });
        builder.show();
    }

}

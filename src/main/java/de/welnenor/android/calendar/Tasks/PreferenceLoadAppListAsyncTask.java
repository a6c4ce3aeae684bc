/*
 * Fills a ListPreference with the installed apps that have a launch intent, shown by their labels
 * and stored by package name. The package scan and sorting run in doInBackground. The resulting
 * arrays are kept in fields and applied to the preference in onPostExecute, on the UI thread. With
 * a null preference nothing is scanned or set.
 */
package de.welnenor.android.calendar.Tasks;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.ListPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PreferenceLoadAppListAsyncTask extends AsyncTask<Object, Void, Object> {

    Context context;
    ListPreference preference;
    /**
     * Labels and package names are parallel arrays: index i of each belongs to the same app.
     */
    CharSequence[] entries;
    CharSequence[] entriesValues;

    public PreferenceLoadAppListAsyncTask(Context context, ListPreference preference) {
        this.context = context;
        this.preference = preference;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Object doInBackground(Object... dummy) {
        Date start = new Date();
        System.out.println("SETUP TASKS START" + start);

        if (preference != null) {

            // Keyed by package name, so two apps with the same label both stay in the list.
            HashMap<String, String> pairs = new HashMap<>();
            final PackageManager pm = context.getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo packageInfo : packages) {
                CharSequence appInfoTitle = pm.getApplicationLabel(packageInfo);

                // Apps without a launch intent are left out, as are apps whose label is null.
                if (pm.getLaunchIntentForPackage(packageInfo.packageName) != null && appInfoTitle != null)
                    pairs.put(packageInfo.packageName, appInfoTitle.toString());
            }

            List<CharSequence> titles = new ArrayList<>(), values = new ArrayList<>();
            Date now = new Date();
            System.out.println("SETUP TASKS END" + (start.getTime() - now.getTime()));

            // sortByValue returns insertion-ordered entries, so iterating here yields the labels
            // in sorted order.
            for (Map.Entry<String, String> item : sortByValue(pairs).entrySet()) {
                values.add(item.getKey());
                titles.add(item.getValue());
                System.out.println("apps are " + item.getValue() + " " + item.getKey());
            }

            entriesValues = values.toArray(new CharSequence[values.size()]);
            entries = titles.toArray(new CharSequence[titles.size()]);
        }

        // The return value is not used by onPostExecute, which reads the fields instead.
        return "";
    }

    @Override
    protected void onPostExecute(Object resultList) {
        // entries stays null when the preference was null, so nothing is set in that case.
        if (preference != null && entries != null) {
            preference.setEntries(entries);
            preference.setEntryValues(entriesValues);
        }
    }

    /**
     * Sorts the map's entries by value with String.compareTo, which is case-sensitive: "Zoom"
     * sorts before "alarm" because upper-case letters come first. The result is a LinkedHashMap,
     * so its iteration order is the sorted order even though the declared type is HashMap. Because
     * Collections.sort is stable, entries with equal labels keep the order in which the HashMap
     * yielded them.
     */
    public HashMap<String, String> sortByValue(HashMap<String, String> unsortedMap) {
        List<Map.Entry<String, String>> list = new LinkedList<>(unsortedMap.entrySet());

        // Sorting the list based on values
        Collections.sort(list, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> entry1,
                               Map.Entry<String, String> entry2) {
                return entry1.getValue().compareTo(entry2.getValue());
            }
        });
        HashMap<String, String> sortedMap = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> entry : list) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }
        return sortedMap;
    }

    protected Context getContext() {
        return context;
    }
}

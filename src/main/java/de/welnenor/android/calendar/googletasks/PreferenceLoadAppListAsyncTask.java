/*
 * Fills a ListPreference with the installed apps that can be launched, collecting them off the
 * main thread. doInBackground queries the package manager, keeps each package that has both a
 * launch intent and a label, sorts the pairs by label and stores labels and package names in two
 * parallel arrays. onPostExecute then hands both arrays to the preference on the UI thread. When
 * the preference is null, nothing is collected or applied.
 */
package de.welnenor.android.calendar.googletasks;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.ListPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class PreferenceLoadAppListAsyncTask extends AsyncTask<Object, Void, Object> {

	Context context;

	/**
	 * entries holds display labels and entriesValues the package name at the same index; both stay
	 * null until doInBackground fills them.
	 */
	CharSequence[] entries;
	CharSequence[] entriesValues;

	ListPreference preference;

	public PreferenceLoadAppListAsyncTask(Context context, ListPreference preference) {
		this.context = context;
		this.preference = preference;
	}

	@Override
	protected Object doInBackground(Object... params) {

		Date preStart = new Date();

		System.out.println("SETUP TASKS START" + preStart);

		if (preference != null) {

			final HashMap<String, String> appList = new HashMap<String, String>();

			final PackageManager packageManager = context.getPackageManager();
			for (ApplicationInfo applicationInfo : packageManager.getInstalledApplications(PackageManager.GET_META_DATA)) {
				final CharSequence title = packageManager.getApplicationLabel(applicationInfo);
				final Intent appIntent = packageManager.getLaunchIntentForPackage(applicationInfo.packageName);

				// Packages without a launch intent or without a label are left out, so only apps
				// that can be started appear in the list.
				if (appIntent != null && title != null) {
					appList.put(applicationInfo.packageName, title.toString());
				}
			}

			final List<CharSequence> values = new ArrayList<CharSequence>();
			final List<CharSequence> keys = new ArrayList<CharSequence>();

			Date preEnd = new Date();

			System.out.println("SETUP TASKS END" + (preStart.getTime() - preEnd.getTime()));

			for (Entry<String, String> e : sortByValue(appList).entrySet()) {
				keys.add(e.getKey());
				values.add(e.getValue());

				System.out.println("apps are " + e.getValue() + " " + e.getKey());
			}

			// Keys and values come from the same sorted iteration, so index i of entriesValues
			// always belongs to index i of entries.
			entriesValues = keys.toArray(new CharSequence[keys.size()]);
			entries = values.toArray(new CharSequence[values.size()]);
		}
		return "";
	}

	protected Context getContext() {
		return context;
	}

	@Override
	protected void onPostExecute(final Object object) {
		// entries is checked because it stays null when the background step did not fill the
		// arrays.
		if (preference != null && entries != null) {
			preference.setEntries(entries);
			preference.setEntryValues(entriesValues);
		}
	}

	@Override
	protected void onPreExecute() {
	}

	/**
	 * Sorts entries by value with case-sensitive String.compareTo and copies them into a
	 * LinkedHashMap to keep that order. For {a=Zoo, b=Bar, c=apple} iteration gives b=Bar, a=Zoo,
	 * c=apple, because uppercase letters sort before lowercase ones.
	 */
	public HashMap<String, String> sortByValue(HashMap<String, String> map) {
		List<Entry<String, String>> list = new LinkedList<Entry<String, String>>(map.entrySet());
		Collections.sort(list, new Comparator<Entry<String, String>>() {
			@Override
			public int compare(Entry<String, String> o1, Entry<String, String> o2) {
				return (o1.getValue()).compareTo(o2.getValue());
			}
		});

		HashMap<String, String> result = new LinkedHashMap<String, String>();
		for (Iterator<Entry<String, String>> it = list.iterator(); it.hasNext();) {
			Map.Entry<String, String> entry = (Map.Entry<String, String>) it.next();
			result.put(entry.getKey(), entry.getValue());
		}

		return result;
	}
}

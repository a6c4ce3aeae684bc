/*
 * Runs in the background to collect every installed app that has a launch intent, keyed by package
 * name with its label as the value. It then sorts them by label and, back on the UI thread, sets
 * the labels as the entries and the package names as the entry values of the given ListPreference.
 * doInBackground fills the two array fields and onPostExecute reads them, so the preference only
 * changes after a finished run with a non-null preference.
 */
package de.welnenor.android.calendar.core.tasks.google;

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
import java.util.Map.Entry;
import java.util.Set;

/**
 * Load the launchable installed apps, sorted by label, into a given preference
 * 
 */
public class PreferenceLoadAppListAsyncTask extends AsyncTask<Object, Void, Object> {

	/**
	 * Supplies the PackageManager for the lookup; a null preference makes both background and UI
	 * steps do nothing.
	 */
	Context context;
	ListPreference preference;

	/**
	 * Labels and package names in matching positions, filled by doInBackground and null until it
	 * has run.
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
	protected Object doInBackground(Object... params) {
		
		Date date = new Date();
		System.out.println("SETUP TASKS START" + date);
		
		if (preference != null) {
			
			HashMap<String, String> map = new HashMap<String, String>();
	    	final PackageManager pm = context.getPackageManager();
	        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

	        for (ApplicationInfo packageInfo : packages) {
	            CharSequence appName = pm.getApplicationLabel(packageInfo);
	            
	            // Packages for which getLaunchIntentForPackage returns null are left out, so only
	            // launchable apps are offered; keying by package name keeps two apps that share a
	            // label.
	            Intent launchIntent = pm.getLaunchIntentForPackage(packageInfo.packageName);
	    		if (launchIntent != null && appName != null) {
	    			map.put(packageInfo.packageName, appName.toString());
	    		}
	        }
	        
			List<CharSequence> entries = new ArrayList<CharSequence>();
			List<CharSequence> entryValues = new ArrayList<CharSequence>();

	        
			System.out.println("SETUP TASKS END" + (date.getTime() - new Date().getTime()));
			
			// The returned map is a LinkedHashMap, so iterating it yields labels in ascending
			// order with each package name at the same index.
			map = sortByValue(map);
			Set<Entry<String, String>> set = map.entrySet();
			Iterator<Entry<String, String>> i = set.iterator();
			while (i.hasNext()) {
				Entry<String, String> me = i.next();
				entryValues.add(me.getKey());
				entries.add(me.getValue());
				
				System.out.println("apps are "+me.getValue() + " "+ me.getKey());
			}
			
			entriesValues = entryValues.toArray(new CharSequence[entryValues.size()]);
			this.entries = entries.toArray(new CharSequence[entries.size()]);
		}
		// The result is unused; onPostExecute reads the fields instead.
		return "";
	}

	protected Context getContext() {
		return context;
	}

	@Override
	protected void onPostExecute(Object requestResult) {
		
		if (preference != null && entries != null) {
			preference.setEntries(entries);
			preference.setEntryValues(entriesValues);
		}
	}
	
	/**
	 * Orders by String.compareTo on the labels, which compares character codes, so "Zoo" comes
	 * before "apple"; Collections.sort is stable, so equal labels keep the HashMap's iteration
	 * order, and the LinkedHashMap result preserves the sorted order.
	 */
	public HashMap<String, String> sortByValue(HashMap<String, String> map)
	{
	List<Entry<String, String>> list = new LinkedList<Entry<String, String>>(map.entrySet());
	Collections.sort( list, new Comparator<Entry<String, String>>()
	{
	public int compare(Entry<String, String> o1, Entry<String, String> o2)
	{
	return (o1.getValue()).compareTo(o2.getValue());
	}
	});

	HashMap<String, String> result = new LinkedHashMap<String, String>();
	for (Entry<String, String> entry : list)
	{
	result.put(entry.getKey(), entry.getValue());
	}
	return result;
	}
	
}

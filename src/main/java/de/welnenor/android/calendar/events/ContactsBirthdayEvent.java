/*
 * Birthday contact event that builds its title and location from localized string resources.
 * setAge picks the age detail text, which getLocation returns for positive ages. setTitle keeps
 * the last non-empty title in titleString, and getTitle wraps that in the birthday label, adding
 * the age when showAgeInTitle is on.
 */
package de.welnenor.android.calendar.events;

import android.content.Context;

import de.welnenor.android.calendar.R;

public class ContactsBirthdayEvent extends ContactsEvent {
	String	locationText;
	private String titleString;

	public ContactsBirthdayEvent(Context context, boolean showAgeInTitle) {
		super(context, showAgeInTitle);

		setShowAgeInTitle(showAgeInTitle);
		if (getTitle() != null && !getTitle().isEmpty()) {
			titleString = context.getString(R.string.contacts_event_birthday_label, getTitle());
		} else {
			titleString = context.getString(R.string.contacts_event_birthday_label, "");
		}
	}

	@Override
	public String getLocation() {
		if (getAge() > 0) {
			return locationText;
		}
		return "";
	}

	@Override
	public String getTitle() {
		if (getAge() > 0 && isShowAgeInTitle()) {
			return getContext().getString(R.string.contacts_event_birthday_label_age, titleString, String.valueOf(getAge()));
		} else {
			return getContext().getString(R.string.contacts_event_birthday_label, titleString);
		}
	}

	@Override
	public void setAge(int age) {
		// Ages above one use the plural text and every other value uses the singular one, for
		// example 20 gives the plural and 1 or 0 the singular.
		if (age > 1) {
			locationText = getContext().getString(R.string.contacts_event_age_details, String.valueOf(age));
		} else {
			locationText = getContext().getString(R.string.contacts_event_age_details_singular, String.valueOf(age));
		}

		super.setAge(age);
	}

	@Override
	public void setTitle(String title) {
		if (title != null && !title.isEmpty()) {
			titleString = title;
		}

		super.setTitle(title);
	}
}

/*
 * Anniversary contact event. Its location is the localized anniversary label, prefixed with the
 * count such as "5. " when the birth year is known and the age is positive. Its title is the
 * contact name, with the age in parentheses whenever showAgeInTitle is set.
 */
package de.welnenor.android.calendar.events;

import android.content.Context;

import de.welnenor.android.calendar.R;

public class ContactsAnniversaryEvent extends ContactsEvent {
	private final String anniversaryString;

	public ContactsAnniversaryEvent(Context context, boolean showAgeInTitle) {
		super(context, showAgeInTitle);
		anniversaryString = context.getString(R.string.contacts_event_anniversary);
	}

	@Override
	public String getLocation() {
		if (isYearOfBirthAvailable() && getAge() > 0) {
			return getAge() + ". " + anniversaryString;
		} else {
			return anniversaryString;
		}
	}

	@Override
	public String getTitle() {
		return getNameOfContact() + (isShowAgeInTitle() ? " (" + getAge() + ")" : "");
	}
}

/*
 * Represents an anniversary entry from a contact whose location line shows the ordinal count with
 * a localized anniversary word.
 */
package de.welnenor.android.calendar.core.events;

import android.content.Context;

import de.welnenor.android.calendar.core.R;

public class ContactsAnniversaryEvent extends ContactsEvent {
    private final String anniversaryString;

    public ContactsAnniversaryEvent(Context context, boolean showAgeInTitle) {
        super(context, showAgeInTitle);

        anniversaryString=context.getString(R.string.contacts_event_anniversary);
    }

    @Override
    public String getLocation(){
        // With a known birth year and positive age, 25 for example gives "25. " plus that word.
        if (isYearOfBirthAvailable() && getAge() > 0) {
            return getAge() + ". " + anniversaryString;
        } else {
            return anniversaryString;
        }
    }
}

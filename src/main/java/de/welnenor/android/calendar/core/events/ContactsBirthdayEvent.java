/*
 * Represents a birthday entry from a contact whose location line is an age text chosen at the
 * moment the age is set.
 */
package de.welnenor.android.calendar.core.events;

import android.content.Context;

import de.welnenor.android.calendar.core.R;

public class ContactsBirthdayEvent extends ContactsEvent {

    private String titleString;
    String locationText;

    public ContactsBirthdayEvent(Context context, boolean showAgeInTitle) {
        super(context, showAgeInTitle);

        setShowAgeInTitle(showAgeInTitle);
    }

    @Override
    public void setTitle(String title) {

        super.setTitle(title);

    }

    /**
     * Picks the plural resource for ages above 1 and the singular one for 0 or 1, before storing
     * the age.
     */
    @Override
    public void setAge(int age) {
        if (age > 1)
            locationText = getContext().getString(R.string.contacts_event_age_details, String.valueOf(age));
        else
            locationText = getContext().getString(R.string.contacts_event_age_details_singular, String.valueOf(age));
        super.setAge(age);
    }

    @Override
    public String getLocation() {
        // Age 0 or less, the value when no birth year is known, gives an empty location.
        if (getAge() <= 0)
            return "";
        return locationText;
    }


}

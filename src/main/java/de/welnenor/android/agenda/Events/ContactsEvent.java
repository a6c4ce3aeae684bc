/*
 * Builds all-day agenda entries from contact events such as birthdays and anniversaries. The
 * ten-argument createContactEventForYear picks a birthday, anniversary or plain subclass by the
 * contacts event type and fills in the contact fields. It then moves the stored date into the
 * target year to set begin and end, and derives the age as target year minus stored year. The
 * shorter factories only gather arguments, from the current year or from an existing event, and
 * delegate to it. getTitle and getLocation then build display text from the stored event text, the
 * age and a localized anniversary word loaded in the constructor.
 */
package de.welnenor.android.agenda.Events;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import de.welnenor.android.agenda.R;
import de.welnenor.android.agenda.Utility;
import de.welnenor.android.agenda.WidgetInstanceSettings;

import java.util.Calendar;
import java.util.Date;

public class ContactsEvent extends CalendarEvent {

    // ---------------------------------------------------------------------------------------------
    private Uri contactUri;
    private String contactEventText;
    private int contactEventType;
    private Uri profilePictureUri;
    private String nameOfContact;
    private Date originalBirthdayDate;
    /**
     * Read by getLocation: when false, the ordinal age prefix is left out even if the age is
     * positive.
     */
    private boolean yearOfBirthAvailable;
    private boolean showAgeInTitle = false;
    /**
     * Target year minus stored year, set by the factory; it stays 0 until then, and getTitle and
     * getLocation show it only when it is positive.
     */
    private int age = 0;
    /**
     * Used by the constructor to load the anniversary word, and exposed to subclasses through
     * getContext.
     */
    private Context context;

    // ---------------------------------------------------------------------------------------------
    public static ContactsEvent createContactEvent(Context context, int contactEventType, String contactEventText,
                                                   Uri contactUri, String contactName, Date contactBirthdayDate,
                                                   Uri profilePictureUri, boolean showAgeInTitle) {
        //Event for this year
        Calendar cal = Calendar.getInstance();
        // The target year is the calendar year of the current moment in the default time zone.
        cal.setTime(new Date());
        int thisYear = cal.get(Calendar.YEAR);

        return createContactEventForYear(context, false, contactEventType, contactEventText, contactUri, contactName,
                contactBirthdayDate, profilePictureUri, showAgeInTitle, thisYear);
    }

    // ---------------------------------------------------------------------------------------------
    public static ContactsEvent createContactEventForYear(Context context, ContactsEvent contactsEvent, int year) {
        // Copies an existing event's contact data into another year; the second argument,
        // showAgeInTitle in the full overload, is false, so the copy's showAgeInTitle flag is off.
        return createContactEventForYear(context, false, contactsEvent.getContactEventType(), contactsEvent.getContactEventText(),
                contactsEvent.getContactUri(), contactsEvent.getNameOfContact(),
                contactsEvent.getOriginalBirthdayDate(), contactsEvent.getProfilePicture(),
                contactsEvent.isYearOfBirthAvailable(), year);
    }

    // ---------------------------------------------------------------------------------------------
    public static ContactsEvent createContactEventForYear(Context context, WidgetInstanceSettings widgetInstanceSettings, ContactsEvent contactsEvent, int year) {
        // Same copy, but the showAgeInTitle flag of the new event comes from the widget's
        // useSinglelineLayout setting.
        return createContactEventForYear(context, widgetInstanceSettings.useSinglelineLayout, contactsEvent.getContactEventType(), contactsEvent.getContactEventText(),
                contactsEvent.getContactUri(), contactsEvent.getNameOfContact(),
                contactsEvent.getOriginalBirthdayDate(), contactsEvent.getProfilePicture(),
                contactsEvent.isYearOfBirthAvailable(), year);
    }

    // ---------------------------------------------------------------------------------------------
    public static ContactsEvent createContactEventForYear(Context context, boolean showAgeInTitle, int contactEventType, String contactEventText,
                                                          Uri contactUri, String contactName, Date contactBirthdayDate,
                                                          Uri profilePictureUri, boolean yearOfBirthAvailable, int year) {
        ContactsEvent contactsEvent;
        // Birthday and anniversary types from ContactsContract get their own subclasses; any other
        // type value becomes a plain ContactsEvent.
        if (contactEventType == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
            contactsEvent = new ContactsBirthdayEvent(context, showAgeInTitle);
        } else if (contactEventType == ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY) {
            contactsEvent = new ContactsAnniversaryEvent(context, showAgeInTitle);
        } else {
            contactsEvent = new ContactsEvent(context, showAgeInTitle);
        }
        contactsEvent.setContactEventText(contactEventText);
        contactsEvent.setContactUri(contactUri);
        contactsEvent.setYearOfBirthAvailable(yearOfBirthAvailable);
        contactsEvent.setOriginalBirthdayDate(contactBirthdayDate);
        contactsEvent.setTitle(contactName);
        contactsEvent.setNameOfContact(contactName);
        contactsEvent.setProfilePicture(profilePictureUri);
        contactsEvent.setContactEventType(contactEventType);

        //Begin + End
        Calendar cal = Calendar.getInstance();
        // Keeps the month, day and time of the stored date and swaps in the target year; with the
        // default lenient Calendar, a 29 February moved into a non-leap year becomes 1 March.
        cal.setTime(contactBirthdayDate);
        cal.set(Calendar.YEAR, year);

        // Begin and end both come from the same shifted date, and the original start and end below
        // are copied from them, so these two must be set first.
        contactsEvent.setBegin(Utility.getDateWithNoTimeElapsed(cal.getTime()));
        contactsEvent.setEnd(Utility.getDateWithLastPossibleTime(cal.getTime()));

        contactsEvent.setAllDay(true);

        //Original Dates
        contactsEvent.setOriginalStartDateInMillis(contactsEvent.getBegin().getTime());
        contactsEvent.setOriginalEndDateInMillis(contactsEvent.getEnd().getTime());

        // The calendar was moved to the target year above, so it is reset here to read the stored
        // year again; for example, a stored year 30 years before the target gives age 30.
        cal.setTime(contactBirthdayDate);
        int age = year - cal.get(Calendar.YEAR);
        contactsEvent.setAge(year < 0 ? age * -1 : age);

        return contactsEvent;
    }

    // ---------------------------------------------------------------------------------------------
    public ContactsEvent(Context context, boolean showAgeInTitle) {
        this.context = context;
        setShowAgeInTitle(showAgeInTitle);
        // Loaded once per instance from the string resources and used by getLocation, with or
        // without the age prefix.
        anniversaryString = context.getString(R.string.contacts_event_anniversary);
    }

    // ---------------------------------------------------------------------------------------------
    public int getAge() {
        return age;
    }

    // ---------------------------------------------------------------------------------------------
    public String getContactEventText() {
        // Null becomes an empty string, so getTitle never prints the word null.
        return contactEventText == null ? "" : contactEventText;
    }

    // ---------------------------------------------------------------------------------------------
    public int getContactEventType() {
        return contactEventType;
    }

    // ---------------------------------------------------------------------------------------------
    public Uri getContactUri() {
        return contactUri;
    }

    // ---------------------------------------------------------------------------------------------
    protected Context getContext() {
        return context;
    }

    // ---------------------------------------------------------------------------------------------
    String anniversaryString;

    @Override
    public String getLocation() {
        // Example: age 3 with a known birth year gives "3. " followed by the anniversary word,
        // while age 0 or an unknown birth year gives the word alone.
        if (isYearOfBirthAvailable() && getAge() > 0) {
            return getAge() + ". " + anniversaryString;
        } else {
            return anniversaryString;
        }
    }

    // ---------------------------------------------------------------------------------------------
    public String getNameOfContact() {
        return nameOfContact;
    }

    // ---------------------------------------------------------------------------------------------
    public Date getOriginalBirthdayDate() {
        return originalBirthdayDate;
    }

    // ---------------------------------------------------------------------------------------------
    public Uri getProfilePicture() {
        return profilePictureUri;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getTitle() {
        // Example: text T with age 40 and showAgeInTitle on gives "T (40)"; age 0 or the flag off
        // gives T alone.
        return getContactEventText() + (age > 0 && showAgeInTitle ? " (" + age + ")" : "");
    }

    // ---------------------------------------------------------------------------------------------
    public boolean hasProfilePicture() {
        // Depends only on the URI being non-null; whether a picture actually exists behind it is
        // not checked.
        return getProfilePicture() != null;
    }

    // ---------------------------------------------------------------------------------------------
    public boolean isShowAgeInTitle() {
        return showAgeInTitle;
    }

    // ---------------------------------------------------------------------------------------------
    public boolean isYearOfBirthAvailable() {
        return yearOfBirthAvailable;
    }

    // ---------------------------------------------------------------------------------------------
    public void setAge(int age) {
        this.age = age;
    }

    // ---------------------------------------------------------------------------------------------
    public void setContactEventText(String contactEventText) {
        this.contactEventText = contactEventText;
    }

    // ---------------------------------------------------------------------------------------------
    public void setContactEventType(int contactEventType) {
        this.contactEventType = contactEventType;
    }

    // ---------------------------------------------------------------------------------------------
    public void setContactUri(Uri contactUri) {
        this.contactUri = contactUri;
    }

    // ---------------------------------------------------------------------------------------------
    public void setNameOfContact(String nameOfContact) {
        this.nameOfContact = nameOfContact;
    }

    // ---------------------------------------------------------------------------------------------
    protected void setOriginalBirthdayDate(Date originalBirthdayDate) {
        // Protected, so only subclasses and this package change the stored date; the factory sets
        // it before computing begin and age.
        this.originalBirthdayDate = originalBirthdayDate;
    }

    // ---------------------------------------------------------------------------------------------
    public void setProfilePicture(Uri profilePictureUri) {
        this.profilePictureUri = profilePictureUri;
    }

    // ---------------------------------------------------------------------------------------------
    public void setShowAgeInTitle(boolean showAgeInTitle) {
        this.showAgeInTitle = showAgeInTitle;
    }

    // ---------------------------------------------------------------------------------------------
    public void setYearOfBirthAvailable(boolean yearOfBirthAvailable) {
        this.yearOfBirthAvailable = yearOfBirthAvailable;
    }

    // ---------------------------------------------------------------------------------------------
}

/*
 * Models a dated entry from a contact (birthday, anniversary or other type) as an all-day calendar
 * entry in a chosen year. The static factories all end in one builder that picks the subclass from
 * the contact event type, moves the original date into the target year through setupEventDates and
 * derives the age. The builder then forms a title with and without age and copies the contact
 * fields onto the result. The age must be known before the title is built, so dates are set up
 * first. apply transforms both title forms.
 */
package de.welnenor.android.calendar.core.events;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.utility.EventTransformer;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Calendar;
import java.util.Date;

public class ContactsEvent extends CalendarEvent {

    private Uri contactUri;
    private Date originalBirthdayDate;
    /**
     * Stays 0 when the birth year is unknown, since setupEventDates stores an age only in that
     * case.
     */
    private int age=0;
    private boolean yearOfBirthAvailable;
    private Uri profilePictureUri;
    private Context context;
    private String labelOfAnniversary;
    private int contactEventType;
    private String nameOfContact;
    private boolean showAgeInTitle=false;
    String titleWithoutAge;
    private boolean hasDuplicate=false;
    String anniversaryString;

    /**
     * Loads the localized anniversary word once here for getLocation.
     */
    public ContactsEvent(Context context, boolean showAgeInTitle){
        this.context=context;
        setShowAgeInTitle(showAgeInTitle);
        anniversaryString=context.getString(R.string.contacts_event_anniversary);
    }

    /**
     * Builds the event for the current calendar year, without the age in the title.
     */
    public static ContactsEvent createContactEvent(Context context,
                                                   int contactEventType,
                                                   String labelOfAnniversary,
                                                   Uri contactUri,
                                                   String nameOfContact,
                                                   Date originalBirthdayDate,
                                                   Uri profilePicture,
                                                   boolean yearOfBirthAvailable){
        Calendar c=Calendar.getInstance();
        c.setTime(new Date());
        return createContactEventForYear(context,
                false,
                contactEventType,
                labelOfAnniversary,
                contactUri,
                nameOfContact,
                originalBirthdayDate,
                profilePicture,
                yearOfBirthAvailable,
                c.get(Calendar.YEAR));
    }

    /**
     * Rebuilds an existing contact event for another year from its stored contact fields; the age
     * is left out of the title.
     */
    public static ContactsEvent createContactEventForYear(Context context, ContactsEvent e, int year){
        return createContactEventForYear(context,
                false,
                e.getContactEventType(),
                e.getLabelOfAnniversary(),
                e.getContactUri(),
                e.getNameOfContact(),
                e.getOriginalBirthdayDate(),
                e.getProfilePicture(),
                e.isYearOfBirthAvailable(),
                year);
    }

    /**
     * Same as the overload above, except the widget's single-line layout setting decides whether
     * the title shows the age.
     */
    public static ContactsEvent createContactEventForYear(Context context, WidgetInstanceSettings settings, ContactsEvent e, int year) {
        return createContactEventForYear(context,
                settings.isUseSinglelineLayout(),
                e.getContactEventType(),
                e.getLabelOfAnniversary(),
                e.getContactUri(),
                e.getNameOfContact(),
                e.getOriginalBirthdayDate(),
                e.getProfilePicture(),
                e.isYearOfBirthAvailable(),
                year);
    }

    /**
     * Example: a birthday on 12 May 1990 with a known year, built for 2024, becomes an all-day
     * entry on 12 May 2024 with age 34. The title uses the age resource only when showAgeInTitle
     * is true and otherwise the plain birthday label; the plain label is always kept as the title
     * without age.
     */
    public static ContactsEvent createContactEventForYear(Context context,
                                                          boolean showAgeInTitle,
                                                          int contactEventType,
                                                          String labelOfAnniversary,
                                                          Uri contactUri,
                                                          String nameOfContact,
                                                          Date originalBirthdayDate,
                                                          Uri profilePicture,
                                                          boolean yearOfBirthAvailable,
                                                          int year) {
        ContactsEvent contactsEvent;

        String nameAndAge = "";

        if (contactEventType == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {

            contactsEvent = new ContactsBirthdayEvent(context, showAgeInTitle);

            // birthday events get created with a suffix
            setupEventDates(originalBirthdayDate, yearOfBirthAvailable, year, contactsEvent);

            String titleNoAge = context.getString(R.string.contacts_event_birthday_label,
                    nameOfContact);

            // An unknown birth year leaves age 0, which also selects the label without age.
            if (contactsEvent.getAge() <= 0 || !showAgeInTitle)
                nameAndAge = context.getString(R.string.contacts_event_birthday_label,
                        nameOfContact);
            else
                nameAndAge = context.getString(R.string.contacts_event_birthday_label_age,
                        nameOfContact, String.valueOf(contactsEvent.getAge()));

            contactsEvent.setTitle(nameAndAge);
            contactsEvent.setTitleWithoutAge(titleNoAge);

        } else if (contactEventType == ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY) {

            contactsEvent = new ContactsAnniversaryEvent(context, showAgeInTitle);
            // anniversary events don't get created with a suffix
            setupEventDates(originalBirthdayDate, yearOfBirthAvailable, year, contactsEvent);

            // Unlike the other branches, the bracketed age is added whenever showAgeInTitle is
            // set, even when it is 0.
            nameAndAge = nameOfContact + (showAgeInTitle ? (" (" + contactsEvent.getAge() + ")") : "");

            contactsEvent.setTitle(nameAndAge);
            contactsEvent.setTitleWithoutAge(nameOfContact);

        } else {

            // Any other type uses the contact's own label as the title, with the age appended only
            // when it is positive and requested.
            contactsEvent = new ContactsEvent(context, showAgeInTitle);
            setupEventDates(originalBirthdayDate, yearOfBirthAvailable, year, contactsEvent);

            int age = contactsEvent.getAge();
            nameAndAge = labelOfAnniversary
                    + (age > 0
                    && showAgeInTitle ? (" (" + age + ")") : "");
            contactsEvent.setTitle(nameAndAge);
            contactsEvent.setTitleWithoutAge(labelOfAnniversary);

        }

        // The common contact fields are copied last for every branch; yearOfBirthAvailable, which
        // getLocation reads, is set only here.
        contactsEvent.setLabelOfAnniversary(labelOfAnniversary);
        contactsEvent.setContactUri(contactUri);
        contactsEvent.setYearOfBirthAvailable(yearOfBirthAvailable);
        contactsEvent.setOriginalBirthdayDate(originalBirthdayDate);
        contactsEvent.setNameOfContact(nameOfContact);
        contactsEvent.setProfilePicture(profilePicture);
        contactsEvent.setContactEventType(contactEventType);
        return contactsEvent;
    }

    /**
     * Moves the original date into the target year, sets begin and end to the bounds that Utility
     * gives for that day, marks the event all-day and records those times as the original times. A
     * 29 February date in a non-leap year rolls to 1 March, because the default lenient Calendar
     * normalises the invalid day.
     */
    private static void setupEventDates(Date originalBirthdayDate, boolean yearOfBirthAvailable, int year, ContactsEvent contactsEvent) {
        Calendar c;
        c = Calendar.getInstance();
        c.setTime(originalBirthdayDate);
        c.set(Calendar.YEAR, year);
        contactsEvent.setBegin(Utility.getDateWithNoTimeElapsed(c.getTime()));
        contactsEvent.setEnd(Utility.getDateWithLastPossibleTime(c.getTime()));
        contactsEvent.setAllDay(true);
        contactsEvent.setOriginalStartDateInMillis(contactsEvent.getBegin().getTime());
        contactsEvent.setOriginalEndDateInMillis(contactsEvent.getEnd().getTime());
        c.setTime(originalBirthdayDate);
        // The age is the target year minus the birth year, for example 2024 - 1990 = 34; it is
        // stored only when the birth year is known.
        int age = year - c.get(Calendar.YEAR);
        // possibly previous event
        if (year < 0) {
            age *= -1;
        }
        if (yearOfBirthAvailable)
            contactsEvent.setAge(age);
    }

    protected Context getContext() {
        return context;
    }

    /**
     * For the base type, a known birth year and a positive age such as 34 give "34. " plus the
     * anniversary word; otherwise the word appears alone.
     */
    @Override
    public String getLocation(){
        if (isYearOfBirthAvailable() && getAge() > 0) {
            return getAge() + ". " + anniversaryString;
        } else {
            return anniversaryString;
        }
    }

    public Uri getProfilePicture() {
        return profilePictureUri;
    }

    public void setProfilePicture(Uri profilePictureUri) {
        this.profilePictureUri = profilePictureUri;
    }

    public boolean hasProfilePicture() {
        return getProfilePicture() != null;
    }

    public Date getOriginalBirthdayDate() {
        return originalBirthdayDate;
    }

    protected void setOriginalBirthdayDate(Date originalBirthdayDate) {
        this.originalBirthdayDate = originalBirthdayDate;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getNameOfContact() {
        return nameOfContact;
    }

    public void setNameOfContact(String nameOfContact) {
        this.nameOfContact = nameOfContact;
    }

    public boolean isYearOfBirthAvailable() {
        return yearOfBirthAvailable;
    }

    public void setYearOfBirthAvailable(boolean yearOfBirthAvailable) {
        this.yearOfBirthAvailable = yearOfBirthAvailable;
    }

    public Uri getContactUri() {
        return contactUri;
    }

    public void setContactUri(Uri contactUri) {
        this.contactUri = contactUri;
    }

    public int getContactEventType() {
        return contactEventType;
    }

    public void setContactEventType(int contactEventType) {
        this.contactEventType = contactEventType;
    }

    /**
     * Never returns null; an unset label gives an empty string.
     */
    public String getLabelOfAnniversary() {
        return labelOfAnniversary == null ? "" : this.labelOfAnniversary;
    }

    public void setLabelOfAnniversary(String labelOfAnniversary) {
        this.labelOfAnniversary = labelOfAnniversary;
    }

    public boolean isShowAgeInTitle() {
        return showAgeInTitle;
    }

    public void setShowAgeInTitle(boolean showAgeInTitle) {
        this.showAgeInTitle = showAgeInTitle;
    }

    public String getTitleWithoutAge() {
        return titleWithoutAge;
    }

    public void setTitleWithoutAge(String titleWithoutAge) {
        this.titleWithoutAge = titleWithoutAge;
    }

    /**
     * Transforms the title and the title without age in turn, so both forms get the same
     * treatment.
     */
    @Override
    public void apply(EventTransformer transformer) {
        setTitle(transformer.transform(getTitle()));
        setTitleWithoutAge(transformer.transform(getTitleWithoutAge()));
    }
}

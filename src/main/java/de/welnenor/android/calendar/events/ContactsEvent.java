/*
 * Represents a birthday, anniversary or other date of a contact as an all-day calendar event in a
 * chosen year. The factory methods choose the subclass from the contact event type and copy the
 * contact data. They then move the original date into the target year to set begin and end, and
 * store the age only when the year of birth is known. Title and location are derived on each call
 * from the event text, the age and the showAgeInTitle flag, not from the stored title and
 * location.
 */
package de.welnenor.android.calendar.events;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.WidgetInstanceSettings;
import de.welnenor.android.calendar.utility.Utility;

import java.util.Calendar;
import java.util.Date;

public class ContactsEvent extends CalendarEvent {
	private int age = 0;
	private Context context;
	private String contactEventText;
	private int contactEventType;
	private Uri contactUri;
	private String nameOfContact;
	private Date originalBirthdayDate;
	private Uri profilePictureUri;
	private boolean showAgeInTitle = false;

	private boolean yearOfBirthAvailable;
	/**
	 * Localized anniversary label, read once in the constructor and used by getLocation.
	 */
	String anniversaryString;

	public ContactsEvent(Context context, boolean showAgeInTitle) {
		this.context = context;
		setShowAgeInTitle(showAgeInTitle);

		anniversaryString = context.getString(R.string.contacts_event_anniversary);
	}

	/**
	 * Builds the event for the current year, with showAgeInTitle off.
	 */
	public static ContactsEvent createContactEvent(
		Context context,
		int contactEventType,
		String contactEventText,
		Uri contactUri,
		String nameOfContact,
		Date date,
		Uri profilePictureUri,
		boolean yearOfBirthAvailable) {
		Calendar fromCal = Calendar.getInstance();
		fromCal.setTime(new Date());

		return createContactEventForYear(context, false, contactEventType, contactEventText, contactUri,
			nameOfContact, date, profilePictureUri, yearOfBirthAvailable, fromCal.get(Calendar.YEAR));
	}

	/**
	 * Rebuilds a source event for another year, passing the settings' useSinglelineLayout value as
	 * the showAgeInTitle argument.
	 */
	public static ContactsEvent createContactEventForYear(
		Context context,
		WidgetInstanceSettings widgetInstanceSettings,
		ContactsEvent sourceEvent, int year) {
		return createContactEventForYear(context,
			widgetInstanceSettings.useSinglelineLayout, sourceEvent.getContactEventType(),
			sourceEvent.getContactEventText(), sourceEvent.getContactUri(),
			sourceEvent.getNameOfContact(), sourceEvent.getOriginalBirthdayDate(),
			sourceEvent.getProfilePicture(), sourceEvent.isYearOfBirthAvailable(), year);
	}

	public static ContactsEvent createContactEventForYear(
		Context context, ContactsEvent sourceEvent, int year) {
		return createContactEventForYear(context,
			false, sourceEvent.getContactEventType(),
			sourceEvent.getContactEventText(), sourceEvent.getContactUri(),
			sourceEvent.getNameOfContact(), sourceEvent.getOriginalBirthdayDate(),
			sourceEvent.getProfilePicture(), sourceEvent.isYearOfBirthAvailable(), year);
	}

	public static ContactsEvent createContactEventForYear(
		Context context,
		boolean showAgeInTitle,
		int contactEventType,
		String contactEventText,
		Uri contactUri,
		String nameOfContact,
		Date originalBirthdayDate,
		Uri profilePictureUri,
		boolean yearOfBirthAvailable,
		int year) {
		// Birthday and anniversary types get their own subclasses; any other type falls back to
		// this class.
		ContactsEvent contactEvent;
		if (contactEventType == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
			contactEvent = new ContactsBirthdayEvent(context, showAgeInTitle);
		} else if (contactEventType == ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY) {
			contactEvent = new ContactsAnniversaryEvent(context, showAgeInTitle);
		} else {
			contactEvent = new ContactsEvent(context, showAgeInTitle);
		}
		contactEvent.setContactEventText(contactEventText);
		contactEvent.setContactUri(contactUri);
		contactEvent.setYearOfBirthAvailable(yearOfBirthAvailable);
		contactEvent.setOriginalBirthdayDate(originalBirthdayDate);
		// setTitle runs before setNameOfContact, so the birthday subclass receives the name
		// through its setTitle override and keeps it as titleString when it is non-empty.
		contactEvent.setTitle(nameOfContact);
		contactEvent.setNameOfContact(nameOfContact);
		contactEvent.setProfilePicture(profilePictureUri);
		contactEvent.setContactEventType(contactEventType);

		Calendar cal = Calendar.getInstance();
		cal.setTime(originalBirthdayDate);
		// Only the year is replaced: a birthday in 1990 moved to 2024 keeps its month and day, and
		// Utility then derives begin and end from that adjusted date.
		cal.set(Calendar.YEAR, year);

		contactEvent.setBegin(Utility.getDateWithNoTimeElapsed(cal.getTime()));
		contactEvent.setEnd(Utility.getDateWithLastPossibleTime(cal.getTime()));
		contactEvent.setAllDay(true);
		// The original start and end are recorded from the adjusted dates after setBegin and
		// setEnd, so they match the occurrence being shown.
		contactEvent.setOriginalStartDateInMillis(contactEvent.getBegin().getTime());
		contactEvent.setOriginalEndDateInMillis(contactEvent.getEnd().getTime());
		// cal was moved to the target year above, so it is reset to the original date to read the
		// birth year.
		cal.setTime(originalBirthdayDate);

		// For example, a target year of 2024 and a birth year of 1990 give an age of 34; a
		// negative target year flips the sign of the difference.
		int age = year - cal.get(Calendar.YEAR);
		if (year < 0) {
			age *= -1;
		}
		// Without a known year of birth the age stays 0, so this class's getTitle adds no age and
		// its getLocation returns the bare anniversary label.
		if (yearOfBirthAvailable) {
			contactEvent.setAge(age);
		}

		return contactEvent;
	}

	public int getAge() {
		return age;
	}

	public String getContactEventText() {
		return contactEventText == null ? "" : contactEventText;
	}

	public int getContactEventType() {
		return contactEventType;
	}

	public Uri getContactUri() {
		return contactUri;
	}

	protected Context getContext() {
		return context;
	}

	@Override
	public String getLocation() {
		if (isYearOfBirthAvailable() && getAge() > 0) {
			String birthDay = getAge() + ". " + anniversaryString;
			return birthDay;
		} else {
			return anniversaryString;
		}
	}

	public String getNameOfContact() {
		return nameOfContact;
	}

	public Date getOriginalBirthdayDate() {
		return originalBirthdayDate;
	}

	public Uri getProfilePicture() {
		return profilePictureUri;
	}

	@Override
	public String getTitle() {
		// The stored title is not used here; for example, an age of 34 with showAgeInTitle on
		// yields the event text followed by " (34)".
		return getContactEventText() + (age > 0 && showAgeInTitle ? " (" + age + ")" : "");
	}

	public boolean hasProfilePicture() {
		return getProfilePicture() != null;
	}

	public boolean isShowAgeInTitle() {
		return showAgeInTitle;
	}

	public boolean isYearOfBirthAvailable() {
		return yearOfBirthAvailable;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public void setContactEventText(String contactEventText) {
		this.contactEventText = contactEventText;
	}

	public void setContactEventType(int contactEventType) {
		this.contactEventType = contactEventType;
	}

	public void setContactUri(Uri selectedUri) {
		this.contactUri = selectedUri;
	}

	public void setNameOfContact(String nameOfContact) {
		this.nameOfContact = nameOfContact;
	}

	protected void setOriginalBirthdayDate(Date date) {
		this.originalBirthdayDate = date;
	}

	public void setProfilePicture(Uri profilePicture) {
		this.profilePictureUri = profilePicture;
	}

	public void setShowAgeInTitle(boolean showAgeInTitle) {
		this.showAgeInTitle = showAgeInTitle;
	}

	public void setYearOfBirthAvailable(boolean yearOfBirthAvailable) {
		this.yearOfBirthAvailable = yearOfBirthAvailable;
	}
}

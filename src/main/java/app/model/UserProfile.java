/*
 * Extends the Parse user with typed getters and setters for profile, counter and patron fields,
 * each keyed by a UserProfileField name. getCurrent casts the logged-in Parse user to this class.
 * Reading the default reminder time falls back to a built-in hour and minute when no string is
 * stored.
 */
package app.model;

import com.parse.ParseClassName;
import com.parse.ParseUser;

import org.json.JSONArray;

import java.util.Locale;

@ParseClassName(value = "_User")
public class UserProfile extends ParseUser {

	/**
	 * Hour and minute, in that order, used when the user has no stored default reminder time.
	 */
	public static final int[] DEFAULT_REMINDER_TIME = new int[] {8, 0};

	public enum UserProfileField {
		lastName,
		devotions,
		novenasPrayed,
		daysPrayed,
		emailSubscribed,
		patronLevel,
		fullName,
		firstName,
		email,
		platform,
		defaultReminderTime
	}

	public static UserProfile getCurrent() {
		return (UserProfile) ParseUser.getCurrentUser();
	}

	public int getDaysPrayed() {
		return getInt(UserProfileField.daysPrayed.name());
	}

	public int getNovenasPrayed() {
		return getInt(UserProfileField.novenasPrayed.name());
	}

	public int getPatronLevel() {
		return getInt(UserProfileField.patronLevel.name());
	}

	public Boolean isPatron() {
		int patronLevelInt = getPatronLevel();
		// Levels 2, 3 and 4 count as patron; 0, 1 and anything above 4 do not. Each comparison
		// boxes the int for the equals call.
		if (Integer.valueOf(4).equals(patronLevelInt) ||
				Integer.valueOf(3).equals(patronLevelInt) ||
				Integer.valueOf(2).equals(patronLevelInt)) {
			return true;
		}
		return false;
	}

	public String getEmail() {
		return getString(UserProfileField.email.name());
	}

	public String getDefaultReminderTime() {
		String stringVal = getString(UserProfileField.defaultReminderTime.name());
		if (stringVal == null) {
			// The minute value is printed twice after the colon, so the default of 8 and 0 yields
			// "8:00".
			stringVal = String.format(Locale.US, "%d:%d%d",
					DEFAULT_REMINDER_TIME[0],
					DEFAULT_REMINDER_TIME[1],
					DEFAULT_REMINDER_TIME[1]);
		}
		return stringVal;
	}

	public void setDaysPrayed(int daysPrayed) {
		put(UserProfileField.daysPrayed.name(), daysPrayed);
	}

	public void setNovenasPrayed(int novenasPrayed) {
		put(UserProfileField.novenasPrayed.name(), novenasPrayed);
	}

	public void setPatronLevel(int patronLevel) {
		put(UserProfileField.patronLevel.name(), patronLevel);
	}

	public void setDevotions(JSONArray devotions) {
		put(UserProfileField.devotions.name(), devotions);
	}

	public void setFirstName(String firstName) {
		put(UserProfileField.firstName.name(), firstName);
	}

	public void setLastName(String lastName) {
		put(UserProfileField.lastName.name(), lastName);
	}

	public void setFullName(String fullName) {
		put(UserProfileField.fullName.name(), fullName);
	}
}

/*
 * Wraps a Parse "UserDevotion" record that ties a user's progress to a Devotion, read and written
 * through the UserDevotionField names. The reminder is stored as a java Date and exposed as a Joda
 * DateTime.
 */
package app.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.Date;

@ParseClassName(value = "UserDevotion")
public class UserDevotion extends ParseObject {

	public enum UserDevotionField {
		finishedAt,
		devotionRef,
		userRef,
		intention,
		lastPrayedDay,
		updatedAt,
		startedAt,
		createdAt,
		reminderDateTime
	}

	public UserDevotion() {
		super("_Automatic");
	}

	public boolean isStarted() {
		// Started means at least one day has been prayed. A last prayed day of 0 or below counts
		// as not started.
		return getLastPrayedDay() > 0;
	}

	public Devotion getDevotion() {
		return (Devotion) getParseObject(UserDevotionField.devotionRef.name());
	}

	public int getLastPrayedDay() {
		return getInt(UserDevotionField.lastPrayedDay.name());
	}

	public Date getFinishedAt() {
		return getDate(UserDevotionField.finishedAt.name());
	}

	public void setLastPrayedDay(int lastPrayedDay) {
		put(UserDevotionField.lastPrayedDay.name(), lastPrayedDay);
	}

	public Date getStartedAt() {
		return getDate(UserDevotionField.startedAt.name());
	}

	public void setReminderDateTime(org.joda.time.DateTime reminder) {
		// A null reminder is ignored, so the previously stored reminder stays in place rather than
		// being cleared.
		if (reminder != null) {
			put(UserDevotionField.reminderDateTime.name(), reminder.toDate());
		}
	}

	public org.joda.time.DateTime getReminderDateTime() {
		Date reminder = getDate(UserDevotionField.reminderDateTime.name());
		// An unset reminder returns null rather than a DateTime.
		if (reminder == null) {
			return null;
		}
		return new org.joda.time.DateTime(reminder);
	}

}

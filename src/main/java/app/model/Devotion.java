/*
 * Wraps a Parse "Devotion" record and reads its fields under the names of the DevotionField
 * constants. The date getters format the start and end dates for display. getNextOccurrenceMillis
 * moves the start date into the current or next year, so callers can order devotions by their
 * upcoming date. Equality and hashing rest on the Parse objectId alone.
 */
package app.model;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

import org.joda.time.DateTime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@ParseClassName(value = "Devotion")
public class Devotion extends ParseObject {

	public enum DevotionField {
		bundle,
		sortPriority,
		thumbnailFile,
		endDate,
		devotionImage,
		timesDevotionPrayed,
		concludingPrayer,
		startDate,
		feastDate,
		dailyPrayers,
		introPrayer,
		history,
		title,
		tags
	}

	/**
	 * The pattern renders the full month name and the day in the device locale, such as "March 1".
	 * Both date-text getters share this formatter and return an empty string when their date is
	 * absent.
	 */
	public SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d", Locale.getDefault());

	public Devotion() {
		super("_Automatic");
	}

	public String getTitle() {
		return getString(DevotionField.title.name());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (Devotion.class != obj.getClass()) {
			return false;
		}
		Devotion other = (Devotion) obj;
		// Equality is by objectId only. Two objects with the same id are equal whatever their
		// field values, and two objects that have no id yet also compare equal.
		String thisId = getObjectId();
		String otherId = other.getObjectId();
		if (thisId == null) {
			if (otherId != null) {
				return false;
			}
		} else if (!thisId.equals(otherId)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		String id = getObjectId();
		// The hash follows equals: it is the id's hash, or 0 when there is no id.
		return id != null ? id.hashCode() : 0;
	}

	public String getImageUrl() {
		ParseFile imageFile = getParseFile(DevotionField.devotionImage.name());
		// Every occurrence of one host string in the file URL is swapped for another. An absent
		// file yields an empty string, never null.
		return imageFile != null ? imageFile.getUrl().replace("files-store.example", "content-cdn.example") : "";
	}

	public String getThumbnailUrl() {
		ParseFile imageFile = getParseFile(DevotionField.thumbnailFile.name());
		return imageFile != null ? imageFile.getUrl().replace("files-store.example", "content-cdn.example") : "";
	}

	public int getSortPriority() {
		return getInt(DevotionField.sortPriority.name());
	}

	public Date getStartDate() {
		return getDate(DevotionField.startDate.name());
	}

	public String getStartDateText() {
		Date startDate = getStartDate();
		return startDate == null ? "" : dateFormat.format(startDate);
	}

	public String getEndDateText() {
		Date endDate = getDate(DevotionField.endDate.name());
		return endDate == null ? "" : dateFormat.format(endDate);
	}

	public long getNextOccurrenceMillis() {
		if (getStartDate() == null) {
			// No start date yields 0, the epoch. Ordering by this value therefore puts such
			// devotions before any dated one.
			return 0;
		} else {
			DateTime startDateTime = new DateTime(getStartDate());
			DateTime now = new DateTime();
			int currentYear = now.getYear();
			// withYear keeps the month, day and time of day and changes only the year.
			DateTime nextStartDate = startDateTime.withYear(currentYear);

			// if this year's date passed more than 9 days ago, use next year's date
			if (nextStartDate.getDayOfYear() + 9 < now.getDayOfYear()) {
				// Example in a non-leap year: a March 1 start is day 60, so the threshold is 69.
				// On March 5 (day 64), 69 is not below 64 and this year's date stands. On March 15
				// (day 74), the date rolls to next year.
				int nextYear = now.plusYears(1).getYear();
				nextStartDate = nextStartDate.withYear(nextYear);
			}

			return nextStartDate.getMillis();
		}
	}

	public DateTime getNextOccurrence() {
		return new DateTime(getNextOccurrenceMillis());
	}

	public Boolean isBundle() {
		String text = getString(DevotionField.bundle.name());
		// Only this exact marker counts as a bundle, ignoring case. Null or any other text gives
		// false.
		if ("BUNDLE01".equalsIgnoreCase(text)) {
			return true;
		} else {
			return false;
		}
	}
}

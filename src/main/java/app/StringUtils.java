package app;

import android.content.Context;

import com.jalberel.praythecatholicnovenaapp.R;

import app.items.ContentItem;
import app.items.DevotionItem;
import app.model.Devotion;
import app.model.UserDevotion;

/**
 * Text helpers, and the builders that turn devotions into list rows.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * Same test as isEmpty, for callers that hold a String.
     */
    public static boolean isNullOrEmpty(String text) {
        return isEmpty(text);
    }

    /**
     * Code points above U+FFFF become a surrogate pair, so 0x1F64F gives a string of length 2. An
     * invalid code point makes Character.toChars throw IllegalArgumentException.
     */
    public static String codePointToString(int codePoint) {
        return new String(Character.toChars(codePoint));
    }

    /**
     * A row for a devotion, or for the user's novena of it when userDevotion is given; such a row
     * opens the praying screen. Its subtitle is the novena's dates, or the day reached once started.
     */
    public static ContentItem toContentItem(Devotion devotion, Context context, UserDevotion userDevotion,
                                            boolean isSelected) {
        String subtitle;
        // Once a novena is started, the row shows the day reached. A devotion alone, or a novena
        // not yet started, shows its date range.
        if (userDevotion != null && userDevotion.isStarted()) {
            subtitle = context.getString(R.string.content_item_day, userDevotion.getLastPrayedDay());
        } else {
            subtitle = devotion.getStartDateText() + " " + context.getString(R.string.to) + " "
                    + devotion.getEndDateText();
        }
        String title = devotion.getTitle();
        // A null title shows as empty text. Position is the last prayed day, or 0 without a user
        // devotion. The premium flag is set exactly when a user devotion is given, and the new
        // flag when that novena is not started.
        return new DevotionItem(title == null ? "" : title, subtitle, devotion.getObjectId(),
                devotion.getSortPriority(), userDevotion == null ? 0 : userDevotion.getLastPrayedDay(),
                devotion, userDevotion, userDevotion != null,
                userDevotion != null && !userDevotion.isStarted(), isSelected);
    }

    public static ContentItem userDevotionItem(UserDevotion userDevotion, Context context) {
        return toContentItem(userDevotion.getDevotion(), context, userDevotion, false);
    }
}

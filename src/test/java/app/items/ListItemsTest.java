/*
 * Checks two rules of the list row types. isSameAs must compare every field a DevotionItem shows
 * and must never match rows of different kinds. NovenaSearchHelper.filter must keep only content
 * rows whose title holds the query. item() builds a row from a ten-element Object array, so a test
 * can swap one field at a time. The header, message and navigation helpers build the other row
 * kinds.
 */
package app.items;

import static org.junit.Assert.*;

import com.parse.ParseObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.model.Devotion;
import app.model.UserDevotion;
import testsupport.AppTest;

/** The rules of the grouped list rows: when two rows are the same, and the search filter. */
@RunWith(RobolectricTestRunner.class)
public class ListItemsTest extends AppTest {

    @Test
    public void rowsAreTheSameOnlyWhenAllTheyShowMatches() {
        // row and other differ at all ten positions, so copying any one index from other yields a
        // row that differs in exactly that field.
        Object[] row = {"Joseph", "March", "joseph", 1, 2, devotion("joseph"), ParseObject.createWithoutData(UserDevotion.class, "u1"), true, false, false};
        Object[] other = {"Jude", "May", "jude", 2, 3, devotion("jude"), ParseObject.createWithoutData(UserDevotion.class, "u2"), false, true, true};
        assertTrue(item(row).isSameAs(item(new Object[] {"Joseph", "March", "joseph", 1, 2, devotion("joseph"),
                ParseObject.createWithoutData(UserDevotion.class, "u1"), true, false, false})));
        // Every single field, including the user devotion and the three flags, must on its own
        // make the rows differ.
        for (int i = 0; i < row.length; i++) {
            Object[] changed = row.clone();
            changed[i] = other[i];
            assertFalse(item(row).isSameAs(item(changed)));
        }
        // Two rows whose user devotion is null still count as the same, so isSameAs has to handle
        // the null.
        row[6] = null;
        assertTrue(item(row).isSameAs(item(row)));
        // Headers by title alone, messages by text, navigation rows by label and target; never across kinds.
        ListItem[] some = kinds(row), others = kinds(row);
        // Only the diagonal i == j may match. The two headers differ by title, the messages by
        // text, and the navigation rows by label, since their targets are equal. No kind ever
        // matches another.
        for (int i = 0; i < some.length; i++) {
            for (int j = 0; j < others.length; j++) {
                assertEquals(i == j, some[i].isSameAs(others[j]));
            }
        }
    }

    @Test
    public void searchKeepsTheRowsWhoseTitleHasTheQuery() {
        ListItem joseph = item(new Object[] {"Novena to Saint Joseph", "", "j", 1, 0, devotion("j"), null, false, false, false});
        ListItem jude = item(new Object[] {"Novena to Saint Jude", "Saint J", "d", 1, 0, devotion("d"), null, false, false, false});
        ListItem anne = item(new Object[] {"Novena to Saint Anne", "Saint J", "a", 1, 0, devotion("a"), null, false, false, false});
        Map<ListItem, List<ListItem>> groups = new LinkedHashMap<>();
        groups.put(header("March"), Arrays.asList(joseph, anne));
        groups.put(header("July"), Collections.singletonList(anne));
        groups.put(header("October"), Collections.singletonList(jude));
        groups.put(header("Saint J"), Arrays.asList(message("Saint J"), navigation("Saint J")));

        // The query is trimmed and matched without regard to case. Saint J hits Joseph and Jude
        // but not Anne, even though Anne's month is Saint J. The Saint J group holds only message
        // and navigation rows, so it is dropped despite its header title; July is dropped because
        // its only row is Anne.
        Map<ListItem, List<ListItem>> found = NovenaSearchHelper.filter("  saint J ", groups);
        // Group order follows the input LinkedHashMap, and groups left empty are removed rather
        // than kept with no rows.
        assertEquals(Arrays.asList("March", "October"), Arrays.asList(found.keySet().stream()
                .map(h -> ((HeaderItem) h).getHeaderTitle()).toArray()));
        assertEquals(Arrays.asList(Collections.singletonList(joseph), Collections.singletonList(jude)),
                Arrays.asList(found.values().toArray()));
        // With no match anywhere the result is an empty map.
        assertTrue(NovenaSearchHelper.filter("lourdes", groups).isEmpty());
    }

    private static ListItem[] kinds(Object[] row) {
        return new ListItem[] {header("A"), new MonthHeaderItem("B", devotion("b")), message("A"), message("B"),
                navigation("A"), navigation("B"), item(row)};
    }

    private static Devotion devotion(String id) {
        return ParseObject.createWithoutData(Devotion.class, id);
    }

    /**
     * Reads the array by position: three strings, two ints, the devotion, the user devotion and
     * three booleans, in DevotionItem's constructor order.
     */
    private static ContentItem item(Object[] a) {
        return new DevotionItem((String) a[0], (String) a[1], (String) a[2], (int) a[3], (int) a[4], (Devotion) a[5],
                (UserDevotion) a[6], (boolean) a[7], (boolean) a[8], (boolean) a[9]);
    }

    private static HeaderItem header(String month) {
        return new MonthHeaderItem(month, devotion("h"));
    }

    private static MessageItem message(String text) {
        return new MessageItem() {
            @Override
            public String getMessageText() {
                return text;
            }
        };
    }

    private static NavigationItem navigation(String label) {
        return new NavigationItem() {
            @Override
            public String getLabel() {
                return label;
            }

            @Override
            public NovenaListType getTarget() {
                // Both navigation rows share this target, so only the label tells them apart.
                return NovenaListType.ALL_NOVENAS_LIST;
            }
        };
    }
}

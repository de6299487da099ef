/*
 * Tests the patron membership screen, NewMember_Activity, under Robolectric, with the Play billing
 * bind intent routed to a StandInBillingService.Store that is rebuilt before each test. Each test
 * signs up a new user through Backend, can raise that user's patronLevel with a REST PUT, then
 * opens the screen and waits until a price is shown. The tests click buy, restore and close, then
 * check the screen's fields and the server's records: the user's patronLevel and any Transaction
 * rows that point at the user. Calling answerPaid or alreadyBought on the store partway through a
 * test sets what the next purchase or restore gets back.
 */
package com.jalberel.praythecatholicnovenaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.android.vending.billing.StandInBillingService;
import com.jalberel.praythecatholicnovenaapp.Main_ViewPager.Main_Activity;
import com.jalberel.praythecatholicnovenaapp.NewMember.NewMember_Activity;
import com.jalberel.praythecatholicnovenaapp.Novenas.Novena_Activity;
import com.parse.ParseQuery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import app.billing.BillingServiceConnection;
import app.model.Devotion;
import app.model.UserProfile;
import testsupport.AppTest;
import testsupport.Backend;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class MembershipTest extends AppTest {
    /**
     * Used both to build the price JSON passed to updatePrices and to check what the store and the
     * saved transactions record.
     */
    private static final String SKU = BillingServiceConnection.SUBSCRIPTION_SKU;

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInBillingService.Store store;

    /** Registers the Play billing stand-in as the service behind the billing BIND intent. */
    @Before
    public void registerBillingStandIn() {
        store = new StandInBillingService.Store(app);
        // The action and package must match what the billing connection binds to; otherwise no
        // service is found and the price never arrives.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Maps that bind intent to the store, so binding hands the screen the store's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", StandInBillingService.class.getName()), store);
    }

    @Test
    public void membershipScreenShowsTitleLevelAndYearlyPrice() throws Exception {
        // getPatronTitle maps level 3 to "Blessed", as the title table in the last test also
        // checks.
        user(3);
        NewMember_Activity member = openMembership("profile");

        // The price is kept in micros, so $29.99 is 29.99 × 1,000,000 = 29990000.
        assertEquals("$29.99 per year", member.priceView.getText().toString());
        assertEquals(29990000, member.priceMicros);
        assertTrue(((Toolbar) member.findViewById(R.id.frame_toolbar)).getTitle()
                .toString().startsWith("Become a patron"));
        assertEquals("Your patron level: you are already a member: Blessed", text(member, R.id.patron_level));
        assertEquals(View.INVISIBLE, member.canonizationButton.getVisibility());
    }

    @Test
    public void unpaidPurchaseBuysNothing() throws Exception {
        UserProfile user = user(0);
        NewMember_Activity member = openMembership("profile");

        member.canonizationButton.performClick();
        // The click sets pendingPatronLevel to 4. The store was never told answerPaid, so no paid
        // purchase follows.
        Host.idleUntil("the purchase request", () -> member.pendingPatronLevel == 4, 5000);

        // No started activity with request code 1001 exists, and neither the server user nor the
        // Transaction rows changed.
        assertNull(purchaseRequest(member));
        assertEquals(0, serverUser(user).optInt("patronLevel"));
        assertEquals(0, transactions(user).length());
        assertFalse(member.isFinishing());
    }

    @Test
    public void paidPurchaseFromProductLinkMakesPatronAndUnlocksNovenas() throws Exception {
        UserProfile user = user(0);
        app.getSharedPreferences("PRAY", 0).edit().putLong("NewsletterLastPromptDateKey", System.currentTimeMillis()).commit();
        // The launch extra "patron" makes Main_Activity open the membership screen itself, and
        // that screen reports its launch source as "branch".
        Main_Activity main = Robolectric.buildActivity(Main_Activity.class,
                new Intent(app, Main_Activity.class).putExtra("extra_main_activity_launch_to_new_member", "patron")).setup().get();
        Intent memberIntent = Host.nextStartedActivity(30000);
        assertEquals("branch", memberIntent.getStringExtra("extra_launch_source"));
        NewMember_Activity member = Host.launch(memberIntent);
        // Waits for the billing price query, so the buy button has a price to act on.
        Host.idleUntil("the price", () -> member.priceMicros > 0, 10000);

        // Must come before the click so the store answers this purchase as paid.
        store.answerPaid();
        member.canonizationButton.performClick();
        ShadowActivity.IntentForResult buy = purchaseRequest(member);
        // Returns the purchase intent as its own result data with RESULT_OK, so the screen reads
        // the purchase from it as it would after a Play Store purchase.
        shadowOf(member).receiveResult(buy.intent, Activity.RESULT_OK, buy.intent);
        Host.idleUntil("the purchase to be saved", member::isFinishing, 30000);

        // The screen finishes with result code 78, and the same code is sent back to Main_Activity
        // below.
        assertEquals(78, shadowOf(member).getResultCode());
        assertEquals(4, serverUser(user).getInt("patronLevel"));
        JSONObject transaction = transactions(user).getJSONObject(0);
        assertEquals(SKU, transaction.getString("value"));
        assertEquals(29.99, transaction.getDouble("price"), 0.001);
        assertEquals("USD", transaction.getString("local"));
        assertEquals("ANDROID", transaction.getString("platform"));
        assertFalse(transaction.getBoolean("restored"));
        // Arguments are API version 3, the package, item type "subs" and no continuation token;
        // the store should now list the SKU as owned.
        JSONArray owned = new JSONArray(store.getPurchases(3, app.getPackageName(), "subs", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
        assertEquals(SKU, owned.getString(0));

        // Sends result 78 back to Main_Activity with the same intent, which makes it show the
        // novenas-unlocked dialog.
        shadowOf(main).receiveResult(memberIntent, 78, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.main_activity_novenas_unlocked),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button starts a reload that shows a newer dialog. The test waits for that
        // dialog and then for it to close.
        Host.idleUntil("the reload to start", () -> ShadowDialog.getLatestDialog() != dialog, 5000);
        Dialog loading = ShadowDialog.getLatestDialog();
        Host.idleUntil("the novenas to reload", () -> !loading.isShowing(), 30000);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void restoreFindsNothingThenRestoresTheReportedSubscription() throws Exception {
        UserProfile user = user(0);
        NewMember_Activity member = openMembership("profile");
        View restore = member.findViewById(R.id.restore_cardBttn);

        // With nothing owned, restore shows the nothing-found toast and leaves patronLevel at 0.
        restore.performClick();
        assertEquals(app.getString(R.string.restore_nothing_found), ShadowToast.getTextOfLatestToast());
        assertEquals(0, serverUser(user).optInt("patronLevel"));

        // The store now reports the SKU as owned, so the second restore raises the user to level
        // 4, saves a transaction marked restored at 29.99, and moves on to Main_Activity.
        store.alreadyBought(SKU);
        restore.performClick();
        Intent next = Host.nextStartedActivity(30000);

        assertEquals(Main_Activity.class.getName(), next.getComponent().getClassName());
        assertEquals(app.getString(R.string.restore_success), ShadowToast.getTextOfLatestToast());
        assertEquals(4, serverUser(user).getInt("patronLevel"));
        JSONObject transaction = transactions(user).getJSONObject(0);
        assertTrue(transaction.getBoolean("restored"));
        assertEquals(29.99, transaction.getDouble("price"), 0.001);
    }

    @Test
    public void closeLeavesTheScreenButBackDoesNot() throws Exception {
        user(0);
        NewMember_Activity member = openMembership("profile");

        // Back is ignored on this screen; only the dismiss button finishes it.
        member.onBackPressed();
        assertFalse(member.isFinishing());
        member.findViewById(R.id.new_member_canonization_dismiss).performClick();
        assertTrue(member.isFinishing());
    }

    @Test
    public void patronMayPrayBundleNovenaWhileFreeUserGetsUnlock() throws Exception {
        UserProfile user = user(0);
        Devotion bundled = ParseQuery.getQuery(Devotion.class).whereEqualTo("bundle", "BUNDLE01").getFirst();

        Novena_Activity free = Robolectric.buildActivity(Novena_Activity.class, Novena_Activity.createIntent(app, bundled)).setup().get();
        Button action = free.findViewById(R.id.primary_action_button);
        assertEquals(app.getString(R.string.unlock_novena), action.getText().toString());
        action.performClick();
        Intent unlock = Host.nextStartedActivity(5000);
        assertEquals(NewMember_Activity.class.getName(), unlock.getComponent().getClassName());
        assertEquals("novena", unlock.getStringExtra("extra_launch_source"));

        // Level 2 is enough to pray a bundled novena; a fresh screen reads the level fetched by
        // setLevel.
        setLevel(user, 2);
        Novena_Activity patron = Robolectric.buildActivity(Novena_Activity.class, Novena_Activity.createIntent(app, bundled)).setup().get();
        assertTrue(patron.canPray);
        assertEquals(app.getString(R.string.pray_novena),
                ((Button) patron.findViewById(R.id.primary_action_button)).getText().toString());
    }

    @Test
    public void updatePricesPatronTitleAndLaunchSourceRules() throws Exception {
        user(0);
        NewMember_Activity member = openMembership(null);
        // Both a missing extra and an empty one give "not_set".
        assertEquals("not_set", member.getLaunchSource());
        member.setIntent(new Intent().putExtra("extra_launch_source", ""));
        assertEquals("not_set", member.getLaunchSource());

        // Only the entry whose productId is SKU is used: its price text gains " per year" and its
        // micros become 12500000. The other product is ignored.
        NewMember_Activity.updatePrices(member, new ArrayList<>(Arrays.asList(
                price("com.jalberel.pray.canonizationpatron15", "$9.99", "9990000"),
                price(SKU, "12,50 €", "12500000"))));
        assertEquals("12,50 € per year", member.priceView.getText().toString());
        assertEquals(12500000, member.priceMicros);

        // An entry with no price_amount_micros changes nothing, so the earlier euro price stays.
        NewMember_Activity.updatePrices(member, new ArrayList<>(Arrays.asList(
                new JSONObject().put("productId", SKU).put("price", "$1.00").toString())));
        assertEquals("12,50 € per year", member.priceView.getText().toString());

        // For a level-4 patron the view shows already_purchased, and priceMicros keeps the earlier
        // 12500000 instead of taking 1000000.
        member.patronLevel = 4;
        NewMember_Activity.updatePrices(member, new ArrayList<>(Arrays.asList(price(SKU, "$1.00", "1000000"))));
        assertEquals(app.getString(R.string.already_purchased), member.priceView.getText().toString());
        assertEquals(12500000, member.priceMicros);

        // Levels 0, 1 and the out-of-range 5 all give "Friend"; 2 to 4 give Venerable, Blessed and
        // Saint.
        String[] titles = {"Friend", "Friend", "Venerable", "Blessed", "Saint", "Friend"};
        for (int level = 0; level < titles.length; level++) {
            assertEquals(titles[level], member.getPatronTitle(level));
        }
    }

    private NewMember_Activity openMembership(String source) {
        Intent intent = new Intent(app, NewMember_Activity.class);
        if (source != null) {
            intent.putExtra("extra_launch_source", source);
        }
        NewMember_Activity member = Host.launch(intent);
        // Passing null leaves out the launch-source extra. The wait ends once priceView has text,
        // which means the price query has answered.
        Host.idleUntil("the price", () -> member.priceView != null && member.priceView.getText().length() > 0, 10000);
        return member;
    }

    /** The Play Store purchase the screen started (request 1001), or null. */
    private static ShadowActivity.IntentForResult purchaseRequest(Activity activity) {
        ShadowActivity.IntentForResult next;
        // Skips any other activities started for a result until the purchase request appears, or
        // returns null when none is left.
        do {
            next = shadowOf(activity).getNextStartedActivityForResult();
        } while (next != null && next.requestCode != 1001);
        return next;
    }

    private static UserProfile user(int level) throws Exception {
        UserProfile user = Backend.signUp(Backend.uniqueEmail("member"), "secret-pw");
        // At level 0 no PUT is sent and the server has no patronLevel, so tests read it with
        // optInt, which gives 0.
        if (level > 0) {
            setLevel(user, level);
        }
        return user;
    }

    private static void setLevel(UserProfile user, int level) throws Exception {
        Backend.rest("PUT", "/users/" + user.getObjectId(), new JSONObject().put("patronLevel", level));
        // Fetching makes the local UserProfile pick up the level that was just written through
        // REST.
        user.fetch();
    }

    private static JSONObject serverUser(UserProfile user) {
        return Backend.rest("GET", "/users/" + user.getObjectId(), null);
    }

    private static JSONArray transactions(UserProfile user) throws Exception {
        // Transactions are matched on userRef as a Parse pointer to the _User row of this user.
        return Backend.find("Transaction", new JSONObject().put("userRef", new JSONObject()
                .put("__type", "Pointer").put("className", "_User").put("objectId", user.getObjectId())).toString());
    }

    private static String price(String sku, String price, String micros) throws Exception {
        return new JSONObject().put("productId", sku).put("price", price).put("price_amount_micros", micros).toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

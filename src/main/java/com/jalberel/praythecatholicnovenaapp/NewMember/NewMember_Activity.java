/*
 * Presents the patron membership screen, binds to the store's in-app billing service and completes
 * a subscription purchase. onCreate loads the current user, shows their patron level, wires the
 * restore, buy and dismiss buttons, and then binds the billing service through
 * BillingServiceConnection. updatePrices fills the price view and priceMicros from the store's
 * price response. launchPurchaseFlow opens the store's buy screen with request code 1001, and
 * onActivityResult parses the returned purchase, updates the patron level and then saves the
 * purchase before returning to the caller. The static helpers updatePrices and returnToCaller read
 * and write this activity's public fields directly.
 */
package com.jalberel.praythecatholicnovenaapp.NewMember;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.vending.billing.IInAppBillingService;
import com.jalberel.praythecatholicnovenaapp.Main_ViewPager.Main_Activity;
import com.jalberel.praythecatholicnovenaapp.R;
import com.jalberel.praythecatholicnovenaapp.util.IabHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.StringUtils;
import app.billing.BillingServiceConnection;
import app.billing.CloseClickListener;
import app.billing.PatronClickListener;
import app.billing.RestorePurchasesClickListener;
import app.model.UserProfile;
import app.novena.parse.AppLogger;
import app.novena.parse.ParseController;
import app.novena.parse.PatronLevelUpdater;
import app.novena.parse.PurchaseSaver;
import app.novena.parse.ResultHandler;
import app.analytics.AnalyticsTracker;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Patron membership screen: shows the subscription price and starts the in-app purchase flow.
 */
public class NewMember_Activity extends AppCompatActivity {

    /**
     * Billing interface that launchPurchaseFlow asks for a buy intent; no code in this class
     * assigns it.
     */
    public IInAppBillingService billingService;

    /**
     * Created and bound inside the user-profile callback in onCreate, so it stays null until that
     * callback runs, which is why onDestroy checks it first.
     */
    public ServiceConnection billingConnection;

    /**
     * patronLevel comes from the user profile; pendingPatronLevel is the level handed to
     * PatronLevelUpdater after a purchase and is reset to 0 when handling the purchase throws.
     */
    public int patronLevel =0, pendingPatronLevel = 0;

    /**
     * Buy button, made INVISIBLE (keeping its layout space) when the user already has a patron
     * level above 0.
     */
    public ConstraintLayout canonizationButton;

    /**
     * priceView shows the formatted yearly price; priceMicros holds that price in millionths of
     * the currency unit, e.g. 9990000 becomes 9.99 as the amount paid.
     */
    public TextView priceView;
    public int priceMicros;

    public AnalyticsTracker errorLogger = AnalyticsTracker.INSTANCE;
    /**
     * Disposed in onDestroy under its async lock; this class never creates it.
     */
    public IabHelper billingHelper;

    public static final int DEFAULT_FLAG = 0;

    /**
     * Adds the launch source extra only when it is non-empty, so getLaunchSource falls back to
     * not_set otherwise.
     */
    public static Intent createLaunchIntent(Activity source, String launchSource)
    {
        Intent intent = new Intent(source, NewMember_Activity.class);
        if(!StringUtils.isNullOrEmpty(launchSource))
        {
            intent.putExtra("extra_launch_source", launchSource);
        }
        return intent;
    }

    /**
     * Returns the launch source passed with the intent, or "not_set" when none was given.
     */
    public final String getLaunchSource()
    {
        Intent intent = getIntent();
        String launchSource = "not_set";
        if(intent != null && intent.hasExtra("extra_launch_source"))
        {
            launchSource = intent.getStringExtra("extra_launch_source");
            Log.d("MEMBER_ACTIVITY", "Launch source: " + launchSource);
            // An extra that is present but null or empty still maps to not_set, so callers such as
            // returnToCaller can compare the result without a null check.
            if(StringUtils.isNullOrEmpty(launchSource))
            {
                launchSource = "not_set";
            }
        }
        else
        {
            Log.d("MEMBER_ACTIVITY", "Launch source: not_set");
        }
        return launchSource;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_member);
        Toolbar toolbar = findViewById(R.id.frame_toolbar);
        // Inserts the character for this code point into the title format string.
        String titleString = String.format(getString(R.string.patron_toolbar_title), StringUtils.codePointToString(128591));
        toolbar.setTitle(titleString);
        setSupportActionBar(toolbar);
        // Setup that depends on the user profile, including the billing bind, runs inside this
        // callback rather than directly in onCreate.
        final ParseController controller = new ParseController(this);
        controller.withCurrentUser(true, new ResultHandler()
        {
            @Override
            public void handleResult(Object result, Throwable error)
            {
                UserProfile profile = (UserProfile)result;
                // Kept in the field because updatePrices later compares it with 4 to decide
                // between showing the price and the already-purchased text.
                patronLevel = profile.getPatronLevel();
                TextView patronLevelText = findViewById(R.id.patron_level);
                canonizationButton = findViewById(R.id.canonization_cardBttn);
                CardView patronLevelRestore = findViewById(R.id.restore_cardBttn);
                patronLevelRestore.setOnClickListener(new RestorePurchasesClickListener(NewMember_Activity.this));

                canonizationButton.setOnClickListener(new PatronClickListener(NewMember_Activity.this));
                findViewById(R.id.new_member_canonization_dismiss).setOnClickListener(new CloseClickListener(NewMember_Activity.this));
                priceView = findViewById(R.id.canonization_price);
                // For an existing patron, e.g. level 3, the label becomes its current text, then
                // the already-a-member string, then the title from getPatronTitle(3).
                if(patronLevel > 0)
                {
                    canonizationButton.setVisibility(View.INVISIBLE);
                    String levelLabel = patronLevelText.getText().toString();
                    String format = levelLabel + " " + getString(R.string.patron_level_already_a_member) + " " + getPatronTitle(patronLevel);
                    patronLevelText.setText(format);
                }
                billingConnection = new BillingServiceConnection(NewMember_Activity.this);
                // The action plus setPackage make the bind explicit to the Play Store app, and
                // BIND_AUTO_CREATE starts the service if needed; the connection object receives
                // the service once it is bound.
                Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");
                bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
            }
        });

        // Records where the screen was opened from, with not_set when no source was passed, plus
        // an add_to_cart event with no parameters.
        String launchSource = getLaunchSource();
        Bundle sourceBundle = new Bundle();
        sourceBundle.putString("source", launchSource);
        FirebaseAnalytics.getInstance(this).logEvent("presented_product_page", sourceBundle);
        FirebaseAnalytics.getInstance(this).logEvent("add_to_cart", null);
    }

    /**
     * Handles the result of the purchase flow: raises the patron level and records the payment.
     * @param requestCode the request code
     * @param resultCode the result code
     * @param data the result data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLogger.logMessage("MEMBER_ACTIVITY", MessageFormat.format("Product Activity result. RequestCode:{0} ResultCode: {1}.", requestCode, resultCode));
        // Proceeds when resultCode is RESULT_OK or equals 1001, the same value launchPurchaseFlow
        // uses as its request code.
        if(resultCode == 1001 || resultCode == RESULT_OK)
        {
            // RESPONSE_CODE defaults to 0 when absent, so only an explicit nonzero code takes the
            // failure branch.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (responseCode == 0) {
                try {
                    // A parse error or a missing productId throws JSONException, which the catch
                    // below turns into the failure toast and a reset of pendingPatronLevel.
                    JSONObject jo = new JSONObject(purchaseData);
                    final String productId = jo.getString("productId");
                    final ParseController controller = new ParseController(this);
                    AppLogger.logMessage("MEMBER_ACTIVITY", "User purchased product, updating patron level...");
                    // Two chained steps: PatronLevelUpdater applies pendingPatronLevel to the
                    // current user, and its callback then runs PurchaseSaver, whose own callback
                    // shows the success toast and leaves the screen.
                    controller.withCurrentUser(true, new PatronLevelUpdater(controller, pendingPatronLevel, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            Double amountPaid = 0.0;

                            // Only these three canonization products record a paid amount; any
                            // other product is saved with 0.0.
                            if(productId.equals("com.jalberel.pray.canonizationpatron")
                                    || productId.equals("com.jalberel.pray.canonizationpatron15")
                                    || productId.equals(BillingServiceConnection.SUBSCRIPTION_SKU))
                            {
                                // Converts micros to currency units, e.g. 14990000 / 1e6 = 14.99.
                                amountPaid = priceMicros / 1e6D;
                            }
                            controller.withCurrentUser(true, new PurchaseSaver(controller, productId, amountPaid, false,
                                    new Handler.Callback() {
                                        @Override
                                        public boolean handleMessage(Message msg) {
                                            AppLogger.logMessage("MEMBER_ACTIVITY", "...patron level has been updated. ClearAndRestart now.");
                                            Toast.makeText(NewMember_Activity.this, getString(R.string.purchase_success), Toast.LENGTH_LONG).show();
                                            // Either finishes with result 78 or restarts
                                            // Main_Activity, depending on the launch source.
                                            returnToCaller(NewMember_Activity.this);
                                            return false;
                                        }
                                    }));
                            return false;
                        }
                    }));
                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.purchase_failed), Toast.LENGTH_SHORT).show();
                    pendingPatronLevel = 0;
                    e.printStackTrace();
                    errorLogger.trackException(e);
                }
            } else {
                Toast.makeText(this, getString(R.string.purchase_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Because super is not called, the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed()
    {
        //disable back button
    }

    /**
     * No options menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();


        //noinspection SimplifiableIfStatement
        if (id == R.id.action_done) {
            // Sets the transition animations before finishing; the call still falls through to
            // super afterwards.
            overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Static so the purchase callbacks can pass the activity explicitly. A launch source of branch
     * returns result code 78 to the starting activity and finishes; any other source starts
     * Main_Activity with CLEAR_TOP and NEW_TASK, which removes the activities above an existing
     * Main_Activity in the task, this one included.
     */
    public static void returnToCaller(NewMember_Activity activity)
    {
        if(activity.getLaunchSource().equals("branch")) {
            activity.setResult(78);
            activity.finish();
        }
        else
        {
            final Intent clearRestartIntent = new Intent(activity, Main_Activity.class);
            clearRestartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            clearRestartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(clearRestartIntent);
            activity.overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
        }

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (billingHelper != null) {
            try {
                AppLogger.logMessage("MEMBER_ACTIVITY", "Destroy: Going to dispose mHelper object.");
                IabHelper helper = billingHelper;
                // dispose runs while holding the helper's async lock; an
                // IabAsyncInProgressException is swallowed and any other exception is tracked, so
                // the unbind below still runs.
                synchronized (helper.mAsyncInProgressLock) {
                    try {
                        helper.dispose();
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        // ignored
                    }
                }
            } catch (Exception e) {
                errorLogger.trackException(e);
                e.printStackTrace();
            }
        }

        // Unbound after the helper is disposed; skipped when the onCreate callback never created
        // the connection.
        if (billingConnection != null) {
            unbindService(billingConnection);
        }

    }

    /**
     * Shows the yearly price of the canonization subscription from the store's price response.
     */
    public static void updatePrices(NewMember_Activity activity, ArrayList<String> response)
    {
        try
        {
            for(int i = 0 ; i < response.size(); i++)
            {
                String responseItem = response.get(i);
                JSONObject item = new JSONObject(responseItem);
                String subscriptionId = item.getString("productId");
                String price = item.getString("price");
                String sMicroDollarCost = item.getString("price_amount_micros");
                // The micros string, e.g. "9990000", becomes the int 9990000 that is later stored
                // in priceMicros.
                int price_amount_micros = sMicroDollarCost != null? Integer.valueOf(sMicroDollarCost): 0;
                String perYear = activity.getString(R.string.per_year);
                // Only the SKU named by BillingServiceConnection changes the screen; every other
                // item is only logged.
                if(subscriptionId.equals(BillingServiceConnection.SUBSCRIPTION_SKU))
                {
                    String rate = price + perYear;
                    // Level 4, which getPatronTitle maps to the canonization title, shows the
                    // already-purchased text and leaves priceMicros unchanged.
                    if(activity.patronLevel != 4)
                    {
                        activity.priceView.setText(rate);
                        activity.priceMicros = price_amount_micros;
                    }
                    else
                    {
                        activity.priceView.setText(activity.getString(R.string.already_purchased));
                    }
                }
                Log.d("MEMBER_ACTIVITY", "Price response: "+ responseItem);
            }
        }
        catch(JSONException ex)
        {
            // A malformed item ends the loop, so the items after it are not processed.
            Log.e("MEMBER_ACTIVITY", "Error setting subscription prices", ex);
            activity.errorLogger.trackException(ex);
        }
    }

    /**
     * Asks the billing service, at API version 3, for a subscription buy intent and launches it
     * with request code 1001, so the result arrives in onActivityResult. When no BUY_INTENT comes
     * back nothing is launched, and any exception is only tracked and printed.
     */
    public final void launchPurchaseFlow(String sku) {
        try {
            FirebaseAnalytics.getInstance(this).logEvent("begin_checkout", null);
            Bundle buyIntentBundle = billingService.getBuyIntent(3, this.getPackageName(), sku, "subs", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent != null)
            {
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
            }
        } catch (Exception e) {
            errorLogger.trackException(e);
            e.printStackTrace();
        }
    }

    /**
     * Levels 2, 3 and 4 get named titles; 0, 1 and any other value get the default title.
     */
    public final String getPatronTitle(int patronLevel)
    {
        String patronTitle;
        switch(patronLevel)
        {
            case 2:
                patronTitle = getString(R.string.patron_venerable);
                break;
            case 3:
                patronTitle = getString(R.string.patron_blessed);
                break;
            case 4:
                patronTitle = getString(R.string.patron_canonization);
                break;
            case 0:
            default:
                patronTitle = getString(R.string.patron_default);
                break;
        }
        return patronTitle;
    }
}

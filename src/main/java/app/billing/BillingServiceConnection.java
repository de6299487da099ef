/*
 * Binds the membership screen to the in-app billing service. When connected, it stores the service
 * proxy on the activity and queries the details of the one subscription SKU. It passes the
 * returned detail list to the activity's static price update. When disconnected, it clears the
 * proxy again.
 */
package app.billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.jalberel.praythecatholicnovenaapp.NewMember.NewMember_Activity;

import java.util.ArrayList;

/**
 * Connects the membership screen to the billing service and shows the subscription's price.
 */
public class BillingServiceConnection implements ServiceConnection {
    public static final String SUBSCRIPTION_SKU = "com.jalberel.pray.canonizationpatron30";

    public final NewMember_Activity activity;

    public BillingServiceConnection(NewMember_Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Stored before the query, so the proxy stays on the activity even if the query below
        // throws.
        activity.billingService = IInAppBillingService.Stub.asInterface(service);
        ArrayList<String> skus = new ArrayList<>();
        skus.add(SUBSCRIPTION_SKU);
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        try {
            Bundle details = activity.billingService.getSkuDetails(3, activity.getPackageName(), "subs", query);
            // A response code of 0 is success; any other code, or an exception, skips
            // updatePrices, and the exception is only logged.
            if (details.getInt("RESPONSE_CODE") == 0) {
                NewMember_Activity.updatePrices(activity, details.getStringArrayList("DETAILS_LIST"));
            }
        } catch (Exception e) {
            activity.errorLogger.trackException(e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.billingService = null;
    }
}

/*
 * On click, asks the billing service for the user's subscriptions and picks one whose SKU has the
 * patron prefix. If one is found, two Parse steps run in order, each from the previous one's
 * callback: first the patron level update, then the purchase record. After that come a success
 * toast and the return to the caller. A failed billing query is logged and handled as if nothing
 * was found.
 */
package app.billing;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.jalberel.praythecatholicnovenaapp.NewMember.NewMember_Activity;
import com.jalberel.praythecatholicnovenaapp.R;

import java.util.ArrayList;

import app.novena.parse.ParseController;
import app.novena.parse.PatronLevelUpdater;
import app.novena.parse.PurchaseSaver;

/**
 * Restores a canonization patron subscription that the billing service reports: the patron level
 * goes back to 4 and a restored transaction is recorded. Without one the user is told so.
 */
public class RestorePurchasesClickListener implements View.OnClickListener {
    public final NewMember_Activity activity;

    public RestorePurchasesClickListener(NewMember_Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String restoredSku = null;
        try {
            // If the service isn't connected yet, billingService is null; the exception is caught
            // below, and the user sees the nothing-found toast.
            Bundle purchases = activity.billingService.getPurchases(3, activity.getPackageName(), "subs", null);
            ArrayList<String> skus = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            // The list is used only when the code is 0 and the list is present.
            if (purchases.getInt("RESPONSE_CODE") == 0 && skus != null) {
                // With several matching SKUs, the last one in the list is restored.
                for (String sku : skus) {
                    if (sku.startsWith("com.jalberel.pray.canonizationpatron")) {
                        restoredSku = sku;
                    }
                }
            }
        } catch (Exception e) {
            activity.errorLogger.trackException(e);
        }
        if (restoredSku == null) {
            Toast.makeText(activity, R.string.restore_nothing_found, Toast.LENGTH_LONG).show();
            return;
        }

        // Copied to a final local so the anonymous callbacks can capture it.
        final String sku = restoredSku;
        final ParseController controller = new ParseController(activity);
        controller.withCurrentUser(true, new PatronLevelUpdater(controller, 4, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The price is held in micros, so 4990000 micros becomes 4.99.
                controller.withCurrentUser(true, new PurchaseSaver(controller, sku, activity.priceMicros / 1e6D, true,
                        new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                Toast.makeText(activity, R.string.restore_success, Toast.LENGTH_LONG).show();
                                NewMember_Activity.returnToCaller(activity);
                                return false;
                            }
                        }));
                return false;
            }
        }));
    }
}

/*
 * On click, records on the activity the patron level to grant, then starts the purchase flow for
 * the subscription SKU.
 */
package app.billing;

import android.view.View;

import com.jalberel.praythecatholicnovenaapp.NewMember.NewMember_Activity;

/**
 * Buys the canonization patron subscription, which gives patron level 4.
 */
public class PatronClickListener implements View.OnClickListener {
    public final NewMember_Activity activity;

    public PatronClickListener(NewMember_Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Set before the flow starts, so the level is already on the activity when the purchase
        // begins.
        activity.pendingPatronLevel = 4;
        activity.launchPurchaseFlow(BillingServiceConnection.SUBSCRIPTION_SKU);
    }
}

/*
 * Stands in for the Play Store's in-app billing service (version 3), which can't be had here. It
 * answers the calls the app makes like an account that has paid for nothing: the price of every
 * SKU asked, no purchases, and a purchase request that does not go through (USER_CANCELED, no
 * BUY_INTENT). Only a test's own call (answerPaid, alreadyBought) makes it answer paid; then a
 * purchase request gives a BUY_INTENT whose intent carries the purchase result the Play Store
 * would return to onActivityResult, and getPurchases reports the purchase.
 * The host registers a Store as the service behind com.android.vending.billing.InAppBillingService.BIND.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.UUID;

public class StandInBillingService extends Service {
    public static final String PRICE = "$29.99";
    public static final long PRICE_MICROS = 29990000L;
    public static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1;

    @Override
    public IBinder onBind(Intent intent) {
        return new Store(this);
    }

    /** The service's binder: one Play account's answers. */
    public static class Store extends IInAppBillingService.Stub {
        private final Context context;
        private boolean paid;
        private final ArrayList<String> skus = new ArrayList<>();
        private final ArrayList<String> purchases = new ArrayList<>();

        public Store(Context context) {
            this.context = context;
        }

        /** Test switch: from now on a purchase request goes through. */
        public void answerPaid() {
            paid = true;
        }

        /** Test switch: the account already holds this subscription (bought earlier). */
        public void alreadyBought(String sku) {
            paid = true;
            record(sku);
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            try {
                for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                    details.add(new JSONObject().put("productId", sku).put("type", type).put("price", PRICE)
                            .put("price_amount_micros", String.valueOf(PRICE_MICROS)).put("price_currency_code", "USD")
                            .put("title", sku).put("description", sku).toString());
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            // An unpaid account gets USER_CANCELED at once with no BUY_INTENT; the Play Store
            // gives a BUY_INTENT and reports a cancel only from its dialog.
            if (!paid) {
                answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
                return answer;
            }
            String purchase = record(sku);
            Intent result = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                    .putExtra("RESPONSE_CODE", RESULT_OK)
                    .putExtra("INAPP_PURCHASE_DATA", purchase);
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, result,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(skus));
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchases));
            return answer;
        }

        private String record(String sku) {
            try {
                String purchase = new JSONObject().put("orderId", "GPA.standin-" + (purchases.size() + 1))
                        .put("packageName", context.getPackageName()).put("productId", sku)
                        .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("purchaseToken", UUID.randomUUID().toString()).put("autoRenewing", true).toString();
                skus.add(sku);
                purchases.add(purchase);
                return purchase;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

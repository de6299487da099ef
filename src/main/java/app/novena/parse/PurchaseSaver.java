/*
 * Records an in-app purchase as a Transaction once the current user is known. The record holds the
 * owner, product id, price, currency, restore flag and platform. It is saved in the background,
 * and PurchaseTracker then logs the purchase and notifies the Handler.Callback. The currency is
 * taken from the device's default locale.
 */
package app.novena.parse;

import android.os.Handler;

import app.model.UserProfile;
import app.model.Transaction;
import com.parse.ParseObject;

import java.util.Currency;
import java.util.Locale;
import shared.util.tasks.callbacks.MainThreadCallbacks;

public class PurchaseSaver implements ResultHandler<UserProfile> {
  public final ParseController controller;
  public final String productId;
  /**
   * Boxed, but PurchaseTracker passes it to BigDecimal.valueOf(double), which unboxes it, so it
   * must be non-null.
   */
  public final Double price;
  public final Handler.Callback callback;
  public final boolean restored;

  public PurchaseSaver(ParseController controller, String productId, Double price, boolean restored, Handler.Callback callback) {
    this.controller = controller;
    this.productId = productId;
    this.price = price;
    this.restored = restored;
    this.callback = callback;
  }

  @Override
  public void handleResult(final UserProfile user, Throwable e) {
    // Currency.getInstance(Locale) throws IllegalArgumentException when the default locale's
    // country has no supported currency, for example a language-only locale such as "en". This
    // happens before any transaction is built.
    final Currency currency = Currency.getInstance(Locale.getDefault());
    String currencyCode = currency.getCurrencyCode();

    ParseObject transaction = new Transaction();

    // A null user still produces a saved transaction, just without a userRef.
    if (user != null) {
      transaction.put(Transaction.TransactionField.userRef.name(), user);
    }

    transaction.put(Transaction.TransactionField.type.name(), "PRODUCT_PURCHASE");

    if (productId != null) {
      transaction.put(Transaction.TransactionField.value.name(), productId);
    }

    transaction.put(Transaction.TransactionField.price.name(), price);

    if (currencyCode != null) {
      transaction.put(Transaction.TransactionField.local.name(), currencyCode);
    }

    transaction.put(Transaction.TransactionField.restored.name(), restored);

    transaction.put(Transaction.TransactionField.platform.name(), "ANDROID");

    // save the transaction, then track the purchase
    PurchaseTracker tracker = new PurchaseTracker(this, currency);

    // The tracker runs whether or not the save succeeds, so the purchase is tracked and the caller
    // notified even after a failed save.
    MainThreadCallbacks.callbackOnMainThreadAsync(transaction.saveInBackground(), tracker);
  }
}

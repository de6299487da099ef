/*
 * Finishes PurchaseSaver's transaction save. It logs any save error, then records the purchase
 * with the analytics tracker using the saved price, the locale currency and the product id. Last,
 * it sends an empty Message to the caller's Handler.Callback. Tracking happens even when the save
 * failed.
 */
package app.novena.parse;

import android.content.Context;
import android.os.Message;

import shared.util.tasks.callbacks.ParseCallback1;
import com.parse.ParseException;

import java.math.BigDecimal;
import java.util.Currency;

public class PurchaseTracker implements ParseCallback1 {
  public final PurchaseSaver request;
  public final Currency currency;

  public PurchaseTracker(PurchaseSaver request, Currency currency) {
    this.request = request;
    this.currency = currency;
  }

  @Override
  public void done(Throwable t) {
    ParseException e = (ParseException) t;

    if (e != null) {
      request.controller.errorLogger.trackException(e);
    }

    Context context = request.controller.context;
    // valueOf(double) goes through the double's canonical string, so a price of 0.99 becomes
    // exactly 0.99 rather than its long binary expansion.
    BigDecimal amount = BigDecimal.valueOf(request.price);
    AppLogger.tracker.trackPurchase(context, amount, currency, request.productId);
    request.callback.handleMessage(Message.obtain());
  }
}

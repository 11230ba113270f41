/*
 * Callback for a purchases query: a response code and purchases, or an error code and message.
 */
package pl.melterel.template;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchasesResultListener {
    void onPurchasesFinished(int responseCode, List<Purchase> purchases);

    void onPurchasesError(int code, String msg);
}

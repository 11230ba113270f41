/*
 * Callback for a price query: the SkuDetails list, or an error code and message.
 */
package pl.melterel.template;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface GetPricesListener {
    void onFinished(List<SkuDetails> skuDetailsList);

    void onError(int errCode, String errMsg);
}

package pl.melterel.template;

import android.content.Context;

/**
 * Kody błędów zakupu produktów płatnych
 */
public class BillingResponseDesc {

    // descResource : int[] - Definicja zasobów odpowiedzi kodów błędów
    private static int[] descResource = new int[] {
            R.string.bill_feature_not_supported,
            R.string.bill_service_disconnected,
            R.string.bill_ok,
            R.string.bill_user_canceled,
            R.string.bill_service_unavailable,
            R.string.bill_billing_unavailable,
            R.string.bill_item_unavailable,
            R.string.bill_developer_error,
            R.string.bill_error,
            R.string.bill_item_already_owned,
            R.string.bill_item_not_owned
    };

    /**
     * Pobranie opisu błędu
     * @param context Kontekst aplikacji
     * @param responseCode Kod błędu
     * @return Opis błędu
     */
    public static String getDesc(Context context, int responseCode) {
        // Codes start at -2, so they are shifted by 2 to index the table. For example, -2 maps to
        // index 0 (feature not supported), 0 to index 2 (ok), and 8 to index 10 (item not owned).
        // -3 and 9 fall outside and give the unknown text.
        String code = (responseCode + 2 >= 0 && responseCode + 2 < descResource.length) ? context.getString(descResource[responseCode + 2]) : context.getString(R.string.bill_unknown);
        // The bill_desc format receives the numeric code first, then its description.
        return String.format(context.getString(R.string.bill_desc), responseCode, code);
    }
}

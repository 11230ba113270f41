/*
 * Robolectric tests of the rules behind the account jobs. They check the encrypted e-mail storage
 * through Crypto and AppPref, and the store code descriptions in BillingResponseDesc. They also
 * check how PurchaseManager joins several store purchases into one server verification tied to the
 * token of the last check. Purchase tests reuse the host and AccountJobsTest.answer to drive the
 * UI and read alerts.
 */
package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static pl.melterel.template.AccountJobsTest.answer;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The rules the account jobs rest on: the kept e-mail, the store's codes, receipts and the server's tokens. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest extends WithAppHost {
    @Test
    public void emailIsKeptEncrypted() throws Exception {
        String email = "zażółć@example.com";
        // Polish letters check the UTF-8 round trip.
        String enc = Crypto.encrypt("klucz", email);
        assertEquals(email, Crypto.decrypt("klucz", enc));
        // The random IV makes a second encryption of the same text differ from the first.
        assertNotEquals(enc, Crypto.encrypt("klucz", email));
        boolean otherKeyReads;
        // With a wrong key, decryption either throws (typically on bad padding) or yields other
        // text; both count as not reading the e-mail.
        try {
            otherKeyReads = email.equals(Crypto.decrypt("inny", enc));
        } catch (Exception e) {
            otherKeyReads = false;
        }
        assertFalse(otherKeyReads);

        AppPref.getInstance().init(host.app);
        // AppPref must call Crypto on the way into and out of the Authorization preferences, so
        // the stored value hides the address.
        AppPref.getInstance().setEmail(email);
        String stored = host.app.getSharedPreferences("Authorization", Context.MODE_PRIVATE).getString("AuthEmail", "");
        assertTrue(stored, !stored.isEmpty() && !stored.contains("example"));
        assertEquals(email, AppPref.getInstance().getEmail());
        AppPref.getInstance().setEmail("");
        // An empty e-mail clears the login and reads back as an empty string.
        assertEquals("", AppPref.getInstance().getEmail());
    }

    @Test
    public void storeCodesAreDescribedByTheTable() {
        // Each name is listed at the index of its code, and the description must read "Błąd sklepu
        // <code>: <name>".
        String[] names = {"funkcja nieobsługiwana", "brak połączenia ze sklepem", "bez błędu", "anulowano",
                "sklep niedostępny", "płatności niedostępne", "produkt niedostępny", "błąd konfiguracji",
                "błąd płatności", "produkt już kupiony", "produkt niekupiony"};
        int[] codes = {BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED, BillingClient.BillingResponse.SERVICE_DISCONNECTED,
                BillingClient.BillingResponse.OK, BillingClient.BillingResponse.USER_CANCELED,
                BillingClient.BillingResponse.SERVICE_UNAVAILABLE, BillingClient.BillingResponse.BILLING_UNAVAILABLE,
                BillingClient.BillingResponse.ITEM_UNAVAILABLE, BillingClient.BillingResponse.DEVELOPER_ERROR,
                BillingClient.BillingResponse.ERROR, BillingClient.BillingResponse.ITEM_ALREADY_OWNED,
                BillingClient.BillingResponse.ITEM_NOT_OWNED};
        for (int i = 0; i < codes.length; i++)
            assertEquals("Błąd sklepu " + codes[i] + ": " + names[i], BillingResponseDesc.getDesc(host.app, codes[i]));
        // Codes outside the table, here -3 and 9, get the generic unknown-error description.
        assertEquals("Błąd sklepu -3: nieznany błąd", BillingResponseDesc.getDesc(host.app, -3));
        assertEquals("Błąd sklepu 9: nieznany błąd", BillingResponseDesc.getDesc(host.app, 9));
    }

    private void buy(String title) {
        host.click(host.card(title).findViewById(R.id.btnIssueItemUni), () -> host.alert() != null && !host.busy());
    }

    private String button(String title) {
        return AppHost.text(host.card(title), "btnIssueItemUni").toString();
    }

    @Test
    public void purchasesAreJoinedAndVerifiedOncePerCheck() {
        host.launchToList();
        host.skipFirstLogin();
        String udid = AppPref.getInstance().getUdid();
        buy("Magazyn 2/2024");
        // The failed purchase attempt still leaves the token of the server check it made, which a
        // later verification must echo.
        answer(host);
        String token = PurchaseManager.getInstance().getLastToken();
        int sent = host.server.verifies(udid).size();

        // A cancelled store answer must not reach the server, even though it carries a purchase.
        PurchaseManager.getInstance().onPurchasesUpdated(BillingClient.BillingResponse.USER_CANCELED,
                List.of(new Purchase("{\"productId\":\"wydanie_2024_03\"}", "s0")));
        host.settle();
        assertEquals(sent, host.server.verifies(udid).size());

        // Two purchases in one store answer must make a single verification, with receipts and
        // signatures joined by "#$#$#" in the same order and seqtok set to the check's token.
        PurchaseManager.getInstance().onPurchasesUpdated(BillingClient.BillingResponse.OK, List.of(
                new Purchase("{\"productId\":\"wydanie_2024_02\"}", "sa"),
                new Purchase("{\"productId\":\"wydanie_2024_01\"}", "sb")));
        assertTrue(host.runUntil(() -> !host.busy() && button("Magazyn 1/2024").equals("Pobierz"), 30000));
        assertEquals("Pobierz", button("Magazyn 2/2024"));
        // Only the verified products unlock; the third issue stays a buy button.
        assertEquals("Kup", button("Magazyn 3/2024"));
        Map<String, String> form = host.server.verifies(udid).get(sent);
        assertEquals("{\"productId\":\"wydanie_2024_02\"}#$#$#{\"productId\":\"wydanie_2024_01\"}", form.get("receipt"));
        assertEquals("sa#$#$#sb", form.get("signature"));
        assertEquals(token, form.get("seqtok"));

        // the check's token is spent: a second answer without a new check is refused
        PurchaseManager.getInstance().onPurchasesUpdated(BillingClient.BillingResponse.OK,
                List.of(new Purchase("{\"productId\":\"wydanie_2024_03\"}", "sc")));
        // The second answer reuses the spent token, so the server refuses it. The app shows
        // "Serwer nie potwierdził zakupu.", the server keeps only the first two products and the
        // third card stays a buy button.
        assertTrue(host.runUntil(() -> host.alert() != null, 30000));
        assertEquals("Serwer nie potwierdził zakupu.", answer(host));
        assertEquals(Set.of("wydanie_2024_02", "wydanie_2024_01"), host.server.purchases(udid));
        assertEquals("Kup", button("Magazyn 3/2024"));
    }

    @Test
    public void refusedOrFailedCheckStartsNoStoreFlow() throws Exception {
        Path props = new File(host.data, "issues/2024-01-01/issue.properties").toPath();
        // Blanks this issue's productId in the server data before launch.
        Files.writeString(props, Files.readString(props).replace("productId=wydanie_2024_01", "productId="));
        host.launchToList();
        host.skipFirstLogin();
        buy("Magazyn 1/2024");
        // Without a product id, the check is refused with an alert and no store flow starts.
        assertEquals("Brak identyfikatora produktu.", answer(host));

        host.stopServer();
        buy("Magazyn 3/2024");
        // With the server stopped, the check fails with a connection-error alert and again starts
        // no store flow.
        assertEquals("Błąd połączenia z serwerem.", answer(host));
    }
}

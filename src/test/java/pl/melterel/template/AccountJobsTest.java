/*
 * Robolectric tests that drive the whole app through the inherited host. Each test launches to the
 * issue list, clicks views and steps the main looper until a condition holds. It then checks the
 * shown dialogs, the card button labels, the login menu label, the stored preferences and what
 * host.server recorded. The static helpers shown, message and answer are also imported by
 * AccountRulesTest.
 */
package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Jobs of the account: log in and out, buy an issue, subscriptions, restore purchases. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends WithAppHost {
    /** Launches the app and skips the first start's login prompt. */
    private void launchAndSkip() {
        host.launchToList();
        // The first start always shows a login prompt; pressing its negative button leaves the
        // list with no alert, which later waits on host.alert() rely on.
        host.skipFirstLogin();
    }

    /** Opens the side menu and clicks the item. */
    private void menu(int item, BooleanSupplier until) {
        host.openSideMenu();
        // host.click throws if the view is not clickable or if until does not hold within 60 s of
        // real time.
        host.click(host.top().findViewById(item), until);
    }

    /** The shown dialog of the given class, or null. */
    static <T extends Dialog> T shown(Class<T> cls) {
        // Dialogs dismissed since they were shown are skipped by the isShowing check; the first
        // match of the class wins.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (cls.isInstance(d) && d.isShowing())
                return cls.cast(d);
        return null;
    }

    static String message(AlertDialog alert) {
        return shadowOf(alert).getMessage().toString();
    }

    /** Answers the alert shown with its positive button and returns what it said. */
    static String answer(AppHost host) {
        AlertDialog alert = host.alert();
        String msg = message(alert);
        // Waiting until the alert is gone keeps the next host.alert() from returning this same
        // alert.
        host.click(alert.getButton(AlertDialog.BUTTON_POSITIVE), () -> !alert.isShowing());
        return msg;
    }

    private String button(String title) {
        // The card's single button reads "Kup" while the issue is not owned and "Pobierz" once it
        // can be downloaded, so its text shows ownership.
        return AppHost.text(host.card(title), "btnIssueItemUni").toString();
    }

    private String menuLogin() {
        // The login item's label toggles between "Zaloguj się" and "Wyloguj się" with the login
        // state.
        return AppHost.text(host.top().findViewById(R.id.miIssueListLogin), "labMenuItemText").toString();
    }

    private void typeLogin(Dialog dlg, String email, String pass) {
        ((EditText) dlg.findViewById(R.id.edAuthUser)).setText(email);
        ((EditText) dlg.findViewById(R.id.edAuthPass)).setText(pass);
    }

    @Test
    public void logInAndOutFromTheMenu() throws Exception {
        // a password with Polish letters
        Path accounts = new File(host.data, "accounts.properties").toPath();
        // Edits the server data copy before launch, so the accepted password contains non-ASCII
        // letters and the UTF-8 handling of the login is exercised.
        Files.writeString(accounts, Files.readString(accounts).replace("=tajne123", "=tajne123źdźbło"));
        launchAndSkip();
        assertEquals("Zaloguj się", menuLogin());
        menu(R.id.miIssueListLogin, () -> host.dialog() instanceof AuthorizeDialog);
        Dialog dlg = host.dialog();
        View login = dlg.findViewById(R.id.btnAuthLogin);

        typeLogin(dlg, "czytelnik@example.com", "");
        login.performClick();
        // An empty password is refused locally: the dialog stays, no busy indicator shows and no
        // request file is written under tmp.
        host.run(500);
        assertSame(dlg, host.dialog());
        assertFalse(host.busy());
        assertFalse(new File(host.app.getFilesDir(), "tmp/authorizeAsync.xml").exists());

        typeLogin(dlg, "czytelnik@example.com", "zle");
        // The wait needs both the alert and the end of the busy state, because the alert can
        // appear before the busy indicator closes.
        host.click(login, () -> host.alert() != null && !host.busy());
        assertEquals("Logowanie nie powiodło się\nNieprawidłowy adres e-mail lub hasło.", answer(host));
        View reset = dlg.findViewById(R.id.btnAuthResetPass);
        assertEquals(View.VISIBLE, reset.getVisibility());
        // The reset button is shown only after a failed login; its ACTION_VIEW intent targets
        // another app, so the host records it in outside instead of starting it.
        host.click(reset, () -> !host.outside.isEmpty());
        assertEquals(Intent.ACTION_VIEW, host.outside.get(0).getAction());
        assertEquals("https://app.publisher.example/haslo", host.outside.get(0).getDataString());

        typeLogin(dlg, "prenumerator@example.com", "tajne123źdźbło");
        // Waiting for either the dialog to close or an alert keeps a failed login from ending as a
        // timeout; assertNull then fails with a clear cause.
        host.click(login, () -> (!dlg.isShowing() || host.alert() != null) && !host.busy());
        assertNull(host.alert());
        assertEquals("Wyloguj się", menuLogin());
        // The subscriber account makes every issue downloadable, not only one.
        assertEquals("Pobierz", button("Magazyn 3/2024"));
        assertEquals("Pobierz", button("Magazyn 1/2024"));
        String stored = host.app.getSharedPreferences("Authorization", Context.MODE_PRIVATE).getString("AuthEmail", "");
        // The e-mail is kept in the Authorization preferences in encrypted form, so it must be
        // non-empty and must not contain the plain address.
        assertFalse(stored, stored.isEmpty() || stored.contains("prenumerator"));

        menu(R.id.miIssueListLogin, () -> host.alert() != null);
        assertEquals("Czy wylogować się z aplikacji?", message(host.alert()));
        // Logout asks for confirmation first; the wait ends once the cards have turned back to buy
        // buttons.
        host.click(host.alert().getButton(AlertDialog.BUTTON_POSITIVE),
                () -> !host.busy() && button("Magazyn 3/2024").equals("Kup"));
        assertEquals("Kup", button("Magazyn 1/2024"));
        assertEquals("Zaloguj się", menuLogin());
        assertNull(host.alert());
    }

    @Test
    public void firstStartPromptLogsInOnceAndTheLoginIsKept() {
        host.launchToList();
        // On a fresh start with no kept login, the prompt is the latest alert.
        assertEquals("Masz prenumeratę? Zaloguj się, aby czytać swoje wydania.", message(host.alert()));
        host.loginAtFirstStart("prenumerator@example.com", "tajne123");
        assertEquals("Wyloguj się", menuLogin());
        assertEquals("Pobierz", button("Magazyn 3/2024"));

        host.top().onBackPressed();
        // Back on the only activity finishes it; the loop runs until the host's stack is empty, as
        // after a real exit.
        assertTrue(host.runUntil(() -> host.top() == null, 10000));
        // Forgets earlier alerts, so host.alert() below sees only alerts from the second launch.
        ShadowAlertDialog.reset();
        IssueListActivity list = host.launchToList();
        host.run(500);
        // The prompt belongs to the first start only; the second launch keeps the login and asks
        // nothing.
        assertNull(host.alert());
        assertEquals("Wyloguj się", menuLogin());
        assertEquals("Pobierz", button("Magazyn 3/2024"));
        AuthorizeDialog dlg = new AuthorizeDialog(list);
        dlg.showDialog(true);
        host.run(100);
        // A new login dialog is prefilled with the kept e-mail, which proves it decrypts back from
        // the preferences.
        assertEquals("prenumerator@example.com", ((EditText) dlg.findViewById(R.id.edAuthUser)).getText().toString());
        dlg.dismiss();
    }

    @Test
    public void buyAnIssue() {
        launchAndSkip();
        host.click(host.card("Magazyn 3/2024").findViewById(R.id.btnIssueItemUni),
                () -> host.alert() != null && !host.busy());
        // The store answers code 4 (item unavailable), so the purchase flow ends in an alert and
        // the card stays a buy button.
        assertEquals("Błąd sklepu 4: produkt niedostępny.", answer(host));
        assertEquals("Kup", button("Magazyn 3/2024"));

        // Acts as the store's callback with a purchase JSON. The app must send it to the server
        // for verification, and afterwards only that issue becomes downloadable.
        PurchaseManager.getInstance().onPurchasesUpdated(BillingClient.BillingResponse.OK, List.of(
                new Purchase("{\"productId\":\"wydanie_2024_03\",\"purchaseToken\":\"p1\"}", "sig1")));
        assertTrue(host.runUntil(() -> !host.busy() && button("Magazyn 3/2024").equals("Pobierz"), 30000));
        assertEquals("Kup", button("Magazyn 2/2024"));
        // The server records the purchase under this device's identifier, and only that product.
        assertEquals(Set.of("wydanie_2024_03"), host.server.purchases(AppPref.getInstance().getUdid()));
    }

    @Test
    public void subscriptionsFromTheMenu() {
        launchAndSkip();
        // The dialog is filled asynchronously, so the wait also needs its item rows to be present.
        menu(R.id.miIssueListSubscription, () -> shown(SubsDialog.class) != null && !host.busy()
                && ((LinearLayout) shown(SubsDialog.class).findViewById(R.id.laySubsItems)).getChildCount() > 0);
        SubsDialog dlg = shown(SubsDialog.class);
        LinearLayout items = dlg.findViewById(R.id.laySubsItems);
        // Two subscriptions are listed in order, each with a name and a formatted price on its buy
        // button.
        assertEquals(2, items.getChildCount());
        assertEquals("Prenumerata roczna", AppHost.text(items.getChildAt(0), "labSubsItemName").toString());
        assertEquals("99,00 zł", AppHost.text(items.getChildAt(0), "btnSubsItemBuy").toString());
        assertEquals("Prenumerata miesięczna", AppHost.text(items.getChildAt(1), "labSubsItemName").toString());
        assertEquals("9,99 zł", AppHost.text(items.getChildAt(1), "btnSubsItemBuy").toString());

        host.click(items.getChildAt(0).findViewById(R.id.btnSubsItemBuy), () -> host.alert() != null && !host.busy());
        assertEquals("Błąd sklepu 4: produkt niedostępny.", answer(host));
        // A store error while buying a subscription leaves the subscriptions dialog open.
        assertTrue(dlg.isShowing());
    }

    @Test
    public void tabletMainItemSubscribeWithNoProducts() throws Exception {
        // An empty ids list means the server offers no subscription products.
        Files.writeString(new File(host.data, "products.properties").toPath(), "ids=\n");
        // The tablet landscape qualifiers make the list show the main card, which has its own
        // subscribe button.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
        launchAndSkip();
        host.click(host.card("Magazyn 3/2024").findViewById(R.id.btnIssueMainSubscribe),
                () -> host.alert() != null && !host.busy());
        SubsDialog dlg = shown(SubsDialog.class);
        assertNotNull(dlg);
        assertEquals("Brak dostępnych prenumerat.", answer(host));
        // With no products, the dialog is created but closes once the "Brak dostępnych
        // prenumerat." alert is answered.
        assertFalse(dlg.isShowing());
    }

    @Test
    public void restorePurchases() {
        launchAndSkip();
        String udid = AppPref.getInstance().getUdid();
        // Verifications may already have been sent during launch, so later counts are taken
        // relative to this one.
        int sent = host.server.verifies(udid).size();
        File refreshed = new File(host.app.getFilesDir(), "issues/refIssueList.xml");
        // The refreshed list file appears only after a restore, so its existence marks the end of
        // the restore below.
        assertFalse(refreshed.exists());

        menu(R.id.miIssueListRestore, () -> host.alert() != null);
        assertEquals("Czy przywrócić wcześniej kupione wydania i prenumeraty?", message(host.alert()));
        host.click(host.alert().getButton(AlertDialog.BUTTON_POSITIVE), () -> !host.busy() && refreshed.exists());
        assertNull(host.alert());
        List<Map<String, String>> verifies = host.server.verifies(udid);
        // A restore sends exactly one verification.
        assertEquals(sent + 1, verifies.size());
        String receipt = verifies.get(sent).get("receipt");
        // With no store purchases, the receipt is a text report: a no-purchases line, date,
        // program name, device identifier and login state, sent with an empty signature.
        assertTrue(receipt, receipt.startsWith("Brak zakupów na tym koncie.\nData: "));
        assertTrue(receipt, receipt.contains("\nProgram: Czytnik Magazynu\n"));
        assertTrue(receipt, receipt.endsWith("\nIdentyfikator: " + udid + "\nUżytkownik niezalogowany"));
        assertEquals("", verifies.get(sent).get("signature"));

        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the restore stops at a no-connection alert and sends nothing, so
        // the count stays at sent + 1.
        shadowOf(cm).setActiveNetworkInfo(null);
        menu(R.id.miIssueListRestore, () -> host.alert() != null);
        host.click(host.alert().getButton(AlertDialog.BUTTON_POSITIVE),
                () -> host.alert() != null && message(host.alert()).startsWith("Brak połączenia"));
        assertEquals("Brak połączenia z internetem.", answer(host));
        assertEquals(sent + 1, host.server.verifies(udid).size());
    }
}

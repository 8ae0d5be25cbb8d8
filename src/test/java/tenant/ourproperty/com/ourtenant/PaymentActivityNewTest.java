/*
 * Drives the rent screen through each of its requests and checks every result in three places: the
 * screen, the portal's JSON store (`portal.store()`), and, after `SyncHost.runRequestedSyncs()`,
 * the app's content-provider tables. Each test edits live store rows first, then calls
 * `logInAndSync` so the app's tables hold that data, then opens the screen with `open`. The
 * helpers `tap`, `type` and `confirm` each drain the main looper, so listeners and posted UI
 * updates have run before the next step. `result` and `row` poll with `waitUntil`, because replies
 * arrive on other threads.
 */
package tenant.ourproperty.com.ourtenant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tenant.ourproperty.com.ourtenant.LoginActivityTest.waitUntil;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import general.Actions;
import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.models.Ledgers;
import tenant.ourproperty.com.ourtenant.models.Property;
import tenant.ourproperty.com.ourtenant.models.TenantLease;
import tenant.ourproperty.com.ourtenant.models.UserAccounts;

/**
 * The rent screen's jobs against the portal's stand-in, as the data file's tenant: pay now, save
 * a card through each gateway, default and remove, frequency and due-date requests, a bank
 * account through the direct-debit request page, and the offline message; each ends on the
 * screen, in the stand-in's store and, after the next sync, in the app's tables.
 */
public class PaymentActivityNewTest extends PortalTestBase {
    /**
     * Application context shared by every helper: content-provider queries, the files directory,
     * the connectivity service and broadcasts all go through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The screen on the property, as the dashboard opens it. */
    private PaymentActivityNew open(long propertyId) {
        // The property is stored before the activity is built, because the screen picks up its
        // property while being created; the long id is narrowed to int here.
        Common.setProperty(context, (int) propertyId);
        // `setup()` takes the activity through create, start and resume and makes it visible, so
        // its views exist and are laid out.
        PaymentActivityNew activity = Robolectric.buildActivity(PaymentActivityNew.class).setup().get();
        // Runs whatever the screen posted while it was starting, before the caller inspects it.
        idle();
        return activity;
    }

    private static void idle() {
        // Runs every task waiting on the main looper. Clicks and text changes often post their
        // effects, so asserting without this would read the state from before them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View root, int id) {
        // Clicks through the view's own listener, then drains the looper so the handler's
        // follow-up work has run.
        root.findViewById(id).performClick();
        idle();
    }

    private static String text(View root, int id) {
        // Throws a ClassCastException if the id names a view that is not a TextView, which
        // includes EditText.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
        idle();
    }

    private static View root(PaymentActivityNew activity) {
        // The decor view holds the whole window, so ids inside included or hidden sub-layouts are
        // found too.
        return activity.getWindow().getDecorView();
    }

    /** Taps the button of the confirmation dialog. */
    private static void confirm(int buttonId) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).findViewById(buttonId).performClick();
        idle();
    }

    /** The result panel's message, once the request has ended. */
    private static String result(PaymentActivityNew activity) {
        // The close layout becomes visible only when a request has ended, whether it succeeded or
        // failed. That makes it the signal to wait for before reading the message.
        waitUntil(() -> activity.findViewById(R.id.payment_Layoutclose).getVisibility() == View.VISIBLE);
        // The message is read only after the wait, so it is the final text and not a progress
        // text.
        return text(root(activity), R.id.payment_lblProgressResult);
    }

    /** The row of the list as the list shows it. */
    private static View row(PaymentActivityNew activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // Waits until the adapter holds more rows than the position. For example, position 1 needs
        // at least two rows.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        // A null convertView makes the adapter inflate and bind a fresh row, so clicking that
        // row's children runs the adapter's own listeners.
        return list.getAdapter().getView(position, null, list);
    }

    /** Opens the card form, which loads the property's gateway settings first. */
    private static void openCardForm(PaymentActivityNew activity) {
        // The same button first opens the card form and later saves it; `saveEnabled` reads this
        // button's enabled state.
        tap(root(activity), R.id.payment_contentlayoutpay_card);
        // The form is shown only after the gateway settings have arrived, so the wait covers that
        // network round trip.
        waitUntil(() -> activity.findViewById(R.id.payment_sublayout_card).getVisibility() == View.VISIBLE);
    }

    /** Fills the card form; the expiry is picked from the month and year drop-downs. */
    private static void fillCard(PaymentActivityNew activity, String name, String number, String cvc) {
        View root = root(activity);
        type(root, R.id.payment_txtcardname, name);
        type(root, R.id.payment_txtcardnumber, number);
        type(root, R.id.payment_txtcardcvc, cvc);
        // Tapping the label opens the month drop-down; `setSelection(11)` then picks its twelfth
        // entry.
        tap(root, R.id.payment_lbldate);
        ((Spinner) activity.findViewById(R.id.payment_spndate)).setSelection(11);
        tap(root, R.id.payment_lblyear);
        ((Spinner) activity.findViewById(R.id.payment_spnyear)).setSelection(2);
        // Lets the selection listeners update the form and the save button's state.
        idle();
    }

    private static boolean saveEnabled(PaymentActivityNew activity) {
        // The save button is enabled only while every field passes the screen's checks, as the
        // card tests show.
        return activity.findViewById(R.id.payment_contentlayoutpay_card).isEnabled();
    }

    /** The store's row of the table whose key has the value (the live object). */
    private JsonObject stored(String table, String key, Object value) {
        // The lock is held because the portal reads and writes the store on its own thread while
        // the test searches it.
        synchronized (portal.store()) {
            for (JsonElement row : portal.store().getAsJsonArray(table)) {
                // Values are compared as strings, so a numeric id such as 3301 matches however the
                // row stores it. A row that lacks the key throws a NullPointerException.
                if (row.getAsJsonObject().get(key).getAsString().equals(String.valueOf(value))) {
                    // The live object is returned, so the caller's edits change what the portal
                    // serves and what a later sync brings down.
                    return row.getAsJsonObject();
                }
            }
        }
        // Raised when no row matches, which fails the test with the table, key and value named.
        throw new AssertionError(table + " has no " + key + "=" + value);
    }

    private String local(Uri uri, String selection, String column) {
        // Queries the app's own provider. The assertion fails, with the selection as its message,
        // when no row matches.
        try (Cursor cursor = context.getContentResolver().query(uri, null, selection, null, null)) {
            assertTrue(selection, cursor.moveToFirst());
            // Reads the first matching row only; a number column comes back as text, such as "0".
            return cursor.getString(cursor.getColumnIndexOrThrow(column));
        }
    }

    private int localCount(Uri uri, String selection) {
        // Counts matching rows, so it can check that a save updated a row rather than adding
        // another.
        try (Cursor cursor = context.getContentResolver().query(uri, null, selection, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void paysTheChargeWithTheDefaultCard() throws Exception {
        // Set before the sync, so the app learns the tenant pays by card and adds the card fee.
        stored("tenants", "id", TENANT_ID).addProperty("payment_method", "cc");
        logInAndSync();
        PaymentActivityNew activity = open(1201);
        // The owing 620.00 plus the card fee: 1.5 % and 0.30.
        assertEquals("Pay $ 629.60 now", text(root(activity), R.id.payment_lblpaynow_dd));

        tap(root(activity), R.id.payment_sublayout_paynow_dd);
        // The first tap only opens the confirmation popup; nothing is charged until its button is
        // pressed.
        confirm(R.id.paypopup_lblpaynow);

        assertEquals("Amount paid successfully", result(activity));
        JsonObject charge = stored("payment_charges", "ref", "CH8101");
        assertEquals(5, charge.get("status").getAsInt());
        // The charge records the 620.00 owed without the card fee.
        assertEquals(620.0, charge.get("paidamount").getAsDouble(), 0.001);
        assertEquals("2026-12-24", stored("tenant_lease", "id", 9201).get("paidto_date").getAsString());
        // Runs the syncs the screen requested after paying, so the new paid-to date and ledger
        // rows reach the local tables.
        SyncHost.runRequestedSyncs();
        assertEquals("2026-12-24", local(TenantLease.getInstance().CONTENT_URI(), "id=9201", "paidto_date"));
        // The local ledger for this property holds exactly four rows once that sync has run.
        assertEquals(4, localCount(Ledgers.getInstance().CONTENT_URI(), "property_id=1201"));
    }

    @Test
    public void savesANewCardThroughIntegraPay() throws Exception {
        logInAndSync();
        PaymentActivityNew activity = open(1201);
        openCardForm(activity);

        fillCard(activity, "Olivia Harper", "4111111111111112", "123");
        // The number differs from the valid one only in its last digit, so the check digit fails
        // and save stays disabled.
        assertFalse("fails the Luhn check", saveEnabled(activity));
        type(root(activity), R.id.payment_txtcardnumber, "4111111111111111");
        // A valid number alone is not enough: a two-digit CVC also keeps the button disabled.
        type(root(activity), R.id.payment_txtcardcvc, "12");
        assertFalse("CVC too short", saveEnabled(activity));
        type(root(activity), R.id.payment_txtcardcvc, "123");
        assertTrue(saveEnabled(activity));
        // 12 Wattle Street takes Visa and MasterCard only.
        type(root(activity), R.id.payment_txtcardnumber, "6011111111111117");
        tap(root(activity), R.id.payment_contentlayoutpay_card);
        assertEquals("12 Wattle Street takes Visa and MasterCard only.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Dismissed so that `confirm` finds the confirmation popup next, not this alert.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        type(root(activity), R.id.payment_txtcardnumber, "4111111111111111");
        tap(root(activity), R.id.payment_contentlayoutpay_card);
        confirm(R.id.paypopup_lblpaynow);

        assertEquals("Saved successfully", result(activity));
        // The store keeps only the first six and last four digits, with the six in between as "x".
        JsonObject card = stored("user_accounts", "card_num", "411111xxxxxx1111");
        assertEquals(TENANT_ID, card.get("user_id").getAsLong());
        // Saved through the plain pay button, so the new card is not made the default.
        assertEquals("n", card.get("selected").getAsString());
        SyncHost.runRequestedSyncs();
        assertEquals("Olivia Harper", local(UserAccounts.getInstance().CONTENT_URI(), "card_num='411111xxxxxx1111'", "card_name"));
        // The sync wrote its log; the card's number and CVC are not in it.
        String log = new String(Files.readAllBytes(new File(context.getFilesDir(), "sync_log.txt").toPath()), StandardCharsets.UTF_8);
        assertFalse(log.contains("4111111111111111"));
    }

    @Test
    public void savesAnEditedCardAsTheSameCard() throws Exception {
        logInAndSync();
        PaymentActivityNew activity = open(1201);
        openCardForm(activity);
        // Row 0's edit button fills the form from the stored card; the name comes back in
        // capitals.
        tap(row(activity, R.id.payment_listcard, 0), R.id.list_layoutchangecardEDIT);
        assertEquals("OLIVIA HARPER", text(root(activity), R.id.payment_txtcardname));

        fillCard(activity, "Olivia Harper", "5555555555554444", "321");
        tap(root(activity), R.id.payment_contentlayoutpay_card);
        confirm(R.id.paypopup_lblpaynow);

        assertEquals("Saved successfully", result(activity));
        // The edit keeps card id 3301 and replaces its masked number.
        assertEquals("555555xxxxxx4444", stored("user_accounts", "id", 3301).get("card_num").getAsString());
        SyncHost.runRequestedSyncs();
        assertEquals("555555xxxxxx4444", local(UserAccounts.getInstance().CONTENT_URI(), "id=3301", "card_num"));
        // Still one card row locally, so the edit did not add a second card.
        assertEquals(1, localCount(UserAccounts.getInstance().CONTENT_URI(), "acc_type='C'"));
    }

    @Test
    public void savesANewDefaultCardThroughWebDosh() throws Exception {
        logInAndSync();
        // This property uses the other gateway, so the form loads a different set of settings.
        PaymentActivityNew activity = open(1202);
        openCardForm(activity);
        // No log line written while those settings loaded may contain the gateway secret held in
        // the store.
        assertFalse("the gateway secret is logged", ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("wd-secret-5f91c2")));
        // Dashes in the number are accepted; the masked form stored below has none.
        fillCard(activity, "Olivia Harper", "5555-5555-5555-4444", "321");
        tap(root(activity), R.id.payment_contentlayoutpay_card);
        // The save-as-default button of the popup saves the card and selects it in one request.
        confirm(R.id.paypopup_lblSavedefalut);

        assertEquals("Saved successfully", result(activity));
        assertEquals("y", stored("user_accounts", "card_num", "555555xxxxxx4444").get("selected").getAsString());
        // Making the new card the default clears the flag on the tenant's earlier card.
        assertEquals("n", stored("user_accounts", "id", 3301).get("selected").getAsString());
        assertEquals("cc", stored("tenants", "id", TENANT_ID).get("payment_method").getAsString());
        SyncHost.runRequestedSyncs();
        assertEquals("y", local(UserAccounts.getInstance().CONTENT_URI(), "card_num='555555xxxxxx4444'", "selected"));
    }

    @Test
    public void setsAnotherCardAsDefaultAndRemovesTheFirst() throws Exception {
        // A deep copy, so the new row's fields can change without touching card 3301. It is added
        // before the sync so that the app lists two cards.
        JsonObject second = stored("user_accounts", "id", 3301).deepCopy();
        second.addProperty("id", 3309);
        second.addProperty("card_num", "555555xxxxxx4444");
        second.addProperty("cc_ref", "CC-3309-0b1c2d");
        second.addProperty("selected", "n");
        portal.store().getAsJsonArray("user_accounts").add(second);
        logInAndSync();
        PaymentActivityNew activity = open(1201);
        openCardForm(activity);
        // Row 1 is the added card, since the list shows card 3301 first.
        tap(row(activity, R.id.payment_listcard, 1), R.id.list_layoutchangecardDEFAULT);
        confirm(R.id.paypopup_lblpaynow);
        assertEquals("Changed successfully", result(activity));
        assertEquals("y", stored("user_accounts", "id", 3309).get("selected").getAsString());
        assertEquals("cc", stored("tenants", "id", TENANT_ID).get("payment_method").getAsString());
        // Closing the result panel before syncing, then opening a fresh screen, means the list is
        // built from the synced tables.
        tap(root(activity), R.id.payment_Layoutclose);
        SyncHost.runRequestedSyncs();

        PaymentActivityNew again = open(1201);
        openCardForm(again);
        // Row 0 is card 3301 again, now no longer the default.
        tap(row(again, R.id.payment_listcard, 0), R.id.list_layoutchangecardREMOVE);
        confirm(R.id.paypopup_lblpaynow);

        assertEquals("Card removed successfully", result(again));
        // Removal keeps the row and sets its state to 0 rather than deleting it; the local table
        // shows the same.
        assertEquals(0, stored("user_accounts", "id", 3301).get("state").getAsInt());
        SyncHost.runRequestedSyncs();
        assertEquals("0", local(UserAccounts.getInstance().CONTENT_URI(), "id=3301", "state"));
    }

    @Test
    public void requestsAnotherFrequencyAndDueDate() throws Exception {
        // Nothing owing, and paid to the day after tomorrow.
        JsonObject lease = stored("tenant_lease", "id", 9201);
        // With nothing owing and the due date still ahead, the frequency and due-date requests are
        // offered.
        lease.addProperty("due_amount", 0);
        lease.addProperty("paidto_date", LocalDate.now().plusDays(2).toString());
        lease.addProperty("due_date", LocalDate.now().plusDays(3).toString());
        logInAndSync();
        PaymentActivityNew activity = open(1201);

        // The first tap opens the frequency form; the second tap, after choosing the second entry,
        // sends the request.
        tap(root(activity), R.id.payment_contentlayoutbtn_freqency);
        ((Spinner) activity.findViewById(R.id.payment_spinnerfrequency)).setSelection(1);
        idle();
        tap(root(activity), R.id.payment_contentlayoutbtn_freqency);
        confirm(R.id.paypopup_lblpaynow);
        assertEquals("Frequency change requested successfully", result(activity));
        // `lease` is the live store row, so the portal's change is visible on it directly.
        assertEquals("Fortnightly", lease.get("tenant_period").getAsString());
        tap(root(activity), R.id.payment_Layoutclose);

        PaymentActivityNew again = open(1201);
        tap(root(again), R.id.payment_contentlayoutbtn_changeDueDate);
        waitUntil(() -> again.findViewById(R.id.payment_sublayout_changeduedate).getVisibility() == View.VISIBLE);
        tap(root(again), R.id.payment_changeduedatelblPicker);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate end = LocalDate.now().plusDays(6);
        // `DatePickerDialog` counts months from zero, hence the minus one.
        picker.updateDate(end.getYear(), end.getMonthValue() - 1, end.getDayOfMonth());
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The amount is worked out by a request that runs after the pick, so the test waits for
        // the progress layout to go.
        waitUntil(() -> again.findViewById(R.id.payment_layout_progress).getVisibility() != View.VISIBLE);
        // Four days from the next due date at 620.00 a week.
        assertEquals("$ 354.29", text(root(again), R.id.payment_changeduedatelblAmount));
        tap(root(again), R.id.payment_contentlayoutbtn_changeDueDate);
        confirm(R.id.paypopup_lblpaynow);

        assertEquals("Change Due date requested successfully", result(again));
        assertEquals(end.toString(), lease.get("requestdue_date").getAsString());
        tap(root(again), R.id.payment_Layoutclose);
        SyncHost.runRequestedSyncs();
        // After the sync, a newly opened screen shows the requested date in day/month/year form.
        assertEquals("Requested Next due is " + end.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")),
                text(root(open(1201)), R.id.payment_lblRequestedDueDate));
    }

    @Test
    public void requestsOnALeaseThePortalNoLongerHasFail() throws Exception {
        JsonObject lease = stored("tenant_lease", "id", 9201);
        lease.addProperty("due_amount", 0);
        lease.addProperty("paidto_date", LocalDate.now().plusDays(2).toString());
        lease.addProperty("due_date", LocalDate.now().plusDays(3).toString());
        logInAndSync();
        synchronized (portal.store()) {
            // Removed after the sync, so the app still has the lease and offers both requests, but
            // the portal can no longer find it.
            portal.store().getAsJsonArray("tenant_lease").remove(lease);
        }
        PaymentActivityNew activity = open(1201);
        tap(root(activity), R.id.payment_contentlayoutbtn_freqency);
        ((Spinner) activity.findViewById(R.id.payment_spinnerfrequency)).setSelection(1);
        idle();
        tap(root(activity), R.id.payment_contentlayoutbtn_freqency);
        confirm(R.id.paypopup_lblpaynow);
        // Called only to wait for the request to end; the failure text is read from the progress
        // label instead.
        result(activity);
        assertEquals(context.getString(R.string.sorry_failed), text(root(activity), R.id.payment_lblprogress));

        PaymentActivityNew again = open(1201);
        tap(root(again), R.id.payment_contentlayoutbtn_changeDueDate);
        // The change-due-date tap makes its own request first; when that fails, the form is never
        // shown.
        result(again);
        assertEquals(View.GONE, again.findViewById(R.id.payment_sublayout_changeduedate).getVisibility());
    }

    @Test
    public void aPropertyWithoutCardPaymentsShowsTheError() throws Exception {
        // Removes the first gateway entry, which is the one for property 1201, before the sync.
        portal.store().getAsJsonArray("payment_gateways").remove(0);
        logInAndSync();
        PaymentActivityNew activity = open(1201);
        tap(root(activity), R.id.payment_contentlayoutpay_card);
        // The error names the property's id.
        assertEquals("Card payments are not set up for property 1201.", result(activity));
    }

    @Test
    public void aFailedChargeWithoutADateShowsTheFailure() throws Exception {
        JsonObject charge = stored("payment_charges", "ref", "CH8101");
        // A failed status together with an empty charge date.
        charge.addProperty("status", 4);
        charge.addProperty("charge_date", "");
        logInAndSync();
        assertEquals(View.VISIBLE, open(1201).findViewById(R.id.payment_lblfailmessage).getVisibility());
        // The older payment screen is built against the same synced data and must show the same
        // failure message.
        PaymentActivity old = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, old.findViewById(R.id.payment_lblfailmessage).getVisibility());
    }

    /** A WebView that keeps what it is asked to post, for the test to send as the browser would. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Package-private, so the test can read the address and the form body that the screen
         * tried to load.
         */
        String url;
        byte[] body;

        @Implementation
        protected void postUrl(String url, byte[] body) {
            this.url = url;
            this.body = body;
        }
    }

    /** Posts the form body; the answer's page, and in url[0] the address it came from. */
    private static String post(URL to, byte[] body, URL[] url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) to.openConnection();
        // Output on an HTTP connection makes the request a POST carrying the form body.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(body);
        // Reading the reply sends the request; `HttpURLConnection` follows redirects by default,
        // so this page may come from a different address.
        String page = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // After reading, `getURL` gives the address after any redirects; the one-element array
        // passes it back to the caller.
        url[0] = connection.getURL();
        return page;
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void registersABankAccountThroughTheDirectDebitRequest() throws Exception {
        logInAndSync();
        PaymentActivityNew activity = open(1202);
        tap(root(activity), R.id.payment_contentlayoutbtn_account);
        type(root(activity), R.id.payment_txtaccname, "Olivia Harper");
        type(root(activity), R.id.payment_txtbsb, "062-000");
        type(root(activity), R.id.payment_txtaccnumber, "12345");
        // A five-digit account number keeps the submit button disabled; eight digits enable it.
        assertFalse("account number too short", activity.findViewById(R.id.payment_contentlayoutbtn_account).isEnabled());
        type(root(activity), R.id.payment_txtaccnumber, "12345678");
        tap(root(activity), R.id.payment_contentlayoutbtn_account);
        confirm(R.id.paypopup_lblpaynow);

        // The request page, signed in the WebView.
        EDDRWebviewActivity eddr = Robolectric.buildActivity(EDDRWebviewActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        WebView webView = eddr.findViewById(R.id.eddr_webview);
        // With the shadow swapped in by `@Config`, `extract` returns the PostingWebView that kept
        // the screen's post.
        PostingWebView browser = Shadow.extract(webView);
        URL[] at = new URL[1];
        String page = post(new URL(browser.url), browser.body, at);
        assertTrue(page, page.contains("Account number: 12345678"));
        // Finds the form's action and its hidden key field; both must sit on one line, since `.`
        // does not match a line break.
        Matcher form = Pattern.compile("action=\"([^\"]+)\".*name=\"key\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(form.find());
        // The action is resolved against the address the first reply came from, so a relative
        // action works.
        post(new URL(at[0], form.group(1)), ("key=" + form.group(2)).getBytes(StandardCharsets.UTF_8), at);
        // The WebView loaded nothing itself, so the client is told by hand that the final page has
        // finished. That is what makes the screens close.
        browser.getWebViewClient().onPageFinished(webView, at[0].toString());
        idle();

        // Closed, and the payment screen reopened.
        assertTrue(eddr.isFinishing());
        assertTrue(activity.isFinishing());
        // The payment screen finishes and is started again, so it shows the new account.
        assertEquals(PaymentActivityNew.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Only the last four digits of the account number are kept, after four "x".
        JsonObject account = stored("user_accounts", "acc_no", "xxxx5678");
        // A non-empty `signed` value means the request was signed.
        assertFalse(account.get("signed").getAsString().isEmpty());
        SyncHost.runRequestedSyncs();
        assertEquals("062-000", local(UserAccounts.getInstance().CONTENT_URI(), "acc_no='xxxx5678'", "acc_bsb"));
    }

    @Test
    public void offlineActionsShowTheMessage() throws Exception {
        logInAndSync();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so the real network can be restored later in the test.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network at all, before the screen opens, so the screen starts offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        PaymentActivityNew activity = open(1201);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.payment_layout_internetConnection).getVisibility());

        tap(root(activity), R.id.payment_contentlayoutpay_card);
        // The card button checks the connection on tap and shows a toast instead of opening the
        // form.
        assertEquals(context.getString(R.string.payment_no_internet),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());

        // A network that is still connecting is no connection yet.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTING));
        // The system's connectivity broadcast tells the screen to look again; a connecting network
        // still counts as offline.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.payment_layout_internetConnection).getVisibility());

        // Back online, the screen stays as it was.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The app's own found-connection broadcast is what the screen reacts to when coming back
        // online.
        context.sendBroadcast(new Intent(Actions.ACTION_NETWORK_CONNECTION_FOUND));
        // About a second of draining and sleeping, so work begun off the main thread can finish
        // and post its UI updates.
        for (int i = 0; i < 100; i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals(View.GONE, activity.findViewById(R.id.payment_layout_internetConnection).getVisibility());
        // The account layout is shown once the offline banner is gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.payment_layout_account).getVisibility());
    }

    @Test
    public void aBankAccountUserPaysTheFlatFee() throws Exception {
        // Direct debit as the payment method, together with an account copied from row 3302 and
        // given to this tenant.
        stored("tenants", "id", TENANT_ID).addProperty("payment_method", "dd");
        JsonObject account = stored("user_accounts", "id", 3302).deepCopy();
        account.addProperty("id", 3310);
        account.addProperty("user_id", TENANT_ID);
        portal.store().getAsJsonArray("user_accounts").add(account);
        logInAndSync();

        // The owing 620.00 plus the bank account's 0.99.
        assertEquals("Pay $ 620.99 now", text(root(open(1201)), R.id.payment_lblpaynow_dd));
    }

    @Test
    public void showsTheErrorPanelWithoutALease() {
        // No sync is run; the user id is set both in the static field and through the setter.
        Common.user_id = (int) TENANT_ID;
        Common.setUserid(context, (int) TENANT_ID);
        ContentValues property = new ContentValues();
        property.put("id", 10);
        property.put("property_address1", "12 Main St");
        property.put("property_suburb", "Town");
        property.put("property_tenant", String.valueOf(TENANT_ID));
        // Only a property row is inserted, so the screen finds no lease for property 10.
        context.getContentResolver().insert(Property.getInstance().CONTENT_URI(), property);

        PaymentActivityNew activity = open(10);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.payment_layout_error).getVisibility());
        // Without a lease the error layout replaces the header.
        assertEquals(View.GONE, activity.findViewById(R.id.payment_layout_header).getVisibility());
    }

    @Test
    public void aSelectedAccountsRowReusedForAnotherAccountLeavesItsButtonEnabled() throws Exception {
        // Two copies of account 3302; the first is marked selected and the second is not.
        for (int id : new int[]{3311, 3312}) {
            JsonObject account = stored("user_accounts", "id", 3302).deepCopy();
            account.addProperty("id", id);
            account.addProperty("user_id", TENANT_ID);
            account.addProperty("selected", id == 3311 ? "y" : "n");
            portal.store().getAsJsonArray("user_accounts").add(account);
        }
        logInAndSync();
        PaymentActivityNew activity = open(1201);
        tap(root(activity), R.id.payment_contentlayoutbtn_account);
        View selected = row(activity, R.id.payment_listacc, 0);
        // The selected account's default button is disabled, since it is already the default.
        assertFalse(selected.findViewById(R.id.list_layoutchangeaccDEFAULT).isEnabled());
        ListView list = activity.findViewById(R.id.payment_listacc);
        // Passing the selected row as convertView makes the adapter reuse it for account 3312. The
        // button must come back enabled and must not keep the disabled state from its last use.
        assertTrue(list.getAdapter().getView(1, selected, list).findViewById(R.id.list_layoutchangeaccDEFAULT).isEnabled());
    }
}

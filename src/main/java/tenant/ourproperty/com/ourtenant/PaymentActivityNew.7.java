package tenant.ourproperty.com.ourtenant;

import adapters.UserCardsAdapter;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import general.Actions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import panel.CustomSpinner;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.common.PaymentUtility;
import tenant.ourproperty.com.ourtenant.models.UserAccounts;

/**
 * Payment screen: pays or changes rent by saved or new card or bank account, and changes frequency
 * and due date. Saved cards and accounts come from loaders 0 and 1.
 */
public class PaymentActivityNew extends OurTenantActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Static, so the value is shared by every instance of this activity; it is sent as chref in
     * existing-method and new-account payments.
     */
    public static String CHREF = "";
    /*Layouts*/
    public RelativeLayout layoutButtonAmount, layoutChangeAmount, layoutPayNow, layoutNewCard
            , layoutListCard, layoutPayByCard, layoutButtonPayByCard, layoutPayByAccount,
            layoutListAccount, layoutNewAccount, layoutRentLedger, layoutChangeFrequency, layoutChangeDueDate;
    /*ImageView*/
    public ImageView imgChangeAmount, imgPay, imgSync;
    /*TextView*/
    public TextView lblDate, lblYear, lblChangeAmount, lblChangeAmountBankCommission,
            lblPayCard, lblPayByAccountBankCommission, lblPayByCardBankCommission;
    /*EditText*/
    public EditText txtAccName, txtAccNumber, txtBsb, txtCardName, txtCvc;
    public EditTextCard txtCardNumber;
    /*Long*/
    long property_id = 0L;
    /*Double*/
    double overdueamount = 0d, chargesAmount;
    /*ListView*/
    private ListView listviewCard;
    /*String */
    String chargesPayAmount = "", overduePayAmount = "";
    String dateFormatFrom = "yyyy-MM-dd";
    String dateFormatTo = "dd/MM/yyyy";
    /*ArrayList*/
    ArrayList<HashMap<String, String>> arrayList_userCards = new ArrayList<>()
            , arrayList_userBankAccounts = new ArrayList<>();
    /*HasMap*/
    HashMap<String, String> hashMap_userCards;
    private HashMap<String, String> mapMonth = new HashMap<>();
    private SwipeRefreshLayout swipeRefreshLayout;
    /* api endpoint*/
    private String _INTEGRAPAY_API_ENDPOINT = "";
    private String _INTEGRAPAY_BUSINESS_KEY = "";
    /* webdosh api enpoint*/
    private String _WEBDOSH_MERCHANT_ID = "";
    private String _WEBDOSH_SECRET = "";
    private String _webdoshEndpoint = "";
    private String strSwap = "";
    private String errorPaymentGeteway = "", errorWebdosh = "";
    private JSONObject jsonIntegrapay = null, jsonwebdosh = null;
    private ListView listviewAccount;
    String bankchargesText = "Bank charges inc.";
    ////AsyncTask
    Map<String, String> params = new HashMap<>();
    ///panel
    private CustomSpinner spinnerFrequency;
    String reqfrom = "and";
    private RelativeLayout layoutInternetConnection;
    private String account_id = "";
    private String ccRef = "";

    /*Pay with new card */
    private void payNewCard() {
        // Set to true only when IntegraPay params exist and both its endpoint and business key are
        // non-empty.
        boolean integrapay_enabled = false;
        /*Check the endpoint and business key is set or not */
        if (!errorPaymentGeteway.equalsIgnoreCase("success")) {//Unable to get PaymentParams alert
            Common.showAlertActivity(this, "PaymentParams Error", getResources().getString(R.string.Unable_to_load_payment_params));
        } else {
            if (jsonIntegrapay != null) { //Chk whether integralpay is available or not
                /* Validate integrapay details */
                if (_INTEGRAPAY_API_ENDPOINT.isEmpty()) {
                    // IntegraPay config problems are only logged, not alerted, so the flow falls
                    // through to WebDosh without telling the user.
                    Common.appendLogFile("IntegraPay EndPoint Error" + getResources().getString(R.string.Unable_to_get_IntegraPay_EndPoint) + "\n", false);////IntegraPay endPoint error
                } else if (_INTEGRAPAY_BUSINESS_KEY.isEmpty()) {
                    Common.appendLogFile("IntegraPay Business Key Error" + getResources().getString(R.string.Unable_to_get_IntegraPay_Business_Key) + "\n", false);////IntegraPay Business Key error
                } else {

                    integrapay_enabled = true;

                }
            }

            if (jsonwebdosh != null) { //Chk whether web dosh is available or not
                //Validate webdosh details
                if (_webdoshEndpoint.isEmpty()) {
                    errorWebdosh = "error";
                    Common.showAlertActivity(this, "WebDosh EndPoint Error", getResources().getString(R.string.Unable_to_get_WebDosh_EndPoint));////WebDosh endPoint error
                } else if (_WEBDOSH_MERCHANT_ID.isEmpty()) {
                    errorWebdosh = "error";
                    Common.showAlertActivity(this, "WebDosh Merchant Id Error", getResources().getString(R.string.Unable_to_get_WebDosh_Merchant_Id));//webDosh merchantId error
                } else if (_WEBDOSH_SECRET.isEmpty()) {
                    errorWebdosh = "error";
                    Common.showAlertActivity(this, " WebDosh Secret Error", getResources().getString(R.string.Unable_to_get_WebDosh_Secrect));//webDosh Secret error
                } else {
                    errorWebdosh = "success";

                }
            }
            // IntegraPay always wins when its config is complete. WebDosh is used only otherwise
            // and only after all three of its values passed. If neither qualifies, no task is
            // started and the layouts stay as they were.
            if (integrapay_enabled) {
                //IntegralPay
                invokePaymentTask("INTEGRAPAY_API"); //IntegralPay AsyncTask
            } else if (errorWebdosh.equals("success")) {
                /*WebDosh*/
                invokePaymentTask("WEBDOSH_ACCESS_TOKEN"); //WEBDOSH_ACCESS_TOKEN AsyncTask
            }
        }
    }

    private void invokePaymentTask(String param) {
        PaymentUtility.hideLayout(layoutPayByCard, layoutListCard, layoutListAccount, layoutChangeAmount, layoutPayNow, layoutPayByAccount, layoutRentLedger);
        showProgress();
        // A fresh map is assigned rather than cleared, so a map already handed to an earlier
        // PaymentNewTask is not altered here.
        params = new HashMap<>();
        if (param.equals("INTEGRAPAY_API")) {//INTEGRAPAY_API
            params.put("CardholderName", txtCardName.getText().toString().trim());
            // Dashes are stripped from the card number, e.g. "1234-5678" is sent as "12345678".
            params.put("CardNumber", txtCardNumber.getText().toString().trim().replace("-", ""));
            // The month label is mapped through mapMonth; a label that is not a key puts null into
            // ExpiryMonth.
            params.put("ExpiryMonth", mapMonth.get(lblDate.getText().toString().trim()));
            params.put("ExpiryYear", lblYear.getText().toString().trim());
            params.put("Ccv", txtCvc.getText().toString().trim());
            params.put("cardid", account_id);
            // only the part before the first "/" is the card reference
            String[] ccRefParts = ccRef.split("/");
            // String.split drops trailing empty strings, so a ccRef of "/" yields a zero-length
            // array. A ccRef of "R1/C/10" yields "R1", and an empty ccRef yields "".
            String ccRefValue = ccRefParts.length > 0 ? Common.cstring(ccRefParts[0]) : "";
            params.put("ccref", ccRefValue);
            // account_id and ccRef are cleared once copied into params, so a later new-card
            // payment cannot reuse a previous card's id or reference.
            account_id = "";
            ccRef = "";
        } else {
            params = webdoshAccessTokenMap();
        }
        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
        // queuing behind them.
        new PaymentNewTask(param, params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);  //execute the asyncTask with given params
    }

    /*Change payment frequency*/
    private void changeFrequency() {
        showProgress();
        params = new HashMap<>();
        params.put("reqfrom", reqfrom);
        params.put("propid", String.valueOf(property_id));
        // The spinner text is sent lowercased as the period value.
        String period = Common.cstring(spinnerFrequency.getSelectedItem().toString()).toLowerCase();
        params.put("period", period);
        PaymentNewTask paymentTask = new PaymentNewTask("CHANGE_FREQUENCY", params);
        paymentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /*Change payment due date */
    private void changeDueDate(String date) {
        showProgress();
        params = new HashMap<>();
        params.put("reqfrom", reqfrom);
        // This request names the property field property_id, while changeFrequency sends it as
        // propid.
        params.put("property_id", String.valueOf(property_id));
        // The picked date arrives as dd/MM/yyyy and is sent as yyyy-MM-dd.
        date = Common.formatDate(date, dateFormatTo, dateFormatFrom);
        params.put("requested_due", date);
        PaymentNewTask paymentTask = new PaymentNewTask("CHANGE_DUE_DATE", params);
        paymentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

    }

    /*Change Payment Account*/
    private void changeAccount(String chref, String payMethod) {
        showProgress();
        String ccref = "";
        String accType = "";
        String bankCommission = "";
        // Same "ccref/acctype/amount/bankcommission" layout as in payExistingMethod, but only
        // ccref and payMethod are put into the request.
        String[] cvsSplitBy = chref.split("/");
        if (cvsSplitBy.length > 0) {
            ccref = Common.cstring(cvsSplitBy[0]);
            if (cvsSplitBy.length > 1) {
                accType = Common.cstring(cvsSplitBy[1]);
            }
            if (cvsSplitBy.length > 2) {
                String amount = Common.cstring(cvsSplitBy[2]).replace(",", "");
            }
            if (cvsSplitBy.length > 3)

                bankCommission = Common.cString(spiltbankcommission(Common.cstring(cvsSplitBy[3])));
        }

        params = new HashMap<>();
        params.put("reqfrom", reqfrom);
        params.put("ccref", ccref);
        params.put("paymethod", payMethod);
        PaymentNewTask paymentTask = new PaymentNewTask("CHANGE_ACCOUNT_API_METHOD", params);
        paymentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chref);
    }

    /*Pay to Existing Account/Card*/
    private void payExistingMethod(String action, String chref) {
        showProgress();
        String ccref = "";
        String accType = "";
        String amount = "";
        String str_bankCommission = "0";
        // chref is read as "ccref/acctype/amount/bankcommission". Missing parts keep their
        // defaults: empty ccref, type and amount, and a commission of "0".
        String[] cvsSplitBy = chref.split("/");
        if (cvsSplitBy.length > 0) {
            ccref = Common.cstring(cvsSplitBy[0]);

            if (cvsSplitBy.length > 1) {
                accType = Common.cstring(cvsSplitBy[1]);
            }
            if (cvsSplitBy.length > 2) {
                // Thousands separators are removed, e.g. "1,250.00" becomes "1250.00".
                amount = Common.cstring(cvsSplitBy[2]).replace(",", "");
            }
            if (cvsSplitBy.length > 3) {
                str_bankCommission = Common.cString(spiltbankcommission(Common.cstring(cvsSplitBy[3])));
            }
        }
        params = new HashMap<>();
        params.put("reqfrom", reqfrom);
        // The static CHREF is sent as chref, while the chref argument here only supplies ccref,
        // type, amount and commission.
        params.put("chref", CHREF);
        params.put("ccref", ccref);
        params.put("selected", strSwap);
        params.put("updatepaymethod", strSwap);
        params.put("amount", amount);
        params.put("acc_type", accType);
        params.put("bankcommission", str_bankCommission);
        if (action.equals("PAY_NOW")) {
            Common.appendPaymentConsolidateLog("Action:PayNow (" + accType + ")\n");
        } else {
            Common.appendPaymentConsolidateLog("Action:Change Amount (" + accType + ")\n");
        }
        PaymentNewTask paymentTask = new PaymentNewTask("EXISTING_CARD_PAY_API_METHOD", params);
        paymentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chref);
    }

    /*Pay new Account*/
    private void payNewAccount() {
        showProgress();
        params = new HashMap<>();
        params.put("reqfrom", reqfrom);
        params.put("chref", CHREF);
        params.put("accname", txtAccName.getText().toString().trim());
        params.put("accno", txtAccNumber.getText().toString().trim());
        params.put("bsb", txtBsb.getText().toString().trim());
        params.put("selected", strSwap);
        params.put("updatepaymethod", strSwap);
        // chargesPayAmount is overwritten with the direct-debit amount, so getAmount returns this
        // value whenever nothing is overdue.
        chargesPayAmount = calculateBankCommission("dd", chargesAmount, lblPayByAccountBankCommission);
        params.put("amount", Common.cstring(String.valueOf(chargesPayAmount)));
        params.put("acc_type", "B");
        // The commission is read from the label text after the amount was recalculated above.
        String str_bankCommission = Common.cString(spiltbankcommission(lblPayByAccountBankCommission.getText().toString().trim()));
        params.put("bankcommission", str_bankCommission);
        PaymentNewTask paymentTask = new PaymentNewTask("NEW_BANK_PAY_API_METHOD", params);
        paymentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "NEW_BANK_PAY_API_METHOD");
    }

    /**
     * The overdue amount takes precedence only when overdueamount is above zero; zero or negative
     * falls back to chargesPayAmount.
     */
    private String getAmount() {
        if (overdueamount > 0) {
            return overduePayAmount;
        } else {
            return chargesPayAmount;
        }
    }


    @Override
    public void onRefresh() {
        imgSync.setVisibility(View.VISIBLE);
        // After a 100 ms delay, the spinner is stopped, a sync is triggered and the activity is
        // restarted.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
                SyncUtils.TriggerRefresh();
                restartActivity();
            }
        }, 100);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader;
        cursorLoader = new CursorLoader(this);
        Uri uri;
        String sSelection;
        String[] projection;
        UserAccounts userAccounts = UserAccounts.getInstance();
        switch (id) {
            case 0:
                uri = userAccounts.CONTENT_URI();
                // Only active rows (state=1) of type "C" for the current user are selected.
                // acc_type goes through Common.tosql, while the user id is concatenated as is.
                sSelection = " acc_type=" + Common.tosql("C") + " and state=1 ";
                sSelection = "user_id=" + Common.getUserid(getApplicationContext()) + " and " + sSelection;
                projection = userAccounts.PROJECTION();
                cursorLoader.setUri(uri);
                cursorLoader.setSelection(sSelection);
                cursorLoader.setProjection(projection);
                break;
            case 1:
                uri = userAccounts.CONTENT_URI();
                sSelection = " acc_type=" + Common.tosql("B") + " and state=1 ";
                sSelection = "user_id=" + Common.getUserid(getApplicationContext()) + " and " + sSelection;
                projection = userAccounts.PROJECTION();
                cursorLoader.setUri(uri);
                cursorLoader.setSelection(sSelection);
                cursorLoader.setProjection(projection);
                break;
            // Any other id gets a CursorLoader with no uri, selection or projection set.
            default:
                break;
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // Loader ids must match onCreateLoader: 0 loads cards, 1 loads bank accounts.
        int id = loader.getId();
        switch (id) {
            case 0:
                // The list is emptied even when the cursor is null. The adapter is only set when
                // at least one row was read.
                arrayList_userCards.clear();
                if (c != null) {
                    if (c.getCount() > 0) {
                        // The commission is computed once per load, so every card row carries the
                        // same card_amount and bankcommission.
                        chargesPayAmount = calculateBankCommission("cc", chargesAmount, lblPayByCardBankCommission);
                        c.moveToFirst();
                        while (!c.isAfterLast()) {
                            // A new map is created for every row; reusing one map would make every
                            // list entry point at the last row's values.
                            hashMap_userCards = new HashMap<>();
                            hashMap_userCards.put("account_id", Common.cString(c.getString(c.getColumnIndexOrThrow("id"))));
                            hashMap_userCards.put("card_name", Common.cString(c.getString(c.getColumnIndexOrThrow("card_name"))));
                            hashMap_userCards.put("card_num", Common.cString(c.getString(c.getColumnIndexOrThrow("card_num"))));
                            hashMap_userCards.put("exp_month", Common.cString(c.getString(c.getColumnIndexOrThrow("exp_month"))));
                            hashMap_userCards.put("exp_year", Common.cString(c.getString(c.getColumnIndexOrThrow("exp_year"))));
                            hashMap_userCards.put("card_amount", Common.cString(Common.stringformatAmount(chargesPayAmount)));
                            hashMap_userCards.put("cc_ref", Common.cString(c.getString(c.getColumnIndexOrThrow("cc_ref"))));
                            hashMap_userCards.put("cc_error", Common.cString(c.getString(c.getColumnIndexOrThrow("cc_error"))));
                            hashMap_userCards.put("acc_type", Common.cString(c.getString(c.getColumnIndexOrThrow("acc_type"))));
                            hashMap_userCards.put("bankcommission", Common.cString(lblPayByCardBankCommission.getText().toString()));
                            hashMap_userCards.put("selected", Common.cString(c.getString(c.getColumnIndexOrThrow("selected"))));

                            arrayList_userCards.add(hashMap_userCards);
                            c.moveToNext();
                        }
                    }
                    if (arrayList_userCards.size() > 0) {
                        UserCardsAdapter adapter = new UserCardsAdapter(this, R.layout.activity_changecard_sub, arrayList_userCards);
                        listviewCard.setAdapter(adapter);
                        PaymentUtility.setListViewHeightBasedOnItems(listviewCard);
                    }
                }
                break;
            case 1:
                arrayList_userBankAccounts.clear();
                if (c != null) {
                    if (c.getCount() > 0) {
                        chargesPayAmount = calculateBankCommission("dd", chargesAmount, lblPayByAccountBankCommission);
                        c.moveToFirst();
                        while (!c.isAfterLast()) {
                            hashMap_userCards = new HashMap<>();
                            hashMap_userCards.put("account_id", Common.cString(c.getString(c.getColumnIndexOrThrow("id"))));
                            hashMap_userCards.put("acc_name", Common.cString(c.getString(c.getColumnIndexOrThrow("acc_name"))));
                            hashMap_userCards.put("acc_no", Common.cString(c.getString(c.getColumnIndexOrThrow("acc_no"))));
                            hashMap_userCards.put("acc_bsb", Common.cString(c.getString(c.getColumnIndexOrThrow("acc_bsb"))));
                            hashMap_userCards.put("card_amount", Common.stringformatAmount(chargesPayAmount));
                            hashMap_userCards.put("cc_ref", Common.cString(c.getString(c.getColumnIndexOrThrow("cc_ref"))));
                            hashMap_userCards.put("acc_type", Common.cString(c.getString(c.getColumnIndexOrThrow("acc_type"))));
                            hashMap_userCards.put("bankcommission", Common.cString(lblPayByAccountBankCommission.getText().toString()));
                            hashMap_userCards.put("selected", Common.cString(c.getString(c.getColumnIndexOrThrow("selected"))));
                            hashMap_userCards.put("signed", Common.cString(c.getString(c.getColumnIndexOrThrow("signed"))));
                            arrayList_userBankAccounts.add(hashMap_userCards);
                            c.moveToNext();
                        }
                    }
                    if (arrayList_userBankAccounts.size() > 0) {
                        UserCardsAdapter adapter = new UserCardsAdapter(this, R.layout.activity_account_sub, arrayList_userBankAccounts);
                        listviewAccount.setAdapter(adapter);
                        PaymentUtility.setListViewHeightBasedOnItems(listviewAccount);
                    }
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private void showChangeAmountError() {

        PaymentUtility.enableObject(false, layoutButtonAmount, lblChangeAmount);
        lblChangeAmountBankCommission.setVisibility(View.VISIBLE);
        PaymentUtility.showButton(true, lblChangeAmount, imgChangeAmount, getResources().getString(R.string.pay) + " " + getResources().getString(R.string.now), getResources().getDrawable(R.drawable.icon_changeamount));
        // The commission label is reset to zero alongside the disabled change-amount button.
        lblChangeAmountBankCommission.setText(bankchargesText+" 0.0");
    }

    private void showLayoutPayCard() {
        PaymentUtility.showLayout(layoutPayByCard, layoutListCard, layoutNewCard);
        chargesPayAmount = calculateBankCommission("cc", chargesAmount, lblPayByCardBankCommission);
        PaymentUtility.showButton(true, lblPayCard, imgPay, getResources().getString(R.string.Save_card), getResources().getDrawable(R.drawable.icon_changeamount));
        PaymentUtility.hideLayout(layoutPayByAccount, layoutListAccount, layoutPayNow, layoutChangeAmount, layoutRentLedger, layoutNewAccount, layoutChangeFrequency, layoutChangeDueDate);
        PaymentUtility.enableObject(false, layoutButtonPayByCard, lblPayCard);
        // initLoader reuses loader 0 if it already exists, so repeated calls do not create a
        // second loader.
        getLoaderManager().initLoader(0, null, this);
    }

    private void setCardValue() {
    }

    private void setBankValue() {
    }

    /**
     * Reacts to sync, payment-refresh and network broadcasts by updating the sync icon, the
     * connection banner or the screen contents.
     */
    private class Receiver extends BroadcastReceiver {
        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            if (action.equals(Actions.ACTION_SYNC_START)) {
                imgSync.setVisibility(View.VISIBLE);
            } else if (action.equals(Actions.ACTION_SYNC_END)) {
                imgSync.setVisibility(View.INVISIBLE);
            } else if (action.equals(Actions.ACTION_PAYMENT_REFRERSH)) {
                // A payment refresh is ignored while the due-date panel is visible.
                if (layoutChangeDueDate.getVisibility() != View.VISIBLE) {
                    loadDetails();
                    generateLogData();
                }
            } else if (action.equals(Actions.ACTION_PAYMENT_CLOSE_REFRERSH)) {
                restartActivity();
            } else if (action.equals(Actions.ACTION_NETWORK_CONNECTION_FOUND)) {
                layoutInternetConnection.setVisibility(View.GONE);
                // Gateway params are fetched again when either gateway's config is still missing.
                if (jsonIntegrapay == null || jsonwebdosh == null) {
                    new PaymentGatewayTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
                }
            } else if (action.equals(Actions.ACTION_NETWORK_CONNECTION_NOT_FOUND)) {
                layoutInternetConnection.setVisibility(View.VISIBLE);
            }
        }
    }

}

/*
 * Loads the chosen property's lease, its pending charge and the user's saved cards and accounts
 * from the local provider into activity fields, and uses them to choose which payment sections are
 * visible and what their labels say. Each section button first opens its form and then asks for
 * confirmation through ShowCustomPayAlert, whose buttons build a request map and start a
 * PaymentNewTask. A new card first runs a chain of token tasks, each started from the previous
 * task's onPostExecute, before the backend request. Amounts shown and sent come from
 * calculateBankCommission. The screen and records are captured before an action and after its
 * result, then appended to the payment log.
 */
package tenant.ourproperty.com.ourtenant;
import android.app.DatePickerDialog;
import android.app.LoaderManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import panel.CustomSpinner;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.common.PaymentUtility;
import tenant.ourproperty.com.ourtenant.models.Property;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.Spinner;
import general.Actions;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import tenant.ourproperty.com.ourtenant.models.Ledgers;
import tenant.ourproperty.com.ourtenant.models.PaymentCharges;
import tenant.ourproperty.com.ourtenant.models.TenantLease;
import tenant.ourproperty.com.ourtenant.models.User;
import tenant.ourproperty.com.ourtenant.models.UserAccounts;
import android.os.AsyncTask;
import android.widget.DatePicker;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Locale;
import tenant.ourproperty.com.ourtenant.common.Utils;
import tenant.ourproperty.com.ourtenant.models.PaymentCommission;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;
import android.app.AlertDialog;
import android.content.Context;
import adapters.UserCardsAdapter;
import android.content.BroadcastReceiver;
import android.content.CursorLoader;
import android.content.Loader;
import android.net.Uri;
import android.os.Handler;
import android.os.Build;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.google.gson.Gson;
import android.text.Editable;
import android.text.TextWatcher;
import org.json.JSONException;
import tenant.ourproperty.com.ourtenant.provider.TenantProvider;

/**
 * Payment screen for the current property: it handles its own clicks, pull-to-refresh and cursor
 * loader callbacks, so those callbacks always come back to this instance.
 *
 * It shows the rent, due and paid-to dates and charge state of the selected property, pays or
 * changes rent by saved or new card or bank account (saved ones come from the loaders
 * REQUEST_USER_CARDS and REQUEST_USER_BANKS), changes frequency and due date after a confirmation
 * dialog, and writes a payment log with screen captures after each result. Its inner tasks run the
 * requests off the UI thread, write results into the activity's fields, and update the views in
 * onPostExecute. The pay and change-amount buttons are enabled only while their fields hold valid
 * values.
 */
public class PaymentActivityNew extends OurTenantActivity implements
        View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    public ImageView imgCancel;
    /*EditText*/
    public EditText txtChangeAmount, txtCardName, txtCvc, txtAccName, txtAccNumber, txtBsb;
    Toolbar actionBar;
    public ProgressBar progressBar;
    /**
     * Loader ids shared by onCreateLoader and onLoadFinished, which switch on them.
     * REQUEST_USER_CARDS selects rows of type C and REQUEST_USER_BANKS rows of type B, so the two
     * values must stay different.
     */
    private static final int REQUEST_USER_CARDS = 0;
    private static final int REQUEST_USER_BANKS = 1;
    /*HasMap*/
    HashMap<String, String> hashMap_userCards;
    /*ListView*/
    private ListView listviewAccount, listviewCard;
    /*ImageView*/
    public ImageView imgLeftArrow, imgSync, imgPay, imgRent, imgClose, imgProgress,
            imgChangeAmount, imgChangeAccount, imgChangeDueDate, imgChangeFrequency, imgReward;
    /*Layouts*/
    public RelativeLayout sublayoutMain, layoutMain, layoutProperty, layoutPayByCard, layoutChangeAmount, layoutRentLedger;
    public RelativeLayout subLayoutFrequency;
    public RelativeLayout layoutProgress, layoutChangeFrequency, layoutChangeDueDate;
    public RelativeLayout layoutError, layoutClose, layoutPayByAccount, layoutPayNow, layoutListCard, layoutListAccount, layoutButtonPayByCard, layoutButtonRentLedger, layoutButtonPayByAccount, layoutButtonPaynowDD;
    public RelativeLayout layoutButtonFrequency, layoutButtonAmount, layoutButtonDueDate, layoutHeader, layoutFooter, layoutOtherPayment;
    public RelativeLayout layoutNewAmount, layoutNewAccount, layoutNewCard, subLayoutChangeDueDate, layoutpaiddate;
    /*TextView*/
    public TextView sublblAccount, sublblCard, lblDishonourAmount, lblFail, lblPayByCardBankCommission, lblPayByAccountBankCommission, lblPayNowBankCommission, lblChangeAmountBankCommission, lblPaidDateTxt, lblRentDueTxt, lblLastPaidTxt;
    public TextView lblRentDue, lblPaidDate, lblLastPaid, lblBankCommission, lblDeposit, lblChangeAccount, lblPaynow, lblDrawn, lblPropertyChange;
    public TextView lblPropertyaddress, lblOtherPayment, lblChangeAmount;
    public TextView lblOverDue, lblFailMessage, lblRent, lblPaid, lblDue, lblAmount, lblPayCard, lblDate, lblYear, lblProgress, lblProgressResult;
    public TextView lblDueDatePicker, lblNextRent, lblChangeDueDateAmount, lblRequestedDueDate, lblChangeFrequency, lblSharedMessage, lblDeferr;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Button btnChangeProperty;
    private ScrollView scrollView;
    private CustomSpinner spinnerPropertyChange;
    ///panel
    private CustomSpinner spinnerDate, spinnerYear, spinnerFrequency;
    public EditTextCard txtCardNumber;
    private MyApplication myApplication;
    private RelativeLayout layoutInternetConnection;
    /**
     * Year, month and day used to open the due-date picker, set in loadDate from SELECTED_DUE or
     * from today. The month is zero-based, as Calendar returns it and as DatePickerDialog expects
     * it.
     */
    private int mYear, mMonth, mDay, mHour, mMinute;
    //Header Flag
    public boolean bool_success = false;
    private Property property;
    //Property detail
    /*Long*/
    long property_id = 0, leaseid = 0;
    /**
     * due_date comes from the lease row in yyyy-MM-dd form. A value containing 0000-00-00 makes
     * the rent-due label read Nil. rent_address is the property's first address line, shown in the
     * header.
     */
    String due_date = "", rent_address = "";
    /**
     * cc_ref:
     * Refreshed from UserAccounts before each pay-now and change-amount confirmation.
     */
    String bank_accno = "", cardnumber = "", cc_ref = "", paidtodate = "", period = "", paymentmethod = "", _chargesPaymentMethod = "", _chargesAccRef = "", info = "", lasdpaiddate = "", charge_period = "", tenant_period = "";
    /**
     * next_due, rentamount and SELECTED_DUE:
     * Dates arrive from the server as yyyy-MM-dd and are shown as dd/MM/yyyy. Fields can hold
     * either form depending on how far a task has run.
     */
    String next_due = "", rentamount = "", SELECTED_DUE = "", lease_start = "";
    /**
     * This field is static, so every instance of the activity shares this value, and it survives
     * restartActivity for as long as the process lives.
     * It is set only when a charge row exists, so with no charge row it keeps the ref of the last
     * charge loaded. It is sent as "chref" in new-card, new-account and existing-method requests.
     */
    public static String CHREF = "";
    /**
     * Maps each month label shown in lblDate to the month value sent as the card expiry. It is
     * filled in onCreate by PaymentUtility.loadMonth. A label with no entry yields null, which
     * Common.cstring handles in the validity checks.
     */
    private HashMap<String, String> mapMonth = new HashMap<>();
    /**
     * Registered in onCreate and unregistered in onDestroy. It is kept in a field so both calls
     * use the same instance.
     */
    private Receiver receiver = null;
    /*Double*/
    double rent = 0.0d, bankcommission = 0.0d, overdueamount = 0.0d, dishonourAmount = 0.0d;
    /*String */
    String chargesPayAmount = "", overduePayAmount = "", changeamount = "";
    /**
     * Payment type read from the lease row and upper-cased, with OP when the row holds nothing. It
     * selects the commission row that calculateBankCommission reads, together with the payment
     * method.
     */
    String legacy_payment_type = "OP";
    /**
     * Copied from the charge row's skip_processing column. A value above 0 replaces the frequency,
     * due-date and change-amount sections with the rent ledger, the pay-now button and
     * PAYMENT_DESCRIPTION shown in lblDeposit.
     */
    public int SKIP_PROCESSING = 0;
    public String PAYMENT_DESCRIPTION = "";
    /**
     * propertyRent is the lease rent, or the property's stored amount when the lease rent is 0.
     * chargesAmount is the charge row's amount less its stored commission: it is the base to which
     * calculateBankCommission adds fees. paymentchargesAdditionalAmount comes from the charge row
     * and is added to every commission.
     */
    double propertyRent = 0, chargesAmount = 0, paymentchargesAdditionalAmount = 0;
    /**
     * Rent of the charge part and of the tenant's own share, taken from the lease row. Which of
     * them is above 0 chooses the wording and the period of lblSharedMessage.
     */
    double charge_rent = 0, tenant_rent = 0;
    /**
     * dateFormatFrom is the server and database form. It is the source pattern for display
     * formatting and the target when picked dates are sent back. dateFormatTo is the form shown on
     * screen and typed by the picker.
     */
    String dateFormatFrom = "yyyy-MM-dd";
    String dateFormatTo = "dd/MM/yyyy";
    /**
     * This uses the dd/MM/yyyy pattern, the same as dateFormatTo. SimpleDateFormat is not
     * thread-safe, so it should only be used from the UI thread.
     *
     * This parses charge_date after it has been converted to dd/MM/yyyy, so the pattern is
     * dateFormatTo, not dateFormatFrom.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Charge date and today, both with the time cleared so that after() compares whole days.
     * loadDetails sets both, and sets both to today when charge_date does not parse.
     */
    Date dtChargeDate = null, currentDate = null;
    /*ArrayList*/
    ArrayList<HashMap<String, String>> arrayList_userCards = new ArrayList<>(), arrayList_userBankAccounts = new ArrayList<>();
    /**
     * Result flag shared by every inner task. It is written in doInBackground and read by the
     * close button: true reloads the activity, false restores the main layout.
     */
    boolean success = false;
    /* api endpoint*/
    //Integrapay || webdosh
    private String _WEBDOSH_API_ENDPOINT = "", _INTEGRAPAY_API_ENDPOINT = "", _INTEGRAPAY_BUSINESS_KEY = "";
    /* webdosh api enpoint*/
    private String _WEBDOSH_MERCHANT_ID = "", _WEBDOSH_SECRET = "", _webdoshEndpoint = "";
    /**
     * integrapayToken holds the card token from the INTEGRAPAY_API step and is sent as
     * cctoken_itp. strSwap is y or n, depending on the dialog button pressed, and is sent as both
     * selected and updatepaymethod. errorPaymentGeteway and errorWebdosh hold success or error,
     * and payNewCard uses them to decide which token chain to start.
     */
    private String integrapayToken = "", strSwap = "", errorPaymentGeteway = "", errorWebdosh = "";
    /**
     * Captures for the payment log. bitmapHeader is taken when details load, bitmapProgress from
     * the result screen, and bitmapChangeDue from the due-date section when a change is confirmed.
     */
    Bitmap bitmapHeader = null, bitmapProgress = null, bitmapChangeDue = null;
    /**
     * Gateway sections of the TenantPaymentParams response. Null means the server sent no such
     * section. The network-found broadcast fetches the params again while both are null and the
     * card form is open.
     */
    private JSONObject jsonIntegrapay = null, jsonwebdosh = null;
    //Logfile
    private String _LOG_PAYMENT_META = "", _LOG_PAYMENT_CHARGE_RECORD_BEFORE = "", _LOG_TENANT_LEASE_RECORD_BEFORE = "";
    /**
     * Before-action sections, filled by logFile and joined by bitmapProgress after the result.
     * bitmapProgress clears them afterwards, so the next action logs empty before-sections unless
     * a fresh snapshot is taken.
     */
    private String _LOG_PAYMENT_DETAIL_BEFORE = "", _LOG_USER_ACCOUNTS_RECORD_BEFORE = "", _LOG_PAYMENT_PROGRESS = "";
    /**
     * _LOG_PAYMENT_TYPE describes the chosen action and is set by the dialog handlers.
     * _LOG_CHANGE_DUE holds the due-date capture. _integraPayEndPoint keeps the base endpoint, so
     * the tokenize URL can be rebuilt from it on every attempt.
     */
    private String _LOG_PAYMENT_TYPE = "", _LOG_CHANGE_DUE = "", _integraPayEndPoint = "";
    /**
     * False until the property spinner reports its first selection, which comes from filling it.
     * Only later selections reload the screen.
     */
    private boolean bolFirstTime = false;
    /**
     * Prefix of every commission label. calculateBankCommission switches it to the dishonour
     * wording when paymentchargesAdditionalAmount is above 0. showChangeAmountError reuses
     * whichever wording was set last.
     */
    String bankchargesText = "Bank charges inc.";
    ////AsyncTask
    Map<String, String> params = new HashMap<>();
    //Android App
    String reqfrom = "and";
    /**
     * accno and card_number are the masked bank account and card numbers used in the drawn-from
     * labels. accRef is the masked account ref of the charge. Empty values hide the drawn-from
     * line when both are empty.
     */
    String accno = "", card_number = "", accRef = "";
    /**
     * Frequencies offered in the spinner, rebuilt on each loadDetails call. While it is empty, the
     * change-frequency section stays hidden.
     */
    ArrayList<String> arraylistFrequency = new ArrayList<>();
    private DatePickerDialog datePickerDialog = null;
    /**
     * Read from the property row. The value 1 makes showCardAccountLayout show the card, account
     * and rent-ledger sections after all other visibility rules have run. Any other value leaves
     * them as loadDetails set them.
     */
    private int payment_system_pending = 0;
    /**
     * The property's payment map value. Above 0 it shows the other payment methods and allows the
     * frequency and due-date sections to appear. At 0 the other-payment label reads Rent Ledger.
     */
    private int payment_map = 0;
    /**
     * invalidcard_message comes from the server's notallowed_card_message. When that is empty it
     * is built once from arrVaildCards. requestdue_date is a due date already requested: it is
     * shown under the due-date section unless it is empty or all zeros.
     */
    private String invalidcard_message = "", allowed_cards = "", requestdue_date = "";
    /**
     * Lower-cased card types the server allows. An empty list lets any card type through to the
     * new-card dialog.
     */
    private ArrayList<String> arrVaildCards = new ArrayList<>();
    /**
     * Copied from the user row and written to the consolidated log with every dialog action.
     */
    private int parent_id = 0;
    /**
     * account_id and ccRef identify a saved card or account being edited, set by editCard or
     * editAccount. The next new-card or new-account request sends them as cardid and ccref and
     * then clears them, so later requests do not repeat them.
     */
    private String account_id = "";
    private String ccRef = "";
    /**
     * Lease messages for adjustment, deferral and repayment. loadDetails joins the non-empty ones
     * into lblDeferr.
     */
    private String adjust = "", deferr = "", repay = "";

    /**
     * Binds every view field once from the layout. It must run before setClickListener and
     * loadDetails, which use these fields without null checks. It also attaches a
     * CommonTextWatcher to each input so that the pay and save buttons follow the field values,
     * and sets the offline banner from the network state at start.
     */
    private void initControls() {
        layoutMain = (RelativeLayout) findViewById(R.id.payment_layout_main);
        layoutProperty = (RelativeLayout) findViewById(R.id.payment_layout_property);
        layoutPayByCard = (RelativeLayout) findViewById(R.id.payment_layout_card);
        layoutChangeAmount = (RelativeLayout) findViewById(R.id.payment_layout_amount);
        layoutChangeFrequency = (RelativeLayout) findViewById(R.id.payment_layout_frequency);
        layoutClose = (RelativeLayout) findViewById(R.id.payment_Layoutclose);
        layoutRentLedger = (RelativeLayout) findViewById(R.id.payment_layout_rentledger);
        layoutProgress = (RelativeLayout) findViewById(R.id.payment_layout_progress);
        layoutProgress = (RelativeLayout) findViewById(R.id.payment_layout_progress);
        layoutHeader = (RelativeLayout) findViewById(R.id.payment_layout_header);
        layoutFooter = (RelativeLayout) findViewById(R.id.payment_layoutFooter);
        layoutOtherPayment = (RelativeLayout) findViewById(R.id.payment_otherpaymentLayout);
        layoutError = (RelativeLayout) findViewById(R.id.payment_layout_error);
        layoutPayByAccount = (RelativeLayout) findViewById(R.id.payment_layout_account);
        layoutPayNow = (RelativeLayout) findViewById(R.id.payment_layout_paynow_dd);
        layoutListCard = (RelativeLayout) findViewById(R.id.payment_layout_listcard);
        layoutListAccount = (RelativeLayout) findViewById(R.id.payment_layout_listAccount);
        layoutInternetConnection = (RelativeLayout) findViewById(R.id.payment_layout_internetConnection);
        sublayoutMain = (RelativeLayout) findViewById(R.id.payment_sublayout_main);
        layoutNewAmount = (RelativeLayout) findViewById(R.id.payment_sublayout_amount);
        subLayoutFrequency = (RelativeLayout) findViewById(R.id.payment_sublayout_frequency);
        layoutNewAccount = (RelativeLayout) findViewById(R.id.payment_sublayout_account);
        layoutNewCard = (RelativeLayout) findViewById(R.id.payment_sublayout_card);
        layoutButtonPayByCard = (RelativeLayout) findViewById(R.id.payment_contentlayoutpay_card);
        layoutButtonPayByAccount = (RelativeLayout) findViewById(R.id.payment_contentlayoutbtn_account);
        layoutButtonRentLedger = (RelativeLayout) findViewById(R.id.payment_contentlayoutrentledger);
        layoutButtonAmount = (RelativeLayout) findViewById(R.id.payment_contentlayoutbtn_amount);
        layoutButtonFrequency = (RelativeLayout) findViewById(R.id.payment_contentlayoutbtn_freqency);
        layoutButtonPaynowDD = (RelativeLayout) findViewById(R.id.payment_sublayout_paynow_dd);
        layoutpaiddate = (RelativeLayout) findViewById(R.id.payment_layoutdate);
        lblPropertyaddress = (TextView) findViewById(R.id.payment_lblpropertyaddress);
        lblRent = (TextView) findViewById(R.id.payment_lblRent);
        lblPaid = (TextView) findViewById(R.id.payment_lblpaid);
        lblDue = (TextView) findViewById(R.id.payment_lbldue);
        lblAmount = (TextView) findViewById(R.id.payment_lblamount);
        lblDrawn = (TextView) findViewById(R.id.payment_lbldrawn);
        lblOtherPayment = (TextView) findViewById(R.id.payment_lblotherpayment_methods);
        lblDate = (TextView) findViewById(R.id.payment_lbldate);
        lblYear = (TextView) findViewById(R.id.payment_lblyear);
        lblPropertyChange = (TextView) findViewById(R.id.proprty_lblChange);
        lblProgress = (TextView) findViewById(R.id.payment_lblprogress);
        lblDishonourAmount = (TextView) findViewById(R.id.payment_lbldishonour_amount);
        lblProgressResult = (TextView) findViewById(R.id.payment_lblProgressResult);
        lblPayCard = (TextView) findViewById(R.id.payment_lblpaycard);
        lblChangeAmount = (TextView) findViewById(R.id.payment_lblchangeamount);
        lblOverDue = (TextView) findViewById(R.id.payment_lbloverdue);
        lblFail = (TextView) findViewById(R.id.payment_lblfail);
        lblDeposit = (TextView) findViewById(R.id.payment_lblDeposit);
        lblFailMessage = (TextView) findViewById(R.id.payment_lblfailmessage);
        lblPaynow = (TextView) findViewById(R.id.payment_lblpaynow_dd);
        lblChangeAccount = (TextView) findViewById(R.id.payment_lblchangeaccount);
        lblBankCommission = (TextView) findViewById(R.id.payment_lblbankcommission);
        lblPayByCardBankCommission = (TextView) findViewById(R.id.paybycard_lblbankcommission);
        lblPayByAccountBankCommission = (TextView) findViewById(R.id.paybyacc_lblbankcommission);
        lblPayNowBankCommission = (TextView) findViewById(R.id.paynow_lblbankcommission);
        lblChangeAmountBankCommission = (TextView) findViewById(R.id.paychangeamount_lblbankcommission);
        lblLastPaid = (TextView) findViewById(R.id.payment_lbllastpaid);
        lblPaidDate = (TextView) findViewById(R.id.payment_lblpaiddate);
        lblRentDue = (TextView) findViewById(R.id.payment_lblrentdue);
        lblRentDueTxt = (TextView) findViewById(R.id.payment_lblrentduetxt);
        lblPaidDateTxt = (TextView) findViewById(R.id.payment_lblpaiddatetxt);
        lblLastPaidTxt = (TextView) findViewById(R.id.payment_lbllastpaidtxt);

        sublblCard = (TextView) findViewById(R.id.payment_sublayout_lblcard);
        sublblAccount = (TextView) findViewById(R.id.payment_sublayout_lblaccount);
        txtChangeAmount = (EditText) findViewById(R.id.payment_txtchangeamount);
        txtCardName = (EditText) findViewById(R.id.payment_txtcardname);
        txtCardNumber = (EditTextCard) findViewById(R.id.payment_txtcardnumber);
        txtCvc = (EditText) findViewById(R.id.payment_txtcardcvc);
        txtAccName = (EditText) findViewById(R.id.payment_txtaccname);
        txtAccNumber = (EditText) findViewById(R.id.payment_txtaccnumber);
        txtBsb = (EditText) findViewById(R.id.payment_txtbsb);
        spinnerPropertyChange = (CustomSpinner) findViewById(R.id.propery_ddlChange);
        // Kept invisible while idle. The change button shows it and opens its popup, and closing
        // the popup hides it again, so the button stands in for it on screen.
        spinnerPropertyChange.setVisibility(View.INVISIBLE);
        spinnerDate = (CustomSpinner) findViewById(R.id.payment_spndate);
        spinnerYear = (CustomSpinner) findViewById(R.id.payment_spnyear);
        spinnerFrequency = (CustomSpinner) findViewById(R.id.payment_spinnerfrequency);
        progressBar = (ProgressBar) findViewById(R.id.payment_progressbar);
        btnChangeProperty = (Button) findViewById(R.id.proprty_btnChange);
        imgReward = (ImageView) findViewById(R.id.payment_imgReward);
        imgChangeDueDate = (ImageView) findViewById(R.id.payment_imgchangeDueDate);
        // Common.showReWard supplies the visibility constant for the reward icon.
        imgReward.setVisibility(Common.showReWard());
        listviewCard = (ListView) findViewById(R.id.payment_listcard);
        listviewAccount = (ListView) findViewById(R.id.payment_listacc);
        imgLeftArrow = (ImageView) findViewById(R.id.payment_toolbar_imgLeftArrow);
        imgSync = (ImageView) findViewById(R.id.payment_imgsync);
        imgPay = (ImageView) findViewById(R.id.payment_payimg);
        imgRent = (ImageView) findViewById(R.id.payment_rentimg);
        imgClose = (ImageView) findViewById(R.id.payment_imgClose);
        imgProgress = (ImageView) findViewById(R.id.payment_progressimg);
        imgChangeAmount = (ImageView) findViewById(R.id.payment_changeamountimg);
        imgChangeAccount = (ImageView) findViewById(R.id.payment_changeaccountimg);
        imgCancel = (ImageView) findViewById(R.id.payment_toolbar_imgcancel);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
        lblSharedMessage = (TextView) findViewById(R.id.payment_lblSharedMessage);
        imgChangeFrequency = (ImageView) findViewById(R.id.payment_imgfrequency);
        lblChangeFrequency = (TextView) findViewById(R.id.payment_lblfrequency);
        layoutChangeDueDate = (RelativeLayout) findViewById(R.id.payment_layout_changeDueDate);
        layoutButtonDueDate = (RelativeLayout) findViewById(R.id.payment_contentlayoutbtn_changeDueDate);
        subLayoutChangeDueDate = (RelativeLayout) findViewById(R.id.payment_sublayout_changeduedate);
        lblDueDatePicker = (TextView) findViewById(R.id.payment_changeduedatelblPicker);
        lblNextRent = (TextView) findViewById(R.id.payment_changeduedatelblNextRent);
        lblChangeDueDateAmount = (TextView) findViewById(R.id.payment_changeduedatelblAmount);
        lblRequestedDueDate = (TextView) findViewById(R.id.payment_lblRequestedDueDate);
        scrollView = (ScrollView) findViewById(R.id.payment_scrollView);
        lblDeferr = (TextView) findViewById(R.id.payment_lblDeferr);

        // Each watcher keeps its own field and, on every change, switches on that field's id to
        // re-check the form the field belongs to.
        txtCardName.addTextChangedListener(new CommonTextWatcher(txtCardName));
        txtCardNumber.addTextChangedListener(new CommonTextWatcher(txtCardNumber));
        txtCvc.addTextChangedListener(new CommonTextWatcher(txtCvc));
        txtChangeAmount.addTextChangedListener(new CommonTextWatcher(txtChangeAmount));
        txtAccName.addTextChangedListener(new CommonTextWatcher(txtAccName));
        txtAccNumber.addTextChangedListener(new CommonTextWatcher(txtAccNumber));
        txtBsb.addTextChangedListener(new CommonTextWatcher(txtBsb));

        // Only the state at start is read here. Later changes arrive as network broadcasts to
        // Receiver, which toggles the same banner.
        if (myApplication.isOnline()) {
            layoutInternetConnection.setVisibility(View.GONE);
        } else {
            layoutInternetConnection.setVisibility(View.VISIBLE);
        }
        // A pull-down calls onRefresh, which triggers a sync and reloads the activity.
        swipeRefreshLayout.setOnRefreshListener(this);
    }

	/**
	 * Takes a saved card's reference. The confirmation dialog's primary button sends it as cardid
	 * in a REMOVE_CARD_API_METHOD request to TenantRemovePayAccount.
	 */
	public void removeCard(String cardRef) {
		ShowCustomPayAlert("REMOVE_CARD", cardRef);
	}

	/**
	 * Loads a saved account into the new-account fields and remembers its id and ccRef. The next
	 * NEW_ACCOUNT request then sends them as cardid and as ccref, keeping only the part of ccRef
	 * before the first slash. Setting the texts fires the watchers, which re-check the save button
	 * against the new values.
	 */
	public void editAccount(String account_id, String ccRef,
			String account_name, String account_number, String branch) {
		this.account_id = account_id;
		this.ccRef = ccRef;

		txtAccNumber.setText(account_number);
		txtAccName.setText(account_name);
		txtBsb.setText(branch);

		// Posted so the scroll runs after the new texts are laid out and the form has its final
		// height. A direct call could stop short of the bottom.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(View.FOCUS_DOWN);
			}
		});
	}

	/**
	 * Takes a saved account's reference. The dialog's primary button sends it as cardid in a
	 * REMOVE_ACCOUNT_API_METHOD request.
	 */
	public void removeAccount(String accRef) {
		ShowCustomPayAlert("REMOVE_ACCOUNT", accRef);
	}

	/**
	 * Reloads the whole screen by finishing and starting the same intent, with no animation on
	 * either side. Every field, loader and receiver is therefore rebuilt, while the static CHREF
	 * carries over. It is used after a successful action, by the cancel button, by
	 * pull-to-refresh, by later property selections and by the close-refresh broadcast.
	 */
	public void restartActivity() {
		finish();
		bolFirstTime = false;
		overridePendingTransition(0, 0);
		startActivity(getIntent());
		overridePendingTransition(0, 0);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_new);
        // isOnline comes from this object, and initControls calls it, so this must be read before
        // initControls.
        myApplication = (MyApplication) getApplicationContext();
        actionBar = (Toolbar) findViewById(R.id.payment_actionBar);
        setSupportActionBar(actionBar);
        initControls();
        setClickListener();
        // loadProperty sets property_id from the spinner, so it must run before loadDetails, which
        // queries the lease and charge by that id.
        loadProperty();
        setBankAccountMaxLength();
        Common.setColorFilter(imgRent, "#FFFFFF");
        // The month map returned here is needed by every expiry lookup in the card maps and in the
        // validity checks.
        mapMonth = PaymentUtility.loadMonth(this, spinnerDate);
        PaymentUtility.loadYear(getApplicationContext(), spinnerYear);
        loadDetails();
        PaymentUtility.initClient(getApplicationContext());
        registerReceiver();
        // A sync already running when the screen opens shows its icon at once. Later start and end
        // broadcasts toggle it.
        if (Common.IS_SYNC_PROGRESS) {
            imgSync.setVisibility(View.VISIBLE);
        }
        // Runs only when a lease was found, since loadDetails shows layoutError otherwise. The
        // snapshot then holds the state before any action.
        if (layoutError.getVisibility() == View.GONE) {
            generateLogData();
        }
    }

    /**
     * Fills the new-card form from a saved card: the name, plus the month and year spinners at the
     * positions whose ids match. A month or year not in the lists leaves that spinner unchanged.
     * The card number and CVC are not filled, so the pay button stays disabled until they are
     * typed. The id and reference are kept for NewCardMap.
     */
    public void editCard(String account_id, String cardRef, String cardName, String month, int year) {
        this.account_id = account_id;
        this.ccRef = cardRef;
        this.txtCardName.setText(cardName);
        for (int i = 0; i < PaymentUtility.arrayListMonthsId.size(); i++) {
            String monthId = PaymentUtility.arrayListMonthsId.get(i);
            if (monthId.equals(month)) {
                // setSelection fires the spinner's listener, which copies the label into lblDate
                // and re-checks the pay button.
                spinnerDate.setSelection(i);
                break;
            }
        }
        for (int i = 0; i < PaymentUtility.arrayListYear.size(); i++) {
            int yearId = PaymentUtility.arrayListYear.get(i).intValue();
            if (yearId == year) {
                spinnerYear.setSelection(i);
                break;
            }
        }

        scrollView.post(new Runnable() {
            @Override
            public void run() {

                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /******START**************** TRY SCREEN  ********************************/
    private void generateLogData() {
        if (layoutError.getVisibility() == View.GONE) {
            Bitmap temp = PaymentUtility.createBitmapFromView(sublayoutMain);
            bitmapHeader = Bitmap.createScaledBitmap(temp, 300, 600, true);
            logFile();
        }
    }

    //Create Bitmaps
    private void bitmapChangeDue() {
        // Captures the due-date section as it was confirmed, before changeDueDate replaces the
        // screen with the progress view. The written file reference is kept for bitmapProgress to
        // insert into the log.
        bitmapChangeDue = PaymentUtility.createBitmapFromViewDueDate(layoutChangeDueDate);
        _LOG_CHANGE_DUE = PaymentUtility.writeBitmapLogFile(bitmapChangeDue, "DUE_DATE");
    }
    /******END**************** TRY SCREEN  ********************************/

    private void getOtherPropertyPayment() {
        // Marks the change-property button with a badge when Ledgers reports notifications for the
        // current property. The label gets a trailing space and a RoundedBackgroundSpan over index
        // 6 to 7; for a six-character label that span covers the added space. With no
        // notifications, the label and padding are reset, so repeated calls do not stack spaces.
        int rescount = Ledgers.getInstance().getLedgerNotifyCount(getApplicationContext(), (int) property_id);
        if (rescount > 0) {
            Spannable spannable = new SpannableString(btnChangeProperty.getText() + " ");
            spannable.setSpan(new RoundedBackgroundSpan(Color.LTGRAY, Color.RED, Color.RED), 6, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            btnChangeProperty.setText(spannable);
            btnChangeProperty.setPadding(12, 0, 0, 0);
        } else {
            btnChangeProperty.setText(getResources().getString(R.string.Change));
            btnChangeProperty.setPadding(0, 0, 0, 0);
        }
    }


    /******START****************  CHANGE PROPERTY ********************************/

    private void loadProperty() {
        // Fills the property spinner through Property.loadUserProperty and takes its selected row
        // id as property_id. With an empty spinner, property_id stays 0 and loadDetails then finds
        // no lease. The change button is hidden when there is one property or none, since there is
        // nothing to switch to.
        property = Property.getInstance();
        property.loadUserProperty(this, spinnerPropertyChange);
        if (spinnerPropertyChange.getCount() > 0) {
            lblPropertyChange.setText(Common.formatPropertyAddress(spinnerPropertyChange.getSelectedItem().toString()));
        }

        if (spinnerPropertyChange.getCount() <= 1)
            btnChangeProperty.setVisibility(View.GONE);

        spinnerPropertyChange.setPopupBackgroundResource(R.color.PropertyChange_BGColor);
        if (spinnerPropertyChange.getCount() > 0) {
            property_id = spinnerPropertyChange.getSelectedItemId();
        }

    }

    /******END****************  CHANGE PROPERTY ********************************/


    /******START**************** PROCESS WEBDOSH ********************************/
    //-----------WEBDOSH----------------------------

    private Map<String, String> webdoshTemporaryTokenMap(String access_token) {
        // Builds the WEBDOSH_TEMPORARY_TOKEN body from the access token of the previous step and
        // the full card details in the form. It holds the number without dashes, the CVC, the
        // expiry month through mapMonth, the year label and the card type from EditTextCard. It is
        // built only in the chain's onPostExecute, on the UI thread.
        Map<String, String> params = new HashMap<>();
        params.put("temporary_access", access_token);
        params.put("card_number", txtCardNumber.getText().toString().trim().replace("-", ""));
        params.put("card_holder", txtCardName.getText().toString().trim());
        params.put("card_verification_code", txtCvc.getText().toString().trim());
        params.put("card_expiry_month", mapMonth.get(lblDate.getText().toString().trim()));
        params.put("card_expiry_year", lblYear.getText().toString().trim());
        params.put("payment_method", txtCardNumber.getCardType());
        return params;
    }

    private Map<String, String> webdoshAccessTokenMap() {
        // The security value is ApiEndPoint.SHA512 of the merchant id, the currency and the
        // secret, joined with no separator. For example, merchant M1 and secret S hash the string
        // M1AUDS. The secret itself is not put into the map. Both values come from
        // PaymentGatewayTask, so this must run after it has succeeded.
        Map<String, String> params = new HashMap<>();
        String merchant_id = _WEBDOSH_MERCHANT_ID; // Merchant ID
        String currency = "AUD";
        String secret_key = _WEBDOSH_SECRET; // Merchant Secret
        String data = merchant_id + currency + secret_key;
        params.put("merchant_id", merchant_id);
        params.put("currency", currency);
        params.put("security", ApiEndPoint.SHA512(data));
        return params;
    }
    //-----------WEBDOSH----------------------------

    /********callpaymentNewCard*************************************************/

    private Map<String, String> payNewCardMap(String tmptoken) {
        Map<String, String> params = new HashMap<>();
        String cardNumber = txtCardNumber.getText().toString().trim().replace("-", "");
        cardNumber = cardNumber.substring(0, 6) + "xxxxxx" + cardNumber.substring(12);
        params.put("reqfrom", reqfrom);//Android App
        params.put("cardno", cardNumber);
        params.put("cardname", txtCardName.getText().toString().trim());
        params.put("expmnt", mapMonth.get(lblDate.getText().toString().trim()));
        params.put("expyr", lblYear.getText().toString().trim());
        chargesPayAmount = calculateBankCommission("cc", chargesAmount, lblPayByCardBankCommission);
        params.put("amount", chargesPayAmount);
        params.put("chref", CHREF);
        params.put("cctoken_itp", integrapayToken);
        params.put("selected", strSwap);
        params.put("updatepaymethod", strSwap);
        //============For Webdosh============
        params.put("tmptoken_wds", tmptoken);
        params.put("acc_type", "C");//C: credit card

        //Bank commission
        String bcomiission = Common.cString(spiltbankcommission(lblPayByCardBankCommission.getText().toString().trim()));
        params.put("bankcommission", bcomiission);

        return params;

    }

    private Map<String, String> NewCardMap(String tmptoken) {
        // Builds the backend NEW_CARD_PAY_API_METHOD request once tokenizing is done. It carries
        // the masked number, name, expiry, saveonly y, the property, the charge amount with the
        // card commission, CHREF, both gateway tokens and strSwap. It also sends, then clears, the
        // edited card's account_id and ccRef.
        Map<String, String> params = new HashMap<>();
        String cardNumber = txtCardNumber.getText().toString().trim().replace("-", "");
        // Same masking as payNewCardMap; the full number goes only to the IntegraPay and Webdosh
        // token requests, not into this map.
        cardNumber = cardNumber.substring(0, 6) + "xxxxxx" + cardNumber.substring(12);
        params.put("reqfrom", reqfrom);//Android App
        params.put("cardno", cardNumber);
        params.put("cardname", txtCardName.getText().toString().trim());
        params.put("expmnt", mapMonth.get(lblDate.getText().toString().trim()));
        params.put("expyr", lblYear.getText().toString().trim());
        params.put("saveonly", "y");
        params.put("property_id", String.valueOf(property_id));
        // This recomputation refreshes chargesPayAmount and also the text of
        // lblPayByCardBankCommission, which the bankcommission entry below is read from. It must
        // therefore come before that read.
        chargesPayAmount = calculateBankCommission("cc", chargesAmount, lblPayByCardBankCommission);
        params.put("amount", chargesPayAmount);
        params.put("chref", CHREF);
        params.put("cctoken_itp", integrapayToken);
        params.put("selected", strSwap);
        params.put("updatepaymethod", strSwap);
        //============For Webdosh============
        params.put("tmptoken_wds", tmptoken);
        params.put("acc_type", "C");   //C: credit card
        //Existing card id and reference, cleared once used
        params.put("cardid", account_id);
        // Only the part before the first slash is sent: REF/C gives REF, and an empty ccRef gives
        // an empty ccref.
        String[] sttrreference = ccRef.split("/");
        String ccreference = "";
        if (sttrreference.length > 0) {
            ccreference = Common.cstring(sttrreference[0]);
        }
        params.put("ccref", ccreference);
        account_id = "";
        ccRef = "";

        //Bank commission
        String bcomiission = Common.cString(spiltbankcommission(lblPayByCardBankCommission.getText().toString().trim()));
        params.put("bankcommission", bcomiission);

        return params;
    }

    private String spiltbankcommission(String msg) {
        // Extracts the number after the dollar sign in a commission label: Bank charges inc.$6.30
        // gives 6.30. An empty label gives 0. A label without a dollar sign makes index 1 throw,
        // and the catch turns that into 0 as well.
        String bamount = "0";
        try {
            if (msg.isEmpty()) {
                return "0";
            }

            String[] sttrreference = msg.split("\\$");
            if (sttrreference.length > 0) {
                bamount = Common.cstring(sttrreference[1]).trim();
            }
        } catch (Exception e) {

        }
        return bamount;
    }
    /******END**************** PROCESS WEBDOSH ********************************/


    /******START**************** Layout Visible ********************************/
    private void errorMessageLayout(String msg) {
        // Turns the progress view into the failure result: error icon, failed title, msg as the
        // detail line, and the close button shown with its icon hidden. It then logs the result
        // screen through bitmapProgress and triggers a sync. msg is null when a task failed
        // without an exception, and the detail line is then empty.
        imgProgress.setImageDrawable(MyApplication.mResources.getDrawable(R.drawable.error));
        bool_success = false;
        PaymentUtility.showProgressbar(false, progressBar, lblProgress, lblProgressResult);
        PaymentUtility.showLayout(layoutClose);
        PaymentUtility.showImageView(true, imgProgress);
        PaymentUtility.showTextView(lblProgress);
        lblProgress.setText(MyApplication.mResources.getString(R.string.sorry_failed));
        lblProgressResult.setText(msg);
        PaymentUtility.showImageView(false, imgClose);
        bitmapProgress();
        SyncUtils.TriggerRefresh();
    }

    private void bitmapProgress() {
        // Captures the result screen at 300 by 400 and writes it to the log folder. It then
        // appends one entry to the payment log with the metadata and before-records from logFile,
        // the commission table, the before image, the action description, any due-date image and
        // this result image, separated by HTML breaks. All parts are cleared afterwards.
        Bitmap temp = PaymentUtility.createBitmapFromView(layoutProgress);
        bitmapProgress = Bitmap.createScaledBitmap(temp, 300, 400, true);
        _LOG_PAYMENT_PROGRESS = PaymentUtility.writeBitmapLogFile(bitmapProgress, "PROGRESS");
        String change_due_bitmap = _LOG_CHANGE_DUE;
        // The due-date image is wrapped in breaks only when one was captured, so other actions add
        // nothing for it.
        if (!change_due_bitmap.isEmpty())
            change_due_bitmap = "</br></br>" + _LOG_CHANGE_DUE + "</br></br>";

        String strCommission = PaymentUtility.writeLogPaymentCommission(getApplicationContext());
        //Append text data
        _LOG_PAYMENT_META = _LOG_PAYMENT_META + "</br></br>" + _LOG_PAYMENT_CHARGE_RECORD_BEFORE
                + "</br></br>" + _LOG_TENANT_LEASE_RECORD_BEFORE + "</br></br>" + _LOG_USER_ACCOUNTS_RECORD_BEFORE
                + "</br></br>" + strCommission + "</br></br>" + _LOG_PAYMENT_DETAIL_BEFORE
                + "</br></br>" + _LOG_PAYMENT_TYPE + change_due_bitmap + "</br></br>" + _LOG_PAYMENT_PROGRESS + "</br></br>";

        //Written to Applog File
        Common.appendPaymentLogFile(_LOG_PAYMENT_META);
        // appendPaymentLogFile adds the entry, then writePaymentLog is called with the application
        // context.
        Common.writePaymentLog(getApplicationContext());
        //Reset data
        _LOG_PAYMENT_META = "";
        _LOG_PAYMENT_CHARGE_RECORD_BEFORE = "";
        _LOG_TENANT_LEASE_RECORD_BEFORE = " ";
        _LOG_USER_ACCOUNTS_RECORD_BEFORE = "";
        _LOG_PAYMENT_DETAIL_BEFORE = "";
        _LOG_PAYMENT_PROGRESS = "";
        _LOG_CHANGE_DUE = "";
    }

    private void successLayoutVisible() {
        // The caller sets the title and detail texts first. This method only replaces the spinner
        // with the success icon and close button, then logs and syncs in the same way as the error
        // path.
        imgProgress.setImageDrawable(MyApplication.mResources.getDrawable(R.drawable.success));
        showSuccessLayout();
        PaymentUtility.showImageView(true, imgProgress);
        bitmapProgress();
        SyncUtils.TriggerRefresh();
    }
    /******END**************** Layout Visible ********************************/


    /******START**************** Set Input Filter ********************************/
    private void setBankAccountMaxLength() {
        // Restricts the CVC, account number and BSB fields to digits and dashes, with maximum
        // lengths of 4, 10 and 7. Seven leaves room for a BSB typed as three digits, a dash and
        // three digits.
        InputFilter NUMERIC_FILTER = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {

                for (int i = start; i < end; i++) {
                    // The whole inserted text is matched, not each character. Pasting 12a
                    // therefore rejects all three characters, while 12-34 is kept. A deletion has
                    // an empty source, skips the loop and is accepted.
                    Matcher matcher = Pattern.compile("[0-9\\-]*").matcher(String.valueOf(source));
                    // Accept only characters matched against the Pattern above
                    if (!matcher.matches()) {
                        // Return the empty string (no characters) to ignore
                        // any character not accepted!
                        return "";
                    }
                }

                // Accept all characters!
                return null;
            }
        };

        txtCvc.setFilters(new InputFilter[]{NUMERIC_FILTER, new InputFilter.LengthFilter(4)});
        txtAccNumber.setFilters(new InputFilter[]{NUMERIC_FILTER, new InputFilter.LengthFilter(10)});
        txtBsb.setFilters(new InputFilter[]{NUMERIC_FILTER, new InputFilter.LengthFilter(7)});
    }
    /******END**************** Set Input Filter ********************************/


    private void registerReceiver() {
        // Registers for the sync, payment refresh and network state actions. All of them are
        // handled by Receiver on the main thread while the activity exists.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Actions.ACTION_SYNC_START);
        filter.addAction(Actions.ACTION_SYNC_END);
        filter.addAction(Actions.ACTION_PAYMENT_REFRERSH);
        filter.addAction(Actions.ACTION_PAYMENT_CLOSE_REFRERSH);
        filter.addAction(Actions.ACTION_NETWORK_CONNECTION_FOUND);
        filter.addAction(Actions.ACTION_NETWORK_CONNECTION_NOT_FOUND);

        receiver = new Receiver();
        registerReceiver(receiver, filter);
    }

    private void setClickListener() {
        // Wires the toolbar, the property and expiry spinners, and the section buttons. The
        // section buttons and expiry labels all go to this activity's onClick, while the toolbar
        // icons and spinners use their own listeners.
        imgCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel discards any open form by reloading the screen, which also clears the
                // edited card or account ids.
                restartActivity();
            }
        });

        imgLeftArrow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The back arrow finishes the activity and then broadcasts
                // ACTION_NOTIFY_PAYMENT_METHOD, as onBackPressed does on its normal path.
                finish();
                Intent intentBroadcast = new Intent(Actions.ACTION_NOTIFY_PAYMENT_METHOD);
                sendBroadcast(intentBroadcast);
            }
        });

        imgReward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Common.openReward();
            }
        });

        btnChangeProperty.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The spinner is made visible only while its popup is open. performClick opens the
                // popup at once, so the tap on the button acts as a tap on the spinner.
                spinnerPropertyChange.setVisibility(View.VISIBLE);
                spinnerPropertyChange.performClick();
            }
        });

        lblDueDatePicker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadDate(lblDueDatePicker, next_due, SELECTED_DUE);
            }
        });

        spinnerPropertyChange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                long selectedId = spinnerPropertyChange.getSelectedItemId();
                // Column 1 of the selected cursor row holds the address shown in
                // lblPropertyChange.
                String address = ((Cursor) spinnerPropertyChange.getSelectedItem()).getString(1).toString();
                lblPropertyChange.setText(Common.formatPropertyAddress(address));
                spinnerPropertyChange.setVisibility(View.INVISIBLE);
                property_id = selectedId;
                Log.v("PROPERTY_ID===", Common.cstring(String.valueOf(property_id)));
                // The choice is stored through Common.setProperty before any restart, and
                // property_id is updated for this instance as well.
                Common.setProperty(getApplicationContext(), (int) selectedId);

                // The first selection comes from loading the spinner; later ones reload the screen
                if (!bolFirstTime) {
                    bolFirstTime = true;
                } else {
                    restartActivity();
                }
            }

            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        spinnerPropertyChange.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened(Spinner spin) {
            }

            @Override
            public void onSpinnerClosed(Spinner spin) {
                spinnerPropertyChange.setVisibility(View.INVISIBLE);
            }
        });

        spinnerDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Copies the chosen month into lblDate, which the card maps and the validity
                // checks read instead of the spinner.
                String selectedText = spinnerDate.getSelectedItem().toString();
                lblDate.setText(selectedText);

                // The pay button is enabled only when the name is non-empty and countInvalidCardNameChars gives
                // 0, the card passes isValid with 16 to 19 characters, the CVC has 3 or 4
                // characters, and month and year pass isValidMonthYear. The year listener repeats
                // these tests, so both must change together.
                if (txtCardName.getText().toString().length() > 0 && Common.countInvalidCardNameChars(txtCardName.getText().toString().trim()) == 0 &&
                        txtCardNumber.getText().toString().length() > 0 && txtCardNumber.isValid() &&
                        txtCardNumber.getText().toString().length() >= 16 && txtCardNumber.getText().toString().length() <= 19 &&
                        lblDate.getText().toString().length() > 0 && lblYear.getText().toString().length() > 0 &&
                        txtCvc.getText().toString().length() > 0 && txtCvc.getText().toString().length() >= 3 && txtCvc.getText().toString().length() <= 4
                        && PaymentUtility.isValidMonthYear(Common.cstring(mapMonth.get(lblDate.getText().toString().trim())), spinnerYear.getSelectedItem().toString())
                        ) {
                    PaymentUtility.enableObject(true, layoutButtonPayByCard, lblPayCard);
                } else {
                    PaymentUtility.enableObject(false, layoutButtonPayByCard, lblPayCard);
                }
            }

            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });


        spinnerDate.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened(Spinner spin) {

            }

            @Override
            public void onSpinnerClosed(Spinner spin) {
                // Once the popup closes, the label takes the spinner's place again, so only the
                // label shows while the form is idle. Tapping the label opens the spinner through
                // onClick.
                spinnerDate.setVisibility(View.GONE);
                lblDate.setVisibility(View.VISIBLE);
            }
        });


        spinnerYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The year listener uses selectedText for the month/year check, while the month
                // listener and the watchers read spinnerYear directly. Both give the same text
                // here.
                String selectedText = spinnerYear.getSelectedItem().toString();
                lblYear.setText(selectedText);

                if (txtCardName.getText().toString().length() > 0 && Common.countInvalidCardNameChars(txtCardName.getText().toString().trim()) == 0 &&
                        txtCardNumber.getText().toString().length() > 0 && txtCardNumber.isValid() &&
                        txtCardNumber.getText().toString().length() >= 16 && txtCardNumber.getText().toString().length() <= 19 &&
                        lblDate.getText().toString().length() > 0 && lblYear.getText().toString().length() > 0 &&
                        txtCvc.getText().toString().length() > 0 && txtCvc.getText().toString().length() >= 3 && txtCvc.getText().toString().length() <= 4
                        && PaymentUtility.isValidMonthYear(Common.cstring(mapMonth.get(lblDate.getText().toString().trim())), selectedText)

                        ) {
                    PaymentUtility.enableObject(true, layoutButtonPayByCard, lblPayCard);
                } else {
                    PaymentUtility.enableObject(false, layoutButtonPayByCard, lblPayCard);
                }
            }

            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        spinnerYear.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened(Spinner spin) {

            }

            @Override
            public void onSpinnerClosed(Spinner spin) {
                spinnerYear.setVisibility(View.GONE);
                lblYear.setVisibility(View.VISIBLE);
            }
        });


        spinnerFrequency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The placeholder item Select Frequency keeps the change-frequency button
                // disabled. Any real frequency enables it.
                if (spinnerFrequency.getSelectedItem().toString().equalsIgnoreCase("Select Frequency"))
                    PaymentUtility.enableObject(false, layoutButtonFrequency, null);
                else
                    PaymentUtility.enableObject(true, layoutButtonFrequency, null);

            }

            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });


        // Every view registered here is in the list that onClick checks before hiding sections, so
        // tapping any of them does not collapse the other forms.
        layoutButtonPayByCard.setOnClickListener(this);
        layoutButtonAmount.setOnClickListener(this);
        lblDate.setOnClickListener(this);
        lblYear.setOnClickListener(this);
        layoutButtonRentLedger.setOnClickListener(this);
        layoutClose.setOnClickListener(this);
        layoutButtonPayByAccount.setOnClickListener(this);
        layoutButtonPaynowDD.setOnClickListener(this);
        layoutButtonFrequency.setOnClickListener(this);
        layoutButtonDueDate.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate, so broadcasts stop reaching this instance once
        // it is destroyed.
        unregisterReceiver(receiver);
    }

     /**
      * Reads the lease row for property_id into the rent, date, period and message fields, then
      * the charge row for that lease and property, and decides every section's visibility and
      * label. With no lease, only the error layout shows. With a lease but no charge row, only the
      * method and ledger sections show and the amount lines are hidden. With a charge row, its
      * status chooses the drawn-from wording and the failure texts.
      */
     private void loadDetails(){
          getOtherPropertyPayment();
         PaymentUtility.hideTextView(lblSharedMessage);
         // Columns are read with getColumnIndexOrThrow, so a renamed or missing column throws
         // instead of reading the wrong value.
         Cursor objResult = TenantLease.getInstance().getTenantLease(getApplicationContext(), property_id);
         boolean has_lease = false;
         String charge_date = "";
         if(objResult!=null && objResult.getCount()>0){
             has_lease = true;
             objResult.moveToFirst();
             // amount_due becomes overdueamount. From 1.00 upward it switches the screen to
             // pay-now and change-amount, and above 0 it shows the rent-owing line and the arrears
             // wording.
             overdueamount = Common.cdouble(objResult.getDouble(objResult.getColumnIndexOrThrow("amount_due")));
             due_date = Common.cstring(objResult.getString(objResult.getColumnIndexOrThrow("due_date")));
             rent = Common.cdouble(objResult.getDouble(objResult.getColumnIndexOrThrow("rent")));
             paidtodate = Common.cstring(objResult.getString(objResult.getColumnIndexOrThrow("paidto_date")));
             lasdpaiddate = Common.cstring(objResult.getString(objResult.getColumnIndexOrThrow("last_paid")));
             leaseid = Common.cint(objResult.getInt(objResult.getColumnIndexOrThrow("id")));
             period = Common.cstring(objResult.getString(objResult.getColumnIndexOrThrow("period")));
             charge_rent = Common.cdouble(objResult.getDouble(objResult.getColumnIndexOrThrow("charge_rent")));
             charge_period = Common.cstring(objResult.getString(objResult.getColumnIndexOrThrow("charge_period")));
             tenant_rent = Common.cdouble(objResult.getDouble(objResult.getColumnIndexOrThrow("tenant_rent")));
             tenant_period = Common.cstring(objResult.getString(objResult.getColumnIndexOrThrow("tenant_period")));
             legacy_payment_type = Common.cstring(objResult.getString(objResult.getColumnIndexOrThrow("payment_type"))).toUpperCase();
             requestdue_date = Common.cstring(objResult.getString(objResult.getColumnIndexOrThrow("requestdue_date")));
             lease_start = Common.cstring(objResult.getString(objResult.getColumnIndexOrThrow("lease_start")));

             if(legacy_payment_type.equals("")){
                 legacy_payment_type = "OP";
             }
             adjust = Common.cstring(objResult.getString(objResult.getColumnIndexOrThrow("adjust")));
             deferr = Common.cstring(objResult.getString(objResult.getColumnIndexOrThrow("deferr")));
             repay = Common.cstring(objResult.getString(objResult.getColumnIndexOrThrow("repay")));
         }
         // The cursor is closed on both paths, and the charge query below reuses the variable for
         // a new cursor.
         if(objResult!=null) objResult.close();
         if(has_lease){
             //Show the payment layouts
             PaymentUtility.showLayout(layoutPayByCard, layoutChangeAmount, layoutRentLedger, layoutOtherPayment, layoutHeader, layoutChangeFrequency);
             //Hide the error layout
             PaymentUtility.hideLayout(layoutError);
             PaymentUtility.showPaymentlbl(true,lblAmount, lblDrawn);
             PaymentUtility.hideTextView(lblFail);
             PaymentUtility.hideTextView(lblFailMessage);
             PaymentUtility.showTextView(lblSharedMessage);
             PaymentUtility.hideTextView(lblDeposit);
             lblDrawn.setTextColor(getResources().getColor(R.color.colorGray));
             lblBankCommission.setVisibility(View.GONE);
             lblDeferr.setVisibility(View.GONE);
             String effortLessPayMessage = "";

             // Joins the non-empty adjust, deferr and repay texts in that order, with newlines
             // between them. With adjust A and repay R, the label shows A and then R on the next
             // line. With all three empty, it stays hidden.
             if(!adjust.isEmpty()){
                 effortLessPayMessage = adjust;
             }
             if(!deferr.isEmpty()){
                 if(effortLessPayMessage.isEmpty()){
                     effortLessPayMessage = deferr;
                 }
                 else{
                     effortLessPayMessage = effortLessPayMessage+"\n"+deferr;
                 }
             }

             if(!repay.isEmpty()){
                 if(effortLessPayMessage.isEmpty()){
                     effortLessPayMessage = repay;
                 }
                 else{
                     effortLessPayMessage = effortLessPayMessage+"\n"+repay;
                 }
             }

             if(!effortLessPayMessage.isEmpty()){
                 lblDeferr.setVisibility(View.VISIBLE);
                 lblDeferr.setText(effortLessPayMessage);
             }

             // Falls back to the property's period, and then to Weekly when that is empty as well.
             if(period.isEmpty()){
                 period = Common.cstring(property.getPropertyPeroid(getApplicationContext(),property_id));
             }
             if(period.isEmpty()){
                 period = "Weekly";
             }
             // A requested due date is shown only when it holds a real date. Empty values and
             // values containing 0000-00-00 hide the line.
             if(requestdue_date.isEmpty() || requestdue_date.contains("0000-00-00")){
                 lblRequestedDueDate.setVisibility(View.GONE);
             }
             else{
                 lblRequestedDueDate.setVisibility(View.VISIBLE);
                 lblRequestedDueDate.setText("Requested Next due is "+Common.formatDate(requestdue_date, dateFormatFrom, dateFormatTo));
             }

             // The spinner is loaded from the raw period strings. The getPeriod conversions below
             // run afterwards and only change the text used in the labels.
             arraylistFrequency.clear();
             arraylistFrequency.addAll(PaymentUtility.loadFrequency(getApplicationContext(),period,tenant_period,charge_period,tenant_rent,charge_rent,spinnerFrequency));

             period = PaymentUtility.getPeriod(period);
             charge_period = PaymentUtility.getPeriod(charge_period);
             tenant_period = PaymentUtility.getPeriod(tenant_period);

             // The wording depends on which rents are above 0. With both, the tenant share is
             // shown as Your Payments $ amount/tenant_period. With the tenant rent only, it reads
             // Payments of. With the charge rent only, charge_rent and charge_period are used.
             // With neither, the message is hidden.
             if(charge_rent > 0 && tenant_rent > 0){
                 String strAmount = Common.cstring(String.valueOf(Common.formatAmount(tenant_rent)));
                 lblSharedMessage.setText("Your Payments $ " + strAmount + "/" + tenant_period);
             }else if(tenant_rent > 0){
                 String strAmount = Common.cstring(String.valueOf(Common.formatAmount(tenant_rent)));
                 lblSharedMessage.setText("Payments of $ " + strAmount + "/" + tenant_period);
             }else if(charge_rent > 0){
                 String strAmount = Common.cstring(String.valueOf(Common.formatAmount(charge_rent)));
                 lblSharedMessage.setText("Your Payments $ " + strAmount + "/" + charge_period);
             }else{
                 PaymentUtility.hideTextView(lblSharedMessage);
             }

             boolean is_pending = false;
             int charge_status_number = 0;
             // is_pending only records whether a charge row exists. All the amount, date and
             // status display below depends on it.
             objResult = PaymentCharges.getInstance().getPaymentChargeDetails(getApplicationContext(), leaseid,property_id);
             if(objResult!=null && objResult.getCount()>0){
                 is_pending = true;
                 objResult.moveToFirst();
                 _chargesPaymentMethod = Common.cstring(objResult.getString(objResult.getColumnIndexOrThrow("payment_mode"))).toLowerCase();
                 _chargesAccRef = Common.cstring(objResult.getString(objResult.getColumnIndexOrThrow("acc_ref")));
                 bankcommission = Common.cdouble(objResult.getDouble(objResult.getColumnIndexOrThrow("bankcommission")));
                 // The stored amount includes the commission, so that is subtracted to get the
                 // base. An amount of 406.30 with bankcommission 6.30 gives chargesAmount 400.
                 // calculateBankCommission later adds the current commission back for display and
                 // for requests.
                 chargesAmount = Common.cdouble(Common.cdouble(objResult.getDouble(objResult.getColumnIndexOrThrow("amount")))-bankcommission);
                 paymentchargesAdditionalAmount = Common.cdouble(objResult.getDouble(objResult.getColumnIndexOrThrow("additional_amount")));
                 dishonourAmount = Common.cdouble(objResult.getDouble(objResult.getColumnIndexOrThrow("dishonour_amount")));
                 CHREF = Common.cstring(objResult.getString(objResult.getColumnIndexOrThrow("ref")));
                 charge_status_number = Common.cint(objResult.getInt(objResult.getColumnIndexOrThrow("status")));
                 info = Common.cstring(objResult.getString(objResult.getColumnIndexOrThrow("info")));
                 SKIP_PROCESSING = Common.cint(objResult.getInt(objResult.getColumnIndexOrThrow("skip_processing")));
                 PAYMENT_DESCRIPTION = Common.cstring(objResult.getString(objResult.getColumnIndexOrThrow("description")));
                 // charge_date is converted to dd/MM/yyyy here because simpleDateFormat parses
                 // that form below. With no charge row it stays empty.
                 charge_date = Common.formatDate(Common.cstring(objResult.getString(objResult.getColumnIndexOrThrow("charge_date"))),dateFormatFrom,dateFormatTo);

                 // An empty failure reason is shown as unknown error, so the reason lines never
                 // end in a bare colon.
                 if(info.isEmpty()){
                     info = "unknown error";
                 }
             }
             if(objResult!=null) objResult.close();
             rent_address = property.getPropertyAdddress1(getApplicationContext(), (int) property_id);
             propertyRent = rent;
             // A lease rent of 0 falls back to the property's stored amount for the rent label.
             if(propertyRent == 0){
                 propertyRent = Common.cdouble(property.getPropertyamount(getApplicationContext(),property_id));
             }

             lblPropertyaddress.setText(rent_address);
             lblRent.setText("$ " + Common.cstring(String.valueOf(Common.formatAmount(propertyRent))) + "/" + period);
             String strPayForPeriod = "";
             String formatted_due_date = Common.formatDate(due_date, dateFormatFrom, dateFormatTo);
             // dueDate is the result of Common.compareDates between the formatted due date and
             // tomorrow's date. It gates the frequency and due-date sections below.
             // strPayForPeriod is getDateDay of the same formatted date on either result.
             boolean dueDate = Common.compareDates(formatted_due_date,Common.getNextDate("dd/MM/yyyy",1),true);
             if(dueDate){
                 strPayForPeriod = PaymentUtility.getDateDay(getApplicationContext(),formatted_due_date);
             }else{
                 strPayForPeriod = PaymentUtility.getDateDay(getApplicationContext(),formatted_due_date);
             }
             // Day label for the charge date, used in the drawn-from lines. strPayForPeriod is
             // also compared with the localised today string to choose the failed-today wording.
             String strChargeDate = PaymentUtility.getDateDay(getApplicationContext(),charge_date);
             // A charge_date that does not parse counts as today.
             try {
                 // Parsing with simpleDateFormat needs the dd/MM/yyyy form produced above. Any
                 // parse failure sets both dates to today, so after() is false and the past-tense
                 // wording is used.
                 dtChargeDate = simpleDateFormat.parse(charge_date);
                 dtChargeDate = PaymentUtility.getZeroTimeDate(dtChargeDate);
                 currentDate = PaymentUtility.getZeroTimeDate(new Date());
             }catch (Exception ignore){ dtChargeDate = currentDate = PaymentUtility.getZeroTimeDate(new Date()); }

             PaymentUtility.hideLayout(layoutPayNow, layoutChangeAmount);
             PaymentUtility.showLayout(layoutPayByCard, layoutPayByAccount);

             PaymentUtility.hideTextView(lblDishonourAmount);

             //Get Card Number and Account Number
             UserAccounts objUserAccouts = UserAccounts.getInstance();
             // Details of the user's card (type C) and bank account (type B). They are masked
             // below for the drawn-from labels and used to decide whether pay-now may be offered.
             cardnumber = Common.cstring(objUserAccouts.getUserAccountDetails(getApplicationContext(), Common.getUserid(getApplicationContext()), "C"));
             bank_accno = Common.cstring(objUserAccouts.getUserAccountDetails(getApplicationContext(), Common.getUserid(getApplicationContext()), "B"));

             card_number = PaymentUtility.getMaskedCardNumber(cardnumber);
             accno = PaymentUtility.getMaskedBankAccount(bank_accno);
             accRef = PaymentUtility.getMaskedChargeRef(_chargesAccRef);
             // Sets the card and account button titles from the account types the user holds,
             // before their layouts are shown.
             setButtonTitle();

             // Every optional section is hidden first and then shown again by the rules below, so
             // sections shown by an earlier call do not stay visible after a reload.
             PaymentUtility.hideLayout(layoutPayByCard, layoutListCard, layoutListAccount, layoutChangeAmount,layoutPayNow, layoutPayByAccount, layoutpaiddate,layoutChangeFrequency,layoutChangeDueDate);
             payment_map = Common.cint(property.getPropertyPaymentMap(getApplicationContext(),property_id));

             // With a payment map, the card and account sections show and the label reads other
             // payment methods. Without one, only the ledger link is offered.
             if (payment_map>0) {
                 PaymentUtility.showLayout(layoutOtherPayment, layoutPayByCard, layoutPayByAccount);
                 lblOtherPayment.setText(getResources().getString(R.string.otherpayment_methods));
             } else {
                 PaymentUtility.showLayout(layoutOtherPayment);
                 lblOtherPayment.setText(getResources().getString(R.string.Rent_Ledger));
             }

             // The change-frequency section needs frequencies to offer, a payment map, dueDate
             // true, and a lease that is not fresh, that is, one whose paid-to date is not before
             // lease_start.
             if(arraylistFrequency.size() > 0)
                 if(payment_map>0 && dueDate)
                    if(!IsFreshLease(paidtodate,lease_start))
                        PaymentUtility.showLayout(layoutChangeFrequency);

            // Read here and applied last, through showCardAccountLayout, so that it can re-show
            // the method sections hidden by the rules in between.
            payment_system_pending = Common.cint(property.getPropertyPaymentSystemPending(getApplicationContext(),property_id));
             if(is_pending){
                 // The change-due-date section needs a charge row as well as a payment map,
                 // dueDate true and a lease that is not fresh.
                 if(payment_map>0 && dueDate)
                     if(!IsFreshLease(paidtodate,lease_start))
                         PaymentUtility.showLayout(layoutChangeDueDate);


                 PaymentUtility.showLayout( layoutpaiddate);
                 lblRentDue.setText(strPayForPeriod);
                 lblPaidDate.setText(Common.formatDate(paidtodate, dateFormatFrom, dateFormatTo));
                 lblLastPaid.setText(Common.formatDate(lasdpaiddate, dateFormatFrom, dateFormatTo));
                 // A zero due date shows Nil. lblDue and lblPaid are hidden on both paths, and the
                 // dates appear in the paid-date layout instead.
                 if(due_date.contains("0000-00-00")){

                     lblDue.setVisibility(View.GONE);
                     lblPaid.setVisibility(View.GONE);
                     lblRentDue.setText("Nil");
                 }else{

                     lblDue.setVisibility(View.GONE);
                     lblPaid.setVisibility(View.GONE);
                 }
                 if(lasdpaiddate.contains("0000-00-00")){
                     lblLastPaid.setText("Nil");
                 }
                 if(paidtodate.contains("0000-00-00")){
                     lblPaidDate.setText("Nil");
                 }
                 // Any amount owing above 0 shows the rent-owing line with that amount. At 0 the
                 // line is hidden.
                 if(overdueamount >0.00){
                     lblOverDue.setText(getResources().getString(R.string.Rent_owing)+ " $ " + Common.stringformatAmount(String.valueOf(overdueamount)));
                     PaymentUtility.showTextView(lblOverDue);
                 }else{
                     PaymentUtility.hideTextView(lblOverDue);
                 }
                 if (paidtodate.isEmpty()) {
                     lblPaid.setVisibility(View.GONE);
                 } else {
                     lblPaid.setText(getResources().getString(R.string.currently_paid_to)+" " + Common.formatDate(paidtodate, dateFormatFrom, dateFormatTo));
                 }

                 // The user's payment method is lower-cased: dd pairs with the bank account and cc
                 // with the card in every label and pay decision below.
                 User objUser = User.getInstance();
                 objUser.load(getApplicationContext(), Common.getUserid(getApplicationContext()));
                 paymentmethod = Common.cstring(String.valueOf(objUser.payment_method)).toLowerCase();
                 parent_id = Common.cint(objUser.parent_id);

                 // The charge base plus the commission for the user's method, shown as the amount.
                 // It also sets lblBankCommission, which may then show the commission part.
                 chargesPayAmount = calculateBankCommission(paymentmethod,chargesAmount,lblBankCommission);
                 lblAmount.setText("$ " + Common.stringformatAmount(chargesPayAmount));

                 // With neither a saved account nor a saved card, the drawn-from line is hidden
                 // but keeps its space in the layout.
                 if(accno.isEmpty() && card_number.isEmpty())
                     lblDrawn.setVisibility(View.INVISIBLE);

                 // From 1.00 owing, frequency and due-date changes are hidden. When the user has a
                 // saved card or account and pays by dd or cc, change-amount and pay-now are
                 // shown. The pay-now label then offers the overdue amount plus commission, for
                 // example Pay $ 406.30 now for 400 owing with a 6.30 commission.
                 if (overdueamount >= 1.00) {

                     PaymentUtility.hideLayout(layoutChangeFrequency, layoutChangeDueDate);

                     if(!card_number.isEmpty() || !accno.isEmpty())
                         if(paymentmethod.equals("dd") || paymentmethod.equals("cc"))
                             PaymentUtility.showLayout(layoutChangeAmount, layoutPayNow);

                     overduePayAmount = calculateBankCommission(paymentmethod,overdueamount,lblPayNowBankCommission);
                     lblPaynow.setText(getResources().getString(R.string.pay)+" $ " + Common.stringformatAmount(overduePayAmount)+" "+getResources().getString(R.string.now));
                 } else {
                     // Below 1.00 owing, pay-now offers the charge amount plus commission. This
                     // also overwrites chargesPayAmount, which getAmount returns when nothing is
                     // owing.
                     chargesPayAmount = calculateBankCommission(paymentmethod,chargesAmount,lblPayNowBankCommission);
                     lblPaynow.setText(getResources().getString(R.string.pay)+" $ " + Common.stringformatAmount(chargesPayAmount)+" "+getResources().getString(R.string.now));
                 }

                  // Status branches are tested in order. A FAILED or ERROR charge that has a
                  // dishonour amount takes the failure branch, which then shows the dishonoured
                  // amount too. Other statuses reach the dishonour branch through the amount
                  // alone. A queued charge hides every way to pay, leaving the ledger link.
                  if(PaymentUtility.CHARGE_STATUS.QUEUE.getValue() == charge_status_number){
                     if (paymentmethod.equals("dd")) {
                         lblDrawn.setText(getResources().getString(R.string.is_currently_being_drawn_from_account_ending) + " " + accno);
                     } else if (paymentmethod.equals("cc")) {
                         lblDrawn.setText(getResources().getString(R.string.is_currently_being_drawn_from_card_ending) + " " + card_number);
                     }

                     PaymentUtility.hideLayout(layoutPayNow, layoutPayByCard, layoutListCard, layoutPayByAccount,layoutListAccount,layoutChangeAmount);
                     lblOtherPayment.setText(getResources().getString(R.string.Rent_Ledger));
                 }
                 else if(PaymentUtility.CHARGE_STATUS.FAILED.getValue() == charge_status_number || PaymentUtility.CHARGE_STATUS.ERROR.getValue() == charge_status_number){
                     // A failed charge shows the failure line and its reason in red. The wording
                     // is chosen by comparing the charge date with today.
                     lblDue.setVisibility(View.GONE);
                     PaymentUtility.showTextView(lblFail);
                     PaymentUtility.showTextView(lblFailMessage);
                     lblDrawn.setTextColor(getResources().getColor(R.color.colorRed));
                     if (paymentmethod.equals("dd")) {
                         lblDrawn.setText(getResources().getString(R.string.drawn_from_account_ending)+" "+accno+" "+getResources().getString(R.string.on)+" "+strChargeDate);
                     } else if (paymentmethod.equals("cc")) {
                         lblDrawn.setText(getResources().getString(R.string.drawn_from_card_ending)+" "+card_number+" "+getResources().getString(R.string.on)+" "+strChargeDate);
                     }

                     // A failed charge whose charge date is still after today gets the
                     // will-be-drawn wording, and its reason is labelled as the previous failure
                     // reason.
                     if(dtChargeDate.after(currentDate)){
                         if (paymentmethod.equals("dd")) {
                             lblDrawn.setText(getResources().getString(R.string.will_be_drawn_from_account_ending) + " " + accno+" "+getResources().getString(R.string.on)+" "+strChargeDate);
                         } else if (paymentmethod.equals("cc")) {
                             lblDrawn.setText(getResources().getString(R.string.will_be_drawn_from_card_ending) + " " + card_number+" "+getResources().getString(R.string.on)+" "+strChargeDate);
                         }
                         PaymentUtility.hideTextView(lblFail);
                         lblFailMessage.setText(getResources().getString(R.string.Previous_payment_failure_reason) + " :" + info);

                     }
                     else if(strPayForPeriod.equals(getResources().getString(R.string.today))){
                         // A charge failing on the day the due label reads today gets the
                         // failed-today wording. Older failures hide the failure line and keep
                         // only the reason.
                         lblFail.setText(getResources().getString(R.string.failed_today));
                         lblFailMessage.setText(getResources().getString(R.string.failed)+" "+getResources().getString(R.string.Reason)+" : " + info);
                     }
                     else {
                         PaymentUtility.hideTextView(lblFail);
                         lblDue.setVisibility(View.GONE);
                         lblFailMessage.setText(getResources().getString(R.string.failed)+" "+getResources().getString(R.string.Reason)+" : " + info);
                     }
                     // With an amount owing, displayOverDueamount replaces the failure line's
                     // wording with partially paid, not fully paid or in arrears, and shows it.
                     displayOverDueamount();



                     // The dishonoured amount is printed with String.valueOf, not through the
                     // currency formatter, so 12.5 shows as 12.5.
                     if(dishonourAmount >0.00 ){
                         PaymentUtility.showTextView(lblDishonourAmount);
                         lblDishonourAmount.setText(getResources().getString(R.string.Dishonoured_payment)+" $ "+String.valueOf(dishonourAmount));
                     }
                 }
                  else if(PaymentUtility.CHARGE_STATUS.DISHONOUR.getValue() == charge_status_number || dishonourAmount >0.00 ){
                     //Show Dishonoured Rent Amount
                     PaymentUtility.showTextView(lblFail);
                     // A dishonoured charge uses the will-be-drawn wording when its date is still
                     // ahead, and the currently-being-drawn wording otherwise.
                     lblFail.setText(getResources().getString(R.string.was_dishonoured));
                     PaymentUtility.showTextView(lblDishonourAmount);
                     lblDishonourAmount.setText(getResources().getString(R.string.Dishonoured_payment)+" $ "+String.valueOf(dishonourAmount));

                     lblDue.setVisibility(View.GONE);
                     if(dtChargeDate.after(currentDate)){
                         if (paymentmethod.equals("dd")) {
                             lblDrawn.setText(getResources().getString(R.string.will_be_drawn_from_account_ending) + " " + accno+" "+getResources().getString(R.string.on)+" "+strChargeDate);
                         } else if (paymentmethod.equals("cc")) {
                             lblDrawn.setText(getResources().getString(R.string.will_be_drawn_from_card_ending) + " " + card_number+" "+getResources().getString(R.string.on)+" "+strChargeDate);
                         }
                     }
                     else if (paymentmethod.equals("dd")) {
                         lblDrawn.setText(getResources().getString(R.string.is_currently_being_drawn_from_account_ending) + " " + accno);
                     } else if (paymentmethod.equals("cc")) {
                         lblDrawn.setText(getResources().getString(R.string.is_currently_being_drawn_from_card_ending) + " " + card_number);
                     }

                     displayOverDueamount();

                 }
                 else if(PaymentUtility.CHARGE_STATUS.PENDING.getValue() == charge_status_number){

                     // A pending charge always shows the future wording with its charge date.
                     if (paymentmethod.equals("dd")) {
                         lblDrawn.setText(getResources().getString(R.string.will_be_drawn_from_account_ending) + " " + accno+" "+getResources().getString(R.string.on)+" "+strChargeDate);
                     } else if (paymentmethod.equals("cc")) {
                         lblDrawn.setText(getResources().getString(R.string.will_be_drawn_from_card_ending) + " " + card_number+" "+getResources().getString(R.string.on)+" "+strChargeDate);
                     }

                     displayOverDueamount();
                 }
                 // Skipped processing overrides the rules above. The change sections and paid-date
                 // layout are hidden, the ledger is shown, pay-now is offered when a dd or cc
                 // method with a saved card or account exists, and the charge description is
                 // shown.
                 if(SKIP_PROCESSING > 0){
                     PaymentUtility.hideLayout(layoutChangeFrequency,layoutChangeDueDate, layoutChangeAmount,layoutpaiddate);
                     PaymentUtility.showLayout(layoutRentLedger);
                     if(!card_number.isEmpty() || !accno.isEmpty())
                         if(paymentmethod.equals("dd") || paymentmethod.equals("cc"))
                             PaymentUtility.showLayout(layoutPayNow);
                     lblDeposit.setText(PAYMENT_DESCRIPTION);
                     lblDeposit.setVisibility(View.VISIBLE);
                 }

             }else{
                 // Without a charge row, only the method sections and, when its conditions hold,
                 // change-frequency are offered. The amount, due and overdue lines are hidden.
                 PaymentUtility.hideLayout(layoutPayByCard, layoutListCard, layoutListAccount, layoutChangeAmount,layoutPayNow, layoutPayByAccount,layoutChangeFrequency);
                 if (payment_map > 0) {
                     PaymentUtility.showLayout(layoutOtherPayment, layoutPayByCard, layoutPayByAccount);
                     lblOtherPayment.setText(getResources().getString(R.string.otherpayment_methods));
                 } else {
                     PaymentUtility.showLayout(layoutOtherPayment);
                     lblOtherPayment.setText(getResources().getString(R.string.Rent_Ledger));
                 }

                 // Same frequency rule as above, tested in one condition here.
                 if(arraylistFrequency.size() > 0 && payment_map>0 && dueDate)
                     if(!IsFreshLease(paidtodate,lease_start))
                        PaymentUtility.showLayout(layoutChangeFrequency);


                 PaymentUtility.hideTextView(lblDue);
                 lblPaid.setVisibility(View.INVISIBLE);
                 lblOverDue.setVisibility(View.INVISIBLE);
                 PaymentUtility.showPaymentlbl(false,lblAmount, lblDrawn);
             }

             // Runs after every other rule, so a value of 1 shows the method and ledger sections
             // even when a rule above had hidden them.
             showCardAccountLayout(payment_system_pending);
         }else{
             // Without a lease row, everything except the error layout is hidden, and onCreate
             // skips the log snapshot.
             PaymentUtility.hideLayout(layoutPayByCard, layoutListCard, layoutListAccount, layoutChangeAmount, layoutRentLedger,layoutOtherPayment, layoutHeader, layoutPayNow, layoutPayByAccount ,layoutpaiddate,layoutChangeFrequency,layoutChangeDueDate);
             PaymentUtility.showLayout(layoutError);
         }
    }

    /**
     * True only when both strings parse as yyyy-MM-dd and the first is strictly before the second.
     * A string that does not parse, including an empty one, gives false.
     */
    private boolean IsFreshLease(String date_String1, String date_String2) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date1 = null;
        Date date2 = null;
        boolean validate = false;

        try {
            date1 = dateFormat.parse(date_String1);
            date2 = dateFormat.parse(date_String2);
            if (date1.before(date2))
                validate = true;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return validate;
    }


    /**
     * Only value 1 has an effect. Any other value keeps the visibility that loadDetails had
     * already set.
     */
    private void showCardAccountLayout(int layoutType) {

        switch (layoutType) {
            case 1:
                PaymentUtility.showLayout(layoutOtherPayment, layoutPayByCard, layoutPayByAccount, layoutRentLedger);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the due-date picker at SELECTED_DUE, or at today when nothing has been chosen yet,
     * with NEXT_DUE in dd/MM/yyyy as the earliest date allowed. A chosen date is written to tv and
     * sent as SELECTED_DUE to TenantNextRentDueTask, whose result then replaces the label.
     */
    private void loadDate(final TextView tv, final String NEXT_DUE, final String SELECTED_DUE) {
        final Calendar c;

        if (!SELECTED_DUE.isEmpty()) {
            c = calcuateDays(SELECTED_DUE);
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);
        } else {
            // Changes the process-wide default locale to the app's configured one before
            // Calendar.getInstance reads it.
            Locale.setDefault(getResources().getConfiguration().locale); //force the default locale
            c = Calendar.getInstance();
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);
        }

        datePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {

                        // monthOfYear is zero-based, so one is added. Day 5 in month index 2 is
                        // written as 05/03 followed by the year.
                        String day = Common.prefixZeros(String.valueOf(dayOfMonth), 2);
                        String month = Common.prefixZeros(String.valueOf(monthOfYear + 1), 2);

                        tv.setText(day + "/" + month + "/" + year);
                        // If is online , connect to API
                        if (myApplication.isOnline() == true) {
                            // call services  process
                            showProgress();
                            // The request goes out only when online; otherwise just the offline
                            // toast shows and the label keeps the picked date.
                            new TenantNextRentDueTask("SELECTED_DUE", lblDueDatePicker.getText().toString().trim()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);

                        } else {
                            showToast();
                        }

                        // Runs at once with the NEXT_DUE captured when the picker opened, not with
                        // the value the task will return.
                        enableChangeDueDateButton(NEXT_DUE);
                    }
                }, mYear, mMonth, mDay);
        if (!NEXT_DUE.isEmpty()) {
            Calendar _calendar = calcuateDays(NEXT_DUE);
            // NEXT_DUE must be dd/MM/yyyy here, which TenantNextRentDueTask's onPostExecute
            // ensures before the picker can be opened.
            datePickerDialog.getDatePicker().setMinDate(_calendar.getTimeInMillis());
        }
        // The dialog is its own click listener, so OK still delivers onDateSet and Cancel only
        // closes the dialog.
        datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE,
                getString(R.string.Cancel), datePickerDialog);
        datePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE,
                getString(R.string.OK), datePickerDialog);
        datePickerDialog.show();
    }

    private void enableChangeDueDateButton(String NEXT_DUE) {
        // The button is enabled when Common.compareDates of the picked date against NEXT_DUE with
        // the flag true holds, and disabled otherwise.
        if (Common.compareDates(lblDueDatePicker.getText().toString().trim(), NEXT_DUE, true)) {
            PaymentUtility.enableObject(true, layoutButtonDueDate, null);
        } else {
            PaymentUtility.enableObject(false, layoutButtonDueDate, null);
        }
    }

    /**
     * Parses a dd/MM/yyyy string into a Calendar. A string that does not parse leaves the calendar
     * at the current time, so the picker then opens at today.
     */
    private Calendar calcuateDays(String defaultDate) {
        Calendar calendar;
        calendar = Calendar.getInstance();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            try {

                Date inputDate = sdf.parse(defaultDate);
                calendar.setTime(inputDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            int days = 0;
            calendar.add(Calendar.DATE, days);

        } catch (Exception e) {
        }
        return calendar;
    }

    /**
     * Labels the card and account buttons Manage or Add, depending on whether the user holds any
     * account of type C or B, and names the save button in each form to match.
     */
    private void setButtonTitle() {

        HashMap<String, Integer> USER_ACCOUNT_TYPES = UserAccounts.getInstance().getUserAccountTypes(getApplicationContext(), Common.getUserid(getApplicationContext()));

        if (USER_ACCOUNT_TYPES.containsKey("C")) {

            PaymentUtility.showButton(true, this.lblPayCard, this.imgPay, this.getResources().getString(R.string.Manage_Card), this.getResources().getDrawable(R.drawable.paycard_fullsize));
            this.sublblCard.setText(getResources().getString(R.string.Save_card));
        } else {
            PaymentUtility.showButton(true, this.lblPayCard, this.imgPay, this.getResources().getString(R.string.Add_card), this.getResources().getDrawable(R.drawable.paycard_fullsize));
            this.sublblCard.setText(getResources().getString(R.string.Add_card));

        }

        if (USER_ACCOUNT_TYPES.containsKey("B")) {

            PaymentUtility.showButton(true, this.lblChangeAccount, this.imgChangeAccount, this.getResources().getString(R.string.Manage_Account), this.getResources().getDrawable(R.drawable.pay_account_icon));
            this.sublblAccount.setText(getResources().getString(R.string.Save_account));
        } else {
            PaymentUtility.showButton(true, this.lblChangeAccount, this.imgChangeAccount, this.getResources().getString(R.string.Addaccount), this.getResources().getDrawable(R.drawable.pay_account_icon));
            this.sublblAccount.setText(getResources().getString(R.string.Addaccount));
        }
    }

    /**
     * Returns the amount to charge as text with two decimals and shows the commission part in
     * lblTextView. Below 1.00, or with no method, the amount is returned unchanged. For a $ rule,
     * the row amount, its additional amount and paymentchargesAdditionalAmount are added. For a %
     * rule, 400 at 1.5% with additional 0.30 gives 6.30, returns 406.30 and shows Bank charges
     * inc.$6.30.
     */
    private String calculateBankCommission(String paymentMethod, double rentAmount, TextView lblTextView) {
        // The US locale keeps a dot as the decimal separator, so the value sent to the server and
        // split by spiltbankcommission does not depend on the device language.
        DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getNumberInstance(Locale.US);
        decimalFormat.applyPattern("0.00");

        Cursor res = null;
        String amount = "";
        double bank_commission = 0.00;
        double additional_amount = 0.00;
        String units = "";

        // Amounts under one dollar carry no commission and hide the label. An empty method has no
        // commission row to look up.
        if (rentAmount < 1.00 || Common.cstring(paymentMethod).isEmpty()) {
            lblTextView.setVisibility(View.GONE);
            return Common.cstring(decimalFormat.format(rentAmount));
        }

        // Only the first row for the method and legacy_payment_type is used. Without a row, or
        // with a null cursor, the amount is returned with no commission.
        res = PaymentCommission.getInstance().getPaymentCommissions(getApplicationContext(), paymentMethod, legacy_payment_type);
        if (res != null) {
            if (res.getCount() > 0) {
                res.moveToFirst();
                bank_commission = Common.cdouble(res.getDouble(res.getColumnIndexOrThrow("amount")));
                additional_amount = Common.cdouble(res.getDouble(res.getColumnIndexOrThrow("additional_amount")));
                units = Common.cString(res.getString(res.getColumnIndexOrThrow("units")));

                if (units.equals("$")) {
                    bank_commission += additional_amount;
                    bank_commission += paymentchargesAdditionalAmount;
                    amount = Common.cstring(decimalFormat.format(rentAmount + bank_commission));
                } else if (units.equals("%")) {

                    // The percentage part is rounded to cents before the fixed extras are added:
                    // 333.33 at 1.5% gives 5.00 before them.
                    bank_commission = Common.round(rentAmount * bank_commission / 100, 2) + additional_amount + paymentchargesAdditionalAmount;

                    amount = Common.cstring(decimalFormat.format(rentAmount + bank_commission));
                }

                // A zero total commission hides the label, so no commission line is shown.
                if (bank_commission == 0) {
                    lblTextView.setVisibility(View.GONE);
                } else {

                    // A dishonour extra on the charge switches the label prefix. The prefix is
                    // stored in bankchargesText, so later labels keep the latest wording.
                    if (paymentchargesAdditionalAmount > 0) {

                        bankchargesText = "Bank charges with dishonour inc.";

                    } else {

                        bankchargesText = "Bank charges inc.";
                    }

                    lblTextView.setVisibility(View.VISIBLE);
                    lblTextView.setText(bankchargesText + "$" + Common.stringformatAmount(decimalFormat.format(bank_commission)));
                }

            } else {
                amount = Common.cstring(decimalFormat.format(rentAmount));

            }
            // The cursor is closed only after all its columns have been read.
            res.close();
        } else {
            amount = Common.cstring(decimalFormat.format(rentAmount));
        }

        // Both form-level commission labels end up hidden, whatever lblTextView was. Their text
        // stays set, and the card and account maps read the commission back from that text through
        // spiltbankcommission.
        PaymentUtility.hideTextView(lblPayByAccountBankCommission);
        PaymentUtility.hideTextView(lblPayByCardBankCommission);

        return amount;
    }

    /**
     * Builds the metadata block of user id and email, build, property, lease, method, charge ref,
     * amounts, dates and flags as lines separated by HTML breaks. It then stores the charge and
     * lease records and the header image as they are before any action. It needs bitmapHeader from
     * generateLogData, its only caller.
     */
    private void logFile() {
        // Write log file
        _LOG_PAYMENT_META = "";
        _LOG_PAYMENT_META += "USER_ID :" + Common.getUserid(getApplicationContext()) + "</br>";
        User userObject = User.getInstance();
        userObject.load(getApplicationContext(), Common.getUserid(getApplicationContext()));
        _LOG_PAYMENT_META += "USER EMAIL :" + Common.cString(userObject.email) + "</br>";
        _LOG_PAYMENT_META += "BUILD_VERSION :" + Common.cString("1.0.57") + "</br>";
        _LOG_PAYMENT_META += "PROPERTY_ID :" + property_id + "</br>";
        _LOG_PAYMENT_META += "LEASE_ID :" + leaseid + "</br>";
        _LOG_PAYMENT_META += "USER_PAYMENT_METHOD :" + paymentmethod + "</br>";
        _LOG_PAYMENT_META += "CHARGE_REF :" + CHREF + "</br>";
        _LOG_PAYMENT_META += "BANK_COMMISSION :" + bankcommission + "</br>";
        _LOG_PAYMENT_META += "CHARGE_AMOUNT :" + chargesAmount + "</br>";
        _LOG_PAYMENT_META += "DISHONOUR_AMOUNT :" + dishonourAmount + "</br>";
        _LOG_PAYMENT_META += "PERIOD :" + period + "</br>";
        _LOG_PAYMENT_META += "PROPERTY_RENT :" + propertyRent + "</br>";
        _LOG_PAYMENT_META += "PAID_TO_DATE :" + paidtodate + "</br>";
        _LOG_PAYMENT_META += "DUE_DATE :" + due_date + "</br>";
        _LOG_PAYMENT_META += "OVERDUE_AMOUNT :" + overdueamount + "</br>";
        _LOG_PAYMENT_META += "PAYMENT_SYSTEM_PENDING :" + payment_system_pending + "</br>";
        _LOG_PAYMENT_META += "PAYMENT_MAP :" + payment_map + "</br>";

        // The BEFORE tag marks these records as the state before the action, for comparison with
        // the result logged later.
        _LOG_PAYMENT_CHARGE_RECORD_BEFORE = PaymentUtility.writeLogFilePaymentChargeRecord(getApplicationContext(), leaseid, property_id, "BEFORE");
        _LOG_TENANT_LEASE_RECORD_BEFORE = PaymentUtility.writeLogFileTenantLeaseRecord(getApplicationContext(), property_id, "BEFORE");
        _LOG_PAYMENT_DETAIL_BEFORE = PaymentUtility.writeBitmapLogFile(bitmapHeader, "BEFORE");
    }
    /**
     * Only when something is owing, sets lblFail from how paidtodate relates to now: a paid-to
     * date after now reads partially paid; otherwise not fully paid when the zero-time paid-to
     * date is after currentDate, else in arrears. It then shows lblFail and hides lblDue. Any
     * exception, such as a paidtodate that does not parse, leaves the labels as they were.
     */
    private void displayOverDueamount()
    {
        try {
            Date tenantDate = new Date();
            if (overdueamount > 0) {
                Date from = simpleDateFormat.parse(Common.formatDate(paidtodate,dateFormatFrom,dateFormatTo));

                // Utils.parseDate reads the raw yyyy-MM-dd value and compares it with the current
                // moment including the time, while the next test uses dates with the time cleared.
                if (Utils.parseDate(paidtodate, "yyyy-MM-dd").after(tenantDate))
                    lblFail.setText(getResources().getString(R.string.is_partially_paid));
                else if (PaymentUtility.getZeroTimeDate(from).after(currentDate))
                    lblFail.setText(getResources().getString(R.string.was_not_fully_paid));
                else
                    lblFail.setText(getResources().getString(R.string.is_in_arrears));


                PaymentUtility.showTextView(lblFail);
                lblDue.setVisibility(View.GONE);
            }

        }catch (Exception e){

        }


    }

    @Override
    public void onBackPressed() {
        // Back does nothing while a request is in progress, so the result screen cannot be
        // skipped. With a form open it acts as cancel and reloads. Otherwise it broadcasts
        // ACTION_NOTIFY_PAYMENT_METHOD and leaves.
        if (layoutProgress.getVisibility() == View.VISIBLE) {
        } else if (imgCancel.getVisibility() == View.VISIBLE) {
            imgCancel.callOnClick();
        } else {
            sendBroadcast(new Intent(Actions.ACTION_NOTIFY_PAYMENT_METHOD));
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Every view this activity registers with this listener is in the list, so the hide-all
        // step runs only for other views passed in.
        if (!(v.getId() == R.id.payment_sublayout_paynow_dd || v.getId() == R.id.payment_Layoutclose
                || v.getId() == R.id.payment_contentlayoutrentledger
                || v.getId() == R.id.payment_lbldate
                || v.getId() == R.id.payment_contentlayoutpay_card || v.getId() == R.id.payment_contentlayoutbtn_account
                || v.getId() == R.id.payment_contentlayoutbtn_amount || v.getId() == R.id.payment_contentlayoutbtn_freqency
                || v.getId() == R.id.payment_contentlayoutbtn_changeDueDate
                || v.getId() == R.id.payment_lblyear)) {
            PaymentUtility.hideLayout(layoutPayByCard, layoutListCard, layoutListAccount,
                    layoutChangeAmount, layoutPayNow, layoutPayByAccount, layoutRentLedger,
                    layoutChangeFrequency,subLayoutFrequency,layoutChangeDueDate,subLayoutChangeDueDate);
        }
        switch (v.getId()) {
            case R.id.payment_sublayout_paynow_dd:
                if (myApplication.isOnline()) {
                    // The saved reference for the user's account type, B for dd and C otherwise,
                    // is packed with that type, the amount and the commission label text into one
                    // slash-separated string, such as REF/C/406.30/Bank charges inc.$6.30.
                    // payExistingMethod splits it again on the slashes.
                    cc_ref = UserAccounts.getInstance().getccref(getApplicationContext(),
                            Common.getUserid(getApplicationContext()),
                            paymentmethod.equals("dd") ? "B" : "C");
                    // getAmount gives the overdue total when anything is owing and the charge
                    // total otherwise, matching the pay-now label set in loadDetails.
                    ShowCustomPayAlert("PAY_NOW", cc_ref+"/"+(paymentmethod.equals("dd") ? "B" : "C")+"/"+ Common.stringformatAmount(getAmount())+"/"+lblPayNowBankCommission.getText().toString().trim());
                } else {
                    showToast();
                }
                break;
            case R.id.payment_contentlayoutbtn_account:
                PaymentUtility.showCancelButton(true, imgCancel, imgLeftArrow);
                setBankValue();

                // The new-account form's visibility tells whether this is the first or the second
                // tap. On the first tap, REQUEST_USER_BANKS fills the saved-account list and the
                // save button starts disabled.
                if (layoutNewAccount.getVisibility() != View.VISIBLE) {

                    PaymentUtility.showLayout(layoutPayByAccount, layoutListAccount, layoutNewAccount);
                    PaymentUtility.hideLayout(layoutPayByCard, layoutListCard, layoutNewCard, layoutRentLedger, layoutChangeAmount, layoutNewAmount, layoutPayNow
                            , layoutChangeFrequency, layoutChangeDueDate);
                    PaymentUtility.showButton(true, lblChangeAccount, imgChangeAccount, getResources().getString(R.string.Save_account),
                            getResources().getDrawable(R.drawable.icon_changeamount));
                    PaymentUtility.enableObject(false, layoutButtonPayByAccount, lblChangeAccount);
                    // Loader REQUEST_USER_BANKS serves the account list. initLoader reuses an
                    // existing loader with that id instead of starting a new query.
                    getLoaderManager().initLoader(REQUEST_USER_BANKS, null, this);
                } else {
                    // The second tap, with the form open, offers to save the typed account. The
                    // save button can only be tapped once the watcher rule on name, number and BSB
                    // passes.
                    if (myApplication.isOnline()) {
                        ShowCustomPayAlert("NEW_ACCOUNT", "");
                    } else {
                        showToast();
                    }
                }
                break;
            case R.id.payment_contentlayoutbtn_freqency:
                PaymentUtility.showCancelButton(true, imgCancel, imgLeftArrow);

                // The first tap opens the frequency form, and its button stays disabled while the
                // placeholder is selected. The second tap confirms a real selection.
                if (subLayoutFrequency.getVisibility() != View.VISIBLE) {
                    PaymentUtility.showLayout(layoutChangeFrequency, subLayoutFrequency);
                    PaymentUtility.hideLayout(layoutPayByCard, layoutNewCard, layoutListCard, layoutPayByAccount,
                            layoutListAccount, layoutNewAccount, layoutRentLedger, layoutPayNow, layoutChangeAmount, layoutNewAmount,
                            layoutChangeDueDate);

                    PaymentUtility.showButton(true, lblChangeFrequency, imgChangeFrequency, getResources().getString(R.string.Change_Frequency),
                            getResources().getDrawable(R.drawable.icon_changeamount));

                    showChangeAmountError();

                    if(spinnerFrequency.getSelectedItem().toString().equalsIgnoreCase("Select Frequency")){

                        PaymentUtility.enableObject(false, layoutButtonFrequency, null);

                    }


                } else {
                    // An empty or placeholder selection disables the button instead of opening the
                    // dialog.
                    if(spinnerFrequency.getSelectedItem().toString().isEmpty() || spinnerFrequency.getSelectedItem().toString().equalsIgnoreCase("Select Frequency")){
                        PaymentUtility.enableObject(false, layoutButtonFrequency, null);
                    }else{
                        if (myApplication.isOnline()) {
                            ShowCustomPayAlert("CHANGE_FREQUENCY", "");
                        } else {
                            showToast();
                        }
                    }

                }
                break;
            case R.id.payment_contentlayoutbtn_changeDueDate:
                PaymentUtility.showCancelButton(true, imgCancel, imgLeftArrow);
                // The first tap fetches the next due date before the section opens, and
                // TenantNextRentDueTask's onPostExecute shows it. The second tap, with the section
                // open, confirms the picked date.
                if (subLayoutChangeDueDate.getVisibility() != View.VISIBLE) {
                    imgChangeDueDate.setImageDrawable(getResources().getDrawable(R.drawable.icon_changeamount));
                    if (myApplication.isOnline()) {
                        showProgress();
                        new TenantNextRentDueTask("NEXT_DUE", "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);

                    } else
                        showToast();

                }
                else
                {
                    if (myApplication.isOnline()) {
                        ShowCustomPayAlert("CHANGE_DUE_DATE", "");
                    } else {
                        showToast();
                    }
                }
                break;
            case R.id.payment_contentlayoutbtn_amount:
                PaymentUtility.showCancelButton(true, imgCancel, imgLeftArrow);
                // The first tap opens the change-amount form in its idle state. The second tap
                // prices the typed amount and asks for confirmation.
                if (layoutNewAmount.getVisibility() != View.VISIBLE) {

                    PaymentUtility.showLayout(layoutChangeAmount, layoutNewAmount);
                    PaymentUtility.hideLayout(layoutPayByCard, layoutNewCard, layoutListCard, layoutPayByAccount,
                            layoutListAccount, layoutNewAccount, layoutRentLedger, layoutPayNow, layoutChangeFrequency,
                            layoutChangeDueDate);

                    showChangeAmountError();
                } else {

                    if (myApplication.isOnline()) {

                        cc_ref = UserAccounts.getInstance().getccref(getApplicationContext(),
                                Common.getUserid(getApplicationContext()),
                                paymentmethod.equals("dd") ? "B" : "C");
                        // Integer.valueOf only accepts whole numbers. The watcher enables this
                        // button only after the same call succeeds, so a decimal amount leaves it
                        // disabled.
                        changeamount = calculateBankCommission(paymentmethod, Integer.valueOf(txtChangeAmount.getText().toString().trim()), lblChangeAmountBankCommission);
                        ShowCustomPayAlert("CHANGE_AMOUNT", cc_ref+"/"+(paymentmethod.equals("dd") ? "B" : "C")+"/"+ Common.stringformatAmount(changeamount)+"/"+lblChangeAmountBankCommission.getText().toString().trim());
                    } else {
                        showToast();
                    }
                }
                break;
            case R.id.payment_contentlayoutpay_card:


                setCardValue();

                PaymentUtility.showCancelButton(true, imgCancel, imgLeftArrow);
                // While the new-card form is hidden, the first tap fetches the gateway params, and
                // PaymentGatewayTask opens the form when they load. With the form open, the card
                // type must be in arrVaildCards, when that list is non-empty, before the new-card
                // dialog shows.
                if (layoutNewCard.getVisibility() != View.VISIBLE) {


                    if (myApplication.isOnline()) {
                        showProgress();
                        new PaymentGatewayTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);

                    } else
                        showToast();


                } else {


                    if (myApplication.isOnline()) {

                        if(arrVaildCards.size() > 0){
                            // getCardType is lower-cased before the lookup, so the server's types
                            // match whatever their case.
                            if(arrVaildCards.contains(txtCardNumber.getCardType().toLowerCase())){

                                ShowCustomPayAlert("NEW_CARD_PAYMENT", "");
                            }else{
                                if (invalidcard_message.isEmpty()) {
                                    // Built once from the allowed types when the server sent no
                                    // message, then reused for later rejections.
                                    invalidcard_message = "Please use a "+PaymentUtility.getValidCardsErrorMessage(arrVaildCards);

                                }
                                Common.showAlertActivity(this, "Alert",
                                        invalidcard_message);
                            }



                        }else{
                            // NEW_CARD_PAYMENT has no branch of its own in ShowCustomPayAlert, so
                            // it gets the save-card dialog of the final else.
                            ShowCustomPayAlert("NEW_CARD_PAYMENT", "");
                        }


                    } else {
                        showToast();
                    }
                }
                break;
            case R.id.payment_lblyear:
                // The spinner replaces the label only while its popup is open. Its close listener
                // swaps them back.
                spinnerYear.setVisibility(View.VISIBLE);
                spinnerYear.performClick();
                lblYear.setVisibility(View.GONE);
                break;
            case R.id.payment_lbldate:
                spinnerDate.setVisibility(View.VISIBLE);
                spinnerDate.performClick();
                lblDate.setVisibility(View.GONE);
                break;
            case R.id.payment_Layoutclose:
                // After a successful request, the whole screen reloads. After a failure, the main
                // layout returns and the details reload, except while the due-date section is
                // open, so that a picked date survives.
                if (success) {
                    restartActivity();
                } else {
                    PaymentUtility.showLayout(layoutMain, layoutProperty);
                    PaymentUtility.hideLayout(layoutProgress, layoutClose);
                    PaymentUtility.showCancelButton(true, imgCancel, imgLeftArrow);
                    if (layoutChangeDueDate.getVisibility() != View.VISIBLE) {
                        loadDetails();
                    }
                }
                break;
            case R.id.payment_contentlayoutrentledger:
                Intent rentledger = new Intent(PaymentActivityNew.this, RentLedgerActivity.class);
                // SINGLE_TOP reuses the ledger screen when it is already at the top of the task
                // instead of stacking a second copy.
                rentledger.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(rentledger);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the custom offline toast, centred vertically. The text view inside it is looked up,
     * but the text from its layout is used as it is.
     */
    private void showToast() {

        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();

        // Inflate the custom toast layout
        View view = inflater.inflate(R.layout.activity_toast,
                (ViewGroup) findViewById(R.id.toast_layout_root));

        // Initiate a Toast
        TextView text = (TextView) view.findViewById(R.id.text);
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }


    /**
     * Hides the main and property layouts behind the progress view and hides both toolbar buttons,
     * which also makes onBackPressed ignore back. Every request path calls it before starting a
     * task, and the task restores the layout or shows a result in onPostExecute.
     */
    public void showProgress() {
        PaymentUtility.showLayout(layoutProgress);
        PaymentUtility.hideLayout(layoutMain, layoutProperty);
        PaymentUtility.showCancelButton(false, imgCancel, imgLeftArrow);
        imgLeftArrow.setVisibility(View.INVISIBLE);
        PaymentUtility.showImageView(false, imgProgress);
        PaymentUtility.showProgressbar(true, progressBar, lblProgress, lblProgressResult);
        lblProgress.setText(MyApplication.mResources.getString(R.string.Please_Wait));

        lblProgressResult.setText(getResources().getString(R.string.request_under_progress));
    }

    public void showSuccessLayout() {
        // Leaves the title and detail texts as the caller set them. It only swaps the spinner for
        // the close button and icons.
        PaymentUtility.showProgressbar(false, progressBar, lblProgress, lblProgressResult);
        PaymentUtility.showLayout(layoutClose);
        PaymentUtility.showImageView(true, imgClose);
        PaymentUtility.showImageView(true, imgProgress);
        imgClose.setImageDrawable(MyApplication.mResources.getDrawable(R.drawable.icon_changeamount));
    }

    /**
     * Shows one confirmation dialog whose message and buttons depend on TASK_TYPE, then routes the
     * pressed button. The primary button sets strSwap to n, and save-as-default sets it to y;
     * save-as-default is shown only for NEW_ACCOUNT and the final else. CREF_ACCTYPE carries the
     * packed ref string for pay-now and change-amount, or the card or account reference for
     * removals. When offline, only the toast shows.
     */
    public void ShowCustomPayAlert(final String TASK_TYPE, final String CREF_ACCTYPE) {

        if (myApplication.isOnline()) {
            View v = View.inflate(this, R.layout.activity_paypopup, null);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setView(v);
            final AlertDialog dialog = alertDialog.show();
            // Tapping outside does not close the dialog, so the user must pick an action or
            // Cancel.
            dialog.setCanceledOnTouchOutside(false);
            View swapSeparator = v.findViewById(R.id.paypopup_separator2);
            TextView lblMessage = v.findViewById(R.id.paypopup_lblmessage);
            TextView lblPrimary = v.findViewById(R.id.paypopup_lblpaynow);
            TextView lblPaySwap = v.findViewById(R.id.paypopup_lblpayswap);
            TextView lblSaveDefault = v.findViewById(R.id.paypopup_lblSavedefalut);
            View defaultSeparator = v.findViewById(R.id.paypopup_separatordefault);
            TextView lblCancel = v.findViewById(R.id.paypopup_lblcancel);

            lblSaveDefault.setVisibility(View.GONE);
            defaultSeparator.setVisibility(View.GONE);
            // The dd method is described as account and any other method as card in the dialog
            // texts.
            String PAY_TYPE = "account";
            if (paymentmethod.equals("dd"))
                PAY_TYPE = "account";
            else
                PAY_TYPE = "card";

            if (TASK_TYPE.equals("PAY_NOW")) {
                lblMessage.setText("Are you sure you want to "+lblPaynow.getText().toString().trim()+" from your default " + PAY_TYPE + " ?");
                lblPaySwap.setVisibility(View.GONE);
                swapSeparator.setVisibility(View.GONE);
                lblPrimary.setText(lblPaynow.getText().toString().trim());
                lblPaySwap.setText("Pay & Swap permanently");
            } else if (TASK_TYPE.equals("NEW_ACCOUNT")) {
                lblSaveDefault.setVisibility(View.VISIBLE);
                defaultSeparator.setVisibility(View.VISIBLE);
                // The Save button appears only when getDefaultUserCount returns above 0. Otherwise
                // the only way to save is save-as-default.
                int default_count = UserAccounts.getInstance().getDefaultUserCount(getApplicationContext(), Common.getUserid(getApplicationContext()));
                lblPrimary.setVisibility(View.GONE);
                if (default_count > 0) {
                    lblPrimary.setVisibility(View.VISIBLE);
                }
                lblPrimary.setText("Save");
                lblPaySwap.setVisibility(View.GONE);
                swapSeparator.setVisibility(View.GONE);
                lblMessage.setText("Are you sure want to Save account ?");
            } else if (TASK_TYPE.equals("PAY_ACCOUNT")) {
                lblPrimary.setText("Set as default");
                lblPaySwap.setVisibility(View.GONE);
                swapSeparator.setVisibility(View.GONE);
                lblMessage.setText("Are you sure want to set this bank account as default for future payments ?");
            } else if (TASK_TYPE.equals("CHANGE_AMOUNT")) {
                lblPrimary.setText(getResources().getString(R.string.pay) + " " + changeamount + " " + getResources().getString(R.string.now));
                lblMessage.setText("Are you sure want to Change & Pay "+ changeamount + " now from your default " + PAY_TYPE + " ?");
                lblPaySwap.setVisibility(View.GONE);
                swapSeparator.setVisibility(View.GONE);
            } else if (TASK_TYPE.equals("CARD_PAYMENT")) {
                lblPrimary.setText("Set as default");
                lblPaySwap.setVisibility(View.GONE);
                swapSeparator.setVisibility(View.GONE);
                lblMessage.setText("Are you sure want to set this card as default for future payments ?");
            } else if (TASK_TYPE.equals("CHANGE_FREQUENCY")) {
                lblPrimary.setText("Change frequency");
                lblMessage.setText("Are you sure want to Change frequency to " + spinnerFrequency.getSelectedItem().toString() + "?");
                lblPaySwap.setVisibility(View.GONE);
                swapSeparator.setVisibility(View.GONE);
            } else if (TASK_TYPE.equals("CHANGE_DUE_DATE")) {
                lblPrimary.setText("Change Due date");
                lblMessage.setText("Are you sure want to change due date to " + lblDueDatePicker.getText().toString().trim() + "?");
                lblPaySwap.setVisibility(View.GONE);
                swapSeparator.setVisibility(View.GONE);
            } else if (TASK_TYPE.equals("REMOVE_CARD")) {
                lblPrimary.setText("Remove Card");
                lblMessage.setText("Are you sure want to remove card?");
                lblPaySwap.setVisibility(View.GONE);
                swapSeparator.setVisibility(View.GONE);
            } else if (TASK_TYPE.equals("REMOVE_ACCOUNT")) {
                lblPrimary.setText("Remove Account");
                lblMessage.setText("Are you sure want to remove the account?");
                lblPaySwap.setVisibility(View.GONE);
                swapSeparator.setVisibility(View.GONE);
            }  else {
                lblSaveDefault.setVisibility(View.VISIBLE);
                defaultSeparator.setVisibility(View.VISIBLE);
                int default_count = UserAccounts.getInstance().getDefaultUserCount(getApplicationContext(), Common.getUserid(getApplicationContext()));
                lblPrimary.setVisibility(View.GONE);
                if (default_count > 0) {
                    lblPrimary.setVisibility(View.VISIBLE);
                }
                lblPrimary.setText("Save");
                lblPaySwap.setVisibility(View.GONE);
                swapSeparator.setVisibility(View.GONE);
                lblMessage.setText("Are you sure want to  Save card ?");
            }

            lblCancel.setText("Cancel");

            lblCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });


            lblSaveDefault.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // strSwap is y here, and is sent as selected and updatepaymethod, so the saved
                    // card or account is sent with both set to y.
                    strSwap ="y";
                    Common.appendPaymentConsolidateLog("USER_ID:" +  Common.getUserid(getApplicationContext()) + "\n");
                    Common.appendPaymentConsolidateLog("PARENT_ID:" +  parent_id + "\n");
                    if(TASK_TYPE.equals("NEW_CARD_PAYMENT")) {
                        _LOG_PAYMENT_TYPE = "Pay by New card";
                        payNewCard();
                        Common.appendPaymentConsolidateLog("Action:Card Add Default\n");
                    }
                    else if(TASK_TYPE.equals("NEW_ACCOUNT")) {
                        _LOG_PAYMENT_TYPE = "Pay by New Account";
                        Common.appendPaymentConsolidateLog("Action:Bank Add Default\n");
                        // New accounts are not sent from here. The map goes to EDDRWebviewActivity
                        // as MAP_PARAMS, and that screen takes the request on from there.
                        Intent i = new Intent(getApplicationContext(), EDDRWebviewActivity.class);
                        HashMap<String, String> EDDR_map = new HashMap<String, String>();
                        EDDR_map.put("reqfrom", reqfrom);
                        EDDR_map.put("chref", CHREF);
                        EDDR_map.put("accname", txtAccName.getText().toString().trim());
                        EDDR_map.put("accno", txtAccNumber.getText().toString().trim());
                        EDDR_map.put("bsb", txtBsb.getText().toString().trim());
                        EDDR_map.put("selected", strSwap);
                        EDDR_map.put("updatepaymethod", strSwap);
                        // Recomputed just before the commission is read back from
                        // lblPayByAccountBankCommission, so the label holds the dd commission for
                        // the current charge.
                        chargesPayAmount = calculateBankCommission("dd", chargesAmount, lblPayByAccountBankCommission);
                        EDDR_map.put("amount", Common.cstring(String.valueOf(chargesPayAmount)));
                        EDDR_map.put("acc_type", "B");
                        EDDR_map.put("bankcommission", Common.cString(spiltbankcommission(lblPayByAccountBankCommission.getText().toString().trim())));
                        EDDR_map.put("property_id", String.valueOf(property_id));
                        EDDR_map.put("saveonly", "y");
                        EDDR_map.put("SYNC_VERSION", "1.0.0");
                        EDDR_map.put("cardid", account_id);
                        String[] cRef = ccRef.split("/");
                        EDDR_map.put("ccref", (cRef.length > 0) ? Common.cstring(cRef[0]) :"");
                        // The edited account's id and reference are cleared once copied into the
                        // map, so a later request does not reuse them.
                        account_id = "";
                        ccRef = "";
                        // The map is appended to the log under the task type before the next
                        // screen starts.
                        Common.appendLogFileHash(EDDR_map, TASK_TYPE, true);
                        i.putExtra("MAP_PARAMS", EDDR_map);
                        startActivity(i);
                    }
                    Common.appendPaymentConsolidateLog("----------------------------------------\n");
                }
            });


            lblPrimary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // strSwap is n for the primary button, so a pay-now or change-amount payment
                    // does not change the default method.
                    strSwap ="n";
                    Common.appendPaymentConsolidateLog("USER_ID:" + Common.getUserid(getApplicationContext()) + "\n");
                    Common.appendPaymentConsolidateLog("PARENT_ID:" + parent_id + "\n");
                    if(TASK_TYPE.equals("NEW_CARD_PAYMENT")) {
                        _LOG_PAYMENT_TYPE = "Pay by New card";
                        payNewCard();
                        Common.appendPaymentConsolidateLog("Action:Card Add \n");
                    }
                    else if(TASK_TYPE.equals("NEW_ACCOUNT")) {
                        _LOG_PAYMENT_TYPE = "Pay by New Account";
                        Common.appendPaymentConsolidateLog("Action:Bank Add \n");
                        Context context = getApplicationContext();
                        Intent i = new Intent(context, EDDRWebviewActivity.class);
                        HashMap<String, String> EDDR_map = new HashMap<String, String>();
                        EDDR_map.put("reqfrom", reqfrom);
                        EDDR_map.put("chref", CHREF);
                        EDDR_map.put("accname", txtAccName.getText().toString().trim());
                        EDDR_map.put("accno", txtAccNumber.getText().toString().trim());
                        EDDR_map.put("bsb", txtBsb.getText().toString().trim());
                        EDDR_map.put("selected", strSwap);
                        EDDR_map.put("updatepaymethod", strSwap);
                        chargesPayAmount = calculateBankCommission("dd", chargesAmount, lblPayByAccountBankCommission);
                        EDDR_map.put("amount", Common.cstring(String.valueOf(chargesPayAmount)));
                        EDDR_map.put("acc_type", "B");
                        EDDR_map.put("bankcommission", Common.cString(spiltbankcommission(lblPayByAccountBankCommission.getText().toString().trim())));
                        EDDR_map.put("property_id", String.valueOf(property_id));
                        EDDR_map.put("saveonly", "y");
                        EDDR_map.put("SYNC_VERSION", "1.0.0");
                        EDDR_map.put("cardid", account_id);
                        String[] cRef = ccRef.split("/");
                        EDDR_map.put("ccref", (cRef.length > 0) ? Common.cstring(cRef[0]) :"");
                        account_id = "";
                        ccRef = "";
                        Common.appendLogFileHash(EDDR_map, TASK_TYPE, true);
                        i.putExtra("MAP_PARAMS", EDDR_map);
                        startActivity(i);
                    }
                    else if (TASK_TYPE.equals("PAY_NOW") || TASK_TYPE.equals("CHANGE_AMOUNT")) {
                        // For CHANGE_AMOUNT, the log line also records the typed amount and the
                        // commission label, since the request only carries the final total.
                        String extra =  "";
                        if (TASK_TYPE.equals("CHANGE_AMOUNT")) {
                            extra = " Typed Amount :" + txtChangeAmount.getText().toString().trim() + " with bankcommission : " + lblChangeAmountBankCommission.getText().toString().trim();
                        }
                        _LOG_PAYMENT_TYPE = "Pay by Existing (" + TASK_TYPE + ")  " + extra;
                        payExistingMethod(TASK_TYPE, CREF_ACCTYPE);
                    } else if (TASK_TYPE.equals("PAY_ACCOUNT") || TASK_TYPE.equals("CARD_PAYMENT")) {
                        _LOG_PAYMENT_TYPE = "Change Default Account (" + TASK_TYPE + ")";
                        Common.appendPaymentConsolidateLog("Action:Change Account \n");
                        String CHANGE_TYPE = "DD";
                        if (TASK_TYPE.equals("CARD_PAYMENT")) {
                            Common.appendPaymentConsolidateLog("Action:Change Card \n");
                            CHANGE_TYPE = "CC";
                            _LOG_PAYMENT_TYPE = "Change Default Card (" + TASK_TYPE + ")";
                        }
                        changeAccount(CREF_ACCTYPE, CHANGE_TYPE);
                    } else if (TASK_TYPE.equals("CHANGE_FREQUENCY")) {
                        // The log records the old frequency as the shared-payments message when it
                        // is visible, and as the period otherwise.
                        String fre_str = period;
                        if (lblSharedMessage.getVisibility() == View.VISIBLE)
                            fre_str = Common.cString(lblSharedMessage.getText().toString());

                        _LOG_PAYMENT_TYPE = "Change Frequency ("+TASK_TYPE+")  From (" + fre_str + ") to " + spinnerFrequency.getSelectedItem().toString();
                        Common.appendPaymentConsolidateLog("Action:Change Frequency \n");
                        changeFrequency();
                    } else if (TASK_TYPE.equals("CHANGE_DUE_DATE")) {
                        // The capture is taken before changeDueDate shows the progress view, so it
                        // records the section as confirmed.
                        bitmapChangeDue();

                        _LOG_PAYMENT_TYPE = "Change Due Date ("+TASK_TYPE+") Property_ID:"+property_id+", Selected Due Date:"+lblDueDatePicker.getText().toString().trim()+", Next DueDate:"+next_due+", Rent Amount:"+ rentamount;
                        Common.appendPaymentConsolidateLog("Action:Change Due Date \n");
                        changeDueDate(lblDueDatePicker.getText().toString().trim());
                    }  else if (TASK_TYPE.equals("REMOVE_CARD")) {
                        showProgress();
                        HashMap<String, String> map = new HashMap<>();
                        // The reference passed to removeCard or removeAccount is sent as cardid,
                        // and the task posts it to TenantRemovePayAccount.
                        map.put("cardid", CREF_ACCTYPE);
                        map.put("reqfrom", reqfrom);

                        Common.appendPaymentConsolidateLog("Action:Remove Card \n");
                        new PaymentNewTask("REMOVE_CARD_API_METHOD", map).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "REMOVE_CARD_API_METHOD");

                    } else if (TASK_TYPE.equals("REMOVE_ACCOUNT")) {
                        showProgress();
                        HashMap<String, String> map = new HashMap<>();
                        map.put("cardid", CREF_ACCTYPE);
                        map.put("reqfrom", reqfrom);

                        Common.appendPaymentConsolidateLog("Action:Remove Account \n");
                        new PaymentNewTask("REMOVE_ACCOUNT_API_METHOD", map).executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR, "REMOVE_ACCOUNT_API_METHOD");

                    }


                    Common.appendPaymentConsolidateLog("----------------------------------------\n");
                }
            });

            lblPaySwap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    strSwap ="y";
                    if(TASK_TYPE.equals("NEW_CARD_PAYMENT")) {
                        _LOG_PAYMENT_TYPE = "Pay by New card Swap Permanently";
                        payNewCard();
                    }
                    else if(TASK_TYPE.equals("NEW_ACCOUNT")) {
                        _LOG_PAYMENT_TYPE = "Pay by New Account Swap Permanently";
                        payNewAccount();
                    }
                    else if (TASK_TYPE.equals("CARD_PAYMENT") || TASK_TYPE.equals("PAY_ACCOUNT") || TASK_TYPE.equals("CHANGE_AMOUNT")) {
                        _LOG_PAYMENT_TYPE = "Pay by Existing ("+TASK_TYPE+") Swap Permanently";
                        payExistingMethod(TASK_TYPE, CREF_ACCTYPE);
                    }
                }
            });
        } else
            showToast();
    }

    private void payCardAccount(String TASK_TYPE){
        Common.appendPaymentConsolidateLog("USER_ID:" +  Common.getUserid(getApplicationContext()) + "\n");
        Common.appendPaymentConsolidateLog("PARENT_ID:" + parent_id + "\n");
        if(TASK_TYPE.equals("NEW_CARD_PAYMENT")) {
            _LOG_PAYMENT_TYPE = "Pay by New card";
            payNewCard();
            Common.appendPaymentConsolidateLog("Action:Card Add \n");
        }
        else if(TASK_TYPE.equals("NEW_ACCOUNT")) {
            _LOG_PAYMENT_TYPE = "Pay by New Account";
            Common.appendPaymentConsolidateLog("Action:Bank Add \n");
            Context context = getApplicationContext();
            Intent i = new Intent(context, EDDRWebviewActivity.class);
            HashMap<String, String> EDDR_map = new HashMap<String, String>();
            EDDR_map.put("reqfrom", reqfrom);
            EDDR_map.put("chref", CHREF);
            EDDR_map.put("accname", txtAccName.getText().toString().trim());
            EDDR_map.put("accno", txtAccNumber.getText().toString().trim());
            EDDR_map.put("bsb", txtBsb.getText().toString().trim());
            chargesPayAmount = calculateBankCommission("dd", chargesAmount, lblPayByAccountBankCommission);
            EDDR_map.put("amount", Common.cstring(String.valueOf(chargesPayAmount)));
            EDDR_map.put("acc_type", "B");
            EDDR_map.put("bankcommission", Common.cString(spiltbankcommission(lblPayByAccountBankCommission.getText().toString().trim())));
            EDDR_map.put("property_id", String.valueOf(property_id));
            EDDR_map.put("saveonly", "y");
            EDDR_map.put("SYNC_VERSION", "1.0.0");
            EDDR_map.put("cardid", account_id);
            String[] cRef = ccRef.split("/");
            EDDR_map.put("ccref", (cRef.length > 0) ? Common.cstring(cRef[0]) :"");
            account_id = "";
            ccRef = "";
            Common.appendLogFileHash(EDDR_map, TASK_TYPE, true);
            i.putExtra("MAP_PARAMS", EDDR_map);
            startActivity(i);
        }
    }

    /*Pay with new card */
    private void payNewCard() {
        // Chooses the tokenizing path from the params PaymentGatewayTask loaded. The integrapay
        // section counts only with both endpoint and business key. The webdosh section needs
        // endpoint, merchant id and secret, and any missing value shows an alert and sets
        // errorWebdosh to error. errorWebdosh is only updated when a webdosh section exists, so
        // otherwise it keeps its earlier value.
        boolean integrapay_enabled = false;
        /*Check the endpoint and business key is set or not */
        if (!errorPaymentGeteway.equalsIgnoreCase("success")) {//Unable to get PaymentParams alert
            Common.showAlertActivity(this, "PaymentParams Error", getResources().getString(R.string.Unable_to_load_payment_params));
        } else {
            // A missing integrapay endpoint or key is only written to the log file. The webdosh
            // settings can still carry the payment.
            if (jsonIntegrapay != null) { //Chk whether integralpay is available or not
                /* Validate integrapay details */
                if (_INTEGRAPAY_API_ENDPOINT.isEmpty()) {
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
            // With integrapay usable, the chain starts at INTEGRAPAY_API; otherwise it starts at
            // WEBDOSH_ACCESS_TOKEN when the webdosh settings passed. With neither, no task starts.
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
        // Hides the forms and shows progress, then starts the first task of the card chain with a
        // fresh map.
        PaymentUtility.hideLayout(layoutPayByCard, layoutListCard, layoutListAccount, layoutChangeAmount, layoutPayNow, layoutPayByAccount, layoutRentLedger);
        showProgress();
        params = new HashMap<>();
        // For INTEGRAPAY_API the map holds the raw card fields under the names sent inside the
        // Card object of the tokenize-card body.
        if (param.equals("INTEGRAPAY_API")) {//INTEGRAPAY_API
            params.put("CardholderName", txtCardName.getText().toString().trim());
            params.put("CardNumber", txtCardNumber.getText().toString().trim().replace("-", ""));
            params.put("ExpiryMonth", mapMonth.get(lblDate.getText().toString().trim()));
            params.put("ExpiryYear", lblYear.getText().toString().trim());
            params.put("Ccv", txtCvc.getText().toString().trim());
            // account_id and ccRef of an edited card stay for NewCardMap, which sends and clears
            // them once the gateway step is done.
        } else {
            // For webdosh, the first request carries only the merchant id, currency and hash, with
            // no card data.
            params = webdoshAccessTokenMap();
        }
        new PaymentNewTask(param, params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);  //execute the asyncTask with given params
    }

    /*Change payment frequency*/
    private void changeFrequency() {
        showProgress();
        params = new HashMap<>();
        params.put("reqfrom", reqfrom);
        params.put("propid", String.valueOf(property_id));
        // The selected spinner text is sent lower-cased as period for the property.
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
        params.put("property_id", String.valueOf(property_id));
        // The picked dd/MM/yyyy date is converted to yyyy-MM-dd before it is sent as
        // requested_due.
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
        // Only the reference before the first slash is sent, together with the CC or DD type, and
        // the request goes to TenantPayMethod.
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
        String[] cvsSplitBy = chref.split("/");
        if (cvsSplitBy.length > 0) {
            ccref = Common.cstring(cvsSplitBy[0]);

            if (cvsSplitBy.length > 1) {
                accType = Common.cstring(cvsSplitBy[1]);
            }
            if (cvsSplitBy.length > 2) {
                amount = Common.cstring(cvsSplitBy[2]).replace(",", "");
            }
            if (cvsSplitBy.length > 3) {
                // The fourth part is the commission label's text, so spiltbankcommission turns
                // Bank charges inc.$6.30 into 6.30.
                str_bankCommission = Common.cString(spiltbankcommission(Common.cstring(cvsSplitBy[3])));
            }
        }
        params = new HashMap<>();
        params.put("reqfrom", reqfrom);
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
        chargesPayAmount = calculateBankCommission("dd", chargesAmount, lblPayByAccountBankCommission);
        params.put("amount", Common.cstring(String.valueOf(chargesPayAmount)));
        params.put("acc_type", "B");
        String str_bankCommission = Common.cString(spiltbankcommission(lblPayByAccountBankCommission.getText().toString().trim()));
        params.put("bankcommission", str_bankCommission);
        PaymentNewTask paymentTask = new PaymentNewTask("NEW_BANK_PAY_API_METHOD", params);
        paymentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "NEW_BANK_PAY_API_METHOD");
    }

    private String getAmount() {
        // Any amount above 0 owing selects the overdue total, matching the pay-now label.
        // Otherwise the charge total is returned.
        if (overdueamount > 0) {
            return overduePayAmount;
        } else {
            return chargesPayAmount;
        }
    }


    @Override
    public void onRefresh() {
        imgSync.setVisibility(View.VISIBLE);
        // The sync icon shows at once. After 100 ms, on the handler of the thread that called
        // onRefresh, the indicator stops, a sync is triggered and the screen reloads.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
                SyncUtils.TriggerRefresh();
                restartActivity();
            }
        }, 100);
    }

    /**
     * Both ids query the user accounts provider for the current user's active rows, state=1, of
     * type C or B, with the provider's own projection. Any other id returns a loader with no URI
     * set.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader;
        cursorLoader = new CursorLoader(this);
        Uri uri;
        String sSelection;
        String[] projection;
        UserAccounts userAccounts = UserAccounts.getInstance();
        switch (id) {
            case REQUEST_USER_CARDS:
                uri = userAccounts.CONTENT_URI();
                sSelection = " acc_type=" + Common.tosql("C") + " and state=1 ";
                sSelection = "user_id=" + Common.getUserid(getApplicationContext()) + " and " + sSelection;
                projection = userAccounts.PROJECTION();
                cursorLoader.setUri(uri);
                cursorLoader.setSelection(sSelection);
                cursorLoader.setProjection(projection);
                break;
            case REQUEST_USER_BANKS:
                uri = userAccounts.CONTENT_URI();
                sSelection = " acc_type=" + Common.tosql("B") + " and state=1 ";
                sSelection = "user_id=" + Common.getUserid(getApplicationContext()) + " and " + sSelection;
                projection = userAccounts.PROJECTION();
                cursorLoader.setUri(uri);
                cursorLoader.setSelection(sSelection);
                cursorLoader.setProjection(projection);
                break;
            default:
                break;
        }
        return cursorLoader;
    }

    /**
     * Turns each row into a map for UserCardsAdapter. Every card or account gets the same
     * card_amount and bankcommission, computed once before the loop from chargesAmount plus the
     * card or dd commission. The adapter is replaced only when the list is non-empty.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // Loader ids must match onCreateLoader: REQUEST_USER_CARDS loads cards, REQUEST_USER_BANKS
        // loads bank accounts.
        int id = loader.getId();
        switch (id) {
            case REQUEST_USER_CARDS:
                // The list is cleared on each delivery, because the loader reports again whenever
                // the accounts change.
                arrayList_userCards.clear();
                if (c != null) {
                    if (c.getCount() > 0) {
                        // Computing once before the loop also sets lblPayByCardBankCommission,
                        // which each row copies as its bankcommission text.
                        chargesPayAmount = calculateBankCommission("cc", chargesAmount, lblPayByCardBankCommission);
                        c.moveToFirst();
                        while (!c.isAfterLast()) {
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
            case REQUEST_USER_BANKS:
                arrayList_userBankAccounts.clear();
                if (c != null) {
                    if (c.getCount() > 0) {
                        // The same applies for accounts, with the dd commission and its label.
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

    /**
     * Resets the change-amount section to its idle state: button disabled, plain pay-now text, and
     * the commission label showing zero with the current prefix.
     */
    private void showChangeAmountError() {

        PaymentUtility.enableObject(false, layoutButtonAmount, lblChangeAmount);
        lblChangeAmountBankCommission.setVisibility(View.VISIBLE);
        PaymentUtility.showButton(true, lblChangeAmount, imgChangeAmount, getResources().getString(R.string.pay) + " " + getResources().getString(R.string.now), getResources().getDrawable(R.drawable.icon_changeamount));
        lblChangeAmountBankCommission.setText(bankchargesText+" 0.0");
    }

    /**
     * Opens the new-card form with the saved cards listed. It is called only after
     * PaymentGatewayTask succeeds, so the gateway fields and arrVaildCards are set before the user
     * can submit. The pay button starts disabled until the watchers pass.
     */
    private void showLayoutPayCard() {
        PaymentUtility.showLayout(layoutPayByCard, layoutListCard, layoutNewCard);
        chargesPayAmount = calculateBankCommission("cc", chargesAmount, lblPayByCardBankCommission);
        PaymentUtility.showButton(true, lblPayCard, imgPay, getResources().getString(R.string.Save_card), getResources().getDrawable(R.drawable.icon_changeamount));
        PaymentUtility.hideLayout(layoutPayByAccount, layoutListAccount, layoutPayNow, layoutChangeAmount, layoutRentLedger, layoutNewAccount, layoutChangeFrequency, layoutChangeDueDate);
        PaymentUtility.enableObject(false, layoutButtonPayByCard, lblPayCard);
        // initLoader reuses loader REQUEST_USER_CARDS if it already exists, so repeated calls do
        // not create a second loader.
        getLoaderManager().initLoader(REQUEST_USER_CARDS, null, this);
    }

    private void setCardValue() {
    }

    private void setBankValue() {
    }

    /**
     * Runs on the main thread for the actions chosen in registerReceiver, for as long as the
     * activity exists.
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
                // A payment refresh reloads the details and takes a new before-snapshot, except
                // while the due-date section is open, so that a picked date is not lost.
                if (layoutChangeDueDate.getVisibility() != View.VISIBLE) {
                    loadDetails();
                    generateLogData();
                }
            } else if (action.equals(Actions.ACTION_PAYMENT_CLOSE_REFRERSH)) {
                // A close-refresh reloads the whole screen unconditionally.
                restartActivity();
            } else if (action.equals(Actions.ACTION_NETWORK_CONNECTION_FOUND)) {
                layoutInternetConnection.setVisibility(View.GONE);
                // Gateway params are fetched again when the card form is open without any of them.
                if (layoutNewCard.getVisibility() == View.VISIBLE && jsonIntegrapay == null && jsonwebdosh == null) {
                    new PaymentGatewayTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
                }
            } else if (action.equals(Actions.ACTION_NETWORK_CONNECTION_NOT_FOUND)) {
                layoutInternetConnection.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Asks TenantNextRentDue for the next due date and rent of property_id. With type SELECTED_DUE
     * it also sends the picked date in yyyy-MM-dd and reads the server's selected_due. Results go
     * into the activity fields next_due, rentamount and SELECTED_DUE, and onPostExecute converts
     * them to dd/MM/yyyy and opens the due-date section.
     */
    public class TenantNextRentDueTask extends AsyncTask<Void, Void, Boolean> {
        private String errorMessage = "";
        private String _due_date = "", _type = "";
        private String selected_due_date = "";

        public TenantNextRentDueTask(String type, String due) {
            _type = type;
            selected_due_date = due;

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            // A multipart request with one data part, holding the map as JSON, and the bearer
            // token from Common.getAccessToken.
            String url = ApiEndPoint.url("TenantNextRentDue");
            try {

                ANRequest.MultiPartBuilder anBuilder = AndroidNetworking.upload(url);
                Map<String, String> mapData = new HashMap<>();
                mapData.put("property_id", String.valueOf(property_id));
                mapData.put("reqfrom", "and");

                if (_type.equalsIgnoreCase("SELECTED_DUE")) {
                    // The label's dd/MM/yyyy date is converted to the server form.
                    mapData.put("selected_due", Common.formatDate(selected_due_date, dateFormatTo, dateFormatFrom));

                }
                String dataString = new Gson().toJson(mapData);
                // The request map is logged under the task type before it is sent.
                Common.appendLogFileHash(mapData, _type, false);
                anBuilder.addMultipartParameter("data", dataString);

                anBuilder.addHeaders("Authorization", "Bearer " + Common.getAccessToken(getApplicationContext()));
                anBuilder.setPriority(Priority.HIGH);
                ANRequest anRequest = anBuilder.build();
                JSONObject response = Common.parseResponse(anRequest);
                Log.v("JSONRESPONSE==", response.toString());

                // The success field belongs to the activity and every inner task shares it, so
                // whichever task writes it last decides its value.
                if (response.has("success") && response.get("success").equals("OK")) {
                    success = true;
                    // A missing key inside data makes getString throw, and the catch below then
                    // marks the task as failed.
                    if (response.has("data")) {
                        JSONObject jData = response.getJSONObject("data");
                        next_due = jData.getString("next_due");
                        _due_date = jData.getString("due_date");
                        rentamount = jData.getString("rent");
                        if (_type.equalsIgnoreCase("SELECTED_DUE")) {
                            SELECTED_DUE = jData.getString("selected_due");
                        }


                        Common.appendLogFile(" TenantNextRentDue API  JsonResponse:" + jData.toString() + "\n", true);


                    }
                } else {
                    success = false;
                    Common.appendLogFile(" TenantNextRentDue API not success:\n", false);

                }

            } catch (Exception e) {
                success = false;
                errorMessage = e.getMessage();
                Common.appendLogFile(" TenantNextRentDue API Exceptions:" + errorMessage + "\n", false);
            }
            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // Success opens the due-date section with the main layout and the cancel button, and
            // hides every other form.
            if (success) {

                PaymentUtility.showLayout(layoutMain, layoutProperty);
                PaymentUtility.showLayout(layoutChangeDueDate, subLayoutChangeDueDate);
                PaymentUtility.hideLayout(layoutProgress, layoutClose);
                PaymentUtility.showCancelButton(true, imgCancel, imgLeftArrow);
                if (!next_due.isEmpty()) {
                    // next_due is converted to the display form in place, so loadDate and
                    // enableChangeDueDateButton receive dd/MM/yyyy. Passing it through
                    // calcuateDays and simpleDateFormat leaves the same text.
                    next_due = Common.formatDate(next_due, dateFormatFrom, dateFormatTo);
                    Calendar calendar = calcuateDays(next_due);
                    lblDueDatePicker.setText(simpleDateFormat.format(calendar.getTime()));
                }
                // For a picked date, the server's selected_due replaces what the picker wrote,
                // after conversion to dd/MM/yyyy. loadDate then opens the picker at it.
                if (_type.equalsIgnoreCase("SELECTED_DUE")) {
                    SELECTED_DUE = Common.formatDate(SELECTED_DUE, dateFormatFrom, dateFormatTo);
                    lblDueDatePicker.setText(SELECTED_DUE);
                }
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
                // Runs after the label is set, so the button follows the date now shown.
                enableChangeDueDateButton(next_due);
                lblNextRent.setText("Your next rent is due to be paid on the " + next_due + " . You can increase that payment to better suit the day you are paid or to pay additional rent in advance. You need to choose the end date for that next payment");
                lblChangeDueDateAmount.setText("$ " + Common.stringformatAmount(rentamount));

                PaymentUtility.hideLayout(layoutPayByCard, layoutNewCard, layoutListCard, layoutPayByAccount, layoutListAccount, layoutNewAccount, layoutRentLedger, layoutPayNow, layoutChangeAmount, layoutNewAmount, layoutChangeFrequency, subLayoutFrequency);

            } else {
                errorMessageLayout(errorMessage);
            }
        }

        @Override
        protected void onCancelled() {

        }
    }


    /**
     * Loads the gateway settings for property_id from TenantPaymentParams. Each gateway section
     * present fills its endpoint and keys, allowed_cards fills arrVaildCards, and
     * notallowed_card_message replaces the invalid-card text. errorPaymentGeteway records the
     * outcome for payNewCard. On success onPostExecute opens the new-card form, and on failure the
     * error result shows.
     */
    public class PaymentGatewayTask extends AsyncTask<Void, Void, Boolean> {
        private String errorMessage;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            String url = ApiEndPoint.url("TenantPaymentParams");
            try {
                ANRequest.MultiPartBuilder anBuilder = AndroidNetworking.upload(url);
                Map<String, Object> mapData = new HashMap<>();
                mapData.put("property_id", String.valueOf(property_id));
                mapData.put("ANDROID_VERSION", Common.getAndroidVersion(Build.VERSION.SDK_INT));
                mapData.put("ANDRIOD_BUILD_VERSION", "1.0.57");

                String dataString = new Gson().toJson(mapData);
                anBuilder.addMultipartParameter("data", dataString);

                anBuilder.addHeaders("Authorization", "Bearer " + Common.getAccessToken(getApplicationContext()));
                anBuilder.setPriority(Priority.HIGH);
                ANRequest anRequest = anBuilder.build();
                JSONObject response = Common.parseResponse(anRequest);
                // The gateway keys and secret are masked, as in the log file below.
                Log.v("JSONRESPONSE==", PaymentUtility.getMaskedGatewayResponse(response.toString()));
                if (response.has("success") && response.get("success").equals("OK")) {
                    success = true;
                    errorPaymentGeteway = "success";
                    if (response.has("data")) {

                        JSONObject jData = response.getJSONObject("data");

                        // A section missing a key makes getString throw, and the catch then marks
                        // the whole fetch as failed.
                        if (jData.has("integrapay")) {
                            jsonIntegrapay = jData.getJSONObject("integrapay");
                            _INTEGRAPAY_API_ENDPOINT = Common.cstring(jsonIntegrapay.getString("endpoint"));
                            _INTEGRAPAY_BUSINESS_KEY = Common.cstring(jsonIntegrapay.getString("business_key"));
                            _integraPayEndPoint = _INTEGRAPAY_API_ENDPOINT;
                            Common.appendLogFile("_INTEGRAPAY_API_ENDPOINT:" + _INTEGRAPAY_API_ENDPOINT + "\n", false);
                            Common.appendLogFile("_INTEGRAPAY_BUSINESS_KEY:" + PaymentUtility.getMaskedData(_INTEGRAPAY_BUSINESS_KEY) + "\n", false);
                        }
                        if (jData.has("webdosh")) {
                            jsonwebdosh = jData.getJSONObject("webdosh");
                            _WEBDOSH_API_ENDPOINT = Common.cstring(jsonwebdosh.getString("endpoint"));
                            _WEBDOSH_MERCHANT_ID = Common.cstring(jsonwebdosh.getString("merchant_id"));
                            _WEBDOSH_SECRET = Common.cstring(jsonwebdosh.getString("secret"));
                            _webdoshEndpoint = _WEBDOSH_API_ENDPOINT;

                            Common.appendLogFile("_WEBDOSH_API_ENDPOINT:" + _WEBDOSH_API_ENDPOINT + "\n", false);
                            Common.appendLogFile("_WEBDOSH_MERCHANT_ID:" + PaymentUtility.getMaskedData(_WEBDOSH_MERCHANT_ID) + "\n", false);
                            Common.appendLogFile("_WEBDOSH_SECRET:" + PaymentUtility.getMaskedData(_WEBDOSH_SECRET) + "\n", false);
                        }


                        // Cleared before reading, so a response without allowed_cards removes any
                        // earlier restriction.
                        arrVaildCards.clear();
                        if (jData.has("allowed_cards")) {
                            allowed_cards = jData.getString("allowed_cards");
                            if (!allowed_cards.isEmpty()) {
                                // A JSON-looking list such as ["X","Y"] loses its brackets and
                                // quotes, becomes X,Y and is split into x and y after
                                // lower-casing.
                                allowed_cards = allowed_cards.replace("]","").replace("[","").replace("\"","");
                                String strCards[] = allowed_cards.split(",");
                                if (strCards.length > 0) {
                                    for (int i = 0; i < strCards.length; i++) {
                                        String card = strCards[i];
                                        arrVaildCards.add(card.toLowerCase());
                                    }
                                }
                            }
                        }
                        // A server message replaces the text built from the allowed list for
                        // rejected cards.
                        if (jData.has("notallowed_card_message")) {
                            invalidcard_message = jData.getString("notallowed_card_message");
                        }


                    }


                } else {
                    success = false;
                    errorPaymentGeteway = "error";
                    Common.appendLogFile(":Gateway settings not success:\n", false);

                }

            } catch (Exception e) {
                success = false;
                errorPaymentGeteway = "error";
                errorMessage = e.getMessage();
                Common.appendLogFile("Gateway settings Exceptions:" + errorMessage + "\n", false);
            }
            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (success) {
                // Restores the main layout from the progress view before the card form opens
                // inside it.
                PaymentUtility.showLayout(layoutMain, layoutProperty);
                PaymentUtility.hideLayout(layoutProgress, layoutClose);
                PaymentUtility.showCancelButton(true, imgCancel, imgLeftArrow);
                showLayoutPayCard();


            } else {
                errorMessageLayout(errorMessage);
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    // Re-validates the payment forms whenever the watched field changes
    private class CommonTextWatcher implements TextWatcher {

        private View view;

        private CommonTextWatcher(View view) {
            this.view = view;
        }

        /**
         * Reads every form field on each change, whichever field changed, because each button
         * depends on several fields. strChangeAmount is the changed field's text and is used only
         * in the change-amount case.
         */
        @Override
        public void afterTextChanged(Editable s) {

            String strChangeAmount = s.toString();

            String accname = txtAccName.getText().toString().trim();
            String accnumber = txtAccNumber.getText().toString().trim();
            String bsb = txtBsb.getText().toString().trim();

            String cardname = txtCardName.getText().toString().trim();
            String cardnumber = txtCardNumber.getText().toString().trim();
            String strcvd = txtCvc.getText().toString().trim();

            switch (view.getId()) {
                case R.id.payment_txtaccname:
                    // Account rule, identical in its three cases: the name is non-empty, the
                    // account number has 6 to 10 characters and the BSB has 6 to 7, so 123456 and
                    // 123-456 both pass.
                    if (accname.length() > 0 && accnumber.length() > 0
                            && accnumber.length() >= 6 && accnumber.length() <= 10
                            && bsb.length() > 0
                            && bsb.length() >= 6 && bsb.length() <= 7) {
                        PaymentUtility.enableObject(true, layoutButtonPayByAccount, lblChangeAccount);
                    } else {
                        PaymentUtility.enableObject(false, layoutButtonPayByAccount, lblChangeAccount);
                    }
                    break;
                case R.id.payment_txtaccnumber:
                    if (accname.length() > 0 && accnumber.length() > 0
                            && accnumber.length() >= 6 && accnumber.length() <= 10
                            && bsb.length() > 0
                            && bsb.length() >= 6 && bsb.length() <= 7) {
                        PaymentUtility.enableObject(true, layoutButtonPayByAccount, lblChangeAccount);
                    } else {
                        PaymentUtility.enableObject(false, layoutButtonPayByAccount, lblChangeAccount);
                    }
                    break;
                case R.id.payment_txtbsb:
                    if (accname.length() > 0 && accnumber.length() > 0
                            && accnumber.length() >= 6 && accnumber.length() <= 10
                            && bsb.length() > 0
                            && bsb.length() >= 6 && bsb.length() <= 7) {
                        PaymentUtility.enableObject(true, layoutButtonPayByAccount, lblChangeAccount);
                    } else {
                        PaymentUtility.enableObject(false, layoutButtonPayByAccount, lblChangeAccount);
                    }
                    break;
                case R.id.payment_txtcardcvc:
                    // Card rule, kept identical in the name, number and CVC cases: the name is
                    // non-empty and countInvalidCardNameChars returns 0, the number passes isValid and is 16 to
                    // 19 characters, the month and year labels are non-empty, and the CVC is 3 to
                    // 4 characters. The month/year check runs last and only if every earlier test
                    // passes.
                    if (cardname.length() > 0 && Common.countInvalidCardNameChars(txtCardName.getText().toString().trim()) == 0
                            && cardnumber.length() > 0
                            && txtCardNumber.isValid() && cardnumber.length() >= 16 && cardnumber.length() <= 19
                            && lblDate.getText().toString().length() > 0
                            && lblYear.getText().toString().length() > 0
                            && strcvd.length() > 0 && strcvd.length() >= 3 && strcvd.length() <= 4
                            && PaymentUtility.isValidMonthYear(Common.cstring(mapMonth.get(lblDate.getText().toString().trim())), spinnerYear.getSelectedItem().toString())) {
                        PaymentUtility.enableObject(true, layoutButtonPayByCard, lblPayCard);
                    } else {
                        PaymentUtility.enableObject(false, layoutButtonPayByCard, lblPayCard);
                    }
                    break;
                case R.id.payment_txtcardname:
                    if (cardname.length() > 0 && Common.countInvalidCardNameChars(txtCardName.getText().toString().trim()) == 0
                            && cardnumber.length() > 0
                            && txtCardNumber.isValid() && cardnumber.length() >= 16 && cardnumber.length() <= 19
                            && lblDate.getText().toString().length() > 0
                            && lblYear.getText().toString().length() > 0
                            && strcvd.length() > 0 && strcvd.length() >= 3 && strcvd.length() <= 4
                            && PaymentUtility.isValidMonthYear(Common.cstring(mapMonth.get(lblDate.getText().toString().trim())), spinnerYear.getSelectedItem().toString())) {
                        PaymentUtility.enableObject(true, layoutButtonPayByCard, lblPayCard);
                    } else {
                        PaymentUtility.enableObject(false, layoutButtonPayByCard, lblPayCard);
                    }
                    // Only edits to the name field recolour it: black when countInvalidCardNameChars returns 0,
                    // red otherwise.
                    if (Common.countInvalidCardNameChars(txtCardName.getText().toString().trim()) == 0)
                    {
                        txtCardName.setTextColor(getResources().getColor(R.color.colorBlack));
                    }
                    else
                    {
                        txtCardName.setTextColor(getResources().getColor(R.color.colorRed));
                    }
                    break;
                case R.id.payment_txtcardnumber:
                    if (cardname.length() > 0 && Common.countInvalidCardNameChars(txtCardName.getText().toString().trim()) == 0
                            && cardnumber.length() > 0
                            && txtCardNumber.isValid() && cardnumber.length() >= 16 && cardnumber.length() <= 19
                            && lblDate.getText().toString().length() > 0
                            && lblYear.getText().toString().length() > 0
                            && strcvd.length() > 0 && strcvd.length() >= 3 && strcvd.length() <= 4
                            && PaymentUtility.isValidMonthYear(Common.cstring(mapMonth.get(lblDate.getText().toString().trim())), spinnerYear.getSelectedItem().toString())) {
                        PaymentUtility.enableObject(true, layoutButtonPayByCard, lblPayCard);
                    } else {
                        PaymentUtility.enableObject(false, layoutButtonPayByCard, lblPayCard);
                    }
                    break;

                case R.id.payment_txtchangeamount:
                    try {
                        // The first character is taken to reject leading zeros: 0 and 05 reset the
                        // section. An empty field makes substring throw, and the catch treats that
                        // as invalid too.
                        String strChar = txtChangeAmount.getText().toString().trim().substring(0, 1);
                        if (strChangeAmount.length() > 0
                                && !txtChangeAmount.getText().toString().trim().equalsIgnoreCase("0")
                                && !strChar.equalsIgnoreCase("0")) {
                            PaymentUtility.enableObject(true, layoutButtonAmount, lblChangeAmount);

                            // A non-integer such as 12.5 throws in Integer.valueOf and lands in
                            // the catch. For 400 with a 1.5% rule plus 0.30, the button reads Pay
                            // $ 406.30 now as formatted by stringformatAmount.
                            changeamount = calculateBankCommission(paymentmethod, Integer.valueOf(txtChangeAmount.getText().toString().trim()), lblChangeAmountBankCommission);
                            PaymentUtility.showButton(true, lblChangeAmount, imgChangeAmount, getResources().getString(R.string.pay) + "  $ " + Common.stringformatAmount(changeamount) + " " + getResources().getString(R.string.now), getResources().getDrawable(R.drawable.icon_changeamount));
                        } else {
                            showChangeAmountError();
                        }
                    } catch (Exception e) {
                        showChangeAmountError();
                    }
                    break;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }

    /**
     * Copies the response by reparsing its text, then removes token, access_token and
     * temporary_token from the copy. The logged line leaves them out, while the caller still reads
     * them from the original object.
     */
    private static String responseWithoutTokens(JSONObject response) throws JSONException {
        JSONObject copy = new JSONObject(response.toString());
        copy.remove("token");
        copy.remove("access_token");
        copy.remove("temporary_token");
        return copy.toString();
    }


    /**
     * Runs one request of the payment flow named by _type. Backend types post their map as a data
     * part to the TenantPay family of endpoints, with the bearer token, and succeed on success OK.
     * Token types post JSON to the gateway endpoints and read the token from the reply.
     * onPostExecute then starts the next token step or shows the result.
     */
    public class PaymentNewTask extends AsyncTask<String, Void, Boolean> {

        private String _type, errorMessage;
        public Map<String, String> credentialDictionary = new HashMap<String, String>();


        /**
         * Wraps the card map under the key Card, which is the body sent for tokenize-card.
         */
        public Map<String, Map<String, String>> credentialDictionary_integrapay = new HashMap<String, Map<String, String>>();
        /**
         * Tokens received by this task only. The next task receives them through its map or from
         * NewCardMap, not through these fields.
         */
        String access_token = "";
        String temporary_token = "";
        /**
         * This task's own map, used in onPostExecute to build the next task. Inside this class it
         * hides the activity's params field.
         */
        Map<String, String> params = new HashMap<>();

        public PaymentNewTask(String type, Map<String, String> credentialDictionary) {
            _type = type;
            this.credentialDictionary = credentialDictionary;


        }


        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            // The result flag is shared by the chained tasks, so start each one from a failed state
            success = false;
            if (_type.equalsIgnoreCase("INTEGRAPAY_API")) {
                credentialDictionary_integrapay.put("Card", credentialDictionary);
                // The full URL is rebuilt from the saved base every time, so a second attempt does
                // not append the path twice.
                _INTEGRAPAY_API_ENDPOINT = _integraPayEndPoint + "businesses/" + _INTEGRAPAY_BUSINESS_KEY + "/services/tokenize-card";
            } else if (_type.equalsIgnoreCase("WEBDOSH_ACCESS_TOKEN")) {
                _WEBDOSH_API_ENDPOINT = "";
                // Likewise rebuilt from _webdoshEndpoint; the map is logged under the task type.
                _WEBDOSH_API_ENDPOINT = _webdoshEndpoint + "post2/access_token";
                Common.appendLogFileHash(credentialDictionary, _type, false);
            } else if (_type.equalsIgnoreCase("WEBDOSH_TEMPORARY_TOKEN")) {
                _WEBDOSH_API_ENDPOINT = "";
                _WEBDOSH_API_ENDPOINT = _webdoshEndpoint + "post2/temporary_token/create";
            } else if (_type.equalsIgnoreCase("NEW_CARD_PAY_API_METHOD") || _type.equalsIgnoreCase("EXISTING_CARD_PAY_API_METHOD") ||
                    _type.equalsIgnoreCase("NEW_BANK_PAY_API_METHOD") || _type.equalsIgnoreCase("CHANGE_ACCOUNT_API_METHOD") ||
                    _type.equalsIgnoreCase("CHANGE_FREQUENCY") || _type.equalsIgnoreCase("CHANGE_DUE_DATE") ||
                    _type.equalsIgnoreCase("REMOVE_CARD_API_METHOD") || _type.equalsIgnoreCase("REMOVE_ACCOUNT_API_METHOD")) {

                // TenantPay serves the new-card, existing-method and new-bank payments. The other
                // types choose their own endpoint, and both removal types share
                // TenantRemovePayAccount.
                String api_url = ApiEndPoint.url("TenantPay");
                if (_type.equalsIgnoreCase("CHANGE_ACCOUNT_API_METHOD")) {
                    api_url = ApiEndPoint.url("TenantPayMethod");
                } else if (_type.equalsIgnoreCase("CHANGE_FREQUENCY")) {
                    api_url = ApiEndPoint.url("TenantChangeFrequency");
                } else if (_type.equalsIgnoreCase("CHANGE_DUE_DATE")) {
                    api_url = ApiEndPoint.url("TenantChangeDue");
                } else if (_type.equalsIgnoreCase("REMOVE_CARD_API_METHOD")) {
                    api_url = ApiEndPoint.url("TenantRemovePayAccount");
                } else if (_type.equalsIgnoreCase("REMOVE_ACCOUNT_API_METHOD")) {
                    api_url = ApiEndPoint.url("TenantRemovePayAccount");
                }


                new TenantProvider.TenantDatabase(getApplicationContext());

                String db_version = String.valueOf(TenantProvider.TenantDatabase.DATABASE_VERSION);
                String android_version = Common.getAndroidVersion(Build.VERSION.SDK_INT);
                String android_device_id = Common.getDeviceId(getApplicationContext());
                // These entries are added to the caller's map object itself. The whole map is then
                // logged and sent as JSON.
                credentialDictionary.put("debug", "1");
                credentialDictionary.put("android_device_id", android_device_id);
                credentialDictionary.put("android_version", android_version);
                credentialDictionary.put("build_version", "1.0.57");
                credentialDictionary.put("db_version", db_version);
                credentialDictionary.put("SYNC_VERSION", "1.0.0");
                Common.appendLogFileHash(credentialDictionary, _type, false);
                Gson gson = new Gson();
                String jsonDict = gson.toJson(credentialDictionary);
                ANRequest.MultiPartBuilder builder = AndroidNetworking.upload(api_url);
                builder.addMultipartParameter("data", jsonDict);
                builder.addHeaders("Authorization", "Bearer " + Common.getAccessToken(getApplicationContext()));
                builder.setPriority(Priority.HIGH);
                ANRequest uploadRequest = builder.build();

                try {
                    JSONObject jsonObject = Common.parseResponse(uploadRequest);
                    // Only a "success" of "OK" counts. A parse or network exception leaves success
                    // false and keeps the exception message.
                    if (jsonObject.has("success") && jsonObject.get("success").equals("OK")) {
                        success = true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                    errorMessage = e.getMessage();
                }
            }


            // Token types post their JSON straight to the gateway URL built above, without the
            // bearer token, and read the reply through Common.parseJsonToken.
            if (_type.equalsIgnoreCase("WEBDOSH_ACCESS_TOKEN") || _type.equalsIgnoreCase("WEBDOSH_TEMPORARY_TOKEN") || _type.equalsIgnoreCase("INTEGRAPAY_API")) {
                try {
                    String jsonDict = "";
                    String requestUrl = "";
                    if (_type.equalsIgnoreCase("INTEGRAPAY_API")) {
                        Gson gson = new Gson();
                        jsonDict = gson.toJson(credentialDictionary_integrapay);
                        requestUrl = _INTEGRAPAY_API_ENDPOINT;
                    } else {
                        Gson gson = new Gson();
                        jsonDict = gson.toJson(credentialDictionary);
                        requestUrl = _WEBDOSH_API_ENDPOINT;
                    }
                    JSONObject jsonRequest = new JSONObject(jsonDict);
                    Common.appendLogFile("Payment  :" + requestUrl + "\n", false);
                    ANRequest tokenRequest = AndroidNetworking.post(requestUrl).addJSONObjectBody(jsonRequest).setPriority(Priority.HIGH).build();
                    JSONObject token_json_obj = Common.parseJsonToken(tokenRequest);
                    // The reply is logged without its token fields, using responseWithoutTokens.
                    Common.appendLogFile("Payment response:" + responseWithoutTokens(token_json_obj) + "\n", false);

                    // Parsing jsonobject response here ///
                    if (_type.equalsIgnoreCase("INTEGRAPAY_API")) {
                        // INTEGRAPAY_API counts as successful once a token field exists. getString
                        // throws when it is missing, and the catch turns that into failure.
                        integrapayToken = token_json_obj.getString("token");
                        Log.v("ResponseToken==", "token received");
                        success = true;
                    } else if (_type.equalsIgnoreCase("WEBDOSH_ACCESS_TOKEN")) {
                        // Both webdosh steps require result.response to equal success, ignoring
                        // case. Any other value leaves success false, as set at the start, and the
                        // error result shows.
                        JSONObject jsonObjectres = token_json_obj.getJSONObject("result");
                        String successres = jsonObjectres.getString("response");
                        if (successres.equalsIgnoreCase("success")) {
                            access_token = token_json_obj.getString("access_token");
                            token_json_obj.getString("token_expires");
                            success = true;
                        }
                    } else if (_type.equalsIgnoreCase("WEBDOSH_TEMPORARY_TOKEN")) {
                        JSONObject jsonObjectres = token_json_obj.getJSONObject("result");
                        String successres = jsonObjectres.getString("response");
                        if (successres.equalsIgnoreCase("success")) {
                            temporary_token = token_json_obj.getString("temporary_token");
                            token_json_obj.getString("token_expires");
                            // At least one of the two tokens must be present before the backend
                            // card request is made.
                            if (integrapayToken.isEmpty() && temporary_token.isEmpty()) {
                                errorMessage = "Payment GateWay Error::" + getResources().getString(R.string.Unable_to_Find_Payment_Gateway_tokens);
                                Common.appendLogFile(errorMessage + "\n", false);
                                success = false;
                            } else {
                                success = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                    errorMessage = e.getMessage();
                    Common.appendLogFile("Payment Request Exception:" + errorMessage + "\n", false);
                }
            }


            return success;

        }

        //----- Payment Submit---Handler--
        @Override
        protected void onPostExecute(final Boolean success) {

            // Success either starts the next step of the card chain or shows the result. The chain
            // is INTEGRAPAY_API, then WEBDOSH_ACCESS_TOKEN when the webdosh settings passed, then
            // WEBDOSH_TEMPORARY_TOKEN, then NEW_CARD_PAY_API_METHOD. Each next task is started
            // here on the UI thread, so NewCardMap reads the form there.
            if (success) {
                if (_type.equalsIgnoreCase("INTEGRAPAY_API")) {
                    if (errorWebdosh.equalsIgnoreCase("success")) {
                        params = new HashMap<>();
                        params = webdoshAccessTokenMap();
                        PaymentNewTask mPaymentNewTask = new PaymentNewTask("WEBDOSH_ACCESS_TOKEN", params);
                        mPaymentNewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "WEBDOSH_ACCESS_TOKEN");
                    } else {
                        // temporary_token is this task's field and still empty here, so only
                        // cctoken_itp carries a token.
                        params = NewCardMap(temporary_token);
                        PaymentNewTask mPaymentNewTask = new PaymentNewTask("NEW_CARD_PAY_API_METHOD", params);
                        mPaymentNewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, temporary_token);

                    }
                }
                if (_type.equalsIgnoreCase("WEBDOSH_ACCESS_TOKEN")) {
                    params = new HashMap<>();
                    // The access token goes forward inside the new task's map, as
                    // temporary_access.
                    params = webdoshTemporaryTokenMap(access_token);
                    PaymentNewTask mPaymentNewTask = new PaymentNewTask("WEBDOSH_TEMPORARY_TOKEN", params);
                    mPaymentNewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, access_token);
                }

                if (_type.equalsIgnoreCase("WEBDOSH_TEMPORARY_TOKEN")) {
                    params = new HashMap<>();
                    // NewCardMap reads the form again at this point, so its values must be
                    // unchanged since the chain started. The progress view hides the form
                    // meanwhile.
                    params = NewCardMap(temporary_token);
                    PaymentNewTask mPaymentNewTask = new PaymentNewTask("NEW_CARD_PAY_API_METHOD", params);
                    mPaymentNewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, temporary_token);

                }
                // Both payment types show Amount paid successfully. The texts are set before
                // successLayoutVisible, which captures them in the log image.
                if (_type.equalsIgnoreCase("EXISTING_CARD_PAY_API_METHOD") || _type.equalsIgnoreCase("NEW_BANK_PAY_API_METHOD")) {
                    Common.appendLogFile("Payment Request Success:" + "\n", false);
                    lblProgress.setText("Success");
                    lblProgressResult.setText("Amount paid successfully");
                    successLayoutVisible();
                }
                if (_type.equalsIgnoreCase("NEW_CARD_PAY_API_METHOD")) {
                    Common.appendLogFile("Payment Request Success:" + "\n", false);
                    lblProgress.setText("Success");
                    lblProgressResult.setText("Saved successfully");
                    successLayoutVisible();
                }
                if (_type.equalsIgnoreCase("REMOVE_CARD_API_METHOD")) {
                    Common.appendLogFile("Remove card Request Success:" + "\n", false);
                    lblProgress.setText("Success");
                    lblProgressResult.setText("Card removed successfully");
                    successLayoutVisible();
                }
                if (_type.equalsIgnoreCase("REMOVE_ACCOUNT_API_METHOD")) {
                    Common.appendLogFile("Remove account Request Success:" + "\n", false);
                    lblProgress.setText("Success");
                    lblProgressResult.setText("Account removed successfully");
                    successLayoutVisible();
                }
                if (_type.equalsIgnoreCase("CHANGE_ACCOUNT_API_METHOD")) {
                    Common.appendLogFile("Payment Request Success:" + "\n", false);
                    lblProgress.setText("Success");
                    lblProgressResult.setText("Changed successfully");
                    successLayoutVisible();
                }
                if (_type.equalsIgnoreCase("CHANGE_FREQUENCY")) {
                    Common.appendLogFile("Change Frequency Success:" + "\n", false);
                    lblProgress.setText("Success");
                    lblProgressResult.setText("Frequency change requested successfully");
                    lblProgressResult.setText("Frequency change requested successfully");
                    successLayoutVisible();
                }
                if (_type.equalsIgnoreCase("CHANGE_DUE_DATE")) {
                    Common.appendLogFile("Change Due Date Success:" + "\n", false);
                    lblProgress.setText("Success");
                    lblProgressResult.setText("Change Due date requested successfully");
                    lblProgressResult.setText("Change Due date requested successfully");
                    successLayoutVisible();
                }
            } else {
                // The failure is logged with the type and the message, which is null when the
                // server replied without success OK.
                Common.appendLogFile("Payment Request not Success:  " + _type + "  " + errorMessage + "\n", false);
                // A failed INTEGRAPAY_API step moves on to WEBDOSH_ACCESS_TOKEN when the webdosh
                // settings passed. Every other failure shows the error result.
                if (_type.equalsIgnoreCase("INTEGRAPAY_API")) {
                    if (errorWebdosh.equalsIgnoreCase("success")) {
                        params = new HashMap<>();
                        params = webdoshAccessTokenMap();
                        PaymentNewTask mPaymentNewTask = new PaymentNewTask("WEBDOSH_ACCESS_TOKEN", params);
                        mPaymentNewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "WEBDOSH_ACCESS_TOKEN");
                    } else {
                        errorMessageLayout(errorMessage);
                    }

                } else {
                    errorMessageLayout(errorMessage);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}

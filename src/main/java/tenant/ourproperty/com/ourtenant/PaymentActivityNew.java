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

/**
 * Payment screen for the current property: it handles its own clicks, pull-to-refresh and cursor
 * loader callbacks, so those callbacks always come back to this instance.
 */
public class PaymentActivityNew extends OurTenantActivity implements
        View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    public ImageView imgCancel;
    public EditText txtChangeAmount, txtCardName, txtCvc, txtAccName, txtAccNumber, txtBsb;
    Toolbar actionBar;
    public ProgressBar progressBar;
    private static final int REQUEST_USER_CARDS = 0;
    private static final int REQUEST_USER_BANKS = 1;
    HashMap<String, String> hashMap_userCards;
    private ListView listviewAccount, listviewCard;
    public ImageView imgLeftArrow, imgSync, imgPay, imgRent, imgClose, imgProgress,
            imgChangeAmount, imgChangeAccount, imgChangeDueDate, imgChangeFrequency, imgReward;
    public RelativeLayout sublayoutMain, layoutMain, layoutProperty, layoutPayByCard, layoutChangeAmount, layoutRentLedger;
    public RelativeLayout subLayoutFrequency;
    public RelativeLayout layoutProgress, layoutChangeFrequency, layoutChangeDueDate;
    public RelativeLayout layoutError, layoutClose, layoutPayByAccount, layoutPayNow, layoutListCard, layoutListAccount, layoutButtonPayByCard, layoutButtonRentLedger, layoutButtonPayByAccount, layoutButtonPaynowDD;
    public RelativeLayout layoutButtonFrequency, layoutButtonAmount, layoutButtonDueDate, layoutHeader, layoutFooter, layoutOtherPayment;
    public RelativeLayout layoutNewAmount, layoutNewAccount, layoutNewCard, subLayoutChangeDueDate, layoutpaiddate;
    public TextView sublblAccount, sublblCard, lblDishonourAmount, lblFail, lblPayByCardBankCommission, lblPayByAccountBankCommission, lblPayNowBankCommission, lblChangeAmountBankCommission, lblPaidDateTxt, lblRentDueTxt, lblLastPaidTxt;
    public TextView lblRentDue, lblPaidDate, lblLastPaid, lblBankCommission, lblDeposit, lblChangeAccount, lblPaynow, lblDrawn, lblPropertyChange;
    public TextView lblPropertyaddress, lblOtherPayment, lblChangeAmount;
    public TextView lblOverDue, lblFailMessage, lblRent, lblPaid, lblDue, lblAmount, lblPayCard, lblDate, lblYear, lblProgress, lblProgressResult;
    public TextView lblDueDatePicker, lblNextRent, lblChangeDueDateAmount, lblRequestedDueDate, lblChangeFrequency, lblSharedMessage, lblDeferr;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Button btnChangeProperty;
    private ScrollView scrollView;
    private CustomSpinner spinnerPropertyChange;
    private CustomSpinner spinnerDate, spinnerYear, spinnerFrequency;
    public EditTextCard txtCardNumber;
    private MyApplication myApplication;
    private RelativeLayout layoutInternetConnection;
    private int mYear, mMonth, mDay, mHour, mMinute;
    public boolean bool_success = false;
    private Property property;
    long property_id = 0, leaseid = 0;
    String due_date = "", rent_address = "";
    String bank_accno = "", cardnumber = "", cc_ref = "", paidtodate = "", period = "", paymentmethod = "", _chargesPaymentMethod = "", _chargesAccRef = "", info = "", lasdpaiddate = "", charge_period = "", tenant_period = "";
    String next_due = "", rentamount = "", SELECTED_DUE = "", lease_start = "";
    /**
     * This field is static, so every instance of the activity shares this value, and it survives
     * restartActivity for as long as the process lives.
     */
    public static String CHREF = "";
    private HashMap<String, String> mapMonth = new HashMap<>();
    private Receiver receiver = null;
    double rent = 0.0d, bankcommission = 0.0d, overdueamount = 0.0d, dishonourAmount = 0.0d;
    String chargesPayAmount = "", overduePayAmount = "", changeamount = "";
    String legacy_payment_type = "OP";
    public int SKIP_PROCESSING = 0;
    public String PAYMENT_DESCRIPTION = "";
    double propertyRent = 0, chargesAmount = 0, paymentchargesAdditionalAmount = 0;
    double charge_rent = 0, tenant_rent = 0;
    /**
     * dateFormatFrom and dateFormatTo reorder a year-first date such as yyyy-MM-dd into the
     * day-first dd/MM/yyyy form used on screen.
     */
    String dateFormatFrom = "yyyy-MM-dd";
    String dateFormatTo = "dd/MM/yyyy";
    /**
     * This uses the dd/MM/yyyy pattern, the same as dateFormatTo. SimpleDateFormat is not
     * thread-safe, so it should only be used from the UI thread.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    Date dtChargeDate = null, currentDate = null;
    ArrayList<HashMap<String, String>> arrayList_userCards = new ArrayList<>(), arrayList_userBankAccounts = new ArrayList<>();
    boolean success = false;
    private String _WEBDOSH_API_ENDPOINT = "", _INTEGRAPAY_API_ENDPOINT = "", _INTEGRAPAY_BUSINESS_KEY = "";
    private String _WEBDOSH_MERCHANT_ID = "", _WEBDOSH_SECRET = "", _webdoshEndpoint = "";
    private String integrapayToken = "", strSwap = "", errorPaymentGeteway = "", errorWebdosh = "";
    Bitmap bitmapHeader = null, bitmapProgress = null, bitmapChangeDue = null;
    private JSONObject jsonIntegrapay = null, jsonwebdosh = null;
    private String _LOG_PAYMENT_META = "", _LOG_PAYMENT_CHARGE_RECORD_BEFORE = "", _LOG_TENANT_LEASE_RECORD_BEFORE = "";
    private String _LOG_PAYMENT_DETAIL_BEFORE = "", _LOG_USER_ACCOUNTS_RECORD_BEFORE = "", _LOG_PAYMENT_PROGRESS = "";
    private String _LOG_PAYMENT_TYPE = "", _LOG_CHANGE_DUE = "", _integraPayEndPoint = "";
    private boolean bolFirstTime = false;
    String bankchargesText = "Bank charges inc.";
    Map<String, String> params = new HashMap<>();
    String reqfrom = "and";
    String accno = "", card_number = "", accRef = "";
    ArrayList<String> arraylistFrequency = new ArrayList<>();
    private DatePickerDialog datePickerDialog = null;
    private int payment_system_pending = 0;
    private int payment_map = 0;
    private String invalidcard_message = "", allowed_cards = "", requestdue_date = "";
    private ArrayList<String> arrVaildCards = new ArrayList<>();
    private int parent_id = 0;
    private String account_id = "";
    private String ccRef = "";
    private String adjust = "", deferr = "", repay = "";

    /**
     * Binds every view by id, so it must run after setContentView, because findViewById only
     * searches the inflated layout and returns null before that. It also reads myApplication, so
     * that field must be assigned first, as onCreate does.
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
        // INVISIBLE rather than GONE keeps the spinner's space in the layout, so the views placed
        // around it do not shift.
        spinnerPropertyChange.setVisibility(View.INVISIBLE);
        spinnerDate = (CustomSpinner) findViewById(R.id.payment_spndate);
        spinnerYear = (CustomSpinner) findViewById(R.id.payment_spnyear);
        spinnerFrequency = (CustomSpinner) findViewById(R.id.payment_spinnerfrequency);
        progressBar = (ProgressBar) findViewById(R.id.payment_progressbar);
        btnChangeProperty = (Button) findViewById(R.id.proprty_btnChange);
        imgReward = (ImageView) findViewById(R.id.payment_imgReward);
        imgChangeDueDate = (ImageView) findViewById(R.id.payment_imgchangeDueDate);
        // The value from Common.showReWard() is passed straight to setVisibility, so it must be
        // View.VISIBLE, INVISIBLE or GONE.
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

        // Each input gets its own watcher bound to that field, so the watcher knows which field
        // changed.
        txtCardName.addTextChangedListener(new CommonTextWatcher(txtCardName));
        txtCardNumber.addTextChangedListener(new CommonTextWatcher(txtCardNumber));
        txtCvc.addTextChangedListener(new CommonTextWatcher(txtCvc));
        txtChangeAmount.addTextChangedListener(new CommonTextWatcher(txtChangeAmount));
        txtAccName.addTextChangedListener(new CommonTextWatcher(txtAccName));
        txtAccNumber.addTextChangedListener(new CommonTextWatcher(txtAccNumber));
        txtBsb.addTextChangedListener(new CommonTextWatcher(txtBsb));

        // The connection banner is set once, when the controls are bound. Nothing in this block
        // updates it if connectivity changes later.
        if (myApplication.isOnline()) {
            layoutInternetConnection.setVisibility(View.GONE);
        } else {
            layoutInternetConnection.setVisibility(View.VISIBLE);
        }
        // This must be set, or a pull gesture shows the spinner and never calls onRefresh.
        swipeRefreshLayout.setOnRefreshListener(this);
    }

	/**
	 * Nothing is removed here; the card reference goes to the confirmation alert under the
	 * "REMOVE_CARD" action.
	 */
	public void removeCard(String cardRef) {
		ShowCustomPayAlert("REMOVE_CARD", cardRef);
	}

	/**
	 * Keeps account_id and ccRef on the activity so a later save can find the edited record, then
	 * pre-fills the bank account fields.
	 */
	public void editAccount(String account_id, String ccRef,
			String account_name, String account_number, String branch) {
		this.account_id = account_id;
		this.ccRef = ccRef;

		txtAccNumber.setText(account_number);
		txtAccName.setText(account_name);
		txtBsb.setText(branch);

		// Posting queues the scroll behind any pending layout pass, so fullScroll measures the
		// content after the new text is laid out and reaches the real bottom.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(View.FOCUS_DOWN);
			}
		});
	}

	/**
	 * Like removeCard, this only opens the confirmation alert, here with the "REMOVE_ACCOUNT"
	 * action.
	 */
	public void removeAccount(String accRef) {
		ShowCustomPayAlert("REMOVE_ACCOUNT", accRef);
	}

	/**
	 * Relaunches the screen with the same intent and extras. Calling overridePendingTransition(0,
	 * 0) after both finish and startActivity suppresses the close and open animations, so the
	 * reload looks seamless.
	 */
	public void restartActivity() {
		finish();
		bolFirstTime = false;
		overridePendingTransition(0, 0);
		startActivity(getIntent());
		overridePendingTransition(0, 0);
	}

    /**
     * Order matters here. The layout must be inflated before initControls, and myApplication must
     * be set before initControls reads it. The month and year spinners are filled before
     * loadDetails and before editCard looks up positions in them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_new);
        myApplication = (MyApplication) getApplicationContext();
        actionBar = (Toolbar) findViewById(R.id.payment_actionBar);
        setSupportActionBar(actionBar);
        initControls();
        setClickListener();
        loadProperty();
        setBankAccountMaxLength();
        Common.setColorFilter(imgRent, "#FFFFFF");
        // mapMonth is replaced by the map that loadMonth returns, not merged with the empty map it
        // was created with.
        mapMonth = PaymentUtility.loadMonth(this, spinnerDate);
        PaymentUtility.loadYear(getApplicationContext(), spinnerYear);
        loadDetails();
        PaymentUtility.initClient(getApplicationContext());
        registerReceiver();
        // The sync icon is only ever made visible here, so when no sync is running it keeps
        // whatever visibility the layout gives it.
        if (Common.IS_SYNC_PROGRESS) {
            imgSync.setVisibility(View.VISIBLE);
        }
        // Log data is only built when the error panel is still hidden after the loading steps
        // above.
        if (layoutError.getVisibility() == View.GONE) {
            generateLogData();
        }
    }

    /**
     * Pre-fills the card form for editing. It stores account_id and ccRef the same way editAccount
     * does. The expiry spinners are set by finding the index of the month and year in
     * PaymentUtility's lists, so those lists must be in the same order as the spinner items.
     */
    public void editCard(String account_id, String cardRef, String cardName, String month, int year) {
        this.account_id = account_id;
        this.ccRef = cardRef;
        this.txtCardName.setText(cardName);
        // The first exact match wins. If no month matches, the spinner keeps its current
        // selection. The comparison is a plain String.equals, so "3" will not match "03".
        for (int i = 0; i < PaymentUtility.arrayListMonthsId.size(); i++) {
            String monthId = PaymentUtility.arrayListMonthsId.get(i);
            if (monthId.equals(month)) {
                spinnerDate.setSelection(i);
                break;
            }
        }
        for (int i = 0; i < PaymentUtility.arrayListYear.size(); i++) {
            // Unboxing with intValue means a null entry in arrayListYear would throw a
            // NullPointerException here.
            int yearId = PaymentUtility.arrayListYear.get(i).intValue();
            // The index found is the spinner position: a year stored at index 3 of arrayListYear
            // selects item 3.
            if (yearId == year) {
                spinnerYear.setSelection(i);
                break;
            }
        }

        // Posted for the same reason as in editAccount: the scroll waits until the filled-in
        // fields have been laid out.
        scrollView.post(new Runnable() {
            @Override
            public void run() {

                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

}

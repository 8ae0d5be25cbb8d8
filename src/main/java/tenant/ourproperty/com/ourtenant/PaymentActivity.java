package tenant.ourproperty.com.ourtenant;

import adapters.UserCardsAdapter;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.google.gson.Gson;

import general.Actions;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

import panel.CustomSpinner;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.common.PaymentUtility;
import tenant.ourproperty.com.ourtenant.common.Utils;
import tenant.ourproperty.com.ourtenant.models.PaymentCharges;
import tenant.ourproperty.com.ourtenant.models.PaymentCommission;
import tenant.ourproperty.com.ourtenant.models.Property;
import tenant.ourproperty.com.ourtenant.models.TenantLease;
import tenant.ourproperty.com.ourtenant.models.User;
import tenant.ourproperty.com.ourtenant.models.UserAccounts;

/**
 * Activity that is its own click listener, swipe-refresh listener and loader callback, so the
 * switch statements in onClick, onCreateLoader and onLoadFinished are the single dispatch points
 * for those events. Most state is kept in package-private or private fields that loadDetails fills
 * and later handlers read, so the order in which loadDetails, the dialogs and the tasks run
 * decides what values a request carries.
 */
public class PaymentActivity extends OurTenantActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Loader IDs passed to initLoader; onCreateLoader and onLoadFinished switch on them to pick
     * the bank-account or card query and the list view that receives the rows.
     */
    private static final int REQUEST_USER_BANKS = 1;
    private static final int REQUEST_USER_CARDS = 0;
    private ImageView imgLeftArrow;
    private TextView lblRent, lblpropertyaddress, lblPaynow, lblPayCard, lblchangeaccount, lblPropertyChange;
    private ImageView imgRent;
    private MyApplication myApplication;
    private ImageView imgReward;
    private Toolbar actionBar;
    private CustomSpinner spinnerPropertyChange;
    private RelativeLayout layoutError;
    private RelativeLayout layoutHeader, layoutBody, layoutCard, layoutAccount, layoutBodyCard, layoutBodyChangeAmount,
            layoutPayNow, layoutMain, layoutInternetConnection, layoutRentLedger, layoutProperty, layoutBodyAccount,
            layoutChangeAmount, layoutProgress, layoutClose, layoutButtonPayByAccount, layoutButtonPayByCard,
            layoutButtonAmount;
    private RelativeLayout layoutDates;
    private TextView lblLastPaid, lblPaidDate, lblRentDue, lblOverDue;
    private TextView lblAmount, lblDrawn, lblBankCommission;
    private TextView lblFail, lblFailMessage, lblDishonourAmount, lblPayNowBankCommission, lblChangeAmountBankCommission;

    private CustomSpinner spinnerDate, spinnerYear;
    private TextView lblDate, lblYear;
    private TextView lblChangeAmount;
    private ImageView imgProgress, imgSync;
    private TextView lblProgress;
    private TextView lblProgressResult;
    public ProgressBar progressBar;
    private ListView listviewCard, listviewAccount;
    private Button btnChangeProperty;

    public EditTextCard txtCardNumber;
    public EditText txtCardName, txtCvc;
    public EditText txtAccName, txtAccNumber, txtBsb;
    public EditText txtChangeAmount;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Lease and charge values below are overwritten by loadDetails for the selected property; rent
     * and period start at 0.0 and "" so the fallbacks in loadDetails can detect a missing lease
     * value.
     */
    long property_id = 0;
    int leaseid = 0;
    double rent = 0.0;
    double bankcommission = 0.0;
    double overdueamount = 0.0;
    double dishonourAmount = 0.0;
    double chargesAmount = 0.0;
    String dateFormatFrom = "yyyy-MM-dd";
    String dateFormatTo = "dd/MM/yyyy";
    /**
     * Parses the dd/MM/yyyy strings that Common.formatDate produces from the stored yyyy-MM-dd
     * values, for the charge-date and paid-to-date comparisons.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    Date dtChargeDate = null;
    Date currentDate = null;

    String reqfrom = "and";
    String accno = "";
    String card_number = "";
    String accRef = "";
    /**
     * Charge reference of the current charge row, read from the charge cursor in loadDetails and
     * sent with pay, change-amount, new-card and new-account requests. Being static, it keeps the
     * last loaded value across instances of this screen until loadDetails reads a charge row
     * again.
     */
    public static String CHREF = "";
    String bankchargesText = "Bank charges inc.";
    ArrayList<HashMap<String, String>> arrayList_userCards = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> arrayList_userBankAccounts = new ArrayList<HashMap<String, String>>();
    HashMap<String, String> hashMap_userCards;

    String due_date = "";
    String paidtodate = "";
    String lasdpaiddate = "";

    String period = "";
    String paymentmethod = "";
    String changeamount = "";
    String _chargesPaymentMethod = "";
    String _chargesAccRef = "";
    String info = "";

    String bank_accno = "";
    String cardnumber = "";
    String cc_ref = "";

    String chargesPayAmount = "";
    String overduePayAmount = "";

    String strSwap = "";
    String errorPaymentGeteway = "";
    String errorWebdosh = "";

    /**
     * Result flag written by both background task types and read by the Close handler: true there
     * restarts the screen, false returns to the form.
     */
    boolean success = false;
    Map<String, String> params = new HashMap<>();
    /**
     * The first property selection after the spinner is filled skips generateLogData, since
     * onCreate already attempted it; later selections take a fresh before-snapshot for the newly
     * loaded property.
     */
    private boolean bolFirstTime = false;
    private Receiver receiver = null;
    /**
     * Maps the month label shown in lblDate to the month value sent as the card expiry; filled by
     * PaymentUtility.loadMonth in onCreate and read by every expiry check and card request.
     */
    private HashMap<String, String> mapMonth = new HashMap<String, String>();

    /**
     * Gateway settings objects from PaymentGatewayTask; a null here means that gateway was not in
     * the last settings response, which payNewCard uses to decide which gateways to check, and the
     * network receiver uses to refetch settings.
     */
    private JSONObject jsonIntegrapay = null;
    private JSONObject jsonwebdosh = null;

    /**
     * The *_API_ENDPOINT fields are reused: PaymentGatewayTask stores the base address in them,
     * and PaymentNewTask later overwrites them with the full request address. The lower-case
     * _webdoshEndpoint and _integraPayEndPoint keep the base so each rebuild starts from it.
     */
    private String _WEBDOSH_API_ENDPOINT = "";
    private String _INTEGRAPAY_API_ENDPOINT = "";
    private String _INTEGRAPAY_BUSINESS_KEY = "";
    private String _WEBDOSH_MERCHANT_ID = "";
    private String _WEBDOSH_SECRET = "";
    private String _webdoshEndpoint = "";
    private String _integraPayEndPoint = "";
    private String integrapayToken = "";

    Bitmap bitmapHeader = null;
    Bitmap bitmapProgress = null;
    /**
     * Pieces of one payment log entry: the meta text and before-snapshots come from logFile, the
     * type from the dialog confirm, and the progress snapshot from bitmapProgress, which writes
     * them out together and then empties them.
     */
    private String _LOG_PAYMENT_META = "";
    private String _LOG_PAYMENT_CHARGE_RECORD_BEFORE = "";
    private String _LOG_PAYMENT_DETAIL_BEFORE = "";
    private String _LOG_PAYMENT_PROGRESS = "";
    private String _LOG_PAYMENT_TYPE = "";
    private Property property;

    /**
     * Order matters here: controls are bound before listeners are set, the property spinner is
     * filled before the month and year spinners, and the receiver is registered last so sync and
     * payment broadcasts only reach a fully built screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        myApplication = (MyApplication) getApplicationContext();
        actionBar = (Toolbar) findViewById(R.id.payment_actionBar);
        setSupportActionBar(actionBar);
        initControls();
        setClickListener();
        // Fills the property spinner; its item selection later calls loadDetails, so the lease and
        // charge fields are filled by that callback rather than by this line.
        loadProperty();
        setBankAccountMaxLength();
        Common.setColorFilter(imgRent, "#FFFFFF");
        mapMonth = PaymentUtility.loadMonth(PaymentActivity.this, spinnerDate);
        PaymentUtility.loadYear(getApplicationContext(), spinnerYear);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver();
        if (Common.IS_SYNC_PROGRESS) {
            imgSync.setVisibility(View.VISIBLE);
        }
        // A before-snapshot is only taken when the error layout is hidden, so a property with no
        // lease row does not get a payment log entry started.
        if (layoutError.getVisibility() == View.GONE) {
            generateLogData();
        }
    }

    /**
     * Captures the visible screen as a bitmap scaled to 300 by 600 and then builds the meta log
     * text from it and the current fields. It repeats the layoutError check so callers like the
     * receiver and property change can call it without checking first.
     */
    private void generateLogData() {
        if (layoutError.getVisibility() == View.GONE) {
            bitmapHeader = PaymentUtility.createBitmapFromView(layoutMain);
            bitmapHeader = Bitmap.createScaledBitmap(bitmapHeader, 300, 600, true);
            logFile();
        }
    }

    /**
     * Builds the before-state of a payment log entry from the fields loadDetails filled, using
     * "</br>" as the line separator because the entries are joined as HTML text. It must run after
     * loadDetails, otherwise the values from the previous property or the initial zeros are
     * recorded.
     */
    private void logFile() {
        _LOG_PAYMENT_META = "";
        _LOG_PAYMENT_META += "USER_ID :" + Common.user_id + "</br>";
        _LOG_PAYMENT_META += "PROPERTY_ID :" + property_id + "</br>";
        _LOG_PAYMENT_META += "LEASE_ID :" + leaseid + "</br>";
        _LOG_PAYMENT_META += "USER_PAYMENT_METHOD :" + paymentmethod + "</br>";
        _LOG_PAYMENT_META += "CHARGE_REF :" + CHREF + "</br>";
        _LOG_PAYMENT_META += "BANK_COMMISSION :" + bankcommission + "</br>";
        _LOG_PAYMENT_META += "CHARGE_AMOUNT :" + chargesAmount + "</br>";
        _LOG_PAYMENT_META += "DISHONOUR_AMOUNT :" + dishonourAmount + "</br>";
        _LOG_PAYMENT_META += "PERIOD :" + period + "</br>";
        _LOG_PAYMENT_META += "PROPERTY_RENT :" + rent + "</br>";
        _LOG_PAYMENT_META += "PAID_TO_DATE :" + paidtodate + "</br>";
        _LOG_PAYMENT_META += "DUE_DATE :" + due_date + "</br>";
        _LOG_PAYMENT_META += "OVERDUE_AMOUNT :" + overdueamount + "</br>";
        // Records the stored charge row for this lease and property, and then the header bitmap
        // from generateLogData, both tagged "BEFORE", so the log can be compared with the progress
        // snapshot taken when the request ends.
        _LOG_PAYMENT_CHARGE_RECORD_BEFORE = PaymentUtility.writeLogFilePaymentChargeRecord(getApplicationContext(), leaseid, property_id, "BEFORE");
        _LOG_PAYMENT_DETAIL_BEFORE = PaymentUtility.writeBitmapLogFile(bitmapHeader, "BEFORE");
    }

    /**
     * Binds every view once; all later methods assume these fields are non-null, so this must run
     * before setClickListener and any text watcher or spinner callback.
     */
    private void initControls() {
        layoutMain = (RelativeLayout) findViewById(R.id.payment_layout_main);
        layoutProperty = (RelativeLayout) findViewById(R.id.payment_layout_property);
        layoutHeader = (RelativeLayout) findViewById(R.id.payment_layout_header);
        layoutBody = (RelativeLayout) findViewById(R.id.payment_layout_body);
        layoutBodyCard = (RelativeLayout) findViewById(R.id.payment_layout_body_card);
        layoutChangeAmount = (RelativeLayout) findViewById(R.id.payment_layout_amount);
        layoutBodyAccount = (RelativeLayout) findViewById(R.id.payment_layout_body_account);
        layoutBodyChangeAmount = (RelativeLayout) findViewById(R.id.payment_layout_body_changeamount);
        layoutPayNow = (RelativeLayout) findViewById(R.id.payment_layout_paynow);
        layoutCard = (RelativeLayout) findViewById(R.id.payment_layout_card);
        layoutAccount = (RelativeLayout) findViewById(R.id.payment_layout_account);
        layoutRentLedger = (RelativeLayout) findViewById(R.id.payment_layout_rentledger);

        spinnerPropertyChange = (CustomSpinner) findViewById(R.id.propery_ddlChange);
        spinnerPropertyChange.setVisibility(View.INVISIBLE);
        btnChangeProperty = (Button) findViewById(R.id.proprty_btnChange);
        lblPropertyChange = (TextView) findViewById(R.id.proprty_lblChange);

        listviewCard = (ListView) findViewById(R.id.payment_listcard);
        listviewAccount = (ListView) findViewById(R.id.payment_listacc);

        imgLeftArrow = (ImageView) findViewById(R.id.payment_toolbar_imgLeftArrow);

        lblRent = (TextView) findViewById(R.id.payment_lblRent);
        lblpropertyaddress = (TextView) findViewById(R.id.payment_lblpropertyaddress);
        lblPaynow = (TextView) findViewById(R.id.payment_lblpaynow);
        lblPayCard = (TextView) findViewById(R.id.payment_lblpaycard);
        lblchangeaccount = (TextView) findViewById(R.id.payment_lblchangeaccount);

        layoutDates = (RelativeLayout) findViewById(R.id.payment_layoutdate);
        lblLastPaid = (TextView) findViewById(R.id.payment_lbllastpaid);
        lblPaidDate = (TextView) findViewById(R.id.payment_lblpaiddate);
        lblRentDue = (TextView) findViewById(R.id.payment_lblrentdue);
        lblOverDue = (TextView) findViewById(R.id.payment_lbloverdue);

        lblAmount = (TextView) findViewById(R.id.payment_lblamount);
        lblDrawn = (TextView) findViewById(R.id.payment_lbldrawn);
        lblBankCommission = (TextView) findViewById(R.id.payment_lblbankcommission);

        lblFail = (TextView) findViewById(R.id.payment_lblfail);
        lblFailMessage = (TextView) findViewById(R.id.payment_lblfailmessage);
        lblDishonourAmount = (TextView) findViewById(R.id.payment_lbldishonour_amount);
        lblPayNowBankCommission = findViewById(R.id.paynow_lblbankcommission);
        lblChangeAmountBankCommission = findViewById(R.id.paychangeamount_lblbankcommission);
        layoutInternetConnection = (RelativeLayout) findViewById(R.id.payment_layout_internetConnection);
        imgSync = (ImageView) findViewById(R.id.payment_imgsync);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);

        txtChangeAmount = (EditText) findViewById(R.id.payment_txtchangeamount);

        txtCardName = (EditText) findViewById(R.id.payment_txtcardname);
        txtCardNumber = (EditTextCard) findViewById(R.id.payment_txtcardnumber);
        txtCvc = (EditText) findViewById(R.id.payment_txtcardcvc);

        txtAccName = (EditText) findViewById(R.id.payment_txtaccname);
        txtAccNumber = (EditText) findViewById(R.id.payment_txtaccnumber);
        txtBsb = (EditText) findViewById(R.id.payment_txtbsb);

        spinnerDate = (CustomSpinner) findViewById(R.id.payment_spndate);
        spinnerYear = (CustomSpinner) findViewById(R.id.payment_spnyear);
        layoutButtonPayByCard = (RelativeLayout) findViewById(R.id.payment_contentlayoutpay_card);
        layoutButtonPayByAccount = (RelativeLayout) findViewById(R.id.payment_contentlayoutbtn_account);
        layoutButtonAmount = (RelativeLayout) findViewById(R.id.payment_contentlayoutbtn_amount);

        lblChangeAmount = (TextView) findViewById(R.id.payment_lblchangeamount_);
        lblDate = (TextView) findViewById(R.id.payment_lbldate);
        lblYear = (TextView) findViewById(R.id.payment_lblyear);
        imgRent = (ImageView) findViewById(R.id.payment_rentimg);

        layoutProgress = (RelativeLayout) findViewById(R.id.payment_layout_progress);
        lblProgress = (TextView) findViewById(R.id.payment_lblprogress);
        imgProgress = (ImageView) findViewById(R.id.payment_progressimg);
        lblProgressResult = (TextView) findViewById(R.id.payment_lblProgressResult);
        progressBar = (ProgressBar) findViewById(R.id.payment_progressbar);
        layoutClose = (RelativeLayout) findViewById(R.id.payment_Layoutclose);
        layoutError = (RelativeLayout) findViewById(R.id.payment_layout_error);

        imgReward = (ImageView) findViewById(R.id.payment_imgReward);
        imgReward.setVisibility(Common.showReWard());

        // One CommonTextWatcher per field; each keeps its own view so afterTextChanged can tell
        // which input changed and re-check the matching card, account or amount form.
        txtCardName.addTextChangedListener(new CommonTextWatcher(txtCardName));
        txtCardNumber.addTextChangedListener(new CommonTextWatcher(txtCardNumber));
        txtCvc.addTextChangedListener(new CommonTextWatcher(txtCvc));
        txtChangeAmount.addTextChangedListener(new CommonTextWatcher(txtChangeAmount));
        txtAccName.addTextChangedListener(new CommonTextWatcher(txtAccName));
        txtAccNumber.addTextChangedListener(new CommonTextWatcher(txtAccNumber));
        txtBsb.addTextChangedListener(new CommonTextWatcher(txtBsb));

        // Sets the offline banner from the current state; later changes come through the network
        // broadcasts handled by Receiver.
        if (myApplication.isOnline()) {
            layoutInternetConnection.setVisibility(View.GONE);
        } else {
            layoutInternetConnection.setVisibility(View.VISIBLE);
        }
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    /**
     * Restricts CVC, account number and BSB to digits and hyphens and caps their lengths at 4, 10
     * and 7 characters. A BSB typed with its hyphen, for example "062-000", is exactly 7
     * characters.
     */
    private void setBankAccountMaxLength() {
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
                // The pattern is applied to the whole inserted text rather than one character, so
                // pasting "12a4" drops the entire paste. A deletion has start equal to end, skips
                // the loop and returns null, which keeps the change.
                for (int i = start; i < end; i++) {
                    if (!Pattern
                            .compile("[0-9\\-]*")
                            .matcher(String.valueOf(source))
                            .matches()) {
                        return "";
                    }
                }
                return null;
            }
        };
        // The digit filter runs before the length filter in each array; returning "" rejects the
        // input and returning null lets the length filter decide.
        txtCvc.setFilters(new InputFilter[]{filter,
                new InputFilter.LengthFilter(4)});
        txtAccNumber.setFilters(new InputFilter[]{filter,
                new InputFilter.LengthFilter(10)});
        txtBsb.setFilters(new InputFilter[]{filter,
                new InputFilter.LengthFilter(7)});
    }

    /**
     * Wires all screen actions. The month, year and property spinners stay hidden behind their
     * labels and are shown only while their popup is open, which is why each closed event hides
     * the spinner again.
     */
    private void setClickListener() {
        imgLeftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        layoutCard.setOnClickListener(this);
        layoutAccount.setOnClickListener(this);
        layoutRentLedger.setOnClickListener(this);

        layoutChangeAmount.setOnClickListener(this);
        layoutButtonPayByCard.setOnClickListener(this);
        layoutButtonPayByAccount.setOnClickListener(this);
        layoutPayNow.setOnClickListener(this);
        layoutButtonAmount.setOnClickListener(this);
        lblDate.setOnClickListener(this);
        lblYear.setOnClickListener(this);
        layoutClose.setOnClickListener(this);

        imgReward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.openReward();
            }
        });
        btnChangeProperty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinnerPropertyChange.setVisibility(View.VISIBLE);
                spinnerPropertyChange.performClick();
            }
        });

        // A property change reloads the property record and the whole payment view, and also
        // stores the selection through Common.setProperty, cast to int, so other screens see the
        // same property.
        spinnerPropertyChange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                long PROPERTY_ID = spinnerPropertyChange.getSelectedItemId();
                // Column 1 of the property cursor row is read as the address for the label.
                String strAddress = ((Cursor) spinnerPropertyChange.getSelectedItem()).getString(1).toString();
                lblPropertyChange.setText(Common.formatPropertyAddress(strAddress));
                spinnerPropertyChange.setVisibility(View.INVISIBLE);
                property_id = PROPERTY_ID;
                Log.v("PROPERTY_ID===", Common.cstring(String.valueOf(property_id)));
                // The property singleton is rebound to the new id before loadDetails, because
                // loadDetails reads payment_map, rent, period and address from it.
                Cursor c = property.loadProperty(getApplicationContext(), property_id);
                property.bind(c);
                loadDetails();
                // The first selection event comes from the adapter being set in loadProperty, not
                // from the user, so it only flips the flag.
                if (!bolFirstTime) {
                    bolFirstTime = true;
                } else {
                    generateLogData();
                }
                Common.setProperty(getApplicationContext(), (int) PROPERTY_ID);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        spinnerPropertyChange.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened(Spinner spinner) {
            }

            @Override
            public void onSpinnerClosed(Spinner spinner) {
                spinnerPropertyChange.setVisibility(View.INVISIBLE);
            }
        });

        // Picking a month copies it into lblDate and then re-runs the full card check, because the
        // expiry is part of the rule that enables the pay-by-card button.
        spinnerDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String Date = spinnerDate.getSelectedItem().toString();
                lblDate.setText(Date);
                // The card button is enabled only when the name is non-empty,
                // EditTextCard.isValid() passes, the number text is 16 to 19 characters long
                // (counted as typed, hyphens included), both expiry labels are set, the CVC is 3
                // or 4 characters, and PaymentUtility.isValidMonthYear accepts the mapped month
                // with the selected year.
                if (txtCardName.getText().toString().length() > 0
                        && txtCardNumber.getText().toString().length() > 0
                        && txtCardNumber.isValid() && txtCardNumber.getText().toString().length() >= 16 && txtCardNumber.getText().toString().length() <= 19
                        && lblDate.getText().toString().length() > 0
                        && lblYear.getText().toString().length() > 0
                        && txtCvc.getText().toString().length() > 0 && txtCvc.getText().toString().length() >= 3 && txtCvc.getText().toString().length() <= 4
                        && PaymentUtility.isValidMonthYear(Common.cstring(mapMonth.get(lblDate.getText().toString().trim())), spinnerYear.getSelectedItem().toString())) {
                    PaymentUtility.enableObject(true, layoutButtonPayByCard, null);
                } else {
                    PaymentUtility.enableObject(false, layoutButtonPayByCard,
                            null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Hiding the spinner and showing its label again restores the label-only look once the
        // popup closes, whether or not a month was chosen.
        spinnerDate.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened(Spinner spinner) {
            }

            @Override
            public void onSpinnerClosed(Spinner spinner) {
                spinnerDate.setVisibility(View.GONE);
                lblDate.setVisibility(View.VISIBLE);
            }
        });

        // Same card rule as the month listener, but passes the just-selected year directly instead
        // of reading spinnerYear again.
        spinnerYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String year = spinnerYear.getSelectedItem().toString();
                lblYear.setText(year);
                if (txtCardName.getText().toString().length() > 0
                        && txtCardNumber.getText().toString().length() > 0
                        && txtCardNumber.isValid() && txtCardNumber.getText().toString().length() >= 16 && txtCardNumber.getText().toString().length() <= 19
                        && lblDate.getText().toString().length() > 0
                        && lblYear.getText().toString().length() > 0
                        && txtCvc.getText().toString().length() > 0 && txtCvc.getText().toString().length() >= 3 && txtCvc.getText().toString().length() <= 4
                        && PaymentUtility.isValidMonthYear(Common.cstring(mapMonth.get(lblDate.getText().toString().trim())), year)) {
                    PaymentUtility.enableObject(true, layoutButtonPayByCard, null);
                } else {
                    PaymentUtility.enableObject(false, layoutButtonPayByCard, null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        spinnerYear.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened(Spinner spinner) {
            }

            @Override
            public void onSpinnerClosed(Spinner spinner) {
                spinnerYear.setVisibility(View.GONE);
                lblYear.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Fills the property spinner from the user's properties and seeds property_id from its default
     * selection. With zero or one property the change button is hidden, since there is nothing to
     * switch to.
     */
    private void loadProperty() {
        property = Property.getInstance();
        property.loadUserProperty(this, spinnerPropertyChange);
        if (spinnerPropertyChange.getCount() > 0) {
            lblPropertyChange.setText(Common.formatPropertyAddress(spinnerPropertyChange.getSelectedItem().toString()));
        }
        // Hides the change button for both the empty and the single-property case.
        if (spinnerPropertyChange.getCount() <= 1) {
            btnChangeProperty.setVisibility(View.GONE);
        }
        spinnerPropertyChange.setPopupBackgroundResource(R.color.PropertyChange_BGColor);
        if (spinnerPropertyChange.getCount() > 0) {
            property_id = spinnerPropertyChange.getSelectedItemId();
        }
    }

    /**
     * Rebuilds the payment view for property_id. It first resets every section to the default
     * state, reads the lease row, then, when the property has a payment setup, reads the stored
     * card and account, the latest charge row and the user's payment method, and picks the status
     * text from the charge status.
     */
    private void loadDetails() {
        // Every call starts from this reset, so the branches below only have to turn on what they
        // need; this is why it can run again on a property change or a refresh broadcast without
        // leftover messages.
        PaymentUtility.showLayout(layoutHeader, layoutBody, layoutCard, layoutAccount, layoutRentLedger);
        PaymentUtility.hideLayout(layoutDates, layoutChangeAmount, layoutPayNow, layoutError);
        PaymentUtility.hideTextView(lblBankCommission);
        PaymentUtility.hideTextView(lblFail);
        PaymentUtility.hideTextView(lblFailMessage);
        PaymentUtility.hideTextView(lblDishonourAmount);
        PaymentUtility.hideTextView(lblAmount);
        lblDrawn.setVisibility(View.INVISIBLE);
        PaymentUtility.hideTextView(lblOverDue);

        // payment_map greater than 0 is the condition for the card, account and pay sections;
        // otherwise only the rent ledger is offered.
        int payment_map = property.payment_map;
        boolean rentERROR = false;
        Cursor c = TenantLease.getInstance().getTenantLease(getApplicationContext(), property_id);
        // Only the first lease row is read. A missing or empty cursor sets rentERROR, which later
        // hides the header and body and shows the error layout instead.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            overdueamount = Common.cdouble(c.getDouble(c.getColumnIndexOrThrow("amount_due")));
            due_date = Common.cstring(c.getString(c.getColumnIndexOrThrow("due_date")));
            rent = c.getDouble(c.getColumnIndexOrThrow("rent"));
            paidtodate = Common.cstring(c.getString(c.getColumnIndexOrThrow("paidto_date")));
            lasdpaiddate = Common.cstring(c.getString(c.getColumnIndexOrThrow("last_paid")));
            leaseid = c.getInt(c.getColumnIndexOrThrow("id"));
            period = Common.cstring(c.getString(c.getColumnIndexOrThrow("period")));
        } else {
            // The lease fields keep the values of the previously loaded property in this case, but
            // the error layout hides them.
            rentERROR = true;
        }
        if (c != null) {
            c.close();
        }
        lblpropertyaddress.setText(property.property_address1);
        // A lease rent of exactly 0.0 falls back to the property's rent; for example a lease with
        // rent 0 on a property with rent 350 shows the 350.
        if (rent == 0.0) {
            rent = property.rent;
        }
        if (period.isEmpty()) {
            period = property.period;
        }
        // Period falls back from lease to property to "weekly", so the rent label always has a
        // period after the slash.
        if (period.isEmpty()) {
            period = "weekly";
        }
        // Rent label text is "$ <amount>/<period>", for example "$ 350.00/weekly" when
        // Common.formatAmount gives two decimals.
        lblRent.setText("$ " + Common.cstring(String.valueOf(Common.formatAmount(rent))) + "/" + period);
        if (!rentERROR) {
            // Only properties with a payment setup read stored accounts and charges; the lease
            // error check above takes priority.
            if (payment_map > 0) {
                UserAccounts userAccounts = UserAccounts.getInstance();
                cardnumber = Common.cstring(userAccounts.getUserAccountDetails(getApplicationContext(), Common.user_id, "C"));
                bank_accno = Common.cstring(userAccounts.getUserAccountDetails(getApplicationContext(), Common.user_id, "B"));
                // The masked card and account strings are the ones shown in the drawn-from
                // messages and tested to decide whether Pay now and Change amount are offered.
                card_number = PaymentUtility.getMaskedCardNumber(cardnumber);
                accno = PaymentUtility.getMaskedBankAccount(bank_accno);
                accRef = PaymentUtility.getMaskedChargeRef(_chargesAccRef);
                //Show Button Name
                setButtonTitle();

                // The charge row for this lease and property drives the amounts, dates and status
                // text below; with no charge row none of that section is shown.
                Cursor cursor = PaymentCharges.getInstance().getPaymentChargeDetails(getApplicationContext(), leaseid, property_id);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    _chargesPaymentMethod = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow("payment_mode"))).toLowerCase();
                    _chargesAccRef = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow("acc_ref")));
                    bankcommission = Common.cdouble(cursor.getDouble(cursor.getColumnIndexOrThrow("bankcommission")));
                    // The stored amount includes commission, so the commission is subtracted to
                    // get the base charge; calculateBankCommission later adds the commission for
                    // the user's method back. Example: amount 410.00 with bankcommission 10.00
                    // gives chargesAmount 400.00.
                    chargesAmount = Common.cdouble(Common.cdouble(cursor.getDouble(cursor.getColumnIndexOrThrow("amount"))) - bankcommission);
                    dishonourAmount = Common.cdouble(cursor.getDouble(cursor.getColumnIndexOrThrow("dishonour_amount")));
                    // CHREF is taken from this row and later sent with every pay and add request.
                    CHREF = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow("ref")));
                    int chargeStatusn = Common.cint(cursor.getInt(cursor.getColumnIndexOrThrow("status")));
                    info = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow("info")));
                    String chargeDate = Common.formatDate(Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow("charge_date"))), dateFormatFrom, dateFormatTo);

                    // Gives the failure messages below a reason even when the charge row has no
                    // info text.
                    if (info.isEmpty()) {
                        info = "unknown error";
                    }
                    // Due and charge dates are converted to dd/MM/yyyy before
                    // PaymentUtility.getDateDay turns them into day labels; dueday is later
                    // compared with the "today" string resource to pick the failed-today message.
                    String formatDueDate = Common.formatDate(due_date, dateFormatFrom, dateFormatTo);//formatdue date
                    String dueday = PaymentUtility.getDateDay(getApplicationContext(), formatDueDate);
                    String chargeDay = PaymentUtility.getDateDay(getApplicationContext(), chargeDate);
                    try {
                        dtChargeDate = simpleDateFormat.parse(chargeDate);
                        // Both dates are cut to midnight so after() compares calendar days only. A
                        // charge date that does not parse counts as today.
                        dtChargeDate = PaymentUtility.getZeroTimeDate(dtChargeDate);
                        currentDate = PaymentUtility.getZeroTimeDate(new Date());
                    } catch (Exception ex) {
                        dtChargeDate = currentDate = PaymentUtility.getZeroTimeDate(new Date());
                    }
                    PaymentUtility.showLayout(layoutDates);
                    lblRentDue.setText(dueday);
                    lblPaidDate.setText(Common.formatDate(paidtodate, dateFormatFrom, dateFormatTo));
                    lblLastPaid.setText(Common.formatDate(lasdpaiddate, dateFormatFrom, dateFormatTo));
                    //Default laybels name--------*
                    if (due_date.contains("0000-00-00")) {
                        lblRentDue.setText("Nil");
                    }
                    if (lasdpaiddate.contains("0000-00-00")) {
                        lblLastPaid.setText("Nil");
                    }
                    if (paidtodate.contains("0000-00-00")) {
                        lblPaidDate.setText("Nil");
                    }
                    // An overdue amount above zero shows the owing line; the amount comes straight
                    // from the lease row's amount_due.
                    if (overdueamount > 0.0) {
                        lblOverDue.setText(getResources().getString(R.string.Rent_owing) + " $ " + Common.formatAmount(overdueamount));
                        PaymentUtility.showTextView(lblOverDue);
                    } else {
                        PaymentUtility.hideTextView(lblOverDue);
                    }
                    // The user's payment method decides both the commission formula and the
                    // account-or-card wording; it is lower-cased because the checks below compare
                    // with "dd" and "cc".
                    User user = User.getInstance();
                    user.load(getApplicationContext(), Common.user_id);
                    paymentmethod = Common.cstring(String.valueOf(user.payment_method)).toLowerCase();

                    PaymentUtility.showTextView(lblAmount);
                    PaymentUtility.showTextView(lblDrawn);
                    // This call fills the main amount label and lblBankCommission with the
                    // commission for the user's method. With method "cc", a 400.00 charge and a
                    // commission row of 1.5 percent plus 0.30, the label reads "$ 406.30".
                    chargesPayAmount = calculateBankCommission(paymentmethod, chargesAmount, lblBankCommission);
                    lblAmount.setText("$ " + Common.stringformatAmount(chargesPayAmount));
                    // With neither a card nor an account on file there is nothing to draw from, so
                    // the drawn-from line stays hidden.
                    if (accno.isEmpty() && card_number.isEmpty()) {
                        lblDrawn.setVisibility(View.INVISIBLE);
                    }
                    // Pay now and Change amount are shown only when something is owing and a
                    // stored card or account exists to charge.
                    if (overdueamount > 0.0) {
                        if (!card_number.isEmpty() || !accno.isEmpty()) {
                            PaymentUtility.showLayout(layoutChangeAmount, layoutPayNow);
                        }
                        // When rent is owing the Pay now button pays the overdue amount plus
                        // commission; getAmount later picks the same value for the request.
                        overduePayAmount = calculateBankCommission(paymentmethod, overdueamount, lblPayNowBankCommission);
                        lblPaynow.setText(getResources().getString(R.string.pay) + " $ " + Common.stringformatAmount(overduePayAmount) + " " + getResources().getString(R.string.now));
                    } else {
                        // With nothing owing, chargesPayAmount is computed again so the Pay now
                        // commission label, not the main one, is filled.
                        chargesPayAmount = calculateBankCommission(paymentmethod, chargesAmount, lblPayNowBankCommission);
                        lblPaynow.setText(getResources().getString(R.string.pay) + " $ " + Common.stringformatAmount(chargesPayAmount) + " " + getResources().getString(R.string.now));
                    }

                    // Status branches are tried in this order, so a failed or errored charge that
                    // also has a dishonour amount gets the failure messages, not the dishonour
                    // ones.
                    if (PaymentUtility.CHARGE_STATUS.QUEUE.getValue() == chargeStatusn) {
                        if (paymentmethod.equals("dd")) {
                            lblDrawn.setText(getResources().getString(R.string.is_currently_being_drawn_from_account_ending) + " " + accno);
                        } else if (paymentmethod.equals("cc")) {
                            lblDrawn.setText(getResources().getString(R.string.is_currently_being_drawn_from_card_ending) + " " + card_number);
                        }
                    } else if (PaymentUtility.CHARGE_STATUS.FAILED.getValue() == chargeStatusn || PaymentUtility.CHARGE_STATUS.ERROR.getValue() == chargeStatusn) {
                        // Failed or errored charge: the default text says when it was drawn, and
                        // the date checks below replace it when the charge is rescheduled for a
                        // later day.
                        PaymentUtility.showTextView(lblFail);
                        PaymentUtility.showTextView(lblFailMessage);
                        lblDrawn.setTextColor(getResources().getColor(R.color.colorRed));
                        if (paymentmethod.equals("dd")) {
                            lblDrawn.setText(getResources().getString(R.string.drawn_from_account_ending) + " " + accno + " " + getResources().getString(R.string.on) + " " + chargeDay);
                        } else if (paymentmethod.equals("cc")) {
                            lblDrawn.setText(getResources().getString(R.string.drawn_from_card_ending) + " " + card_number + " " + getResources().getString(R.string.on) + " " + chargeDay);
                        }
                        // Both dates are cut to midnight in the try block above, so a charge date
                        // later than today means it has been rescheduled: the wording changes to
                        // "will be drawn", the failure headline is hidden, and the old reason is
                        // kept as a previous failure.
                        if (dtChargeDate.after(currentDate)) {
                            if (paymentmethod.equals("dd")) {
                                lblDrawn.setText(getResources().getString(R.string.will_be_drawn_from_account_ending) + " " + accno + " " + getResources().getString(R.string.on) + " " + chargeDay);
                            } else if (paymentmethod.equals("cc")) {
                                lblDrawn.setText(getResources().getString(R.string.will_be_drawn_from_card_ending) + " " + card_number + " " + getResources().getString(R.string.on) + " " + chargeDay);
                            }
                            PaymentUtility.hideTextView(lblFail);
                            lblFailMessage.setText(getResources().getString(R.string.Previous_payment_failure_reason) + " :" + info);
                        } else if (dueday.equals(getResources().getString(R.string.today))) {
                            // A due day that GetDateDay labels as today gets the failed-today
                            // headline.
                            lblFail.setText(getResources().getString(R.string.failed_today));
                            lblFailMessage.setText(getResources().getString(R.string.failed) + " " + getResources().getString(R.string.Reason) + " : " + info);
                        } else {
                            // A failure on an earlier day keeps only the reason line;
                            // displayOverDueamount below may still show lblFail with an arrears
                            // message when rent is owing.
                            PaymentUtility.hideTextView(lblFail);
                            lblFailMessage.setText(getResources().getString(R.string.failed) + " " + getResources().getString(R.string.Reason) + " : " + info);
                        }
                        // Runs after the failure texts so that, when rent is owing, its
                        // partial-payment or arrears text replaces any headline set above.
                        displayOverDueamount();
                    } else if (PaymentUtility.CHARGE_STATUS.DISHONOUR.getValue() == chargeStatusn || dishonourAmount > 0.0) {
                        // A dishonour is shown from either the status or a non-zero dishonour
                        // amount, with the dishonoured sum in its own line.
                        PaymentUtility.showTextView(lblFail);
                        lblFail.setText(getResources().getString(R.string.was_dishonoured));
                        PaymentUtility.showTextView(lblDishonourAmount);
                        lblDishonourAmount.setText(getResources().getString(R.string.Dishonoured_payment) + " $ " + dishonourAmount);
                        // Same rescheduled-date test as in the failure branch; when the charge
                        // date is today or earlier, the message says the amount is currently being
                        // drawn.
                        if (dtChargeDate.after(currentDate)) {
                            lblDrawn.setText(getResources().getString(R.string.will_be_drawn_from_account_ending) + " " + accno + " " + getResources().getString(R.string.on) + " " + chargeDay);
                        } else {
                            lblDrawn.setText(getResources().getString(R.string.is_currently_being_drawn_from_account_ending) + " " + accno);
                        }
                        displayOverDueamount();
                    } else if (PaymentUtility.CHARGE_STATUS.PENDING.getValue() == chargeStatusn) {
                        // A pending charge only states the future draw; the failure and dishonour
                        // lines stay hidden from the reset at the top.
                        if (paymentmethod.equals("dd")) {
                            lblDrawn.setText(getResources().getString(R.string.will_be_drawn_from_account_ending) + " " + accno + " " + getResources().getString(R.string.on) + " " + chargeDay);
                        } else if (paymentmethod.equals("cc")) {
                            lblDrawn.setText(getResources().getString(R.string.will_be_drawn_from_card_ending) + " " + card_number + " " + getResources().getString(R.string.on) + " " + chargeDay);
                        }
                        displayOverDueamount();
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            } else {
                // Without a payment setup the pay sections are hidden and only the rent ledger
                // link is offered.
                PaymentUtility.hideLayout(layoutCard, layoutAccount, layoutChangeAmount, layoutPayNow);
                PaymentUtility.showLayout(layoutRentLedger);
            }
        } else {
            // No lease row: the header and body give way to the error layout, which also stops
            // generateLogData from taking a before-snapshot.
            PaymentUtility.hideLayout(layoutHeader, layoutBody);
            PaymentUtility.showLayout(layoutError);
        }
    }

    /**
     * Sets lblFail to a partial-payment or arrears message when rent is owing. It relies on
     * currentDate being set by loadDetails, its only caller. Any parse or format failure is
     * swallowed and leaves lblFail as it was.
     */
    private void displayOverDueamount() {
        try {
            Date today = new Date();
            if (overdueamount > 0.0) {
                // paidtodate is converted to dd/MM/yyyy and parsed back with simpleDateFormat, so
                // a date such as "2000-01-05" becomes a Date at midnight of that day.
                Date paidDate = simpleDateFormat.parse(Common.formatDate(paidtodate, dateFormatFrom, dateFormatTo));
                // This test uses the full current time; a paid-to date later than now counts as
                // partly paid. A paid-to date of today parses to midnight, is not after now, and
                // falls to the branch below.
                if (Utils.parseDate(paidtodate, "yyyy-MM-dd").after(today)) {
                    lblFail.setText(getResources().getString(R.string.is_partially_paid));
                } else {
                    // Both sides are cut to midnight, so a paid-to date equal to today is not
                    // after currentDate and gives the arrears message.
                    paidDate = PaymentUtility.getZeroTimeDate(paidDate);
                    if (paidDate.after(currentDate)) {
                        lblFail.setText(getResources().getString(R.string.was_not_fully_paid));
                    } else {
                        lblFail.setText(getResources().getString(R.string.is_in_arrears));
                    }
                }
                PaymentUtility.showTextView(lblFail);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns amount plus the commission for the method as a "0.00" string and, when a label is
     * given, shows or hides that label with the commission. With no commission row or a null
     * cursor it returns the amount alone, for example 400 gives "400.00". With a row but a method
     * other than "dd" or "cc", the returned text stays empty.
     */
    private String calculateBankCommission(String paymentmethod, double amount, TextView lblBankCommission) {
        // An empty method is treated as direct debit, so the flat-fee formula applies.
        if (Common.cstring(paymentmethod).isEmpty()) {
            paymentmethod = "dd";
        }
        // This local shadows the bankcommission field, so the field filled by loadDetails is not
        // changed by this method.
        double bankcommission = 0.0;
        String text = "";
        DecimalFormat df = new DecimalFormat("0.00");
        PaymentCommission paymentCommission = PaymentCommission.getInstance();
        // Only the first commission row for the method is used.
        Cursor cursor = paymentCommission.getPaymentCommissions(getApplicationContext(), paymentmethod, "");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                bankcommission = Common.cdouble(cursor.getDouble(cursor.getColumnIndexOrThrow("amount")));
                double additionalamount = Common.cdouble(cursor.getDouble(cursor.getColumnIndexOrThrow("additional_amount")));
                // Direct debit adds a flat fee: amount 1.10 plus additional 0.00 on a 400.00
                // charge returns "401.10".
                if (paymentmethod.equals("dd")) {
                    bankcommission = bankcommission + additionalamount;
                    text = Common.cstring(df.format(amount + bankcommission));
                } else if (paymentmethod.equals("cc")) {
                    // Card commission is a percentage of the amount plus a fixed part: rate 1.5
                    // and additional 0.30 on 400.00 gives 6.00 + 0.30 = 6.30, returned as
                    // "406.30".
                    bankcommission = ((bankcommission * amount) / 100) + additionalamount;
                    text = Common.cstring(df.format(amount + bankcommission));
                }
                if (lblBankCommission != null) {
                    // A zero commission hides the label instead of showing a zero charge;
                    // otherwise the label reads bankchargesText followed by "$" and the fee, which
                    // spiltbankcommission later splits on "$".
                    if (bankcommission == 0.0) {
                        lblBankCommission.setVisibility(View.GONE);
                    } else {
                        lblBankCommission.setVisibility(View.VISIBLE);
                        lblBankCommission.setText(bankchargesText + "$" + Common.stringformatAmount(df.format(bankcommission)));
                    }
                }
            } else {
                // No commission row for the method: the label is left as it was and the amount is
                // returned unchanged.
                text = Common.cstring(df.format(amount));
            }
            cursor.close();
        } else {
            text = Common.cstring(df.format(amount));
        }
        return text;
    }

    /**
     * The two button labels switch together: if either a card or an account is stored, both say
     * Change; only when neither is stored do both say Add.
     */
    private void setButtonTitle() {
        if (!cardnumber.isEmpty() || !bank_accno.isEmpty()) {
            lblPayCard.setText("Change card");
            lblchangeaccount.setText("Change account");
        } else {
            lblPayCard.setText("Add card");
            lblchangeaccount.setText("Add account");
        }
    }

    /**
     * Shows the sync icon at once, then after 100 ms stops the refresh spinner, starts a sync and
     * restarts the screen so it is rebuilt from the refreshed data.
     */
    @Override
    public void onRefresh() {
        imgSync.setVisibility(View.VISIBLE);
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
     * Finishes this instance and starts the same intent again, with transitions turned off on both
     * calls so the restart does not animate.
     */
    public void restartActivity() {
        finish();
        // Reset so the new instance path treats its first property selection as the initial one.
        bolFirstTime = false;
        overridePendingTransition(0, 0);
        startActivity(getIntent());
        overridePendingTransition(0, 0);
    }

    /**
     * Listens for sync start and end, payment refresh and close-refresh requests, and network
     * found and lost; Receiver maps each to a UI change.
     */
    private void registerReceiver() {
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

    /**
     * Unregisters the receiver added in onCreate so broadcasts stop reaching a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * Handles every section and button registered with this listener. All clicks except the ledger
     * link and the four pay and save buttons first collapse the card, account, change-amount and
     * main bodies, so opening one section closes the others.
     */
    @Override
    public void onClick(View view) {
        // The excluded ids are the actions that keep the current form visible or leave the screen.
        if (view.getId() != R.id.payment_layout_rentledger
                && view.getId() != R.id.payment_contentlayoutpay_card
                && view.getId() != R.id.payment_contentlayoutbtn_account
                && view.getId() != R.id.payment_contentlayoutbtn_amount
                && view.getId() != R.id.payment_layout_paynow) {
            layoutBody.setVisibility(View.GONE);
            layoutBodyAccount.setVisibility(View.GONE);
            layoutBodyCard.setVisibility(View.GONE);
            layoutBodyChangeAmount.setVisibility(View.GONE);
        }

        switch (view.getId()) {

            // Close on the progress screen: after a successful request the screen restarts to
            // reload the new state; after a failure it returns to the form with the entered data
            // intact.
            case R.id.payment_Layoutclose:
                if (success) {
                    restartActivity();
                } else {
                    PaymentUtility.showLayout(layoutHeader, layoutBody, layoutProperty);
                    PaymentUtility.hideLayout(layoutProgress, layoutClose);
                    imgLeftArrow.setVisibility(View.VISIBLE);
                }
                break;
            // Adding a card first fetches the gateway settings; PaymentGatewayTask.onPostExecute
            // opens the card form only when that fetch succeeds.
            case R.id.payment_layout_card:
                if (myApplication.isOnline()) {
                    showProgress();
                    new PaymentGatewayTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showToast();
                }
                break;
            // Opens the bank account form and starts the loader that lists the user's signed bank
            // accounts.
            case R.id.payment_layout_account:
                layoutBodyAccount.setVisibility(View.VISIBLE);
                // initLoader reuses an existing loader with this id, so later clicks show the
                // already-loaded list without building a new query.
                getLoaderManager().initLoader(REQUEST_USER_BANKS, null, this);
                break;
            case R.id.payment_layout_rentledger:
                Intent intent = new Intent(PaymentActivity.this, RentLedgerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            // Opens the change-amount form in its reset state, with the button disabled until a
            // valid amount is typed.
            case R.id.payment_layout_amount:
                layoutBodyChangeAmount.setVisibility(View.VISIBLE);
                showChangeAmountError();
                break;

            // The save-card and save-account buttons only open the confirmation dialog; the actual
            // work starts from the dialog's confirm action.
            case R.id.payment_contentlayoutpay_card:
                if (myApplication.isOnline()) {
                    ShowCustomPayAlert("NEW_CARD_PAYMENT", "");
                } else {
                    showToast();
                }
                break;

            case R.id.payment_contentlayoutbtn_account:
                if (myApplication.isOnline()) {
                    ShowCustomPayAlert("NEW_ACCOUNT", "");
                } else {
                    showToast();
                }
                break;
            case R.id.payment_layout_paynow: {
                if (myApplication.isOnline()) {
                    // Reference type "B" is used for direct debit and "C" for anything else,
                    // matching the stored account types the reference is looked up by.
                    String ref_type = (paymentmethod.equals("dd")) ? "B" : "C";
                    cc_ref = UserAccounts.getInstance().getccref(getApplicationContext(), Common.user_id, ref_type);
                    // Packs the request data into one "ref/type/amount/commission label" string
                    // that payExistingMethod splits on "/"; for example "<ref>/C/406.30/Bank
                    // charges inc.$6.30". The amount is whatever getAmount returns, overdue or
                    // regular.
                    ShowCustomPayAlert("PAY_NOW", cc_ref + "/" + ref_type + "/" + Common.stringformatAmount(getAmount()) + "/" + lblPayNowBankCommission.getText().toString().trim());
                } else {
                    showToast();
                }
                break;
            }
            case R.id.payment_contentlayoutbtn_amount: {
                if (myApplication.isOnline()) {
                    String ref_type = (paymentmethod.equals("dd")) ? "B" : "C";
                    cc_ref = UserAccounts.getInstance().getccref(getApplicationContext(), Common.user_id, ref_type);
                    // Recomputes the changed amount with commission at the moment of paying. The
                    // typed text is parsed with Integer.valueOf, so only whole-dollar amounts are
                    // accepted, as in the text watcher that enabled this button.
                    changeamount = calculateBankCommission(paymentmethod, Integer.valueOf(txtChangeAmount.getText().toString().trim()), lblChangeAmountBankCommission);
                    ShowCustomPayAlert("CHANGE_AMOUNT", cc_ref + "/" + ref_type + "/" + Common.stringformatAmount(changeamount) + "/" + lblChangeAmountBankCommission.getText().toString().trim());
                } else {
                    showToast();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Swaps the form for the progress view and hides the back arrow, so the user cannot leave
     * while a request runs; errorMessageLayout or successLayoutVisible later show the Close
     * button.
     */
    public void showProgress() {
        PaymentUtility.showLayout(layoutProgress);
        PaymentUtility.hideLayout(layoutHeader, layoutBody, layoutProperty);
        imgLeftArrow.setVisibility(View.INVISIBLE);
        PaymentUtility.showImageView(false, imgProgress);
        PaymentUtility.showProgressbar(true, progressBar, lblProgress, lblProgressResult);

        lblProgress.setText(MyApplication.mResources.getString(R.string.Please_Wait));
        lblProgressResult.setText(getResources().getString(R.string.request_under_progress));

    }

    /**
     * Shows a confirmation dialog whose texts depend on TASK_TYPE and, on confirm, starts the
     * matching flow. CREF_ACCTYPE is only read by the pay and change-account flows; the add-card
     * and add-account flows take their data from the form fields.
     */
    public void ShowCustomPayAlert(final String TASK_TYPE, final String CREF_ACCTYPE) {
        final View popupView = View.inflate(this, R.layout.activity_paypopup, null);
        AlertDialog.Builder paymentAlert = new AlertDialog.Builder(this);
        paymentAlert.setView(popupView);
        final AlertDialog alertDialog = paymentAlert.show();
        // Touching outside does not close the dialog, so only Cancel or the confirm label can end
        // it.
        alertDialog.setCanceledOnTouchOutside(false);

        View separator1 = popupView.findViewById(R.id.paypopup_separator2);
        TextView lblMessage = (TextView) popupView.findViewById(R.id.paypopup_lblmessage);
        TextView lblcardpay = (TextView) popupView.findViewById(R.id.paypopup_lblpaynow);
        TextView lblswap = (TextView) popupView.findViewById(R.id.paypopup_lblpayswap);
        TextView lblcancel = (TextView) popupView.findViewById(R.id.paypopup_lblcancel);

        // The swap option and its separator are always hidden in this dialog.
        lblswap.setVisibility(View.GONE);
        separator1.setVisibility(View.GONE);
        String paymentCode = "";
        if (paymentmethod.equals("dd")) {
            paymentCode = "account";
        } else {
            paymentCode = "card";
        }
        // Any TASK_TYPE not matched here, including "NEW_CARD_PAYMENT", gets the save-card texts
        // from the final else.
        if (TASK_TYPE.equals("PAY_NOW")) {
            lblMessage.setText("Are you sure you want to " + lblPaynow.getText().toString().trim() + " from your default " + paymentCode + " ?");
            lblcardpay.setText(lblPaynow.getText().toString().trim());
        } else if (TASK_TYPE.equals("NEW_ACCOUNT")) {
            lblcardpay.setText("Save account");
            lblMessage.setText("Are you sure want to Save account for direct debit ?");
        } else if (TASK_TYPE.equals("PAY_ACCOUNT")) {
            lblcardpay.setText("Change account");
            lblMessage.setText("Are you sure want to Change account for direct debit ?");
        } else if (TASK_TYPE.equals("CHANGE_AMOUNT")) {
            lblcardpay.setText(getResources().getString(R.string.pay) + " " + changeamount + " " + getResources().getString(R.string.now));
            lblMessage.setText("Are you sure want to Change & Pay " + changeamount + " now from your default " + paymentCode + " ?");
        } else if (TASK_TYPE.equals("CARD_PAYMENT")) {
            lblcardpay.setText("Change card");
            lblMessage.setText("Are you sure want to Change card for auto debit ?");
        } else {
            lblcardpay.setText("Save card");
            lblMessage.setText("Are you sure want to  Save card for auto debit ?");
        }
        lblcancel.setText("Cancel");

        lblcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        // Confirm closes the dialog first, then logs the user id and the action to the
        // consolidated log and dispatches by TASK_TYPE; a separator line always ends the entry.
        lblcardpay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                // Cleared before each action so pay requests send empty selected and
                // updatepaymethod values; only NewCardMap sets it to "y".
                strSwap = "";
                Common.appendPaymentConsolidateLog("," + "USER_ID:" + Common.user_id + "\n");

                // The new-card flow needs the gateway settings loaded by the earlier card click;
                // payNewCard checks that before any request.
                if (TASK_TYPE.equals("NEW_CARD_PAYMENT")) {
                    _LOG_PAYMENT_TYPE = "Pay by New card";
                    payNewCard();
                    Common.appendPaymentConsolidateLog("Action:Card Add" + " \n");
                } else if (TASK_TYPE.equals("NEW_ACCOUNT")) {
                    _LOG_PAYMENT_TYPE = "Pay by New Account";
                    Common.appendPaymentConsolidateLog("Action:Bank Add" + " \n");
                    // Adding a bank account does not call the payment API from here; the form
                    // values go to EDDRWebviewActivity as a HashMap extra, with an empty amount
                    // and saveonly "y" so the account is saved without charging.
                    Intent intentaccount = new Intent(getApplicationContext(), EDDRWebviewActivity.class);
                    Map<String, String> payMap = new HashMap<String, String>();
                    payMap.put("reqfrom", reqfrom);
                    payMap.put("chref", CHREF);
                    payMap.put("accname", txtAccName.getText().toString().trim());
                    payMap.put("accno", txtAccNumber.getText().toString().trim());
                    payMap.put("bsb", txtBsb.getText().toString().trim());
                    payMap.put("amount", "");
                    payMap.put("acc_type", "B");
                    payMap.put("bankcommission", "");
                    payMap.put("property_id", String.valueOf(property_id));
                    // The map is logged before starting the activity, so the log entry exists even
                    // if that screen fails.
                    payMap.put("saveonly", "y");
                    Common.appendLogFileHash(payMap, TASK_TYPE, true);
                    intentaccount.putExtra("MAP_PARAMS", (HashMap<String, String>) payMap);
                    startActivity(intentaccount);

                } else if (TASK_TYPE.equals("PAY_NOW") || TASK_TYPE.equals("CHANGE_AMOUNT")) {
                    // Pay now and change amount share payExistingMethod; TASK_TYPE only changes
                    // the log line it writes.
                    _LOG_PAYMENT_TYPE = "Pay by Existing" + " (" + TASK_TYPE + ")";
                    payExistingMethod(TASK_TYPE, CREF_ACCTYPE);
                } else if (TASK_TYPE.equals("PAY_ACCOUNT") || TASK_TYPE.equals("CARD_PAYMENT")) {
                    // Changing the default method sends "DD" for an account and "CC" for a card,
                    // and only the reference from CREF_ACCTYPE is used for the request.
                    _LOG_PAYMENT_TYPE = "Change Default Account" + " (" + TASK_TYPE + ")";
                    Common.appendPaymentConsolidateLog("Action:Change Account" + " \n");
                    String type = "DD";
                    if (TASK_TYPE.equals("CARD_PAYMENT")) {
                        Common.appendPaymentConsolidateLog("Action:Change Card" + " \n");
                        type = "CC";
                        _LOG_PAYMENT_TYPE = "Change Default Card" + " (" + TASK_TYPE + ")";
                    }
                    changeAccount(CREF_ACCTYPE, type);
                }
                Common.appendPaymentConsolidateLog("----------------------------------------" + "\n");
            }
        });
    }

    /**
     * Captures the progress screen at 300 by 400, appends the full log entry, the before-state
     * plus type plus progress image, writes it, then empties the pieces. A second result without a
     * new generateLogData call therefore writes an entry with empty before-state.
     */
    private void bitmapProgress() {
        bitmapProgress = PaymentUtility.createBitmapFromView(layoutProgress);
        bitmapProgress = Bitmap.createScaledBitmap(bitmapProgress, 300, 400, true);
        _LOG_PAYMENT_PROGRESS = PaymentUtility.writeBitmapLogFile(bitmapProgress, "PROGRESS");
        // Sections are joined with "</br></br>" to match the HTML separators used in logFile.
        Common.appendPaymentLogFile(_LOG_PAYMENT_META + "</br></br>" + _LOG_PAYMENT_CHARGE_RECORD_BEFORE + "</br></br>" + _LOG_PAYMENT_DETAIL_BEFORE + "</br></br>" + _LOG_PAYMENT_TYPE + "</br></br>" + _LOG_PAYMENT_PROGRESS + "</br></br>");
        Common.writePaymentLog(getApplicationContext());
        _LOG_PAYMENT_META = "";
        _LOG_PAYMENT_CHARGE_RECORD_BEFORE = "";
        _LOG_PAYMENT_DETAIL_BEFORE = "";
        _LOG_PAYMENT_PROGRESS = "";
    }

    /**
     * Starts tokenizing the new card. The settings fetch must have succeeded; then each gateway
     * present in the settings is checked for its endpoint and keys. The business-key gateway is
     * used when it passes, otherwise the merchant gateway; if neither passes nothing is started.
     */
    private void payNewCard() {
        // errorPaymentGeteway is set only by PaymentGatewayTask, so a card click that never
        // completed the settings fetch lands in the alert at the end.
        if (errorPaymentGeteway.equalsIgnoreCase("success")) {
            String errorIntegrapay = "";
            // Without that gateway's settings errorIntegrapay stays empty, so the choice below
            // falls through to the other gateway.
            if (jsonIntegrapay != null) {
                if (_INTEGRAPAY_API_ENDPOINT.isEmpty()) {
                    errorIntegrapay = "error";
                    Common.appendLogFile("IntegraPay EndPoint Error" + getResources().getString(R.string.Unable_to_get_IntegraPay_EndPoint) + "\n", false);
                } else if (_INTEGRAPAY_BUSINESS_KEY.isEmpty()) {
                    errorIntegrapay = "error";
                    Common.appendLogFile("IntegraPay Business Key Error" + getResources().getString(R.string.Unable_to_get_IntegraPay_Business_Key) + "\n", false);
                } else {
                    errorIntegrapay = "success";
                }
            }
            // errorWebdosh is a field because PaymentNewTask also reads it: a successful or failed
            // business-key tokenization continues with the merchant gateway when this check
            // passed.
            if (jsonwebdosh != null) {
                if (_webdoshEndpoint.isEmpty()) {
                    errorWebdosh = "error";
                    Common.showAlertActivity(this, "WebDosh EndPoint Error", getResources().getString(R.string.Unable_to_get_WebDosh_EndPoint));
                } else if (_WEBDOSH_MERCHANT_ID.isEmpty()) {
                    errorWebdosh = "error";
                    Common.showAlertActivity(this, "WebDosh Merchant Id Error", getResources().getString(R.string.Unable_to_get_WebDosh_Merchant_Id));
                } else if (_WEBDOSH_SECRET.isEmpty()) {
                    errorWebdosh = "error";
                    Common.showAlertActivity(this, " WebDosh Secret Error", getResources().getString(R.string.Unable_to_get_WebDosh_Secrect));
                } else {
                    errorWebdosh = "success";
                }
            }

            // The business-key gateway is preferred; the merchant gateway then runs after it from
            // PaymentNewTask.onPostExecute when both passed.
            if (errorIntegrapay.equals("success")) {
                invokePaymentTask("INTEGRAPAY_API");
            } else if (errorWebdosh.equals("success")) {
                invokePaymentTask("WEBDOSH_ACCESS_TOKEN");
            }
        } else {
            // Shown when the settings fetch failed or has not run, so a user is not sent into a
            // tokenize call with empty endpoints.
            Common.showAlertActivity(this, "PaymentParams Error", getResources().getString(R.string.Unable_to_load_payment_params));
        }
    }

    /**
     * Builds the first request of the card flow and starts it. For the business-key gateway the
     * parameters are the raw card fields; for the merchant gateway they are the access-token
     * credentials.
     */
    private void invokePaymentTask(String serviceType) {
        PaymentUtility.hideLayout(layoutHeader, layoutBodyCard);
        showProgress();
        // A new map per request so the running task does not share its parameters with a later
        // one.
        params = new HashMap<>();
        if (serviceType.equals("INTEGRAPAY_API")) {
            params.put("CardholderName", txtCardName.getText().toString().trim());
            // Hyphens are stripped so the card number is sent as digits only.
            params.put("CardNumber", txtCardNumber.getText().toString().trim().replace("-", ""));
            params.put("ExpiryMonth", mapMonth.get(lblDate.getText().toString().trim()));
            params.put("ExpiryYear", lblYear.getText().toString().trim());
            params.put("Ccv", txtCvc.getText().toString().trim());
        } else {
            params = webdoshAccessTokenMap();
        }
        // serviceType is passed both to the constructor, where it is used, and as the execute
        // argument.
        new PaymentNewTask(serviceType, params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serviceType);
    }

    /**
     * Sends a change of default payment method with the reference from CREF_ACCTYPE and type "DD"
     * or "CC". The string is split the same way payExistingMethod does, but only the reference
     * reaches the request.
     */
    private void changeAccount(String CREF_ACCTYPE, String type) {
        showProgress();
        String ccref = "";
        String acctype = "";
        String amount = "";
        String bankcommission = "0";
        // A string without "/" gives one segment, so only ccref is set.
        String[] separated = CREF_ACCTYPE.split("/");
        int splitcount = separated.length;
        if (splitcount > 0) {
            ccref = Common.cstring(separated[0]);
            if (separated.length > 1)
                acctype = Common.cstring(separated[1]);
            if (separated.length > 2)
                amount = Common.cstring(separated[2]).replace(",", "");
            if (separated.length > 3)
                bankcommission = Common.cString(spiltbankcommission(Common.cstring(separated[3])));
        }
        // The request carries only reqfrom, the reference and the method type; PaymentNewTask
        // sends it to the "TenantPayMethod" address.
        params = new HashMap<>();
        params.put("reqfrom", reqfrom);
        params.put("ccref", ccref);
        params.put("paymethod", type);
        new PaymentNewTask("CHANGE_ACCOUNT_API_METHOD", params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, CREF_ACCTYPE);
    }

    /**
     * Pulls the commission amount out of a label text by splitting on "$" and taking the second
     * part, for example "Bank charges inc.$6.30" gives "6.30". Text without "$", such as the "Bank
     * charges inc. 0.0" set by showChangeAmountError, makes index 1 throw; the exception is caught
     * and "0" is returned.
     */
    private String spiltbankcommission(String strcom) {
        String bankcommisssion = "0";
        try {
            if (!strcom.isEmpty()) {
                // The "$" is escaped because split takes a regular expression.
                String strSplt[] = strcom.split("\\$");
                if (strSplt.length > 0) {
                    bankcommisssion = Common.cstring(strSplt[1]).trim();
                }
            } else {
                return "0";
            }
        } catch (Exception e) {

        }
        return bankcommisssion;
    }

    /**
     * Pays with the stored card or account. CREF_ACCTYPE is split on "/" into reference, account
     * type, amount and commission label; commas are removed from the amount so a formatted
     * "1,206.30" becomes "1206.30".
     */
    private void payExistingMethod(String TASK_TYPE, String CREF_ACCTYPE) {
        showProgress();
        String ccref = "";
        String acctype = "";
        String amount = "";
        String bankcommission = "0";
        // Missing segments keep their defaults: empty reference, type and amount, and commission
        // "0".
        String[] separated = CREF_ACCTYPE.split("/");
        int splitcount = separated.length;
        if (splitcount > 0) {
            ccref = Common.cstring(separated[0]);
            if (separated.length > 1)
                acctype = Common.cstring(separated[1]);
            if (separated.length > 2)
                amount = Common.cstring(separated[2]).replace(",", "");
            if (separated.length > 3)
                bankcommission = Common.cString(spiltbankcommission(Common.cstring(separated[3])));
        }
        params = new HashMap<>();
        params.put("reqfrom", reqfrom);
        params.put("chref", CHREF);
        params.put("ccref", ccref);
        // strSwap was cleared by the dialog confirm, so both values are empty for pay requests.
        params.put("selected", strSwap);
        params.put("updatepaymethod", strSwap);
        params.put("amount", amount);
        params.put("acc_type", acctype);
        params.put("bankcommission", bankcommission);
        // Only the log line depends on the task type; both go to the backend as
        // "EXISTING_CARD_PAY_API_METHOD".
        if (TASK_TYPE.equals("PAY_NOW")) {
            Common.appendPaymentConsolidateLog("Action:PayNow (" + acctype + ")" + "\n");
        }  else {
            Common.appendPaymentConsolidateLog("Action:Change Amount (" + acctype + ")" + "\n");
        }
        new PaymentNewTask("EXISTING_CARD_PAY_API_METHOD", params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, CREF_ACCTYPE);
    }

    /**
     * Picks the amount Pay now charges: the overdue amount plus commission when rent is owing,
     * otherwise the regular charge plus commission; both are the strings loadDetails last
     * computed.
     */
    private String getAmount() {
        return (overdueamount > 0.0) ? overduePayAmount : chargesPayAmount;
    }

    /**
     * Returns a copy with the card and token keys passed through PaymentUtility.getMaskedData
     * before logging; the map that is sent is not changed. Keys that are absent are skipped.
     */
    private Map<String, String> maskedCardLogMap(Map<String, String> source) {
        Map<String, String> masked = new HashMap<>(source);
        String[] cardKeys = {"CardholderName", "CardNumber", "Ccv", "card_number", "card_holder", "card_verification_code", "temporary_access"};
        for (String key : cardKeys) {
            if (masked.containsKey(key)) {
                masked.put(key, PaymentUtility.getMaskedData(Common.cstring(masked.get(key))));
            }
        }
        return masked;
    }

    /**
     * Builds the card request for the merchant gateway's temporary token call, using the access
     * token from the previous step and the raw form values; the payment method comes from
     * EditTextCard.getCardType.
     */
    private Map<String, String> webdoshTemporaryTokenMap(String webdoshAccessToken) {
        Map<String, String> params = new HashMap<>();
        params.put("temporary_access", webdoshAccessToken);
        params.put("card_number", txtCardNumber.getText().toString().trim().replace("-", ""));
        params.put("card_holder", txtCardName.getText().toString().trim());
        params.put("card_verification_code", txtCvc.getText().toString().trim());
        params.put("card_expiry_month", mapMonth.get(lblDate.getText().toString().trim()));
        params.put("card_expiry_year", lblYear.getText().toString().trim());
        params.put("payment_method", txtCardNumber.getCardType());
        return params;
    }

    /**
     * Builds the access-token request for the merchant gateway. The security value is
     * ApiEndPoint.SHA512 applied to merchant id, "AUD" and secret joined with no separator, with
     * "AUD" also sent as the currency.
     */
    private Map<String, String> webdoshAccessTokenMap() {
        Map<String, String> params = new HashMap<>();
        // The secret is used only inside this joined value; it is not added to the map.
        String merchantCredentials = _WEBDOSH_MERCHANT_ID + "AUD" + _WEBDOSH_SECRET;
        params.put("merchant_id", _WEBDOSH_MERCHANT_ID);
        params.put("currency", "AUD");
        params.put("security", ApiEndPoint.SHA512(merchantCredentials));
        return params;
    }

    /**
     * Builds the backend request that registers the new card. It sends the card number with the
     * middle six digits masked, the expiry, the gateway tokens, and an amount with card
     * commission; saveonly "y" is also set.
     */
    private Map<String, String> NewCardMap(String tempfractionToken) {
        // Sets the shared swap flag to "y" so selected and updatepaymethod are sent as "y" with
        // the new card.
        strSwap = "y";
        Map<String, String> params = new HashMap<>();
        String maskedNumber = txtCardNumber.getText().toString().trim().replace("-", "");

        // Keeps the first 6 and the digits from index 12 on: "4111111111111111" becomes
        // "411111xxxxxx1111". The form rule requires at least 16 characters, which leaves at least
        // 12 digits for a number typed with up to three hyphens.
        maskedNumber = maskedNumber.substring(0, 6) + "xxxxxx" + maskedNumber.substring(12);
        params.put("reqfrom", reqfrom);
        params.put("cardno", maskedNumber);
        params.put("cardname", txtCardName.getText().toString().trim());
        params.put("expmnt", mapMonth.get(lblDate.getText().toString().trim()));
        params.put("expyr", lblYear.getText().toString().trim());
        params.put("saveonly", "y");
        // The card commission amount is stored in chargesPayAmount as a side effect, replacing the
        // value loadDetails computed with the user's own method.
        params.put("amount", chargesPayAmount= calculateBankCommission("cc", chargesAmount, null));
        params.put("chref", CHREF);
        params.put("cctoken_itp", integrapayToken);
        params.put("selected", strSwap);
        params.put("updatepaymethod", strSwap);
        params.put("tmptoken_wds", tempfractionToken);
        params.put("acc_type", "C");
        params.put("bankcommission", "");

        return params;
    }

    /**
     * Resets the change-amount form to its invalid state: button disabled, generic "Pay now" label
     * and a zero commission text. The zero text has no "$", which spiltbankcommission reads as
     * "0".
     */
    private void showChangeAmountError() {

        PaymentUtility.enableObject(false, layoutButtonAmount, null);
        lblChangeAmountBankCommission.setVisibility(View.VISIBLE);
        lblChangeAmount.setText(getResources().getString(R.string.pay) + " " + getResources().getString(R.string.now));
        lblChangeAmountBankCommission.setText(bankchargesText + " 0.0");
    }

    /**
     * Shows the offline notice as a custom centered toast built from the activity_toast layout.
     */
    private void showToast() {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.activity_toast, (ViewGroup) findViewById(R.id.toast_layout_root));
        TextView text = (TextView) layout.findViewById(R.id.text);
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Builds the query for the card or bank-account list from the loader id. Both read the user's
     * accounts with state 1; bank accounts must also have a signed date that is neither the zero
     * datetime nor empty. Any other id returns a loader with no query set.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = new CursorLoader(this);
        // Loader Manager is trying to create a loader with the ID assigned to it based on the tasktype
        switch (id) {
            case REQUEST_USER_CARDS:
                UserAccounts userAccounts = UserAccounts.getInstance();
                cursorLoader.setUri(userAccounts.CONTENT_URI());
                // acc_type is quoted through Common.tosql while user_id is concatenated directly
                // into the selection.
                String condition = " acc_type=" + Common.tosql("C") + " and state=1 ";
                cursorLoader.setSelection("user_id=" + Common.user_id + " and " + condition);
                cursorLoader.setProjection(userAccounts.PROJECTION());
                break;
            case REQUEST_USER_BANKS:
                UserAccounts useraccounts = UserAccounts.getInstance();
                cursorLoader.setUri(useraccounts.CONTENT_URI());
                String condition1 = " acc_type=" + Common.tosql("B") + " and (signed !='0000-00-00 00:00:00' and signed!='') and state=1 ";
                cursorLoader.setSelection("user_id=" + Common.user_id + " and " + condition1);
                cursorLoader.setProjection(useraccounts.PROJECTION());
                break;
            default:
                break;
        }
        return cursorLoader;
    }

    /**
     * Turns each cursor row into a map of strings for UserCardsAdapter. Cards and accounts use
     * different keys, and amount and commission are fixed placeholders. The list is cleared first,
     * so a reload replaces the rows instead of adding duplicates.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case REQUEST_USER_CARDS:
                // The adapter is replaced only when rows were found; an empty result leaves any
                // earlier adapter on the list view.
                arrayList_userCards.clear();
                if (data != null && data.getCount() > 0) {
                    data.moveToFirst();
                    while (!data.isAfterLast()) {
                        hashMap_userCards = new HashMap<String, String>();
                        hashMap_userCards.put("card_name", Common.cString(data.getString(data.getColumnIndexOrThrow("card_name"))));
                        hashMap_userCards.put("card_num", Common.cString(data.getString(data.getColumnIndexOrThrow("card_num"))));
                        hashMap_userCards.put("exp_month", Common.cString(data.getString(data.getColumnIndexOrThrow("exp_month"))));
                        hashMap_userCards.put("exp_year", Common.cString(data.getString(data.getColumnIndexOrThrow("exp_year"))));
                        hashMap_userCards.put("card_amount", Common.cString(Common.stringformatAmount("0")));
                        hashMap_userCards.put("cc_ref", Common.cString(data.getString(data.getColumnIndexOrThrow("cc_ref"))));
                        hashMap_userCards.put("cc_error", Common.cString(data.getString(data.getColumnIndexOrThrow("cc_error"))));
                        hashMap_userCards.put("acc_type", Common.cString(data.getString(data.getColumnIndexOrThrow("acc_type"))));
                        hashMap_userCards.put("bankcommission", Common.cString("0"));
                        hashMap_userCards.put("selected", Common.cString(data.getString(data.getColumnIndexOrThrow("selected"))));
                        arrayList_userCards.add(hashMap_userCards);
                        data.moveToNext();
                    }
                }
                // The list height is set from its items so the list grows inside the scrolling
                // page instead of scrolling on its own.
                if (arrayList_userCards.size() > 0) {
                    UserCardsAdapter userCardsAdapter = new UserCardsAdapter(PaymentActivity.this, R.layout.activity_changecard_sub, arrayList_userCards);
                    listviewCard.setAdapter(userCardsAdapter);
                    PaymentUtility.setListViewHeightBasedOnItems(listviewCard);
                }
                break;
            case REQUEST_USER_BANKS:
                arrayList_userBankAccounts.clear();
                if (data != null && data.getCount() > 0) {
                    data.moveToFirst();
                    while (!data.isAfterLast()) {
                        hashMap_userCards = new HashMap<String, String>();
                        hashMap_userCards.put("acc_name", Common.cString(data.getString(data.getColumnIndexOrThrow("acc_name"))));
                        hashMap_userCards.put("acc_no", Common.cString(data.getString(data.getColumnIndexOrThrow("acc_no"))));
                        hashMap_userCards.put("acc_bsb", Common.cString(data.getString(data.getColumnIndexOrThrow("acc_bsb"))));
                        hashMap_userCards.put("card_amount", Common.stringformatAmount("0"));
                        hashMap_userCards.put("cc_ref", Common.cString(data.getString(data.getColumnIndexOrThrow("cc_ref"))));
                        hashMap_userCards.put("acc_type", Common.cString(data.getString(data.getColumnIndexOrThrow("acc_type"))));
                        hashMap_userCards.put("bankcommission", Common.cString(""));
                        hashMap_userCards.put("selected", Common.cString(data.getString(data.getColumnIndexOrThrow("selected"))));
                        arrayList_userBankAccounts.add(hashMap_userCards);
                        data.moveToNext();
                    }
                }
                if (arrayList_userBankAccounts.size() > 0) {
                    UserCardsAdapter userCardsAdapter = new UserCardsAdapter(PaymentActivity.this, R.layout.activity_account_sub, arrayList_userBankAccounts);
                    listviewAccount.setAdapter(userCardsAdapter);
                    PaymentUtility.setListViewHeightBasedOnItems(listviewAccount);
                }
                break;
        }
    }

    /**
     * Nothing to release: the cursor rows were copied into maps in onLoadFinished.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * One watcher class for all form fields; afterTextChanged re-validates the whole form that the
     * changed field belongs to, so the button state always reflects every field, not only the one
     * just edited.
     */
    private class CommonTextWatcher implements TextWatcher {
        private View view;

        private CommonTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * All field values are read fresh on each change because the rule for a form depends on
         * its other fields too.
         */
        @Override
        public void afterTextChanged(Editable editable) {
            String String_TxtChangeAmount = editable.toString();
            String accName = txtAccName.getText().toString().trim();
            String accnumber = txtAccNumber.getText().toString().trim();
            String bsb = txtBsb.getText().toString().trim();

            String carName = txtCardName.getText().toString().trim();
            String carnumber = txtCardNumber.getText().toString().trim();
            String cvc = txtCvc.getText().toString().trim();
            switch (view.getId()) {
                case R.id.payment_txtchangeamount:
                    try {
                        // substring(0, 1) throws on empty text; the catch below treats that as
                        // invalid and resets the form.
                        String firstLetter = txtChangeAmount.getText().toString().trim().substring(0, 1);
                        // Zero and leading zeros are rejected: "50" enables the button, "05" and
                        // "0" do not. Integer.valueOf then rejects decimals, so "12.5" throws and
                        // lands in the reset through the catch.
                        if (String_TxtChangeAmount.length() > 0 && !txtChangeAmount.getText().toString().trim().equalsIgnoreCase("0") && !firstLetter.equalsIgnoreCase("0")) {
                            PaymentUtility.enableObject(true, layoutButtonAmount, null);
                            changeamount = calculateBankCommission(paymentmethod, Integer.valueOf(txtChangeAmount.getText().toString().trim()), lblChangeAmountBankCommission);
                            lblChangeAmount.setText(getResources().getString(R.string.pay) + "  $ " + Common.stringformatAmount(changeamount) + " " + getResources().getString(R.string.now));
                        } else {
                            showChangeAmountError();
                        }
                    } catch (Exception ex) {
                        showChangeAmountError();
                    }
                    break;
                case R.id.payment_txtcardname:
                    // Same card rule as the month and year listeners, re-run whenever the name,
                    // number or CVC changes.
                    if (carName.length() > 0 && carnumber.length() > 0 && txtCardNumber.isValid() && txtCardNumber.getText().toString().trim().length() >= 16 && txtCardNumber.getText().toString().trim().length() <= 19
                            && lblDate.getText().toString().length() > 0 && lblYear.getText().toString().length() > 0
                            && cvc.length() > 0 && cvc.length() >= 3 && cvc.length() <= 4
                            && PaymentUtility.isValidMonthYear(Common.cstring(mapMonth.get(lblDate.getText().toString().trim())), spinnerYear.getSelectedItem().toString())) {
                        PaymentUtility.enableObject(true, layoutButtonPayByCard, null);
                    } else {
                        PaymentUtility.enableObject(false, layoutButtonPayByCard, null);
                    }
                    break;
                case R.id.payment_txtcardnumber:
                    if (carName.length() > 0 && carnumber.length() > 0 && txtCardNumber.isValid() && txtCardNumber.getText().toString().trim().length() >= 16 && txtCardNumber.getText().toString().trim().length() <= 19
                            && lblDate.getText().toString().length() > 0 && lblYear.getText().toString().length() > 0
                            && cvc.length() > 0 && cvc.length() >= 3 && cvc.length() <= 4
                            && PaymentUtility.isValidMonthYear(Common.cstring(mapMonth.get(lblDate.getText().toString().trim())), spinnerYear.getSelectedItem().toString())) {
                        PaymentUtility.enableObject(true, layoutButtonPayByCard, null);
                    } else {
                        PaymentUtility.enableObject(false, layoutButtonPayByCard, null);
                    }
                    break;
                case R.id.payment_txtcardcvc:
                    if (carName.length() > 0 && carnumber.length() > 0 && txtCardNumber.isValid() && txtCardNumber.getText().toString().trim().length() >= 16 && txtCardNumber.getText().toString().trim().length() <= 19
                            && lblDate.getText().toString().length() > 0 && lblYear.getText().toString().length() > 0
                            && cvc.length() > 0 && cvc.length() >= 3 && cvc.length() <= 4
                            && PaymentUtility.isValidMonthYear(Common.cstring(mapMonth.get(lblDate.getText().toString().trim())), spinnerYear.getSelectedItem().toString())) {
                        PaymentUtility.enableObject(true, layoutButtonPayByCard, null);
                    } else {
                        PaymentUtility.enableObject(false, layoutButtonPayByCard, null);
                    }
                    break;
                case R.id.payment_txtaccname:
                    // The account button needs a name, a 6 to 10 character account number and a 6
                    // or 7 character BSB, so a BSB is accepted with or without its hyphen.
                    if (accName.length() > 0 && accnumber.length() > 0 && accnumber.length() >= 6 && accnumber.length() <= 10 && bsb.length() > 0 && bsb.length() >= 6 && bsb.length() <= 7) {
                        PaymentUtility.enableObject(true, layoutButtonPayByAccount, null);
                    } else {
                        PaymentUtility.enableObject(false, layoutButtonPayByAccount, null);
                    }
                    break;
                case R.id.payment_txtaccnumber:
                    if (accName.length() > 0 && accnumber.length() > 0 && accnumber.length() >= 6 && accnumber.length() <= 10 && bsb.length() > 0 && bsb.length() >= 6 && bsb.length() <= 7) {
                        PaymentUtility.enableObject(true, layoutButtonPayByAccount, null);
                    } else {
                        PaymentUtility.enableObject(false, layoutButtonPayByAccount, null);
                    }
                    break;
                case R.id.payment_txtbsb:
                    if (accName.length() > 0 && accnumber.length() > 0 && accnumber.length() >= 6 && accnumber.length() <= 10 && bsb.length() > 0 && bsb.length() >= 6 && bsb.length() <= 7) {
                        PaymentUtility.enableObject(true, layoutButtonPayByAccount, null);
                    } else {
                        PaymentUtility.enableObject(false, layoutButtonPayByAccount, null);
                    }
                    break;

            }
        }
    }

    /**
     * One step of a payment request chain. The constructor takes the step type and its parameters;
     * doInBackground sends either a gateway call (tokenize, access token, temporary token) or a
     * backend call (pay, add card, change method); onPostExecute starts the next step or shows the
     * result. Card adding runs tokenize, then access token and temporary token when the merchant
     * gateway is configured, then the backend add-card call.
     */
    public class PaymentNewTask extends AsyncTask<String, Void, Boolean> {
        private String errorMessage;
        String access_token = "";
        String temporary_token = "";
        /**
         * Holds the step's parameters; for the tokenize step it is wrapped under a "Card" key in
         * credentialDictionary_integrapay before sending.
         */
        public Map<String, String> credentialDictionary = new HashMap<>();
        public Map<String, Map<String, String>> credentialDictionary_integrapay = new HashMap<>();
        Map<String, String> params = new HashMap<>();
        private String _type;

        /**
         * The execute argument is not read; everything the step needs comes from these two
         * constructor arguments and activity fields.
         */
        public PaymentNewTask(String _type, Map<String, String> _credentialDictionary) {
            this._type = _type;
            credentialDictionary = _credentialDictionary;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... urlString) {
            // The result flag is shared by the chained tasks, so start each one from a failed state
            success = false;
            // The address is set only for backend steps; gateway steps build their address from
            // the stored base endpoints.
            String url = "";
            if (_type.equalsIgnoreCase("INTEGRAPAY_API")) {
                Common.appendLogFileHash(maskedCardLogMap(credentialDictionary), _type, false);
                credentialDictionary_integrapay.put("Card", credentialDictionary);
                // The full tokenize address is rebuilt from the stored base each time, as base +
                // "businesses/<key>/services/tokenize-card", so repeating the step does not stack
                // the path.
                _INTEGRAPAY_API_ENDPOINT = _integraPayEndPoint + "businesses/" + _INTEGRAPAY_BUSINESS_KEY + "/services/tokenize-card";
            } else if (_type.equalsIgnoreCase("WEBDOSH_ACCESS_TOKEN")) {
                _WEBDOSH_API_ENDPOINT = "";
                // Access token and temporary token calls use the same base endpoint with different
                // paths.
                _WEBDOSH_API_ENDPOINT = _webdoshEndpoint + "post2/access_token";
                Common.appendLogFileHash(credentialDictionary, _type, false);
            } else if (_type.equalsIgnoreCase("WEBDOSH_TEMPORARY_TOKEN")) {
                _WEBDOSH_API_ENDPOINT = "";
                _WEBDOSH_API_ENDPOINT = _webdoshEndpoint + "post2/temporary_token/create";
                Common.appendLogFileHash(maskedCardLogMap(credentialDictionary), _type, false);
            } else if (_type.equalsIgnoreCase("NEW_CARD_PAY_API_METHOD")
                    || _type.equalsIgnoreCase("EXISTING_CARD_PAY_API_METHOD")
                    || _type.equalsIgnoreCase("NEW_BANK_PAY_API_METHOD")
                    || _type.equalsIgnoreCase("CHANGE_ACCOUNT_API_METHOD")) {

                // Backend steps send the parameters as JSON in a multipart "data" field with the
                // stored bearer token; changing the method uses its own address.
                url = ApiEndPoint.url("TenantPay");
                if (_type.equalsIgnoreCase("CHANGE_ACCOUNT_API_METHOD")) {
                    url = ApiEndPoint.url("TenantPayMethod");
                }
                Common.appendLogFileHash(credentialDictionary, _type, false);
                // The raw map is logged and sent; for the add-card step it already holds the
                // masked card number from NewCardMap.
                String syncstrJson = new Gson().toJson(credentialDictionary);
                ANRequest.MultiPartBuilder multiPartServiceBuilder = AndroidNetworking.upload(url);
                multiPartServiceBuilder.addMultipartParameter("data", syncstrJson);
                multiPartServiceBuilder.addHeaders("Authorization", "Bearer " + Common.access_token);
                multiPartServiceBuilder.setPriority(Priority.HIGH);
                ANRequest multiPartServiceRequest = multiPartServiceBuilder.build();
                try {
                    JSONObject strOutput = Common.parseResponse(multiPartServiceRequest);
                    // Only a "success" of "OK" counts as success.
                    if (strOutput.has("success") && strOutput.get("success").equals("OK")) {
                        success = true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    success = false;
                    errorMessage = ex.getMessage();
                }
            }

            // Gateway steps post the parameters as a JSON body and read the token from the
            // response; any missing key or failed call ends in the catch below with success false.
            if (_type.equalsIgnoreCase("WEBDOSH_ACCESS_TOKEN")
                    || _type.equalsIgnoreCase("WEBDOSH_TEMPORARY_TOKEN")
                    || _type.equalsIgnoreCase("INTEGRAPAY_API")) {
                try {
                    String json = "";
                    String endpoint = "";
                    // The tokenize body is {"Card": {...}} from the wrapped map; the other gateway
                    // calls send their map as is.
                    if (_type.equalsIgnoreCase("INTEGRAPAY_API")) {
                        json = new Gson().toJson(credentialDictionary_integrapay);
                        endpoint = _INTEGRAPAY_API_ENDPOINT;
                    } else {
                        json = new Gson().toJson(credentialDictionary);
                        endpoint = _WEBDOSH_API_ENDPOINT;
                    }
                    JSONObject credentialJson = new JSONObject(json);
                    Common.appendLogFile("Payment " + " :" + endpoint + "\n", false);
                    ANRequest request = AndroidNetworking.post(endpoint).addJSONObjectBody(credentialJson).setPriority(Priority.HIGH).build();
                    JSONObject output = Common.parseJsonToken(request);
                    // the response carries gateway tokens, so only a masked form is logged
                    Common.appendLogFile("Payment response" + ":" + PaymentUtility.getMaskedData(output.toString()) + "\n", false);
                    // The tokenize step succeeds once the response has a "token"; it is kept in
                    // integrapayToken for NewCardMap.
                    if (_type.equalsIgnoreCase("INTEGRAPAY_API")) {
                        integrapayToken = output.getString("token");
                        Log.v("ResponseToken==", PaymentUtility.getMaskedData(integrapayToken));
                        success = true;
                    } else if (_type.equalsIgnoreCase("WEBDOSH_ACCESS_TOKEN")) {
                        JSONObject webdoshResult_Object = output.getJSONObject("result");
                        // The merchant gateway steps succeed only when result.response is
                        // "success"; otherwise success stays false from the start of
                        // doInBackground.
                        if (webdoshResult_Object.getString("response").equalsIgnoreCase("success")) {
                            access_token = output.getString("access_token");
                            output.getString("token_expires");
                            success = true;
                        }
                    } else if (_type.equalsIgnoreCase("WEBDOSH_TEMPORARY_TOKEN")) {
                        JSONObject webdoshResult_Object = output.getJSONObject("result");
                        if (webdoshResult_Object.getString("response").equalsIgnoreCase("success")) {
                            temporary_token = output.getString("temporary_token");
                            output.getString("token_expires");
                            // The temporary-token step fails if neither gateway produced a token,
                            // so the backend is never asked to add a card with no token.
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
                    Common.appendLogFile("Payment Request Exception" + ":" + errorMessage + "\n", false);
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The result is the value returned by doInBackground, not the shared field, so a
            // step's outcome is read as it was when that step finished.
            if (result) {
                if (_type.equalsIgnoreCase("INTEGRAPAY_API")) {
                    // After tokenizing with the first gateway, the merchant gateway is also run
                    // when payNewCard found it configured; otherwise the card is added with only
                    // the first token.
                    if (errorWebdosh.equalsIgnoreCase("success")) {
                        params = new HashMap<>();
                        params = webdoshAccessTokenMap();
                        new PaymentNewTask("WEBDOSH_ACCESS_TOKEN", params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "WEBDOSH_ACCESS_TOKEN");
                    } else {
                        // This step's temporary_token is still empty here, so tmptoken_wds is sent
                        // empty.
                        params = NewCardMap(temporary_token);
                        new PaymentNewTask("NEW_CARD_PAY_API_METHOD", params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, temporary_token);
                    }
                }
                if (_type.equalsIgnoreCase("WEBDOSH_ACCESS_TOKEN")) {
                    params = new HashMap<>();
                    params = webdoshTemporaryTokenMap(access_token);
                    new PaymentNewTask("WEBDOSH_TEMPORARY_TOKEN", params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, access_token);
                }
                if (_type.equalsIgnoreCase("WEBDOSH_TEMPORARY_TOKEN")) {
                    params = new HashMap<>();
                    params = NewCardMap(temporary_token);
                    new PaymentNewTask("NEW_CARD_PAY_API_METHOD", params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, temporary_token);
                }
                // End of a pay flow. The two task types named here are the pay steps; the add-card
                // and change-method ends follow with their own texts, and all three end in
                // successLayoutVisible.
                if (_type.equalsIgnoreCase("EXISTING_CARD_PAY_API_METHOD")
                        || _type.equalsIgnoreCase("NEW_BANK_PAY_API_METHOD")) {
                    Common.appendLogFile("Payment Request Success" + ":" + "\n", false);
                    lblProgress.setText("Success");
                    lblProgressResult.setText("Amount paid successfully");
                    successLayoutVisible();
                }
                if (_type.equalsIgnoreCase("NEW_CARD_PAY_API_METHOD")) {
                    Common.appendLogFile("Payment Request Success" + ":" + "\n", false);
                    lblProgress.setText("Success");
                    lblProgressResult.setText("Added successfully");
                    successLayoutVisible();
                }
                if (_type.equalsIgnoreCase("CHANGE_ACCOUNT_API_METHOD")) {
                    Common.appendLogFile("Payment Request Success" + ":" + "\n", false);
                    lblProgress.setText("Success");
                    lblProgressResult.setText("Changed successfully");
                    successLayoutVisible();
                }

            } else {
                // Failure is logged with whatever message the step recorded, which may be none
                // when the response simply was not "OK".
                Common.appendLogFile("Payment Request not Success" + ":" + errorMessage + "\n", false);
                // A failed first-gateway tokenization still continues with the merchant gateway
                // when it is configured; only when it is not does the flow stop with an error.
                if (_type.equalsIgnoreCase("INTEGRAPAY_API")) {
                    if (errorWebdosh.equalsIgnoreCase("success")) {
                        params = new HashMap<>();
                        params = webdoshAccessTokenMap();
                        new PaymentNewTask("WEBDOSH_ACCESS_TOKEN", params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "WEBDOSH_ACCESS_TOKEN");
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

    /**
     * Shows the failure screen with the message and the Close button, then writes the log entry
     * and triggers a sync; success is false here, so Close returns to the form.
     */
    private void errorMessageLayout(String errorMessage) {
        imgProgress.setImageDrawable(MyApplication.mResources.getDrawable(R.drawable.error));
        PaymentUtility.showProgressbar(false, progressBar, lblProgress, lblProgressResult);
        PaymentUtility.showLayout(layoutClose);
        PaymentUtility.showImageView(true, imgProgress);
        PaymentUtility.showTextView(lblProgress);
        lblProgress.setText(MyApplication.mResources.getString(R.string.sorry_failed));
        lblProgressResult.setText(errorMessage);
        // Must come after the error texts are set, because the progress bitmap captured for the
        // log shows them.
        bitmapProgress();
        SyncUtils.TriggerRefresh();
    }

    /**
     * Shows the success screen, writes the log entry with it, and triggers a sync so the local
     * charge and account rows catch up; Close then restarts the screen.
     */
    private void successLayoutVisible() {
        imgProgress.setImageDrawable(MyApplication.mResources.getDrawable(R.drawable.success));
        showSuccessLayout();
        PaymentUtility.showImageView(true, imgProgress);
        bitmapProgress();
        SyncUtils.TriggerRefresh();
    }

    /**
     * Hides the progress bar and shows the result image and Close button, without changing the
     * texts the caller set.
     */
    public void showSuccessLayout() {
        PaymentUtility.showProgressbar(false, progressBar, lblProgress, lblProgressResult);
        PaymentUtility.showLayout(layoutClose);
        PaymentUtility.showImageView(true, imgProgress);
    }

    /**
     * Maps the app's broadcasts to screen updates. A payment refresh reloads the details and takes
     * a new before-snapshot; a close-refresh restarts the screen. When the network returns and
     * either gateway's settings are missing, it fetches them again.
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
                // loadDetails runs first so generateLogData snapshots the refreshed values.
                loadDetails();
                generateLogData();
            } else if (action.equals(Actions.ACTION_PAYMENT_CLOSE_REFRERSH)) {
                restartActivity();
            } else if (action.equals(Actions.ACTION_NETWORK_CONNECTION_FOUND)) {
                layoutInternetConnection.setVisibility(View.GONE);
                // A successful refetch also opens the card form, through
                // PaymentGatewayTask.onPostExecute.
                if (jsonIntegrapay == null || jsonwebdosh == null) {
                    new PaymentGatewayTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else if (action.equals(Actions.ACTION_NETWORK_CONNECTION_NOT_FOUND)) {
                layoutInternetConnection.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Loads the gateway settings for property_id. Only a "success" of "OK" marks the fetch good.
     */
    public class PaymentGatewayTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set only from an exception; a response without "OK" leaves it null for
         * errorMessageLayout.
         */
        private String errorMessage;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Sends the property id and Android version as JSON in a multipart "data" field with
            // the bearer token, and reads the gateway sections from data.
            String fullPath = ApiEndPoint.url("TenantPaymentParams");
            try {
                ANRequest.MultiPartBuilder multiPartServiceBuilder = AndroidNetworking.upload(fullPath);
                Map<String, String> deviceDetailsMap = new HashMap<String, String>();
                // property_id is read when the task runs, so it matches the property selected at
                // that moment.
                deviceDetailsMap.put("property_id", String.valueOf(property_id));
                deviceDetailsMap.put("ANDROID_VERSION", Common.getAndroidVersion(Build.VERSION.SDK_INT));
                deviceDetailsMap.put("ANDRIOD_BUILD_VERSION", "1.0.57");
                String deviceJsonString = new Gson().toJson(deviceDetailsMap);
                multiPartServiceBuilder.addMultipartParameter("data", deviceJsonString);
                multiPartServiceBuilder.addHeaders("Authorization", "Bearer " + Common.access_token);
                multiPartServiceBuilder.setPriority(Priority.HIGH);
                final ANRequest multiPartServicerequest = multiPartServiceBuilder.build();
                JSONObject json = Common.parseResponse(multiPartServicerequest);
                // The gateway keys and secret are masked, as in the log file below.
                Log.v("JSONRESPONSE==", PaymentUtility.getMaskedGatewayResponse(json.toString()));
                // errorPaymentGeteway is the flag payNewCard checks; it is set before the sections
                // are read, so a response with "OK" but no gateway sections still passes that
                // check and leaves jsonIntegrapay and jsonwebdosh as they were.
                if (json.has("success") && json.get("success").equals("OK")) {
                    success = true;
                    errorPaymentGeteway = "success";
                    if (json.has("data")) {
                        JSONObject data_object = json.getJSONObject("data");
                        if (data_object.has("integrapay")) {
                            jsonIntegrapay = data_object.getJSONObject("integrapay");
                            _INTEGRAPAY_API_ENDPOINT = Common.cstring(jsonIntegrapay.getString("endpoint"));
                            _INTEGRAPAY_BUSINESS_KEY = Common.cstring(jsonIntegrapay.getString("business_key"));
                            // The base endpoint is copied into _integraPayEndPoint because
                            // _INTEGRAPAY_API_ENDPOINT is overwritten with the full tokenize
                            // address when the step runs.
                            _integraPayEndPoint = _INTEGRAPAY_API_ENDPOINT;
                            Common.appendLogFile("_INTEGRAPAY_API_ENDPOINT" + ":" + _INTEGRAPAY_API_ENDPOINT + "\n", false);
                            Common.appendLogFile("_INTEGRAPAY_BUSINESS_KEY" + ":" + PaymentUtility.getMaskedData(_INTEGRAPAY_BUSINESS_KEY) + "\n", false);
                        }
                        if (data_object.has("webdosh")) {
                            jsonwebdosh = data_object.getJSONObject("webdosh");
                            _WEBDOSH_API_ENDPOINT = Common.cstring(jsonwebdosh.getString("endpoint"));
                            _WEBDOSH_MERCHANT_ID = Common.cstring(jsonwebdosh.getString("merchant_id"));
                            _WEBDOSH_SECRET = Common.cstring(jsonwebdosh.getString("secret"));
                            // Same base copy for the merchant gateway; PaymentNewTask builds its
                            // access-token and temporary-token addresses from _webdoshEndpoint.
                            _webdoshEndpoint = _WEBDOSH_API_ENDPOINT;
                            Common.appendLogFile("_WEBDOSH_API_ENDPOINT" + ":" + _WEBDOSH_API_ENDPOINT + "\n", false);
                            Common.appendLogFile("_WEBDOSH_MERCHANT_ID" + ":" + PaymentUtility.getMaskedData(_WEBDOSH_MERCHANT_ID) + "\n", false);
                            Common.appendLogFile("_WEBDOSH_SECRET" + ":" + PaymentUtility.getMaskedData(_WEBDOSH_SECRET) + "\n", false);

                        }
                    }
                } else {
                    // A failed fetch marks the settings unusable, so a later add-card confirm
                    // shows the params alert instead of calling a gateway.
                    success = false;
                    errorPaymentGeteway = "error";
                    Common.appendLogFile(":Gateway settings not success:" + "\n", false);
                }
            } catch (Exception ex) {
                success = false;
                errorPaymentGeteway = "error";
                errorMessage = ex.getMessage();
                Common.appendLogFile("Gateway settings Exceptions" + ":" + errorMessage + "\n", false);
            }
            return success;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // On success the progress view is hidden and the card form opened; on failure the
            // error screen is shown and a log entry is written.
            if (result) {
                PaymentUtility.hideLayout(layoutProgress, layoutClose);
                imgLeftArrow.setVisibility(View.VISIBLE);
                showLayoutPayCard();
            } else {
                errorMessageLayout(errorMessage);
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Opens the card form and starts the loader for the user's stored cards; as with the bank
     * loader, initLoader reuses an existing card loader on later calls.
     */
    private void showLayoutPayCard() {
        PaymentUtility.showLayout(layoutHeader, layoutBodyCard);
        getLoaderManager().initLoader(REQUEST_USER_CARDS, null, PaymentActivity.this);
    }
}

package tenant.ourproperty.com.ourtenant;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import general.Actions;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import panel.CustomSpinner;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.common.PaymentUtility;
import tenant.ourproperty.com.ourtenant.models.Ledgers;
import tenant.ourproperty.com.ourtenant.models.Property;

/**
 * Payment screen for the selected property. It takes bank account or card details, builds the
 * request maps for Webdosh and the payment server, and writes a payment log with screen captures
 * after each result.
 */
public class PaymentActivityNew extends OurTenantActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Static, so the value is shared by every instance of this screen and survives a restart.
     */
    public static String CHREF = "";

    public RelativeLayout sublayoutMain, layoutButtonPayByAccount, layoutButtonDueDate, layoutButtonFrequency,
            layoutButtonAmount, layoutButtonPayByCard, layoutError, layoutProgress, layoutButtonRentLedger, layoutChangeDueDate,
            layoutClose, layoutButtonPaynowDD;
    public ProgressBar progressBar;
    public TextView lblProgress, lblProgressResult, lblPayByCardBankCommission, lblPayCard, lblPropertyChange, lblDate, lblYear, lblDueDatePicker;

    public EditText txtBsb, txtAccNumber, txtCvc, txtCardName;
    public EditTextCard txtCardNumber;
    public ImageView imgReward, imgLeftArrow, imgProgress, imgCancel, imgClose;
    private Property property;

    private Button btnChangeProperty;
    private CustomSpinner spinnerPropertyChange, spinnerDate, spinnerYear, spinnerFrequency;

    //Header Flag
    public boolean bool_success = false;

    //Property detail
    long property_id = 0;
    String next_due = "", SELECTED_DUE = "";

    String chargesPayAmount = "";
    double chargesAmount = 0.00;

    private HashMap<String, String> mapMonth = new HashMap<>();
    private Receiver receiver = null;
    private String _WEBDOSH_MERCHANT_ID = "";
    private String _WEBDOSH_SECRET = "";
    private String integrapayToken = "", strSwap = "";
    Bitmap bitmapHeader = null;
    Bitmap bitmapProgress = null;

    Bitmap bitmapChangeDue = null;

    //Logfile
    private String _LOG_PAYMENT_META = "";
    private String _LOG_PAYMENT_CHARGE_RECORD_BEFORE = "";
    private String _LOG_TENANT_LEASE_RECORD_BEFORE = "";
    private String _LOG_PAYMENT_DETAIL_BEFORE = "";
    private String _LOG_USER_ACCOUNTS_RECORD_BEFORE = "";
    private String _LOG_PAYMENT_PROGRESS = "";
    private String _LOG_PAYMENT_TYPE = "";
    private String _LOG_CHANGE_DUE = "";
    private boolean bolFirstTime = false;
    String reqfrom = "and"; //Android App
    private String account_id = "", ccRef = "";

    /******START**************** TRY SCREEN  ********************************/
    private void generateLogData() {
        // The header is captured only when the error layout is hidden, so a failed screen adds no
        // header image.
        if (layoutError.getVisibility() == View.GONE) {
            Bitmap temp = PaymentUtility.createBitmapFromView(sublayoutMain);
            // Scales the capture to 300 by 600 before logging.
            bitmapHeader = Bitmap.createScaledBitmap(temp, 300, 600, true);
            logFile();
        }
    }

    //Create Bitmaps
    private void bitmapChangeDue() {
        bitmapChangeDue = PaymentUtility.createBitmapFromViewDueDate(layoutChangeDueDate);
        _LOG_CHANGE_DUE = PaymentUtility.writeBitmapLogFile(bitmapChangeDue, "DUE_DATE");
    }
    /******END**************** TRY SCREEN  ********************************/

    private void getOtherPropertyPayment() {
        int rescount = Ledgers.getInstance().getLedgerNotifyCount(getApplicationContext(), (int) property_id);
        if (rescount > 0) {
            Spannable spannable = new SpannableString(btnChangeProperty.getText() + " ");
            // Marks characters 6 to 7, which is the appended space only when the button text has
            // six characters; setSpan throws if the text is shorter. Each call appends another
            // space to the current text.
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
        property = Property.getInstance();
        property.loadUserProperty(this, spinnerPropertyChange);
        if (spinnerPropertyChange.getCount() > 0) {
            lblPropertyChange.setText(Common.formatPropertyAddress(spinnerPropertyChange.getSelectedItem().toString()));
        }

        // The change-property button is hidden when at most one property is available.
        if (spinnerPropertyChange.getCount() <= 1)
            btnChangeProperty.setVisibility(View.GONE);

        spinnerPropertyChange.setPopupBackgroundResource(R.color.PropertyChange_BGColor);
        // With no properties, property_id keeps its earlier value, which starts at 0.
        if (spinnerPropertyChange.getCount() > 0) {
            property_id = spinnerPropertyChange.getSelectedItemId();
        }

    }

    /******END****************  CHANGE PROPERTY ********************************/


    /******START**************** PROCESS WEBDOSH ********************************/
    //-----------WEBDOSH----------------------------

    private Map<String, String> webdoshTemporaryTokenMap(String access_token) {
        Map<String, String> params = new HashMap<>();
        String strHolder = access_token;
        params.put("temporary_access", strHolder);
        params.put("card_number", txtCardNumber.getText().toString().trim().replace("-", ""));
        params.put("card_holder", txtCardName.getText().toString().trim());
        params.put("card_verification_code", txtCvc.getText().toString().trim());
        // Looks up the month number by the label text. A label that is not a key of mapMonth puts
        // null here.
        params.put("card_expiry_month", mapMonth.get(lblDate.getText().toString().trim()));
        params.put("card_expiry_year", lblYear.getText().toString().trim());
        params.put("payment_method", txtCardNumber.getCardType());
        return params;
    }

    private Map<String, String> webdoshAccessTokenMap() {
        Map<String, String> params = new HashMap<>();
        String merchant_id = _WEBDOSH_MERCHANT_ID; // Merchant ID
        String currency = "AUD";
        String secret_key = _WEBDOSH_SECRET; // Merchant Secret
        String data = merchant_id + currency + secret_key;
        params.put("merchant_id", merchant_id);
        params.put("currency", currency);
        // The secret is never put in the map. Only the SHA-512 of merchant id, currency and
        // secret, joined in that order, is sent, so the order must match what the server hashes.
        params.put("security", ApiEndPoint.SHA512(data));
        return params;
    }
    //-----------WEBDOSH----------------------------

    /********callpaymentNewCard*************************************************/

    private Map<String, String> payNewCardMap(String tmptoken) {
        Map<String, String> params = new HashMap<>();
        String strHolder = txtCardNumber.getText().toString().trim().replace("-", "");
        // Keeps the first six digits and everything from the thirteenth on, so "4111111111111111"
        // is sent as "411111xxxxxx1111". The dash-free number needs at least 12 digits, or
        // substring throws.
        strHolder = strHolder.substring(0, 6) + "xxxxxx" + strHolder.substring(12);
        params.put("reqfrom", reqfrom);//Android App
        params.put("cardno", strHolder);
        params.put("cardname", txtCardName.getText().toString().trim());
        params.put("expmnt", mapMonth.get(lblDate.getText().toString().trim()));
        params.put("expyr", lblYear.getText().toString().trim());
        // Also stores the amount including commission in chargesPayAmount, overwriting any earlier
        // value.
        chargesPayAmount = calculateBankCommission("cc", chargesAmount, lblPayByCardBankCommission);
        params.put("amount", chargesPayAmount);
        params.put("chref", CHREF);
        params.put("cctoken_itp", integrapayToken);
        params.put("selected", strSwap);
        // Both fields carry the same strSwap value.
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
        Map<String, String> params = new HashMap<>();
        String strHolder = txtCardNumber.getText().toString().trim().replace("-", "");
        // Same masking as payNewCardMap; the full number goes only to the Webdosh token request,
        // not into this map.
        strHolder = strHolder.substring(0, 6) + "xxxxxx" + strHolder.substring(12);
        params.put("reqfrom", reqfrom);//Android App
        params.put("cardno", strHolder);
        params.put("cardname", txtCardName.getText().toString().trim());
        params.put("expmnt", mapMonth.get(lblDate.getText().toString().trim()));
        params.put("expyr", lblYear.getText().toString().trim());
        // "saveonly" asks the server to store the card with this property id.
        params.put("saveonly", "y");
        params.put("property_id", String.valueOf(property_id));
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
        // An empty ccRef still splits to one empty element. Only the part before the first "/" is
        // sent, so "ABC/123" gives "ABC".
        String[] sttrreference = ccRef.split("/");
        String ccreference = "";
        if (sttrreference.length > 0) {
            ccreference = Common.cstring(sttrreference[0]);
        }
        params.put("ccref", ccreference);
        // Cleared after one use, so a later call sends empty cardid and ccref unless they are set
        // again.
        account_id = "";
        ccRef = "";

        //Bank commission
        String bcomiission = Common.cString(spiltbankcommission(lblPayByCardBankCommission.getText().toString().trim()));
        params.put("bankcommission", bcomiission);

        return params;
    }

    private String spiltbankcommission(String msg) {
        String bamount = "0";
        try {
            if (msg.isEmpty()) {
                return "0";
            }

            // "Fee $1.50" splits to ["Fee ", "1.50"] and returns "1.50"; text after a second "$"
            // is dropped. With no "$" there is no element 1, so the exception is caught and "0" is
            // returned.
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
        imgProgress.setImageDrawable(MyApplication.mResources.getDrawable(R.drawable.error));
        // A failure always clears the success flag before the result is shown.
        bool_success = false;
        PaymentUtility.showProgressbar(false, progressBar, lblProgress, lblProgressResult);
        PaymentUtility.showLayout(layoutClose);
        PaymentUtility.showImageView(true, imgProgress);
        PaymentUtility.showTextView(lblProgress);
        lblProgress.setText(MyApplication.mResources.getString(R.string.sorry_failed));
        lblProgressResult.setText(msg);
        PaymentUtility.showImageView(false, imgClose);
        // Runs after the failure image and texts are set, so the captured progress view shows the
        // failure state.
        bitmapProgress();
        SyncUtils.TriggerRefresh();
    }

    private void bitmapProgress() {
        Bitmap temp = PaymentUtility.createBitmapFromView(layoutProgress);
        bitmapProgress = Bitmap.createScaledBitmap(temp, 300, 400, true);
        _LOG_PAYMENT_PROGRESS = PaymentUtility.writeBitmapLogFile(bitmapProgress, "PROGRESS");
        String change_due_bitmap = _LOG_CHANGE_DUE;
        // The due-date image is only wrapped in breaks when one was captured, so an empty entry
        // adds no blank gap.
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
        imgProgress.setImageDrawable(MyApplication.mResources.getDrawable(R.drawable.success));
        showSuccessLayout();
        PaymentUtility.showImageView(true, imgProgress);
        // Runs after the success image is shown, so the log captures the final screen.
        bitmapProgress();
        SyncUtils.TriggerRefresh();
    }
    /******END**************** Layout Visible ********************************/


    /******START**************** Set Input Filter ********************************/
    private void setBankAccountMaxLength() {
        InputFilter NUMERIC_FILTER = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {

                for (int i = start; i < end; i++) {
                    // The pattern is checked against the whole inserted text, not one character,
                    // so a paste with any character other than a digit or "-" is dropped entirely.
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

        // The numeric filter runs before the length filter, so rejected characters never count
        // toward the limit.
        txtCvc.setFilters(new InputFilter[]{NUMERIC_FILTER, new InputFilter.LengthFilter(4)});
        txtAccNumber.setFilters(new InputFilter[]{NUMERIC_FILTER, new InputFilter.LengthFilter(10)});
        // Seven characters allow a six-digit BSB with a dash, as in "123-456".
        txtBsb.setFilters(new InputFilter[]{NUMERIC_FILTER, new InputFilter.LengthFilter(7)});
    }
    /******END**************** Set Input Filter ********************************/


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

    private void setClickListener() {
        imgCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                restartActivity();
            }
        });

        imgLeftArrow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The broadcast is sent after finish so listeners refresh the payment method when
                // this screen closes.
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
                String address = ((Cursor) spinnerPropertyChange.getSelectedItem()).getString(1).toString();
                lblPropertyChange.setText(Common.formatPropertyAddress(address));
                // Hidden again after a choice; the button makes it visible only to open it.
                spinnerPropertyChange.setVisibility(View.INVISIBLE);
                property_id = selectedId;
                Log.v("PROPERTY_ID===", Common.cstring(String.valueOf(property_id)));
                // Stores the chosen property before the restart so the reloaded screen opens on
                // it.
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
                String selectedText = spinnerDate.getSelectedItem().toString();
                lblDate.setText(selectedText);

                // The pay button is enabled only when the name is non-empty and cintCardName gives
                // 0, the card passes isValid with 16 to 19 characters, the CVC has 3 or 4
                // characters, and month and year pass isValidMonthYear. The year listener repeats
                // these tests, so both must change together.
                if (txtCardName.getText().toString().length() > 0 && Common.cintCardName(txtCardName.getText().toString().trim()) == 0 &&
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
                // The spinner is only shown while open; once closed, the label shows the chosen
                // value instead.
                spinnerDate.setVisibility(View.GONE);
                lblDate.setVisibility(View.VISIBLE);
            }
        });


        spinnerYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String selectedText = spinnerYear.getSelectedItem().toString();
                lblYear.setText(selectedText);

                if (txtCardName.getText().toString().length() > 0 && Common.cintCardName(txtCardName.getText().toString().trim()) == 0 &&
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
                // "Select Frequency" is the placeholder entry, compared without case, and keeps
                // the frequency button disabled.
                if (spinnerFrequency.getSelectedItem().toString().equalsIgnoreCase("Select Frequency"))
                    PaymentUtility.enableObject(false, layoutButtonFrequency, null);
                else
                    PaymentUtility.enableObject(true, layoutButtonFrequency, null);

            }

            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });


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
        // Pairs with registerReceiver. If that never ran, unregisterReceiver throws.
        unregisterReceiver(receiver);
    }

}

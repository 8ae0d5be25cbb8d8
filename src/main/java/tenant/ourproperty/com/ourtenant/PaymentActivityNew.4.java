package tenant.ourproperty.com.ourtenant;

import android.app.DatePickerDialog;
import android.app.LoaderManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import general.Actions;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.common.PaymentUtility;
import tenant.ourproperty.com.ourtenant.common.Utils;
import tenant.ourproperty.com.ourtenant.models.PaymentCommission;
import tenant.ourproperty.com.ourtenant.models.User;
import tenant.ourproperty.com.ourtenant.models.UserAccounts;

public class PaymentActivityNew extends OurTenantActivity implements
        View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    public TextView lblDue, lblFail, lblChangeAccount, sublblAccount, sublblCard, lblPayCard, lblDueDatePicker,
            lblPayByAccountBankCommission, lblPayByCardBankCommission;
    public ImageView imgCancel, imgPay, imgChangeAccount;
    public RelativeLayout layoutProgress, layoutButtonDueDate, layoutRentLedger, layoutOtherPayment,
            layoutPayByCard, layoutPayByAccount;
    private MyApplication myApplication;
    long property_id = 0, leaseid = 0;

    String due_date = "", paidtodate = "", period = "", paymentmethod = "";
    double bankcommission = 0.00, overdueamount = 0.00, dishonourAmount = 0.00;
    String legacy_payment_type = "OP";
    double propertyRent = 0.00, chargesAmount = 0.00, paymentchargesAdditionalAmount = 0.00;
    String dateFormatFrom = "yyyy-MM-dd";
    String dateFormatTo = "dd/MM/yyyy";
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    public static String CHREF = "";
    Date currentDate = null;
    Bitmap bitmapHeader = null;
    private String _LOG_PAYMENT_META = "";
    private String _LOG_PAYMENT_CHARGE_RECORD_BEFORE = "";
    private String _LOG_TENANT_LEASE_RECORD_BEFORE = "";
    private String _LOG_PAYMENT_DETAIL_BEFORE = "";

    String bankchargesText = "Bank charges inc.";

    private DatePickerDialog datePickerDialog = null;
    private int mYear, mMonth, mDay;

    /**
     * True only when the first yyyy-MM-dd date is strictly before the second. Equal dates or a
     * parse failure give false.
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

    private int payment_system_pending = 0, payment_map = 0;


    private void showCardAccountLayout(int layoutType) {

        // Only type 1 changes the layouts; any other value does nothing.
        switch (layoutType) {
            case 1:
                PaymentUtility.showLayout(layoutOtherPayment, layoutPayByCard, layoutPayByAccount, layoutRentLedger);
                break;
            default:
                break;
        }
    }

    /**
     * SELECTED_DUE, if set, preselects that dd/MM/yyyy date, otherwise today. NEXT_DUE, if set,
     * becomes the earliest pickable date.
     */
    private void loadDate(final TextView tv, final String NEXT_DUE, final String SELECTED_DUE) {
        final Calendar c;

        if (!SELECTED_DUE.isEmpty()) {
            c = calcuateDays(SELECTED_DUE);
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);
        } else {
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

                        String day = Common.prefixZeros(String.valueOf(dayOfMonth), 2);
                        // DatePicker months are zero-based, so +1 is needed. Day and month are
                        // padded to two digits, e.g. 5 becomes "05".
                        String month = Common.prefixZeros(String.valueOf(monthOfYear + 1), 2);

                        tv.setText(day + "/" + month + "/" + year);
                        // If is online , connect to API
                        if (myApplication.isOnline() == true) {
                            // call services  process
                            showProgress();
                            // The task reads lblDueDatePicker, so when tv is that label, setting
                            // its text first is what passes the new date.
                            new TenantNextRentDueTask("SELECTED_DUE", lblDueDatePicker.getText().toString().trim()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);

                        } else {
                            showToast();
                        }

                        enableChangeDueDateButton(NEXT_DUE);
                    }
                }, mYear, mMonth, mDay);
        if (!NEXT_DUE.isEmpty()) {
            Calendar _calendar = calcuateDays(NEXT_DUE);
            datePickerDialog.getDatePicker().setMinDate(_calendar.getTimeInMillis());
        }
        // The dialog itself is the click listener, so OK goes through its own handling and reaches
        // onDateSet.
        datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE,
                getString(R.string.Cancel), datePickerDialog);
        datePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE,
                getString(R.string.OK), datePickerDialog);
        datePickerDialog.show();
    }

    /**
     * The due-date button is enabled only when Common.compareDates accepts the picked date against
     * NEXT_DUE.
     */
    private void enableChangeDueDateButton(String NEXT_DUE) {
        if (Common.compareDates(lblDueDatePicker.getText().toString().trim(), NEXT_DUE, true)) {
            PaymentUtility.enableObject(true, layoutButtonDueDate, null);
        } else {
            PaymentUtility.enableObject(false, layoutButtonDueDate, null);
        }
    }

    /**
     * Parses a dd/MM/yyyy date into a Calendar. If parsing fails, the current date and time are
     * returned. The zero-day add leaves the date unchanged.
     */
    private Calendar calcuateDays(String defaultDate) {
        Calendar d1;
        d1 = Calendar.getInstance();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            try {

                Date inputDate = sdf.parse(defaultDate);
                d1.setTime(inputDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            int days = 0;
            d1.add(Calendar.DATE, days);

        } catch (Exception e) {
        }
        return d1;
    }

    private void setButtonTitle() {

        HashMap<String, Integer> USER_ACCOUNT_TYPES = UserAccounts.getInstance().getUserAccountTypes(getApplicationContext(), Common.getUserid(getApplicationContext()));

        // "C" marks a saved card and "B" a saved bank account; either one switches its button to
        // the manage wording.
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
     * Builds the amount string for one payment method, adding that method's bank commission to the
     * rent and showing the commission on lblTextView. The result always uses a dot and two
     * decimals because the format is fixed to Locale.US.
     */
    private String calculateBankCommission(String paymentMethod, double rentAmount, TextView lblTextView) {
        DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getNumberInstance(Locale.US);
        decimalFormat.applyPattern("0.00");

        Cursor res = null;
        String amount = "";
        double bank_commission = 0.00;
        double additional_amount = 0.00;
        String units = "";

        // Amounts under 1.00 or a blank method skip the commission lookup and return the rent as
        // is, with the label hidden.
        if (rentAmount < 1.00 || Common.cstring(paymentMethod).isEmpty()) {
            lblTextView.setVisibility(View.GONE);
            return Common.cstring(decimalFormat.format(rentAmount));
        }

        res = PaymentCommission.getInstance().getPaymentCommissions(getApplicationContext(), paymentMethod, legacy_payment_type);
        if (res != null) {
            if (res.getCount() > 0) {
                res.moveToFirst();
                bank_commission = Common.cdouble(res.getDouble(res.getColumnIndexOrThrow("amount")));
                additional_amount = Common.cdouble(res.getDouble(res.getColumnIndexOrThrow("additional_amount")));
                units = Common.cString(res.getString(res.getColumnIndexOrThrow("units")));

                // A "$" row adds flat fees: the row's amount, its additional_amount and any extra
                // payment charge.
                if (units.equals("$")) {
                    bank_commission += additional_amount;
                    bank_commission += paymentchargesAdditionalAmount;
                    amount = Common.cstring(decimalFormat.format(rentAmount + bank_commission));
                } else if (units.equals("%")) {

                    // Percentage is rounded to cents before the flat parts are added, e.g. rent
                    // 500 at 1.5% with 0.30 additional gives 7.50 + 0.30 = 7.80, so the amount is
                    // 507.80.
                    bank_commission = (double) Common.round(rentAmount * bank_commission / 100, 2) + additional_amount + paymentchargesAdditionalAmount;

                    amount = Common.cstring(decimalFormat.format(rentAmount + bank_commission));
                }

                if (bank_commission == 0) {
                    lblTextView.setVisibility(View.GONE);
                } else {

                    // The label wording depends on whether an extra payment charge was included.
                    // The field is reset on each call so an earlier wording does not stick.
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
        } else {
            amount = Common.cstring(decimalFormat.format(rentAmount));
        }

        PaymentUtility.hideTextView(lblPayByAccountBankCommission);
        PaymentUtility.hideTextView(lblPayByCardBankCommission);

        return amount;
    }

    /**
     * Rebuilds the payment metadata from scratch on every call, using "</br>" between entries. It
     * then takes BEFORE snapshots of the charge record, lease record and header bitmap.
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

        _LOG_PAYMENT_CHARGE_RECORD_BEFORE = PaymentUtility.writeLogFilePaymentChargeRecord(getApplicationContext(), leaseid, property_id, "BEFORE");
        _LOG_TENANT_LEASE_RECORD_BEFORE = PaymentUtility.writeLogFileTenantLeaseRecord(getApplicationContext(), property_id, "BEFORE");
        _LOG_PAYMENT_DETAIL_BEFORE = PaymentUtility.writeBitmapLogFile(bitmapHeader, "BEFORE");
    }
    private void displayOverDueamount()
    {
        try {
            Date tenantDate = new Date();
            if (overdueamount > 0) {
                // paidtodate arrives as yyyy-MM-dd and is reformatted to dd/MM/yyyy to match
                // simpleDateFormat.
                Date from = simpleDateFormat.parse(Common.formatDate(paidtodate,dateFormatFrom,dateFormatTo));

                // Order matters: a paid-to date later than now counts as partial payment before
                // the currentDate check is tried. Any exception here, such as a parse failure,
                // leaves both labels unchanged.
                if (Utils.stringFromDate(paidtodate, "yyyy-MM-dd").after(tenantDate))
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
        // Back is ignored while the progress layout is visible. A visible cancel button is handled
        // as a cancel. Otherwise the payment-method broadcast is sent before the screen closes.
        if (layoutProgress.getVisibility() == View.VISIBLE) {
        } else if (imgCancel.getVisibility() == View.VISIBLE) {
            imgCancel.callOnClick();
        } else {
            sendBroadcast(new Intent(Actions.ACTION_NOTIFY_PAYMENT_METHOD));
            super.onBackPressed();
        }
    }
}

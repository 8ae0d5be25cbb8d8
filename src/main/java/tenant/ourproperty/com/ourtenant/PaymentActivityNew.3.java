package tenant.ourproperty.com.ourtenant;

import android.app.LoaderManager;
import android.database.Cursor;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import panel.CustomSpinner;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.common.PaymentUtility;
import tenant.ourproperty.com.ourtenant.models.PaymentCharges;
import tenant.ourproperty.com.ourtenant.models.Property;
import tenant.ourproperty.com.ourtenant.models.TenantLease;
import tenant.ourproperty.com.ourtenant.models.User;
import tenant.ourproperty.com.ourtenant.models.UserAccounts;

/**
 * This is the tenant's payment screen for one property. It shows rent, due and paid-to dates, the
 * current charge state and the payment actions allowed for the lease.
 */
public class PaymentActivityNew extends OurTenantActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * This is static, so it outlives the activity instance. It is set only when a charge row
     * exists, so with no charge row it keeps the ref of the last charge loaded.
     */
    public static String CHREF = "";
    public RelativeLayout layoutChangeAmount, layoutRentLedger, layoutChangeDueDate, layoutpaiddate, layoutOtherPayment, layoutHeader, layoutError, layoutPayByAccount, layoutChangeFrequency, layoutPayNow, layoutPayByCard, layoutListCard, layoutListAccount;
    public TextView lblDrawn, lblPayNowBankCommission, lblPaidDate, lblDeposit, lblDeferr, lblPaynow, lblAmount, lblSharedMessage, lblPropertyaddress, lblRent, lblRentDue, lblDue, lblPaid, lblOverDue, lblOtherPayment, lblLastPaid,lblFail, lblFailMessage, lblDishonourAmount, lblBankCommission, lblRequestedDueDate;
    long property_id = 0;
    long leaseid = 0;
    String due_date = "";
    String rent_address = "";
    String bank_accno = "";
    String cardnumber = "";
    String paidtodate = "";
    String period = "";
    String paymentmethod = "";
    String _chargesPaymentMethod = "";
    String _chargesAccRef = "";
    String info = "";
    String lasdpaiddate = "";
    String charge_period = "";
    String tenant_period = "";
    String lease_start = "";
    double rent = 0,bankcommission = 0,overdueamount = 0,dishonourAmount = 0;
    String chargesPayAmount = "",overduePayAmount = "";
    String legacy_payment_type = "OP";
    public int SKIP_PROCESSING = 0;
    public String PAYMENT_DESCRIPTION = "";
    double propertyRent = 0,chargesAmount = 0,paymentchargesAdditionalAmount = 0,charge_rent = 0,tenant_rent = 0;
    String dateFormatFrom = "yyyy-MM-dd", dateFormatTo = "dd/MM/yyyy";
    /**
     * This parses charge_date after it has been converted to dd/MM/yyyy, so the pattern is
     * dateFormatTo, not dateFormatFrom.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormatTo);
    Date dtChargeDate = null, currentDate = null;
    String accno = "", card_number = "";
    String accRef = "";
    ArrayList<String> arraylistFrequency = new ArrayList<>();
    private CustomSpinner spinnerFrequency;
    private int payment_system_pending = 0;
    private int payment_map = 0;
    private String requestdue_date = "";
private Property property;
    private int parent_id = 0;
     private String adjust = "",deferr = "",repay="";

     /**
      * This fills the payment screen from the locally stored lease and its latest payment charge.
      * With no lease row, only the error layout is shown. Without a charge row, the amount and
      * drawn labels are hidden. Otherwise the charge status picks the drawn, fail and dishonour
      * messages.
      */
     private void loadDetails(){
          getOtherPropertyPayment();
         PaymentUtility.hideTextView(lblSharedMessage);
         Cursor objResult = TenantLease.getInstance().getTenantLease(getApplicationContext(), property_id);
         boolean has_lease = false;
         String charge_date = "";
         if(objResult!=null && objResult.getCount()>0){
             has_lease = true;
             objResult.moveToFirst();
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

             // An empty payment_type falls back to "OP", the same value the field starts with. The
             // value is upper-cased first, so comparisons are case-insensitive.
             if(legacy_payment_type.equals("")){
                 legacy_payment_type = "OP";
             }
             adjust = Common.cstring(objResult.getString(objResult.getColumnIndexOrThrow("adjust")));
             deferr = Common.cstring(objResult.getString(objResult.getColumnIndexOrThrow("deferr")));
             repay = Common.cstring(objResult.getString(objResult.getColumnIndexOrThrow("repay")));
         }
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

             // The adjust, deferr and repay notices are joined in that order, one per line, with
             // empty ones skipped. lblDeferr is shown only if at least one is present.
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

             // The period falls back from the lease to the property, then to "Weekly", so the rent
             // label never ends with an empty period.
             if(period.isEmpty()){
                 period = Common.cstring(property.getPropertyPeroid(getApplicationContext(),property_id));
             }
             if(period.isEmpty()){
                 period = "Weekly";
             }
             // A zero date ("0000-00-00") counts as no requested due date, as does an empty one.
             if(requestdue_date.isEmpty() || requestdue_date.contains("0000-00-00")){
                 lblRequestedDueDate.setVisibility(View.GONE);
             }
             else{
                 lblRequestedDueDate.setVisibility(View.VISIBLE);
                 lblRequestedDueDate.setText("Requested Next due is "+Common.formatDate(requestdue_date, dateFormatFrom, dateFormatTo));
             }

             arraylistFrequency.clear();
             // loadFrequency gets the raw period strings, so it must run before getPeriod
             // normalises period, charge_period and tenant_period below.
             arraylistFrequency.addAll(PaymentUtility.loadFrequency(getApplicationContext(),period,tenant_period,charge_period,tenant_rent,charge_rent,spinnerFrequency));

             period = PaymentUtility.getPeriod(period);
             charge_period = PaymentUtility.getPeriod(charge_period);
             tenant_period = PaymentUtility.getPeriod(tenant_period);

             // When the lease has a tenant rent, it takes priority over the charge rent in the
             // shared message. The wording differs only by whether a charge rent also exists.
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
             objResult = PaymentCharges.getInstance().getPaymentChargeDetails(getApplicationContext(), leaseid,property_id);
             if(objResult!=null && objResult.getCount()>0){
                 is_pending = true;
                 objResult.moveToFirst();
                 // The payment mode is lower-cased here, and the user's payment method below, so
                 // both compare against the lower-case codes.
                 _chargesPaymentMethod = Common.cstring(objResult.getString(objResult.getColumnIndexOrThrow("payment_mode"))).toLowerCase();
                 _chargesAccRef = Common.cstring(objResult.getString(objResult.getColumnIndexOrThrow("acc_ref")));
                 bankcommission = Common.cdouble(objResult.getDouble(objResult.getColumnIndexOrThrow("bankcommission")));
                 // The amount shown excludes the bank commission. For example, amount 101.50 with
                 // bankcommission 1.50 gives chargesAmount 100.00; calculateBankCommission later
                 // decides what is added back for the user's payment method.
                 chargesAmount = Common.cdouble(Common.cdouble(objResult.getDouble(objResult.getColumnIndexOrThrow("amount")))-bankcommission);
                 paymentchargesAdditionalAmount = Common.cdouble(objResult.getDouble(objResult.getColumnIndexOrThrow("additional_amount")));
                 dishonourAmount = Common.cdouble(objResult.getDouble(objResult.getColumnIndexOrThrow("dishonour_amount")));
                 CHREF = Common.cstring(objResult.getString(objResult.getColumnIndexOrThrow("ref")));
                 charge_status_number = Common.cint(objResult.getInt(objResult.getColumnIndexOrThrow("status")));
                 info = Common.cstring(objResult.getString(objResult.getColumnIndexOrThrow("info")));
                 SKIP_PROCESSING = Common.cint(objResult.getInt(objResult.getColumnIndexOrThrow("skip_processing")));
                 PAYMENT_DESCRIPTION = Common.cstring(objResult.getString(objResult.getColumnIndexOrThrow("description")));
                 charge_date = Common.formatDate(Common.cstring(objResult.getString(objResult.getColumnIndexOrThrow("charge_date"))),dateFormatFrom,dateFormatTo);

                 // An empty reason is replaced so the failure message never ends with a bare
                 // colon.
                 if(info.isEmpty()){
                     info = "unknown error";
                 }
             }
             rent_address = property.getPropertyAdddress1(getApplicationContext(), (int) property_id);
             propertyRent = rent;
             // A lease rent of 0 is treated as unset, and the property's own amount is used
             // instead.
             if(propertyRent == 0){
                 propertyRent = Common.cdouble(property.getPropertyamount(getApplicationContext(),property_id));
             }

             lblPropertyaddress.setText(rent_address);
             lblRent.setText("$ " + Common.cstring(String.valueOf(Common.formatAmount(propertyRent))) + "/" + period);
             String strPayForPeriod = "";
             String formatted_due_date = Common.formatDate(due_date, dateFormatFrom, dateFormatTo);
             // dueDate compares the formatted due date with tomorrow's date. It gates the
             // frequency and due-date change options below.
             boolean dueDate = Common.compareDates(formatted_due_date,Common.getNextDate("dd/MM/yyyy",1),true);
             if(dueDate){
                 strPayForPeriod = PaymentUtility.getDateDay(getApplicationContext(),formatted_due_date);
             }else{
                 strPayForPeriod = PaymentUtility.getDateDay(getApplicationContext(),formatted_due_date);
             }
             String strChargeDate = PaymentUtility.getDateDay(getApplicationContext(),charge_date);
             // If charge_date does not parse, the exception is swallowed and dtChargeDate and
             // currentDate keep their earlier values.
             try {
                 dtChargeDate = simpleDateFormat.parse(charge_date);
                 dtChargeDate = PaymentUtility.getZeroTimeDate(dtChargeDate);
                 currentDate = PaymentUtility.getZeroTimeDate(new Date());
             }catch (Exception ignore){}

             PaymentUtility.hideLayout(layoutPayNow, layoutChangeAmount);
             PaymentUtility.showLayout(layoutPayByCard, layoutPayByAccount);

             PaymentUtility.hideTextView(lblDishonourAmount);

             //Get Card Number and Account Number
             UserAccounts objUserAccouts = UserAccounts.getInstance();
             cardnumber = Common.cstring(objUserAccouts.getUserAccountDetails(getApplicationContext(), Common.getUserid(getApplicationContext()), "C"));
             bank_accno = Common.cstring(objUserAccouts.getUserAccountDetails(getApplicationContext(), Common.getUserid(getApplicationContext()), "B"));

             card_number = PaymentUtility.getMaskedCardNumber(cardnumber);
             accno = PaymentUtility.getMaskedBankAccount(bank_accno);
             accRef = PaymentUtility.getMaskedChargeRef(_chargesAccRef);
             setButtonTitle();

             // Every action layout is reset to hidden. The steps below re-show only those the
             // lease, charge status and payment_map allow, which overrides the show calls made
             // just above.
             PaymentUtility.hideLayout(layoutPayByCard, layoutListCard, layoutListAccount, layoutChangeAmount,layoutPayNow, layoutPayByAccount, layoutpaiddate,layoutChangeFrequency,layoutChangeDueDate);
             payment_map = Common.cint(property.getPropertyPaymentMap(getApplicationContext(),property_id));

             // With a payment map, card and account options are offered. Without one, the
             // other-payment row links to the rent ledger.
             if (payment_map>0) {
                 PaymentUtility.showLayout(layoutOtherPayment, layoutPayByCard, layoutPayByAccount);
                 lblOtherPayment.setText(getResources().getString(R.string.otherpayment_methods));
             } else {
                 PaymentUtility.showLayout(layoutOtherPayment);
                 lblOtherPayment.setText(getResources().getString(R.string.Rent_Ledger));
             }

             // Changing frequency needs frequencies to choose from, a payment map, dueDate, and a
             // lease that is not fresh.
             if(arraylistFrequency.size() > 0)
                 if(payment_map>0 && dueDate)
                    if(!IsFreshLease(paidtodate,lease_start))
                        PaymentUtility.showLayout(layoutChangeFrequency);

            payment_system_pending = Common.cint(property.getPropertyPaymentSystemPending(getApplicationContext(),property_id));
             // is_pending is true only when a charge row exists for this lease and property.
             if(is_pending){
                 if(payment_map>0 && dueDate)
                     if(!IsFreshLease(paidtodate,lease_start))
                         PaymentUtility.showLayout(layoutChangeDueDate);


                 PaymentUtility.showLayout( layoutpaiddate);
                 lblRentDue.setText(strPayForPeriod);
                 lblPaidDate.setText(Common.formatDate(paidtodate, dateFormatFrom, dateFormatTo));
                 lblLastPaid.setText(Common.formatDate(lasdpaiddate, dateFormatFrom, dateFormatTo));
                 // A zero due date is shown as "Nil". In both branches the due and paid labels are
                 // hidden.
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

                 User objUser = User.getInstance();
                 objUser.load(getApplicationContext(), Common.getUserid(getApplicationContext()));
                 paymentmethod = Common.cstring(String.valueOf(objUser.payment_method)).toLowerCase();
                 parent_id = Common.cint(objUser.parent_id);

                 // This sets the regular charge label with lblBankCommission. The same amount is
                 // computed again further down for the pay-now label with lblPayNowBankCommission.
                 chargesPayAmount = calculateBankCommission(paymentmethod,chargesAmount,lblBankCommission);
                 lblAmount.setText("$ " + Common.stringformatAmount(chargesPayAmount));

                 // INVISIBLE keeps the label's space in the layout, unlike GONE.
                 if(accno.isEmpty() && card_number.isEmpty())
                     lblDrawn.setVisibility(View.INVISIBLE);

                 // At $1.00 or more overdue, the overdue amount replaces the regular charge in the
                 // pay-now label. Frequency and due-date changes are withdrawn, and pay-now is
                 // offered only with a stored card or account and a "dd" or "cc" method. A smaller
                 // owing amount still shows the owing label above, but keeps the regular charge
                 // here.
                 if (overdueamount >= 1.00) {

                     PaymentUtility.hideLayout(layoutChangeFrequency, layoutChangeDueDate);

                     if(!card_number.isEmpty() || !accno.isEmpty())
                         if(paymentmethod.equals("dd") || paymentmethod.equals("cc"))
                             PaymentUtility.showLayout(layoutChangeAmount, layoutPayNow);

                     overduePayAmount = calculateBankCommission(paymentmethod,overdueamount,lblPayNowBankCommission);
                     lblPaynow.setText(getResources().getString(R.string.pay)+" $ " + Common.stringformatAmount(overduePayAmount)+" "+getResources().getString(R.string.now));
                 } else {
                     chargesPayAmount = calculateBankCommission(paymentmethod,chargesAmount,lblPayNowBankCommission);
                     lblPaynow.setText(getResources().getString(R.string.pay)+" $ " + Common.stringformatAmount(chargesPayAmount)+" "+getResources().getString(R.string.now));
                 }

                  // In QUEUE status the charge is being drawn, so every pay or change action is
                  // hidden and only the ledger link remains.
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
                     lblDue.setVisibility(View.GONE);
                     PaymentUtility.showTextView(lblFail);
                     PaymentUtility.showTextView(lblFailMessage);
                     lblDrawn.setTextColor(getResources().getColor(R.color.colorRed));
                     if (paymentmethod.equals("dd")) {
                         lblDrawn.setText(getResources().getString(R.string.drawn_from_account_ending)+" "+accno+" "+getResources().getString(R.string.on)+" "+strChargeDate);
                     } else if (paymentmethod.equals("cc")) {
                         lblDrawn.setText(getResources().getString(R.string.drawn_from_card_ending)+" "+card_number+" "+getResources().getString(R.string.on)+" "+strChargeDate);
                     }

                     // A charge date after today, compared at day precision, means a payment is
                     // scheduled, so the text switches to "will be drawn" and the fail heading is
                     // hidden.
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
                         lblFail.setText(getResources().getString(R.string.failed_today));
                         lblFailMessage.setText(getResources().getString(R.string.failed)+" "+getResources().getString(R.string.Reason)+" : " + info);
                     }
                     else {
                         PaymentUtility.hideTextView(lblFail);
                         lblDue.setVisibility(View.GONE);
                         lblFailMessage.setText(getResources().getString(R.string.failed)+" "+getResources().getString(R.string.Reason)+" : " + info);
                     }
                     displayOverDueamount();



                     if(dishonourAmount >0.00 ){
                         PaymentUtility.showTextView(lblDishonourAmount);
                         lblDishonourAmount.setText(getResources().getString(R.string.Dishonoured_payment)+" $ "+String.valueOf(dishonourAmount));
                     }
                 }
                  else if(PaymentUtility.CHARGE_STATUS.DISHONOUR.getValue() == charge_status_number || dishonourAmount >0.00 ){
                     //Show Dishonoured Rent Amount
                     PaymentUtility.showTextView(lblFail);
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

                     if (paymentmethod.equals("dd")) {
                         lblDrawn.setText(getResources().getString(R.string.will_be_drawn_from_account_ending) + " " + accno+" "+getResources().getString(R.string.on)+" "+strChargeDate);
                     } else if (paymentmethod.equals("cc")) {
                         lblDrawn.setText(getResources().getString(R.string.will_be_drawn_from_card_ending) + " " + card_number+" "+getResources().getString(R.string.on)+" "+strChargeDate);
                     }

                     displayOverDueamount();
                 }
                 // This runs after the charge-status branches, so a skipped charge overrides their
                 // layout choices: the change options are hidden, the ledger is shown, and the
                 // charge description appears in lblDeposit.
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
                 PaymentUtility.hideLayout(layoutPayByCard, layoutListCard, layoutListAccount, layoutChangeAmount,layoutPayNow, layoutPayByAccount,layoutChangeFrequency);
                 if (payment_map > 0) {
                     PaymentUtility.showLayout(layoutOtherPayment, layoutPayByCard, layoutPayByAccount);
                     lblOtherPayment.setText(getResources().getString(R.string.otherpayment_methods));
                 } else {
                     PaymentUtility.showLayout(layoutOtherPayment);
                     lblOtherPayment.setText(getResources().getString(R.string.Rent_Ledger));
                 }

                 if(arraylistFrequency.size() > 0 && payment_map>0 && dueDate)
                     if(!IsFreshLease(paidtodate,lease_start))
                        PaymentUtility.showLayout(layoutChangeFrequency);


                 PaymentUtility.hideTextView(lblDue);
                 lblPaid.setVisibility(View.INVISIBLE);
                 lblOverDue.setVisibility(View.INVISIBLE);
                 PaymentUtility.showPaymentlbl(false,lblAmount, lblDrawn);
             }

             // This runs whether or not a charge row exists, and takes the property's pending
             // payment-system flag.
             showCardAccountLayout(payment_system_pending);
         }else{
             PaymentUtility.hideLayout(layoutPayByCard, layoutListCard, layoutListAccount, layoutChangeAmount, layoutRentLedger,layoutOtherPayment, layoutHeader, layoutPayNow, layoutPayByAccount ,layoutpaiddate,layoutChangeFrequency,layoutChangeDueDate);
             PaymentUtility.showLayout(layoutError);
         }
    }
}

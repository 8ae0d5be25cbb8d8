package tenant.ourproperty.com.ourtenant;
import android.app.LoaderManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.util.ArrayList;

import panel.CustomSpinner;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.common.PaymentUtility;
import tenant.ourproperty.com.ourtenant.models.UserAccounts;

public class PaymentActivityNew extends OurTenantActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Decides whether closing the result view restarts the activity or only restores the main
     * layout.
     */
    boolean success = false;

    public RelativeLayout layoutMain, layoutProperty, layoutPayNow, layoutPayByAccount, layoutClose, layoutProgress;
    public RelativeLayout layoutPayByCard, layoutListCard, layoutNewCard, layoutNewAmount;
    public RelativeLayout layoutListAccount, layoutNewAccount, layoutChangeAmount, layoutChangeDueDate, layoutChangeFrequency;
    public RelativeLayout layoutRentLedger,layoutButtonPayByAccount,layoutButtonFrequency,subLayoutFrequency,subLayoutChangeDueDate;
    public ImageView imgLeftArrow, imgCancel, imgClose, imgProgress, imgChangeAccount,imgChangeDueDate,imgChangeFrequency;
    public TextView lblPayNowBankCommission, lblChangeAmountBankCommission,lblChangeAccount,lblChangeFrequency;
    public TextView lblProgress, lblProgressResult;
    public TextView lblDate,lblYear;
    public EditTextCard txtCardNumber;
    public ProgressBar progressBar;
    private MyApplication myApplication;
    public EditText txtChangeAmount;

    /**
     * Refreshed from UserAccounts before each pay-now and change-amount confirmation.
     */
    String cc_ref = "";
    private String invalidcard_message = "";


    String paymentmethod = "", changeamount = "";
    private CustomSpinner spinnerDate,spinnerYear,spinnerFrequency;

    /**
     * Card types accepted for a new card, in lowercase. An empty list accepts every card.
     */
    private ArrayList<String> arrVaildCards = new ArrayList<>();

    @Override
    public void onClick(View v) {
        // Buttons listed here open and confirm their own panels, so they must not collapse every
        // panel first. Any other click hides all payment panels before it is handled.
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
        // The panel buttons toggle in two steps. The first tap shows the panel and the second tap,
        // with the panel already visible, asks for confirmation via ShowCustomPayAlert.
        switch (v.getId()) {
            case R.id.payment_sublayout_paynow_dd:
                if (myApplication.isOnline()) {
                    // The method code is "B" only for "dd" and "C" for any other value, including
                    // an empty paymentmethod.
                    cc_ref = UserAccounts.getInstance().getccref(getApplicationContext(),
                            Common.getUserid(getApplicationContext()),
                            paymentmethod.equals("dd") ? "B" : "C");
                    // The alert payload is four fields joined by "/": reference, method code,
                    // formatted amount and the commission label text.
                    ShowCustomPayAlert("PAY_NOW", cc_ref+"/"+(paymentmethod.equals("dd") ? "B" : "C")+"/"+ Common.stringformatAmount(getAmount())+"/"+lblPayNowBankCommission.getText().toString().trim());
                } else {
                    showToast();
                }
                break;
            case R.id.payment_contentlayoutbtn_account:
                PaymentUtility.showCancelButton(true, imgCancel, imgLeftArrow);
                setBankValue();

                if (layoutNewAccount.getVisibility() != View.VISIBLE) {

                    PaymentUtility.showLayout(layoutPayByAccount, layoutListAccount, layoutNewAccount);
                    PaymentUtility.hideLayout(layoutPayByCard, layoutListCard, layoutNewCard, layoutRentLedger, layoutChangeAmount, layoutNewAmount, layoutPayNow
                            , layoutChangeFrequency, layoutChangeDueDate);
                    PaymentUtility.showButton(true, lblChangeAccount, imgChangeAccount, getResources().getString(R.string.Save_account),
                            getResources().getDrawable(R.drawable.icon_changeamount));
                    PaymentUtility.enableObject(false, layoutButtonPayByAccount, lblChangeAccount);
                    // Loader id 1 serves the account list. initLoader reuses an existing loader
                    // with that id instead of starting a new query.
                    getLoaderManager().initLoader(1, null, this);
                } else {
                    if (myApplication.isOnline()) {
                        ShowCustomPayAlert("NEW_ACCOUNT", "");
                    } else {
                        showToast();
                    }
                }
                break;
            case R.id.payment_contentlayoutbtn_freqency:
                PaymentUtility.showCancelButton(true, imgCancel, imgLeftArrow);

                if (subLayoutFrequency.getVisibility() != View.VISIBLE) {
                    PaymentUtility.showLayout(layoutChangeFrequency, subLayoutFrequency);
                    PaymentUtility.hideLayout(layoutPayByCard, layoutNewCard, layoutListCard, layoutPayByAccount,
                            layoutListAccount, layoutNewAccount, layoutRentLedger, layoutPayNow, layoutChangeAmount, layoutNewAmount,
                            layoutChangeDueDate);

                    PaymentUtility.showButton(true, lblChangeFrequency, imgChangeFrequency, getResources().getString(R.string.Change_Frequency),
                            getResources().getDrawable(R.drawable.icon_changeamount));

                    showChangeAmountError();

                    // "Select Frequency" is the placeholder entry, compared case-insensitively.
                    // The button stays disabled until a real frequency is chosen.
                    if(spinnerFrequency.getSelectedItem().toString().equalsIgnoreCase("Select Frequency")){

                        PaymentUtility.enableObject(false, layoutButtonFrequency, null);

                    }


                } else {
                    // The confirm step also refuses an empty selection, not just the placeholder.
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
                // The due-date panel does not open directly on the first tap. The next due date is
                // fetched first, with the progress view shown meanwhile.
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
                        // The entered amount must be whole-number text, because Integer.valueOf
                        // rejects empty input and decimals such as "12.50".
                        changeamount = calculateBankCommission(paymentmethod, Integer.valueOf(txtChangeAmount.getText().toString().trim()), lblChangeAmountBankCommission);
                        // The payload here carries the commission-adjusted amount rather than the
                        // raw input, in the same four-field form as PAY_NOW.
                        ShowCustomPayAlert("CHANGE_AMOUNT", cc_ref+"/"+(paymentmethod.equals("dd") ? "B" : "C")+"/"+ Common.stringformatAmount(changeamount)+"/"+lblChangeAmountBankCommission.getText().toString().trim());
                    } else {
                        showToast();
                    }
                }
                break;
            case R.id.payment_contentlayoutpay_card:


                setCardValue();

                PaymentUtility.showCancelButton(true, imgCancel, imgLeftArrow);
                if (layoutNewCard.getVisibility() != View.VISIBLE) {


                    // The first tap loads the payment gateway before a new card can be entered, so
                    // it needs a connection.
                    if (myApplication.isOnline()) {
                        showProgress();
                        new PaymentGatewayTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);

                    } else
                        showToast();


                } else {


                    if (myApplication.isOnline()) {

                        // An empty list of valid cards means there is no restriction, so any card
                        // goes straight to confirmation.
                        if(arrVaildCards.size() > 0){
                            // The card type is lowercased before the lookup, so entries in
                            // arrVaildCards must be lowercase to match.
                            if(arrVaildCards.contains(txtCardNumber.getCardType().toLowerCase())){

                                ShowCustomPayAlert("NEW_CARD_PAYMENT", "");
                            }else{
                                // The message is built only once and then reused, so later changes
                                // to arrVaildCards do not change its text.
                                if (invalidcard_message.isEmpty()) {
                                    invalidcard_message = "Please use a "+PaymentUtility.getValidCardsErrorMessage(arrVaildCards);

                                }
                                Common.showAlertActivity(this, "Alert",
                                        invalidcard_message);
                            }



                        }else{
                            ShowCustomPayAlert("NEW_CARD_PAYMENT", "");
                        }


                    } else {
                        showToast();
                    }
                }
                break;
            case R.id.payment_lblyear:
                // The spinner must be visible before performClick so its dropdown can open. The
                // label it replaces is then hidden.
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
                // After a completed request the activity restarts so every panel shows fresh data.
                // Otherwise the main view is restored in place.
                if (success) {
                    restartActivity();
                } else {
                    PaymentUtility.showLayout(layoutMain, layoutProperty);
                    PaymentUtility.hideLayout(layoutProgress, layoutClose);
                    PaymentUtility.showCancelButton(true, imgCancel, imgLeftArrow);
                    // Details are reloaded only while the due-date panel is not showing.
                    if (layoutChangeDueDate.getVisibility() != View.VISIBLE) {
                        loadDetails();
                    }
                }
                break;
            case R.id.payment_contentlayoutrentledger:
                Intent rentledger = new Intent(PaymentActivityNew.this, RentLedgerActivity.class);
                // If RentLedgerActivity is already on top, it is reused rather than stacked a
                // second time.
                rentledger.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(rentledger);
                break;
            default:
                break;
        }
    }

    /**
     * Shown whenever the app is offline. The inflated custom layout supplies the toast's content.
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
     * Hiding the main layout, the cancel button and the back arrow keeps the user from navigating
     * while a request runs.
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

    /**
     * The close button shown here leads back to the payment_Layoutclose branch of onClick.
     */
    public void showSuccessLayout() {
        PaymentUtility.showProgressbar(false, progressBar, lblProgress, lblProgressResult);
        PaymentUtility.showLayout(layoutClose);
        PaymentUtility.showImageView(true, imgClose);
        PaymentUtility.showImageView(true, imgProgress);
        imgClose.setImageDrawable(MyApplication.mResources.getDrawable(R.drawable.icon_changeamount));
    }

}

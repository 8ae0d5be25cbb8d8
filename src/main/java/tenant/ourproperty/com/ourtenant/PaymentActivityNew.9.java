package tenant.ourproperty.com.ourtenant;

import android.app.LoaderManager;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.util.HashMap;

import panel.CustomSpinner;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.common.PaymentUtility;

/**
 * Payment screen whose pay-by-card, pay-by-account and change-amount buttons are enabled only
 * while their input fields hold valid values.
 */
public class PaymentActivityNew extends OurTenantActivity implements
        View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
        LoaderManager.LoaderCallbacks<Cursor>{

    public RelativeLayout layoutButtonPayByCard, layoutButtonAmount, layoutButtonPayByAccount;
    public TextView lblChangeAmount, lblChangeAmountBankCommission,
            lblChangeAccount, lblPayCard, lblDate, lblYear;

    private CustomSpinner spinnerYear;

    String paymentmethod = "";
    String changeamount = "";

    /**
     * Keyed by the month label's text. The looked-up value goes to isValidMonthYear with the
     * selected year.
     */
    private HashMap<String, String> mapMonth = new HashMap<String,String>();

    public EditText txtChangeAmount, txtAccNumber, txtAccName, txtBsb, txtCardName, txtCvc;
    public ImageView imgChangeAmount;
    public EditTextCard txtCardNumber;

    // Re-validates the payment forms whenever the watched field changes
    private class CommonTextWatcher implements TextWatcher {

        /**
         * The field this watcher is attached to. Its id chooses which form is re-checked.
         */
        private View view;

        private CommonTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void afterTextChanged(Editable s) {

            // This is the text just edited, untrimmed. The other checks read each field's current
            // text, trimmed.
            String strChangeAmount = s.toString();

            String accname = txtAccName.getText().toString().trim();
            String accnumber = txtAccNumber.getText().toString().trim();
            String bsb = txtBsb.getText().toString().trim();

            String cardname = txtCardName.getText().toString().trim();
            String cardnumber = txtCardNumber.getText().toString().trim();
            String strcvd = txtCvc.getText().toString().trim();

            // The id of the field this watcher was built for picks the rule. Ids not listed here
            // change nothing.
            switch (view.getId()) {
                case R.id.payment_txtaccname:
                    // Account rule, kept identical in the name, number and BSB cases: the name is
                    // non-empty, the account number is 6 to 10 characters and the BSB is 6 to 7
                    // characters, all trimmed. Changing the rule means editing all three cases.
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
                    // non-empty and cintCardName returns 0, the number passes isValid and is 16 to
                    // 19 characters, the month and year labels are non-empty, and the CVC is 3 to
                    // 4 characters. The month/year check runs last and only if every earlier test
                    // passes.
                    if (cardname.length() > 0 && Common.cintCardName(txtCardName.getText().toString().trim()) == 0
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
                    if (cardname.length() > 0 && Common.cintCardName(txtCardName.getText().toString().trim()) == 0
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
                    // Only edits to the name field recolour it: black when cintCardName returns 0,
                    // red otherwise.
                    if (Common.cintCardName(txtCardName.getText().toString().trim()) == 0)
                    {
                        txtCardName.setTextColor(getResources().getColor(R.color.colorBlack));
                    }
                    else
                    {
                        txtCardName.setTextColor(getResources().getColor(R.color.colorRed));
                    }
                    break;
                case R.id.payment_txtcardnumber:
                    if (cardname.length() > 0 && Common.cintCardName(txtCardName.getText().toString().trim()) == 0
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
                        // substring(0, 1) throws on an empty field, so clearing the amount reaches
                        // showChangeAmountError through the catch below. A leading zero is
                        // rejected too: "05" fails while "50" passes.
                        String strChar = txtChangeAmount.getText().toString().trim().substring(0, 1);
                        if (strChangeAmount.length() > 0
                                && !txtChangeAmount.getText().toString().trim().equalsIgnoreCase("0")
                                && !strChar.equalsIgnoreCase("0")) {
                            PaymentUtility.enableObject(true, layoutButtonAmount, lblChangeAmount);

                            // Integer.valueOf throws on non-digit text or on values past
                            // Integer.MAX_VALUE (for example "3000000000"), and the catch turns
                            // that into the amount error. The button label shows the figure
                            // returned here, not the typed amount.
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

        /**
         * Unused. All checks run in afterTextChanged, once the edit has been applied.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }
}

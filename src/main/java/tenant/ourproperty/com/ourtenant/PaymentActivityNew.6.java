package tenant.ourproperty.com.ourtenant;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.util.HashMap;

import panel.CustomSpinner;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.models.UserAccounts;

/**
 * Payment screen for a tenant. It keeps the state for the selected property and payment method,
 * and raises confirmation dialogs before any payment, account or schedule change.
 */
public class PaymentActivityNew extends OurTenantActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor> {
    private MyApplication myApplication;
    public TextView lblDueDatePicker, lblPayByAccountBankCommission,lblChangeAmountBankCommission;
    public EditText txtAccName, txtAccNumber, txtBsb,txtChangeAmount;
    private CustomSpinner spinnerFrequency;

    public TextView lblPaynow;

    long property_id = 0;
    String period = "", paymentmethod = "";
    public  TextView lblSharedMessage;
    String next_due = "", rentamount = "", chargesPayAmount = "", changeamount = "";
    double chargesAmount = 0;
    private String strSwap = "";

    Bitmap bitmapChangeDue = null;

    private String _LOG_PAYMENT_TYPE = "";

    String reqfrom = "and";
    private int parent_id = 0;

    /**
     * Static, so one value is shared by every instance of this activity in the process. It is sent
     * as "chref" with every new bank account request.
     */
    public static String CHREF = "";

    private String account_id = "";
    private String ccRef = "";

    /**
     * Shows a confirmation dialog for TASK_TYPE and runs the confirmed action. CREF_ACCTYPE is
     * passed on unchanged to the pay and change calls. For REMOVE_CARD and REMOVE_ACCOUNT it is
     * sent as the "cardid" value. When offline, no dialog is built and only the toast is shown.
     */
    public void ShowCustomPayAlert(final String TASK_TYPE, final String CREF_ACCTYPE) {

        if (myApplication.isOnline()) {
            View v = View.inflate(this, R.layout.activity_paypopup, null);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setView(v);
            final AlertDialog dialog = alertDialog.show();
            // Only the buttons close the dialog, so every exit goes through one of the listeners
            // below or Cancel.
            dialog.setCanceledOnTouchOutside(false);
            View tv1 = v.findViewById(R.id.paypopup_separator2);
            TextView tv2 = v.findViewById(R.id.paypopup_lblmessage);
            TextView tv3 = v.findViewById(R.id.paypopup_lblpaynow);
            TextView tv4 = v.findViewById(R.id.paypopup_lblpayswap);
            TextView tv5 = v.findViewById(R.id.paypopup_lblSavedefalut);
            View tv6 = v.findViewById(R.id.paypopup_separatordefault);
            TextView tv7 = v.findViewById(R.id.paypopup_lblcancel);

            // The save-as-default button and its separator start hidden. Only the NEW_ACCOUNT
            // branch and the final else branch show them.
            tv5.setVisibility(View.GONE);
            tv6.setVisibility(View.GONE);
            String PAY_TYPE = "account";
            // Any method other than "dd", including an empty one, is described to the user as
            // "card".
            if (paymentmethod.equals("dd"))
                PAY_TYPE = "account";
            else
                PAY_TYPE = "card";

            if (TASK_TYPE.equals("PAY_NOW")) {
                tv2.setText("Are you sure you want to "+lblPaynow.getText().toString().trim()+" from your default " + PAY_TYPE + " ?");
                tv4.setVisibility(View.GONE);
                tv1.setVisibility(View.GONE);
                tv3.setText(lblPaynow.getText().toString().trim());
                tv4.setText("Pay & Swap permanently");
            } else if (TASK_TYPE.equals("NEW_ACCOUNT")) {
                tv5.setVisibility(View.VISIBLE);
                tv6.setVisibility(View.VISIBLE);
                // The plain "Save" button is shown only when the user already has at least one
                // default. With a count of 0, the user's only choice is to save the new account as
                // the default.
                int default_count = UserAccounts.getInstance().getDefaultUserCount(getApplicationContext(), Common.getUserid(getApplicationContext()));
                tv3.setVisibility(View.GONE);
                if (default_count > 0) {
                    tv3.setVisibility(View.VISIBLE);
                }
                tv3.setText("Save");
                tv4.setVisibility(View.GONE);
                tv1.setVisibility(View.GONE);
                tv2.setText("Are you sure want to Save account ?");
            } else if (TASK_TYPE.equals("PAY_ACCOUNT")) {
                tv3.setText("Set as default");
                tv4.setVisibility(View.GONE);
                tv1.setVisibility(View.GONE);
                tv2.setText("Are you sure want to set this bank account as default for future payments ?");
            } else if (TASK_TYPE.equals("CHANGE_AMOUNT")) {
                tv3.setText(getResources().getString(R.string.pay) + " " + changeamount + " " + getResources().getString(R.string.now));
                tv2.setText("Are you sure want to Change & Pay "+ changeamount + " now from your default " + PAY_TYPE + " ?");
                tv4.setVisibility(View.GONE);
                tv1.setVisibility(View.GONE);
            } else if (TASK_TYPE.equals("CARD_PAYMENT")) {
                tv3.setText("Set as default");
                tv4.setVisibility(View.GONE);
                tv1.setVisibility(View.GONE);
                tv2.setText("Are you sure want to set this card as default for future payments ?");
            } else if (TASK_TYPE.equals("CHANGE_FREQUENCY")) {
                tv3.setText("Change frequency");
                tv2.setText("Are you sure want to Change frequency to " + spinnerFrequency.getSelectedItem().toString() + "?");
                tv4.setVisibility(View.GONE);
                tv1.setVisibility(View.GONE);
            } else if (TASK_TYPE.equals("CHANGE_DUE_DATE")) {
                tv3.setText("Change Due date");
                tv2.setText("Are you sure want to change due date to " + lblDueDatePicker.getText().toString().trim() + "?");
                tv4.setVisibility(View.GONE);
                tv1.setVisibility(View.GONE);
            } else if (TASK_TYPE.equals("REMOVE_CARD")) {
                tv3.setText("Remove Card");
                tv2.setText("Are you sure want to remove card?");
                tv4.setVisibility(View.GONE);
                tv1.setVisibility(View.GONE);
            } else if (TASK_TYPE.equals("REMOVE_ACCOUNT")) {
                tv3.setText("Remove Account");
                tv2.setText("Are you sure want to remove the account?");
                tv4.setVisibility(View.GONE);
                tv1.setVisibility(View.GONE);
            }  else {
                tv5.setVisibility(View.VISIBLE);
                tv6.setVisibility(View.VISIBLE);
                int default_count = UserAccounts.getInstance().getDefaultUserCount(getApplicationContext(), Common.getUserid(getApplicationContext()));
                tv3.setVisibility(View.GONE);
                if (default_count > 0) {
                    tv3.setVisibility(View.VISIBLE);
                }
                tv3.setText("Save");
                tv4.setVisibility(View.GONE);
                tv1.setVisibility(View.GONE);
                tv2.setText("Are you sure want to  Save card ?");
            }

            tv7.setText("Cancel");

            tv7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });


            // Save-as-default button. Its listener only matters for task types whose branch made
            // it visible.
            tv5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Must be set before the map is built, because "selected" and
                    // "updatepaymethod" read it. "y" here means save as default, and the plain
                    // Save button sets "n".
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
                        Intent i = new Intent(getApplicationContext(), EDDRWebviewActivity.class);
                        HashMap<String, String> EDDR_map = new HashMap<String, String>();
                        EDDR_map.put("reqfrom", reqfrom);
                        EDDR_map.put("chref", CHREF);
                        EDDR_map.put("accname", txtAccName.getText().toString().trim());
                        EDDR_map.put("accno", txtAccNumber.getText().toString().trim());
                        EDDR_map.put("bsb", txtBsb.getText().toString().trim());
                        EDDR_map.put("selected", strSwap);
                        EDDR_map.put("updatepaymethod", strSwap);
                        // Recomputed at confirm time, so the amount sent matches the commission
                        // label as it reads now.
                        chargesPayAmount = calculateBankCommission("dd", chargesAmount, lblPayByAccountBankCommission);
                        EDDR_map.put("amount", Common.cstring(String.valueOf(chargesPayAmount)));
                        EDDR_map.put("acc_type", "B");
                        EDDR_map.put("bankcommission", Common.cString(spiltbankcommission(lblPayByAccountBankCommission.getText().toString().trim())));
                        EDDR_map.put("property_id", String.valueOf(property_id));
                        EDDR_map.put("saveonly", "y");
                        EDDR_map.put("SYNC_VERSION", "1.0.0");
                        EDDR_map.put("cardid", account_id);
                        // Only the part before the first "/" is sent. "abc/123" gives "abc". "/"
                        // splits to an empty array, which the length check turns into "".
                        String[] cRef = ccRef.split("/");
                        EDDR_map.put("ccref", (cRef.length > 0) ? Common.cstring(cRef[0]) :"");
                        // Cleared only after being copied into the map. A later save then starts
                        // without a previous card id or reference.
                        account_id = "";
                        ccRef = "";
                        Common.appendLogFileHash(EDDR_map, TASK_TYPE, true);
                        i.putExtra("MAP_PARAMS", EDDR_map);
                        startActivity(i);
                    }
                    Common.appendPaymentConsolidateLog("----------------------------------------\n");
                }
            });


            // Primary button. Its text and meaning depend on TASK_TYPE, as set above.
            tv3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // "n": the new account is saved without becoming the default.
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
                        // The extra log text records the typed amount and commission, and only for
                        // CHANGE_AMOUNT.
                        String extra =  "";
                        if (TASK_TYPE.equals("CHANGE_AMOUNT")) {
                            extra = " Typed Amount :" + txtChangeAmount.getText().toString().trim() + " with bankcommission : " + lblChangeAmountBankCommission.getText().toString().trim();
                        }
                        _LOG_PAYMENT_TYPE = "Pay by Existing (" + TASK_TYPE + ")  " + extra;
                        payExistingMethod(TASK_TYPE, CREF_ACCTYPE);
                    } else if (TASK_TYPE.equals("PAY_ACCOUNT") || TASK_TYPE.equals("CARD_PAYMENT")) {
                        _LOG_PAYMENT_TYPE = "Change Default Account (" + TASK_TYPE + ")";
                        Common.appendPaymentConsolidateLog("Action:Change Account \n");
                        // A bank account is "DD". Only CARD_PAYMENT switches this to "CC" and
                        // overwrites the log label with the card wording.
                        String CHANGE_TYPE = "DD";
                        if (TASK_TYPE.equals("CARD_PAYMENT")) {
                            Common.appendPaymentConsolidateLog("Action:Change Card \n");
                            CHANGE_TYPE = "CC";
                            _LOG_PAYMENT_TYPE = "Change Default Card (" + TASK_TYPE + ")";
                        }
                        changeAccount(CREF_ACCTYPE, CHANGE_TYPE);
                    } else if (TASK_TYPE.equals("CHANGE_FREQUENCY")) {
                        // The log's "from" value is the shared-message text while that label is
                        // visible. Otherwise it is the stored period.
                        String fre_str = period;
                        if (lblSharedMessage.getVisibility() == View.VISIBLE)
                            fre_str = Common.cString(lblSharedMessage.getText().toString());

                        _LOG_PAYMENT_TYPE = "Change Frequency ("+TASK_TYPE+")  From (" + fre_str + ") to " + spinnerFrequency.getSelectedItem().toString();
                        Common.appendPaymentConsolidateLog("Action:Change Frequency \n");
                        changeFrequency();
                    } else if (TASK_TYPE.equals("CHANGE_DUE_DATE")) {
                        // Runs before the due date change is sent, while the date label still
                        // holds the chosen value.
                        bitmapChangeDue();

                        _LOG_PAYMENT_TYPE = "Change Due Date ("+TASK_TYPE+") Property_ID:"+property_id+", Selected Due Date:"+lblDueDatePicker.getText().toString().trim()+", Next DueDate:"+next_due+", Rent Amount:"+ rentamount;
                        Common.appendPaymentConsolidateLog("Action:Change Due Date \n");
                        changeDueDate(lblDueDatePicker.getText().toString().trim());
                    }  else if (TASK_TYPE.equals("REMOVE_CARD")) {
                        // The progress indicator is shown before the request starts. The task must
                        // hide it when it finishes.
                        showProgress();
                        HashMap<String, String> map = new HashMap<>();
                        map.put("cardid", CREF_ACCTYPE);
                        map.put("reqfrom", reqfrom);

                        Common.appendPaymentConsolidateLog("Action:Remove Card \n");
                        // The thread pool executor lets this request run alongside other
                        // AsyncTasks instead of waiting behind them on the serial executor.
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

            tv4.setOnClickListener(new View.OnClickListener() {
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

    /**
     * Same new card and new account flow as the primary button, but without a dialog. It sends no
     * "selected" or "updatepaymethod" values and does not touch strSwap.
     */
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
            // As in the dialog flow, only the text before the first "/" is sent, and "" when the
            // split is empty. The reference and account id are cleared after use.
            String[] cRef = ccRef.split("/");
            EDDR_map.put("ccref", (cRef.length > 0) ? Common.cstring(cRef[0]) :"");
            account_id = "";
            ccRef = "";
            Common.appendLogFileHash(EDDR_map, TASK_TYPE, true);
            i.putExtra("MAP_PARAMS", EDDR_map);
            startActivity(i);
        }
    }

}

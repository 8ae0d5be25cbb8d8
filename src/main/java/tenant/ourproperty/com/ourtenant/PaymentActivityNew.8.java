package tenant.ourproperty.com.ourtenant;

import android.app.LoaderManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.google.gson.Gson;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.common.PaymentUtility;

/**
 * Payment screen activity. The two inner tasks fetch the rent due details and the gateway settings
 * off the UI thread. They write results into the activity's fields, and their onPostExecute
 * methods then update the views on the UI thread.
 */
public class PaymentActivityNew extends OurTenantActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor> {


    public RelativeLayout layoutMain, layoutProperty, layoutProgress, layoutClose, subLayoutChangeDueDate, layoutChangeDueDate;
    public TextView lblDueDatePicker,lblChangeDueDateAmount, lblNextRent;
    public ImageView imgCancel, imgLeftArrow;

    public RelativeLayout layoutRentLedger,layoutPayNow,layoutChangeAmount,layoutNewAmount;

    public RelativeLayout layoutPayByCard, layoutNewCard, layoutListCard;
    public RelativeLayout layoutPayByAccount, layoutListAccount, layoutNewAccount;
    public RelativeLayout subLayoutFrequency,layoutChangeFrequency;
    private ScrollView scrollView;

    long property_id = 0;
    /**
     * Dates arrive from the server as yyyy-MM-dd and are shown as dd/MM/yyyy. Fields can hold
     * either form depending on how far a task has run.
     */
    String next_due = "", rentamount = "", SELECTED_DUE = "";
    String dateFormatFrom = "yyyy-MM-dd";
    String dateFormatTo = "dd/MM/yyyy";
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    boolean success = false;

    //Integrapay || webdosh
    private String _WEBDOSH_API_ENDPOINT = "", _INTEGRAPAY_API_ENDPOINT = "", _INTEGRAPAY_BUSINESS_KEY = "", _WEBDOSH_MERCHANT_ID = "", _WEBDOSH_SECRET = "", _webdoshEndpoint = "", errorPaymentGeteway = "";
    private JSONObject jsonIntegrapay = null;
    private JSONObject jsonwebdosh = null;
    private String _integraPayEndPoint = "", invalidcard_message = "", allowed_cards = "";
    private ArrayList<String> arrVaildCards = new ArrayList<String>();




    /**
     * Loads next_due, due_date and rent for property_id. When the type is "SELECTED_DUE", it also
     * sends the chosen date and reads back selected_due.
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
            String url = ApiEndPoint.url("TenantNextRentDue");
            try {

                ANRequest.MultiPartBuilder anBuilder = AndroidNetworking.upload(url);
                Map<String, String> mapData = new HashMap<>();
                mapData.put("property_id", String.valueOf(property_id));
                mapData.put("reqfrom", "and");

                // The selected date is held in display form (dd/MM/yyyy), so it is converted to
                // the server form before being sent.
                if (_type.equalsIgnoreCase("SELECTED_DUE")) {
                    mapData.put("selected_due", Common.formatDate(selected_due_date, dateFormatTo, dateFormatFrom));

                }
                String dataString = new Gson().toJson(mapData);
                Common.appendLogFileHash(mapData, _type, false);
                anBuilder.addMultipartParameter("data", dataString);

                // Every request carries the stored access token as a bearer token.
                anBuilder.addHeaders("Authorization", "Bearer " + Common.getAccessToken(getApplicationContext()));
                anBuilder.setPriority(Priority.HIGH);
                ANRequest anRequest = anBuilder.build();
                JSONObject response = Common.parseResponse(anRequest);
                Log.v("JSONRESPONSE==", response.toString());

                // The success field belongs to the activity and both tasks share it, so whichever
                // task writes it last decides its value.
                if (response.has("success")) {
                    success = true;
                    // The value is compared with the string "OK". A missing key inside data makes
                    // getString throw, and the catch below then marks the task as failed.
                    if (response.get("success").equals("OK")) {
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
        protected void onPostExecute(final Boolean success1) {

            if (success1) {

                PaymentUtility.showLayout(layoutMain, layoutProperty);
                PaymentUtility.showLayout(layoutChangeDueDate, subLayoutChangeDueDate);
                PaymentUtility.hideLayout(layoutProgress, layoutClose);
                PaymentUtility.showCancelButton(true, imgCancel, imgLeftArrow);
                // From here on next_due holds the display form, so calcuateDays,
                // enableChangeDueDateButton and the lblNextRent text all receive dd/MM/yyyy.
                if (!next_due.isEmpty()) {
                    next_due = Common.formatDate(next_due, dateFormatFrom, dateFormatTo);
                    Calendar calendar = calcuateDays(next_due);
                    lblDueDatePicker.setText(simpleDateFormat.format(calendar.getTime()));
                }
                // This runs after the next_due branch, so for a selected date its label replaces
                // the one computed from next_due.
                if (_type.equalsIgnoreCase("SELECTED_DUE")) {
                    SELECTED_DUE = Common.formatDate(SELECTED_DUE, dateFormatFrom, dateFormatTo);
                    lblDueDatePicker.setText(SELECTED_DUE);
                }
                // Posted so the scroll happens after the newly shown layouts have been measured;
                // an immediate fullScroll would use the old content height.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
                enableChangeDueDateButton(next_due);
                lblNextRent.setText("Your next rent is due to be paid on the " + next_due + " . You can increase that payment to better suit the day you are paid or to pay additional rent in advance. You need to choose the end date for that next payment");
                lblChangeDueDateAmount.setText("$ " + Common.stringformatAmount(rentamount));

                // Only the change-due-date section stays visible, and every other payment section
                // is hidden.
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
     * Loads the payment gateway settings, the allowed card types and the message shown for a card
     * type that is not allowed.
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
                Log.v("JSONRESPONSE==", response.toString());
                if (response.has("success")) {
                    success = true;
                    errorPaymentGeteway = "success";
                    if (response.get("success").equals("OK")) {
                        if (response.has("data")) {

                            JSONObject jData = response.getJSONObject("data");

                            if (jData.has("integrapay")) {
                                jsonIntegrapay = jData.getJSONObject("integrapay");
                                _INTEGRAPAY_API_ENDPOINT = Common.cstring(jsonIntegrapay.getString("endpoint"));
                                _INTEGRAPAY_BUSINESS_KEY = Common.cstring(jsonIntegrapay.getString("business_key"));
                                // The endpoint is copied into a second field that the payment
                                // calls use later.
                                _integraPayEndPoint = _INTEGRAPAY_API_ENDPOINT;
                                Common.appendLogFile("_INTEGRAPAY_API_ENDPOINT:" + _INTEGRAPAY_API_ENDPOINT + "\n", false);
                                // Keys and secrets are passed through getMaskedData before they
                                // reach the log file, and endpoints are logged as they are.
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


                            // The list is cleared first so that a refresh reflects only the latest
                            // response. If allowed_cards is absent or empty, the list stays empty.
                            arrVaildCards.clear();
                            if (jData.has("allowed_cards")) {
                                allowed_cards = jData.getString("allowed_cards");
                                if (!allowed_cards.isEmpty()) {
                                    // allowed_cards arrives as the text of a JSON array. Stripping
                                    // the brackets and quotes turns ["a","B"] into a,B, which
                                    // becomes the entries "a" and "b" after lowercasing. Spaces
                                    // around commas are kept inside the entries.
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
                            if (jData.has("notallowed_card_message")) {
                                invalidcard_message = jData.getString("notallowed_card_message");
                            }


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
            success = true;
            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (success) {
                PaymentUtility.showLayout(layoutMain, layoutProperty);
                PaymentUtility.hideLayout(layoutProgress, layoutClose);
                PaymentUtility.showCancelButton(true, imgCancel, imgLeftArrow);
                // Once the settings are loaded, the pay-by-card section is shown first.
                showLayoutPayCard();


            } else {
                // errorMessage is set only inside the catch block, so it can be null at this
                // point.
                errorMessageLayout(errorMessage);
            }
        }

        @Override
        protected void onCancelled() {

        }
    }



}

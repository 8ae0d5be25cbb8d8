package tenant.ourproperty.com.ourtenant;
import android.app.LoaderManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.google.gson.Gson;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.provider.TenantProvider;

public class PaymentActivityNew extends OurTenantActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor> {


    public TextView lblProgressResult, lblProgress;

    private String _WEBDOSH_API_ENDPOINT = "", _INTEGRAPAY_API_ENDPOINT = "";
    private String _INTEGRAPAY_BUSINESS_KEY = "";
    private String _webdoshEndpoint = "";
    private String integrapayToken = "", errorWebdosh = "";
    private String _integraPayEndPoint = "";
    Map<String, String> params = new HashMap<>();
    boolean success = false;

    /**
     * Rebuilds the response from its string so removing keys leaves the caller's object unchanged.
     * Keys that are absent are simply skipped. Used so token values never reach the log file.
     */
    private static String responseWithoutTokens(JSONObject response) throws JSONException {
        JSONObject copy = new JSONObject(response.toString());
        copy.remove("token");
        copy.remove("access_token");
        copy.remove("temporary_token");
        return copy.toString();
    }


    /**
     * Each task sends one request chosen by _type and, on success, may start the next task. The
     * chain is INTEGRAPAY_API, then WEBDOSH_ACCESS_TOKEN, then WEBDOSH_TEMPORARY_TOKEN, then
     * NEW_CARD_PAY_API_METHOD. access_token and temporary_token belong to one task and reach the
     * next one only through the map built in onPostExecute.
     */
    public class PaymentNewTask extends AsyncTask<String, Void, Boolean> {

        private String _type, errorMessage;
        public Map<String, String> credentialDictionary = new HashMap<String, String>();


        public Map<String, Map<String, String>> credentialDictionary_integrapay = new HashMap<String, Map<String, String>>();
        String access_token = "";
        String temporary_token = "";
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
            // The card fields are nested under "Card", giving a body of the form {"Card":{...}}.
            // The URL takes the form <base>businesses/<business key>/services/tokenize-card.
            if (_type.equalsIgnoreCase("INTEGRAPAY_API")) {
                Common.appendLogFileHash(credentialDictionary, _type, false);
                credentialDictionary_integrapay.put("Card", credentialDictionary);
                _INTEGRAPAY_API_ENDPOINT = _integraPayEndPoint + "businesses/" + _INTEGRAPAY_BUSINESS_KEY + "/services/tokenize-card";
            } else if (_type.equalsIgnoreCase("WEBDOSH_ACCESS_TOKEN")) {
                _WEBDOSH_API_ENDPOINT = "";
                _WEBDOSH_API_ENDPOINT = _webdoshEndpoint + "post2/access_token";
                Common.appendLogFileHash(credentialDictionary, _type, false);
            } else if (_type.equalsIgnoreCase("WEBDOSH_TEMPORARY_TOKEN")) {
                _WEBDOSH_API_ENDPOINT = "";
                _WEBDOSH_API_ENDPOINT = _webdoshEndpoint + "post2/temporary_token/create";
                Common.appendLogFileHash(credentialDictionary, _type, false);
            } else if (_type.equalsIgnoreCase("NEW_CARD_PAY_API_METHOD") || _type.equalsIgnoreCase("EXISTING_CARD_PAY_API_METHOD") ||
                    _type.equalsIgnoreCase("NEW_BANK_PAY_API_METHOD") || _type.equalsIgnoreCase("CHANGE_ACCOUNT_API_METHOD") ||
                    _type.equalsIgnoreCase("CHANGE_FREQUENCY") || _type.equalsIgnoreCase("CHANGE_DUE_DATE") ||
                    _type.equalsIgnoreCase("REMOVE_CARD_API_METHOD") || _type.equalsIgnoreCase("REMOVE_ACCOUNT_API_METHOD")) {

                // TenantPay is the default for the new card, existing card and new bank types.
                // Both removal types post to the same endpoint.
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

                String db_version = String.valueOf(24);
                String android_version = Common.getAndroidVersion(Build.VERSION.SDK_INT);
                String android_device_id = Common.getDeviceId(getApplicationContext());
                // These puts change the map the caller passed to the constructor, so the caller's
                // map also gains the diagnostic fields.
                credentialDictionary.put("debug", "1");
                credentialDictionary.put("android_device_id", android_device_id);
                credentialDictionary.put("android_version", android_version);
                credentialDictionary.put("build_version", "1.0.57");
                credentialDictionary.put("db_version", db_version);
                credentialDictionary.put("SYNC_VERSION", "1.0.0");
                Common.appendLogFileHash(credentialDictionary, _type, false);
                Gson gson = new Gson();
                // The whole map is sent as one JSON string in the multipart field "data", with the
                // stored access token as a bearer header.
                String jsonDict = gson.toJson(credentialDictionary);
                ANRequest.MultiPartBuilder builder = AndroidNetworking.upload(api_url);
                builder.addMultipartParameter("data", jsonDict);
                builder.addHeaders("Authorization", "Bearer " + Common.getAccessToken(getApplicationContext()));
                builder.setPriority(Priority.HIGH);
                ANRequest uploadRequest = builder.build();

                try {
                    JSONObject jsonObject = Common.parseResponse(uploadRequest);
                    // Only the presence of a "success" key counts; its value is not checked. A
                    // parse or network exception leaves success false and keeps the exception
                    // message.
                    if (jsonObject.has("success")) {
                        success = true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                    errorMessage = e.getMessage();
                }
            }


            // This block depends on the branches above having already set _INTEGRAPAY_API_ENDPOINT
            // or _WEBDOSH_API_ENDPOINT for this type.
            if (_type.equalsIgnoreCase("WEBDOSH_ACCESS_TOKEN") || _type.equalsIgnoreCase("WEBDOSH_TEMPORARY_TOKEN") || _type.equalsIgnoreCase("INTEGRAPAY_API")) {
                try {
                    String jsonDict = "";
                    String RequestUrl2 = "";
                    if (_type.equalsIgnoreCase("INTEGRAPAY_API")) {
                        Gson gson = new Gson();
                        jsonDict = gson.toJson(credentialDictionary_integrapay);
                        RequestUrl2 = _INTEGRAPAY_API_ENDPOINT;
                    } else {
                        Gson gson = new Gson();
                        jsonDict = gson.toJson(credentialDictionary);
                        RequestUrl2 = _WEBDOSH_API_ENDPOINT;
                    }
                    JSONObject jsonRequest = new JSONObject(jsonDict);
                    // Only the URL is logged before sending; the request body is not logged, since
                    // it carries card or credential fields.
                    Common.appendLogFile("Payment  :" + RequestUrl2 + "\n", false);
                    ANRequest tokenRequest = AndroidNetworking.post(RequestUrl2).addJSONObjectBody(jsonRequest).setPriority(Priority.HIGH).build();
                    JSONObject token_json_obj = Common.parseJsonToken(tokenRequest);
                    Common.appendLogFile("Payment response:" + responseWithoutTokens(token_json_obj) + "\n", false);

                    // Parsing jsonobject response here ///
                    if (_type.equalsIgnoreCase("INTEGRAPAY_API")) {
                        // A missing "token" throws JSONException, which the catch turns into a
                        // failed result.
                        integrapayToken = token_json_obj.getString("token");
                        Log.v("ResponseToken==", "token received");
                        success = true;
                    } else if (_type.equalsIgnoreCase("WEBDOSH_ACCESS_TOKEN")) {
                        JSONObject jsonObjectres = token_json_obj.getJSONObject("result");
                        String successres = jsonObjectres.getString("response");
                        // Any other response value leaves success false without setting
                        // errorMessage, so the failure log shows the previous message or null.
                        if (successres.equalsIgnoreCase("success")) {
                            access_token = token_json_obj.getString("access_token");
                            // The value is discarded, but getString throws when "token_expires" is
                            // absent, so such a response ends in the catch below as a failure.
                            token_json_obj.getString("token_expires");
                            success = true;
                        }
                    } else if (_type.equalsIgnoreCase("WEBDOSH_TEMPORARY_TOKEN")) {
                        JSONObject jsonObjectres = token_json_obj.getJSONObject("result");
                        String successres = jsonObjectres.getString("response");
                        if (successres.equalsIgnoreCase("success")) {
                            temporary_token = token_json_obj.getString("temporary_token");
                            token_json_obj.getString("token_expires");
                            // integrapayToken is an activity field set by an earlier
                            // INTEGRAPAY_API task. This step fails only when neither gateway
                            // produced a token.
                            if (integrapayToken.isEmpty() && temporary_token.isEmpty()) {
                                errorMessage = "Payment GateWay Error::" + getResources().getString(R.string.Unable_to_Find_Payment_Gateway_tokens);
                                Common.appendLogFile(errorMessage + "\n", false);
                                errorMessageLayout(errorMessage);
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

            if (success) {
                if (_type.equalsIgnoreCase("INTEGRAPAY_API")) {
                    if (errorWebdosh.equalsIgnoreCase("success")) {
                        params = new HashMap<>();
                        params = webdoshAccessTokenMap();
                        PaymentNewTask mPaymentNewTask = new PaymentNewTask("WEBDOSH_ACCESS_TOKEN", params);
                        mPaymentNewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "WEBDOSH_ACCESS_TOKEN");
                    } else {
                        // NewCardMap gets this task's temporary_token, and only a
                        // WEBDOSH_TEMPORARY_TOKEN task ever assigns that field.
                        params = NewCardMap(temporary_token);
                        PaymentNewTask mPaymentNewTask = new PaymentNewTask("NEW_CARD_PAY_API_METHOD", params);
                        mPaymentNewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, temporary_token);

                    }
                }
                if (_type.equalsIgnoreCase("WEBDOSH_ACCESS_TOKEN")) {
                    params = new HashMap<>();
                    params = webdoshTemporaryTokenMap(access_token);
                    PaymentNewTask mPaymentNewTask = new PaymentNewTask("WEBDOSH_TEMPORARY_TOKEN", params);
                    mPaymentNewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, access_token);
                }

                if (_type.equalsIgnoreCase("WEBDOSH_TEMPORARY_TOKEN")) {
                    params = new HashMap<>();
                    params = NewCardMap(temporary_token);
                    PaymentNewTask mPaymentNewTask = new PaymentNewTask("NEW_CARD_PAY_API_METHOD", params);
                    mPaymentNewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, temporary_token);

                }
                // Runs on the main thread, which makes it the place where the labels and the
                // success layout are updated.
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
                // errorMessage can be null here when the request completed but the gateway did not
                // report success.
                Common.appendLogFile("Payment Request not Success:  " + _type + "  " + errorMessage + "\n", false);
                if (_type.equalsIgnoreCase("INTEGRAPAY_API")) {
                    // When errorWebdosh is "success", a failed IntegraPay tokenization still moves
                    // on to the Webdosh token chain. The error layout is shown only when that is
                    // not the case.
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

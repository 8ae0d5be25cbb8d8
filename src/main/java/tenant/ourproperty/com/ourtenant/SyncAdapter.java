/*
 * Runs the app's background sync against the tenant API: onPerformSync first uploads pending local
 * changes (the user's language, maintenance jobs with zipped media, general requests), then walks
 * a fixed chain of fetches in which each _fetch stores one query's records and calls fetch for the
 * next. Incoming records are merged into the content provider by updateTableData, which also
 * queues inbox notification lines in mapNotification for showCountNotification to post once the
 * chain ends. Instance fields carry state through one run: the sync start stamp used by the
 * cleanup sweeps, the client row and token loaded by client() and authenticate(), job_images_db
 * passed from fetchMedia to update_job_images, and the uploaded files queued for deletion. Static
 * flags in Common keep two runs from overlapping and tell other code that a job submit is under
 * way.
 */
package tenant.ourproperty.com.ourtenant;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.ANResponse;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import general.Actions;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.common.Utils;
import tenant.ourproperty.com.ourtenant.models.Arrears;
import tenant.ourproperty.com.ourtenant.models.Client;
import tenant.ourproperty.com.ourtenant.models.EntryNotice;
import tenant.ourproperty.com.ourtenant.models.Inspections;
import tenant.ourproperty.com.ourtenant.models.Invoice;
import tenant.ourproperty.com.ourtenant.models.Job;
import tenant.ourproperty.com.ourtenant.models.Lease;
import tenant.ourproperty.com.ourtenant.models.Ledgers;
import tenant.ourproperty.com.ourtenant.models.Maintenance;
import tenant.ourproperty.com.ourtenant.models.Model;
import tenant.ourproperty.com.ourtenant.models.PaymentCharges;
import tenant.ourproperty.com.ourtenant.models.PaymentCommission;
import tenant.ourproperty.com.ourtenant.models.Property;
import tenant.ourproperty.com.ourtenant.models.Requests;
import tenant.ourproperty.com.ourtenant.models.TenantLease;
import tenant.ourproperty.com.ourtenant.models.Translation;
import tenant.ourproperty.com.ourtenant.models.User;
import tenant.ourproperty.com.ourtenant.models.UserAccounts;
import tenant.ourproperty.com.ourtenant.provider.TenantProvider;

/**
 * Sync adapter of the app: submits pending local records and fetches server data.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    public static final String TAG = "SyncAdapter";

    /**
     * Page size for every fetch: sent as Count, and a page that returns exactly this many records
     * makes _fetch ask for the next page, so a final page of exactly 1000 records costs one more
     * request that comes back short.
     */
    public static final int LIMIT = 1000;
    /**
     * Holds the Modified value last sent for the job query; fetch sets it each time the JOB step
     * starts.
     */
    private String jobMaxModifiedDate = "";

    /**
     * Client row loaded by client(); authenticate reads its id and secret and writes the new token
     * back into it, and request and getJobsModified read it, so a row must be loaded before any of
     * those run.
     */
    private Client client;
    /**
     * Reassigned to a fresh database helper by each raw SQL method right before it is used.
     */
    TenantProvider.TenantDatabase mDatabaseHelper;

    /**
     * Filled at the start of each sync and used only for the session log header.
     */
    private String DATABASE_VERSION = "", BUILD_VERSION = "", ANDROID_VERSION = "";

    /**
     * Sync start stamp; cleanupPropertyRecords deletes this tenant's properties whose modified
     * time is earlier. While it is still empty the sweep is skipped.
     */
    private String propertyMaxModifiedDate = "";
    /**
     * Same start stamp, compared with payment_charges.local_modified by
     * cleanupPaymentChargesRecords.
     */
    private String paymentChargeMaxLocalModified = "";
    /**
     * Same start stamp, compared with the user accounts' modified column by cleanupUserAccounts.
     */
    private String userAccountsLocalModified = "";

    /**
     * Created fresh for each run in onPerformSync; upload_job appends to it after a successful
     * upload and deleteSubmittedFiles drains it near the end of the run.
     */
    private Vector<String> v_FilesDelete;// This filename will contains all files path which was uploaded to server.So it can be deleted after sync

    /**
     * Maps a notification category such as Maintenance or Arrear to the lines queued for it;
     * prepareCountNotification appends during updateTableData, and showCountNotification posts one
     * inbox notification per category and then empties the map.
     */
    HashMap<String,List<Spanned>> mapNotification = new HashMap<>();

    /**
     * Set by updateTableData when the stored user language differs from the device locale;
     * onPerformSync checks and resets it after the sync body so the restart prompt appears once
     * per run.
     */
    private boolean IS_LANGUAGE_CHANGED = false;

    /**
     * Key to value pairs copied from the TenantSync response by loadLastModifiedList; entries are
     * only ever put, so a key from an earlier run stays until the server sends it again.
     */
    HashMap<String, String> tenantSyncMap = new HashMap<>();


    /**
     * Endpoint names passed to ApiEndPoint.url and also used as query keys; fetch and _fetch
     * choose their branch by comparing the query string with these values using equals, so
     * changing a value changes which branch runs.
     */
    public final class Query {
        public static final String TENANT = "Tenant";
        public static final String PROPERTY = "TenantPropertyRetrieve";
        public static final String TRANSLATION = "TenantTranslationRetrieve";

        public static final String JOB = "TenantJobRetrieve";
        public static final String JOB_SUBMIT = "TenantJobSubmit";
        public static final String LEDGER = "TenantLedgerRetrieve";
        public static final String GENERALREQUEST = "TenantRequestRetrieve";
        public static final String GENERALREQUEST_SUBMIT = "TenantRequestSubmit";
        public static final String INSPECTION = "TenantInspectionsRetrieve";

        /**
         * Has no endpoint of its own: request sends it, like ARREAR, as the action parameter of
         * GetManagerData.
         */
        public static final String ENTRY_NOTICE = "TenantEntryNoticeRetrieve";

        public static final String INVOICE = "TenantInvoiceRetrieve";
        public static final String TENANT_SUBMIT = "TenantUserUpdate";
        public static final String ARREAR = "TenantArrearRetrieve";
        public static final String LEASE = "TenantLeaseRetrieve";


        /**
         * Endpoint used by authenticate for the client credentials grant.
         */
        public static final String TOKEN = "token";
        public static final String API_METHOD_CALL = "apiMethodCall";

        /**
         * None of the sync steps in this class sends this action or the ones below it.
         */
        public static final String TENANT_PAY = "TenantPay";

        public static final String TENANT_SAVEPUSHTOKEN = "TenantPush";
        public static final String TENANT_DD_REQUEST = "TenantDDRequest";
        public static final String TENANT_PAYMETHOD = "TenantPayMethod";

        public static final String TENANT_CHANGE_DUE_DATE = "TenantChangeDue";

        public static final String TENANT_CHANGE_FREQUENCY = "TenantChangeFrequency";



        public static final String TENANT_PAYMENT_PARAMS = "TenantPaymentParams";
        public static final String TENANT_REDIRECT_VIA_APP = "TenantRedirectViaApp";
        public static final String TENANT_NEXT_RENT_DUE = "TenantNextRentDue";
        public static final String TENANT_REMOVE_PAY_ACCOUNT = "TenantRemovePayAccount";
        public static final String TENANTSYNC = "TenantSync";


    }

    /**
     * Image list JSON built by the last fetchMedia call; update_job_images writes it into the job
     * row, so fetchMedia for a job must run before update_job_images for the same job.
     */
    private String job_images_db;
    /**
     * Resolver used for the batch writes and change notifications in updateTableData; the other
     * methods ask the context for their own resolver.
     */
    private final ContentResolver mContentResolver;

    /**
     * @param context Application context for this sync adapter (normally passed by the system).
     * @param autoInitialize Flag indicating whether automatic synchronization should be enabled.
     */
    public SyncAdapter(Context context, boolean autoInitialize) {

        super(context, autoInitialize);
        mContentResolver = context.getContentResolver();
        // Turns on the device-wide automatic sync setting every time an adapter is created, not
        // just this adapter's account.
        ContentResolver.setMasterSyncAutomatically(true);
    }

    /**
     * @param context Application context for this sync adapter (normally passed by the system).
     * @param autoInitialize Flag indicating whether automatic synchronization should be enabled.
     * @param allowParallelSyncs Flag indicating if this sync adapter is allowed to run in parallel.
     */
    public SyncAdapter(
            Context context,
            boolean autoInitialize,
            boolean allowParallelSyncs
    ) {

        super(context, autoInitialize, allowParallelSyncs);
        mContentResolver = context.getContentResolver();
        ContentResolver.setMasterSyncAutomatically(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPerformSync(
            Account account,
            Bundle extras,
            String authority,
            ContentProviderClient provider,
            SyncResult syncResult
    ) {
        MyApplication myApplication = ((MyApplication) getContext().getApplicationContext());
        ContentResolver contentResolver = getContext().getContentResolver();


        // A run started with FETCH_ACCESS_TOKEN only makes sure Common.access_token holds a usable
        // token and returns before any upload or fetch. An authentication failure is swallowed,
        // which leaves Common.access_token as it was.
        boolean FETCH_ACCESS_TOKEN = extras.getBoolean("FETCH_ACCESS_TOKEN");
        if ( FETCH_ACCESS_TOKEN ) {
            client = client();
            // An empty client row, or one failing isValid, triggers authenticate; otherwise the
            // stored token is reused as is.
            if (client.isEmpty() || ! client.isValid()) {
                try {
                    authenticate();
                    Common.access_token = client.access_token;
                } catch (Exception e) {
                }
            } else {
                Common.access_token = client.access_token;
            }

            return;
        }



        // The database version, Android version and database size only feed the log header; the
        // size uses integer division, so a 1500 byte file is logged as 1 KB.
        DATABASE_VERSION = String.valueOf(new TenantProvider.TenantDatabase(getContext()).getDatabaseVersion());
        BUILD_VERSION = "1.0.57";
        ANDROID_VERSION = Common.getAndroidVersion(Build.VERSION.SDK_INT);
        String dbName = new TenantProvider.TenantDatabase(getContext()).getDatabaseName();
        Long dbSize = Long.valueOf(getContext().getDatabasePath(dbName).length() / 1024);
        String deviceInfo = ""
                + "Model :" + Build.MODEL + "  "
                + "Device: " + Build.DEVICE + "  "
                + "Brand: " + Build.BRAND + "   "
                + "Serial: " + Build.SERIAL + "  ";

        // Loads Common.user_id from storage when it is still 0, because the log header and every
        // user-scoped query below depend on it.
        getUserID();
        String userName = "";
        userName = " UserEmail: " + User.getInstance().getUserMail(getContext());

        // The header is appended before the in-progress check, so an overlapping attempt still
        // leaves a header line in the log.
        Common.appendLogFile("************"
                + "  Application Name:" + getContext().getResources().getString(R.string.app_name)
                + ",User_Id:" + Common.user_id
                + "," + userName
                + ", Build_version:" + BUILD_VERSION
                + ",DB_Version:" + DATABASE_VERSION
                + ",DB_Size(Kb):" + dbSize
                + ",Android_Version:" + ANDROID_VERSION
                + ", Network Connection Type : " + Common.checkNetworkStatus(getContext())
                + " ***********\n");

        Common.appendLogFile("************"
                + "Device_Information:" + deviceInfo
                + " ***********\n");



        // Common.IS_SYNC_PROGRESS is process-wide, so a run that starts while another is going
        // returns here. This return and the offline one below also skip the log file writes at the
        // end of the method.
        if(Common.IS_SYNC_PROGRESS) {
            Log.v(TAG, "SyncAdapter Service already Started");
            Common.appendLogFile("SyncAdapter Service already Started\n", true);
            return;
        } else {
            Log.v(TAG, "SyncAdapter Service Started");
            Common.appendLogFile("Sync Service Started\n");
            Common.appendLogFile("SyncAdapter Service Started\n", true);
        }

        if(! myApplication.isOnline()) {
            Log.i(TAG, "NO INTERNET CONNECTION");
            Common.appendLogFile("No Internet Connection\n", true);
            return;
        }

        try {
            // START is broadcast and the flag raised only after both checks pass; the normal path
            // and the catch block both clear the flag and broadcast STOP, so an exception from any
            // step never leaves the flag stuck.
            Common.sendSyncBoradcast(getContext(), "START");
            Common.IS_SYNC_PROGRESS = true;

            Log.i(TAG, "Beginning network synchronization");

            Common.appendLogFile("SyncAdapter Service Started\n", true);

            // Recreating the list discards paths left over when an earlier run threw before
            // deleteSubmittedFiles.
            v_FilesDelete = new Vector<>();// This filename will contains all files path which was uploaded to server.So it can be deleted after sync

            Common.appendLogFile( "Submit Started\n",true);
            // Uploads run before the fetch chain so the fetched data already reflects what was
            // just sent. Failures of the uploads themselves are caught inside submit and
            // upload_job, so one failed upload does not stop the later steps.
            submit(Query.TENANT_SUBMIT);

            submit(Query.JOB_SUBMIT);

            submit(Query.GENERALREQUEST_SUBMIT);

            // The fetch stamps each property, payment charge and user account it refreshes with the
            // time; those stamped before this sync started are swept after it. (Stamps are to the
            // second: a sweep up to the last stamp took this sync's rows too when two syncs fell in
            // the same second.)
            propertyMaxModifiedDate = Common.getCurrentDateTime();
            paymentChargeMaxLocalModified = propertyMaxModifiedDate;
            userAccountsLocalModified = propertyMaxModifiedDate;

            Common.appendLogFile( "Fetch Tenant Started\n",true);
            Log.d("TESTFETCH===","Fetch Tenant Started");
            // Starts the whole fetch chain: every step calls the next from inside _fetch, so this
            // one call returns only after the last query, or after the first step that throws,
            // which ends the chain at that step.
            fetch(Query.TENANT);

            Common.appendLogFile( "Fetch Firebase token Started\n",true);
            fetchFBToken();


            Common.appendLogFile( "Count Notification Started\n",true);
            // Posts the lines that the fetch chain queued, then clears them.
            showCountNotification();

            Common.appendLogFile( "Delete Submitted Files Started\n",true);
            // Uploaded media is deleted only now, after every job upload in this run, because
            // upload_job's second fetchMedia pass keeps only entries whose files still exist.
            deleteSubmittedFiles();


            Common.appendLogFile( "Cleanup Records Started\n",true);
            // Runs after the fetch chain so rows whose property was swept during the PROPERTY step
            // are removed too.
            cleanupRecords();


            Common.IS_SYNC_PROGRESS = false;
            Common.sendSyncBoradcast(getContext(), "STOP");
            // Cleared only on the success path; after an exception it keeps the value set by the
            // job submit.
            Common.IS_JOB_SUBMIT=false;
        } catch (Exception e) {

            Common.IS_SYNC_PROGRESS = false;
            Common.sendSyncBoradcast(getContext(), "STOP");
            Common.appendLogFile("Sync Exception:" + e.getMessage() + "\n",true);
        }

        // Checked once after the sync body, so several user merges that set the flag still give a
        // single prompt.
        if (IS_LANGUAGE_CHANGED) {
            IS_LANGUAGE_CHANGED = false;
            notifyLanguageChanged();
        }

        Common.appendLogFile("Sync done\n", true);
        // Log files are flushed for every run that got past the progress and network checks,
        // whether or not the sync body threw.
        Common.writeLog(getContext());
        Common.writeCrashLog(getContext());
        Common.writePaymentConsolidateLog(getContext());
    }

    /**
     * Loads server-side sync markers from the TenantSync endpoint into tenantSyncMap,
     * authenticating first when the stored token fails isValid. The request body is an empty data
     * field. Any failure, including an empty client row, is logged and leaves the map as it was;
     * entries are copied one key at a time, so a key whose value cannot be read is skipped without
     * losing the others.
     */
    private void loadLastModifiedList() {
        Common.appendLogFile("Load LastModified Started\n", true);
        try {
            client = client();
            if (client.isEmpty()) {
                throw new Exception("Empty client not allowed");
            }
            if (! client.isValid()) {

                authenticate();
            }
             JSONObject response = parseResponse(
                    AndroidNetworking
                            .post( ApiEndPoint.url(Query.TENANTSYNC))
                            .addHeaders("Authorization", "Bearer " + client.access_token)
                            .addBodyParameter( "data", "" )
                            .build()
            );

            // Only a response carrying both success and data is used; data is reparsed from its
            // string form, so it has to be a JSON object.
            if ( response.has("success") && response.has("data")) {
                JSONObject data = new JSONObject(response.get("data").toString());

                Iterator<String> keys = data.keys();
                while(keys.hasNext()) {
                    try {
                        String key = keys.next();
                        String val = data.get(key).toString();
                        tenantSyncMap.put(key, val);
                        Log.e("TENANTSYNC==", tenantSyncMap.toString());
                        Common.appendLogFile(key + ":" + val + "\n");
                    } catch (JSONException e) {

                    }
                }
            }
        } catch (Exception e) {
            Common.appendLogFile("Load LastModified Exception:" + e.getMessage() + "\n", false);
        }
        Common.appendLogFile("Load LastModified Done\n", true);
    }

    /**
     * Notifies about each open rent charge of this user (status 0, payment type RE in either case)
     * for which Common.getDateDifference on the charge date returns exactly 1, then stamps a local
     * notification date. The query leaves out charges whose local notification date is already set
     * to anything other than null or the zero date, so a stamped charge is not announced again.
     */
    private void showPaymentNotification() {

        // payment notification
        PaymentCharges paymentCharges = PaymentCharges.getInstance();
        String pcQry = "select pc.*,p.property_address1 from payment_charges pc" +
                " inner join tenant_lease tl on pc.leaseid=tl.id " +
                " INNER JOIN properties AS p ON p.id=tl.property_id" +
                " where pc.from_ref=" + Common.user_id +
                " and pc.status in (0)" +
                " and ( payment_type='RE' OR payment_type='re' )" +
                " and (pc.local_notification_date IS NULL OR pc.local_notification_date='0000-00-00 00:00:00') ";
        // pcQry is a complete SELECT statement, sent in the selection slot together with the
        // __RAW_QUERY__ marker in the sort slot.
        Cursor pcCurosr = getContext().getContentResolver().query(paymentCharges.CONTENT_URI(), null,
                pcQry, null, "__RAW_QUERY__");
        // A null or empty cursor skips the loop; the cursor is closed in either case below.
        if(pcCurosr != null && pcCurosr.getCount() > 0){
            pcCurosr.moveToFirst();
            while (!pcCurosr.isAfterLast()) {
                int propertyId      = Common.cint( pcCurosr.getInt( pcCurosr.getColumnIndexOrThrow("property_id") ) );
                String chargeDate   = Common.cString( pcCurosr.getString( pcCurosr.getColumnIndexOrThrow("charge_date") ) );
                String address      = Common.cString( pcCurosr.getString( pcCurosr.getColumnIndexOrThrow("property_address1") ) );

                // Charges without a charge date are skipped rather than passed to the date
                // difference.
                if ( !chargeDate.isEmpty() ) {
                    long dateDifference = Common.getDateDifference(chargeDate);
                    if(dateDifference == 1) {
                        Common.doNotification(getContext(), address, "", propertyId);

                        // update payment Charge local-notification-date
                        paymentCharges.updateLocal_notificationdate(getContext(), propertyId);
                    }
                }
                pcCurosr.moveToNext();
            }
        }
        if (pcCurosr != null) {
            pcCurosr.close();
        }
    }

    /**
     * Compares the token Firebase reports now with the one stored locally. When they differ, the
     * new token is written with flag 1 and, if an old one was stored, the old token is written
     * again with flag 0; equal tokens, compared ignoring case, only produce a log line.
     */
    private void fetchFBToken() {
        String oldVersion = Common.cString(Common.getSharedValues(getContext(), Common.IS_LOGIN_SHARED));

        String newToken = "";
        newToken = Common.cString(FirebaseInstanceId.getInstance().getToken());
        Common.appendLogFile("FBToken new:" + newToken + "\n");

        String oldToken = "";
        oldToken = Common.getFirebaseToken(getContext());
        Common.appendLogFile("FBToken old:" + oldToken + "\n");

        Log.d("FBToken:", oldToken);

        if (! newToken.equalsIgnoreCase(oldToken)) {
            Common.writeFirebaseToken(getContext(), "1", newToken);
        } else {
            Common.appendLogFile("Firebase tokens are same\n");
        }

        // A first token, with nothing stored before, skips this second write because oldToken is
        // empty.
        if (! newToken.equalsIgnoreCase(oldToken) && ! oldToken.isEmpty()) {
            Common.writeFirebaseToken(getContext(), "0", oldToken);
        }
    }

    /**
     * Reads the stored id only while Common.user_id is 0, so an id already in memory is kept for
     * the life of the process.
     */
    public void getUserID() {
        if (Common.user_id == 0) {
            Common.user_id = Common.getUserid(getContext());
        }
    }

    /**
     * Fills the shared Client singleton from the first row of the client table and returns it;
     * with no rows the singleton keeps whatever it held before. Every call re-reads the table, so
     * a token saved by authenticate is picked up by the next call.
     */
    public Client client() {
        Client client = Client.getInstance();
        ContentResolver contentResolver = getContext().getContentResolver();

        Cursor cursor = contentResolver.query(client.CONTENT_URI(), client.PROJECTION(), null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            client.bind(cursor);
        }
        cursor.close();

        return client;
    }

    /**
     * Requests a client credentials token with the stored client id and secret, binds the response
     * into client, then saves the token and its expiry to the client table and to
     * Common.access_token. The client field must already hold a loaded row. A server error
     * surfaces as the exception thrown by parseResponse, and nothing is saved in that case.
     */
    public void authenticate() throws Exception {
        Log.d(TAG, "Start Authenticate");
        Map<String, String> postValues = new HashMap<>();
        postValues.put("client_id", client.client_id);
        postValues.put("client_secret", client.client_secret);
        postValues.put("grant_type", "client_credentials");

        String url = ApiEndPoint.url(Query.TOKEN);
        // bodyParameter has to yield JSON text, since it is parsed straight into a JSONObject for
        // the request body.
        String parameter = ApiEndPoint.bodyParameter(postValues);
        JSONObject response = parseResponse(
                AndroidNetworking.post(url)
                        .addJSONObjectBody(new JSONObject(parameter))
                        .build());

        client.bind(response);

        ContentValues values = new ContentValues();
        values.put("id", client.id);
        values.put("access_token", client.access_token);
        // The expiry is stored formatted as yyyy-MM-dd HH:mm:ss.
        values.put("expires_in", Utils.formatDate(client.expires_in, "yyyy-MM-dd HH:mm:ss"));

        Log.d(TAG, values.toString());
        ContentResolver contentResolver = getContext().getContentResolver();
        // No selection is given, so every row of the client table receives the new token.
        contentResolver.update(client.CONTENT_URI(), values, null, null);
        Common.access_token = client.access_token;

        Log.d(TAG, "End Authenticate");
    }

    /**
     * Runs the request synchronously on the calling sync thread and returns the JSON body on
     * success. On failure the exception message is the error's message, or, when that is null, the
     * error body, replaced by its error_description field when the body is JSON that has one; a
     * body that is not JSON is used as it is.
     */
    public static JSONObject parseResponse(ANRequest request) throws Exception {
        String message;
        ANResponse response = request.executeForJSONObject();
        if (response.isSuccess()) {
            return (JSONObject) response.getResult();
        } else {
            ANError anError = response.getError();
            message = anError.getMessage();
            if (message == null) {
                message = anError.getErrorBody();
                try {
                    Log.d(TAG, message);
                    JSONObject jsonObject = new JSONObject(message);
                    if (jsonObject.has("error_description")) {
                        message = jsonObject.getString("error_description");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Log.d(TAG, "message : " + message);
            throw new Exception(message);
        }
    }

    /**
     * Sends one API call with the current bearer token and returns the parsed JSON, authenticating
     * first when the stored token fails isValid. With requestAs submit the values go as multipart
     * parameters, plus the zip named by fileName under Common.FILES_PATH when MediaAdded is Y;
     * with anything else they go as a JSON body to the resolved endpoint.
     */
    public JSONObject request(String url, Map<String, String> postValues, String requestAs, String fileName) throws  Exception {
        Log.d(TAG, "Request [" + url + "]: " + postValues.toString());

        client = client();
        if (client.isEmpty()) {
            throw new Exception("Empty client not allowed");
        }
        if (! client.isValid()) {
            authenticate();
        }


        // Entry notice and arrear queries go to GetManagerData with the query name as action.
        // postValues is changed in place, and _fetch reuses the same map for later pages, so those
        // pages carry the action key as well.
        if ( url.equals(Query.ENTRY_NOTICE) ) {
           postValues.put("action", "TenantEntryNoticeRetrieve");
           url = "GetManagerData";

        }else if ( url.equals(Query.ARREAR) ) {
            postValues.put("action", "TenantArrearRetrieve");
            url = "GetManagerData";

        }
        String endPoint = ApiEndPoint.url( url );


        String parameter = ApiEndPoint.bodyParameter(postValues);
        ANRequest request;
        if (requestAs == "submit") {
            File file = null;
            //For images
            String jobimage = Common.FILES_PATH + fileName;
            ANRequest.MultiPartBuilder mb =  AndroidNetworking.upload(url);
            if(Common.cString(postValues.get("MediaAdded")).equals("Y")) {
                file = new File(jobimage);
                // The file part is named with the Base64 of the zip name; NO_WRAP keeps that name
                // free of line breaks.
                String filename_lang    = Base64.encodeToString(fileName.getBytes(), Base64.NO_WRAP);
                mb.addMultipartFile(filename_lang, file);
            }
            mb.addMultipartParameter(postValues);
            mb.addHeaders("Authorization", "Bearer " + client.access_token);
            mb.setPriority(Priority.HIGH);
            request = mb.build();

        } else {
            request = AndroidNetworking.post( endPoint )
                    .addHeaders("Authorization", "Bearer " + client.access_token)
                    .addJSONObjectBody(new JSONObject(parameter))
                    .build();
        }

        return parseResponse(request);
    }

    /**
     * Upload locally pending records to the server.
     *
     * @param submitAs kind of records to upload
     */
    public void submit(String submitAs) {
        Log.d(TAG, "Start Submit: " + submitAs);

        if ( submitAs.equals(Query.TENANT_SUBMIT) ) {

            Common.appendLogFile("<<uploadTenant started >>\n");
            String endPoint =   ApiEndPoint.url( Query.TENANT_SUBMIT );

            Map<String, String> postValues = new HashMap<>();

            //Tenant
            User user = User.getInstance();
            ContentResolver submitResolver = getContext().getContentResolver();
            // Only the current user's row counts, and only while its sent column is empty; a
            // successful upload stamps sent, so the row is not sent again until sent is cleared.
            String where = "(sent IS NULL or sent='') and id="+Common.user_id;

             Cursor submitRecordsCursor = submitResolver.query(user.CONTENT_URI(), user.PROJECTION(), where, null, null);
             int submitRecordsCount     = submitRecordsCursor.getCount();

             Log.d("submitRecordsCount==",Common.cString(String.valueOf(submitRecordsCursor.getCount())));
            Common.appendLogFile("<<Tenant Submit records Count:" + submitRecordsCount + ">>\n");
            submitRecordsCursor.close();
            if (submitRecordsCount > 0) {
                postValues.put("id", Common.cString(String.valueOf(Common.user_id)));
                postValues.put("language",user.getLongLanguageName(user.language));
                // The id and long language name travel as one JSON string in the data part.
                String data = new Gson().toJson(postValues);
                try {
                    ANRequest.MultiPartBuilder mb =  AndroidNetworking.upload( endPoint  );
                    mb.addMultipartParameter("data",data );
                    // Uses Common.access_token directly instead of loading the client, so it
                    // relies on a token obtained earlier in this process.
                    mb.addHeaders("Authorization", "Bearer " + Common.access_token);

                    mb.setPriority(Priority.HIGH);
                    JSONObject submitResponse = parseResponse(mb.build());
                    if (submitResponse.has("success")) {
                        Common.appendLogFile("<<Tenant upload response got>>\n");
                        // success equal to OK reloads the user and stamps sent; any other success
                        // value, or no success key, with data present posts data as a notification
                        // titled App Language and leaves sent empty.
                        if ( submitResponse.get("success").equals("OK") ) {
                            Log.d("Language Submit:","Done");
                            user.load(getContext(), Common.user_id);
                            user.sent = Common.getCurrentDateTime();
                            user.update(getContext());
                        }else if ( submitResponse.has("data")) {
                            String errorMsg        = submitResponse.get("data").toString();
                            Common.doNotification(getContext(), errorMsg, "App Language", Common.user_id);
                        }

                    } else if ( submitResponse.has("data")) {
                        String errorMsg        = submitResponse.get("data").toString();
                        Common.doNotification(getContext(), errorMsg, "App Language", Common.user_id);

                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            Common.appendLogFile("Tenant Submit Done\n");
        } else if ( submitAs.equals(Query.JOB_SUBMIT) ) {

            // Stays raised for the rest of the run; onPerformSync clears it only when the whole
            // run finishes without an exception.
            Common.IS_JOB_SUBMIT=true;

            Common.appendLogFile( " <<Job Submit Started>>\n",true);

            Job job = Job.getInstance();
            // Takes every job with an empty sent column, with no user filter; each row is uploaded
            // on its own, so one failed job does not block the rest.
            Cursor submitRecordsCursor = getContext().getContentResolver().query(job.CONTENT_URI(), job.PROJECTION(), "sent IS NULL or sent=''", null, null);
            int submitRecordsCount = submitRecordsCursor.getCount();
            Common.appendLogFile("<<Jobs Submit records Count:" + submitRecordsCount + ">>\n");

            Log.d(TAG, "TESTsubmitRecordsCount: " + submitRecordsCount);

            if (submitRecordsCount > 0) {
                String DatabaseVersion = String.valueOf(TenantProvider.TenantDatabase.DATABASE_VERSION);
                String android_version = Common.getAndroidVersion(Build.VERSION.SDK_INT);
                while( submitRecordsCursor.moveToNext() ) {
                    // LinkedHashMap keeps the fields in the order they are added here.
                    Map<String, String> postValues = new LinkedHashMap<>();
                    postValues.put("debug", "1");
                    postValues.put("android_device_id", Common.getDeviceId(getContext()));
                    postValues.put("android_version", android_version);
                    postValues.put("build_version", "1.0.57");
                    postValues.put("db_version", DatabaseVersion);
                    postValues.put("Unique_id", Common.cString(submitRecordsCursor.getString(submitRecordsCursor.getColumnIndexOrThrow("job_uniqueid"))));
                    postValues.put("Title", Common.cString(submitRecordsCursor.getString(submitRecordsCursor.getColumnIndexOrThrow("job_name"))));
                    postValues.put("Description", Common.cString(submitRecordsCursor.getString(submitRecordsCursor.getColumnIndexOrThrow("job_description"))));
                    postValues.put("Property", Common.cString(String.valueOf(submitRecordsCursor.getInt(submitRecordsCursor.getColumnIndexOrThrow("property_id")))));
                    postValues.put("Emergency", Common.cString(String.valueOf(submitRecordsCursor.getInt(submitRecordsCursor.getColumnIndexOrThrow("emergency_status")))));
                    postValues.put("Access", Common.cString(submitRecordsCursor.getString(submitRecordsCursor.getColumnIndexOrThrow("job_access"))));
                    postValues.put("Dogs", Common.cString(submitRecordsCursor.getString(submitRecordsCursor.getColumnIndexOrThrow("job_dogs"))));
                    postValues.put("RequestDate", Common.cString(submitRecordsCursor.getString(submitRecordsCursor.getColumnIndexOrThrow("request_date"))));
                    postValues.put("Trade", "");
                    postValues.put("AccessInstructions", Common.cString(submitRecordsCursor.getString(submitRecordsCursor.getColumnIndexOrThrow("job_access_instructions"))));
                    postValues.put("HomeTime1", Common.cString(submitRecordsCursor.getString(submitRecordsCursor.getColumnIndexOrThrow("tenant_home_time1"))));
                    postValues.put("HomeTime2", Common.cString(submitRecordsCursor.getString(submitRecordsCursor.getColumnIndexOrThrow("tenant_home_time2"))));
                    postValues.put("JobComment", Common.cString(submitRecordsCursor.getString(submitRecordsCursor.getColumnIndexOrThrow("job_details_comment"))));
                    postValues.put("TenantFeedback", Common.cString(submitRecordsCursor.getString(submitRecordsCursor.getColumnIndexOrThrow("tenant_feedback"))));

                    String tempNote = Common.cString(submitRecordsCursor.getString(submitRecordsCursor.getColumnIndexOrThrow("temp_note")));
                    // Notes is sent only when temp_note has text; otherwise the key is absent
                    // rather than empty.
                    if ( !tempNote.isEmpty() )
                        postValues.put("Notes", Common.cString(submitRecordsCursor.getString(submitRecordsCursor.getColumnIndexOrThrow("temp_note"))));

                    // The job's stored media list, as JSON, is handed to upload_job together with
                    // the local row id used for notifications.
                    String job_images = Common.cString(submitRecordsCursor.getString(submitRecordsCursor.getColumnIndexOrThrow("job_images")));
                    int jobId = submitRecordsCursor.getInt(submitRecordsCursor.getColumnIndexOrThrow("id"));
                    upload_job(postValues, job_images, jobId); // Send job data to server
                }
            }
            submitRecordsCursor.close();

            Common.appendLogFile("Jobs Submit Done\n");

        }  else if ( submitAs.equals(Query.GENERALREQUEST_SUBMIT) ) {

            /** Upload general request to server **/
            Common.appendLogFile("<<uploadGenenarlRequest started >>\n");
            Requests.getInstance().submitGeneralRequest( getContext(), 0 );
        }

        Log.d(TAG, "End Submit: " + submitAs);
        Common.appendLogFile("Submit Done\n");

    }

    /**
     * Zip the job media and upload the job to the server
     *
     * @param postValues parameters
     * @param job_images JSON list of the job images
     * @param jobid local job id
     */
    private void upload_job(Map<String, String> postValues, String job_images, int jobid) {

        // START and END broadcasts bracket each job, including failed ones, since the catch below
        // does not return.
        Common.sendSyncBoradcast(getContext(), Actions.ACTION_SUBMIT_MAINTENANCE_SYNC_START);

        Common.appendLogFile("<<uploadjob started (job_id:" + jobid + ")>>\n");

        String uniqueid = postValues.get("Unique_id");
        // The zip is named after the job's unique id, so a later attempt for the same job reuses,
        // overwrites or deletes the same file.
        String media_folder_name = uniqueid;
        String title = postValues.get("Title");

        //zipname
        String zipFileName  = media_folder_name + ".zip";
        String zipFilePath  = Common.FILES_PATH + zipFileName;
        File zipFile        = new File(zipFilePath);
        // Read before any zipping, so it reports the size of a zip left by an earlier attempt, or
        // 0 when none exists.
        long totalBinaryLength = zipFile.length() + 0;

        // files - images videos..
        String[] srcFiles ;

        // First pass marks every local entry with state -1 and sets job_images_db, which
        // update_job_images writes to the row before the request.
        Vector<String> job_images_filepath = fetchMedia( job_images, "-1");
        Common.appendLogFile("<<UPLOAD_BYTES>>:" + totalBinaryLength + "\n");


        // Media found: zip it into the job's file. None found: remove a stale zip so the request
        // goes out with MediaAdded N.
        if ( job_images_filepath.size() > 0 ) {

            srcFiles = new String[job_images_filepath.size()];
            job_images_filepath.toArray(srcFiles);

            Common.zipFiles( srcFiles, zipFilePath ); // Create zip file in local

        } else {

            Common.deleteFILE(zipFilePath);//previous
            Common.appendLogFile("Old zip file deleted. zipFilePath:" + zipFilePath + "\n");
            srcFiles = null;
        }




        if (Common.fileEXISTS(zipFilePath)) {
            // An invalid zip is logged together with the first source file, deleted and rebuilt
            // once; a second failure is only logged, and the file is still sent if it exists.
            boolean isValid = Common.isValidZIP(zipFile);
            if (! isValid) {
                Common.saveErrorLog("Zip file is invalid(1)..." + "Files Count:" + job_images_filepath.size(), new File(job_images_filepath.get(0)));
                Common.deleteFILE(zipFilePath);
                Common.appendLogFile( "<<Zip file:(" + zipFileName + ") deleted>>.\n");
                Common.zipFiles( srcFiles, zipFilePath ); //Reattempt
            } else {
                Common.saveErrorLog("Zip file is valid...", null);
            }
            isValid = Common.isValidZIP(zipFile);
            if (! isValid) {
                Common.saveErrorLog("Zip file is invalid(2)...", null);
            }

            // Checked again because the retry may have left no file.
            if (Common.fileEXISTS(zipFilePath)) {
                //submit zip file to server
                postValues.put("MediaAdded", "Y");
                postValues.put("Media", zipFileName);
            }
        } else {
            postValues.put("MediaAdded", "N");
        }

        String logs = "<<Upload Job initiated for " + title + " >> \n";
        Common.appendLogFile(logs);

        // Writes the -1 states before the request, so the row records which media were pending
        // even if the upload fails.
        update_job_images(uniqueid, false);
        //Now send data to server
        String endPoint =   ApiEndPoint.url( Query.JOB_SUBMIT );
        String message  =   "";
        try {
            // Send data to server with file upload
            JSONObject submitResponse = request(endPoint, postValues, "submit", zipFileName);

            Log.d("response-:",submitResponse.toString());

            if ( submitResponse.has("success") ) {
                Common.appendLogFile("<<Job upload response got>>\n");
                // Only success OK with data counts as a completed upload: the job is marked sent
                // and its media states move to 1. Other replies only produce a notification.
                if ( submitResponse.get("success").equals("OK") ) {
                    if ( submitResponse.has("data") ) {
                        message = submitResponse.get("data").toString();

                        // Second pass over the list written before the request: every file still
                        // exists because deletion waits for deleteSubmittedFiles, so each entry is
                        // kept, now with state 1, and /stories/ entries again without a state.
                        fetchMedia(job_images_db, "1");

                        // Mark the job as sent in local
                        Job job = Job.getInstance();
                        job.updateSent( getContext(), uniqueid);

                        Common.appendLogFile("<<Jobs update done>>.\n");
                        // Writes the state 1 list built by the fetchMedia call above.
                        update_job_images(uniqueid, false);




                        // delete zip file
                        Common.deleteFILE(zipFilePath);
                        Common.appendLogFile( "<<Zip file:(" + zipFileName + ") deleted>>.\n");


                        //Delete files from tenant app
                        for(int index = 0; index < job_images_filepath.size(); index++) {
                            String filePath = job_images_filepath.elementAt(index);
                            v_FilesDelete.add(filePath);

                            if ( filePath.endsWith(".jpg") ) {
                                int videoDirIndex = filePath.lastIndexOf('/');
                                String videoDirPath = filePath.substring(0, videoDirIndex);
                                // Thumb filename is PNG
                                String thumbFilePath = videoDirPath + "/thumb/" + filePath.substring(videoDirIndex+1, filePath.length()).replace(".jpg", ".png");
                                v_FilesDelete.add(thumbFilePath);
                            }
                        }


                        Common.appendLogFile( "<<Jobs upload completed(job_id:" + jobid + ")>>.\n");
                    }
                } else if ( submitResponse.has("data")) {
                    message = submitResponse.get("data").toString();

                }
            } else if ( submitResponse.has("data")) {
                message = submitResponse.get("data").toString();
            }

            // A notification is posted for every reply; message stays empty when the reply carried
            // no data.
            Common.doNotification(getContext(), message, title, jobid);

            logs = "Upload Job Notification: " + title + " -  - " + message;
            Common.appendLogFile(logs + "\n");
        } catch (Exception e) {
            // Connection failures are turned into a fixed readable message; any other error is
            // shown in lower case.
            message = Common.cString(e.getMessage()).toLowerCase();
            if ( message.contains("java.net.connectexception") || message.contains("failed to connect") ) {
                message = "Failed to Connect to Remote Server";
            }
            Common.doNotification(getContext(), message, title, jobid);
            logs = "Upload Job Exception: " + title + " -  - " + e.getMessage();
            Common.appendLogFile( logs + "\n");
        }

        Common.sendSyncBoradcast(getContext(), Actions.ACTION_SUBMIT_MAINTENANCE_SYNC_END);


    }

    /**
     * Deletes each queued path that still exists, skipping missing ones, then empties the queue.
     */
    private void deleteSubmittedFiles() {
        if(v_FilesDelete != null) {
            for (int i = 0; i < v_FilesDelete.size(); i++) {
                if (Common.fileEXISTS(v_FilesDelete.elementAt(i)))
                    Common.deleteFILE(v_FilesDelete.elementAt(i));
            }
        }
        v_FilesDelete.clear();
    }

    /**
     * Writes job_images_db, built by the last fetchMedia call, into the job row with the given
     * unique id, and with addSent also stamps sent with the current time.
     */
    private void update_job_images(String job_uniqueid,  boolean addSent) {
        ContentResolver submitResolver = getContext().getContentResolver();

        String where = "job_uniqueid='" + job_uniqueid + "'" ;

        Job job = Job.getInstance();
        ContentValues values = new ContentValues();
        values.put("job_images", job_images_db);
        Log.v("job_images_db==", job_images_db);

        if (addSent) {
            values.put("sent",  Common.getCurrentDateTime());
        }

        submitResolver.update(job.CONTENT_URI(), values, where, null);
    }

    /**
     * Collect the local media files of a job that still need to be uploaded.
     * The matching image list is kept in job_images_db with the given state, together with the
     * entries under "/stories/" (the portal's media), which take no state.
     */
    private Vector<String> fetchMedia(String job_images, String add) {

        Vector<String> srcFiles = new Vector<>();
        // jsobobj gains its images key only when an entry is kept, so a list with no kept entries
        // leaves job_images_db as an empty JSON object.
        JSONObject jsobobj = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        try {
            // Any parse failure ends the scan quietly, keeping the files and entries gathered up
            // to that point.
            JSONObject json_obj = new JSONObject(job_images);
            JSONArray image_array = json_obj.getJSONArray("images");
            String image_name = "";
            String image_path = "";
            for (int i = 0; i < image_array.length(); i++) {
                String json = image_array.getString(i);

                // Each array item is a JSON string of its own, turned into a map; only its name
                // and folderpath keys are read.
                HashMap<String, String> map = Common.jsonToMap(json);

                for (Map.Entry<String, String> entry : map.entrySet()) {

                    String k = Common.cString(String.valueOf(entry.getKey()));
                    String v = Common.cString(String.valueOf(entry.getValue()));

                    if(k.equals("name")) {
                        image_name = v;
                    }
                    if(k.equals("folderpath")) {
                        image_path = v;
                    }
                }

                boolean isCurrentNeedSubmit = false;
                // Portal media under /stories/ is never uploaded, and local media counts only if
                // its file exists. Only .mp4 files, with their PNG thumb when present, and .jpg
                // files are collected, but an existing file with any other extension still keeps
                // its entry.
                if (! image_path.contains("/stories/") && Common.fileEXISTS(image_path + "/" + image_name)) {
                    if ( image_name.endsWith(".mp4") ) {
                        srcFiles.add( image_path  + "/" + image_name ); //Add video file
                        // Thumb filename is PNG
                        String thumbpath = image_path  + "/thumb/" + image_name.replace(".mp4", ".png");

                        if (Common.fileEXISTS(thumbpath)) {
                            srcFiles.add( thumbpath ); //Add thumb of video
                        }
                    } else if ( image_name.endsWith(".jpg") ) {
                        srcFiles.add( image_path + "/" + image_name );//Add photo
                    }

                    isCurrentNeedSubmit = true;
                }

                // Local entries whose files are missing drop out of the list here, which is why
                // uploaded files must outlive the second pass in upload_job.
                if (isCurrentNeedSubmit || image_path.contains("/stories/")) {
                    JSONObject imageJson = new JSONObject();

                    try {
                        imageJson.put("name", image_name);
                        imageJson.put("folderpath", image_path);
                        if (! image_path.contains("/stories/")) {
                            imageJson.put("state", add);
                        }

                        jsonArray.put(imageJson);
                        jsobobj.put("images", jsonArray);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        } catch (Exception e) {

        }

        // Overwrites the shared field on every call, including after a parse failure.
        job_images_db = jsobobj.toString();

        return srcFiles;
    }

    /**
     * Shows a restart alert on the activity the application reports as current, posting to its UI
     * thread because the sync runs on a background thread. With no current activity nothing is
     * shown, and since the flag was already reset the prompt is not repeated for this change. OK
     * broadcasts RESTART; when the activity's local class name differs from the full name of
     * MainActivity_new, the activity is finished first.
     */
    private void notifyLanguageChanged() {
        try {
            final String message = getContext().getString(R.string.Restart_App);
            MyApplication application = (MyApplication) getContext().getApplicationContext();
            final Activity activityCurrent = application.getCurrentActivity();
            if(activityCurrent != null){
                activityCurrent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(activityCurrent)
                                .setTitle(getContext().getString(R.string.Alert))
                                .setMessage(message)
                                .setPositiveButton(getContext().getString(R.string.OK), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(activityCurrent.getLocalClassName().equals(MainActivity_new.class.getName())) {
                                            Common.sendSyncBoradcast(getContext(), "RESTART");
                                        } else {
                                            activityCurrent.finish();
                                            Common.sendSyncBoradcast(getContext(), "RESTART");
                                        }
                                    }
                                })
                                .show();
                    }
                });

            }

        } catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Builds the common request values for one query, adds that query's incremental marker and
     * hands off to _fetch, which performs the request and continues the chain. Paging starts at
     * Skip 0 with Count set to LIMIT. TENANT sends the user's last_synced; JOB, TRANSLATION,
     * LEDGER, INSPECTION, ENTRY_NOTICE, INVOICE, ARREAR, LEASE and GENERALREQUEST send Modified
     * when a local maximum exists; PROPERTY sends neither.
     */
    public void fetch(String query) {
        Log.d(TAG, "Start Fetch: " + query);

        Map<String, String> postValues = new HashMap<>();
        postValues.put("Skip", "0");
        postValues.put("debug", "1");
        postValues.put("Count", String.valueOf(LIMIT));
        postValues.put("ForceLimit", "1");

        postValues.put("Android_Device_Id", Common.getDeviceId(getContext()));
        postValues.put("build_version", "1.0.57");
        String lastSyncedDate = "";
        if ( query.equals(Query.TENANT) ) {
            User user = User.getInstance();
            // Cleared before loading so that, if load finds no row, an empty value is sent instead
            // of one left in the singleton from an earlier call.
            user.last_synced = "";
            user.load(getContext(), Common.user_id);
            lastSyncedDate = user.last_synced;

            Common.appendLogFile("user.last_synced:" + user.last_synced + "\n", true);
            postValues.put("last_synced", lastSyncedDate);
        }

        if (query.equals(Query.JOB)) {
            Common.appendLogFile("Fetch Jobs Started\n", true);
            String modified = getJobsModified();
            jobMaxModifiedDate = modified;
            // A null or empty maximum, as on a fresh install, sends no Modified key at all.
            if (modified != null && ! modified.isEmpty()) {
                postValues.put("Modified", modified);
            }
        } else if (query.equals(Query.TRANSLATION)) {
            Common.appendLogFile( "Fetch Translation Started\n",true);
            // Translations use the same jobs maximum as the JOB step.
            String modified = getJobsModified();
            if (modified != null && ! modified.isEmpty()) {
                postValues.put("Modified", modified);
            }
        } else if (query.equals(Query.LEDGER)) {
            Common.appendLogFile("Fetch Ledger Started\n", true);
            String modified = getLedgersModified();
            if (modified != null && ! modified.isEmpty()) {
                postValues.put("Modified", modified);
            }
        } else if (query.equals(Query.INSPECTION)) {
            Common.appendLogFile( "Fetch Inspection Started\n",true);
            String modified = getInspectionModified();
            if (modified != null && ! modified.isEmpty()) {
                postValues.put("Modified", modified);
            }
        } else if (query.equals(Query.ENTRY_NOTICE)) {
            Common.appendLogFile("Fetch Entry Notice Started\n", true);
            String modified = getEntryNoticeModified();
            if (modified != null && ! modified.isEmpty()) {
                postValues.put("Modified", modified);
            }
        } else if (query.equals(Query.INVOICE)) {
            Common.appendLogFile( "Fetch Invoice Started\n",true);
            String modified = getInvoiceModified();
            if (modified != null && ! modified.isEmpty()) {
                postValues.put("Modified", modified);
            }
        } else if (query.equals(Query.ARREAR)) {
            Common.appendLogFile( "Fetch Arrear Started\n",true);
            String modified = getArrearsModified();
            if (modified != null && ! modified.isEmpty()) {
                postValues.put("Modified", modified);
            }
        } else if (query.equals(Query.LEASE)) {
            Common.appendLogFile("Fetch Lease Started\n", true);
            String modified = getLeaseModified();
            if (modified != null && ! modified.isEmpty()) {
                postValues.put("Modified", modified);
            }
        } else if (query.equals(Query.GENERALREQUEST)) {
            Common.appendLogFile("Fetch GeneralRequest Started\n", true);
            String modified = getGeneralRequestModified();
            if (modified != null && ! modified.isEmpty()) {
                postValues.put("Modified", modified);
            }
        }
        Common.appendLogFile("Modified:" + Common.cString(postValues.get("Modified")) + "\n");
        _fetch(query, postValues);

        Log.d(TAG, "End Fetch: " + query);
    }

    /**
     * Fetch the records of the given query from the server, store them locally
     * and continue with the next query in the chain.
     */
    private void _fetch(String query, Map<String, String> postValues) {
        try {
            String modified = "";

            // modified is the marker fetch put in postValues; it is passed to checkTenantSync and
            // to every updateTableData call, and later pages keep it because the same map is
            // passed on.
            if (postValues.containsKey("Modified")) {
                modified = postValues.get("Modified");
            }
            String syncVersion = "1.0.0";

            // Added to the shared map, so every later page of this query carries it too.
            postValues.put("SYNC_VERSION", syncVersion);

            JSONArray records = new JSONArray();
            int total = 0;
            JSONObject response = null;
            JSONObject responseData = null;
            JSONArray commands = null;
            boolean result;
            // checkTenantSync returns true for every input, so the request is always made.
            result = checkTenantSync(query, modified);
            if (result) {
                response = request(query, postValues, "", "");

                if (response.has("data")) {
                    // A string in data is the server's error form; it aborts this step and with it
                    // the rest of the chain.
                    if (response.get("data") instanceof String) {
                        throw new Exception(response.toString());
                    } else if (response.get("data") instanceof JSONObject) {
                        responseData = new JSONObject(response.get("data").toString());

                        // Entry notices and arrears come as a list with a total; every other
                        // object reply is a single record, wrapped in a one-element array so the
                        // same merge path handles it.
                        if (query.equals(Query.ENTRY_NOTICE) || query.equals(Query.ARREAR)) {
                            JSONObject data = (JSONObject) response.get("data");

                            records = (JSONArray) data.get("list");
                            total = Common.cint(String.valueOf(data.get("total")));
                        } else {
                            records.put(response.get("data"));
                            total = 1;
                        }

                        Common.appendLogFile(query + "  Fetch records Count:" + total + "\n");
                    } else if (response.get("data") instanceof JSONArray) {
                        // An array reply is the record list itself.
                        records = (JSONArray) response.get("data");

                        Common.appendLogFile(query + "  Fetch records Count:" + Common.cint(records.length() ) + "\n");
                    }
                } else {
                    throw new Exception(response.toString());
                }
            }

            // Maps each query to its model and the next query, giving the fixed order TENANT,
            // PROPERTY, TRANSLATION, JOB, LEDGER, INSPECTION, ENTRY_NOTICE, INVOICE, ARREAR,
            // LEASE, GENERALREQUEST; only the last has no successor. An unknown query leaves model
            // null, so nothing is stored and no successor runs.
            Model model = null;
            String successorApi = null;
            if (query.equals(Query.TENANT)) {
                Log.d("TENANT", records.toString());
                model = User.getInstance();
                successorApi = Query.PROPERTY;

            } else if (query.equals(Query.PROPERTY)) {
                Log.d("PROPERTY", records.toString());
                model = Property.getInstance();
                successorApi = Query.TRANSLATION;

            } else if (query.equals(Query.TRANSLATION)) {
                Log.d("TRANSLATION", records.toString());
                model = Translation.getInstance();
                successorApi = Query.JOB;

            } else if (query.equals(Query.JOB)) {
                Log.d("JOB", records.toString());
                model = Job.getInstance();
                successorApi = Query.LEDGER;

            } else if (query.equals(Query.LEDGER)) {
                Log.d("LEDGER", records.toString());
                model = Ledgers.getInstance();
                successorApi = Query.INSPECTION;

            } else if (query.equals(Query.INSPECTION)) {
                Log.d("INSPECTION", records.toString());
                model = Inspections.getInstance();
                successorApi = Query.ENTRY_NOTICE;

            } else if (query.equals(Query.ENTRY_NOTICE)) {
                Log.d("ENTRY_NOTICE:", records.toString());
                model = EntryNotice.getInstance();
                successorApi = Query.INVOICE;

            } else if (query.equals(Query.INVOICE)) {
                Log.d("INVOICE:", records.toString());
                model = Invoice.getInstance();
                successorApi = Query.ARREAR;

            } else if (query.equals(Query.ARREAR)) {
                Log.d("ARREAR:", records.toString());
                model = Arrears.getInstance();
                successorApi = Query.LEASE;

            } else if (query.equals(Query.LEASE)) {
                Log.d("LEASE:", records.toString());
                model = Lease.getInstance();
                successorApi = Query.GENERALREQUEST;

            } else if (query.equals(Query.GENERALREQUEST)) {
                model = Requests.getInstance();
                successorApi = null;

            }

            JSONObject userSetting = null;
            // Offset of the page just fetched; updateTableData uses it to clear ledgers on the
            // first page only.
            int skip = Common.cint(postValues.get("Skip"));
            boolean isRefreshed = false;
            // Models are compared by identity with their singleton instances.
            if ( records.length() > 0 && null != model ) {
                if ( model == User.getInstance() ) {
                    updateTableData(records, model, modified, skip);

                    JSONArray userAccountsJSONArray   = new JSONArray();
                    JSONArray paymentCommissionJSONArray   = new JSONArray();
                    JSONArray payCharges = new JSONArray();
                    JSONArray leaseJSONArray = new JSONArray();

                    // The tenant reply object also carries related tables; it is set only when
                    // data was a JSON object.
                    userSetting = responseData;



                    if ( userSetting.has("payment_charges") && userSetting.get("payment_charges") instanceof JSONArray ) {
                        // model switches to each nested table in turn, so after this branch it
                        // points to PaymentCommission, not User.
                        model = PaymentCharges.getInstance();
                        payCharges = (JSONArray) userSetting.get("payment_charges");
                        updateTableData(payCharges, model, modified, skip);
                        total = Common.cint(payCharges.length());
                        Common.appendLogFile("Payment Charges   Fetch records Count:" + total + "\n");
                        isRefreshed = true;
                    }
                    Common.appendLogFile("Cleanup PaymentCharges Records Started\n", true);
                    // Runs whether or not payment_charges arrived, so with the key absent every
                    // charge whose local_modified predates this sync's start is removed.
                    cleanupPaymentChargesRecords();
                    Common.appendLogFile("Cleanup PaymentCharges Records done\n", true);

                    if ( userSetting.has("commands") && userSetting.get("commands") instanceof JSONArray ) {
                        commands = (JSONArray) userSetting.get("commands");
                    }

                    // tenant_lease and payment_commissions replace their tables. An absent key
                    // still calls updateTableData with an empty array, which empties the table,
                    // while a present value that is not an array leaves the table untouched.
                    if ( userSetting.has("tenant_lease")) {
                        if ( userSetting.get("tenant_lease") instanceof JSONArray ) {
                            leaseJSONArray = (JSONArray) userSetting.get("tenant_lease");
                            model = TenantLease.getInstance();

                            updateTableData(leaseJSONArray, model, modified, skip);
                            total = Common.cint(leaseJSONArray.length());
                            Common.appendLogFile("Tenant Lease   Fetch records Count:" + total + "\n");
                            isRefreshed = true;
                        }
                    } else {
                        model = TenantLease.getInstance();

                        updateTableData(leaseJSONArray, model, modified, skip);
                    }



                    if ( userSetting.has("user_accounts") && userSetting.get("user_accounts") instanceof JSONArray ) {
                        userAccountsJSONArray    =   (JSONArray)   userSetting.get("user_accounts");
                        model = UserAccounts.getInstance();

                        updateTableData(userAccountsJSONArray, model, modified, skip);
                        total = Common.cint(userAccountsJSONArray.length());
                        Common.appendLogFile("User Accounts   Fetch records Count:" + total + "\n");
                        isRefreshed = true;
                    }
                    Common.appendLogFile("Cleanup UserAccounts Records Started\n", true);
                    // Same sweep as for payment charges, using the user accounts' modified column.
                    cleanupUserAccounts();
                    Common.appendLogFile("Cleanup UserAccounts Records done\n", true);


                    if ( userSetting.has("payment_commissions")) {
                        if ( userSetting.get("payment_commissions") instanceof JSONArray ) {
                            paymentCommissionJSONArray = (JSONArray) userSetting.get("payment_commissions");
                            model = PaymentCommission.getInstance();
                            updateTableData(paymentCommissionJSONArray, model, modified, skip);

                            total = Common.cint(paymentCommissionJSONArray.length());
                            Common.appendLogFile("Payment Commissions   Fetch records Count:" + total + "\n");
                            isRefreshed = true;
                        }
                    } else {
                        model = PaymentCommission.getInstance();

                        updateTableData(paymentCommissionJSONArray, model, modified, skip);
                    }

                    // Notify that user data was synced
                    Intent intent = new Intent(Actions.ACTION_SYNC_USERS);
                    getContext().sendBroadcast(intent);

                } else {
                    updateTableData(records, model, modified, skip);
                }

                // Tells payment screens to reload when any of charges, leases, user accounts or
                // commissions arrived.
                if ( isRefreshed ) {
                    // Send broadcast intent
                    Intent intent = new Intent(Actions.ACTION_PAYMENT_REFRERSH);
                    getContext().sendBroadcast(intent);
                }

                // Since the user branch leaves model at PaymentCommission, this matches only the
                // PROPERTY step with records.
                if ( model == Property.getInstance() ) {
                    Common.appendLogFile("Cleanup Property Records Started\n", true);
                    cleanupPropertyRecords();
                    Common.appendLogFile("Cleanup Property Records done\n", true);


                    Intent intent2 = new Intent(Actions.ACTION_REFRESH_ROUTINE_INSPECTION_COUNT);
                    getContext().sendBroadcast(intent2);

                    Intent intent3 = new Intent(Actions.ACTION_REFRESH_MENU);
                    getContext().sendBroadcast(intent3);
                    isRefreshed = true;
                }
            }
            // Runs the same sweep and broadcasts when the PROPERTY reply had no records;
            // isRefreshed keeps it from running a second time after the block above.
            if ( model == Property.getInstance() && ! isRefreshed ) {
                Common.appendLogFile("Cleanup Property Records Started..\n", true);
                cleanupPropertyRecords();
                Common.appendLogFile("Cleanup Property Records done..\n", true);


                Intent intent2 = new Intent(Actions.ACTION_REFRESH_ROUTINE_INSPECTION_COUNT);
                getContext().sendBroadcast(intent2);

                Intent intent3 = new Intent(Actions.ACTION_REFRESH_MENU);
                getContext().sendBroadcast(intent3);
            }

            // Troubleshooting commands arrive only with the tenant reply and run after its tables
            // are stored.
            if (null != commands) {
                Common.appendLogFile("executeTroubleshootCommands start\n");
                executeTroubleshootCommands(commands);
                Common.appendLogFile("executeTroubleshootCommands end\n");
            }


            // A full page fetches the next one with the same values: Skip goes 0, 1000, 2000
            // through ((skip / LIMIT) + 1) * LIMIT. The successor starts only after a short page,
            // so all pages of a query finish before the next query begins.
            if (records.length() == LIMIT) {
                int postValue = Integer.parseInt(postValues.get("Skip"));
                postValues.put("Skip", String.valueOf(((postValue / LIMIT) + 1) * LIMIT));
                _fetch(query, postValues);
            } else if (null != successorApi) {
                fetch(successorApi);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Common.appendLogFile("Fetch Exception:" + e.getMessage() + "\n", true);
        }
    }

    /**
     * Runs server-sent commands meant for this platform: entries whose os is and, in any case,
     * with type debug_report send the debug report built by Common.setDebugRequest and log the
     * outcome; all other entries are ignored. A missing key or a failed request throws out of the
     * loop, so the remaining commands are skipped and only the exception is logged.
     */
    private void executeTroubleshootCommands(JSONArray commands) {

        try {
            if ( commands.length() > 0 ) {
                for(int i = 0; i < commands.length(); i++) {
                    JSONObject command  = commands.getJSONObject(i);
                    String os           = Common.cString(command.getString("os"));

                    if ( os.toLowerCase().equals("and") ) {

                        Common.appendLogFile("executeTroubleshootCommands:" + command.toString() + "\n");

                        String type = Common.cString(command.getString("type"));
                        if ( type.toLowerCase().equals("debug_report") ) {
                            ANRequest request = Common.setDebugRequest();
                            JSONObject response = parseResponse(request);

                            if ( response == null ) {
                                Common.appendLogFile("executeTroubleshootCommands debug report response: Network" + " error. Try again\n");
                            }

                            if ( response.has("success") ) {
                                if ( response.get("success").equals("OK") && response.has("data") ) {
                                    Common.appendLogFile("executeTroubleshootCommands debug report done\n");
                                }
                            } else {
                                Common.appendLogFile("executeTroubleshootCommands debug report Not Success:" + response.get("data").toString() + "\n");
                            }
                        }
                    }
                }
            }

        } catch(Exception e) {
            Common.appendLogFile("executeTroubleshootCommands exception:" + e.getMessage() + "\n");
        }

    }

    /**
     *  Show Notification Counts
     * */
    private void showCountNotification(){
        // Posts one inbox notification per category that has lines, with ids from 1001 upwards in
        // HashMap iteration order, so the id a category gets can change between runs. The map is
        // cleared afterwards so lines never carry into the next sync.
        int counter = 1000;
        for (String key : mapNotification.keySet()) {
            List<Spanned> list = new ArrayList<>();
            list = mapNotification.get(key);
            if(list != null && list.size() > 0) {
                counter++;
                Common.doInboxNotification(getContext(), key, list, counter);
            }
        }

        mapNotification.clear();
    }

    /**
     * Queues inbox lines for one incoming record according to its model: cleaning lists and
     * upcoming routine inspections, future entry notices for this user, jobs waiting on the
     * tenant, overdue invoices and changed arrears. Each queued record adds two or three lines to
     * its category list in mapNotification. Any exception, such as an unparsable date or a missing
     * JSON key, is caught here, so a bad record never stops the merge that called this.
     */
    private void prepareCountNotification(JSONObject record, Model model, HashMap<Integer, Integer> daysownedMap){
        try{

            if(model == Inspections.getInstance()) {
                String cleanpath            = Common.cString(Common.getJSONItem(record,"cleaning_path"));
                String feedback             = Common.cString(Common.getJSONItem(record,"feedback"));
                String inspDate             = Common.cString(Common.getJSONItem(record,"ins_date"));
                String dueDate              = Common.cString(Common.getJSONItem(record,"due"));
                String type                 = Common.cString(Common.getJSONItem(record,"type"));
                String pdfPath              = Common.cString(Common.getJSONItem(record,"pdf_path"));
                int propertyId              = Common.cint(Common.getJSONItem(record,"property_id"));
                int scheduleId              = Common.cint(Common.getJSONItem(record,"schedule_id"));
                String localCleaningSeen    = Common.cString(Common.getJSONItem(record,"cleaning_seen"));

                Property propertyRoutine    = Property.getInstance();
                int isRoutine               = propertyRoutine.loadPropertyRoutine(getContext(), propertyId);

                // A cleaning path means a cleaning list exists; it is announced until
                // cleaning_seen holds a real date.
                if ( !cleanpath.isEmpty() ) {
                    //show notification
                    if (localCleaningSeen.equals("0000-00-00 00:00:00") || localCleaningSeen.equals("")) {

                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                        SimpleDateFormat df2 = new SimpleDateFormat("dd/MM/yyyy");
                        Calendar calendar = Calendar.getInstance();
                        // ins_date must be yyyy-MM-dd; it is shown as dd/MM/yyyy.
                        calendar.setTime(df.parse(inspDate));
                        String inspectionDate = df2.format(calendar.getTime());

                        List<Spanned> notificationList = mapNotification.get("Cleaning List");
                        if ( notificationList == null ) {
                            notificationList = new ArrayList<>();
                        }
                        notificationList.add( Html.fromHtml("<b>" + propertyRoutine.getPropertyAdddress(getContext(), propertyId) + "</b>") );
                        notificationList.add( Html.fromHtml(inspectionDate) );
                        notificationList.add( Html.fromHtml(feedback.isEmpty() ? getContext().getString(R.string.Cleaning_List) : feedback) );

                        mapNotification.put("Cleaning List", notificationList);
                    }
                }else{

                    // Only routine inspections with no report yet, on a property whose routine
                    // flag is 1.
                    if ( type.toUpperCase().equals("ROUTINE") && pdfPath.equals("") && isRoutine == 1 ) {

                        Date CurrentDate = Calendar.getInstance().getTime();
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                        Date insDate = df.parse(inspDate);
                        Date futureDate = df.parse( dueDate );

                        // compareTo below 1 means now is at or before midnight of the inspection
                        // date: an inspection dated today has already passed that point and is not
                        // announced, while one dated tomorrow is.
                        if (CurrentDate.compareTo(insDate) < 1 && scheduleId>0 ){
                            List<Spanned> notificationList = mapNotification.get("Inspections");
                            if ( notificationList == null ) {
                                notificationList = new ArrayList<>();
                            }
                            notificationList.add( Html.fromHtml("<b>" + propertyRoutine.getPropertyAdddress(getContext(), propertyId) + "</b>") );
                            notificationList.add( Html.fromHtml(getContext().getString(R.string.Next_Routine_Inspection_scheduled) + " " + inspDate) );

                            mapNotification.put("Inspections", notificationList);
                        }

                    }
                }
            }else if(model == EntryNotice.getInstance()){
                String startDate            =   Common.cString(record.getString("start"));
                String endDate              =   Common.cString(record.getString("end"));
                String title                =   Common.cString(record.getString("title"));
                String contentType          =   Common.cString(record.getString("content_type"));
                int contentId               =   Common.cint(record.getString("content_id"));
                int tenantId                =   Common.cint(record.getInt("to_id"));

                Property property           =   Property.getInstance();
                int propertyId              = Common.cint(record.getInt("property_id"));

                // Only notices addressed to the current user and starting later than now are
                // queued.
                if(tenantId == Common.user_id) {

                    // check title and startDate
                    Date sDate = Utils.parseDate(startDate, "yyyy-MM-dd HH:mm:ss");
                    Date cDate = new Date();
                    if(sDate.after(cDate)) {
                        List<Spanned> notificationList = mapNotification.get("Entry Notices");
                        if (notificationList == null) {
                            notificationList = new ArrayList<>();
                        }
                        notificationList.add(Html.fromHtml("<b>" + property.getPropertyAdddress(getContext(), propertyId) + "</b>"));

                        // Unparsable dates are shown as empty text
                        String month = "";
                        String startTime = "";
                        String endTime = "";
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // A bad start date leaves the date and both times empty; a bad end date
                        // keeps the date and the start time and empties only the end time.
                        try {
                            SimpleDateFormat convertFormat = new SimpleDateFormat("dd/MM/yyyy");
                            month = convertFormat.format(dateFormat.parse(startDate));
                            try {
                                SimpleDateFormat hourFormat = new SimpleDateFormat("hh:mm a");
                                startTime = hourFormat.format(dateFormat.parse(startDate));
                                endTime = hourFormat.format(dateFormat.parse(endDate));
                            } catch (ParseException e) {
                                endTime = "";
                            }
                        } catch (ParseException e) {
                            month = "";
                        }
                        String entryDetail = month + " " + startTime + " - " + endTime;

                        // Known schedule titles, matched ignoring case, are replaced by localized
                        // strings; job notices take the job_name translation whose unique_sourceid
                        // is the content id, keeping the original title when none is stored.
                        if (contentType.equals("schedule")) {
                            if (title.toLowerCase().equals("entry inspection")) {
                                title = getContext().getString(R.string.Entry_inspection);
                            } else if (title.toLowerCase().equals("exit inspection")) {
                                title = getContext().getString(R.string.Exit_inspection);
                            } else if (title.toLowerCase().equals("routine inspection")) {
                                title = getContext().getString(R.string.Routine_inspection);
                            }
                        } else if (contentType.toLowerCase().equals("job")) {

                            String uniqueSourceId = String.valueOf(contentId);
                            Translation translation = Translation.getInstance();
                            String transWhere = "table_name='job' and field='job_name' and unique_sourceid='" + uniqueSourceId + "'";
                            String[] transColumns = {"value"};
                            Cursor cursor = getContext().getContentResolver().query(translation.CONTENT_URI(), transColumns, transWhere, null, null);
                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToFirst();

                                title = Common.cString(cursor.getString(cursor.getColumnIndexOrThrow("value")));
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                        }

                        notificationList.add(Html.fromHtml(entryDetail));

                        // An empty title adds no third line, leaving two lines for this notice.
                        if (!title.isEmpty()) {
                            notificationList.add(Html.fromHtml(title));
                        }
                        mapNotification.put("Entry Notices", notificationList);
                    }
                }
            }else if(model == Job.getInstance()){
                int propertyId              = Common.cint(record.getInt("job_property"));
                String jobStatus            = Common.cString(record.getString("job_status"));
                String jobName              = Common.cString(record.getString("job_name"));
                String reason               = Common.cString(record.getString("tenant_feedback"));

                Property property           = Property.getInstance();
                String propertyAddress      = property.getPropertyAdddress(getContext(), propertyId);

                // Any casing of info-request is queued, but only the exact lowercase form is
                // replaced by its localized text.
                if(jobStatus.toUpperCase().equals("INFO-REQUEST")){
                    List<Spanned> notificationList = mapNotification.get("Maintenance");
                    if ( notificationList == null ) {
                        notificationList = new ArrayList<>();
                    }

                    if(jobStatus.equals("info-request")) {
                        jobStatus = getContext().getString(R.string.info_request);
                    }

                    notificationList.add( Html.fromHtml("<b>" + propertyAddress + "</b>") );
                    notificationList.add( Html.fromHtml(jobName) );
                    notificationList.add( Html.fromHtml(jobStatus) );
                    mapNotification.put("Maintenance", notificationList);

                }else if((jobStatus.toUpperCase().equals("COMPLETE") ||  jobStatus.toUpperCase().equals("MANAGER-APPROVAL") ) && (reason == null || reason.isEmpty() || reason.equals("null"))){
                    List<Spanned> notificationList = mapNotification.get("Maintenance");
                    if ( notificationList == null ) {
                        notificationList = new ArrayList<>();
                    }

                    if(jobStatus.equals("complete")) {
                        jobStatus = getContext().getString(R.string.complete);
                    }else if(jobStatus.equals("manager-approval")) {
                        jobStatus = getContext().getString(R.string.manager_approval);
                    }

                    notificationList.add( Html.fromHtml("<b>" + propertyAddress + "</b>") );
                    notificationList.add( Html.fromHtml(jobName) );
                    notificationList.add( Html.fromHtml(jobStatus) );
                    mapNotification.put("Maintenance", notificationList);
                }
            }else if(model == Invoice.getInstance()){
                String detailsText  = Common.cString(record.getString("details"));
                String amountDue    = Common.cString(record.getString("amount_due"));
                String due          = Common.cString(record.getString("due"));
                int deleted         = record.getInt("deleted");
                Date dueDate        = Utils.parseDate(due, "yyyy-MM-dd HH:mm:ss");
                Date nowDate        = new Date();

                // Queued only when an amount remains, the invoice is not deleted and its due time
                // has passed; a non-numeric amount throws and skips the record.
                if(Float.valueOf(amountDue) > 0 && deleted == 0 && nowDate.after(dueDate)){

                    List<Spanned> notificationList = mapNotification.get("Invoice Due");
                    if ( notificationList == null ) {
                        notificationList = new ArrayList<>();
                    }
                    notificationList.add( Html.fromHtml(detailsText) );

                    String amountDueText = "Amount Due: $" + amountDue;
                    notificationList.add(  Html.fromHtml(amountDueText) );

                    mapNotification.put("Invoice Due", notificationList);
                }
            }else if(model == Arrears.getInstance()){

                int propertyId          = record.getInt("property_id");
                int daysOwed            = record.getInt("days_owed");

                boolean isSave = false;
                int localDaysOwed = 0;
                if(daysownedMap.containsKey(propertyId)) {
                    localDaysOwed = daysownedMap.get(propertyId);
                }else{
                    localDaysOwed = 0;
                }

                // NSW and SA tenants: notify only when both the local and the new days owed
                // are more than 14 and they differ.
                Property property = Property.getInstance();
                String state = property.getPropertyState(getContext(), propertyId);

                // Example for NSW or SA: stored 10 and new 20 stay silent because 10 is not over
                // 14, while stored 16 and new 20 notify. For any other state, any change to a
                // positive count notifies, such as 0 to 3, but a drop to 0 does not.
                if(state.toLowerCase().equals("nsw") || state.toLowerCase().equals("sa")) {
                    if(daysOwed <= 14){
                        // isSave stays false in this case, so the zeroed value never reaches the
                        // text.
                        daysOwed = 0;
                    } else if(localDaysOwed > 14 && daysOwed > 14 && localDaysOwed != daysOwed) {
                        isSave = true;
                    }
                }else{
                    if(localDaysOwed != daysOwed && daysOwed > 0) {
                        isSave = true;
                    }
                }



                if(isSave) {

                    String arrear = "";
                    // The singular day text is used only for exactly 1.
                    if (daysOwed == 1) {
                        arrear = String.valueOf(daysOwed) + " " + getContext().getString(R.string.Day) + " " + getContext().getString(R.string.arrear);
                    } else {
                        arrear = String.valueOf(daysOwed) + " " + getContext().getString(R.string.Days) + " " + getContext().getString(R.string.arrear);
                    }

                    List<Spanned> notificationList = mapNotification.get("Arrear");
                    if (notificationList == null) {
                        notificationList = new ArrayList<>();
                    }

                    notificationList.add(Html.fromHtml("<b>" + property.getPropertyAdddress(getContext(), propertyId) + "</b>"));
                    notificationList.add(Html.fromHtml(arrear));

                    mapNotification.put("Arrear", notificationList);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Merge the given JSON records into the local table of {@link Model}: existing rows are
     * updated and new rows are inserted. Some tables are cleared and refilled instead.
     *
     * @param records  JSON records
     * @param model    The model of the target table
     * @param modified Modified date sent with the request
     * @param skip     Paging offset of the request
     * @throws Exception on failure
     */
    private void updateTableData(JSONArray records, Model model, String modified, int skip) throws Exception {
        Log.i(TAG, "Update Table: " + model.CONTENT_URI());

        ContentResolver contentResolver = getContext().getContentResolver();
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
        HashMap<String, JSONObject> recordMap = new HashMap<>();

        try {
             /* Added for show notificaton while record inserting */
            HashMap<Integer, Integer> localDaysOwedList = new HashMap<>();
            if(model == Arrears.getInstance()) {
                localDaysOwedList = Arrears.getInstance().getDaysOwedMap(getContext(), Common.getUserid(getContext()));
            }


            // Replace-all tables: the batch only inserts. Ledgers are cleared on the first page
            // only, so later pages add to them; 2500 ledger rows arrive as 1000 at Skip 0 after
            // clearing, 1000 at Skip 1000 and 500 at Skip 2000. This path sends no change
            // notification and queues no inbox lines.
            if ( model == PaymentCommission.getInstance() || model == TenantLease.getInstance() || model == Ledgers.getInstance() || model == Lease.getInstance() ) {

                // Remove past records
                if ( model == PaymentCommission.getInstance() ) {
                    truncateCommission();
                } else if ( model == TenantLease.getInstance() ) {
                    truncateTenantLease();
                } else if ( model == Lease.getInstance() ) {
                    truncateLease();
                } else if ( model == Ledgers.getInstance() && skip == 0 ) {
                    truncateLedger();
                }

                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    operationList.add(
                            model.BIND(ContentProviderOperation.newInsert(model.CONTENT_URI()),  record, null)
                    );
                }
                mContentResolver.applyBatch(Model.CONTENT_AUTHORITY, operationList);


            } else {
                // Build hash table of incoming entries
                for ( int i = 0; i < records.length(); i++ ) {
                    JSONObject record = records.getJSONObject(i);
                    recordMap.put(record.getString(model.PRIMARY_KEY()), record);
                }

                // Add insertItem or updateItem batch operations according to incoming entries
                Uri updateUri = model.CONTENT_URI();
                // Reads every local row of the table, with no filter, to split incoming records
                // into updates and inserts. Local rows missing from the reply are left alone here;
                // the cleanup methods remove those.
                Cursor cursor = contentResolver.query(updateUri, model.PROJECTION(), null, null, null);

                Log.i(TAG, "Found " + cursor.getCount() + " local " + model.TABLE_NAME() + ". Computing merge solution...");

                while ( cursor.moveToNext() ) {
                    String key = cursor.getString(cursor.getColumnIndexOrThrow(model.PRIMARY_KEY()));

                    JSONObject recordMapItem = recordMap.get(key);
                    // Check update or insert
                    if ( recordMapItem != null ) {
                        recordMap.remove(key);
                        // Updates target the row URI made of the content URI plus the key, and
                        // BIND gets the cursor positioned on the existing row.
                        Uri existingUri = model.CONTENT_URI().buildUpon().appendPath(key).build();
                        Log.i(TAG, "Scheduling update: " + existingUri);
                        operationList.add(
                                model.BIND(ContentProviderOperation.newUpdate(existingUri),  recordMapItem, cursor)
                        );

                        // init number of notification
                        prepareCountNotification(recordMapItem, model, localDaysOwedList);
                    }
                }
                cursor.close();

                // Whatever is left in recordMap had no local row and is inserted.
                for (JSONObject record : recordMap.values()) {
                    Log.i(TAG, "Scheduling insert: id=" + record.getString(model.PRIMARY_KEY()));
                    operationList.add(
                            model.BIND(ContentProviderOperation.newInsert(model.CONTENT_URI()),  record, null)
                    );

                    prepareCountNotification(record, model, localDaysOwedList);
                }

                Log.i(TAG, "Merge solution ready. Applying batch update");
                // All updates and inserts go to the provider in a single applyBatch call.
                mContentResolver.applyBatch(Model.CONTENT_AUTHORITY, operationList);
                Log.d("NotifyURL:", updateUri.toString());

                // Job changes are announced on the Maintenance URI instead of the Job one.
                if (  model == Job.getInstance() ) {
                    model = Maintenance.getInstance();
                }
                mContentResolver.notifyChange(model.CONTENT_URI(), null, false); // IMPORTANT: Do not sync to network

                // After a user merge the stored language is compared with the device locale by
                // short name; a mismatch raises IS_LANGUAGE_CHANGED for the restart prompt.
                if ( model == User.getInstance() ) {
                    User user = User.getInstance();
                    String where = "id=" + Common.user_id;
                    Cursor userCursor = contentResolver.query(user.CONTENT_URI(), user.PROJECTION(), where, null, null);
                    if(userCursor.getCount() > 0){
                        userCursor.moveToFirst();
                        String localLang = user.getShortLanguageName(Common.cstring(userCursor.getString( userCursor.getColumnIndexOrThrow("language") )));
                        String currentLang = user.getShortLanguageName(getContext().getResources().getConfiguration().locale.getLanguage());
                        if(!localLang.equals(currentLang)) {
                            IS_LANGUAGE_CHANGED = true;
                        }
                    }
                    userCursor.close();
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get Tenant job update time
     * @return Time
     */
    private String getJobsModified() {

        String modified         =   "";
        Maintenance maintenance =   Maintenance.getInstance();
        ContentResolver contentResolver       =   getContext().getContentResolver();
        // Latest server_modified among sent jobs on properties whose tenant list contains
        // client.id, so local jobs that are not yet sent do not move the marker. client must
        // already be loaded, which request does during the TENANT step.
        String[] projection     =   new String[] { "MAX(jobs.server_modified) AS modified_date" };

        String selection        =   "(',' || properties.property_tenant || ',') LIKE '%,"
                                    + Common.cString(String.valueOf(client.id))
                                    + ",%' and (sent IS NOT NULL and sent!='' and sent!='null') ";

        Cursor cursor = contentResolver.query(
                            maintenance.CONTENT_URI(),
                            projection,
                            selection,
                            null,
                            null
                        );

        // An aggregate always returns one row, holding null when nothing matches; that null is
        // returned as is and fetch leaves Modified out.
        if ( cursor.getCount() > 0 ) {
            cursor.moveToFirst();
            modified =  cursor.getString( cursor.getColumnIndexOrThrow("modified_date") );
            Log.d(TAG, "Modified: " + modified);
        }

        cursor.close();

        return modified;
    }

    /**
     * Get Inspection update time
     * @return Time
     */
    private String getInspectionModified() {
        String modified = "";

        // Latest inspection modified time on this user's properties, read with raw SQL. Wrapping
        // property_tenant in commas makes the id match exact: the list 5,12 becomes ,5,12, which
        // contains ,12, while 112 becomes ,112, which does not.
        String query = " SELECT MAX(inspections.modified) as modified FROM inspections "
                + " INNER JOIN properties"
                + " ON inspections.property_id = properties.id "
                + " WHERE ((',' || properties.property_tenant || ',') LIKE '%,"
                + Common.user_id + ",%')";

        mDatabaseHelper = new TenantProvider.TenantDatabase(getContext());
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if ( cursor != null && cursor.getCount() > 0 ) {
            cursor.moveToFirst();
            modified = cursor.getString(cursor.getColumnIndexOrThrow("modified"));
            Log.d(TAG, "Ins_Date: " + modified);
        }
        cursor.close();

        return modified;
    }

    /**
     * Get EntryNotice update time
     * @return Time
     */
    private String getEntryNoticeModified() {
        String modified     = "";
        EntryNotice entryNotice = EntryNotice.getInstance();
        ContentResolver contentResolver = getContext().getContentResolver();
        String[] projection = new String[] { "MAX(modified) AS modified" };
        // Scoped to notices whose to_id is the current user.
        String selection = "to_id=" + Common.user_id;

        Cursor cursor = contentResolver.query(
                entryNotice.CONTENT_URI(),
                projection,
                selection,
                null,
                null
        );

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            modified =  Common.cString( cursor.getString( cursor.getColumnIndexOrThrow("modified") ) );
            Log.d(TAG, "EntryNotice_Max_modified: " + modified);
        }

        cursor.close();
        return modified;
    }

    /**
     * Get Arrears update time
     * @return Time
     */
    private String getArrearsModified() {
        String modified     = "";
        Arrears arrears = Arrears.getInstance();
        ContentResolver contentResolver = getContext().getContentResolver();
        String[] projection = new String[] { "MAX(modified) AS modified" };
        // Scoped to arrears whose tenant_id is the current user.
        String selection = "tenant_id=" + Common.user_id;

        Cursor cursor = contentResolver.query(
                arrears.CONTENT_URI(),
                projection,
                selection,
                null,
                null
        );

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            modified =  Common.cString( cursor.getString( cursor.getColumnIndexOrThrow("modified") ) );
            Log.d(TAG, "Arrears_Max_modified: " + modified);
        }

        cursor.close();
        return modified;
    }

    /**
     * Get Lease update time
     * @return Time
     */
    private String getLeaseModified() {
        String modified     = "";
        Lease lease = Lease.getInstance();
        ContentResolver contentResolver = getContext().getContentResolver();
        String[] projection = new String[] { "MAX(modified) AS modified" };
        // Scoped to leases whose tenant_id is the current user.
        String selection = "tenant_id=" + Common.user_id;

        Cursor cursor = contentResolver.query(
                lease.CONTENT_URI(),
                projection,
                selection,
                null,
                null
        );

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            modified =  Common.cString( cursor.getString( cursor.getColumnIndexOrThrow("modified") ) );
            Log.d(TAG, "lease_Max_modified: " + modified);
        }

        cursor.close();
        return modified;
    }

    /**
     * Get GeneralRequest update time
     * @return Time
     */
    private String getGeneralRequestModified() {
        String modified     = "";
        Requests requestObj = Requests.getInstance();
        ContentResolver contentResolver = getContext().getContentResolver();
        // Scoped to requests whose user_id is the current user, and based on server_modified
        // rather than a local column.
        String[] projection = new String[] { "MAX(server_modified) AS modified" };
        String selection = "user_id=" + Common.cString(String.valueOf(Common.user_id));

        Cursor cursor = contentResolver.query(
                requestObj.CONTENT_URI(),
                projection,
                selection,
                null,
                null
        );

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            modified =  Common.cString( cursor.getString( cursor.getColumnIndexOrThrow("modified") ) );
            Log.d(TAG, "generalRequest_Max_modified: " + modified);
        }

        cursor.close();
        return modified;
    }

    /**
     * Get Invoice update time
     * @return Time
     */
    private String getInvoiceModified() {
        String modified     = "";
        Invoice invoice = Invoice.getInstance();
        ContentResolver contentResolver = getContext().getContentResolver();
        String[] projection = new String[] { "MAX(modified) AS modified" };
        // Scoped to invoices whose tenant_id is the current user.
        String selection = "tenant_id=" + Common.user_id;

        Cursor cursor = contentResolver.query(
                invoice.CONTENT_URI(),
                projection,
                selection,
                null,
                null
        );

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            modified =  Common.cString( cursor.getString( cursor.getColumnIndexOrThrow("modified") ) );
            Log.d(TAG, "Invoice_Max_modified: " + modified);
        }

        cursor.close();
        return modified;
    }

    /**
     * Get Ledgers update time
     * @return Time
     */
    private String getLedgersModified() {
        String modified = "";

        // The marker is the newest ledger created time on this user's properties, using the same
        // comma-wrapped tenant match.
        String query = "SELECT MAX(ledgers.created) AS modified_date FROM ledgers "
                + " INNER JOIN properties"
                + " ON ledgers.property_id = properties.id "
                + " WHERE ((',' || properties.property_tenant || ',') LIKE '%,"
                + Common.user_id + ",%')";

        mDatabaseHelper = new TenantProvider.TenantDatabase(getContext());
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if(cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();

            modified = Common.cString(cursor.getString(cursor.getColumnIndexOrThrow("modified_date")));
            Log.d(TAG, "Modified: " + modified);
        }
        cursor.close();

        return modified;
    }

    /**
     * Deletes every user account row whose modified time is earlier than this sync's start stamp,
     * with no user filter; the sweep is skipped while the stamp is empty.
     */
    private void cleanupUserAccounts() {
        SQLiteDatabase db;
        mDatabaseHelper = new TenantProvider.TenantDatabase(getContext());
        db = mDatabaseHelper.getReadableDatabase();
        UserAccounts userAccounts = UserAccounts.getInstance();
        if(! userAccountsLocalModified.isEmpty()) {
            String where = " DELETE FROM " + userAccounts.TABLE_NAME()
                    + " WHERE (DATETIME(modified)<'" + userAccountsLocalModified + "') ";
            db.execSQL(where);
        }
    }

    /**
     * Empties the commission table right before updateTableData inserts the new list.
     */
    private void truncateCommission() {
        SQLiteDatabase db;
        mDatabaseHelper = new TenantProvider.TenantDatabase(getContext());
        db = mDatabaseHelper.getReadableDatabase();
        PaymentCommission paymentCommission = PaymentCommission.getInstance();

        // Allowed all records to be deleted in Payment Commission
        String where = " DELETE FROM " + paymentCommission.TABLE_NAME();

        db.execSQL(where);

    }

    /**
     * Empties the ledger table; updateTableData calls it only for the first page.
     */
    private void truncateLedger() {
        SQLiteDatabase db;
        mDatabaseHelper = new TenantProvider.TenantDatabase(getContext());
        db = mDatabaseHelper.getReadableDatabase();
        Ledgers ledgers = Ledgers.getInstance();
        String where = " DELETE FROM " + ledgers.TABLE_NAME();
        db.execSQL(where);
    }

    /**
     * Empties the tenant lease table right before updateTableData inserts the new list.
     */
    private void truncateTenantLease() {
        SQLiteDatabase db;
        mDatabaseHelper = new TenantProvider.TenantDatabase(getContext());
        db = mDatabaseHelper.getReadableDatabase();
        TenantLease tenantLease = TenantLease.getInstance();
        String where = " DELETE FROM " + tenantLease.TABLE_NAME();
        db.execSQL(where);
    }

    /**
     * Empties the lease table right before updateTableData inserts the new list.
     */
    private void truncateLease() {
        SQLiteDatabase db;
        mDatabaseHelper = new TenantProvider.TenantDatabase(getContext());
        db = mDatabaseHelper.getReadableDatabase();
        Lease lease = Lease.getInstance();
        String where = " DELETE FROM " + lease.TABLE_NAME();
        db.execSQL(where);

    }

    /**
     * Deletes every payment charge whose local_modified is earlier than this sync's start stamp,
     * across all users; the sweep is skipped while the stamp is empty.
     */
    private void cleanupPaymentChargesRecords() {
        SQLiteDatabase db;
        mDatabaseHelper = new TenantProvider.TenantDatabase(getContext());
        db = mDatabaseHelper.getReadableDatabase();
        PaymentCharges paymentCharges = PaymentCharges.getInstance();
        if(! paymentChargeMaxLocalModified.isEmpty()) {// Deleted when this sync did not refresh them
            String where = " DELETE FROM " + paymentCharges.TABLE_NAME() + " WHERE (DATETIME(local_modified)<'" + paymentChargeMaxLocalModified + "') ";
            db.execSQL(where);
        }
    }

    /**
     * First removes this user's properties not refreshed in this sync, then those whose expiry is
     * before the current date given by SQLite's date(). Zero, empty and null expiries never count
     * as expired. A property listing several tenants is matched by the same comma-wrapped test, so
     * it is deleted for all of them.
     */
    private void cleanupPropertyRecords() {
        SQLiteDatabase db;
        mDatabaseHelper = new TenantProvider.TenantDatabase(getContext());
        db = mDatabaseHelper.getReadableDatabase();


        if(!propertyMaxModifiedDate.isEmpty()) {// Deleted when this sync did not refresh them
            String where = " DELETE FROM properties  WHERE (',' || property_tenant || ',')"
                    + " LIKE '%," + Common.user_id + ",%' AND (DATETIME(modified)<'" + propertyMaxModifiedDate + "') ";
            db.execSQL(where);
        }
        // Delete expired properties of this tenant
        String where = " DELETE FROM properties  WHERE (',' || property_tenant || ',')"
                + " LIKE '%," + Common.user_id + ",%' AND ( property_expiry< Date() AND property_expiry!='0000-00-00 00:00:00' AND property_expiry!=''" + " AND property_expiry IS NOT NULL )";
        db.execSQL(where);
    }

    /**
     * Removes jobs, ledgers, entry notices, inspections and arrears whose property is not one of
     * this user's properties, so rows left behind by the property sweep disappear. Invoices are
     * removed only when flagged deleted=1, whatever their property.
     */
    private void cleanupRecords() {
        SQLiteDatabase db;
        mDatabaseHelper = new TenantProvider.TenantDatabase(getContext());
        db = mDatabaseHelper.getReadableDatabase();

        String where = "DELETE FROM jobs"
                + " WHERE property_id NOT IN (SELECT id FROM properties"
                + " WHERE (',' || property_tenant || ',') LIKE '%," + Common.user_id + ",%')";
        db.execSQL(where);

        where = "DELETE FROM ledgers"
                + " WHERE property_id NOT IN (SELECT id FROM properties"
                + " WHERE (',' || property_tenant || ',') LIKE '%," + Common.user_id + ",%')";
        db.execSQL(where);

        where = "DELETE FROM entrynotice"
                + " WHERE property_id NOT IN (SELECT id FROM properties"
                + " WHERE (',' || property_tenant || ',') LIKE '%," + Common.user_id + ",%')";
        db.execSQL(where);

        where = "DELETE FROM inspections"
                + " WHERE property_id NOT IN (SELECT id FROM properties"
                + " WHERE (',' || property_tenant || ',') LIKE '%," + Common.user_id + ",%')";
        db.execSQL(where);

        where = "DELETE FROM arrears"
                + " WHERE property_id NOT IN (SELECT id FROM properties"
                + " WHERE (',' || property_tenant || ',') LIKE '%," + Common.user_id + ",%')";
        db.execSQL(where);

        where = "DELETE FROM invoice"
                + " where deleted=1";
        db.execSQL(where);
    }

    /**
     * Gate consulted by _fetch before each request; it returns true for every query and modified
     * value.
     */
    public boolean checkTenantSync(String query, String modified) {
        boolean result = true;
        return result;
    }
}

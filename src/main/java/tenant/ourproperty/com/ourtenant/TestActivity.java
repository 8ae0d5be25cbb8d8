/*
 * Lets the user send one text to a comma-separated list of phone numbers through SmsManager, and
 * asks for SEND_SMS at start if it is not yet granted. Alongside this, loadProperties, loadSMS1
 * and loadSMS2 fill mapProperty, mapSMS1 and mapSMS2 from asset files. generateSQL matches an SMS
 * map's addresses against mapProperty, so the loaders must run before it. PaymentTask builds a
 * card body with Gson and posts it to a tokenize-card service, and its answer is only logged.
 */
package tenant.ourproperty.com.ourtenant;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import tenant.ourproperty.com.ourtenant.common.Common;

public class TestActivity extends AppCompatActivity {

    private TextView lblProperty;
    private TextView lblSMS1;
    private TextView lblSMS2;
    private TextView lblResult;
    private EditText txtText;
    private EditText txtMobileNumbers;
    private Button btnSend;

    /**
     * Lowercase address to Property; filled by loadProperties and read by generateSQL.
     */
    HashMap<String,Object> mapProperty = new HashMap<>();
    /**
     * SMS id to the first lowercase address segment; filled by loadSMS1 and, for mapSMS2, by
     * loadSMS2.
     */
    HashMap<Integer,String> mapSMS1 = new HashMap<>();
    HashMap<Integer,String> mapSMS2 = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_sms);

        initSMS();
    }

    private void initSMS()
    {
            txtText = (EditText)findViewById(R.id.txtText);
            txtMobileNumbers = (EditText) findViewById(R.id.txtMobileNumbers);
            btnSend = (Button)findViewById(R.id.btnSend);

        // requestPermissions returns at once and the answer arrives later in
        // onRequestPermissionsResult; the click handler below does not wait for it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS},PERMISSION_SEND_SMS);
        }

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    SmsManager smsManager = SmsManager.getDefault();
                    // Numbers are split on commas and used as typed, without trimming, so "a, b"
                    // sends to "a" and " b".
                    String[] mobileNumbers = txtMobileNumbers.getText().toString().split(",");
                    for(int i = 0 ;i<mobileNumbers.length;i++)
                    {
                        String mobileNo = mobileNumbers[i];
                        // divideMessage cuts text longer than one SMS into parts, and
                        // sendMultipartTextMessage sends them as one message; the null intents
                        // mean no sent or delivery callbacks.
                        smsManager.sendMultipartTextMessage(mobileNo, null, smsManager.divideMessage(txtText.getText().toString()), null, null);
                        Toast.makeText(getApplicationContext(), "Message Sent to:"+mobileNo,
                                Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(),ex.getMessage().toString(),
                            Toast.LENGTH_LONG).show();
                    ex.printStackTrace();
                }

            }
        });

    }

    /**
     * Request code that ties the permission request in initSMS to its answer.
     */
    private static final int PERMISSION_SEND_SMS =  1;

    /**
     * Matches the SEND_SMS request by its code; grantResults holds one entry per requested
     * permission, so index 0 is the SMS grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case PERMISSION_SEND_SMS:
            {
                if(grantResults != null && grantResults.length > 0)
                {
                    int permissionResult = grantResults[0];
                }
            }
            break;
        }
    }

    /**
     * One row of property.txt: id, lowercase address, agent id and expiry; the default expiry
     * stays when a line has only three fields.
     */
    private class Property
    {
        int id = 0;
        String property_address1 = "";
        int property_agent = 0;
        String property_expiry = "0000-00-00 00:00:00";
    }

    /**
     * Builds SQL for one SMS map against mapProperty, appends it to files and returns a text
     * summary. Each id whose address is a key in mapProperty adds an UPDATE that copies the
     * property's id and agent into that log row, and the id is also added to the list for a
     * SELECT. Other addresses are counted and listed as not found. Example: {5: "34 sample road"}
     * after loadProperties gives count 1 and "update ... set content_id = 466904, agent_id=74651
     * where id=5;".
     */
    private String generateSQL(String text,HashMap<Integer,String>  mapSMS)
    {
        int count = 0;
        int countNot = 0;
        String notFound = "\n";
        String selectSql = "";
        String execSql = "";
        for (Map.Entry<Integer,String> mapEntry  : mapSMS.entrySet()) {
            Integer id = Common.cint(mapEntry.getKey());
            String address = Common.cstring(mapEntry.getValue());
            // Matching is exact string equality, which works because both maps hold lowercased
            // addresses.
            if(mapProperty.containsKey(address))
            {
                Property p = new Property();
                p = (Property)mapProperty.get(address);
                count ++;

                if(selectSql.isEmpty())
                {
                    selectSql = String.valueOf(id);
                }
                else
                {
                    selectSql = selectSql +","+String.valueOf(id);
                }

                execSql =  execSql +"update jos_jentla_sms_log set content_id = "+p.id +", agent_id="+p.property_agent +" where id="+id+";\n";

            }
            else
            {
                countNot ++;
                notFound =notFound +"\t"+address+"\n";
            }
        }

        String log = "\n\nType:"+text
                + "\n\t Available:"+count
                +"\n\t NotAvailable:"+countNot
                + "\n\t Unavailable Properties:\n "
                + " \t------------------------"+notFound ;


        // File errors are swallowed, so the returned summary does not show whether the files were
        // written.
        try{
            String sql = execSql;

            String myPath = Common.FILES_PATH+"sms_sql_update.txt";
            // The true flag opens the file in append mode, so repeated runs add to it instead of
            // replacing it.
            FileOutputStream myOutWriter = new FileOutputStream(myPath,true);
            myOutWriter.write(sql.getBytes());
            myOutWriter.close();

            // The same ids go into one SELECT so the updated rows can be checked.
            sql = "select id,content_id,agent_id from jos_jentla_sms_log where id in ("+selectSql +");\n";

            myPath = Common.FILES_PATH+"sms_sql_select.txt";

            myOutWriter = new FileOutputStream(myPath,true);

            myOutWriter.write(sql.getBytes());
            myOutWriter.close();
        }catch (Exception e)
        {

        }

        return log;

    }

    /**
     * Fills mapProperty from the property.txt asset after seeding three fixed entries. The first
     * line is skipped as a header. Every other line is id;address;agent with an optional expiry as
     * a fourth field, and the lowercased address is the key. A later line with the same address
     * replaces an earlier one or a seeded entry. An exception, such as a line with fewer than
     * three fields, ends reading and keeps the entries read so far.
     */
    private void loadProperties()
    {
        try
        {
            BufferedReader myreader = new BufferedReader(
                    new InputStreamReader(getResources().getAssets().open("property.txt"), "UTF-8"));

            String mLine;
            int i = 0;

            // Clearing first makes a repeat call rebuild the map instead of merging into it.
            mapProperty.clear();

            Property dummyProperty = new Property();
            dummyProperty.id = 811268;
            dummyProperty.property_address1 = "1/2 placeholder lane";
            dummyProperty.property_agent = 74651;

            mapProperty.put(dummyProperty.property_address1,dummyProperty);

            dummyProperty = new Property();
            dummyProperty.id = 466904;
            dummyProperty.property_address1 = "34 sample road";
            dummyProperty.property_agent = 74651;
            mapProperty.put(dummyProperty.property_address1,dummyProperty);

            dummyProperty = new Property();
            dummyProperty.id = 892636;
            dummyProperty.property_address1 = "5/6 demo avenue";
            dummyProperty.property_agent = 74651;
            mapProperty.put(dummyProperty.property_address1,dummyProperty);

            while ((mLine = myreader.readLine()) != null)
            {
                i++;
                if(i > 1)
                {
                    String[] arrays = mLine.split(";");
                    Property newProperty = new Property();

                    newProperty.id = Common.cint(arrays[0]);
                    newProperty.property_address1 = Common.cString(arrays[1]).toLowerCase();
                    newProperty.property_agent = Common.cint(arrays[2]);
                    if(arrays.length >3)
                    {
                        newProperty.property_expiry = Common.cString(arrays[3]);
                    }

                    mapProperty.put(newProperty.property_address1,newProperty);
                }
            }
        }catch (Exception e)
        {

        }

        // The count includes the three seeded entries.
        lblProperty.setText("Properties count:"+mapProperty.size());
    }

    /**
     * Fills mapSMS1 from sms1.txt. The header line is skipped, and each other line is id;address;
     * only the part of the address before the first ", " is kept, trimmed, lowercased and stripped
     * of double quotes. Example: 7;"12 Main St, Town" maps 7 to "12 main st". A repeated id keeps
     * its last address, and an exception stops reading with earlier entries kept.
     */
    private void loadSMS1()
    {
        try
        {
            BufferedReader myreader = new BufferedReader(
                    new InputStreamReader(getResources().getAssets().open("sms1.txt"), "UTF-8"));

            String mLine;
            int i = 0;

            mapSMS1.clear();

            while ((mLine = myreader.readLine()) != null)
            {
                i++;
                if(i > 1)
                {
                    String[] arrays = mLine.split(";");

                    int id = Common.cint(arrays[0]);
                    String address = Common.cString(arrays[1]);

                    String[] addresses_tmp = address.split(", ");
                    String address1 = Common.cstring(addresses_tmp[0]).trim().toLowerCase().replace("\"","");//Return first address only

                    mapSMS1.put(id,address1);
                }
            }
        }catch (Exception e)
        {

        }
        lblSMS1.setText("SMS1 count:"+mapSMS1.size());
    }

    /**
     * Same parsing as loadSMS1, reading sms2.txt into mapSMS2.
     */
    private void loadSMS2()
    {
        try
        {
            BufferedReader myreader = new BufferedReader(
                    new InputStreamReader(getResources().getAssets().open("sms2.txt"), "UTF-8"));

            String mLine;
            int i = 0;

            mapSMS2.clear();
            while ((mLine = myreader.readLine()) != null)
            {
                i++;
                if(i > 1)
                {
                    String[] arrays = mLine.split(";");

                    int id = Common.cint(arrays[0]);
                    String address = Common.cString(arrays[1]);

                    String[] addresses_tmp = address.split(", ");
                    String address1 = Common.cstring(addresses_tmp[0]).trim().toLowerCase().replace("\"","");

                    mapSMS2.put(id,address1);
                }
            }
        }catch (Exception e)
        {

        }

        lblSMS2.setText("SMS2 count:"+mapSMS2.size());
    }

    /**
     * Posts a card-tokenizing request; the result only reaches the log, because the request
     * completes through listeners after doInBackground has returned true.
     */
    public class PaymentTask extends AsyncTask<Void, Void, Boolean> {
        private String errorMessage = "";
        private String response = "";

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
        }

        /**
         * The one-element array lets the anonymous listener store the response from inside a final
         * local. The array is returned as soon as getAsJSONObject returns, so it holds null unless
         * the listener has already run by then.
         */
        public JSONObject parseResponse(ANRequest request)
        {
            final JSONObject[] object = new JSONObject[1];

            try
            {
                request.getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        object[0] = response;
                    }

                    @Override
                    public void onError(ANError anError) {

                    }
                });
            }
            catch (Exception e)
            {
                Log.d("InegraPayment","Exception : " + e.getMessage());
            }

            return object[0];
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Card fields are nested under a Card key; Gson turns the map into JSON text, which
            // JSONObject parses back for the request body.
            Map<String, Object> card = new HashMap<>();
            Map<String, Object> bodyParams = new HashMap<>();

            card.put("CardNumber", "4111111111111111");
            card.put("CardholderName", "TEST CARD");
            card.put("ExpiryYear", "2028");
            card.put("ExpiryMonth", "10");
            card.put("Ccv", "123");
            bodyParams.put("Card", card);

            String body = new Gson().toJson(bodyParams);

            String id = "YOUR_BUSINESS_ID";

            try {
                // The id is placed in the URL path; listeners receive the parsed JSON reply or the
                // error.
                AndroidNetworking.post("https://sandbox.rest.paymentsapi.io/businesses/"+id+"/services/tokenize-card")
                        .addJSONObjectBody(new JSONObject(body))
                        .setPriority(Priority.HIGH)
                        .build()
                        .getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onResponse(JSONObject object) {

                                Log.v("JSONRESPONSE==", object.toString());

                            }
                            @Override
                            public void onError(ANError anError) {
                                Log.v("JSON_Error==", anError.toString());
                            }
                        });
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            // Always true: the request is asynchronous, so its outcome is not known here and is
            // only logged by the listeners.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {

        }
    }

}

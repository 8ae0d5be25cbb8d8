/*
 * Maps one payment charge row between the server's JSON, the local payment_charges table and plain
 * Java fields, all through a content provider URI supplied by Model. During sync, BIND turns each
 * JSON row into a ContentProviderOperation. PROJECTION and bind(Cursor) read a stored row back
 * into the fields. The query helpers filter charges by lease, property and the signed-in user
 * (Common.user_id). The class is a singleton reached through getInstance, so bind writes into
 * fields that every caller of that instance shares, and a later bind overwrites an earlier one.
 */
package tenant.ourproperty.com.ourtenant.models;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;

import tenant.ourproperty.com.ourtenant.common.Common;

public class PaymentCharges extends Model {
    public final static String COLUMN_NAME_ID = "id";
    public final static String COLUMN_NAME_ID_ = "id as _id";
    public final static String COLUMN_NAME_CREATED = "created";
    public final static String COLUMN_NAME_MODIFIED = "modified";
    public final static String COLUMN_NAME_LOCAL_MODIFIED = "local_modified";
    public final static String COLUMN_NAME_PAYMENT_MODE = "payment_mode";
    public final static String COLUMN_NAME_CHARGE_DATE = "charge_date";
    public final static String COLUMN_NAME_DUE_TIME = "due_time";
    public final static String COLUMN_NAME_COMPLETED_DATE = "completed_date";
    public final static String COLUMN_NAME_GATEWAY_DURATION = "gateway_duration";
    public final static String COLUMN_NAME_NO_RETRY = "no_retry";
    public final static String COLUMN_NAME_PAYMENT_TYPE = "payment_type";
    public final static String COLUMN_NAME_FROM_REF = "from_ref";
    public final static String COLUMN_NAME_TO_REF = "to_ref";
    public final static String COLUMN_NAME_PROPERTY_ID = "property_id";
    public final static String COLUMN_NAME_OWNER_ID = "owner_id";
    public final static String COLUMN_NAME_TENANT_ID = "tenant_id";
    public final static String COLUMN_NAME_DESCRIPTION = "description";
    public final static String COLUMN_NAME_INFO = "info";
    public final static String COLUMN_NAME_AMOUNT = "amount";
    public final static String COLUMN_NAME_PAIDAMOUNT = "paidamount";
    public final static String COLUMN_NAME_CHANGEAMOUNT = "changeamount";
    public final static String COLUMN_NAME_GST = "gst";
    public final static String COLUMN_NAME_STATUS = "status";
    public final static String COLUMN_NAME_GATEWAY_REFERENCE = "gateway_reference";
    public final static String COLUMN_NAME_LEASE_ID = "leaseid";
    public final static String COLUMN_NAME_REF = "ref";
    public final static String COLUMN_NAME_REQ_FROM = "req_from";
    public final static String COLUMN_NAME_DISHONOUR_AMOUNT = "dishonour_amount";
    public final static String COLUMN_NAME_LOCAL_NOTIFICATION_DATE = "local_notification_date";
    public final static String COLUMN_NAME_ACC_REF = "acc_ref" ;
    public final static String  COLUMN_NAME_BANKCOMMISSION= "bankcommission";
    public final static String  COLUMN_NAME_ADDITIONAL_AMOUNT= "additional_amount";
    public final static String COLUMN_NAME_SKIP_PROCESSING = "skip_processing";
    public final static String COLUMN_NAME_RECALCULATE = "recalculate";



    /**
     * Until bind copies a row in, these fields keep their defaults: zero, an empty string, or the
     * all-zero date text.
     */
    public int id = 0;
    public String created = "0000-00-00 00:00:00";
    public String modified = "0000-00-00 00:00:00";
    public String local_modified = "0000-00-00 00:00:00";
    public String payment_mode = "";
    public String charge_date = "0000-00-00 00:00:00";
    public String due_time = "0000-00-00 00:00:00";
    public String completed_date = "0000-00-00 00:00:00";
    public int gateway_duration = 0;
    public int no_retry = 0;
    public String payment_type = "";
    public int from_ref = 0;
    public int to_ref = 0;
    public int property_id = 0;
    public int owner_id = 0;
    public int tenant_id = 0;
    public String description = "";
    public String info = "";
    public double amount = 0;
    public double paidamount = 0;
    public double changeamount = 0 ;
    public double gst = 0;
    public int status = 0;
    public String gateway_reference = "";
    public int leaseid = 0;
    public String ref = "";
    public String req_from = "";
    public double dishonour_amount = 0;
    public String local_notification_date = "";
    public String acc_ref = "";
    public double bankcommission = 0 ;
    public double additional_amount = 0;
    public int skip_processing = 0;


    /**
     * Copies one server JSON object into the builder's column values; the cursor argument is not
     * read here. Only id is read with row.getLong, so a row without a numeric id throws a
     * JSONException and fails the whole call. Every other column goes through Common.getJSONItem.
     * local_modified comes from the device clock rather than the row, so it records when this copy
     * was written. local_notification_date is not set here, so a synced row does not write that
     * column; updateLocal_notificationdate sets it. skip_processing is passed through Common.cint
     * before it is stored.
     */
    public ContentProviderOperation BIND(ContentProviderOperation.Builder builder, JSONObject row, Cursor cursor) throws Exception {
        return builder
                .withValue(COLUMN_NAME_ID, row.getLong(COLUMN_NAME_ID))
                .withValue("created",Common.getJSONItem(row,"created"))
                .withValue("modified",Common.getJSONItem(row,"modified"))
                .withValue("local_modified",Common.getCurrentDateTime())
                .withValue("payment_mode",Common.getJSONItem(row,"payment_mode"))
                .withValue("charge_date",Common.getJSONItem(row,"charge_date"))
                .withValue("due_time",Common.getJSONItem(row,"due_time"))
                .withValue("completed_date",Common.getJSONItem(row,"completed_date"))
                .withValue("gateway_duration",Common.getJSONItem(row,"gateway_duration"))
                .withValue("no_retry",Common.getJSONItem(row,"no_retry"))
                .withValue("payment_type",Common.getJSONItem(row,"payment_type"))
                .withValue("from_ref",Common.getJSONItem(row,"from_ref"))
                .withValue("to_ref",Common.getJSONItem(row,"to_ref"))
                .withValue("property_id",Common.getJSONItem(row,"property_id"))
                .withValue("owner_id",Common.getJSONItem(row,"owner_id"))
                .withValue("tenant_id",Common.getJSONItem(row,"tenant_id"))
                .withValue("description",Common.getJSONItem(row,"description"))
                .withValue("info",Common.getJSONItem(row,"info"))
                .withValue("amount",Common.getJSONItem(row,"amount"))
                .withValue("gst",Common.getJSONItem(row,"gst"))
                .withValue("status",Common.getJSONItem(row,"status"))
                .withValue("paidamount",Common.getJSONItem(row,"paidamount"))
                .withValue("changeamount",Common.getJSONItem(row,"changeamount"))
                .withValue("gateway_reference",Common.getJSONItem(row,"gateway_reference"))
                .withValue("leaseid",Common.getJSONItem(row,"leaseid"))
                .withValue("ref",Common.getJSONItem(row,"ref"))
                .withValue("req_from",Common.getJSONItem(row,"req_from"))
                .withValue("dishonour_amount",Common.getJSONItem(row,"dishonour_amount"))
                .withValue("acc_ref",Common.getJSONItem(row,"acc_ref"))
                .withValue("bankcommission",Common.getJSONItem(row,"bankcommission"))
                .withValue("additional_amount",Common.getJSONItem(row,"additional_amount"))
                .withValue("skip_processing",Common.cint(Common.getJSONItem(row,"skip_processing")))
                 .build();
    }

    /**
     * Lists the columns that bind(Cursor) reads, so a column added to bind must also be added here
     * or getColumnIndex will not find it. The "id as _id" alias comes first because Android cursor
     * adapters need an _id column. The plain id is still listed because bind reads it by the name
     * "id".
     */
    public String[] PROJECTION(){
        return new String[]{
                COLUMN_NAME_ID_,
                COLUMN_NAME_ID,
                COLUMN_NAME_CREATED,
                COLUMN_NAME_MODIFIED,
                COLUMN_NAME_LOCAL_MODIFIED,
                COLUMN_NAME_PAYMENT_MODE,
                COLUMN_NAME_CHARGE_DATE,
                COLUMN_NAME_DUE_TIME,
                COLUMN_NAME_COMPLETED_DATE,
                COLUMN_NAME_GATEWAY_DURATION,
                COLUMN_NAME_NO_RETRY,
                COLUMN_NAME_PAYMENT_TYPE,
                COLUMN_NAME_FROM_REF,
                COLUMN_NAME_TO_REF,
                COLUMN_NAME_PROPERTY_ID,
                COLUMN_NAME_OWNER_ID,
                COLUMN_NAME_TENANT_ID,
                COLUMN_NAME_DESCRIPTION,
                COLUMN_NAME_INFO,
                COLUMN_NAME_AMOUNT,
                COLUMN_NAME_PAIDAMOUNT,
                COLUMN_NAME_CHANGEAMOUNT,
                COLUMN_NAME_GST,
                COLUMN_NAME_STATUS,
                COLUMN_NAME_GATEWAY_REFERENCE,
                COLUMN_NAME_LEASE_ID,
                COLUMN_NAME_REF,
                COLUMN_NAME_REQ_FROM,
                COLUMN_NAME_DISHONOUR_AMOUNT,
                COLUMN_NAME_LOCAL_NOTIFICATION_DATE,
                COLUMN_NAME_ACC_REF,
                COLUMN_NAME_BANKCOMMISSION,
                COLUMN_NAME_ADDITIONAL_AMOUNT,
                COLUMN_NAME_SKIP_PROCESSING

        };
    }

    /**
     * Reads only the first row of the cursor and moves it there first, so the cursor's earlier
     * position does not matter. If the cursor is null or has no rows, every field keeps its
     * previous value, and the method returns true in that case as well. Each value goes through
     * Common.cstring, cint or cdouble according to the field's type. The cursor is left open for
     * the caller to close.
     */
    public boolean bind(Cursor cursor) {
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            this.id = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_ID));
            this.created = Common.cstring(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_CREATED)));
            this.modified = Common.cstring(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_MODIFIED)));
            this.local_modified = Common.cstring(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LOCAL_MODIFIED)));
            this.payment_mode = Common.cstring(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_PAYMENT_MODE)));
            this.charge_date = Common.cstring(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_CHARGE_DATE)));
            this.due_time = Common.cstring(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_DUE_TIME)));
            this.completed_date = Common.cstring(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_COMPLETED_DATE)));
            this.gateway_duration = Common.cint(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_GATEWAY_DURATION)));
            this.no_retry = Common.cint(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_NO_RETRY)));
            this.payment_type = Common.cstring(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_PAYMENT_TYPE)));
            this.from_ref = Common.cint(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_FROM_REF)));
            this.to_ref = Common.cint(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_TO_REF)));
            this.property_id = Common.cint(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_PROPERTY_ID)));
            this.owner_id = Common.cint(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_OWNER_ID)));
            this.tenant_id = Common.cint(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_TENANT_ID)));
            this.description = Common.cstring(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_DESCRIPTION)));
            this.info = Common.cstring(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_INFO)));
            this.amount = Common.cdouble(cursor.getDouble(cursor.getColumnIndex(COLUMN_NAME_AMOUNT)));
            this.paidamount = Common.cdouble(cursor.getDouble(cursor.getColumnIndex(COLUMN_NAME_PAIDAMOUNT)));
            this.changeamount = Common.cdouble(cursor.getDouble(cursor.getColumnIndex(COLUMN_NAME_CHANGEAMOUNT)));
            this.gst = Common.cdouble(cursor.getDouble(cursor.getColumnIndex(COLUMN_NAME_GST)));
            this.status = Common.cint(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_STATUS)));
            this.gateway_reference = Common.cstring(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_GATEWAY_REFERENCE)));
            this.leaseid = Common.cint(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_LEASE_ID)));
            this.ref = Common.cstring(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_REF)));
            this.req_from = Common.cstring(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_REQ_FROM)));
            this.dishonour_amount = Common.cdouble(cursor.getDouble(cursor.getColumnIndex(COLUMN_NAME_DISHONOUR_AMOUNT)));
            this.local_notification_date = Common.cstring(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LOCAL_NOTIFICATION_DATE)));
            this.acc_ref = Common.cstring(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ACC_REF)));
            this.bankcommission = Common.cdouble(cursor.getDouble(cursor.getColumnIndex(COLUMN_NAME_BANKCOMMISSION)));
            this.additional_amount = Common.cdouble(cursor.getDouble(cursor.getColumnIndex(COLUMN_NAME_ADDITIONAL_AMOUNT)));
            this.skip_processing = Common.cint(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_SKIP_PROCESSING)));
        }
        return true;
    }

    /**
     * Builds a complete SELECT statement and passes it as the selection, with "__RAW_QUERY__" in
     * the sort-order slot instead of an ordering. It returns charges for one lease and property
     * whose status is 0, 1, 4 or 6, whose from_ref is the current user, and whose payment_type is
     * 'RE' in upper or lower case. The join keeps only charges whose property has payment_map
     * above zero. For example, leaseid 12 and property_id 7 give "pc.leaseid=12 and
     * pc.property_id=7". The caller owns the returned cursor and must close it.
     */
    public Cursor getPaymentChargeDetails(Context context, long leaseid,long property_id)
    {
        ContentResolver cr = context.getContentResolver();
        String whereClause  = "select pc.* from payment_charges as pc " +
                " inner join properties p on p.id=pc.property_id " +
                "  where p.payment_map > 0 and pc.leaseid="+leaseid+" and pc.property_id="+property_id+" " +
                " and pc.status in (0,1,4,6) and " +
                "pc.from_ref="+Common.user_id+"" +
                " and ( pc.payment_type='RE' OR pc.payment_type='re' )" ;

        // The projection is null because the statement itself chooses pc.* as its columns.
        return cr.query(CONTENT_URI(), null, whereClause,null,"__RAW_QUERY__");
    }

    /**
     * Created eagerly when the class loads; the private constructor keeps getInstance as the only
     * way to reach an instance.
     */
    private static final PaymentCharges ourInstance = new PaymentCharges();

    public static PaymentCharges getInstance() {
        return ourInstance;
    }

    private PaymentCharges() {
    }

    @Override
    public String PRIMARY_KEY() {
        return COLUMN_NAME_ID;
    }

    @Override
    public String DIR_NAME() {
        return "payment_charges";
    }

    @Override
    public String TABLE_NAME() {
        return "payment_charges";
    }

    @Override
    public String ITEM_NAME() {
        return "payment_charges";
    }
    /**
     * Counts the current user's charges with status 0, 1, 4 or 6 and payment_type RE (either case)
     * on any property other than _property_id. The inner join with tenant_lease means a charge is
     * counted only when its leaseid matches a lease row. For example, _property_id 7 produces "not
     * in (7)" and counts charges on every other property. It returns 0 when the provider gives no
     * cursor or the cursor has no rows.
     */
    public int getOtherPropertyPayment(Context context,long _property_id)
    {
        ContentResolver cr = context.getContentResolver();
        String whereClause  = "select count (*) from payment_charges as pc " +
                " inner join tenant_lease tl on pc.leaseid=tl.id " +
                " where pc.from_ref="+ Common.user_id+" and pc.status in (0,1,4,6) " +
                "and pc.property_id not in ("+_property_id+") " +
                " and (payment_type = 'RE' OR payment_type='re') ";
        Cursor cursor = cr.query(CONTENT_URI(), null, whereClause,null,"__RAW_QUERY__");
        if(cursor!=null)
        {
            // A COUNT(*) query normally yields one row, but the empty-cursor case is still handled
            // so the cursor is closed in both branches.
            if(cursor.getCount()>0)
            {
                cursor.moveToFirst();
                // Column 0 is the count, because the SELECT returns that single value.
                int count = cursor.getInt(0);
                cursor.close();
                return count;
            }
            else
            {
                cursor.close();
                return  0;
            }

        }else
        {
            return 0;
        }
    }

    /**
     * Returns at most five charges for the given lease and property, ordered by id from highest to
     * lowest. The LIMIT clause is carried inside the sort-order string. The result uses
     * PROJECTION, so it can be passed straight to bind(Cursor). The caller closes the cursor.
     */
    public Cursor getPaymentChargeRecord(Context context,long _lease_id,long _property_id)
    {
        ContentResolver cr = context.getContentResolver();
        String whereClause  = COLUMN_NAME_LEASE_ID+"="+_lease_id+" and "+COLUMN_NAME_PROPERTY_ID+"="+_property_id+" ";

        return cr.query(CONTENT_URI(),PROJECTION(),whereClause,null,"id desc limit 5");
    }
    /**
     * Stamps local_notification_date with the current device time on every charge row for the
     * given property, whatever its lease or status. The number of rows updated is not returned.
     */
    public void updateLocal_notificationdate(Context context, int property_id)
    {
        ContentResolver cr = context.getContentResolver();
        String whereClause = COLUMN_NAME_PROPERTY_ID+"="+property_id+" ";
        ContentValues cv = new ContentValues();
        cv.put("local_notification_date",Common.getCurrentDateTime());
        cr.update(CONTENT_URI(),cv,whereClause,null);

    }

}

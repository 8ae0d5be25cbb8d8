/*
 * Models one row of the local tenant_lease table and keeps a single shared copy of it in memory.
 * Server JSON comes in through BIND, which copies each lease attribute into a content-provider
 * operation for the caller to apply. Reads go the other way: getTenantLease or
 * getTenantLeaseRecord return a cursor over PROJECTION, and bind copies that cursor's first row
 * into the public fields. Because getInstance always returns the same object, every caller sees
 * the fields written by the most recent bind.
 */
package tenant.ourproperty.com.ourtenant.models;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;

import tenant.ourproperty.com.ourtenant.common.Common;

public class TenantLease extends Model {
    /**
     * The one shared instance. Its public fields are state shared by every caller of getInstance,
     * so a bind in one place changes what another place reads.
     */
    private static final TenantLease ourInstance = new TenantLease();

    /**
     * The public fields hold the lease row last copied in by bind. Until then they keep these
     * defaults: zero numbers, empty strings and a zero timestamp for the three audit columns.
     */
    public int id = 0;
    public String created = "0000-00-00 00:00:00";
    public String modified = "0000-00-00 00:00:00";
    /**
     * Holds the server's own modified time. BIND copies it from the JSON key modified and keeps it
     * apart from the local modified column.
     */
    public String server_modified = "0000-00-00 00:00:00";
    public int property_id = 0;
    public int tenant_id = 0;
    public String lease_firststart = "";
    public String lease_start = "";
    public String lease_end = "";
    public String lease_break = "";
    public String vacant_date = "";
    public String leasename = "";
    public String lease_terminate = "";
    public String bank_code = "";
    public int direct_debit = 0;
    public int agency_id = 0;
    public double rent = 0;
    /**
     * Filled from the amount_due column, which BIND fills from the JSON key due_amount rather than
     * amount_due.
     */
    public double amount_due = 0;
    public double rent_credit = 0;
    public double rent_reduction = 0;
    public String due_date = "";
    public String paidto_date = "";
    public String fullpaidto_date = "";
    public String period = "";
    public String last_paid = "";
    public double charge_rent = 0;
    public String charge_period = "";
    public double tenant_rent = 0;
    public String tenant_period = "";
    public String payment_type = "";
    public String requestdue_date = "";
    public String adjust = "";
    public String deferr = "";
    public String repay = "";

    public static TenantLease getInstance() {
        return ourInstance;
    }

    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private TenantLease() {

    }

    public static final String COLUMN_NAME_ID = "id";
    /**
     * Aliases id as _id, the column name Android's cursor adapters need to identify rows.
     * PROJECTION lists it first and also keeps the plain id column.
     */
    public static final String COLUMN_NAME_ID_ = "id as _id";
    public static final String COLUMN_NAME_CREATED = "created";
    public static final String COLUMN_NAME_MODIFIED = "modified";
    public static final String COLUMN_NAME_SERVER_MODIFIED = "server_modified";
    public static final String COLUMN_NAME_PROPERTY_ID = "property_id";
    public static final String COLUMN_NAME_TENANT_ID = "tenant_id";
    public static final String COLUMN_NAME_LEASE_FIRSTSTART = "lease_firststart";
    public static final String COLUMN_NAME_LEASE_START = "lease_start";
    public static final String COLUMN_NAME_LEASE_END = "lease_end";
    public static final String COLUMN_NAME_LEASE_BREAK = "lease_break";
    public static final String COLUMN_NAME_LEASE_VACANT_DATE = "vacant_date";
    public static final String COLUMN_NAME_LEASE_NAME = "leasename";
    public static final String COLUMN_NAME_LEASE_TERMINATE = "lease_terminate";
    public static final String COLUMN_NAME_LEASE_BANK_CODE = "bank_code";
    public static final String COLUMN_NAME_LEASE_DIRECT_DEBIT = "direct_debit";
    public static final String COLUMN_NAME_LEASE_AGENCY_ID = "agency_id";
    public static final String COLUMN_NAME_LEASE_TERM = "lease_term";
    public static final String COLUMN_NAME_LEASE_RENT = "rent";
    public static final String COLUMN_NAME_LEASE_AMOUNT_DUE = "amount_due";
    public static final String COLUMN_NAME_LEASE_CREDIT = "rent_credit";
    public static final String COLUMN_NAME_LEASE_RENT_REDUCTION = "rent_reduction";
    public static final String COLUMN_NAME_LEASE_DUE_DATE = "due_date";
    public static final String COLUMN_NAME_LEASE_PAIDTO_DATE = "paidto_date";
    public static final String COLUMN_NAME_LEASE_FULLPAIDTO_DATE = "fullpaidto_date";
    public static final String COLUMN_NAME_PERIOD = "period";
    public static final String COLUMN_NAME_LAST_PAID = "last_paid";
    public static final String COLUMN_NAME_LEASE_CHARGE_RENT = "charge_rent";
    public static final String COLUMN_NAME_LEASE_CHARGE_PERIOD = "charge_period";
    public static final String COLUMN_NAME_LEASE_TENANT_RENT = "tenant_rent";
    public static final String COLUMN_NAME_LEASE_TENANT_PERIOD = "tenant_period";
    public static final String COLUMN_NAME_LEASE_TENANT_PAYMENT_TYPE = "payment_type";
    public static final String COLUMN_NAME_REQUESTDUE_DATE = "requestdue_date";
    public static final String COLUMN_NAME_LEASE_ADJUST = "adjust";
    public static final String COLUMN_NAME_LEASE_DEFERR = "deferr";
    public static final String COLUMN_NAME_LEASE_REPAY = "repay";
    public static final String COLUMN_NAME_GST = "gst";
    public static final String COLUMN_NAME_LEASE_RENT_AMOUNT = "rent_amount";
    public static final String COLUMN_NAME_LEASE_RENT_PERIOD = "rent_period";
    public static final String COLUMN_NAME_MODE = "mode";
    public static final String COLUMN_NAME_STATUS = "status";


    /**
     * Fills the given builder with the lease values from one server JSON object and builds the
     * operation. Whether it inserts or updates depends on how the caller created the builder. The
     * id must be present as a number, because getLong throws JSONException when the key is missing
     * or not numeric, and that ends the whole build; every other value goes through
     * Common.getJSONItem.
     */
    @Override
    public ContentProviderOperation BIND(ContentProviderOperation.Builder builder, JSONObject jsonObject, Cursor cursor) throws Exception {
        // Two columns take their values from differently named JSON keys: server_modified from
        // modified, and amount_due from due_amount. The local modified column is not set by this
        // operation.
        return builder
                .withValue(COLUMN_NAME_ID, jsonObject.getLong(COLUMN_NAME_ID))
                .withValue(COLUMN_NAME_PROPERTY_ID, Common.getJSONItem(jsonObject, COLUMN_NAME_PROPERTY_ID))
                .withValue(COLUMN_NAME_TENANT_ID, Common.getJSONItem(jsonObject, COLUMN_NAME_TENANT_ID))
                .withValue(COLUMN_NAME_CREATED, Common.getJSONItem(jsonObject, COLUMN_NAME_CREATED))
                .withValue(COLUMN_NAME_SERVER_MODIFIED, Common.getJSONItem(jsonObject, COLUMN_NAME_MODIFIED))

                .withValue(COLUMN_NAME_LEASE_FIRSTSTART, Common.getJSONItem(jsonObject, COLUMN_NAME_LEASE_FIRSTSTART))
                .withValue(COLUMN_NAME_LEASE_START, Common.getJSONItem(jsonObject, COLUMN_NAME_LEASE_START))
                .withValue(COLUMN_NAME_LEASE_END, Common.getJSONItem(jsonObject, COLUMN_NAME_LEASE_END))
                .withValue(COLUMN_NAME_LEASE_BREAK, Common.getJSONItem(jsonObject, COLUMN_NAME_LEASE_BREAK))
                .withValue(COLUMN_NAME_LEASE_VACANT_DATE, Common.getJSONItem(jsonObject, COLUMN_NAME_LEASE_VACANT_DATE))
                .withValue(COLUMN_NAME_LEASE_NAME, Common.getJSONItem(jsonObject, COLUMN_NAME_LEASE_NAME))
                .withValue(COLUMN_NAME_LEASE_TERMINATE, Common.getJSONItem(jsonObject, COLUMN_NAME_LEASE_TERMINATE))
                .withValue(COLUMN_NAME_LEASE_BANK_CODE, Common.getJSONItem(jsonObject, COLUMN_NAME_LEASE_BANK_CODE))
                .withValue(COLUMN_NAME_LEASE_DIRECT_DEBIT, Common.getJSONItem(jsonObject, COLUMN_NAME_LEASE_DIRECT_DEBIT))
                .withValue(COLUMN_NAME_LEASE_AGENCY_ID, Common.getJSONItem(jsonObject, COLUMN_NAME_LEASE_AGENCY_ID))
                .withValue(COLUMN_NAME_LEASE_RENT, Common.getJSONItem(jsonObject, COLUMN_NAME_LEASE_RENT))
                .withValue(COLUMN_NAME_LEASE_AMOUNT_DUE, Common.getJSONItem(jsonObject, "due_amount"))
                .withValue(COLUMN_NAME_LEASE_CREDIT, Common.getJSONItem(jsonObject, COLUMN_NAME_LEASE_CREDIT))
                .withValue(COLUMN_NAME_LEASE_RENT_REDUCTION, Common.getJSONItem(jsonObject, COLUMN_NAME_LEASE_RENT_REDUCTION))
                .withValue(COLUMN_NAME_LEASE_DUE_DATE, Common.getJSONItem(jsonObject, COLUMN_NAME_LEASE_DUE_DATE))
                .withValue(COLUMN_NAME_LEASE_PAIDTO_DATE, Common.getJSONItem(jsonObject, COLUMN_NAME_LEASE_PAIDTO_DATE))
                .withValue(COLUMN_NAME_LEASE_FULLPAIDTO_DATE, Common.getJSONItem(jsonObject, COLUMN_NAME_LEASE_FULLPAIDTO_DATE))
                .withValue(COLUMN_NAME_PERIOD, Common.getJSONItem(jsonObject, COLUMN_NAME_PERIOD))
                .withValue(COLUMN_NAME_LAST_PAID, Common.getJSONItem(jsonObject, COLUMN_NAME_LAST_PAID))
                .withValue(COLUMN_NAME_LEASE_CHARGE_RENT, Common.getJSONItem(jsonObject, COLUMN_NAME_LEASE_CHARGE_RENT))
                .withValue(COLUMN_NAME_LEASE_CHARGE_PERIOD, Common.getJSONItem(jsonObject, COLUMN_NAME_LEASE_CHARGE_PERIOD))
                .withValue(COLUMN_NAME_LEASE_TENANT_RENT, Common.getJSONItem(jsonObject, COLUMN_NAME_LEASE_TENANT_RENT))
                .withValue(COLUMN_NAME_LEASE_TENANT_PERIOD, Common.getJSONItem(jsonObject, COLUMN_NAME_LEASE_TENANT_PERIOD))
                .withValue(COLUMN_NAME_LEASE_TENANT_PAYMENT_TYPE, Common.getJSONItem(jsonObject, COLUMN_NAME_LEASE_TENANT_PAYMENT_TYPE))
                .withValue(COLUMN_NAME_REQUESTDUE_DATE, Common.getJSONItem(jsonObject, COLUMN_NAME_REQUESTDUE_DATE))
                .withValue(COLUMN_NAME_LEASE_ADJUST, Common.getJSONItem(jsonObject, COLUMN_NAME_LEASE_ADJUST))
                .withValue(COLUMN_NAME_LEASE_DEFERR, Common.getJSONItem(jsonObject, COLUMN_NAME_LEASE_DEFERR))
                .withValue(COLUMN_NAME_LEASE_REPAY, Common.getJSONItem(jsonObject, COLUMN_NAME_LEASE_REPAY))

                .build();
    }


    /**
     * Local table name for this model; ITEM_NAME and DIR_NAME return the same string.
     */
    @Override
    public String TABLE_NAME() {
        return "tenant_lease";
    }

    @Override
    public String[] PROJECTION() {
        // Columns every query in this class asks for, and so the only columns bind can find. If a
        // column read by bind with getColumnIndexOrThrow is dropped from this list, that call
        // throws IllegalArgumentException.
        return new String[]{
                COLUMN_NAME_ID_,
                COLUMN_NAME_ID,
                COLUMN_NAME_PROPERTY_ID,
                COLUMN_NAME_TENANT_ID,
                COLUMN_NAME_CREATED,
                COLUMN_NAME_MODIFIED,
                COLUMN_NAME_SERVER_MODIFIED,
                COLUMN_NAME_LEASE_FIRSTSTART,
                COLUMN_NAME_LEASE_START,
                COLUMN_NAME_LEASE_END,
                COLUMN_NAME_LEASE_BREAK,
                COLUMN_NAME_LEASE_VACANT_DATE,
                COLUMN_NAME_LEASE_NAME,
                COLUMN_NAME_LEASE_TERMINATE,
                COLUMN_NAME_LEASE_BANK_CODE,
                COLUMN_NAME_LEASE_DIRECT_DEBIT,
                COLUMN_NAME_LEASE_AGENCY_ID,
                COLUMN_NAME_LEASE_RENT,
                COLUMN_NAME_LEASE_AMOUNT_DUE,
                COLUMN_NAME_LEASE_CREDIT,
                COLUMN_NAME_LEASE_RENT_REDUCTION,
                COLUMN_NAME_LEASE_DUE_DATE,
                COLUMN_NAME_LEASE_PAIDTO_DATE,
                COLUMN_NAME_LEASE_FULLPAIDTO_DATE,
                COLUMN_NAME_PERIOD,
                COLUMN_NAME_LAST_PAID,
                COLUMN_NAME_LEASE_CHARGE_RENT,
                COLUMN_NAME_LEASE_CHARGE_PERIOD,
                COLUMN_NAME_LEASE_TENANT_RENT,
                COLUMN_NAME_LEASE_TENANT_PERIOD,
                COLUMN_NAME_LEASE_TENANT_PAYMENT_TYPE,
                COLUMN_NAME_REQUESTDUE_DATE,
                COLUMN_NAME_LEASE_ADJUST,
                COLUMN_NAME_LEASE_DEFERR,
                COLUMN_NAME_LEASE_REPAY,

        };
    }


    /**
     * Name used for single-row content, the same string as the table.
     */
    @Override
    public String ITEM_NAME() {
        return "tenant_lease";
    }

    @Override
    public String DIR_NAME() {
        return "tenant_lease";
    }

    /**
     * The id column identifies a lease row and matches the id taken from the server JSON in BIND.
     */
    @Override
    public String PRIMARY_KEY() {
        return COLUMN_NAME_ID;
    }

    /**
     * Returns a cursor over the leases for one property that belong to the current user, found by
     * matching tenant_id to Common.user_id. The caller owns the returned cursor and must close it,
     * and gets null if ContentResolver.query returns null.
     */
    public Cursor getTenantLease(Context context, long property_id) {
        ContentResolver cr = context.getContentResolver();

        // For example, property 17 with Common.user_id 5 gives the condition property_id=17 and
        // tenant_id=5.
        String selection = COLUMN_NAME_PROPERTY_ID + "=" + property_id + " and " + COLUMN_NAME_TENANT_ID + "=" + Common.user_id;
        // Uses the shared instance's CONTENT_URI and PROJECTION, so the cursor carries every
        // column bind reads.
        Cursor cursor = cr.query(TenantLease.getInstance().CONTENT_URI(), TenantLease.getInstance().PROJECTION(), selection, null, null);
        return cursor;
    }

    /**
     * Copies the first row of the cursor into the shared fields and leaves the cursor open,
     * positioned on that row. With a null or empty cursor nothing changes, and the fields keep
     * their earlier values. The result is true in both cases, so a caller that needs to know
     * whether a row was read must check the cursor itself.
     */
    public boolean bind(Cursor cursor) {
        if (cursor != null && cursor.getCount() > 0) {
            // Only the first row is read; any further rows, such as several leases for one
            // property, are ignored.
            cursor.moveToFirst();

            // Ids and flags pass through Common.cint, amounts through Common.cdouble and text
            // through Common.cstring before being stored.
            this.id = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_ID));
            this.property_id = Common.cint(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_PROPERTY_ID)));
            this.tenant_id = Common.cint(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_TENANT_ID)));

            this.created = Common.cstring((cursor.getString(cursor.getColumnIndex(COLUMN_NAME_CREATED))));
            this.modified = Common.cstring((cursor.getString(cursor.getColumnIndex(COLUMN_NAME_MODIFIED))));
            this.server_modified = Common.cstring((cursor.getString(cursor.getColumnIndex(COLUMN_NAME_SERVER_MODIFIED))));

            this.lease_firststart = Common.cstring((cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LEASE_FIRSTSTART))));
            this.lease_start = Common.cstring((cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LEASE_START))));
            this.lease_end = Common.cstring((cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LEASE_END))));
            this.lease_break = Common.cstring((cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LEASE_BREAK))));
            this.vacant_date = Common.cstring((cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LEASE_VACANT_DATE))));
            this.leasename = Common.cstring((cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LEASE_NAME))));
            this.lease_terminate = Common.cstring((cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LEASE_TERMINATE))));
            this.bank_code = Common.cstring((cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LEASE_BANK_CODE))));
            this.direct_debit = Common.cint(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_LEASE_DIRECT_DEBIT)));
            this.agency_id = Common.cint(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_LEASE_AGENCY_ID)));
            this.rent = Common.cdouble(cursor.getDouble(cursor.getColumnIndex(COLUMN_NAME_LEASE_RENT)));
            this.amount_due = Common.cdouble(cursor.getDouble(cursor.getColumnIndex(COLUMN_NAME_LEASE_AMOUNT_DUE)));
            this.rent_credit = Common.cdouble(cursor.getDouble(cursor.getColumnIndex(COLUMN_NAME_LEASE_CREDIT)));
            this.rent_reduction = Common.cdouble(cursor.getDouble(cursor.getColumnIndex(COLUMN_NAME_LEASE_RENT_REDUCTION)));

            // From here most text columns use getColumnIndexOrThrow, so a cursor whose projection
            // lacks one of them fails with IllegalArgumentException.
            this.due_date = Common.cstring((cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_LEASE_DUE_DATE))));
            this.paidto_date = Common.cstring((cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_LEASE_PAIDTO_DATE))));
            this.fullpaidto_date = Common.cstring((cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_LEASE_FULLPAIDTO_DATE))));
            this.period = Common.cstring((cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_PERIOD))));
            this.last_paid = Common.cstring((cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_LAST_PAID))));
            this.charge_rent = Common.cdouble(cursor.getDouble(cursor.getColumnIndex(COLUMN_NAME_LEASE_CHARGE_RENT)));
            this.charge_period = Common.cstring((cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_LEASE_CHARGE_PERIOD))));
            this.tenant_rent = Common.cdouble(cursor.getDouble(cursor.getColumnIndex(COLUMN_NAME_LEASE_TENANT_RENT)));

            this.tenant_period = Common.cstring((cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_LEASE_TENANT_PERIOD))));
            this.payment_type = Common.cstring((cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_LEASE_TENANT_PAYMENT_TYPE))));
            this.requestdue_date = Common.cstring((cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_REQUESTDUE_DATE))));
            this.adjust = Common.cstring((cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_LEASE_ADJUST))));
            this.deferr = Common.cstring((cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_LEASE_DEFERR))));
            this.repay = Common.cstring((cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_LEASE_REPAY))));
        }
        return true;
    }


    /**
     * Returns a cursor over the newest leases recorded for a property, whatever the tenant. As
     * with getTenantLease, the caller must close it.
     */
    public Cursor getTenantLeaseRecord(Context context, long property_id) {
        ContentResolver cr = context.getContentResolver();

        String selection = COLUMN_NAME_PROPERTY_ID + "=" + property_id + " ";
        // The sort string carries a LIMIT clause, so the query returns at most two rows, highest
        // id first. With ids 4, 9 and 12 for the property, the cursor holds 12 and then 9.
        Cursor cursor = cr.query(TenantLease.getInstance().CONTENT_URI(), TenantLease.getInstance().PROJECTION(), selection, null, COLUMN_NAME_ID + " desc limit 2");
        return cursor;
    }

}

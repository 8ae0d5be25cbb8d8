/*
 * Stores commission rates read from the server, one row per payment method, payment type and
 * amount. A synced JSON row becomes a ContentProviderOperation through BIND, and queries read the
 * same five PROJECTION columns back. getPaymentCommissions finds the rows for one method and type,
 * and getList returns all rows. Callers use the single shared instance from getInstance.
 */
package tenant.ourproperty.com.ourtenant.models;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;

import tenant.ourproperty.com.ourtenant.common.Common;

public class PaymentCommission extends Model {
    public static final String COLUMN_NAME_PAYMENT_METHOD = "payment_method";
    public static final String COLUMN_NAME_AMOUNT = "amount";
    public static final String COLUMN_NAME_UNITS = "units";
    public static final String COLUMN_NAME_ADDITIONAL_AMOUNT = "additional_amount";
    public static final String COLUMN_NAME_PAYMENT_TYPE = "payment_type";

    /**
     * Each of the five columns is read with Common.getJSONItem under the same key as its column
     * name; the cursor argument is not used.
     */
    @Override
    public ContentProviderOperation BIND(ContentProviderOperation.Builder builder, JSONObject row, Cursor cursor) throws Exception {
        return builder
                .withValue(COLUMN_NAME_PAYMENT_METHOD, Common.getJSONItem(row, COLUMN_NAME_PAYMENT_METHOD))
                .withValue(COLUMN_NAME_AMOUNT, Common.getJSONItem(row, COLUMN_NAME_AMOUNT))
                .withValue(COLUMN_NAME_UNITS, Common.getJSONItem(row, COLUMN_NAME_UNITS))
                .withValue(COLUMN_NAME_ADDITIONAL_AMOUNT, Common.getJSONItem(row, COLUMN_NAME_ADDITIONAL_AMOUNT))
                .withValue(COLUMN_NAME_PAYMENT_TYPE, Common.getJSONItem(row, COLUMN_NAME_PAYMENT_TYPE))
                .build();

    }

    @Override
    public String[] PROJECTION() {
        return new String[]{
                COLUMN_NAME_PAYMENT_METHOD,
                COLUMN_NAME_AMOUNT,
                COLUMN_NAME_UNITS,
                COLUMN_NAME_ADDITIONAL_AMOUNT,
                COLUMN_NAME_PAYMENT_TYPE
        };
    }

    private static final PaymentCommission ourInstance = new PaymentCommission();

    public static PaymentCommission getInstance() {
        return ourInstance;
    }

    private PaymentCommission() {
    }

    /**
     * The payment method column serves as this model's key.
     */
    @Override
    public String PRIMARY_KEY() {
        return COLUMN_NAME_PAYMENT_METHOD;
    }

    @Override
    public String DIR_NAME() {
        return "payment_commission";
    }

    @Override
    public String TABLE_NAME() {
        return "payment_commission";
    }

    @Override
    public String ITEM_NAME() {
        return "payment_commission";
    }

    /**
     * The method is upper-cased before the comparison but paymentType is not, so method values
     * must be stored in upper case to match, while type values must match as given. A null
     * payment_method throws a NullPointerException at the toUpperCase call. The caller must close
     * the cursor.
     */
    public Cursor getPaymentCommissions(Context context, String payment_method, String paymentType) {
        ContentResolver cr = context.getContentResolver();
        String condition = COLUMN_NAME_PAYMENT_METHOD + "=" + Common.tosql(payment_method.toUpperCase()) + " AND " + COLUMN_NAME_PAYMENT_TYPE + "=" + Common.tosql(paymentType);
        Cursor cursor = cr.query(CONTENT_URI(), PROJECTION(), condition, null, null);
        return cursor;
    }

    /**
     * An empty selection returns every row, with no sort order given.
     */
    public Cursor getList(Context context) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(CONTENT_URI(), PROJECTION(), "", null, null);
        return cursor;
    }
}

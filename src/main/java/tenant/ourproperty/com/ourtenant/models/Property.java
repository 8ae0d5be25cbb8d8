/*
 * Maps a local "properties" table, reached through the app's ContentResolver, onto one shared
 * singleton whose public fields hold a single property row. BIND turns a server JSON object into
 * an insert or update operation. bind(Cursor) copies the first row of a query, such as one from
 * loadProperty, into the fields. Most other lookups query one property id and return a default
 * (empty string or zero) when no row matches. Tenant-scoped queries find the current user's id
 * inside the comma-separated property_tenant column and skip expired properties.
 * loadPropertyMantainenceDisabled decides whether maintenance is off and, through
 * getPropertyMaintenceDisabled, emails the manager.
 */
package tenant.ourproperty.com.ourtenant.models;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import tenant.ourproperty.com.ourtenant.MyApplication;
import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.common.Utils;

public class Property extends Model {

    public final static String COLUMN_NAME_PROPERTY_TENANT = "property_tenant";
    public final static String COLUMN_NAME_PROPERTY_EXPIRY = "property_expiry";
    public final static String COLUMN_NAME_PROPERTY_POSTCODE = "property_postcode";
    public final static String COLUMN_NAME_PROPERTY_STATE = "property_state";
    public final static String COLUMN_NAME_PROPERTY_SUBURB = "property_suburb";
    public final static String COLUMN_NAME_PROPERTY_ADDRESS2 = "property_address2";
    public final static String COLUMN_NAME_PROPERTY_ADDRESS1 = "property_address1";
    public static final String COLUMN_NAME_PROPERTY_PERIOD = "period";
    public static final String COLUMN_NAME_PROPERTY_RENT = "rent";
    public static final String COLUMN_NAME_MAINTENANCE_DISABLED = "maintenance_disabled";
    public final static String COLUMN_NAME_ID = "id";
    /**
     * Aliases id to _id, the column name Android's CursorAdapter classes require; PROJECTION
     * includes both, so callers can still read "id" by its own name.
     */
    public final static String COLUMN_NAME_ID_ = "id as _id";
    public final static String COLUMN_NAME_CREATED = "created";
    public final static String COLUMN_NAME_MODIFIED = "modified";
    public final static String COLUMN_NAME_PM_EMAIL = "pm_email";
    /**
     * This is an SQL expression, not a stored column: it joins address line one and suburb with a
     * comma, so "12 High St" and "Northside" become "12 High St,Northside". The result is read
     * back under the alias property_address. It only works inside a query projection, and BIND
     * never writes it.
     */
    public final static String COLUMN_NAME_PROPERTY_ADDRESS = "property_address1 || ',' ||  property_suburb as property_address";
    public static final String COLUMN_NAME_SHOW_TENANT_ROUTINES = "show_tenant_routines";
    public static final String COLUMN_NAME_PAYMENT_MAP = "payment_map";
    public static final String COLUMN_NAME_PAYMENT_SYSTEM_PENDING = "payment_system_pending";
    /**
     * Created once, eagerly. Every caller of getInstance shares these mutable public fields, so
     * bind overwrites them for everyone.
     */
    private static final Property ourInstance = new Property();
    public int id = 0;
    /**
     * The fields hold these defaults until bind finds a row; a null or empty cursor leaves them,
     * or earlier bound values, unchanged.
     */
    public String created = "0000-00-00 00:00:00";
    public String modified = "0000-00-00 00:00:00";
    public String property_address1 = "";
    public String property_address2 = "";
    public String property_suburb = "";
    public String property_state = "";
    public String property_postcode = "";
    public String property_tenant = "";
    public String property_expiry = "";
    public String property_address = "";
    public int show_tenant_routines = 0;
    public String period = "";
    public double rent = 0;
    public int maintenance_disabled = 0;
    public String pm_email = "";
    public int payment_map = 0;
    public int payment_system_pending = 0;
    public static Property getInstance() {
        return ourInstance;
    }

    private Property() {
    }

    @Override
    public String TABLE_NAME() {
        return "properties";
    }


    @Override
    public String PRIMARY_KEY() {
        return COLUMN_NAME_ID;
    }

    @Override
    public String DIR_NAME() {
        return "properties";
    }

    @Override
    public String ITEM_NAME() {
        return "property";
    }

    @Override
    public ContentProviderOperation BIND(ContentProviderOperation.Builder builder, JSONObject data, Cursor cursor) throws Exception {
        Boolean isnew = true;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                isnew = false;
            }
        }

        if (isnew) {
            builder.withValue(COLUMN_NAME_CREATED, Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
        }

        return builder.withValue(COLUMN_NAME_ID, data.getLong("id"))
                .withValue(COLUMN_NAME_MODIFIED, Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"))
                .withValue(COLUMN_NAME_PROPERTY_ADDRESS1, Common.cstring(data.getString("property_address1")))
                .withValue(COLUMN_NAME_PROPERTY_ADDRESS2, Common.cstring(data.getString("property_address2")))
                .withValue(COLUMN_NAME_PROPERTY_SUBURB, Common.cstring(data.getString("property_suburb")))
                .withValue(COLUMN_NAME_PROPERTY_STATE, Common.cstring(data.getString("property_state")))
                .withValue(COLUMN_NAME_PROPERTY_POSTCODE, Common.cstring(data.getString("property_postcode")))
                .withValue(COLUMN_NAME_PROPERTY_TENANT, Common.cstring(data.getString("property_tenant")))
                .withValue(COLUMN_NAME_PROPERTY_EXPIRY, Common.cstring(data.getString("property_expiry")))
                .withValue(COLUMN_NAME_SHOW_TENANT_ROUTINES, data.getInt("show_tenant_routines"))
                .withValue(COLUMN_NAME_PROPERTY_PERIOD, Common.getJSONItem(data, COLUMN_NAME_PROPERTY_PERIOD))
                .withValue(COLUMN_NAME_PROPERTY_RENT, Common.getJSONItem(data, COLUMN_NAME_PROPERTY_RENT))
                .withValue(COLUMN_NAME_MAINTENANCE_DISABLED, Common.getJSONItem(data, COLUMN_NAME_MAINTENANCE_DISABLED))
                .withValue(COLUMN_NAME_PM_EMAIL, Common.getJSONItem(data, COLUMN_NAME_PM_EMAIL))
                .withValue(COLUMN_NAME_PAYMENT_MAP, Common.cint(Common.getJSONItem(data, COLUMN_NAME_PAYMENT_MAP)))
                .withValue(COLUMN_NAME_PAYMENT_SYSTEM_PENDING, Common.cint(Common.getJSONItem(data, COLUMN_NAME_PAYMENT_SYSTEM_PENDING)))
                .build();
    }


    @Override
    public String[] PROJECTION() {
        // A fresh array is built on each call. It holds both the _id alias and plain id, plus the
        // computed property_address expression, so a cursor queried with it can feed a
        // CursorAdapter and also supplies every column bind reads.
        String[] PROJECTION = new String[]{COLUMN_NAME_ID_, COLUMN_NAME_ID, COLUMN_NAME_CREATED, COLUMN_NAME_MODIFIED,
                COLUMN_NAME_PROPERTY_ADDRESS1, COLUMN_NAME_PROPERTY_ADDRESS2, COLUMN_NAME_PROPERTY_SUBURB,
                COLUMN_NAME_PROPERTY_STATE, COLUMN_NAME_PROPERTY_POSTCODE, COLUMN_NAME_PROPERTY_TENANT,
                COLUMN_NAME_PROPERTY_EXPIRY, COLUMN_NAME_PROPERTY_ADDRESS, COLUMN_NAME_SHOW_TENANT_ROUTINES,
                COLUMN_NAME_PROPERTY_PERIOD, COLUMN_NAME_PROPERTY_RENT, COLUMN_NAME_MAINTENANCE_DISABLED,
                COLUMN_NAME_PM_EMAIL, COLUMN_NAME_PAYMENT_MAP, COLUMN_NAME_PAYMENT_SYSTEM_PENDING};

        return PROJECTION;
    }

    /**
     * Copies only the first row into the fields, and does not close the cursor. The cursor must
     * carry every column named here, as one queried with PROJECTION does, because getColumnIndex
     * returns -1 for an absent column. It returns true in every case, including a null or empty
     * cursor.
     */
    public boolean bind(Cursor data) {

        if (null != data && data.getCount() > 0) {
            // Moves back to row 0 even if the caller already advanced the cursor.
            data.moveToFirst();
            this.id = data.getInt(data.getColumnIndex(COLUMN_NAME_ID));
            this.created = Common.cstring(data.getString(data.getColumnIndex(COLUMN_NAME_CREATED)));
            this.modified = Common.cstring(data.getString(data.getColumnIndex(COLUMN_NAME_MODIFIED)));
            this.property_address1 = Common.cstring(data.getString(data.getColumnIndex(COLUMN_NAME_PROPERTY_ADDRESS1)));
            this.property_address2 = Common.cstring(data.getString(data.getColumnIndex(COLUMN_NAME_PROPERTY_ADDRESS2)));
            this.property_suburb = Common.cstring(data.getString(data.getColumnIndex(COLUMN_NAME_PROPERTY_SUBURB)));
            this.property_state = Common.cstring(data.getString(data.getColumnIndex(COLUMN_NAME_PROPERTY_STATE)));
            this.property_postcode = Common.cstring(data.getString(data.getColumnIndex(COLUMN_NAME_PROPERTY_POSTCODE)));
            this.property_tenant = Common.cstring(data.getString(data.getColumnIndex(COLUMN_NAME_PROPERTY_TENANT)));
            this.property_expiry = Common.cstring(data.getString(data.getColumnIndex(COLUMN_NAME_PROPERTY_EXPIRY)));
            this.show_tenant_routines = Common.cint(data.getInt(data.getColumnIndex(COLUMN_NAME_SHOW_TENANT_ROUTINES)));
            this.period = Common.cstring(data.getString(data.getColumnIndex(COLUMN_NAME_PROPERTY_PERIOD)));
            this.rent = Common.cdouble(data.getDouble(data.getColumnIndex(COLUMN_NAME_PROPERTY_RENT)));
            this.maintenance_disabled = Common.cint(data.getInt(data.getColumnIndex(COLUMN_NAME_MAINTENANCE_DISABLED)));
            this.pm_email = Common.cstring(data.getString(data.getColumnIndex(COLUMN_NAME_PM_EMAIL)));
            this.payment_map = Common.cint(data.getInt(data.getColumnIndex(COLUMN_NAME_PAYMENT_MAP)));
            this.payment_system_pending = Common.cint(data.getInt(data.getColumnIndex(COLUMN_NAME_PAYMENT_SYSTEM_PENDING)));
        }

        return true;
    }

    /**
     * Returns the open cursor for one property id, using the full projection, so it can be passed
     * to bind. The caller owns the cursor and must close it.
     */
    public Cursor loadProperty(Context context, long id) {
        ContentResolver cr = context.getContentResolver();
        String where = COLUMN_NAME_ID + "= " + id;
        Cursor cursor = cr.query(CONTENT_URI(), PROJECTION(), where, null, null);
        return cursor;
    }

    public void loadUserProperty(Context context, Spinner spinner) {
        String user_id = Common.cstring(String.valueOf(Common.user_id));
        ContentResolver cr = context.getContentResolver();
        // Wrapping property_tenant in commas makes the LIKE match whole ids only: for user 7,
        // ",3,7,12," matches '%,7,%' but ",17," does not. A property counts as active when its
        // expiry is null, empty, the all-zero placeholder, or greater than SQLite's Date(); that
        // comparison is made as text.
        String where = " (',' || " + TABLE_NAME() + "." + COLUMN_NAME_PROPERTY_TENANT + " || ',') LIKE '%," + user_id + ",%' " +
                " AND (properties.property_expiry IS NULL OR properties.property_expiry='0000-00-00 00:00:00' OR properties.property_expiry='' OR properties.property_expiry> Date()) ";
        // The _id alias lets the adapter report each row's property id through getItemId, which
        // the selection loop below relies on.
        String[] columns = new String[]{"id as _id", COLUMN_NAME_PROPERTY_ADDRESS};
        Cursor cursor = cr.query(CONTENT_URI(), columns, where, null, null);

        // The adapter takes over the cursor and shows property_address in the platform's text1
        // view.
        SimpleCursorAdapter spinnerAdapter = new SimpleCursorAdapter(context,
                android.R.layout.simple_spinner_dropdown_item,
                cursor,
                new String[]{"property_address"},
                new int[]{android.R.id.text1}, 0);

        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(spinnerAdapter);
        // When a property id is stored, the loop finds the row whose _id equals it and selects
        // that row without animation. If no row matches, the spinner keeps its default first row.
        if (Common.getProperty(context) > 0) {
            int count = spinner.getAdapter().getCount();
            for (int i = 0; i < count; i++) {
                if (spinner.getAdapter().getItemId(i) == Common.getProperty(context)) {
                    spinner.setSelection(i, false);
                    break;
                }
            }

        }


    }

    /**
     * Returns 0 as soon as any row in the whole table, not only the user's rows, has
     * maintenance_disabled equal to 0. Otherwise it hands one id to getPropertyMaintenceDisabled:
     * the stored property from Common.getProperty when nonzero, else the id of the last row
     * scanned. Example: flags 1 and 0 return 0 with no email, while flags 1 and 1 with no stored
     * property check the second row, send the email and return 1. With no rows, the id passed
     * stays 0.
     */
    public int loadPropertyMantainenceDisabled(Context context, boolean isEmergency) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(CONTENT_URI(), PROJECTION(), null, null, null);

        long rent_property_id = 0;
        long rent_id;
        boolean mantainenceenabled = false;
        int maintenance_disabled = 0;
        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int disabled = Common.cint(cursor.getInt(cursor.getColumnIndexOrThrow(Property.COLUMN_NAME_MAINTENANCE_DISABLED)));
                rent_id = Common.getProperty(context);
                if (rent_id == 0) {
                    rent_id = Common.clong(cursor.getInt(cursor.getColumnIndexOrThrow(Property.COLUMN_NAME_ID)));
                }
                rent_property_id = rent_id;
                if (disabled == 0) {
                    mantainenceenabled = true;
                }
                cursor.moveToNext();
            }
        }

        if (!mantainenceenabled) {
            maintenance_disabled = getPropertyMaintenceDisabled(context, rent_property_id, isEmergency);

        }

        // The cursor is closed only after the delegated call, which opens its own separate cursor.
        if (cursor != null)
            cursor.close();

        return maintenance_disabled;
    }

    /**
     * Reads the maintenance flag and manager email for one id. A nonzero flag triggers
     * Common.sendEmail to pm_email, with a subject naming the property address. The subject gets
     * the Emergency prefix when isEmergency is set. A zero flag or a missing row sends nothing.
     * The flag returned here is what loadPropertyMantainenceDisabled passes back.
     */
    public int getPropertyMaintenceDisabled(Context context, long property_id, boolean isEmergency) {
        int maintenance_disabled = 0;
        ContentResolver cr = context.getContentResolver();
        String where = COLUMN_NAME_ID + "=" + property_id;
        Cursor cursor = cr.query(CONTENT_URI(), PROJECTION(), where, null, null);
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                maintenance_disabled = Common.cint(cursor.getInt(cursor.getColumnIndexOrThrow(Property.COLUMN_NAME_MAINTENANCE_DISABLED)));
                String pm_email = Common.cString(cursor.getString(cursor.getColumnIndexOrThrow(Property.COLUMN_NAME_PM_EMAIL)));
                // Runs a second query through getPropertyAdddress while this cursor is still open.
                String property_address = getPropertyAdddress(context, property_id);
                if (maintenance_disabled != 0) {
                    String subject = " Maintenance request for  " + property_address;
                    if (isEmergency) {
                        subject = " Emergency Maintenance request for  " + property_address;
                    }
                    Common.sendEmail(context, pm_email, subject);
                }

            }

            cursor.close();
        }

        return maintenance_disabled;
    }

    /**
     * Returns the stored rent period text, or an empty string when no row matches the id.
     */
    public String getPropertyPeroid(Context context, long property_id) {
        String period = "";

        String user_id = Common.cstring(String.valueOf(Common.user_id));
        ContentResolver cr = context.getContentResolver();
        String where = COLUMN_NAME_ID + "=" + property_id;
        String[] columns = new String[]{Property.COLUMN_NAME_PROPERTY_PERIOD};
        Cursor cursor = cr.query(CONTENT_URI(), columns, where, null, null);
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                period = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow(Property.COLUMN_NAME_PROPERTY_PERIOD)));
            }

            cursor.close();
        }
        return period;
    }

    /**
     * Returns rent auto-boxed from the primitive, so it is 0.0 rather than null when no row
     * matches.
     */
    public java.lang.Double getPropertyamount(Context context, long property_id) {
        double rent = 0;
        ContentResolver cr = context.getContentResolver();
        String where = COLUMN_NAME_ID + "=" + property_id;
        String[] columns = new String[]{Property.COLUMN_NAME_PROPERTY_RENT};
        Cursor cursor = cr.query(CONTENT_URI(), columns, where, null, null);
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                rent = Common.cdouble(cursor.getDouble(cursor.getColumnIndexOrThrow(Property.COLUMN_NAME_PROPERTY_RENT)));
            }

            cursor.close();
        }
        return rent;
    }

    /**
     * Selects the computed address expression and reads it by its alias, since the projection
     * entry is an expression rather than a column name. Returns an empty string when no row
     * matches.
     */
    public String getPropertyAdddress(Context context, long property_id) {
        String address = "";
        String user_id = Common.cstring(String.valueOf(Common.user_id));
        ContentResolver cr = context.getContentResolver();
        String where = COLUMN_NAME_ID + "=" + property_id;
        String[] columns = new String[]{Property.COLUMN_NAME_PROPERTY_ADDRESS};
        Cursor cursor = cr.query(CONTENT_URI(), columns, where, null, null);
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                address = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow("property_address")));
            }

            cursor.close();
        }
        return address;
    }

    /**
     * Same single-column lookup, for address line one only, taking an int id.
     */
    public String getPropertyAdddress1(Context context, int property_id) {
        String address = "";
        ContentResolver cr = context.getContentResolver();
        String where = COLUMN_NAME_ID + "=" + property_id;
        String[] columns = new String[]{Property.COLUMN_NAME_PROPERTY_ADDRESS1};
        Cursor cursor = cr.query(CONTENT_URI(), columns, where, null, null);
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                address = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow(Property.COLUMN_NAME_PROPERTY_ADDRESS1)));
            }

            cursor.close();
        }
        return address;
    }


    /**
     * Returns the state column for an int id, or an empty string when no row matches.
     */
    public String getPropertyState(Context context, int property_id) {
        String state = "";
        String user_id = Common.cstring(String.valueOf(Common.user_id));
        ContentResolver cr = context.getContentResolver();
        String where = COLUMN_NAME_ID + "=" + property_id;
        String[] columns = new String[]{Property.COLUMN_NAME_PROPERTY_STATE};
        Cursor cursor = cr.query(CONTENT_URI(), columns, where, null, null);
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                state = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow(Property.COLUMN_NAME_PROPERTY_STATE)));
            }

            cursor.close();
        }
        return state;
    }

    /**
     * Maps each active property of the current user to its show_tenant_routines value. Rows are
     * matched as in loadUserProperty, using Common.user_id. The map is empty, not null, when
     * nothing matches.
     */
    public HashMap<Integer, Integer> getPropertyRoutine(Context context) {
        String user_id = Common.cstring(String.valueOf(Common.user_id));
        ContentResolver cr = context.getContentResolver();
        String where = " (',' || " + TABLE_NAME() + "." + COLUMN_NAME_PROPERTY_TENANT + " || ',') LIKE '%," + user_id + ",%' " +
                " AND (properties.property_expiry IS NULL OR properties.property_expiry='0000-00-00 00:00:00' OR properties.property_expiry='' OR properties.property_expiry> Date()) ";
        String[] columns = new String[]{COLUMN_NAME_ID, Property.COLUMN_NAME_SHOW_TENANT_ROUTINES};
        Cursor cursor = cr.query(CONTENT_URI(), columns, where, null, null);
        HashMap<Integer, Integer> items = new HashMap<>();
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int propery_id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NAME_ID));
                    int show_tenant_routines = cursor.getInt(cursor.getColumnIndexOrThrow(Property.COLUMN_NAME_SHOW_TENANT_ROUTINES));
                    items.put(propery_id, show_tenant_routines);
                    cursor.moveToNext();
                }


            }

            cursor.close();
        }
        return items;
    }

    /**
     * Matches routine_id against the property id column and returns that row's
     * show_tenant_routines, or 0 when no row matches.
     */
    public int loadPropertyRoutine(Context context, int routine_id) {
        int show_tenant_routines = 0;
        ContentResolver cr = context.getContentResolver();
        String where = COLUMN_NAME_ID + "=" + routine_id;

        Cursor cursor = cr.query(CONTENT_URI(), PROJECTION(), where, null, null);
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                show_tenant_routines = cursor.getInt(cursor.getColumnIndexOrThrow(Property.COLUMN_NAME_SHOW_TENANT_ROUTINES));

            }
            cursor.close();
        }
        return show_tenant_routines;
    }

    /**
     * Applies the same tenant and expiry filter, but takes the user id from
     * Common.getUserid(context) instead of the static Common.user_id that the other tenant queries
     * read. Returns the matching property ids, or an empty list when none match.
     */
    public ArrayList<Integer> getTenantProperty(Context context) {
        String user_id = String.valueOf(Common.getUserid(context));
        ContentResolver cr = context.getContentResolver();
        String where = " (',' || " + TABLE_NAME() + "." + COLUMN_NAME_PROPERTY_TENANT + " || ',') LIKE '%," + user_id + ",%' " +
                " AND (properties.property_expiry IS NULL OR properties.property_expiry='0000-00-00 00:00:00' OR properties.property_expiry='' OR properties.property_expiry> Date()) ";
        String[] columns = new String[]{COLUMN_NAME_ID};
        Cursor cursor = cr.query(CONTENT_URI(), columns, where, null, null);
        ArrayList<Integer> items = new ArrayList<>();
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int propery_id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NAME_ID));
                    items.add(propery_id);
                    cursor.moveToNext();
                }


            }

            cursor.close();
        }
        return items;
    }

    /**
     * Returns the payment_map value for one property, or 0 when no row matches.
     */
    public int getPropertyPaymentMap(Context context, long property_id) {
        int payment_map = 0;
        ContentResolver cr = context.getContentResolver();
        String where = COLUMN_NAME_ID + "=" + property_id;
        String[] columns = new String[]{Property.COLUMN_NAME_PAYMENT_MAP};
        Cursor cursor = cr.query(CONTENT_URI(), columns, where, null, null);
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                payment_map = Common.cint(cursor.getInt(cursor.getColumnIndexOrThrow(Property.COLUMN_NAME_PAYMENT_MAP)));
            }

            cursor.close();
        }
        return payment_map;
    }

    /**
     * Returns the payment_system_pending value for one property, or 0 when no row matches.
     */
    public int getPropertyPaymentSystemPending(Context context, long property_id) {
        int pending = 0;
        ContentResolver cr = context.getContentResolver();
        String where = COLUMN_NAME_ID + "=" + property_id;
        String[] columns = new String[]{Property.COLUMN_NAME_PAYMENT_SYSTEM_PENDING};
        Cursor cursor = cr.query(CONTENT_URI(), columns, where, null, null);
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                pending = Common.cint(cursor.getInt(cursor.getColumnIndexOrThrow(Property.COLUMN_NAME_PAYMENT_SYSTEM_PENDING)));
            }

            cursor.close();
        }
        return pending;
    }

    /**
     * Counts the current user's active properties whose payment_map is positive, using the
     * cursor's row count. It reaches the resolver through MyApplication.context, so it needs no
     * Context argument. Returns 0 when the query yields null.
     */
    public int getUserPropertyPaymentMapCount() {
        int property_count = 0;
        String user_id = Common.cstring(String.valueOf(Common.user_id));
        ContentResolver cr =  MyApplication.context.getContentResolver();
        String where = " (',' || " + TABLE_NAME() + "." + COLUMN_NAME_PROPERTY_TENANT + " || ',') LIKE '%," + user_id + ",%' " +
                " AND (properties.property_expiry IS NULL OR properties.property_expiry='0000-00-00 00:00:00' OR properties.property_expiry='' OR properties.property_expiry> Date()) " +
                "and (payment_map > 0)";
        String[] columns = new String[]{COLUMN_NAME_ID};

        Cursor cursor = cr.query(CONTENT_URI(), columns, where, null, null);
        if(null !=cursor){
            property_count = cursor.getCount();
            cursor.close();
        }
        return property_count;
    }
}

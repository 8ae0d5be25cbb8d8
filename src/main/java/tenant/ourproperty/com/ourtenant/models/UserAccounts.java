/*
 * Stores a user's saved payment accounts and answers the lookups the payment screens need. The two
 * default-account lookups share getDefaultAccountValue, which filters on user, type, state=1 and
 * selected='y' and reads one column. getUserAccountTypes and getDefaultUserCount count active
 * rows, while getUserAccountDetailsUserID hands back every row, active or not. BIND writes a
 * server record and stamps modified, which the sync uses to find rows to drop.
 */
package tenant.ourproperty.com.ourtenant.models;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;

import org.json.JSONObject;

import tenant.ourproperty.com.ourtenant.common.Common;

/**
 * Maps the "user_accounts" table: the saved cards (acc_type "C") and bank accounts (acc_type "B")
 * of a user. state=1 marks an active row and selected='y' the default one.
 */
public class UserAccounts extends Model {
    /**
     * The key is the server's id, stored as given; PROJECTION has no _id alias.
     */
    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_USER_ID = "user_id";
    public static final String COLUMN_NAME_ACC_TYPE = "acc_type";
    /**
     * Only rows with state 1 are seen by the lookup methods below, except
     * getUserAccountDetailsUserID.
     */
    public static final String COLUMN_NAME_STATE = "state";
    public static final String COLUMN_NAME_SIGNED = "signed";
    public static final String COLUMN_NAME_CARD_NAME = "card_name";
    public static final String COLUMN_NAME_CARD_NUM = "card_num";
    public static final String COLUMN_NAME_EXP_MONTH = "exp_month";
    public static final String COLUMN_NAME_EXP_YEAR = "exp_year";
    public static final String COLUMN_NAME_CC_REF = "cc_ref";
    public static final String COLUMN_NAME_CC_ERROR = "cc_error";
    /**
     * The queries compare with the literal 'y', so any other value, including 'Y', counts as not
     * default.
     */
    public static final String COLUMN_NAME_SELECTED = "selected";
    public static final String COLUMN_NAME_ACC_NAME = "acc_name";
    public static final String COLUMN_NAME_ACC_NO = "acc_no";
    public static final String COLUMN_NAME_ACC_BSB = "acc_bsb";
    public static final String COLUMN_NAME_MODIFIED = "modified";

    private static final UserAccounts ourInstance = new UserAccounts();

    public static UserAccounts getInstance() {
        return ourInstance;
    }

    private UserAccounts() {
    }

    @Override
    public String PRIMARY_KEY() {
        return COLUMN_NAME_ID;
    }

    @Override
    public String[] PROJECTION() {
        return new String[]{
                COLUMN_NAME_ID,
                COLUMN_NAME_USER_ID,
                COLUMN_NAME_ACC_TYPE,
                COLUMN_NAME_STATE,
                COLUMN_NAME_SIGNED,
                COLUMN_NAME_CARD_NAME,
                COLUMN_NAME_CARD_NUM,
                COLUMN_NAME_EXP_MONTH,
                COLUMN_NAME_EXP_YEAR,
                COLUMN_NAME_CC_REF,
                COLUMN_NAME_CC_ERROR,
                COLUMN_NAME_SELECTED,
                COLUMN_NAME_ACC_NAME,
                COLUMN_NAME_ACC_NO,
                COLUMN_NAME_ACC_BSB,
                COLUMN_NAME_MODIFIED
        };
    }

    @Override
    public String TABLE_NAME() {
        return "user_accounts";
    }

    @Override
    public String DIR_NAME() {
        return "user_accounts";
    }

    @Override
    public String ITEM_NAME() {
        return "user_accounts";
    }

    /**
     * modified is stamped with the device time, not read from the record: after a sync the rows
     * the server did not send again are the ones with an older modified, and those are deleted.
     */
    @Override
    public ContentProviderOperation BIND(ContentProviderOperation.Builder builder, JSONObject item, Cursor cursor) throws Exception {
        // id is read with getLong and is required; the rest go through Common.getJSONItem.
        return builder
                .withValue(COLUMN_NAME_ID, item.getLong(COLUMN_NAME_ID))
                .withValue(COLUMN_NAME_USER_ID, Common.getJSONItem(item, COLUMN_NAME_USER_ID))
                .withValue(COLUMN_NAME_ACC_TYPE, Common.getJSONItem(item, COLUMN_NAME_ACC_TYPE))
                .withValue(COLUMN_NAME_STATE, Common.getJSONItem(item, COLUMN_NAME_STATE))
                .withValue(COLUMN_NAME_SIGNED, Common.getJSONItem(item, COLUMN_NAME_SIGNED))
                .withValue(COLUMN_NAME_CARD_NAME, Common.getJSONItem(item, COLUMN_NAME_CARD_NAME))
                .withValue(COLUMN_NAME_CARD_NUM, Common.getJSONItem(item, COLUMN_NAME_CARD_NUM))
                .withValue(COLUMN_NAME_EXP_MONTH, Common.getJSONItem(item, COLUMN_NAME_EXP_MONTH))
                .withValue(COLUMN_NAME_EXP_YEAR, Common.getJSONItem(item, COLUMN_NAME_EXP_YEAR))
                .withValue(COLUMN_NAME_CC_REF, Common.getJSONItem(item, COLUMN_NAME_CC_REF))
                .withValue(COLUMN_NAME_CC_ERROR, Common.getJSONItem(item, COLUMN_NAME_CC_ERROR))
                .withValue(COLUMN_NAME_SELECTED, Common.getJSONItem(item, COLUMN_NAME_SELECTED))
                .withValue(COLUMN_NAME_ACC_NAME, Common.getJSONItem(item, COLUMN_NAME_ACC_NAME))
                .withValue(COLUMN_NAME_ACC_NO, Common.getJSONItem(item, COLUMN_NAME_ACC_NO))
                .withValue(COLUMN_NAME_ACC_BSB, Common.getJSONItem(item, COLUMN_NAME_ACC_BSB))
                .withValue(COLUMN_NAME_MODIFIED, Common.getCurrentDateTime())
                .build();
    }

    /**
     * Reads one column of the user's active default account of this type ("C" or "B"). Returns ""
     * when there is none.
     */
    private String getDefaultAccountValue(Context context, int user_id, String acc_type, String column) {
        ContentResolver cr = context.getContentResolver();
        // state and selected are fixed literals in the text. Only user_id and acc_type are bound
        // as arguments, user_id as its decimal string.
        String selection = COLUMN_NAME_USER_ID + "=? and " + COLUMN_NAME_ACC_TYPE + "=? and "
                + COLUMN_NAME_STATE + "=1 and " + COLUMN_NAME_SELECTED + "='y'";
        // Projects just the requested column, which is why getColumnIndexOrThrow can rely on
        // finding it.
        Cursor cursor = cr.query(CONTENT_URI(), new String[]{column}, selection,
                new String[]{String.valueOf(user_id), acc_type}, null);

        String result = "";
        if (cursor != null) {
            // If several rows match, for example two defaults of one type, only the first returned
            // is read. No sort order is requested, so which one is read is not fixed.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * The card number ("C") or bank account number ("B") of the user's default account, or "".
     */
    public String getUserAccountDetails(Context context, int user_id, String acc_type) {
        // Anything other than "C", including "B" or an unknown type, reads acc_no. acc_type must
        // not be null, because equals is called on it.
        String column = acc_type.equals("C") ? COLUMN_NAME_CARD_NUM : COLUMN_NAME_ACC_NO;
        return getDefaultAccountValue(context, user_id, acc_type, column);
    }

    /**
     * The gateway reference (cc_ref) of the user's default account of this type, or "".
     */
    public String getccref(Context context, int user_id, String acc_type) {
        // Same filter as getUserAccountDetails; only the column read differs.
        return getDefaultAccountValue(context, user_id, acc_type, COLUMN_NAME_CC_REF);
    }

    /**
     * Counts the user's active accounts per acc_type. A type with no active row has no key.
     */
    public HashMap<String, Integer> getUserAccountTypes(Context context, int user_id) {
        HashMap<String, Integer> map = new HashMap<>();
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(CONTENT_URI(), new String[]{COLUMN_NAME_ACC_TYPE},
                COLUMN_NAME_USER_ID + "=? and " + COLUMN_NAME_STATE + "=1",
                new String[]{String.valueOf(user_id)}, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String acc_type = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_ACC_TYPE)));
                // Active rows of type C, C and B give {C=2, B=1}. The first row of each type finds
                // null here and stores 1.
                Integer count = map.get(acc_type);
                map.put(acc_type, count == null ? 1 : count + 1);
            }
            cursor.close();
        }
        return map;
    }

    /**
     * Number of the user's active accounts marked as default (selected='y').
     */
    public int getDefaultUserCount(Context context, int user_id) {
        ContentResolver cr = context.getContentResolver();
        // Only id is projected, since just the row count is used.
        Cursor cursor = cr.query(CONTENT_URI(), new String[]{COLUMN_NAME_ID},
                COLUMN_NAME_USER_ID + "=? and " + COLUMN_NAME_STATE + "=1 and " + COLUMN_NAME_SELECTED + "='y'",
                new String[]{String.valueOf(user_id)}, null);

        int count = 0;
        if (cursor != null) {
            // Counts matching rows across all types, so a value above 1 means more than one active
            // default exists.
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * All account rows of the user. The caller must close the cursor.
     */
    public Cursor getUserAccountDetailsUserID(Context context, int user_id) {
        ContentResolver cr = context.getContentResolver();
        // ContentResolver.query may return null. The full PROJECTION is used, so readers can look
        // up any column constant.
        return cr.query(CONTENT_URI(), PROJECTION(), COLUMN_NAME_USER_ID + "=?",
                new String[]{String.valueOf(user_id)}, null);
    }
}

/*
 * Serves the app's local SQLite data to content resolvers: a static UriMatcher turns each URI into
 * a match code, and that code picks a model from MODELS, the table or join to use, and whether the
 * last path segment adds a key condition. query, insert, update and delete all pass through match,
 * table and, for item URIs, itemSelection and itemSelectionArgs. They then notify observers, so
 * cursors registered on the URI reload. Every call gets its database from TenantDatabase, whose
 * open handle is static, so the writes of a batch land in the transaction that applyBatch opened.
 * The schema is rebuilt from CREATE_TABLES and SEED on creation and on every version change.
 */
package tenant.ourproperty.com.ourtenant.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

import tenant.ourproperty.com.ourtenant.models.Areas;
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
import tenant.ourproperty.com.ourtenant.models.Problems;
import tenant.ourproperty.com.ourtenant.models.Property;
import tenant.ourproperty.com.ourtenant.models.Recommendation;
import tenant.ourproperty.com.ourtenant.models.Requests;
import tenant.ourproperty.com.ourtenant.models.RoomTypes;
import tenant.ourproperty.com.ourtenant.models.Settings;
import tenant.ourproperty.com.ourtenant.models.Status;
import tenant.ourproperty.com.ourtenant.models.TenantLease;
import tenant.ourproperty.com.ourtenant.models.Translation;
import tenant.ourproperty.com.ourtenant.models.User;
import tenant.ourproperty.com.ourtenant.models.UserAccounts;

/**
 * Content provider of the app's SQLite database. Every model has a directory URI
 * (content://authority/DIR_NAME) and, when it has a key, an item URI (DIR_NAME/key, matched on
 * the model's PRIMARY_KEY). "maintenance" reads jobs joined with properties, and "users_dummy"
 * writes the users table without notifying observers of "users".
 * <p>
 * Projections, selections and sort orders are used as given, so they may hold expressions,
 * aliases and a LIMIT. A sort order of "__RAW_QUERY__" runs the selection itself as the whole SQL
 * statement.
 */
public class TenantProvider extends ContentProvider {

    /**
     * Compared with equals against sortOrder in query. When it matches, the URI is never matched,
     * so any URI is accepted and serves only as the notification URI of the returned cursor.
     */
    public static final String RAW_QUERY = "__RAW_QUERY__";

    /**
     * jobs joined with their property, read through the "maintenance" path.
     */
    private static final String MAINTENANCE_TABLES = "jobs INNER JOIN properties ON jobs.property_id=properties.id";

    /**
     * The models served here. Model i has the match code 2*i for its directory and 2*i+1 for an
     * item.
     */
    private static final Model[] MODELS = {
            Client.getInstance(),
            User.getInstance(),
            Property.getInstance(),
            Translation.getInstance(),
            Job.getInstance(),
            Maintenance.getInstance(),
            Ledgers.getInstance(),
            Inspections.getInstance(),
            EntryNotice.getInstance(),
            Invoice.getInstance(),
            Arrears.getInstance(),
            Lease.getInstance(),
            Requests.getInstance(),
            TenantLease.getInstance(),
            UserAccounts.getInstance(),
            PaymentCharges.getInstance(),
            PaymentCommission.getInstance(),
            Areas.getInstance(),
            Problems.getInstance(),
            Recommendation.getInstance(),
            RoomTypes.getInstance(),
            Status.getInstance(),
            Settings.getInstance()
    };

    /**
     * One past the largest model code: with 23 models, directory codes run 0..44 and item codes
     * 1..45, so this is 46. MODELS[USERS_DUMMY / 2] would be out of range, so every method that
     * indexes MODELS checks for this code first.
     */
    private static final int USERS_DUMMY = MODELS.length * 2;

    /**
     * Filled once by the static block below and only read afterwards; a URI that no pattern covers
     * gets NO_MATCH.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < MODELS.length; i++) {
            // Directory path of model i, matched exactly, with code 2*i; e.g. Job at index 4
            // answers to code 8.
            sUriMatcher.addURI(Model.CONTENT_AUTHORITY, MODELS[i].DIR_NAME(), i * 2);
            if (MODELS[i].PRIMARY_KEY() != null) {
                // Models without a PRIMARY_KEY get no item pattern, so a URI with an extra segment
                // under their directory does not match and match() throws. The * matches one
                // segment of any text, which itemSelectionArgs later binds as the key value.
                sUriMatcher.addURI(Model.CONTENT_AUTHORITY, MODELS[i].DIR_NAME() + "/*", i * 2 + 1);
            }
        }
        // Registered outside the loop, so its code does not follow the 2*i scheme and needs the
        // separate checks in getType, insert, table and notifyChange.
        sUriMatcher.addURI(Model.CONTENT_AUTHORITY, User.getInstance().DIR_NAME_DUMMY(), USERS_DUMMY);
    }

    /**
     * Set in onCreate; every method below assumes onCreate has already run.
     */
    private TenantDatabase mDatabaseHelper;

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper does not open the file here; creation or upgrade happens on the first
        // getWritableDatabase call.
        mDatabaseHelper = new TenantDatabase(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Throws IllegalArgumentException for an unknown URI rather than returning null.
        int match = match(uri);
        // Checked first because 46 / 2 lies past the end of MODELS.
        if (match == USERS_DUMMY) {
            return User.getInstance().CONTENT_TYPE_DUMMY();
        }
        Model model = MODELS[match / 2];
        // Odd codes are single rows; e.g. code 9 is one Job row and code 8 the Job directory.
        return isItem(match) ? model.CONTENT_ITEM_TYPE() : model.CONTENT_TYPE();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Returns the same shared writable handle that every other method here uses.
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor cursor;

        if (RAW_QUERY.equals(sortOrder)) {
            // Raw mode: the selection is the complete statement and selectionArgs bind its
            // placeholders; projection and uri play no part in the SQL.
            cursor = db.rawQuery(selection, selectionArgs);
        } else {
            int match = match(uri);
            // The caller's array is kept for directory URIs; item URIs get a new, longer array.
            String[] args = selectionArgs;
            if (isItem(match)) {
                // Must run before the SQL is built below, because the key condition becomes part
                // of the WHERE clause.
                selection = itemSelection(match, selection);
                args = itemSelectionArgs(uri, selectionArgs);
            }

            // The text is concatenated, not bound, so projection entries, the selection and
            // sortOrder may carry expressions, aliases or a trailing LIMIT; only the ?
            // placeholders are bound from args. For the maintenance model, table() yields the
            // jobs/properties join, so columns that exist in both tables, such as id or created,
            // need a table prefix.
            String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection))
                    + " FROM " + table(match);
            // A null or empty selection leaves out WHERE, so every row is returned.
            if (!TextUtils.isEmpty(selection)) {
                sql += " WHERE " + selection;
            }
            // e.g. a sortOrder of "created DESC LIMIT 10" yields "... ORDER BY created DESC LIMIT
            // 10".
            if (!TextUtils.isEmpty(sortOrder)) {
                sql += " ORDER BY " + sortOrder;
            }
            cursor = db.rawQuery(sql, args);
        }

        // Registers the cursor on the URI it was asked for, so a later notifyChange on that URI,
        // or on the maintenance URI after a job write, tells its observers to reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Inserts a row and returns CONTENT_URI/key, where key is the row's PRIMARY_KEY value, or the
     * row id when the model has no key or the values do not hold it. Returns null when the insert
     * fails.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Item URIs are accepted, but their key segment is not used; the row's key comes from
        // values.
        int match = match(uri);
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        // With a null nullColumnHack, empty values make the insert fail; a failure such as a
        // duplicate job_uniqueid makes SQLiteDatabase.insert return -1 rather than throw.
        long rowId = db.insert(table(match), null, values);
        if (rowId == -1) {
            // A failed insert sends no change notification.
            return null;
        }

        // users_dummy rows live in the users table, so the returned URI is built on User's
        // CONTENT_URI.
        Model model = match == USERS_DUMMY ? User.getInstance() : MODELS[match / 2];
        String key = String.valueOf(rowId);
        // e.g. a users insert whose values hold id 42 returns users/42 whatever the row id; a
        // model without a PRIMARY_KEY gets the SQLite row id, such as .../7.
        if (model.PRIMARY_KEY() != null && values.containsKey(model.PRIMARY_KEY())) {
            key = values.getAsString(model.PRIMARY_KEY());
        }

        // For users_dummy this notifies only the dummy URI, so observers of users are not told.
        notifyChange(uri, match);
        return model.CONTENT_URI().buildUpon().appendPath(key).build();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        // Item URIs narrow the caller's selection to the row named by the last segment; the key
        // argument goes after the caller's arguments to line up with the condition that is
        // appended last.
        if (isItem(match)) {
            selection = itemSelection(match, selection);
            selectionArgs = itemSelectionArgs(uri, selectionArgs);
        }

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        // A null selection updates every row of the table.
        int count = db.update(table(match), values, selection, selectionArgs);
        // Sent even when count is 0, so observers may reload although nothing changed.
        notifyChange(uri, match);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        if (isItem(match)) {
            selection = itemSelection(match, selection);
            selectionArgs = itemSelectionArgs(uri, selectionArgs);
        }

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        // A null selection removes every row of the table.
        int count = db.delete(table(match), selection, selectionArgs);
        notifyChange(uri, match);
        return count;
    }

    /**
     * Applies the whole batch in one transaction: if any operation fails, none of them is kept.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // This is the same static handle that the provider's insert, update and delete will get,
        // so their statements run inside this transaction.
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // The default implementation applies each operation by calling back into this
            // provider's insert, update, delete or query; an operation that throws skips the next
            // line.
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            // Without the success flag, endTransaction rolls back every write made since
            // beginTransaction.
            db.endTransaction();
        }
    }

    private int match(Uri uri) {
        int match = sUriMatcher.match(uri);
        // Callers never see NO_MATCH, which is -1; in Java -1 / 2 is 0, so it would otherwise
        // select the first model.
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        return match;
    }

    private boolean isItem(int match) {
        // Odd codes are the 2*i+1 item patterns from the static block.
        return match != USERS_DUMMY && match % 2 == 1;
    }

    /**
     * The tables a match code reads and writes.
     */
    private String table(int match) {
        if (match == USERS_DUMMY) {
            return User.getInstance().TABLE_NAME();
        }
        Model model = MODELS[match / 2];
        // Compared by reference with a fresh getInstance() result, so this branch relies on
        // getInstance returning the object stored in MODELS.
        if (model == Maintenance.getInstance()) {
            // Used verbatim after FROM in query.
            return MAINTENANCE_TABLES;
        }
        return model.TABLE_NAME();
    }

    /**
     * Adds "PRIMARY_KEY = ?" to the selection of an item URI.
     */
    private String itemSelection(int match, String selection) {
        // Uses the key column of model match / 2; e.g. with key id and selection "sent=?", the
        // result is "(sent=?) AND id=?".
        String keySelection = MODELS[match / 2].PRIMARY_KEY() + "=?";
        if (TextUtils.isEmpty(selection)) {
            return keySelection;
        }
        // The parentheses keep an OR in the caller's selection from escaping the key: "a=? OR b=?"
        // becomes "(a=? OR b=?) AND id=?" rather than matching every row where b matches.
        return "(" + selection + ") AND " + keySelection;
    }

    /**
     * Adds the last path segment of an item URI to the selection arguments.
     */
    private String[] itemSelectionArgs(Uri uri, String[] selectionArgs) {
        // Builds a new list, so the caller's array is left unchanged.
        ArrayList<String> args = new ArrayList<>();
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        // Appended last to pair with the key placeholder, which itemSelection also appends last;
        // e.g. args ["0"] and URI .../17 give ["0", "17"]. The segment comes back decoded and is
        // bound as text.
        args.add(uri.getLastPathSegment());
        return args.toArray(new String[0]);
    }

    /**
     * Notifies observers of the written URI, and of the maintenance list when jobs changed. The
     * change is never synced to the network from here.
     */
    private void notifyChange(Uri uri, int match) {
        ContentResolver resolver = getContext().getContentResolver();
        // Observers that registered an ancestor URI with notifyForDescendants also hear about item
        // writes.
        resolver.notifyChange(uri, null, false);
        // Maintenance cursors read jobs through the join but are registered on the maintenance
        // URI, so job writes must notify it too; writes to properties do not.
        if (match != USERS_DUMMY && MODELS[match / 2] == Job.getInstance()) {
            resolver.notifyChange(Maintenance.getInstance().CONTENT_URI(), null, false);
        }
    }

    /**
     * Opens "ourtenant.db". All instances share one open database, so the provider, the sync
     * adapter and the screens use the same connection.
     */
    public static class TenantDatabase extends SQLiteOpenHelper {
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, which wipes all
         * local rows; lowering it makes the default onDowngrade throw.
         */
        public static final int DATABASE_VERSION = 24;
        /**
         * Resolved under the context's database directory; getWritableDatabase compares that path
         * with the path of the open handle.
         */
        public static final String DATABASE_NAME = "ourtenant.db";

        /**
         * Shared by every helper instance and guarded by the class lock; it outlives the helper
         * that opened it.
         */
        private static SQLiteDatabase sDatabase;

        /**
         * Used only to resolve the database path on each getWritableDatabase call.
         */
        private final Context mContext;

        public TenantDatabase(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        /**
         * Returns the version constant from the code, not the version stored in an open file.
         */
        public int getDatabaseVersion() {
            return DATABASE_VERSION;
        }

        /**
         * Returns the shared database, opening it (and creating it on first use) when it is not
         * open yet or belongs to another data directory.
         */
        @Override
        public SQLiteDatabase getWritableDatabase() {
            // Uses the class lock because sDatabase is static and helpers on different threads may
            // race to open it.
            synchronized (TenantDatabase.class) {
                String path = mContext.getDatabasePath(DATABASE_NAME).getPath();
                // Reopens when the handle was closed elsewhere, or when this helper's context
                // resolves the database to a different path than the open handle's.
                if (sDatabase == null || !sDatabase.isOpen() || !sDatabase.getPath().equals(path)) {
                    // super opens the file through this helper and runs onCreate or onUpgrade
                    // first when needed.
                    sDatabase = super.getWritableDatabase();
                }
                return sDatabase;
            }
        }

        @Override
        public SQLiteDatabase getReadableDatabase() {
            // Reads share the writable handle, so a read never opens a second connection.
            return getWritableDatabase();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Tables are created before SEED runs, because the seed inserts need their tables.
            // SQLiteOpenHelper runs onCreate inside a transaction, so a failing statement leaves
            // no partial schema.
            for (String sql : CREATE_TABLES) {
                db.execSQL(sql);
            }
            for (String sql : SEED) {
                db.execSQL(sql);
            }
        }

        /**
         * The server holds the data, so an upgrade drops every table and starts again.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops only the names in TABLES; a table created by CREATE_TABLES but missing from
            // TABLES would survive, and onCreate would then fail because the table already exists.
            for (String table : TABLES) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
            // Reruns full creation, so only the seed rows exist afterwards.
            onCreate(db);
        }

        /**
         * The 22 tables of CREATE_TABLES, in the same order; maintenance has no entry because it
         * is a join over jobs and properties, not a table.
         */
        private static final String[] TABLES = {
                "clients", "users", "properties", "translations", "jobs", "ledgers", "inspections",
                "entrynotice", "invoice", "arrears", "lease", "requests", "tenant_lease",
                "user_accounts", "payment_charges", "payment_commission", "areas", "problems",
                "recommendation", "room_types", "status", "settings"
        };

        /**
         * "end" and "key" are quoted because both are SQL keywords. jobs and requests number their
         * rows locally with AUTOINCREMENT and also keep a unique id column of text. arrears is
         * keyed by property_id, while payment_commission and recommendation have no primary key,
         * so rows there are reached only through a selection or the row id.
         */
        private static final String[] CREATE_TABLES = {
                "CREATE TABLE clients (id INTEGER PRIMARY KEY, client_id TEXT, client_secret TEXT,"
                        + " access_token TEXT, expires_in TEXT)",
                "CREATE TABLE users (id INTEGER PRIMARY KEY, name TEXT, lastname TEXT, email TEXT,"
                        + " mobile TEXT, profile_picture TEXT, language TEXT, sent TEXT, payment_method TEXT,"
                        + " last_synced TEXT, parent_id INTEGER, warning_type TEXT, warning_content TEXT,"
                        + " warning_success TEXT)",
                "CREATE TABLE properties (id INTEGER PRIMARY KEY, created TEXT, modified TEXT,"
                        + " property_address1 TEXT, property_address2 TEXT, property_suburb TEXT,"
                        + " property_state TEXT, property_postcode TEXT, property_tenant TEXT,"
                        + " property_expiry TEXT, show_tenant_routines INTEGER, period TEXT, rent REAL,"
                        + " maintenance_disabled INTEGER, pm_email TEXT, payment_map INTEGER,"
                        + " payment_system_pending INTEGER)",
                "CREATE TABLE translations (id INTEGER PRIMARY KEY, table_name TEXT, field TEXT,"
                        + " language TEXT, sourceid INTEGER, unique_sourceid TEXT, value TEXT)",
                "CREATE TABLE jobs (id INTEGER PRIMARY KEY AUTOINCREMENT, job_uniqueid TEXT UNIQUE,"
                        + " property_id INTEGER, room_type_id INTEGER, area_id INTEGER, problem_id INTEGER,"
                        + " emergency_status INTEGER, job_name TEXT, job_description TEXT, job_dogs TEXT,"
                        + " job_status TEXT, job_access TEXT, job_access_instructions TEXT, job_images TEXT,"
                        + " created TEXT, modified TEXT, server_modified TEXT, request_date TEXT, sent TEXT,"
                        + " job_details_comment TEXT, tenant_feedback TEXT, tenant_home_time1 TEXT,"
                        + " tenant_home_time2 TEXT, created_by TEXT, temp_note TEXT)",
                "CREATE TABLE ledgers (id INTEGER PRIMARY KEY, property_id INTEGER, created TEXT,"
                        + " description TEXT, amount REAL, balance REAL)",
                "CREATE TABLE inspections (id INTEGER PRIMARY KEY, ins_date TEXT, type TEXT,"
                        + " completed TEXT, modified TEXT, property_id INTEGER, schedule_id INTEGER,"
                        + " pdf_path TEXT, cleaning_path TEXT, feedback TEXT, cleaning_seen TEXT, due TEXT)",
                "CREATE TABLE entrynotice (id INTEGER PRIMARY KEY, start TEXT, \"end\" TEXT,"
                        + " content_type TEXT, content_id INTEGER, property_id INTEGER, title TEXT,"
                        + " created TEXT, modified TEXT, to_id INTEGER, from_id INTEGER, email TEXT, sms TEXT)",
                "CREATE TABLE invoice (id INTEGER PRIMARY KEY, tenant_id INTEGER, company_id INTEGER,"
                        + " details TEXT, amount REAL, received REAL, amount_due REAL, due TEXT, created TEXT,"
                        + " modified TEXT, deleted INTEGER)",
                "CREATE TABLE arrears (property_id INTEGER PRIMARY KEY, tenant_id INTEGER,"
                        + " days_owed INTEGER, modified TEXT)",
                "CREATE TABLE lease (id INTEGER PRIMARY KEY, tenant_id INTEGER, property_id INTEGER,"
                        + " lease_start TEXT, lease_end TEXT, rent REAL, period TEXT, created TEXT,"
                        + " modified TEXT)",
                "CREATE TABLE requests (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " request_uniqueid TEXT UNIQUE, user_id INTEGER, property_id INTEGER, title TEXT,"
                        + " description TEXT, status TEXT, created TEXT, server_modified TEXT, sent TEXT)",
                "CREATE TABLE tenant_lease (id INTEGER PRIMARY KEY, property_id INTEGER,"
                        + " tenant_id INTEGER, created TEXT, modified TEXT, server_modified TEXT,"
                        + " lease_firststart TEXT, lease_start TEXT, lease_end TEXT, lease_break TEXT,"
                        + " vacant_date TEXT, leasename TEXT, lease_terminate TEXT, bank_code TEXT,"
                        + " direct_debit INTEGER, agency_id INTEGER, lease_term TEXT, rent REAL,"
                        + " amount_due REAL, rent_credit REAL, rent_reduction REAL, due_date TEXT,"
                        + " paidto_date TEXT, fullpaidto_date TEXT, period TEXT, last_paid TEXT,"
                        + " charge_rent REAL, charge_period TEXT, tenant_rent REAL, tenant_period TEXT,"
                        + " payment_type TEXT, requestdue_date TEXT, adjust TEXT, deferr TEXT, repay TEXT,"
                        + " gst REAL, rent_amount REAL, rent_period TEXT, mode TEXT, status TEXT)",
                "CREATE TABLE user_accounts (id INTEGER PRIMARY KEY, user_id INTEGER, acc_type TEXT,"
                        + " state INTEGER, signed TEXT, card_name TEXT, card_num TEXT, exp_month TEXT,"
                        + " exp_year TEXT, cc_ref TEXT, cc_error TEXT, selected TEXT, acc_name TEXT,"
                        + " acc_no TEXT, acc_bsb TEXT, modified TEXT)",
                "CREATE TABLE payment_charges (id INTEGER PRIMARY KEY, created TEXT, modified TEXT,"
                        + " local_modified TEXT, payment_mode TEXT, charge_date TEXT, due_time TEXT,"
                        + " completed_date TEXT, gateway_duration INTEGER, no_retry INTEGER,"
                        + " payment_type TEXT, from_ref INTEGER, to_ref INTEGER, property_id INTEGER,"
                        + " owner_id INTEGER, tenant_id INTEGER, description TEXT, info TEXT, amount REAL,"
                        + " paidamount REAL, changeamount REAL, gst REAL, status INTEGER,"
                        + " gateway_reference TEXT, leaseid INTEGER, ref TEXT, req_from TEXT,"
                        + " dishonour_amount REAL, local_notification_date TEXT, acc_ref TEXT,"
                        + " bankcommission REAL, additional_amount REAL, skip_processing INTEGER,"
                        + " recalculate INTEGER)",
                "CREATE TABLE payment_commission (payment_method TEXT, amount REAL, units TEXT,"
                        + " additional_amount REAL, payment_type TEXT)",
                "CREATE TABLE areas (id INTEGER PRIMARY KEY, name TEXT, room_type_id TEXT,"
                        + " name_zh TEXT, name_vi TEXT)",
                "CREATE TABLE problems (id INTEGER PRIMARY KEY, name TEXT, area_id TEXT,"
                        + " name_zh TEXT, name_vi TEXT)",
                "CREATE TABLE recommendation (area_id INTEGER, problem_id INTEGER,"
                        + " recommendation TEXT, recommendation_zh TEXT, recommendation_vi TEXT)",
                "CREATE TABLE room_types (id INTEGER PRIMARY KEY, room_name TEXT, room_name_zh TEXT,"
                        + " room_name_vi TEXT)",
                "CREATE TABLE status (\"key\" TEXT PRIMARY KEY, value TEXT, value_zh TEXT,"
                        + " value_vi TEXT)",
                "CREATE TABLE settings (name TEXT PRIMARY KEY, value TEXT)"
        };

        /**
         * Reference rows that no sync fills: room types, areas (room_type_id is a comma list of
         * room types), problems (area_id is a comma list of areas), recommendations and the
         * display text of each job status.
         */
        private static final String[] SEED = {
                "INSERT INTO room_types (id, room_name, room_name_zh, room_name_vi) VALUES"
                        + " (1, 'Kitchen', '厨房', 'Nhà bếp'),"
                        + " (2, 'Bathroom', '浴室', 'Phòng tắm'),"
                        + " (3, 'Bedroom', '卧室', 'Phòng ngủ'),"
                        + " (4, 'Living Room', '客厅', 'Phòng khách')",
                "INSERT INTO areas (id, name, room_type_id, name_zh, name_vi) VALUES"
                        + " (1, 'Sink', '1,2', '水槽', 'Bồn rửa'),"
                        + " (2, 'Oven', '1', '烤箱', 'Lò nướng'),"
                        + " (3, 'Toilet', '2', '马桶', 'Bồn cầu'),"
                        + " (4, 'Shower', '2', '淋浴', 'Vòi sen'),"
                        + " (5, 'Window', '1,2,3,4', '窗户', 'Cửa sổ'),"
                        + " (6, 'Door', '1,2,3,4', '门', 'Cửa ra vào'),"
                        + " (7, 'Light', '1,2,3,4', '灯', 'Đèn'),"
                        + " (8, 'Air Conditioner', '3,4', '空调', 'Máy lạnh')",
                "INSERT INTO problems (id, name, area_id, name_zh, name_vi) VALUES"
                        + " (1, 'Leaking', '1,3,4', '漏水', 'Bị rò rỉ'),"
                        + " (2, 'Blocked', '1,3,4', '堵塞', 'Bị tắc'),"
                        + " (3, 'Not Working', '2,7,8', '不工作', 'Không hoạt động'),"
                        + " (4, 'Broken', '5,6,7', '损坏', 'Bị hỏng'),"
                        + " (5, 'Does Not Close', '5,6', '关不上', 'Không đóng được')",
                "INSERT INTO recommendation (area_id, problem_id, recommendation, recommendation_zh, recommendation_vi) VALUES"
                        + " (1, 2, 'Try a plunger before reporting a blocked sink.', '报告水槽堵塞前请先尝试使用疏通器。', 'Hãy thử dùng dụng cụ thông tắc trước khi báo bồn rửa bị tắc.'),"
                        + " (7, 3, 'Check the bulb and the circuit breaker first.', '请先检查灯泡和断路器。', 'Hãy kiểm tra bóng đèn và cầu dao trước.')",
                "INSERT INTO status (\"key\", value, value_zh, value_vi) VALUES"
                        + " ('submitted', 'Submitted', '已提交', 'Đã gửi'),"
                        + " ('info-request', 'Information Requested', '需要更多信息', 'Cần thêm thông tin'),"
                        + " ('complete', 'Complete', '已完成', 'Hoàn thành'),"
                        + " ('manager-approval', 'Manager Approval', '等待经理批准', 'Chờ quản lý duyệt'),"
                        + " ('rejected', 'Rejected', '已拒绝', 'Bị từ chối')"
        };
    }
}

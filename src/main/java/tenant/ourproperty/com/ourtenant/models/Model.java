/*
 * Defines what each table model must supply and derives URIs and MIME types from it. Subclasses
 * give the names, and CONTENT_URI, CONTENT_TYPE and CONTENT_ITEM_TYPE are rebuilt from DIR_NAME
 * and ITEM_NAME on every call. Changing one of those names therefore moves both the URI and its
 * type.
 */
package tenant.ourproperty.com.ourtenant.models;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Base of every table model. A model names its table, its key column, its projection and its
 * content URI path, and binds one server JSON record into an insert or update operation.
 */
public abstract class Model {

    /**
     * Authority of TenantProvider; the manifest and the sync adapter XML use the same text.
     */
    public static final String CONTENT_AUTHORITY = "tenant.ourproperty.com.ourtenant.provider";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Directory URI of the model: content://authority/DIR_NAME. An item URI appends its key.
     */
    public Uri CONTENT_URI() {
        return BASE_CONTENT_URI.buildUpon().appendPath(DIR_NAME()).build();
    }

    public String CONTENT_TYPE() {
        return "vnd.android.cursor.dir/vnd.ourtenant." + DIR_NAME();
    }

    public String CONTENT_ITEM_TYPE() {
        // For Requests this gives vnd.android.cursor.item/vnd.ourtenant.requests; the dir and item
        // prefixes follow Android's cursor MIME convention.
        return "vnd.android.cursor.item/vnd.ourtenant." + ITEM_NAME();
    }

    public abstract String TABLE_NAME();

    /**
     * Column that identifies a row both in a server record and in the local table.
     */
    public abstract String PRIMARY_KEY();

    public abstract String[] PROJECTION();

    public abstract String DIR_NAME();

    public abstract String ITEM_NAME();

    /**
     * Adds the values of a server record to the builder. existing is the local row for an update,
     * or null for an insert.
     */
    public abstract ContentProviderOperation BIND(ContentProviderOperation.Builder builder, JSONObject item, Cursor existing) throws Exception;
}
